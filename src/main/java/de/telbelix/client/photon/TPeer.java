/*
 * Runs the peer's TCP transport. connect saves the address and proxy node id, resets the base
 * state, writes the app id into INIT_BYTES, creates a TConnect and queues an optional proxy init
 * and a framed init message. Operations are serialized behind a 9-byte header, tagged with channel
 * and reliable flag, and queued in outgoingOpList; sendOutgoingCommands sends that queue in order
 * and pings when the interval has passed. Received buffers are queued in incomingList or read as
 * ping replies, and dispatchIncomingCommands first runs queued actions, then hands one buffer to
 * deserializeMessageAndCallback.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.EgMessageType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

class TPeer extends PeerBase
{
	//Constants
	static final byte[] tcpHead = new byte[]
	{ (byte) 251, // FB
		0x00, 0x00, 0x00, 0x00, // 4x MessageTotalLength
		0x00, 0x00, (byte) 0xF3, 0x02 // Channel, reliable flag, 0xF3, message type (+128 if encrypted)
	};

	/**
	 * The same array object as tcpHead; its length of 9 is the header that
	 * serializeOperationToMessage copies in front of every operation.
	 */
	static final byte[] messageHeader = tcpHead; // size of complete header

	// Internal Variables
	List<byte[]> outgoingOpList = new LinkedList<byte[]>();
	/**
	 * Guarded by its own lock where it is filled and drained; initPeerBase replaces both lists
	 * with new empty ones instead of clearing them.
	 */
	List<byte[]> incomingList = new LinkedList<byte[]>();
	/**
	 * Assigned in connect before startConnection, even if that start fails; disconnect,
	 * stopConnection, sendOutgoingCommands and receiveProxyResponse all use it.
	 */
	TConnect rt;

	// Intervals
	private byte[] pingRequest = new byte[]
	{ (byte) 0xF0, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Holds the local time the last ping was sent; sendOutgoingCommands measures the ping
	 * interval from it.
	 */
	private int lastPingTime; // ms-timestamp snapshot of last ping

	@Override
	public int getQueuedIncomingCommandsCount()
	{
		return incomingList.size();
	}

	@Override
	public int getQueuedOutgoingCommandsCount()
	{
		return outgoingOpList.size();
	}

	// Proxy node id for the TCP router
	private byte proxyNodeId = 0x00;

	public byte getProxyNodeId()
	{
		return proxyNodeId;
	}

	TPeer()
	{
		m_peerCount++;
		initOnce();
	}

	TPeer(IPhotonPeerListener listener)
	{
		this();
		setListener(listener);
	}

	@Override
	boolean connect(String serverAddress, String appID, byte nodeId)
	{
		boolean connecting = false;
		// Connecting is only allowed from Disconnected; any other state logs a warning and returns
		// false.
		if (m_peerConnectionState != ConnectionStateValue.Disconnected)
		{
			getListener().debugReturn(DebugLevel.WARNING,
					"Connect() can't be called if peer is not Disconnected. Not connecting.");
		}
		else
		{
			if (debugOut.value() >= DebugLevel.ALL.value())
			{
				getListener().debugReturn(DebugLevel.ALL, "Connect()");
			}

			m_serverAddress = serverAddress;
			proxyNodeId = nodeId;

			initPeerBase();

			if (appID == null)
			{
				appID = "Lite";
			}
			// set the desired appID to the placeholder in the init-bytes
			for (int i = 0; i < 32; i++)
			{
				// Copies up to 32 bytes of the app id into INIT_BYTES at 9..40 and pads with
				// zeros, so "Lite" fills 9..12 and zeros 13..40; longer ids are cut at 32.
				INIT_BYTES[i + 9] = (i < appID.length() ? appID.getBytes()[i] : 0);
			}

			rt = new TConnect(this, serverAddress);
			m_peerConnectionState = ConnectionStateValue.Connecting;

			// A failed start puts the state back to Disconnected and queues nothing, so connect
			// returns false.
			if (rt.startConnection() == false)
			{
				m_peerConnectionState = ConnectionStateValue.Disconnected;
			}
			else
			{
				setConnectionTime(System.currentTimeMillis());
				if (this.getTrafficStatsEnabled()) {
					this.TrafficStatsOutgoing.addControlCommandBytes(44);
					this.TrafficStatsOutgoing.increaseControlCommandCount();
				}
				m_peerConnectionState = ConnectionStateValue.Connecting;

				// The proxy init is queued ahead of the init message; the list keeps insertion
				// order and sendOutgoingCommands sends in that order, so the proxy init goes out
				// first.
				enqueueProxyInit();
				enqueueInit();
				connecting = true;
			}
		}
		return connecting;
	}

	private void enqueueProxyInit()
	{
		// A node id of 0 means no proxy init message is queued.
		if (this.proxyNodeId != 0x00)
		{
			// TODO: Use constants for magic numbers
			byte[] proxyInit = new byte[] {
											(byte) 0xF1,  // special magic number for proxy init
											this.proxyNodeId
				};

			// commands have to be enqueued to be sent
			outgoingOpList.add(proxyInit);
		}
	}

	private void enqueueInit()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream(0);

		byte[] tcpheader = new byte[] {
										(byte) 251, // FB
										0, 0, 0, 0, // 4x MessageTotalLength
										0, 1 // Channel, reliable
			};

		// This header has 7 bytes, and the length field at bytes 1..4 counts header plus payload;
		// with 41 init bytes it holds 48.
		SupportClass.NumberToByteArray(tcpheader, 1, INIT_BYTES.length + tcpheader.length);

		try
		{
			bout.write(tcpheader);
			bout.write(INIT_BYTES);

		}
		catch (IOException e)
		{
			// ByteArrayOutputStream writes to memory and does not fail; the catch exists only
			// because write(byte[]) declares IOException.
			e.printStackTrace();
		}

		byte[] init = bout.toByteArray();

		if (this.getTrafficStatsEnabled())
		{
			this.TrafficStatsOutgoing.CountControlCommand(init.length);
		}

		// enqueueMessageAsPayload overwrites bytes 5 and 6 with channel 0 and reliable 1, the
		// values the header already holds.
		enqueueMessageAsPayload(true, init, (byte)0);
	}

	@Override
	void disconnect()
	{
		// Repeated calls while disconnecting or disconnected do nothing.
		if ( (m_peerConnectionState != ConnectionStateValue.Disconnected)
			&& (m_peerConnectionState != ConnectionStateValue.Disconnecting))
		{

			if (debugOut.value() >= DebugLevel.ALL.value())
			{
				getListener().debugReturn(DebugLevel.ALL, "Disconnect()");
			}

			m_peerConnectionState = ConnectionStateValue.Disconnecting;

			// Pending operations are dropped before stopping, so nothing queued is sent after
			// disconnect.
			outgoingOpList.clear();
			rt.stopConnection();
		}
	}

	void disconnected()
	{
		initPeerBase();
		getListener().onStatusChanged(StatusCode.Disconnect);
	}

	@Override
	void stopConnection()
	{
		rt.stopConnection();
	}

	/**
	 * The message must be at least 7 bytes, since bytes 5 and 6 hold channel and reliable flag;
	 * null returns false without a status callback.
	 */
	boolean enqueueMessageAsPayload(boolean sendReliable, byte[] opMessage, byte channelId)
	{
		boolean enqueued = false;
		if (opMessage != null)
		{
			opMessage[5] = channelId; // must be set here
			opMessage[6] = (byte)(sendReliable ? 1 : 0); // flags the message as reliable or unreliable
			outgoingOpList.add(opMessage);
			enqueued = true;

			// The warning fires each time the queue size reaches a multiple of m_warningSize, e.g.
			// with 100 at 100, 200 and 300, not just once.
			if (outgoingOpList.size() % m_warningSize == 0)
			{
				getListener().onStatusChanged(StatusCode.QueueOutgoingReliableWarning);
			}

			m_byteCountLastOperation = opMessage.length;

			if (this.getTrafficStatsEnabled()) {
				if (sendReliable) {
					this.TrafficStatsOutgoing.CountReliableOpCommand(opMessage.length);
				} else {
					this.TrafficStatsOutgoing.CountUnreliableOpCommand(opMessage.length);
				}
				this.TrafficStatsGameLevel.CountOperation(opMessage.length);
			}
		}
		return enqueued;
	}

	@Override
	boolean enqueueOperation(TypedHashMap<Byte, Object> parameters, byte opCode, boolean sendReliable, byte channelId, boolean encrypt, byte messageType)
	{
		boolean couldSend = false;
		// Sending needs Connected state and a channel below m_channelCount; otherwise SendError is
		// reported and false returned.
		if (m_peerConnectionState != ConnectionStateValue.Connected) // wrong state of the client
		{
			if (debugOut.value() >= DebugLevel.ERROR.value())
			{
				getListener().debugReturn(DebugLevel.ERROR,
						"Cannot send op: " + (opCode & 0xff) + ". Not connected. PeerState: " + m_peerConnectionState);
			}
			getListener().onStatusChanged(StatusCode.SendError);
		}
		else if (channelId >= m_channelCount)
		{
			if (debugOut.value() >= DebugLevel.ERROR.value())
			{
				getListener().debugReturn(DebugLevel.ERROR,
						"Cannot send op: Selected channel (" + channelId + ")>= channelCount (" + m_channelCount + ").");
			}
			getListener().onStatusChanged(StatusCode.SendError);
		}
		else
		{
			// May be null when serialization fails, in which case enqueueMessageAsPayload returns
			// false.
			byte[] opBytes = serializeOperationToMessage(parameters, opCode, encrypt, messageType);

			couldSend = enqueueMessageAsPayload(sendReliable, opBytes, channelId);
		}

		return couldSend;
	}

	@Override
	void initPeerBase()
	{
		super.initPeerBase();

		outgoingOpList = new LinkedList<byte[]>();
		incomingList = new LinkedList<byte[]>();
	}

	@Override
	boolean sendOutgoingCommands()
	{
		if ((m_peerConnectionState != ConnectionStateValue.Disconnected) && rt.isRunning())
		{

			// ping
			if (m_peerConnectionState == ConnectionStateValue.Connected)
			{
				// Pings only while Connected, once more than m_timePingInterval ms have passed
				// since lastPingTime.
				if (this.getLocalMsTimestamp() - lastPingTime > this.m_timePingInterval)
				{
					sendPing();
				}
			}

			if (outgoingOpList.size() > 0)
			{
				// The list is swapped for a new one before sending, so messages queued during the
				// loop go to the next call.
				List<byte[]> operationsToSendNow = outgoingOpList;
				outgoingOpList = new LinkedList<byte[]>();

				for (byte[] bytesToSend : operationsToSendNow)
				{
					sendData(bytesToSend);
				}
			}
		}
		// Returns false in every case.
		return false;
	}

	@Override
	void fetchServerTimestamp()
	{
		// Clearing the flag before sending the ping makes its result recompute the server time
		// offset.
		if (m_peerConnectionState != ConnectionStateValue.Connected)
		{
			if (debugOut.value() >= DebugLevel.INFO.value())
			{
				getListener().debugReturn(DebugLevel.INFO,
						"FetchServerTimestamp() was skipped, as the client is not connected. Current ConnectionState: " +
						m_peerConnectionState);
			}
			getListener().onStatusChanged(StatusCode.SendError);
		}
		else
		{
			this.m_serverTimeOffsetIsAvailable = false;
			this.sendPing();
		}
	}

	private void sendPing()
	{
		// send a ping request over tcp
		SupportClass.NumberToByteArray(pingRequest, 1, this.getLocalMsTimestamp());
		// The timestamp is read again here, so lastPingTime can differ by a millisecond from the
		// value written into the request; pingRequest is one shared array rewritten on each ping.
		lastPingTime = this.getLocalMsTimestamp();
		if (this.getTrafficStatsEnabled()) {
			this.TrafficStatsOutgoing.CountControlCommand(pingRequest.length);
		}
		this.sendData(pingRequest);
	}

	void sendData(byte[] data)
	{
		try
		{
			// Bytes are counted before sendTcp, so a send that throws is still counted.
			this.m_bytesOut += data.length;
			if (this.getTrafficStatsEnabled()) {
				this.TrafficStatsOutgoing.increaseTotalPacketCount();
				this.TrafficStatsOutgoing.increaseTotalCommandsInPackets(); // each send carries one message
			}
			rt.sendTcp(data);
		}
		catch (IOException ex)
		{
			if (debugOut.value() >= DebugLevel.ERROR.value())
			{
				getListener().debugReturn(DebugLevel.ERROR, ex.toString());
			}

			SupportClass.WriteStackTrace(ex, System.err);
		}
	}

	@Override
	boolean dispatchIncomingCommands()
	{
		// All pending actions run every call, under the queue's lock, before any incoming message
		// is handled.
		synchronized (m_actionQueue)
		{
			while (true)
			{
				final Runnable action = m_actionQueue.poll();
				if (action == null)
				{
					break;
				}
				action.run();
			}
		}
		byte[] pendingCallback;
		synchronized (incomingList)
		{
			// Returns false only when no message is waiting; the actions above have already run.
			if (incomingList.size() <= 0)
			{
				return false;
			}
			pendingCallback = incomingList.remove(0);
		}

		// on TCP messages, we take the full length in bytes plus 3
		m_byteCountCurrentDispatch = pendingCallback.length + 3;

		// Only one message is handled per call; callers repeat while it returns true.
		return deserializeMessageAndCallback(pendingCallback);
	}

	@Override
	void receiveIncomingCommands(byte[] inbuff)
	{

		if (inbuff == null)
		{
			if (debugOut.value() >= DebugLevel.ERROR.value())
			{
				enqueueDebugReturn(DebugLevel.ERROR, "checkAndQueueIncomingCommands() inBuff: null");
			}
		}
		else
		{
			m_timestampOfLastReceive = getLocalMsTimestamp();

			// Seven extra bytes are added to each received buffer in the byte count.
			m_bytesIn += inbuff.length + 7;
			if (this.getTrafficStatsEnabled()) {
				this.TrafficStatsIncoming.increaseTotalPacketCount();
				this.TrafficStatsIncoming.increaseTotalCommandsInPackets(); //TODO this is not yet correctly counted
			}


			// The first byte selects handling: 0xF3 and 0xF4 are queued alike for dispatch, 0xF0
			// is a ping reply, anything else is logged and dropped.
			if (inbuff[0] == (byte) 0xF3)
			{
				synchronized (incomingList)
				{
					incomingList.add(inbuff);
					if (incomingList.size() % m_warningSize == 0)
					{
						// Reported through the enqueue variants rather than directly on the
						// listener, unlike the send path.
						enqueueStatusCallback(StatusCode.QueueIncomingReliableWarning);
					}
				}
			}
			else if (inbuff[0] == (byte) 0xF4)
			{
				synchronized (incomingList)
				{
					incomingList.add(inbuff);
					if (incomingList.size() % m_warningSize == 0)
					{
						enqueueStatusCallback(StatusCode.QueueIncomingReliableWarning);
					}
				}
			}
			else if (inbuff[0] == (byte) 0xF0)
			{
				readPingResult(inbuff);
			}
			else
			{
				if (debugOut.value() >= DebugLevel.ERROR.value())
				{
					enqueueDebugReturn(DebugLevel.ERROR, "receiveIncomingCommands() MagicNumber should be 0xF0, 0xF3 or 0xF4. Is: " +
							inbuff[0]);
				}
			}// end if else F3F4F0Else MsgTypes
		}// end if else inbuff is null
	}

	/**
	 * Only response 0 keeps the connection; every other value reports a status and ends the
	 * connection, whose thread then resets the peer through disconnected().
	 */
	void receiveProxyResponse(byte proxyResponseByte)
	{
		// TODO: Use constants for magic numbers
		switch (proxyResponseByte)
		{
			case 0:
				getListener().onStatusChanged(StatusCode.TcpRouterResponseOk);
			break;
			case 1:
				getListener().onStatusChanged(StatusCode.TcpRouterResponseNodeIdUnknown);
				rt.obsolete = true;
			break;
			case 2:
				getListener().onStatusChanged(StatusCode.TcpRouterResponseEndpointUnknown);
				rt.obsolete = true;
			break;
			case 0x10:
				getListener().onStatusChanged(StatusCode.TcpRouterResponseNodeNotReady);
				rt.obsolete = true;
			break;
			default:
				// Unknown response codes are logged and, like codes 1, 2 and 0x10, end the
				// connection.
				this.getListener().debugReturn(DebugLevel.ERROR,
						String.format("ERROR: Unknown Proxy-Response: %d", proxyResponseByte));
				rt.obsolete = true;
			break;
		}
	}

	private void readPingResult(byte[] inbuff)
	{

		// magic number (to identify type) is 1 byte

		ByteBuffer stream = ByteBuffer.wrap(inbuff, 1, 8);
		// Reply layout: byte 0 is the type, bytes 1..4 the server time and 5..8 the echoed client
		// time, read big-endian, the ByteBuffer default; the buffer needs at least 9 bytes.
		int serverSentTime = stream.getInt();
		int clientSentTime = stream.getInt();

		// Round trip is now minus the echoed send time, e.g. sent at 1000 and received at 1080
		// gives 80.
		m_lastRoundTripTime = getLocalMsTimestamp() - clientSentTime;

		if (!m_serverTimeOffsetIsAvailable)
		{
			// Until the offset is known, the first sample becomes the round trip time itself
			// before variance is updated.
			m_roundTripTime = m_lastRoundTripTime;
		}
		updateRoundTripTimeAndVariance(m_lastRoundTripTime);

		// on first ping: calculate server time offset
		if (!m_serverTimeOffsetIsAvailable)
		{
			// This formula also correctly calculates timestamps, if server time is lower than client time.
			m_serverTimeOffset = (m_lastRoundTripTime >> 1) + serverSentTime - getLocalMsTimestamp();
			// The offset is half the round trip plus server time minus now, e.g. 40 + 50000 - 1080
			// = 48960, so local time plus offset estimates server time; it is computed only once
			// until fetchServerTimestamp clears the flag.
			m_serverTimeOffsetIsAvailable = true;
		}
	}

	/**
	 * Serializes the parameters into an operation request and returns the resulting byte array.
	 */
	@Override
	byte[] serializeOperationToMessage(TypedHashMap<Byte, Object> parameters, byte opc, boolean encrypt, byte messageType)
	{
		// Returns null when serialization fails; that case is logged below and null is returned.
		byte[] opBytes = Protocol.serializeOperationRequest(parameters, opc);

		byte[] fullMessageBytes = null;

		if (opBytes != null)
		{
			if (encrypt)
			{
				// Only the operation bytes are encrypted; the header stays plain.
				opBytes = m_cryptoProvider.encrypt(opBytes);
			}

			fullMessageBytes = new byte[messageHeader.length + opBytes.length];
			System.arraycopy(messageHeader, 0, fullMessageBytes, 0, messageHeader.length);
			System.arraycopy(opBytes, 0, fullMessageBytes, messageHeader.length, opBytes.length);

			if (messageType != EgMessageType.Operation)
			{
				// The last header byte gets the message type unless the type is Operation, which
				// keeps the template value.
				fullMessageBytes[messageHeader.length - 1] = messageType;
			}

			if (encrypt)
			{
				// The high bit marks encrypted messages, e.g. 0x02 becomes 0x82.
				fullMessageBytes[messageHeader.length - 1] = (byte) (fullMessageBytes[messageHeader.length - 1] | 0x80);
			}

			// The length field at bytes 1..4 counts the header too, so a 20-byte payload gives 29.
			SupportClass.NumberToByteArray(fullMessageBytes, 1, fullMessageBytes.length);
		}
		else
		{
			this.getListener().debugReturn(DebugLevel.ERROR,
					String.format("Error serializing operation! OpCode: %s Parameters: %s",
							opc,
							SupportClass.HashMapToString(parameters)));
		}

		return fullMessageBytes;
	}

}
