package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.EgMessageType;
import de.telbelix.client.photon.enums.PhotonCodes;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 *the peer used as platform independent base to call the Photon Server. This is more internal and not in the API surface.
 *  Extend this PeerBase to create a peer instances for your chosen networking technology.
 */
public abstract class PeerBase {

    public TrafficStatsGameLevel TrafficStatsGameLevel;
    public TrafficStats TrafficStatsIncoming;
    public TrafficStats TrafficStatsOutgoing;
    static short m_peerCount;
    boolean m_applicationIsInitialized;
    int m_byteCountCurrentDispatch;
    int m_byteCountLastOperation;
    long m_bytesIn;
    long m_bytesOut;
    long m_connectionTime;
    public DiffieHellmanCryptoProvider m_cryptoProvider;
    boolean m_encryptionAvailable;
    /**
     * the highest time delay variance between 'packets'(messages).
     */
    int m_highestRoundTripTimeVariance;
    int m_lastRoundTripTime;
    int m_lastRoundTripTimeVariance;
    IPhotonPeerListener m_listener;
    int m_lowestRoundTripTime;
    int m_packetThrottleInterval;
    int m_queuedIncomingCommandsCount;
    int m_queuedOutgoingCommandsCount;
    int m_roundTripTime;
    int m_roundTripTimeVariance;
    protected boolean m_sendingOnlyAcks;
    String m_serverAddress;
    int m_serverTimeOffset;
    boolean m_serverTimeOffsetIsAvailable;
    int m_timeBase;
    int m_timestampOfLastReceive;
    int timeBase;
    int timeInt;
    int timeLastReceive;
    int timeoutInt;
    public int trafficPackageHeaderSize;
    /**
     * flag to set if the traffic stats are to be collected
     */
    private Boolean TrafficStatsEnabled = false;
    ConnectionProtocol usedProtocol = ConnectionProtocol.Tcp;

    /**
     * the level of debug output
     */
    DebugLevel debugOut = DebugLevel.ERROR;

    /**
     * @see TrafficStatsEnabled
     */
    private StopWatch trafficStatsStopwatch;

    final Queue<Runnable> m_actionQueue = new LinkedList<Runnable>();
    /**
     * the peerId per instance, assigned by the server
     */
    short m_peerID = -1;
    ConnectionStateValue m_peerConnectionState = ConnectionStateValue.Disconnected;


    int m_commandBufferSize = 100;
    int m_warningSize = 100;
    int m_sentCountAllowance = 5;
    /**
     * timeout. after this, the peer disconnects.
     */
    int m_disconnectTimeout = 10000;
    /**
     * ping interval. every 1000ms a ping should be sent
     */
    int m_timePingInterval = 1000;
    /**
     * amount of channels to init, 2 by default
     */
    byte m_channelCount = 2;
    int m_limitOfUnreliableCommands = 0;

    /**
     * header of the init message; the first 9 bytes are set in initOnce()
     */
    byte[] INIT_BYTES = new byte[41];



    /**
     * 1 << 16 = 65536, the fixed-point scale for packet loss values.
     */
    final int ENET_PEER_PACKET_LOSS_SCALE = (1 << 16);
    /**
     * default roundtrip time is 300
     */
    final int ENET_PEER_DEFAULT_ROUND_TRIP_TIME = 300;
    /**
     * bandwith throttle value
     */
    final int ENET_PEER_PACKET_THROTTLE_INTERVAL = 5000;
    final Object m_sendOutgoingLockObject = new Object();
    int m_mtu = 1200;


    /**
     * Returns the Traffic Stats Enabled flag.
     *
     * @return The Traffic Stats Enabled.
     */
    public Boolean getTrafficStatsEnabled() {
        return TrafficStatsEnabled;
    }

    /**
     * Gets the milliseconds since basetime the counter was started
     *
     * @return the elapsed time, or 0 if the stats were never initialized
     */
    public long TrafficStatsEnabledTime() {
        // Returns 0 until stats have been enabled or initialized once.
        return (trafficStatsStopwatch != null) ? trafficStatsStopwatch.getElapsedTime() : 0;
    }

    /**
     * Sets the Traffic Stats Enabled flag and starts or stops the stopwatch.
     *
     * @param trafficStatsEnabled The new Traffic Stats Enabled.
     */
    public void setTrafficStatsEnabled(Boolean trafficStatsEnabled) {
        TrafficStatsEnabled = trafficStatsEnabled;
        // Passing null fails when the Boolean is unboxed, after the field has already been set to
        // null.
        if (trafficStatsEnabled) {
            // Stats are created only once. Turning stats off and on again keeps the earlier
            // counters and restarts the same stopwatch.
            if (trafficStatsStopwatch == null) {
                InitializeTrafficStats();
            }

            trafficStatsStopwatch.start();
        } else if (trafficStatsStopwatch != null) {
            trafficStatsStopwatch.stop();
        }
    }


