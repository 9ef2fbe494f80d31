/*
 * Event codes are stored as signed bytes, so -1 stands for unsigned 255.
 */
package de.telbelix.client.photon.enums;

/** Event Codes. */
public class LiteEventCode {
	public static final byte Join = -1;
	public static final byte Leave = -2;
	public static final byte PropertiesChanged = -3;
	
}
