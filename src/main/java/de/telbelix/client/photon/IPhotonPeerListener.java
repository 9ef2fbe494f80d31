package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

/**
 * Callback interface of a PhotonPeer; the caller implements it and hands it to the peer. The calls
 * come from service() or dispatchIncomingCommands(), some from the peer's network thread.
 */
public interface IPhotonPeerListener
{
	/** Debug output of the level set with PhotonPeer.setDebugOut(). */
	void debugReturn(DebugLevel level, String message);

	/** A change of the connection state or an error, such as Connect, Disconnect or SendError. */
	void onStatusChanged(StatusCode statusCode);

	/** The server's response to an operation. */
	void onOperationResponse(OperationResponse operationResponse);

	/** An event sent by the server. */
	void onEvent(EventData eventData);
}
