/*
 * Carries client operations to a server and server messages back over UDP as numbered commands on
 * separate channels. enqueueOperation serializes an operation behind a two-byte header, and
 * createAndEnqueueCommand splits it into fragments if it exceeds the MTU and queues it on its
 * channel. sendOutgoingCommands then packs pending acknowledgements first and each channel's
 * reliable and unreliable queues after them into one datagram, whose header sendData fills in.
 * receiveIncomingCommands drops datagrams carrying a foreign challenge, runs ACKs at once and
 * defers every other command to the action queue; dispatchIncomingCommands runs those actions and
 * then hands at most one in-order message to the listener per call. Reliable commands wait in the
 * sent list until an ACK removes them or their doubling round-trip timeout forces a resend or a
 * timeout disconnect; each channel object is the lock for its own queues, while the sent and
 * acknowledgement lists lock on themselves.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.EgMessageType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * This class implements Photons "ENET" protocol over UDP
 * 
 * @see PeerBase
 * 
 */
class EnetPeer extends PeerBase
{
    /** Used as header for every message in UDP Release mode */
    static final byte[] udpHeader0xF3 = new byte[] { (byte) 0xF3, 0x02 };

    /** Used as header for every message in UDP Release mode */
    static final byte[] messageHeader = udpHeader0xF3;

    // eNet specific:
    int m_challenge; // random value set on each peer reset, sent with every package

    int m_incomingUnsequencedGroupNumber;

    int m_outgoingUnsequencedGroupNumber;

    int m_packetLoss;
    int m_packetLossEpoch;

    int m_packetLossVariance;

    int m_packetThrottleEpoch;
    /**
     * Both counters are reset by initPeerBase; the repeat count grows each time the timeout check
     * in sendOutgoingCommands requeues a command, and the sent count grows each time
     * queueSentCommand records a reliable command, resends included.
     */
    int m_reliableCommandsRepeated;
    int m_reliableCommandsSent;
    /**
     * Replaced by a new connection object on every successful call path through connect;
     * sendOutgoingCommands does nothing unless it reports itself running.
     */
    NConnect m_rt;
    /**
     * Timestamp from the header of the most recent incoming datagram; executeCommand adds half the
     * last round trip to it when a server-time ACK arrives to derive m_serverTimeOffset.
     */
    int m_serverSentTime;


    /**
     * Scratch state of the datagram being built: sendOutgoingCommands recreates all three under
     * m_sendOutgoingLockObject, serializeToBuffer advances the index and count, and sendData
     * writes the count into header byte 3.
     */
    byte[] m_udpBuffer;
    int m_udpBufferIndex;
    byte m_udpCommandCount;

    int[] m_unsequencedWindow;

    /**
     * Keyed by channel number: -1 is the control channel used for connect, ping, disconnect and
     * server time, and 0 up to getChannelCount()-1 carry operations. Each channel object also
     * serves as the lock for its own queues.
     */
    private TypedHashMap<Byte, EnetChannel> m_channels = new TypedHashMap<Byte, EnetChannel>(Byte.class, EnetChannel.class);
    /**
     * Reliable commands already written into a datagram and still awaiting an ACK, in the order
     * they were written; the first entry defines timeoutInt.
     */
    private List<NCommand> m_sentReliableCommands = new LinkedList<NCommand>();
    /**
     * ACKs waiting to go out; sendOutgoingCommands serializes them before any channel data so they
     * are not crowded out by large payloads.
     */
    private List<NCommand> m_outgoingAcknowledgementsList = new LinkedList<NCommand>();

    final int m_windowSize;
    int m_commandSize;
    int m_serverSentLastReliable = 0;

    /** Returns count of commands in all incoming queues */
    @Override
    public int getQueuedIncomingCommandsCount()
    {
        // Each channel is locked only while its two lists are read, so the sum is consistent per
        // channel but not a single snapshot across all channels.
        int x = 0;
        for (EnetChannel c : m_channels.values())
        {
            synchronized (c)
            {
                x += c.getIncomingReliableCommandsList().size();
                x += c.getIncomingUnreliableCommandsList().size();
            }
        }
        return x;
    }


    /** Returns count of commands in all outgoing queues */
    @Override
    public int getQueuedOutgoingCommandsCount()
    {
        // Counts only commands not yet written to a datagram; reliable commands awaiting an ACK
        // and queued acknowledgements are not included.
        int x = 0;
        for (EnetChannel c : m_channels.values())
        {
            synchronized (c)
            {
                x += c.getOutgoingReliableCommandsList().size();
                x += c.getOutgoingUnreliableCommandsList().size();
            }
        }
        return x;
    }

    EnetPeer()
    {
        m_windowSize = 128;
        m_commandSize = 12;
        m_serverSentLastReliable = 0;

        // Counts every peer instance created, in a counter declared on PeerBase.
        m_peerCount++;
        initOnce();
        // Traffic statistics use the same UDP package header length that sendOutgoingCommands
        // reserves at the front of each datagram.
        this.trafficPackageHeaderSize = NCommand.HEADER_UDP_PACK_LENGTH;
    }

    /**
     * Creates a enet peer object.
     * 
     * @param listener Your implementation of the IPhotonPeerListener interface. This has to be implemented to get callbacks
     * from the enet peer.
     */
    EnetPeer(IPhotonPeerListener listener)
    {
        // Chaining to the default constructor sets up the window, command size and header size
        // before the listener is attached.
        this();
        setListener(listener);
    }


    /**
     * Starts connecting to the given server address.
     * 
     * @return If the connection could be started at all.
     */
    @Override
    boolean connect(String ipport, String appID, byte nodeId)
    {        
        // Returns true only when the peer was Disconnected and the new connection started; the
        // state then becomes Connecting, and Connected is set later when executeCommand sees the
        // server's VERIFYCONNECT.
        boolean connected = false;
        if (m_peerConnectionState != ConnectionStateValue.Disconnected)
        {
            getListener().debugReturn(DebugLevel.WARNING, "Connect() can't be called if peer is not Disconnected. Not connecting.");            
        }
        else
        {
            if (this.debugOut.atLeast(DebugLevel.ALL)) {
                getListener().debugReturn(DebugLevel.ALL, "Connect()");
            }

            // initPeerBase runs after the address is set and before the connection starts, so the
            // handshake already uses the fresh challenge and channel map.
            setServerAddress(ipport);
            initPeerBase();

            // A null application id falls back to "Lite", which is then copied into the init bytes
            // below.
            if (appID == null) {
                appID = "Lite";
            }

            // Copies up to 32 bytes of the application id into INIT_BYTES at indices 9 to 40 and
            // zero-fills the rest; for example "Lite" fills indices 9 to 12 and zeroes 13 to 40,
            // while longer ids are cut at 32 bytes.
            for (int i = 0; i < 32; i++)
            {
                INIT_BYTES[i + 9] = i < appID.length() ? appID.getBytes()[i] : (byte) 0; // appID starts at index 9
            }

            // init a new udp connection
            m_rt = new NConnect(this, this.getServerAddress());
            // When the connection cannot start, the state stays Disconnected and false is returned
            // with nothing counted.
            if (m_rt.startConnection())
            {
                // The connect command is counted as one control command of the fixed connect size.
                if (getTrafficStatsEnabled()) {
                    TrafficStatsOutgoing.setControlCommandBytes(NCommand.CmdSizeConnect);
                    TrafficStatsOutgoing.increaseControlCommandCount();
                }

                // The connection time is stamped just before the state switches to Connecting.
                setConnectionTime(System.currentTimeMillis());
                m_peerConnectionState = ConnectionStateValue.Connecting;
                connected = true;
            }
        }
        
        return connected;
    }

