/*
 * Byte constants for message types; no constant uses 5, so the codes are 0 to 4 and 6 to 7.
 */
package de.telbelix.client.photon.enums;

public class EgMessageType {

	public static final byte Init = 0;
	public static final byte InitResponse = 1;
	public static final byte Operation = 2;
	public static final byte OperationResponse = 3;
	public static final byte Event = 4;
	public static final byte InternalOperationRequest = 6;
	public static final byte InternalOperationResponse = 7;
	
	
}
