package de.telbelix.client.photon.enums;

/** Parameter keys for operations.
 * Example: ActorProperties = (byte) 249.
 */
public class LiteOpKey {

	/** (255) Asid. */
	public static final byte Asid = -1;
	/** (250) Broadcast flag. */
	public static final byte Broadcast = -6;
	/** (247) RaiseEvent cache option, see EventCaching. */
	public static final byte Cache = -9;
	/** (253) For sending events to dedicated target players (by ActorNumbers). */
	public static final byte TargetActorNr = -3;
	/** (254) Key for Actor Number. */
	public static final byte ActorNr = -2;
	/** (251) Properties. */
	public static final byte Properties = -5;
	/** (245) Data for raised events. */
	public static final byte Data = -11;
	/** (246) For sending events to target groups of players. */
	public static final byte ReceiverGroup = -10;
	/** (249) Actor properties. */
	public static final byte ActorProperties = -7;
	/** (255) id of the game (opposed to actor number). */
	public static final byte GameId = -1;
	/** (255) Name of a room. */
	public static final byte RoomName = -1;
	/** (244) Code. */
	public static final byte Code = -12;
	/** (252) List of actor numbers. */
	public static final byte ActorList = -4;
	/** (248) Room properties. */
	public static final byte GameProperties = -8;

}
