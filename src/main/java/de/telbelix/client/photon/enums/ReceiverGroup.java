/*
 * Receiver groups with byte codes; masking with 0xFF leaves 0 to 2 unchanged.
 */
package de.telbelix.client.photon.enums;

public enum ReceiverGroup
{
	Others(0),
	All(1),
	MasterClient(2);

	private byte value;
	
	ReceiverGroup(int value) {
		this.value = (byte) (value & 0xFF);
	}

	public byte value() {
		return value;
	}
}
