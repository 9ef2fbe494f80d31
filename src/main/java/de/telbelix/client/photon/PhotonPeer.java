package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.PeerStateValue;

import java.lang.reflect.Method;

/**
 *
 * PhotonPeer lets you make new connections, manage the queues and create Operations to send.
 * <p>
 * You need to initialize a connection before being able to operate on any games.<br/>
 * Use connect().
 * </p>
 * 
 */
public abstract class PhotonPeer {
	static short peerCount = 0;

	PeerBase peerBase;

	private Object SendOutgoingLockObject = new Object();
	private Object DispatchLockObject = new Object();
	private Object EnqueueLock = new Object();

	/**
	 * Construct a new PhotonPeer and set the Connectionprotocol.
	 * <p>Using TCP creates a PeerBase of type TPeer, using UDP one of type EnetPeer.</p>
	 * @param protocolType The protocol type you will use for this peer. Either TCP or UDP.
	 */
	protected PhotonPeer(ConnectionProtocol protocolType)
	{
		// A protocol other than Tcp or Udp leaves peerBase null, and nearly every method here then
		// throws a NullPointerException.
		if(protocolType == ConnectionProtocol.Tcp){
			peerBase = new TPeer();
			peerBase.usedProtocol = protocolType;
		}
		else if(protocolType == ConnectionProtocol.Udp){
			peerBase = new EnetPeer();
			peerBase.usedProtocol = protocolType;
		}
	}

	/**
	 *  The amount of detail included in the application log file
	 */
	public DebugLevel getDebugOut() 
	{
		return peerBase.debugOut;
	}

	public void setDebugOut(DebugLevel value)
	{
		peerBase.debugOut = value;

	}

	/** Listener to deal with callbacks and events.
	 * <p>
	 * You must create your own Listener class to override IPhotonPeerListener
	 * </p>*/
	public IPhotonPeerListener getListener()
	{
		return peerBase.getListener();
	}

	protected void setListener(IPhotonPeerListener value)
	{
		peerBase.setListener(value);
	}

	/** Number of bytes already received.*/
	public long getBytesIn()
	{
		return peerBase.getBytesIn();
	}

	/** Number of bytes already sent.*/
	public long getBytesOut()
	{
		return peerBase.getBytesOut();
	}

	/**
	 * Traffic statistics are kept for the current game level.
	 *
	 * @return TrafficStatsGameLevel of the peer.
	 */
	public TrafficStatsGameLevel TrafficStatsGameLevel()
	{
		return peerBase.TrafficStatsGameLevel;
	}

	/**
	 * <p>This is not a switch, just a kind of logging for incoming and outgoing traffic.<br>
	 * This should be enabled for a short period of time only, because it will impact performance.
	 * </p>
	 * @return This value is true if stats are taken
	 */
	public Boolean getTrafficStatsEnabled()
	{
		return peerBase.getTrafficStatsEnabled();
	}

	public void setTrafficStatsEnabled(Boolean value)
	{
		peerBase.setTrafficStatsEnabled(value);
	}

	/** Number of ms while stats are enabled. */
	public long TrafficStatsElapsedMs()
	{
		return peerBase.TrafficStatsEnabledTime();
	}


	/**
	 * Re-Initialize all Traffic stats and enable them.
	 */
	public void TrafficStatsReset()
	{
		peerBase.InitializeTrafficStats();
		// Resetting the statistics also turns them on, even if they were off before.
		peerBase.setTrafficStatsEnabled(true);
	}

	/**
	 * Traffic statistics about incoming messages.
	 *
	 * @return TrafficStat containing stats about incoming messages.
	 */
	public TrafficStats TrafficStatsIncoming()
	{
		return peerBase.TrafficStatsIncoming;
	}

	/**
	 * Traffic statistics about outgoing messages.
	 *
	 * @return TrafficStat containing stats about outgoing messages.
	 */
	public TrafficStats TrafficStatsOutgoing()
	{
		return peerBase.TrafficStatsOutgoing;
	}