    @Override
    void fetchServerTimestamp()
    {
        // Only a Connected peer asks for the server time; otherwise the listener gets SendError.
        // The request is an empty command on control channel -1, and executeCommand computes the
        // offset when its ACK comes back.
        if (this.m_peerConnectionState != ConnectionStateValue.Connected)
        {
            if (this.debugOut.atLeast(DebugLevel.INFO))
            {
                String warning = "FetchServerTimestamp() was skipped, as the client is not connected. Current ConnectionState: " + m_peerConnectionState;
                getListener().debugReturn(DebugLevel.INFO, warning);
            }

            getListener().onStatusChanged(StatusCode.SendError);
        }
        else
        {
            // on the control channel (-1)
            createAndEnqueueCommand(NCommand.CT_EG_SERVERTIME, new byte[0], (byte) -1);
        }
    }

    @Override
    void disconnect()
    {
        // Calls while already Disconnected or Disconnecting do nothing, so repeated disconnect
        // calls queue at most one DISCONNECT command.
        if (m_peerConnectionState != ConnectionStateValue.Disconnected && m_peerConnectionState != ConnectionStateValue.Disconnecting)
        {
            if (this.debugOut.atLeast(DebugLevel.INFO))
            {
                getListener().debugReturn(DebugLevel.INFO, "Disconnect()");
            }


            // the following stuff is instantly done to avoid further "time stamping", "info retrieving". This code won't talk to
            // the server anymore once it is set into "disconnecting" state
            if (m_outgoingAcknowledgementsList != null)
            {
                // All pending acknowledgements, unacknowledged reliable commands and channel
                // queues are dropped first, so the DISCONNECT queued below is the only command
                // left to send.
                synchronized (m_outgoingAcknowledgementsList)
                {
                    m_outgoingAcknowledgementsList.clear();
                }
            }
            if (m_sentReliableCommands != null)
            {
                synchronized (m_sentReliableCommands)
                {
                    m_sentReliableCommands.clear();
                }
            }

            // Each channel is cleared under its own lock, the same lock used by the queueing and
            // dispatch methods.
            if (m_channels != null)
            {
                for (EnetChannel c : m_channels.values())
                {
                    synchronized (c)
                    {
                        c.clearAll();
                    }
                }
            }

            // Only a Connected peer tells the server: the DISCONNECT goes reliably on the control
            // channel, and the socket is closed later when its ACK arrives in executeCommand or
            // the resend timeout gives up.
            if (m_peerConnectionState == ConnectionStateValue.Connected)
            {
                // on the control channel (-1)
                NCommand command = new NCommand(this, NCommand.CT_DISCONNECT, null, (byte) -1);
                queueOutgoingReliableCommand(command);
                if (getTrafficStatsEnabled()) {
                    TrafficStatsOutgoing.CountControlCommand(command.m_size);
                }
                
                m_peerConnectionState = ConnectionStateValue.Disconnecting;
            }
            else
            {
                // In any other active state, such as Connecting, the connection is stopped at once
                // without notifying the server.
                m_rt.stopConnection();
            }
        }
    }
    
    /**
     * Resets the peer and reports the disconnect to the listener.
     */
    void disconnected()
    {
        // Resetting first gives the peer a new challenge and empty channels, so datagrams still
        // arriving for the old session fail the challenge check in receiveIncomingCommands.
        initPeerBase();
        
        getListener().onStatusChanged(StatusCode.Disconnect);
    }

    /** Ends the connection (when rt is in running state) */
    @Override
    void stopConnection()
    {
        m_rt.stopConnection();
    }    

    /**
     * Returns false only for a null payload; any other payload is queued on the given channel and
     * the method returns true. The channel must exist in m_channels, which enqueueOperation checks
     * for operation channels.
     */
    boolean createAndEnqueueCommand(byte commandType, byte[] payload, byte channelNumber)
    {
        boolean enqueued = false;
        
        if (payload != null)
        {
            EnetChannel channel = m_channels.get(channelNumber);

            // The whole method runs under the channel lock so that no other thread can queue on
            // this channel between the fragments of one payload.
            synchronized (channel)
            {
                // m_byteCountLastOperation ends up holding the total size of every command created
                // for this payload.
                m_byteCountLastOperation = 0;
                // Each fragment's payload is what remains of the MTU after the UDP package header
                // and the fragment header, so one fragment command fills a datagram by itself.
                int fragmentLength = m_mtu - NCommand.HEADER_UDP_PACK_LENGTH - NCommand.HEADER_FRAGMENT_LENGTH;
                NCommand command;

                // fragment if too large
                if (payload.length > fragmentLength)
                {
                    // Rounds up. For example, with fragmentLength 1000 and a 2500-byte payload
                    // this gives 3 fragments at offsets 0, 1000 and 2000, the last one shortened
                    // to 500 bytes.
                    int fragmentCount = (payload.length + fragmentLength - 1) / fragmentLength;
                    // The first fragment is expected to get the channel's current reliable number
                    // plus one, with the others following while this lock is held, so the receiver
                    // can find every fragment from this start value and the count.
                    int startSequenceNumber = channel.getOutgoingReliableSequenceNumber() + 1;

                    int fragmentNumber = 0;

                    for (int fragmentOffset = 0; fragmentOffset < payload.length; fragmentOffset += fragmentLength)
                    {
                        // Only the final fragment is shortened; all earlier ones use the full
                        // fragment length.
                        if (payload.length - fragmentOffset < fragmentLength)
                        {
                            fragmentLength = payload.length - fragmentOffset;
                        }

                        byte[] tmpPayload = new byte[fragmentLength];
                        System.arraycopy(payload, fragmentOffset, tmpPayload, 0, fragmentLength);
                        // Fragments are always CT_SENDFRAGMENT and go through the reliable queue,
                        // whatever command type was asked for, so an oversized unreliable
                        // operation is still delivered reliably.
                        command = new NCommand(this, NCommand.CT_SENDFRAGMENT, tmpPayload, channel.getChannelNumber());

                        // The receiver validates these fields in executeCommand and uses the
                        // offset and total length to place each fragment when it reassembles the
                        // payload in dispatchIncomingCommands.
                        command.m_fragmentNumber = fragmentNumber;
                        command.m_startSequenceNumber = startSequenceNumber;
                        command.m_fragmentCount = fragmentCount;
                        command.m_totalLength = payload.length;
                        command.m_fragmentOffset = fragmentOffset;
                        queueOutgoingReliableCommand(command);

                        m_byteCountLastOperation += command.m_size;

                        if (getTrafficStatsEnabled())
                        {
                            TrafficStatsOutgoing.CountFragmentOpCommand(command.m_size);
                            TrafficStatsGameLevel.CountOperation(command.m_size);
                        } // each fragment is counted as an individual operation

                        fragmentNumber++;
                    }
                }
                else
                {
                    // For a single command, the NCommand's own flags decide which queue it goes
                    // to, so reliability follows from commandType.
                    command = new NCommand(this, commandType, payload, channel.getChannelNumber());
                    if (command.m_commandFlags == NCommand.FV_RELIABLE)
                    {
                        queueOutgoingReliableCommand(command);
                        m_byteCountLastOperation = command.m_size;
                        if (getTrafficStatsEnabled())
                        {
                            TrafficStatsOutgoing.CountReliableOpCommand(command.m_size);
                            TrafficStatsGameLevel.CountOperation(command.m_size);
                        }
                    }
                    else
                    {
                        // Unreliable commands are only counted here; no copy is kept for
                        // resending.
                        queueOutgoingUnreliableCommand(command);

                        m_byteCountLastOperation = command.m_size;

                        if (getTrafficStatsEnabled())
                        {
                            TrafficStatsOutgoing.CountUnreliableOpCommand(command.m_size);
                            TrafficStatsGameLevel.CountOperation(command.m_size);
                        }
                    }
                }
                // Reached for every non-null payload, so a payload of any size reports success
                // once its commands are queued.
                enqueued = true;
            }
        }

        return enqueued;
    }