    /**
     * Reinitializes the traffic stats.
     */
    public void InitializeTrafficStats() {
        TrafficStatsIncoming = new TrafficStats(getTrafficPackageHeaderSize());
        TrafficStatsOutgoing = new TrafficStats(getTrafficPackageHeaderSize());
        TrafficStatsGameLevel = new TrafficStatsGameLevel();
        trafficStatsStopwatch = new StopWatch();

    }


    /**
     * Returns the traffic package header size.
     *
     * @return The trafficPackageHeaderSize.
     */
    public int getTrafficPackageHeaderSize() {
        return trafficPackageHeaderSize;
    }

    /**
     * Does nothing; the traffic package header size is not settable.
     *
     * @param trafficPackageHeaderSize ignored
     */
    public void setTrafficPackageHeaderSize(int trafficPackageHeaderSize) {
    }



    /**
     * This total size of all commands and fragments in the last sendOutgoingCommands()
     */
    public int getByteCountLastOperation() {
        return m_byteCountLastOperation;
    }

    /**
     * This total size of all commands and fragments in the last dispatchIncomingCommands()
     */
    public int getByteCountCurrentDispatch() {
        return m_byteCountCurrentDispatch;
    }

    /**
     * Sets the value for the size of deserialized commands in a longer loop of potential command-dispatches
     */
    public void setByteCountCurrentDispatch(int value) {
        m_byteCountCurrentDispatch = value;
    }

    public String getServerAddress() {
        return m_serverAddress;
    }

    public void setServerAddress(String value) {
        m_serverAddress = value;
    }

    /**
     * Listener - communication between the server and the client
     *
     * @return the IPhotonPeerListener m_listener
     */
    public IPhotonPeerListener getListener() {
        return m_listener;
    }

    public void setListener(IPhotonPeerListener listener) {
        m_listener = listener;
    }

    public ConnectionStateValue getPeerConnectionState() {
        return m_peerConnectionState;
    }

    /**
     * How many channels are initialised at peer creation
     *
     * @return channel count
     */
    public byte getChannelCount() {
        return m_channelCount;
    }

    /**
     * Sets the base time used by getLocalMsTimestamp().
     *
     * @param time connection time
     */
    protected void setConnectionTime(long time) {
        m_connectionTime = time;
    }

    /**
     * how many bytes have been received by this peer instance
     *
     * @return number of bytes
     */
    public long getBytesIn() {
        return m_bytesIn;
    }

    /**
     * how many bytes this peer's instance has sent
     *
     * @return number of bytes
     */
    public long getBytesOut() {
        return m_bytesOut;
    }

    /**
     * how many incoming commands are queued
     *
     * @return commands count
     */
    public int getQueuedIncomingCommandsCount() {
        return m_queuedIncomingCommandsCount;
    }

    /**
     * how many outgoing commands are queued
     *
     * @return commands count
     */
    public int getQueuedOutgoingCommandsCount() {
        return m_queuedOutgoingCommandsCount;
    }

    /**
     * the peerId gets assigned by the server, is very useful for debugging on client and server
     *
     * @return Peer's Id
     */
    public String getPeerIDString() {
        return String.valueOf(m_peerID);
    }
    abstract void receiveIncomingCommands(byte[] inBuff);
    abstract byte[] serializeOperationToMessage(TypedHashMap<Byte, Object> parameters, byte operationCode, boolean encrypt, byte channelId);
    /**
     * Writes only the first 9 bytes of INIT_BYTES; the remaining 32 of the 41 are left as they are
     * here, so whatever fills them relies on this prefix already being in place.
     */
    void initOnce()
    {
        INIT_BYTES[0] = -13;
        INIT_BYTES[1] = 0;
        INIT_BYTES[2] = 1;
        INIT_BYTES[3] = 6;
        INIT_BYTES[4] = 1;
        INIT_BYTES[5] = 3;
        INIT_BYTES[6] = 0;
        INIT_BYTES[7] = 1;
        INIT_BYTES[8] = 7;
    }

    /**
     * enqueues an operation with message type 2
     */
    boolean enqueueOperation(TypedHashMap<Byte, Object> parameters, byte operationCode, boolean sendReliable, byte channelNr, boolean encrypt) {
        return enqueueOperation(parameters, operationCode, sendReliable, channelNr, encrypt, EgMessageType.Operation);
    }

