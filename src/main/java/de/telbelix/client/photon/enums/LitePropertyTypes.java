package de.telbelix.client.photon.enums;

/** Property types. */
public class LitePropertyTypes {

	/** (0) Encodes that the property type is unknown. */
	public static final byte None = 0;
	/** (1) Encodes that the property type this message contains values for is Game. */
	public static final byte Game = 1;
	/** (2) Encodes that the property type this message contains values for is Actor. */
	public static final byte Actor = 2;
	/** (3) Encodes that the property type this message contains values for is Game and Actor. */
	public static final byte GameAndActor = 3;
	
}