    @Override
    boolean enqueueOperation(TypedHashMap<Byte, Object> parameters, byte opCode, boolean sendReliable, byte channelId,
                                 boolean encrypt, byte messageType)
    {
        boolean enqueued = false;

        // Both rejections report SendError to the listener and return false without serializing
        // anything.
        if (m_peerConnectionState != ConnectionStateValue.Connected)
        {
            if (this.debugOut.atLeast(DebugLevel.ERROR))
            {
                getListener().debugReturn(DebugLevel.ERROR, "Cannot send op: Not connected. PeerState: " + m_peerConnectionState);
            }

            getListener().onStatusChanged(StatusCode.SendError);
        }
        else if (channelId >= this.getChannelCount())
        {
            if (this.debugOut.atLeast(DebugLevel.ERROR))
            {
                getListener().debugReturn(DebugLevel.ERROR, "Cannot send op: Selected channel (" + channelId + ")>= channelCount ("
                        + this.getChannelCount() + ").");
            }

            getListener().onStatusChanged(StatusCode.SendError);
        }
        else
        {            
            // serializeOperationToMessage returns null when serialization fails, and
            // createAndEnqueueCommand then returns false without queuing.
            byte[] opBytes = this.serializeOperationToMessage(parameters, opCode, encrypt, messageType);
            enqueued = createAndEnqueueCommand(sendReliable ? NCommand.CT_SENDRELIABLE : NCommand.CT_SENDUNRELIABLE, opBytes, channelId);    
        }
        return enqueued;
    }

    @Override
    void initPeerBase()
    {
        super.initPeerBase();


        // The peer id is written as -1 into every outgoing header until it is set elsewhere.
        m_peerID = -1;
        m_challenge = SupportClass.ThreadSafeRandom.next(); // random number to validate incoming udp packages (quick protection from UDP
                                        // spoofing)

        m_reliableCommandsSent = 0;
        m_reliableCommandsRepeated = 0;
        m_packetLoss = 0;

        // Builds a new channel map: control channel -1 plus one channel per configured channel,
        // each sized by m_commandBufferSize. getChannelCount is read here, so a changed count
        // takes effect at the next reset.
        m_channels = new TypedHashMap<Byte, EnetChannel>(Byte.class, EnetChannel.class);
        m_channels.put((byte) -1, new EnetChannel((byte) -1, this.m_commandBufferSize)); // control channel

        for (byte i = 0; i < this.getChannelCount(); i++)
        {
            m_channels.put(i, new EnetChannel(i, this.m_commandBufferSize));
        }


        // These two lists are cleared in place rather than replaced, because other methods
        // synchronize on these same list objects.
        synchronized (m_sentReliableCommands)
        {
            m_sentReliableCommands.clear();
        }
        synchronized (m_outgoingAcknowledgementsList)
        {
            m_outgoingAcknowledgementsList.clear();
        }
    }

    /**
     * Loops through all commands and adds them to UDP packages keeps filling packages until all "queued" messages/commands are
     * "sent" Only ACKS and special commands will be serialized and "sent" if sendingOnlyAcksOrPing is set true
     */
    @Override
    boolean sendOutgoingCommands()
    {
        // Returns true only when a datagram was sent and commands are still queued, which tells
        // the caller to call again soon.
        boolean moreToSend = false;

        // Nothing is sent while Disconnected or before the connection's receive side is running.
        if (m_peerConnectionState != ConnectionStateValue.Disconnected && m_rt.isRunning())
        {
            int remainingCommands = 0;

            // Concurrent callers are serialized here because they all share m_udpBuffer, its index
            // and the command count.
            synchronized (m_sendOutgoingLockObject)
            {
                // A new MTU-sized array is used for each call, and writing starts after the space
                // reserved for the header that sendData fills in.
                m_udpBuffer = new byte[m_mtu];
                m_udpBufferIndex = NCommand.HEADER_UDP_PACK_LENGTH; // commands start after the udp package header
                m_udpCommandCount = 0;

                // timeInt is milliseconds since timeBase; it is written into the header and used
                // in every timeout comparison below.
                timeInt = getLocalMsTimestamp() - timeBase; // nuke the base

                // send content according to priority. each list only if it's data is ready (e.g. no acks are sent)
                synchronized (m_outgoingAcknowledgementsList)
                {
                    // ACKs go first; the number left over when they do not fit becomes the
                    // starting value of remainingCommands.
                    if (m_outgoingAcknowledgementsList.size() > 0)
                    {
                        remainingCommands = serializeToBuffer(m_outgoingAcknowledgementsList);
                    }
                }

                // check if a command has timed out.
                if (!this.isSendingOnlyAcks())
                {
                    // timeoutInt holds the earliest expected timeout (set in queueSentCommand and
                    // removeSentReliableCommand), so the sent list is only scanned once that
                    // moment has passed.
                    if (timeInt > timeoutInt && m_sentReliableCommands.size() > 0)
                    {
                        boolean timedOut = false;
                        synchronized (m_sentReliableCommands)
                        {
                            // The loop works on an array copy because it removes entries from the
                            // list while iterating.
                            NCommand[] sentCommands = m_sentReliableCommands.toArray(new NCommand[0]);

                            for (NCommand command : sentCommands)
                            {
                                if (command != null)
                                {
                                    // A command is due when its own round-trip timeout has passed
                                    // since it was last written.
                                    if (timeInt - command.m_commandSentTime > command.m_roundTripTimeout)
                                    {
                                        // A due command ends the connection once it has been sent
                                        // more than m_sentCountAllowance times or its absolute
                                        // deadline from the first send has passed. For example,
                                        // with an allowance of 5, a command already sent 6 times
                                        // that times out again disconnects instead of being sent a
                                        // seventh time.
                                        if (command.m_commandSentCount > m_sentCountAllowance || timeInt > command.m_timeoutTime)
                                        {
                                            if (this.debugOut.atLeast(DebugLevel.INFO))
                                            {
                                                getListener().debugReturn(DebugLevel.INFO,
                                                        "Timeout-disconnect! Command: " + command + " now: " + timeInt + " challenge: "
                                                            + Integer.toHexString(m_challenge));
                                            }

                                            getListener().onStatusChanged(StatusCode.TimeoutDisconnect);
                                            timedOut = true;
                                            break;
                                        }

                                        // remove from sent and queue for resending
                                        queueOutgoingReliableCommand(command);
                                        m_sentReliableCommands.remove(command);

                                        // Counts every resend.
                                        m_reliableCommandsRepeated++;
                                        if (this.debugOut.atLeast(DebugLevel.INFO))
                                        {
                                            getListener().debugReturn(DebugLevel.INFO,
                                                    "resending command! " + command + " Now=" + timeInt + " Rtt/RttV=" + m_roundTripTime
                                                        + "/" + m_roundTripTimeVariance + "  command.roundTriptimeOut = "
                                                        + command.m_roundTripTimeout + "  lastRoundTripTime=" + m_lastRoundTripTime);
                                        }
                                    }
                                }
                            }
                        }

                        // After a timeout nothing is sent and false is returned; stopping the
                        // connection is left until the lock on the sent list has been released.
                        if (timedOut)
                        {
                            // closes the socket and ends the listener thread, which takes the lock above for ACKs; reports Disconnect
                            m_rt.stopConnection();
                            return moreToSend;
                        }
                    }
                }

                // check if a ping should be sent
                if (!this.isSendingOnlyAcks() && m_peerConnectionState == ConnectionStateValue.Connected && m_sentReliableCommands.size() == 0
                        && m_timePingInterval > 0 && timeInt - timeLastReceive > m_timePingInterval)
                {
                    // The ping is queued only if it still fits in this datagram, and is then
                    // written in the same call by the channel loop below; otherwise it waits for a
                    // later call.
                    if (m_udpBufferIndex + NCommand.CmdSizePing < m_udpBuffer.length)
                    {
                        // on the control channel (-1)
                        NCommand command = new NCommand(this, NCommand.CT_PING, null, (byte) -1);
                        queueOutgoingReliableCommand(command);

                        if (getTrafficStatsEnabled()) {
                            TrafficStatsOutgoing.CountControlCommand(command.m_size);
                        }
                    }
                }

                // send anything until we have sent all of the queued commands or udp buffer is full                    
                if (!this.isSendingOnlyAcks())
                {
                    // Each channel's reliable queue goes before its unreliable one, channels in
                    // map order. A list stops at its first command that does not fit, but later
                    // lists can still add smaller commands to the same datagram.
                    for (EnetChannel channel : m_channels.values())
                    {
                        synchronized (channel)
                        {
                            remainingCommands += serializeToBuffer(channel.getOutgoingReliableCommandsList());
                            remainingCommands += serializeToBuffer(channel.getOutgoingUnreliableCommandsList());
                        }
                    }
                }


                // A datagram with no commands is not sent, even when a previous step counted
                // commands left over.
                if (m_udpCommandCount > 0) // no need to send package without commands in it
                {
                    if (getTrafficStatsEnabled())
                    {
                        TrafficStatsOutgoing.increaseTotalPacketCount();
                        TrafficStatsOutgoing.addTotalCommandsInPackets(m_udpCommandCount);
                    }

                    sendData(m_udpBuffer, m_udpBufferIndex);
                    // Leftover commands in any list make the caller send another datagram.
                    if (remainingCommands > 0)
                    {
                        moreToSend = true;
                    }
                }
            }
        }

        return moreToSend;
    }


