package de.telbelix.client.photon.enums;

/** All states used by the peer connection with the photon server.
  */
public enum PeerStateValue
{
	Disconnected(0),
	Connecting(1),
	/**
	 * InitializingApplication is 10, not 2, so neither ordinal order nor value order follows the
	 * connection sequence.
	 */
	InitializingApplication(10),
	Connected(3),
	Disconnecting(4);
	private byte value;
	
	PeerStateValue(int value) {
		this.value = (byte) value;
	}

	public byte value() {
		return value;
	}
}
