package de.telbelix.client.photon.enums;

/** Describes the ways, how events can be cached for players who join a room. */
public enum EventCaching
{
	DoNotCache(0),
	MergeCache(1),
	ReplaceCache(2),
	RemoveCache(3);

	private byte value;

	EventCaching(int value) {
		// Masking keeps the low 8 bits, so the values 0 to 3 stay unchanged.
		this.value = (byte) (value & 0xFF);
	}

	public byte value() {
		return value;
	}
}
