package de.telbelix.client.photon.enums;

/** Operation codes. */
public class LiteOpCode {

	/** (0) Low level code. */
	public static final byte Blank = 0;
	/** (250) Exchange encryption keys. */
	public static final byte ExchangeKeysForEncryption = -6;
	/** (251) Get properties. */
	public static final byte GetProperties = -5;
	/** (255) Join a room. */
	public static final byte Join = -1;
	/** (254) Leave the room. */
	public static final byte Leave = -2;
	/** (253) Raise event. */
	public static final byte RaiseEvent = -3;
	/** (252) Set properties. */
	public static final byte SetProperties = -4;
	
}