    abstract boolean enqueueOperation(TypedHashMap<Byte, Object> parameters, byte operationCode, boolean sendReliable, byte channelNr, boolean encrypt, byte messageType);

    /**
     * add Action to actionQueue, to be executed later
     *
     * @param action Runnable
     */
    void enqueueActionForDispatch(Runnable action) {
        // Every access to m_actionQueue must synchronize on it, because LinkedList is not thread
        // safe. The dispatching side has to lock the same object.
        synchronized (m_actionQueue) {

            m_actionQueue.add(action);
        }
    }

    /**
     * milliseconds since the connection time
     */
    int getLocalMsTimestamp() {
        // Narrowed to int, this wraps to negative after about 24.8 days (2^31 ms) from
        // m_connectionTime. Differences between two timestamps stay correct across the wrap.
        return (int) (System.currentTimeMillis() - m_connectionTime);
    }

    /**
     * called when the server's init response arrives
     */
    void initCallback() {
        // Only the Connecting state advances. Any other state is left unchanged, but the peer is
        // still marked initialized and Connect is reported.
        if (m_peerConnectionState == ConnectionStateValue.Connecting) {
            m_peerConnectionState = ConnectionStateValue.Connected;
        }
        m_applicationIsInitialized = true;
        fetchServerTimestamp();
        // Unlike enqueueStatusCallback, this calls the listener directly on the current thread
        // instead of queueing it. It throws if no listener is set.
        getListener().onStatusChanged(StatusCode.Connect);
    }

    /**
     * add Action to actionQueue, to be executed later
     */
    void enqueueDebugReturn(final DebugLevel level, final String debugReturn) {
        synchronized (m_actionQueue) {
            m_actionQueue.add(new Runnable() {
                @Override
                public void run() {

                    // m_listener is read when the action runs, not when it is queued, so a
                    // listener swapped in between receives it.
                    m_listener.debugReturn(level, debugReturn);
                }

            });
        }
    }

    /**
     * add Action to actionQueue, to be executed later
     */

    void enqueueStatusCallback(final StatusCode statusValue) {
        synchronized (m_actionQueue) {
            m_actionQueue.add(new Runnable() {
                @Override
                public void run() {

                    m_listener.onStatusChanged(statusValue);
                }

            });
        }
    }

    abstract boolean sendOutgoingCommands();


    /**
     * derives the shared key from the server's public key in the response and enables encryption.
     */
    void deriveSharedKey(OperationResponse operationResponse) {
        // Any nonzero return code aborts before the provider is touched, and m_encryptionAvailable
        // stays as it was.
        if (operationResponse.ReturnCode != PhotonCodes.OperationResultCodeOk) {
            enqueueDebugReturn(DebugLevel.ERROR, "Establishing encryption keys failed. " + operationResponse.ToStringFull());
            enqueueStatusCallback(StatusCode.EncryptionFailedToEstablish);
            return;

        }

        // Parameter key 1 matches the key under which exchangeKeysForEncryption sends the client's
        // public key.
        Byte[] serverPublicKey = (Byte[]) operationResponse.get(PhotonCodes.ParameterCodeServerKey);

        if (serverPublicKey == null || serverPublicKey.length == 0) {
            enqueueDebugReturn(DebugLevel.ERROR, "Establishing encryption keys failed. Server's public key is null or empty. " + operationResponse.ToStringFull());
            enqueueStatusCallback(StatusCode.EncryptionFailedToEstablish);
            return;
        }
        // Copies the boxed Byte[] into a primitive byte[] for the crypto provider. A null element
        // would throw while unboxing.
        byte[] key = new byte[serverPublicKey.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = serverPublicKey[i];
        }
        m_cryptoProvider.deriveSharedKey(key);
        // The flag is set only after deriveSharedKey returns, so an exception there leaves
        // encryption unavailable.
        m_encryptionAvailable = true;
        enqueueStatusCallback(StatusCode.EncryptionEstablished);
    }

    /**
     * Dispatches incoming commands.
     */
    abstract boolean dispatchIncomingCommands();

