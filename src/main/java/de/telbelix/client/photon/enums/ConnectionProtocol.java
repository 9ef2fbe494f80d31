package de.telbelix.client.photon.enums;

/** Transport protocol used for the connection. */
public enum ConnectionProtocol
{
	Udp(0),
	Tcp(1);
	
	private byte value;
	
	ConnectionProtocol(int value) {
		// Udp is 0 and Tcp is 1.
		this.value = (byte) value;
	}

	public byte value() {
		return value;
	}
}