    /**
     * Writes the package header and sends the bytes to the server.
     */
    void sendData(byte[] data, int length)
    {
        // Fills the 12-byte header in the order receiveIncomingCommands reads it: bytes 0 to 1
        // peer id, byte 2 reserved, byte 3 command count, bytes 4 to 7 timeInt, bytes 8 to 11
        // challenge.
        try
        {
            SupportClass.NumberToByteArray(data, 0, m_peerID);
            data[2] = 0; // reserved byte
            data[3] = m_udpCommandCount;
            SupportClass.NumberToByteArray(data, 4, timeInt); // 4,5,6,7 is timestamp
            SupportClass.NumberToByteArray(data, 8, m_challenge); // 8,9,10,11 is challenge
            
            // Bytes are counted before the send attempt, so a failed send is still included in
            // m_bytesOut.
            m_bytesOut += length;
            m_rt.sendUdpPackage(data, length);
        }
        catch (IOException ex)
        {
            // A failed send is only logged; reliable commands in that datagram are already in the
            // sent list and will be resent by the timeout check.
            if (this.debugOut.atLeast(DebugLevel.ERROR))
            {
                getListener().debugReturn(DebugLevel.ERROR, ex.toString());   
            }

            SupportClass.WriteStackTrace(ex, System.err);
        }
    }

    /** Handles outgoing comands, could be split into ACKS and reliable/unreliable command queues... */
    int serializeToBuffer(List<NCommand> commandList)
    {
        // Drains the list from its head, dropping null entries, until it is empty or the next
        // command does not fit; the return value is the number of commands still queued.
        while (commandList.size() > 0)
        {
            if (commandList.get(0) == null)
            {
                commandList.remove(0);
                continue;
            }
            NCommand command = commandList.get(0);
            // The comparison uses <=, so a command that exactly fills the rest of the buffer is
            // still written.
            if (m_udpBufferIndex + command.m_size <= m_udpBuffer.length)
            {
                // write command bytes into udp-buffer
                System.arraycopy(command.serialize(), 0, m_udpBuffer, m_udpBufferIndex, command.m_size);

                m_udpBufferIndex += command.m_size;
                m_udpCommandCount++;

                // if it's a reliable command, queue it as "sent"
                if ((command.m_commandFlags & NCommand.FLAG_RELIABLE) > 0)
                {
                    // Reliable commands count as sent as soon as they are written to the buffer,
                    // before sendData actually transmits it.
                    queueSentCommand(command);
                }

                commandList.remove(0);
            }
            else
            {
                // if this happens, data couldn't be sent this time: udp package is full
                // commandList holds data until next frame is sent

                // if this message pops up too often, the network connection normally fails anyways
                if (this.debugOut.atLeast(DebugLevel.INFO))
                {
                    getListener().debugReturn(DebugLevel.INFO,
                            "UDP package is full. Commands in Package: " + m_udpCommandCount + ". Commands left in queue: "
                                + commandList.size());
                }
                break;
            }
        }

        return commandList.size();
    }

    /**
     * Stores a sent reliable command until it is acknowledged and sets up its resend timeout.
     */
    void queueSentCommand(NCommand command)
    {
        // Each write updates the send time and the send count; the timeout check in
        // sendOutgoingCommands compares that count against m_sentCountAllowance.
        command.m_commandSentTime = timeInt;
        command.m_commandSentCount++;

        // On the first send the timeout is the round-trip time plus four times its variance, and
        // the absolute deadline is set once. For example, with RTT 100 and variance 20 the
        // timeouts are 180, then 360 and 720 on later resends.
        if (command.m_roundTripTimeout == 0) // if this is the first roundtriptimeout calculation...
        {
            command.m_roundTripTimeout = m_roundTripTime + 4 * m_roundTripTimeVariance;
            command.m_timeoutTime = timeInt + m_disconnectTimeout;
        }
        else
        // else: double every command's roundtripTimeout (if necessary)
        {
            command.m_roundTripTimeout *= 2;
        }

        synchronized (m_sentReliableCommands)
        {
            // Only when the list was empty does this command set timeoutInt; otherwise an earlier
            // entry is due first, and removeSentReliableCommand updates timeoutInt as ACKs arrive.
            if (m_sentReliableCommands.size() == 0) // just sent is expected to be timed out first...
            {
                timeoutInt = command.m_commandSentTime + command.m_roundTripTimeout;
            }

            m_reliableCommandsSent++;
            m_sentReliableCommands.add(command);
        }

        // Warns each time the list size is an exact multiple of m_warningSize; with a warning size
        // of 100 this happens at 100, 200, 300 and so on.
        if (m_sentReliableCommands.size() >= m_warningSize && m_sentReliableCommands.size() % m_warningSize == 0)
        {
            getListener().onStatusChanged(StatusCode.QueueSentWarning);
        }
    }