    /**
     * initialize peer values.
     */
    void initPeerBase() {
        // The stats are sized with the current trafficPackageHeaderSize. The setter ignores its
        // argument, so that value comes only from direct field writes.
        TrafficStatsIncoming = new TrafficStats(trafficPackageHeaderSize);
        TrafficStatsOutgoing = new TrafficStats(trafficPackageHeaderSize);
        TrafficStatsGameLevel = new TrafficStatsGameLevel();
        m_byteCountLastOperation = 0;
        m_byteCountCurrentDispatch = 0;
        m_bytesIn = 0;
        m_bytesOut = 0;
        m_peerConnectionState = ConnectionStateValue.Disconnected;
        // Relative to m_connectionTime, so setConnectionTime must run before this for m_timeBase
        // to be meaningful.
        m_timeBase = getLocalMsTimestamp();
        m_encryptionAvailable = false;
        m_applicationIsInitialized = false;
        // Starts from 300 ms with zero variance, so the first samples are averaged in gradually at
        // 1/8 per sample.
        m_roundTripTime = ENET_PEER_DEFAULT_ROUND_TRIP_TIME;
        m_roundTripTimeVariance = 0;
        m_packetThrottleInterval = ENET_PEER_PACKET_THROTTLE_INTERVAL;
        m_serverTimeOffsetIsAvailable = false;
        m_serverTimeOffset = 0;
    }

    /**
     * Connect to the server.
     */
    abstract boolean connect(String ipPort, String appName, byte channelCount);

    /**
     * Disconnect from the server.
     */
    abstract void disconnect();

    /**
     * Closes connection to the server.
     */
    abstract void stopConnection();

    /**
     * Requests the server's timestamp.
     */
    abstract void fetchServerTimestamp();

    /**
     * Gets the fully initialized flag.
     *
     * @return The fully initialized flag.
     */
    public boolean isApplicationInitialized() {
        return m_applicationIsInitialized;
    }

    /**
     * Gets the encryption set up flag.
     *
     * @return The encryption is available flag.
     */
    public boolean isEncryptionAvailable() {
        return m_encryptionAvailable;
    }

    /**
     * whether only acknowledgements are sent
     *
     * @return the m_sendingOnlyAcks
     */
    public boolean isSendingOnlyAcks() {
        return m_sendingOnlyAcks;
    }

    /**
     * sets whether only acknowledgements are sent
     *
     * @param value the m_sendingOnlyAcks to set
     */
    public void setSendingOnlyAcks(boolean value) {
        // Takes the same lock as the sending code, so the flag does not change in the middle of a
        // send.
        synchronized (m_sendOutgoingLockObject) {
            m_sendingOnlyAcks = value;
        }
    }