	/** Means <b>ByteCountCurrentDispatch</b>  Reports the size of the most recently executed event- or response-handling method (executed in Dispatch).
		<p>If the event or response had a lot of data, this amount is higher than normally.</p>
		<p>This enables you to detect which operation codes or events cause most traffic.</p>
	*/
	public int getByteCountCurrentDispatch()
	{
		return peerBase.getByteCountCurrentDispatch();
	}

	/** Means <b>ByteCountLastOperation</b> Gets the estimated size of the last outgoing operation.
	 */
	public int getByteCountLastOperation()
	{
		return peerBase.getByteCountLastOperation();
	}

	/** Describes which state the peer is in currently.
	 * This is derived from the ConnectionStateValue of the peer.
	 */
	public PeerStateValue getPeerState()
	{
		// A connection that is up but whose application is not yet initialized is reported as
		// InitializingApplication ahead of the value-based lookup below. Without this check it
		// would map straight to whatever PeerStateValue shares the Connected value.
		if (peerBase.getPeerConnectionState() == ConnectionStateValue.Connected && !peerBase.isApplicationInitialized())
		{
			return PeerStateValue.InitializingApplication;
		}
		// PeerStateValue is matched to ConnectionStateValue by numeric value, so the two enums
		// must keep matching value() numbers for every state that can occur.
		for(PeerStateValue v : PeerStateValue.values()){
			if (peerBase.getPeerConnectionState().value() == v.value())
			{
				return v;
			}
		}

		// An unmatched state only prints a stack trace and yields null, so callers comparing the
		// result, such as setChannelCount and setMaximumTransferUnit, receive null rather than an
		// exception.
		try {
			throw new Exception("Found ConnectionStateValue that doesn't contained in PeerStateValue!");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Contains the assigned peerID of the PhotonPeer, if any. */
	public String getPeerID()
	{
		return peerBase.getPeerIDString();
	}

	/**
	 * Defines the number of commands allowed in the commandBuffer, all protocols.
	 */
	public int getCommandBufferSize(){
		return peerBase.m_commandBufferSize;
	}

	/** Has no effect. */
	public void setCommandBufferSize(int commandBufferSize)
	{
	}

	/**
	 * For messages exceeding the limit of unrelible commands, reliability is automatically ensured.
	 */
	public int getLimitOfUnreliableCommands() { return peerBase.m_limitOfUnreliableCommands; }

	public void setLimitOfUnreliableCommands(int value)
	{
		peerBase.m_limitOfUnreliableCommands = value;
	}

	/**
	 * Number of incoming commands currently waiting for execution (not yet dispatched).
	 */
	public int getQueuedIncomingCommands()
	{
		return peerBase.getQueuedIncomingCommandsCount();
	}

	/** Number of commands currently in the outgoing queue (not yet sent). */
	public int getQueuedOutgoingCommands()
	{
		return peerBase.getQueuedOutgoingCommandsCount();
	}

	public byte getChannelCount(){
		return peerBase.m_channelCount;
	}

	/**
	 * Defines how many channels to use (in this connection) for sending Commands.
	 * Only meant to be set while disconnected and to a value > 0; otherwise a stack trace is printed but the value is set anyway.
	 */
	public void setChannelCount(byte value)
	{
		// The check only warns; the value is written below even when it is 0 or the peer is
		// connected.
		if(value == 0 || this.getPeerState() != PeerStateValue.Disconnected){

			try {
				throw new Exception("ChannelCount can only be set while disconnected and must be > 0.");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		peerBase.m_channelCount = value;
	}

	/** Warns the developer if (not successfully dispatched) incoming commands reach this limit. */
	public int getWarningSize(){
		return peerBase.m_warningSize;
	}

	public void setWarningSize(int warningSize)
	{
		peerBase.m_warningSize = warningSize;
	}

	/** How many "resend" acknowledgements are allowed for this peer? Note: Can reduce available bandwidth. */
	public int getSentCountAllowance()
	{
		return peerBase.m_sentCountAllowance;
	}

	public void setSentCountAllowance(int sentCountAllowance)
	{
		peerBase.m_sentCountAllowance = sentCountAllowance;
	}

	/**
	 * The interval in milliseconds for when to send the next ping.
	 */
	public int getTimePingInterval()
	{
		return peerBase.m_timePingInterval;
	}

	public void setTimePingInterval(int timePingInterval)
	{
		peerBase.m_timePingInterval = timePingInterval;

	}

	/**
	 * Additional wait time until Acks are ignored and packets really get removed.
	 */
	public int getDisconnectTimeout()
	{
		return peerBase.m_disconnectTimeout;
	}

	public void setDisconnectTimeout(int timeout)
	{
		peerBase.m_disconnectTimeout = timeout;
	}

	/**
	 * The server time in milliseconds.
	 * <p>
	 * 0 while the server time offset is not available.
	 * </p>
	 */
	public int getServerTimeInMilliSeconds()
	{
		// The server time is the local timestamp shifted by the stored offset; an offset of 5000
		// with a local time of 120000 gives 125000. Until the offset is available the result is 0,
		// so a 0 cannot be told apart from a real time of 0.
		return peerBase.m_serverTimeOffsetIsAvailable ? peerBase.m_serverTimeOffset + getLocalTimeInMilliSeconds() : 0;

	}

	/** Local time value in milliseconds. To be used in conjunction with ServerTimeInMilliSeconds. */
	public int getLocalTimeInMilliSeconds(){
		return peerBase.getLocalMsTimestamp();
	}

	/**The roundtrip time from the local computer to the connected server. Low values indicate a good connection.*/
	public int getRoundTripTime()
	{
		return peerBase.m_roundTripTime;
	}

	/** Variance for roundtriptime to the server. Low values indicate a good wire quality. */
	public int getRoundTripTimeVariance()
	{
		return peerBase.m_roundTripTimeVariance;
	}

	/** The Timestamp when the last package was received. */
	public int getTimestampOfLastSocketReceive()
	{
		return peerBase.m_timestampOfLastReceive;
	}

	/** Name or address of the server to connect to. */
	public String getServerAddress()
	{
		return this.peerBase.getServerAddress();
	}


	/** Which connection protocol is used with this PhotonPeer? Either Tcp or Udp.*/
	public ConnectionProtocol getUsedProtocol()
	{
		return this.peerBase.usedProtocol;
	}


	/** Maximum Transfer Unit (MTU) used for the socket connection. */
	public int getMaximumTransferUnit()
	{
		return this.peerBase.m_mtu;
	}
	/**
	 * Sets the Maximum Transfer Unit (MTU). Values below 520 are raised to 520.
	 * Only meant to be set while disconnected; otherwise a stack trace is printed but the value is set anyway.
	 *
	 * @param mtu The new MaximumTransportUnit
	 */
	public void setMaximumTransferUnit(int mtu)
	{
		if (getPeerState() != PeerStateValue.Disconnected)
		{
			// As with the channel count, a wrong state only prints a warning and the MTU is still
			// changed.
			try {
				throw new Exception("MaximumTransferUnit is only settable while disconnected. State: " + getPeerState());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Values below 520 are raised to 520, so setting 300 stores 520, while 1200 is stored
		// unchanged.
		if (mtu < 520) mtu = 520;
		peerBase.m_mtu = mtu;
	}

	/**
	 * create a new Client PhotonPeer.
	 * <p>
	 * A listener must be provided.
	 * </p>
	 * @param listener implementation of IPhotonPeerListener to handle the datastream from server
	 * @param protocolType using Tcp or udp
	 */
	public PhotonPeer (IPhotonPeerListener listener, ConnectionProtocol protocolType)
	{
		this(protocolType);

		// A null listener aborts construction with a RuntimeException after the peer base has
		// already been created.
		if (listener != null)
		{
			this.setListener(listener);
		}
		else
		{
			throw new RuntimeException("listener cannot be null");
		}


	}

	/**
	 * Uses udp as connectionProtocol
	 */
	public PhotonPeer(IPhotonPeerListener listener)
	{
		this(listener,ConnectionProtocol.Udp);
	}

	public PhotonPeer(IPhotonPeerListener listener, boolean useTcp)
	{
		this(listener, useTcp ? ConnectionProtocol.Tcp : ConnectionProtocol.Udp);
	}

	/**
	 * Connects to the server with the applicationName specified.
	 *
	 * @return If the connection definition was ok. If false, nothing was initialized.
	 */
	public boolean connect(String masterserverAddress, String appID)
	{
		// Both locks are taken in the fixed order Dispatch then SendOutgoing, the same order used
		// by disconnect and stopThread. Any new method that needs both must keep this order, or
		// two threads can deadlock holding one lock each.
		synchronized (DispatchLockObject)
		{
			synchronized (SendOutgoingLockObject)
			{
				// Connects with node 0.
				return peerBase.connect(masterserverAddress, appID, (byte)0);
			}
		}
	}

	public boolean connect(String masterserverAddress, String appID, byte node){
		synchronized(DispatchLockObject){
			synchronized (SendOutgoingLockObject){
				return peerBase.connect(masterserverAddress, appID, node);
			}
		}
	}

	/**
	 * Disconnects from the server.
	 */
	public void disconnect()
	{
		synchronized (DispatchLockObject)
		{
			synchronized (SendOutgoingLockObject)
			{
				peerBase.disconnect();
			}

		}
	}

	/**
	 * Stops the connection of the peer.
	 */
	public void stopThread()
	{

		synchronized (DispatchLockObject)
		{
			synchronized (SendOutgoingLockObject)
			{
				peerBase.stopConnection();
			}

		}
	}

	/**
	 * Requests the server timestamp from the server.
	 */
	public void fetchServerTimestamp()
	{
		peerBase.fetchServerTimestamp();
	}

	public boolean isEncryptionAvailable()
	{
		return peerBase.isEncryptionAvailable();
	}

	public boolean isSendingOnlyAcks()
	{
		return peerBase.isSendingOnlyAcks();
	}

	public void setSendingOnlyAcks(boolean value)
	{
		// Only the send lock is taken, because this flag affects what sendOutgoingCommands
		// transmits.
		synchronized (SendOutgoingLockObject)
		{
			peerBase.setSendingOnlyAcks(value);
		}
	}

	/**
	 * exchanges keys to enable encryption
	 */
	public boolean establishEncryption()
	{
		return this.peerBase.exchangeKeysForEncryption();
	}

	/** This <b>Service</b> should be called in regular intervals.
		<p>Dispatches all incoming commands, then sends the outgoing commands.</p> */
	public void service()
	{
		// Drains every ready incoming command first, because dispatchIncomingCommands returns true
		// while more may be waiting, and only then sends once. Reversing the order would send
		// before responses to the latest events were handled.
		while(dispatchIncomingCommands()){}
		sendOutgoingCommands();
	}

	/**
	 * Manually send outgoing content of outgoingQueue.
	 * No extra thread will be created and the thread calling this method is used to send.
	 */
	public boolean sendOutgoingCommands()
	{
		// This statistics call happens outside SendOutgoingLockObject, so it is counted even while
		// another thread holds the lock.
		if (getTrafficStatsEnabled())
		{
			TrafficStatsGameLevel().SendOutgoingCommandsCalled();
		}

		synchronized (SendOutgoingLockObject)
		{
				return peerBase.sendOutgoingCommands();
		}
	}


	/** Manually read incoming commands and dispatch them (which will call all handler methods).
		<p>No extra thread will be created and the thread calling this method is used to dispatch.</p>
	*/
	public boolean dispatchIncomingCommands()
	{
		// The per-dispatch byte count is reset before every dispatch, so it reflects only the most
		// recent call. This reset happens outside DispatchLockObject.
		peerBase.setByteCountCurrentDispatch(0);

		if (getTrafficStatsEnabled())
		{
			TrafficStatsGameLevel().DispatchIncomingCommandsCalled();
		}

		synchronized (DispatchLockObject)
		{
				return peerBase.dispatchIncomingCommands();
		}

	}

	public String VitalStatsToString(Boolean all)
	{
		// Only a null game-level statistics object leads to this message; having traffic stats
		// disabled does not.
		if (this.TrafficStatsGameLevel() == null)
		{
			return "Stats not available. Use PhotonPeer.TrafficStatsEnabled.";
		}
		else if (!all)
		{
			return "Rtt(variance): " + this.getRoundTripTime()
	            + "(" + this.getRoundTripTimeVariance() + ")."
	            + "\n Ms since last receive: " + (this.peerBase.getLocalMsTimestamp() - this.getTimestampOfLastSocketReceive()) + "."
	            + "\n Stats elapsed: " + (this.TrafficStatsElapsedMs() / 1000) + "sec." + "\n"
	            + this.TrafficStatsGameLevel().ToStringVitalStats();
		}
	return "Rtt(variance): " + this.getRoundTripTime()
      + "(" + this.getRoundTripTimeVariance() + ")."
      + "\nMs since last receive:" + (this.peerBase.getLocalMsTimestamp() - this.getTimestampOfLastSocketReceive()) + "."
      + "\nStats elapsed:" + "\n" + this.TrafficStatsGameLevel().ToStringVitalStats() + "\n" + this.TrafficStatsIncoming().ToString() + "\n" + this.TrafficStatsOutgoing().ToString()
      + "\nTrafficStats active: " + (this.TrafficStatsElapsedMs() / 1000) + "sec. ";
	}


    /**
     * Enqueues an Operation to be sent to the server on channel 0, unencrypted.
     */
	public boolean opCustom(byte opCode, TypedHashMap<Byte, Object> parameters, boolean sendReliable)
	{
		// Uses channel 0 and always sends unencrypted.
		return opCustom(opCode, parameters, sendReliable, (byte)0);
	}

	public boolean opCustom(byte opCode, TypedHashMap<Byte, Object> parameters, boolean sendReliable, byte channelNumber)
    {
		// Enqueueing is guarded by its own lock, separate from the send and dispatch locks, so
		// operations can be queued while sending or dispatching runs.
		synchronized (EnqueueLock)
		{

			return peerBase.enqueueOperation(parameters, opCode, sendReliable, channelNumber, false);
		}
	}

    /**
     * Enqueues an Operation to be sent to the server.
     * Throws an IllegalArgumentException if encryption is requested before keys were exchanged.
     */
	public boolean opCustom(byte opCode, TypedHashMap<Byte, Object> parameters, boolean sendReliable, byte channelNumber, boolean encrypt)
    {
		// Encryption must be available before an encrypted operation is enqueued; the check runs
		// before the lock so nothing is queued when it fails.
		if (encrypt && !this.isEncryptionAvailable())
		{
			throw new IllegalArgumentException("Can't use encryption yet. Exchange keys first.");
		}

		synchronized (EnqueueLock)
		{
			return peerBase.enqueueOperation(parameters, opCode, sendReliable, channelNumber, encrypt);
		}
	}


    /**
     * Enqueues an Operation to be sent to the server.
     * Throws an IllegalArgumentException if encryption is requested before keys were exchanged.
     */
	public boolean opCustom(OperationRequest operationRequest, boolean sendReliable, byte channelNumber, boolean encrypt)
	{
		if (encrypt && !this.isEncryptionAvailable() )
		{
			throw new IllegalArgumentException("Can't use encryption yet. Exchange keys first.");

		}


		synchronized (EnqueueLock)
		{
			// A null operationRequest throws a NullPointerException here, after the encryption
			// check has passed.
			return peerBase.enqueueOperation(operationRequest.Parameters, operationRequest.OperationCode, sendReliable, channelNumber, encrypt);
		}
	}


	public static boolean registerType(Class<?> customType, byte typeCode, Method serializeMethod, Method deserializeMethod)
	{
		// The registration is global through Protocol, not tied to this peer, so it affects every
		// peer.
		return Protocol.tryRegisterType(customType, typeCode, serializeMethod, deserializeMethod);
	}


}
