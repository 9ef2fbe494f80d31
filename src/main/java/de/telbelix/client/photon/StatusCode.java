package de.telbelix.client.photon;

/**
 * Lists the status codes reported to the peer listener.
 */
public enum StatusCode
{
    /**
     * This operation was executed successfully.
     */
    Connect (1024),
    /**
     * Operation failed.
     */
    Disconnect (1025),
    /**
     * Operation failed due to an exception.
     */
    Exception (1026),
    /**
     * Exception occured on trying to connect.
     */
    ExceptionOnConnect (1023),
    /**
     * The client warns about a large number of queued outgoing reliable commands.
     */
    QueueOutgoingReliableWarning (1027),
    /**
     * The client detects a very large number of queued outgoing reliable commands and disconnects!
     */
    QueueOutgoingReliableError (1028),
    /**
     * The client warns about a large number of queued outgoing unreliable commands.
     */
    QueueOutgoingUnreliableWarning (1029),
    /**
     * The send has failed probably because of the underlying connection(UDP/TCP) or because this other peer silently dropped the connection.
     */
    SendError (1030),
    /**
     * The client is sending acknowledgements for processed reliable commans at a high rate.
     */
    QueueOutgoingAcksWarning (1031),
    /**
     * The client detects a large number of non-processed, incoming reliable commands.
     */
    QueueIncomingReliableWarning (1033),
    /**
     * The client detects a large number of non-processed, incoming unreliable commands.
     */
    QueueIncomingUnreliableWarning (1035),
    /**
     * The client detects a large number of non-processed, sent reliable commands.
     */
    QueueSentWarning (1037),
    /**
     * The client received a command/operation which it could not handle. This should not happen!
     */
    InternalReceiveException (1039),
    /**
     * The client disconnected from the server due to timeout.
     */
    TimeoutDisconnect (1040),

    /**
     * The server disconnected the client. Possibly because the server is low on memory, CPU or bandwidth.
     */
    DisconnectByServer (1041),

    /**
     * The server disconnected this client because the per-app CCU Limit got hit (on connect).
     */
    DisconnectByServerUserLimit (1042),

    /**
     * The server disconnected this client (e.g. by policy or role change, which one exactly should state the debug message).
     */
    DisconnectByServerLogic (1043),

    /**
     * Reported with the server's routing reply when a proxy node id is set; the four
     * TcpRouterResponse codes keep their numeric order and sit between the server-disconnect codes
     * and the encryption codes.
     */
    TcpRouterResponseOk (1044),

    TcpRouterResponseNodeIdUnknown (1045),

    TcpRouterResponseEndpointUnknown (1046),

    TcpRouterResponseNodeNotReady (1047),

    /**
     * The Async Encryption Handshake has completed and the first encrypted msg was send/enqueued.
     * Check CryptoProvider.IsEncryptionAvailable before you can enqueue encrypted messages.
     */
    EncryptionEstablished (1048),

    /**
     * This client could not setup the encryption context. Expect further operations and events to fail.
     */
    EncryptionFailedToEstablish (1049),

    /**
     * The semicolon closes the constant list, so new constants go above it; each needs a value not
     * yet used, because value() is what the listener compares.
     */
    ;

    /**
     * Holds the numeric code given in the constant's declaration; it is set once in the
     * constructor and never changed.
     */
    private int value;

    StatusCode (int value)
    {
        this.value = value;
    }

    /**
     * Returns the numeric code, for example 1040 for TimeoutDisconnect. Codes are not contiguous
     * (1032, 1034, 1036, 1038 are unused), so this value cannot be used as an array index.
     */
    public int value ()
    {
        return this.value;
    }
};