    /**
     * sends the client's public key to the server to set up encryption
     */
    boolean exchangeKeysForEncryption() {
        // Clears the flag first, so isEncryptionAvailable reports false until a successful
        // response has been handled. A new provider, and with it a new key pair, is created on
        // every call.
        m_encryptionAvailable = false;
        m_cryptoProvider = new DiffieHellmanCryptoProvider();
        TypedHashMap<Byte, Object> parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class, 1);
        parameters.put(PhotonCodes.ParameterCodeClientKey, m_cryptoProvider.publicKeyArray());
        // This is sent with message type 6 on channel 0, as operation code 0, the same code that
        // the type 7 handler accepts as a key response.
        return enqueueOperation(parameters, PhotonCodes.OperationCodeInitEncryption, true, (byte) 0, false, EgMessageType.InternalOperationRequest);
    }

    /**
     * decide if and what actions are to be taken on the given serialized data.
     *
     * @param inBuff buffer with data
     */
    boolean deserializeMessageAndCallback(byte[] inBuff) {
        // Fewer than 2 bytes cannot hold the header and type byte. A null inBuff is not checked
        // and would fail on .length.
        if (inBuff.length < 2) {

            if (this.debugOut.value() >= DebugLevel.ERROR.value()) {
                getListener().debugReturn(DebugLevel.ERROR, "Incoming UDP data too short! " + inBuff.length);
            }

            return false;
        }

        // the first byte must be F3 (-13) or FD (-3)
        if (!(inBuff[0] == -13 || inBuff[0] == -3)) {
            if (this.debugOut.value() >= DebugLevel.ERROR.value()) {
                getListener().debugReturn(DebugLevel.ALL, "No regular operation UDP message: " + inBuff[0]);
            }

            return false;
        }

        // The second byte packs two fields. The low 7 bits are the message type and the high bit
        // marks encryption. For example, 0x83 is type 3 encrypted, and 0x04 is type 4 in clear.
        byte msgType = (byte) (inBuff[1] & 0x7F);
        boolean isEncrypted = (inBuff[1] & 0x80) > 0;

        ByteBuffer stream = null;
        // Type 1 has no payload read here, so stream stays null on that path. Only branches other
        // than type 1 may use it.
        if (msgType != EgMessageType.InitResponse) {
            try {
                if (isEncrypted) {
                    // The decrypted result starts at the payload, so its position is already 0.
                    // The clear branch must instead skip the 2 header bytes itself.
                    stream = ByteBuffer.wrap(m_cryptoProvider.decrypt(inBuff, 2, inBuff.length - 2));
                } else {
                    stream = ByteBuffer.wrap(inBuff);
                    stream.position(2);
                }
            } catch (Exception ex) {

                if (this.debugOut.value() >= DebugLevel.ERROR.value()) {
                    getListener().debugReturn(DebugLevel.ERROR, ex.toString());
                }

                ex.printStackTrace();

                return false;
            }
        }

        int timeBeforeCallback = 0;

        if (msgType == EgMessageType.OperationResponse) {
            OperationResponse opRes = Protocol.deserializeOperationResponse(stream);

            // The game-level stats count m_byteCountCurrentDispatch, so the caller must set it for
            // this message before calling. The timing brackets only the listener callback.
            if (TrafficStatsEnabled) {
                TrafficStatsGameLevel.CountResult(m_byteCountCurrentDispatch);
                timeBeforeCallback = getLocalMsTimestamp();
            }

            getListener().onOperationResponse(opRes);

            if (TrafficStatsEnabled) {
                TrafficStatsGameLevel.TimeForResponseCallback(opRes.OperationCode, getLocalMsTimestamp() - timeBeforeCallback);
            }

        } else if (msgType == EgMessageType.Event) {
            EventData ev = Protocol.deserializeEventData(stream);

            if (TrafficStatsEnabled) {
                TrafficStatsGameLevel.CountEvent(m_byteCountCurrentDispatch);
                timeBeforeCallback = getLocalMsTimestamp();
            }

            getListener().onEvent(ev);

            if (TrafficStatsEnabled) {
                TrafficStatsGameLevel.TimeForEventCallback(ev.Code, getLocalMsTimestamp() - timeBeforeCallback);
            }

        } else if (msgType == EgMessageType.InitResponse) {
            initCallback();
        }
        // special handling for Operations
        else if (msgType == EgMessageType.InternalOperationResponse) {
            OperationResponse opRes = Protocol.deserializeOperationResponse(stream);

            if (TrafficStatsEnabled) {
                TrafficStatsGameLevel.CountResult(m_byteCountCurrentDispatch);
                timeBeforeCallback = getLocalMsTimestamp();
            }

            if (opRes.OperationCode == PhotonCodes.OperationCodeInitEncryption) {
                deriveSharedKey(opRes);
            } else {
                enqueueDebugReturn(DebugLevel.ERROR, "Received unknown  operation. " + opRes.ToStringFull());
            }

            if (TrafficStatsEnabled) {
                TrafficStatsGameLevel.TimeForResponseCallback(opRes.OperationCode, getLocalMsTimestamp() - timeBeforeCallback);
            }

        } else {
            enqueueDebugReturn(DebugLevel.ERROR, "unexpected msgType " + msgType);
        }

        return true;
    }

    /**
     * updates the round trip time and its variance from a new measurement
     */
    void updateRoundTripTimeAndVariance(int lastRoundtripTime) {
        // Each step uses integer division, which truncates toward zero. With m_roundTripTime 300
        // and variance 0, a sample of 380 gives a variance of 0 after decay, then a time of 300 +
        // 80/8 = 310, then a variance of (380 - 310)/4 = 17. A sample of 220 gives a time of 290
        // and a variance of -(220 - 290)/4 = 17. The variance therefore grows by the size of the
        // deviation in both directions. Differences under 8 ms never move the round trip time.
        if (lastRoundtripTime < 0) {
            return;
        }
        // Decays the old variance by a quarter before the new deviation is added. For example, 40
        // becomes 30.
        m_roundTripTimeVariance -= m_roundTripTimeVariance / 4;
        if (lastRoundtripTime >= m_roundTripTime) {
            m_roundTripTime += (lastRoundtripTime - m_roundTripTime) / 8;
            // This uses m_roundTripTime after it was updated on the line above, so the deviation
            // is measured against the new average, not the old one. Swapping the two lines changes
            // the result.
            m_roundTripTimeVariance += (lastRoundtripTime - m_roundTripTime) / 4;
        }
        else {
            m_roundTripTime += (lastRoundtripTime - m_roundTripTime) / 8;
            // Here the difference is negative or zero, so subtracting it adds its magnitude. This
            // keeps the variance from shrinking when samples come in low.
            m_roundTripTimeVariance -= (lastRoundtripTime - m_roundTripTime) / 4;
        }


        if (m_roundTripTime < m_lowestRoundTripTime) {
            m_lowestRoundTripTime = m_roundTripTime;
        }

        if (m_roundTripTimeVariance > m_highestRoundTripTimeVariance) {
            m_highestRoundTripTimeVariance = m_roundTripTimeVariance;
        }
    }


}
