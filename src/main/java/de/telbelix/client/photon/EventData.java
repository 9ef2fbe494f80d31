package de.telbelix.client.photon;

/**
 * Holds one event code and its parameters keyed by byte codes; both fields are public and set
 * directly.
 */
public class EventData
{
	/**
	 * Code is a signed byte, so codes above 127 read as negative.
	 */
	public byte Code;
	public TypedHashMap<Byte,Object> Parameters;

	/**
	 * Leaves Parameters null until it is assigned.
	 */
	public EventData(){};
}
