/*
 * Debug levels ordered by byte value, where a higher value means more output.
 */
package de.telbelix.client.photon.enums;

public enum DebugLevel {
	OFF(0),
	ERROR(1),
	WARNING(2),
	INFO(3),
	ALL(5);
	
	private byte value;

	DebugLevel(int value) {
		this.value = (byte) value;
	}

	public byte value() {
		return value;
	}
	/**
	 * ALL (5) is at least INFO (3), so it passes every check.
	 */
	public boolean atLeast(DebugLevel dl)
	{
		return (this.value >= dl.value());
	}
}
