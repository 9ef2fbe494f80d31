package de.telbelix.client.photon.enums;

/** Parameter Keys for events. */
public class LiteEventKey {
	
	/** (254) Actor Nr of source. */
	public static final byte ActorNr = -2;
	/** (253) Target actor number. */
	public static final byte TargetActorNr = -3;
	/**(252) List of IDs */
	public static final byte ActorList = -4;
	/**(251) Properties. */
	public static final byte Properties = -5;

	/**(249) Used for actor properties. */
	public static final byte ActorProperties = -7;
	/**(248) Used for room properties. */
	public static final byte GameProperties = -8;
	/**(245) Event data (custom) */
	public static final byte Data = -11;
	/**(245) Event data (custom) */
	public static final byte CustomContent = -11;
}
