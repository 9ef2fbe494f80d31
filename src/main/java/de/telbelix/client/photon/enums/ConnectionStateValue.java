package de.telbelix.client.photon.enums;

/** All states used by the peer connection with the photon server. */
public enum ConnectionStateValue {
	Disconnected(0),
	Connecting(1),
	/**
	 * Value 2 is not used, so the values cannot index an array by ordinal.
	 */
	Connected(3),
	Disconnecting(4),
	AcknowledgingDisconnect(5),
	Zombie(6);
	private byte value;
	
	ConnectionStateValue(int value) {
		this.value = (byte) value;
	}

	public byte value() {
		return value;
	}
}
