/*
 * Represents one protocol command, built either from fields for sending or by parsing an incoming
 * ByteBuffer. The sending constructor sets type, flags and expected size. serialize() then lays
 * out the 12-byte common header (type, channel, flags, reserved, total length, reliable sequence
 * number), any type-specific header words and the payload, and caches the result. The parsing
 * constructor reads the same layout, adds the command size to the peer's incoming byte count and
 * copies out the payload. compareTo orders commands by reliable or unreliable sequence number,
 * depending on the reliable flag.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionStateValue;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class NCommand implements Comparable
{
	/**
	 * Command type codes, written to and read from byte 0 of every command.
	 */
	static final byte CT_NONE = 0;
	static final byte CT_ACK = 1;
	static final byte CT_CONNECT = 2;
	static final byte CT_VERIFYCONNECT = 3;
	static final byte CT_DISCONNECT = 4;
	static final byte CT_PING = 5;
	static final byte CT_SENDRELIABLE = 6;
	static final byte CT_SENDUNRELIABLE = 7;
	static final byte CT_SENDFRAGMENT = 8;

	static final byte CT_EG_SERVERTIME = 12;

	/**
	 * Total command sizes in bytes: the 12-byte header plus type-specific fields, e.g. an ack is
	 * 12 + 8 = 20.
	 */
	static final int CmdSizeAck = 20;
	static final int CmdSizeConnect = 44;
	static final int CmdSizeDisconnect = 12;
	static final int CmdSizeFragmentHeader = 32;
	static final int CmdSizeMinimum = 12;
	static final int CmdSizePing = 12;
	static final int CmdSizeReliableHeader = 12;
	static final int CmdSizeUnreliableHeader = 16;
	static final int CmdSizeVerifyConnect = 44;

	/**
	 * Bit 0 of the flags marks a command reliable; compareTo tests this bit to pick which sequence
	 * number to compare.
	 */
	static final int FLAG_RELIABLE = 1;
	final int FLAG_UNSEQUENCED = 2;
	
	static final byte FV_RELIABLE = (byte) FLAG_RELIABLE;
	static final byte FV_UNRELIABLE = 0;
	final byte FV_UNRELIABLE_UNSEQUENCED = 2;

	static final int HEADER_LENGTH = 12; // all commands
	static final int HEADER_FRAGMENT_LENGTH = 32;
	static final int HEADER_UDP_PACK_LENGTH = 12; // udp package header size

	byte m_commandType;
	byte m_commandFlags;
	byte m_commandChannelID;

	/**
	 * Set to null by serialize() once it has been copied into the cached wire bytes.
	 */
	byte[] m_payload;
	/**
	 * For built commands this is the size computed in the constructor; for parsed commands it is
	 * the length field read from the header.
	 */
	int m_size;
	// reserved byte

	int m_reliableSequenceNumber;
	int m_unreliableSequenceNumber;
	int m_ackReceivedReliableSequenceNumber;
	int m_ackReceivedSentTime;

	/**
	 * Once set, serialize() returns this array unchanged, so field changes made after the first
	 * call never reach the wire.
	 */
	private byte[] m_completeCommand;

	// used for reliable command acknowledgement
	int m_commandSentTime;
	byte m_commandSentCount;
	int m_roundTripTimeout;
	int m_timeoutTime;

	int m_unsequencedGroupNumber; // not serialized

	int m_startSequenceNumber;
	int m_fragmentCount;
	int m_fragmentNumber;
	int m_totalLength;
	int m_fragmentOffset;

	/**
	 * Starts equal to m_fragmentCount when a fragment is parsed.
	 */
	int m_fragmentsRemaining;

	/**
	 * Flags default to reliable and size to the bare header; the switch overrides both per type,
	 * so types it does not list (such as ping) keep 12 bytes and the reliable flag.
	 */
	NCommand(EnetPeer peer, byte commandType, byte[] payload, byte channel)
	{
		m_commandType = commandType;
		m_commandFlags = FV_RELIABLE;
		m_commandChannelID = channel;
		m_payload = payload;
		m_size = HEADER_LENGTH;

		switch(m_commandType)
		{
			case CT_ACK:
				// The 8 bytes are two ints, the acked reliable sequence number and a sent time, as
				// createAck builds them.
				m_size = HEADER_LENGTH + 8;
				m_commandFlags = FV_UNRELIABLE;
				break;
			case CT_CONNECT:
				m_size = HEADER_LENGTH + 32;

				// CONNECT ignores the payload argument and builds its own 32-byte block; bytes not
				// set below stay zero because new arrays are zero-filled.
				m_payload = new byte[32];
				// MTU
				m_payload[0] = 0; m_payload[1] = 0;
				// The MTU goes in as a short at offset 2, after the two zero bytes.
				SupportClass.NumberToByteArray(m_payload, 2, (short)peer.m_mtu);
				// UDP Window size
				m_payload[4] = 0; m_payload[5] = 0; m_payload[6] = (byte)0x80; m_payload[7] = 0; // UDP Window // 32768

				m_payload[11] = peer.getChannelCount(); // channelCount
				m_payload[15] = 0; m_payload[19] = 0; // incoming and outgoing bandwidth // 0 // 0
				m_payload[22] = 0x13; m_payload[23] = (byte) 0x88; // packetThrottle interval // 5000
				m_payload[27] = 2; // value unknown // 2
				m_payload[31] = 2; // value unknown // 2

				break;

			case CT_DISCONNECT:
				m_size = HEADER_LENGTH;

				// Outside the Connected state the disconnect goes out unreliable and unsequenced
				// instead of reliable.
				if (peer.m_peerConnectionState != ConnectionStateValue.Connected)
					m_commandFlags = FV_UNRELIABLE_UNSEQUENCED;
				break;

			case CT_SENDRELIABLE:
				m_size = HEADER_LENGTH + payload.length;
				break;

			case CT_SENDUNRELIABLE:
				// The extra 4 bytes carry the unreliable sequence number.
				m_size = HEADER_LENGTH + 4 + payload.length;
				m_commandFlags = FV_UNRELIABLE;
				break;

			case CT_SENDFRAGMENT:
				m_size = HEADER_FRAGMENT_LENGTH + payload.length;
				break;
		}
	}

	/**
	 * Reads one command from the buffer's current position and leaves the position after its
	 * payload; a buffer shorter than the 12-byte header throws BufferUnderflowException.
	 */
	NCommand(EnetPeer peer, ByteBuffer buffer)
	{
		m_commandType = buffer.get();
		m_commandChannelID = buffer.get();
		m_commandFlags = buffer.get();
		m_reservedByte = buffer.get();

		m_size = buffer.getInt();

		m_reliableSequenceNumber = buffer.getInt();

		// The full declared size is counted even for types whose payload is not read here.
		peer.m_bytesIn += m_size;

		switch (m_commandType)
		{
			case CT_ACK:
				m_ackReceivedReliableSequenceNumber = buffer.getInt();
				m_ackReceivedSentTime = buffer.getInt();
				break;

			case CT_SENDRELIABLE:
				// Payload length comes from the declared size, e.g. a size of 30 gives 18 payload
				// bytes.
				m_payload = allocatePayload(buffer, m_size - HEADER_LENGTH);
				break;

			case CT_SENDUNRELIABLE:
				m_unreliableSequenceNumber = buffer.getInt();
				m_payload = allocatePayload(buffer, m_size - HEADER_LENGTH - 4);
				break;

			case CT_VERIFYCONNECT:
				// The peer ID is taken only while it is still -1, so later verify commands do not
				// change it.
				short outgoingPeerID = buffer.getShort(); // outgoing peer ID
				if (peer.m_peerID == -1)
					peer.m_peerID = outgoingPeerID;
				break;

			case CT_SENDFRAGMENT:
				m_startSequenceNumber = buffer.getInt();
				m_fragmentCount = buffer.getInt();
				m_fragmentNumber = buffer.getInt();
				m_totalLength = buffer.getInt();
				m_fragmentOffset = buffer.getInt();

				// E.g. a declared size of 132 leaves 100 payload bytes after the 32-byte fragment
				// header.
				m_payload = allocatePayload(buffer, m_size - HEADER_FRAGMENT_LENGTH);

				m_fragmentsRemaining = m_fragmentCount;
				break;
		}

		// The payload is filled only after every type-specific header field has been read,
		// matching the wire order.
		if (m_payload != null)
			buffer.get(m_payload, 0, m_payload.length);
	}

	private static byte[] allocatePayload(ByteBuffer buffer, int length)
	{
		// Rejects a declared size smaller than the header (negative length) and one larger than
		// the bytes left, before any allocation happens.
		if (length < 0 || length > buffer.remaining())
			throw new BufferUnderflowException();
		return new byte[length];
	}

	/**
	 * The ack reuses the acked command's reliable sequence number and channel; sentTime is stored
	 * exactly as the caller passes it.
	 */
	static NCommand createAck(EnetPeer peer, NCommand commandToAck, int sentTime)
	{
		byte[] payload = new byte[8];

		SupportClass.NumberToByteArray(payload, 0, commandToAck.m_reliableSequenceNumber);
		SupportClass.NumberToByteArray(payload, 4, sentTime);

		return new NCommand(peer, CT_ACK, payload, commandToAck.m_commandChannelID);
	}

	byte[] serialize()
	{
		if (m_completeCommand != null)
			return m_completeCommand;

		int payloadLength = m_payload == null ? 0 : m_payload.length;
		int headerLength = HEADER_LENGTH; // header length is based on the command type

		// The header length follows the same per-type rule as the constructor's size calculation.
		if (m_commandType == CT_SENDUNRELIABLE)
			headerLength += 4;
        else if (m_commandType == CT_SENDFRAGMENT)
            headerLength = HEADER_FRAGMENT_LENGTH;

		m_completeCommand = new byte[headerLength + payloadLength];

		m_completeCommand[0] = m_commandType;
		m_completeCommand[1] = m_commandChannelID;
		m_completeCommand[2] = m_commandFlags;
		// Outgoing commands always carry 4 here, whatever m_reservedByte holds.
		m_completeCommand[3] = 0x04; // reserved byte set to 4

		// The length field covers the whole command, e.g. unreliable with a 10-byte payload gives
		// 12 + 4 + 10 = 26.
		SupportClass.NumberToByteArray(m_completeCommand, 4, m_completeCommand.length); // position 4-7
		SupportClass.NumberToByteArray(m_completeCommand, 8, m_reliableSequenceNumber); // position 8-11

		if (m_commandType == CT_SENDUNRELIABLE)
		{
			SupportClass.NumberToByteArray(m_completeCommand, 12, m_unreliableSequenceNumber);
		}
        else if (m_commandType == CT_SENDFRAGMENT)
        {
            SupportClass.NumberToByteArray(m_completeCommand, 12, m_startSequenceNumber);
            SupportClass.NumberToByteArray(m_completeCommand, 16, m_fragmentCount);
            SupportClass.NumberToByteArray(m_completeCommand, 20, m_fragmentNumber);
            SupportClass.NumberToByteArray(m_completeCommand, 24, m_totalLength);
            SupportClass.NumberToByteArray(m_completeCommand, 28, m_fragmentOffset);
        }

		if (payloadLength > 0)
			System.arraycopy(m_payload, 0, m_completeCommand, headerLength, payloadLength);

		m_payload = null;

		return m_completeCommand;
	}

	/**
	 * The sign of the sequence-number difference gives the order, and only this command's flag
	 * decides which number is used.
	 */
	public int compareTo(Object another)
	{
		if ((m_commandFlags & FLAG_RELIABLE) != 0)
			return m_reliableSequenceNumber - ((NCommand) another).m_reliableSequenceNumber;

		return m_unreliableSequenceNumber - ((NCommand) another).m_unreliableSequenceNumber;
	}

	public String toString()
	{
		return String.format("NC(%s|%s r/u: %s/%s st/r#/rt:%s/%s/%s)",
			m_commandChannelID, m_commandType, m_reliableSequenceNumber, m_unreliableSequenceNumber, m_commandSentTime, m_commandSentCount, m_timeoutTime);
	}

	/**
	 * Holds byte 3 of a parsed command; serialize() does not read it.
	 */
	byte m_reservedByte;
}