    /** Enqueues a reliable command for sending on its channel. */
    void queueOutgoingReliableCommand(NCommand command)
    {
        // The command's channel id must be a key in m_channels.
        EnetChannel commandChannel = m_channels.get(command.m_commandChannelID);
        synchronized (commandChannel)
        {
            List<NCommand> outgoingReliableCommands = commandChannel.getOutgoingReliableCommandsList();
            // As with the other queues, the warning fires when the size before adding is a
            // non-zero multiple of m_warningSize.
            if (outgoingReliableCommands.size() >= m_warningSize && outgoingReliableCommands.size() % m_warningSize == 0)
            {
                getListener().onStatusChanged(StatusCode.QueueOutgoingReliableWarning);
            }

            // Zero means no number has been assigned yet; a resent command keeps its first number,
            // so the receiver can recognise it as a duplicate.
            if (command.m_reliableSequenceNumber == 0) // skip when resending. this number will stay the same
            {
                command.m_reliableSequenceNumber = commandChannel.nextOutgoingReliableSequenceNumber();
            }
            outgoingReliableCommands.add(command);
        }
    }

    void queueOutgoingUnreliableCommand(NCommand command)
    {
        EnetChannel commandChannel = m_channels.get(command.m_commandChannelID);
        synchronized (commandChannel)
        {
            List<NCommand> outgoingUnreliableCommands = commandChannel.getOutgoingUnreliableCommandsList();
            if (outgoingUnreliableCommands.size() >= m_warningSize && outgoingUnreliableCommands.size() % m_warningSize == 0)
            {
                getListener().onStatusChanged(StatusCode.QueueOutgoingUnreliableWarning);
            }
            // An unreliable command carries the last reliable number assigned on its channel,
            // without taking a new one, so the receiver holds it back until that reliable command
            // has been dispatched; only the unreliable counter advances.
            command.m_reliableSequenceNumber = commandChannel.getOutgoingReliableSequenceNumber();
            command.m_unreliableSequenceNumber = commandChannel.nextOutgoingUnreliableSequenceNumber();
            outgoingUnreliableCommands.add(command);
        }
    }

    void queueOutgoingAcknowledgement(NCommand command)
    {
        // Called from receiveIncomingCommands for each reliable command received; the list is
        // emptied by sendOutgoingCommands.
        synchronized (m_outgoingAcknowledgementsList)
        {
            if (m_outgoingAcknowledgementsList.size() >= m_warningSize && m_outgoingAcknowledgementsList.size() % m_warningSize == 0)
            {
                getListener().onStatusChanged(StatusCode.QueueOutgoingAcksWarning);
            }

            m_outgoingAcknowledgementsList.add(command);
        }
    }


    /*
     * Runs queued actions, then dispatches at most one incoming command if possible.
     */
    @Override
    boolean dispatchIncomingCommands()
    {
        // dispatch any queued networking callbacks, outside the lock: an action may wait for the listener thread,
        // which queues its actions under that lock
        Runnable[] actions;
        // Actions queued while the snapshot runs wait for the next call.
        synchronized (m_actionQueue)
        {
            actions = m_actionQueue.toArray(new Runnable[0]);
            m_actionQueue.clear();
        }
        for (Runnable action : actions)
        {
            // dispatch actions
            action.run();
        }

        // dispatch incoming photon commands
        NCommand command = null;

        // The first channel that yields a command ends the search, so at most one message is
        // dispatched per call.
        for (EnetChannel channel : m_channels.values())
        {
            synchronized (channel)
            {
                // Ordering happens here, when the channel's sort flags set by queueIncomingCommand
                // are checked, before the head of each list is inspected.
                channel.sortIfNeeded(m_limitOfUnreliableCommands);
                if (channel.getIncomingUnreliableCommandsList().size() > 0)
                {
                    command = channel.getIncomingUnreliableCommandsList().get(0);
                    // The unreliable head is dispatched only once the reliable command it refers
                    // to has been dispatched. For example, if it carries reliable number 7 and the
                    // channel has dispatched up to 6, it stays queued and the reliable list is
                    // tried instead.
                    if (command != null && command.m_unreliableSequenceNumber > 0)
                    {
                        if (command.m_reliableSequenceNumber <= channel.getIncomingReliableSequenceNumber())
                        {
                            channel.setIncomingUnreliableSequenceNumber(command.m_unreliableSequenceNumber);
                            channel.getIncomingUnreliableCommandsList().remove(0);
                            break;
                        }
                        else
                        {
                            command = null; // we cannot dispatch unreliable command now: an earlier reliable-sequence-number needs to
                                            // get dispatched first
                        }
                    }
                }

                if (command == null && channel.getIncomingReliableCommandsList().size() > 0) // check for reliable now
                {
                    // Drops reliable heads that are already dispatched and stops at the first head
                    // that is either the next expected number or beyond a gap.
                    do
                    {
                        command = channel.getIncomingReliableCommandsList().get(0);

                        if (command == null)
                        {
                            break;
                        }

                        // For example, with 5 dispatched and 7 at the head, nothing is dispatched
                        // from this list until 6 arrives.
                        if (command.m_reliableSequenceNumber > (channel.getIncomingReliableSequenceNumber() + 1))
                        // this is an expected condition w/fragments, if the lengths' differ
                        {
                            command = null;
                            break; // the next expected command wasn't queued
                        }
                        else if (command.m_reliableSequenceNumber <= channel.getIncomingReliableSequenceNumber())
                        {
                            channel.getIncomingReliableCommandsList().remove(0);
                            if (this.debugOut.atLeast(DebugLevel.INFO))
                            {
                                getListener().debugReturn(DebugLevel.INFO,
                                        "Info: skipped Dispatch of old command " + command + ". IncomingReliableSeqNr: "
                                        + channel.getIncomingReliableSequenceNumber());
                            }
                            command = null;
                        }
                    } while (command == null && channel.getIncomingReliableCommandsList().size() > 0);

                    if (command != null) // null happens if we skipped n commands in the loop above (being too old)
                    {
                        if (command.m_commandType == NCommand.CT_SENDFRAGMENT)
                        {
                            // fragmentsRemaining is counted down in executeCommand; while it is
                            // above zero this break ends the whole channel loop, so later channels
                            // are not checked in this call.
                            if (command.m_fragmentsRemaining > 0)
                            {
                                command = null;
                                break; // fragmented command isn't complete
                            }
                            else
                            {
                                // The head is the lowest-numbered fragment of its group, that is,
                                // the start fragment whose counter was tracked; the loop collects
                                // every sequence number from the start value through start + count
                                // - 1.
                                byte[] completePayload = new byte[command.m_totalLength]; // holds assembled command's payload
                                                                                          // fragments
                                for (int fragmentSequenceNumber = command.m_startSequenceNumber; fragmentSequenceNumber < command.m_startSequenceNumber
                                        + command.m_fragmentCount; fragmentSequenceNumber++)
                                {
                                    if (channel.containsReliableSequenceNumber(fragmentSequenceNumber))
                                    {
                                        NCommand fragment = channel.fetchReliableSequenceNumber(fragmentSequenceNumber);
                                        // A fragment is copied only if its offset and length fall
                                        // within the total length; the long sum avoids int
                                        // overflow on large offsets.
                                        if (fragment.m_fragmentOffset >= 0
                                                && (long) fragment.m_fragmentOffset + fragment.m_payload.length <= completePayload.length)
                                        {
                                            System.arraycopy(fragment.m_payload, 0, completePayload, fragment.m_fragmentOffset,
                                                    fragment.m_payload.length);
                                        }
                                        else if (this.debugOut.atLeast(DebugLevel.ERROR))
                                        {
                                            getListener().debugReturn(DebugLevel.ERROR, "Fragment does not fit assembled payload: " + fragment);
                                        }
                                        // Each collected fragment, the head included, is taken out
                                        // of the incoming list.
                                        channel.getIncomingReliableCommandsList().remove(fragment);
                                    }
                                    else
                                    {
                                        try
                                        {
                                            throw new Exception(
                                                    "command.fragmentsRemaining was 0, but not all fragments are found to be combined!");
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (this.debugOut.atLeast(DebugLevel.ALL))
                                {
                                    getListener().debugReturn(DebugLevel.ALL,
                                            "assembled fragmented payload from " + command.m_fragmentCount + " parts. Dispatching now.");
                                }

                                command.m_payload = completePayload;
                                // For example, a message whose start fragment has number 10 and a
                                // count of 3 moves the channel's dispatched number to 12.
                                channel.setIncomingReliableSequenceNumber((command.m_reliableSequenceNumber + command.m_fragmentCount) - 1); // using
                                                                                                     // the last fragment's
                                                                                                     // number instantly removes all
                                                                                                     // queued fragments of this
                                                                                                     // commmand
                                break;
                            }
                        }
                        else
                        {
                            // The plain reliable case: the head is exactly the next expected
                            // number.
                            channel.setIncomingReliableSequenceNumber(command.m_reliableSequenceNumber);
                            channel.getIncomingReliableCommandsList().remove(0);
                            break;
                        }
                    }
                }
            }
        }

        // Commands without a payload are consumed without calling the listener. The return value
        // is whatever deserializeMessageAndCallback reports.
        if (command != null && command.m_payload != null)
        {
            this.m_byteCountCurrentDispatch = command.m_size; // for netgroup traffic we measure the last/current dispatched event
            if (deserializeMessageAndCallback(command.m_payload)) // could be an operation request/op. response/event
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Receives bytes from udp-layer, reads them into commands and executes ACKs immediately; all other commands are queued
     * for execution on the next dispatch (ENET protocol)
     */
    @Override
    void receiveIncomingCommands(byte[] inBuff)
    {
        byte commandCount = 0;
        int sentTime = 0;
        int inChallenge = 0;
        // The receive time is stamped before any check, so datagrams that are later rejected still
        // count as received.
        m_timestampOfLastReceive = getLocalMsTimestamp();

        // ByteBuffer is big-endian by default, and parsing continues at the buffer's position
        // after the header.
        ByteBuffer buffer = ByteBuffer.wrap(inBuff);
        
        // Reads the header fields in the order sendData writes them; the peer id and reserved byte
        // are skipped.
        buffer.getShort(); // peerId
        buffer.get(); // reserved byte
        commandCount = buffer.get();
        sentTime = buffer.getInt();
        inChallenge = buffer.getInt();

        // Only the header bytes are added to m_bytesIn here.
        m_bytesIn += NCommand.HEADER_UDP_PACK_LENGTH;
        if (getTrafficStatsEnabled())
        {
            TrafficStatsIncoming.increaseTotalPacketCount();
            TrafficStatsIncoming.addTotalCommandsInPackets(commandCount);
        }

        // we need to store latest sentTime for proper RTT calculations:
        m_serverSentTime = sentTime;

        // An oversized command count only produces a debug message; the datagram is still
        // processed.
        if (commandCount > m_commandBufferSize)
        {
            enqueueDebugReturn(DebugLevel.ALL,
                    "too many incoming commands in packet: " + commandCount + " > " + m_commandBufferSize);
        }

        // A challenge other than the one from the last reset drops the whole datagram; no command
        // in it is executed or acknowledged.
        if (inChallenge != m_challenge)
        {
            if (m_peerConnectionState != ConnectionStateValue.Disconnected && this.debugOut.atLeast(DebugLevel.ALL))
            {
                enqueueDebugReturn(DebugLevel.ALL, "Info: received package with wrong challenge. challenge in/out:" + inChallenge
                        + "!=" + m_challenge + " Commands in it: " + commandCount);
            }
            return;
        }

        // Recomputed so that ACK handling measures the round trip against the time of this
        // receive.
        timeInt = getLocalMsTimestamp() - timeBase; // substract timebase from "now" timestamp

        // iterate through all serialized commands
        for (int i = 0; i < commandCount; i++)
        {
            // Each NCommand reads its own bytes from the shared buffer, so commands must be parsed
            // strictly one after another.
            final NCommand readCommand = new NCommand(this, buffer);

            // Non-ACK commands run later on the thread that calls dispatchIncomingCommands; ACKs
            // run immediately on the receiving thread so that the sent list and round-trip data
            // are updated without waiting for a dispatch.
            if (readCommand.m_commandType != NCommand.CT_ACK)
            {
                // enqueue it and take a moment to dispatch callback to avoid threading issues.
                enqueueActionForDispatch(new Runnable() {
                    @Override
                    public void run() {
                        executeCommand(readCommand);
                    }                    
                });
            }
            else // ACKs are executed immediately
            {
                executeCommand(readCommand);
            }            
            // Every reliable command is acknowledged right away, duplicates and stale ones
            // included, and the ACK carries this datagram's sentTime.
            if ((readCommand.m_commandFlags & NCommand.FLAG_RELIABLE) > 0)
            {
                NCommand ackForCommand = NCommand.createAck(this, readCommand, sentTime);
                queueOutgoingAcknowledgement(ackForCommand);

                if (getTrafficStatsEnabled())
                {
                    TrafficStatsOutgoing.CountControlCommand(ackForCommand.m_size);
                }
            }
        }
    }

    /** Handles a received command according to its type. */
    boolean executeCommand(NCommand command)
    {
        // success becomes false only when queueIncomingCommand refuses a data command; every other
        // case returns true.
        boolean success = true;

        switch (command.m_commandType)
        {
            case NCommand.CT_ACK:
                if (getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountControlCommand(command.m_size);
                }

                // The round trip is the current timeInt minus the send time echoed in the ACK.
                timeLastReceive = timeInt; // R-PINGs may come without interaction sent...
                m_lastRoundTripTime = timeInt - command.m_ackReceivedSentTime;

                // ACKs are matched by reliable sequence number and channel; an ACK for a command
                // that is no longer pending changes only the timestamps above.
                final NCommand removedCommand = removeSentReliableCommand(command.m_ackReceivedReliableSequenceNumber, command.m_commandChannelID);
                if (removedCommand != null)
                {
                    if (removedCommand.m_commandType == NCommand.CT_EG_SERVERTIME)
                    {
                        // The server-time offset is accepted only when this round trip is no
                        // slower than the current average, otherwise it is requested again. For
                        // example, with server time 50000 and a last round trip of 80, the offset
                        // is 50040 minus the local timestamp.
                        if (m_lastRoundTripTime <= m_roundTripTime)
                        {
                            m_serverTimeOffset = m_serverSentTime + (m_lastRoundTripTime >> 1) - getLocalMsTimestamp();
                            m_serverTimeOffsetIsAvailable = true;
                        }
                        else
                        {
                            fetchServerTimestamp();
                        }
                    }
                    else
                    {
                        // Every other acknowledged command updates the round-trip statistics.
                        updateRoundTripTimeAndVariance(m_lastRoundTripTime);
                        if (removedCommand.m_commandType == NCommand.CT_DISCONNECT
                                && m_peerConnectionState == ConnectionStateValue.Disconnecting)
                        {
                            if (this.debugOut.atLeast(DebugLevel.INFO))
                            {
                                enqueueDebugReturn(DebugLevel.INFO, "Received disconnect ACK by server");
                            }

                            // disconnect by client - respond immediate
                            enqueueActionForDispatch(new Runnable() {
                                @Override
                                public void run() {
                                    m_rt.stopConnection();
                                }
                            });
                        }
                        else if (removedCommand.m_commandType == NCommand.CT_CONNECT)
                        {
                            // The connect ACK overwrites the average with this single sample,
                            // after the update above.
                            m_roundTripTime = m_lastRoundTripTime;
                        }
                    }
                }
                break;

            case NCommand.CT_DISCONNECT:
                if (getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountControlCommand(command.m_size);
                }
                // The reserved byte selects the reason: 1 gives DisconnectByServerLogic, 3 gives
                // DisconnectByServerUserLimit, and any other value gives DisconnectByServer.
                StatusCode reason = StatusCode.DisconnectByServer;

                if (command.m_reservedByte == 1) {
                    reason = StatusCode.DisconnectByServerLogic;
                }
                else if (command.m_reservedByte == 3) {
                    reason = StatusCode.DisconnectByServerUserLimit;
                }                    

                if (this.debugOut.atLeast(DebugLevel.INFO))
                {
                    getListener().debugReturn(DebugLevel.INFO, "Server sent disconnect. PeerId: " + m_peerID
                        + " RTT/Variance:" + m_roundTripTime + "/" + m_roundTripTimeVariance);
                }

                getListener().onStatusChanged(reason);
                m_rt.stopConnection();
                break;

            case NCommand.CT_VERIFYCONNECT: // sent by the server after connect.
                if (getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountControlCommand(command.m_size);
                }

                // Only while Connecting does the peer send the init bytes (with the application id
                // written in connect) reliably on channel 0 and switch to Connected at once,
                // without waiting for their ACK.
                if (m_peerConnectionState == ConnectionStateValue.Connecting)
                {
                    // send the init bytes reliably on channel 0
                    NCommand initCommand = new NCommand(this, NCommand.CT_SENDRELIABLE, INIT_BYTES, (byte) 0);
                    queueOutgoingReliableCommand(initCommand);

                    if (getTrafficStatsEnabled()) {
                        TrafficStatsOutgoing.CountControlCommand(initCommand.m_size);
                    }

                    m_peerConnectionState = ConnectionStateValue.Connected;
                }
                break;

            // Connect and ping commands are only counted; if reliable, their ACK was already
            // queued in receiveIncomingCommands.
            case NCommand.CT_CONNECT:
            case NCommand.CT_PING:
                if (getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountControlCommand(command.m_size);
                }
                break;

            case NCommand.CT_SENDUNRELIABLE:
                if (getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountUnreliableOpCommand(command.m_size);
                }

                // Data is ignored unless Connected, and then success stays true.
                if (m_peerConnectionState == ConnectionStateValue.Connected)
                {
                    success = queueIncomingCommand(command);
                }
                break;

            case NCommand.CT_SENDRELIABLE:
                if (getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountReliableOpCommand(command.m_size);
                }

                if (m_peerConnectionState == ConnectionStateValue.Connected)
                {
                    success = queueIncomingCommand(command);
                }
                break;

            case NCommand.CT_SENDFRAGMENT:
                if (getTrafficStatsEnabled()) {
                    TrafficStatsIncoming.CountFragmentOpCommand(command.m_size);
                }

                if (m_peerConnectionState == ConnectionStateValue.Connected)
                {
                    // normally, the fragment's size is <= mtu - headersize
                    // this limits the command length to: m_mtu + fragment header size
                    if (command.m_fragmentCount <= 0 || command.m_fragmentNumber < 0
                            || command.m_fragmentNumber >= command.m_fragmentCount || command.m_fragmentOffset < 0
                            || command.m_fragmentOffset >= command.m_totalLength
                            || (long) command.m_fragmentOffset + command.m_payload.length > command.m_totalLength
                            || (command.m_fragmentNumber < command.m_fragmentCount - 1
                                && (long) command.m_totalLength > (long) command.m_fragmentCount * command.m_payload.length))
                    {
                        if (this.debugOut.atLeast(DebugLevel.ERROR))
                        {
                            getListener().debugReturn(DebugLevel.ERROR, "Received fragment has bad size: " + command);
                        }

                        break;
                    }

                    // Fragments go through the normal reliable queue, so old or duplicate
                    // fragments are refused and not counted below.
                    success = queueIncomingCommand(command);

                    if (success)
                    {
                        EnetChannel channel = m_channels.get(command.m_commandChannelID);
                        synchronized (channel)
                        {
                            // the start fragment counts the already queued fragments; later fragments decrement the start fragment's counter
                            if (command.m_reliableSequenceNumber == command.m_startSequenceNumber)
                            {
                                command.m_fragmentsRemaining--;

                                long fragmentSequenceEnd = (long) command.m_startSequenceNumber + command.m_fragmentCount;
                                for (NCommand queuedCommand : channel.getIncomingReliableCommandsList())
                                {
                                    if (command.m_fragmentsRemaining <= 0)
                                    {
                                        break;
                                    }
                                    if (queuedCommand != null && queuedCommand.m_reliableSequenceNumber > command.m_startSequenceNumber
                                            && queuedCommand.m_reliableSequenceNumber < fragmentSequenceEnd)
                                    {
                                        command.m_fragmentsRemaining--; // counting down the remaining fragments (which exist)
                                    }
                                }
                            }
                            else if (channel.containsReliableSequenceNumber(command.m_startSequenceNumber))
                            {
                                NCommand startCmd = channel.fetchReliableSequenceNumber(command.m_startSequenceNumber);
                                startCmd.m_fragmentsRemaining--;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return success;
    }

    /** Queues incoming commands by reliable sequence number (ordering them). */
    boolean queueIncomingCommand(NCommand command)
    {
        // An unknown channel id returns false, which executeCommand passes back as its result.
        boolean queued = false;

        EnetChannel channel = m_channels.get(command.m_commandChannelID);
        if (channel == null)
        {
            if (this.debugOut.atLeast(DebugLevel.ERROR))
            {
                getListener().debugReturn(DebugLevel.ERROR,
                        "Received command for non-existing channel: " + command.m_commandChannelID);
            }

            return false;
        }

        synchronized (channel)
        {
            if (this.debugOut.atLeast(DebugLevel.ALL))
            {
                getListener().debugReturn(DebugLevel.ALL, "queueIncomingCommand( " + command + " )  -  incomingReliableSequenceNumber: "
                        + channel.getIncomingReliableSequenceNumber());
            }

            // A reliable command is stored only when it is newer than the dispatched number and
            // not already queued; old commands and duplicates return false.
            if (command.m_commandFlags == NCommand.FV_RELIABLE)
            {
                if (command.m_reliableSequenceNumber <= channel.getIncomingReliableSequenceNumber())
                {
                    if (this.debugOut.atLeast(DebugLevel.INFO))
                    {
                        getListener().debugReturn(DebugLevel.INFO,
                                "incoming command " + command.toString()
                                    + " is old (not saving it). Dispatched incomingReliableSequenceNumber: "
                                    + channel.getIncomingReliableSequenceNumber());
                    }
                }
                else if (channel.containsReliableSequenceNumber(command.m_reliableSequenceNumber))
                {
                    if (this.debugOut.atLeast(DebugLevel.INFO))
                    {
                        getListener()
                                .debugReturn(
                                        DebugLevel.INFO,
                                        "Info: command was received before! Old/New: "
                                                + channel.fetchReliableSequenceNumber(command.m_reliableSequenceNumber) + "/"
                                                + command + " inReliableSeq#: " + channel.getIncomingReliableSequenceNumber()
                                                + " first in queue: " + channel.getIncomingReliableCommandsList().get(0));
                    }
                }
                else
                {
                    if (channel.getIncomingReliableCommandsList().size() >= m_warningSize && channel.getIncomingReliableCommandsList().size() % m_warningSize == 0)
                    {
                        getListener().onStatusChanged(StatusCode.QueueIncomingReliableWarning);
                    }

                    channel.getIncomingReliableCommandsList().add(command);
                    // The flag makes the next dispatchIncomingCommands reorder this list before
                    // reading its head.
                    channel.m_incomingReliableCommandsListNeedsSort = true;
                    queued = true;
                }
            }
            else if (command.m_commandFlags == NCommand.FV_UNRELIABLE)
            {
                if (this.debugOut.atLeast(DebugLevel.ALL))
                {
                    getListener().debugReturn(DebugLevel.ALL,
                            "unreliable. local: " + channel.getIncomingReliableSequenceNumber() + "/"
                                + channel.getIncomingUnreliableSequenceNumber() + " incoming: " + command.m_reliableSequenceNumber
                                + "/" + command.m_unreliableSequenceNumber);
                }

                // Unreliable commands that are outdated, by reliable or by unreliable number,
                // return true without being stored, while duplicates return false. For example,
                // with 4/9 dispatched, an incoming 3/12 or 4/9 is discarded.
                if (command.m_reliableSequenceNumber < channel.getIncomingReliableSequenceNumber())
                {
                    if (this.debugOut.atLeast(DebugLevel.INFO))
                    {
                        getListener().debugReturn(DebugLevel.INFO, "incoming reliable-seq# < Dispatched-rel-seq#. not saved.");
                    }

                    queued = true;
                }
                else if (command.m_unreliableSequenceNumber <= channel.getIncomingUnreliableSequenceNumber())
                {
                    if (this.debugOut.atLeast(DebugLevel.INFO))
                    {
                        getListener().debugReturn(DebugLevel.INFO, "incoming unreliable-seq# < Dispatched-unrel-seq#. not saved.");
                    }

                    queued = true;
                }
                else if (channel.containsUnreliableSequenceNumber(command.m_unreliableSequenceNumber))
                {
                    if (this.debugOut.atLeast(DebugLevel.INFO))
                    {
                        getListener().debugReturn(DebugLevel.INFO, "command was received before! Old/New: "
                                + channel.getIncomingUnreliableCommandsList().stream()
                                    .filter(c -> c.m_unreliableSequenceNumber == command.m_unreliableSequenceNumber).findFirst().get() + "/"
                                + command);
                    }                    
                }
                else
                {
                    if (channel.getIncomingUnreliableCommandsList().size() >= m_warningSize && channel.getIncomingUnreliableCommandsList().size() % m_warningSize == 0)
                    {
                        getListener().onStatusChanged(StatusCode.QueueIncomingUnreliableWarning);
                    }

                    channel.getIncomingUnreliableCommandsList().add(command);
                    channel.m_incomingUnreliableCommandsListNeedSort = true;
                    queued = true;
                }
            }
        }
        return queued;
    }

    /**
     * When an ACK is received, this method tries to match it with a sent/pending command from the SentReliableCommands list.
     */
    NCommand removeSentReliableCommand(int ackReceivedReliableSequenceNumber, int ackReceivedChannel)
    {
        // Takes the first pending command that matches both sequence number and channel; pending
        // commands on other channels can have the same number.
        NCommand found = null;

        synchronized (m_sentReliableCommands)
        {
            for (NCommand result : m_sentReliableCommands)
            {
                if (result != null && result.m_reliableSequenceNumber == ackReceivedReliableSequenceNumber
                        && result.m_commandChannelID == ackReceivedChannel)
                {
                    found = result;
                    break;
                }
            }

            if (found != null)
            {
                m_sentReliableCommands.remove(found);
                // After a removal the next expected timeout is taken from the oldest remaining
                // command; if the list becomes empty, timeoutInt is left as it was, and the check
                // in sendOutgoingCommands also needs a non-empty list.
                if (m_sentReliableCommands.size() > 0)
                {
                    this.timeoutInt = m_sentReliableCommands.get(0).m_roundTripTimeout + m_sentReliableCommands.get(0).m_commandSentTime;
                }
            }
            else if (this.debugOut.value() >= DebugLevel.ALL.value() &&
                    m_peerConnectionState != ConnectionStateValue.Connected && m_peerConnectionState != ConnectionStateValue.Disconnecting)
            {
                // only report command loss if this peer is neither connected nor disconnecting.

                getListener().debugReturn(DebugLevel.ALL, String.format("No sent command for ACK (Ch: %s Sq#: %s). PeerState: %s.", ackReceivedChannel, ackReceivedReliableSequenceNumber, m_peerConnectionState));
            }
            return found;
        }
    }


    /** Serializes an operation request and prefixes it with the message header. */
    @Override
    byte[] serializeOperationToMessage(TypedHashMap<Byte, Object> parameters, byte opc, boolean encrypt, byte messageType)
    {
        // The result is the two header bytes followed by the serialized and optionally encrypted
        // operation bytes; the header itself is never encrypted.
        byte[] opBytes = Protocol.serializeOperationRequest(parameters, opc);
        byte[] fullMessageBytes = null;

        if (opBytes != null) // if serialization of message succeeded
        {
            if (encrypt)
            {
                opBytes = m_cryptoProvider.encrypt(opBytes);
            }
            // The header is copied into a new array, so the type and encryption changes below
            // never touch the shared static header.
            fullMessageBytes = new byte[messageHeader.length + opBytes.length];
            System.arraycopy(messageHeader, 0, fullMessageBytes, 0, messageHeader.length);
            System.arraycopy(opBytes, 0, fullMessageBytes, messageHeader.length, opBytes.length);
            
            // The last header byte holds the message type for anything other than a plain
            // operation, and its high bit is set when the body is encrypted.
            if (messageType != EgMessageType.Operation)
                fullMessageBytes[messageHeader.length - 1] = messageType;
            
            if (encrypt) {
                fullMessageBytes[messageHeader.length - 1] |= 0x80;
            }
        }
        else
        {
            // When serialization fails, the error is logged and null is returned, which
            // createAndEnqueueCommand treats as nothing to send.
            getListener().debugReturn(DebugLevel.ERROR,
                String.format("Error serializing operation! OpCode: %s Parameters: %s", opc, SupportClass.HashMapToString(parameters)));       
        }
        return fullMessageBytes;
    }

    /** Converts lists of commands to readable log message */
    String commandListToString(NCommand[] list)
    {        
        String s;

        // Below ALL level the result is an empty string; otherwise entries come out as "0=cmd #
        // 1=cmd # ".
        if (this.debugOut.value() < DebugLevel.ALL.value())
            s = "";
        else
        {                        
            StringBuilder tmp = new StringBuilder();
            for (int i = 0; i < list.length; i++)
            {
                tmp.append(i + "=");
                tmp.append(list[i]);
                tmp.append(" # ");
            }
            s = tmp.toString();
        }

        return s;
    }
}
