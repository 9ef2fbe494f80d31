/*
 * Example client: connects to a game server (here the stand-in from stubs/), sends one operation,
 * raises one event, prints every callback and disconnects.
 * Usage: ExampleClient udp|tcp host:port
 */
package de.telbelix.example;

import de.telbelix.client.photon.EventData;
import de.telbelix.client.photon.IPhotonPeerListener;
import de.telbelix.client.photon.OperationResponse;
import de.telbelix.client.photon.PhotonPeer;
import de.telbelix.client.photon.StatusCode;
import de.telbelix.client.photon.SupportClass;
import de.telbelix.client.photon.TypedHashMap;
import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.LiteOpCode;
import de.telbelix.client.photon.enums.LiteOpKey;

/**
 * Serves as both the peer and its own listener: the constructor registers this instance, so the
 * callbacks below set the fields that main's loop polls.
 */
public class ExampleClient extends PhotonPeer implements IPhotonPeerListener
{
	/**
	 * Last status reported through onStatusChanged, null until the first one; main reads it to
	 * decide when to send, when to stop and which exit code to use.
	 */
	private StatusCode m_lastStatus;
	/**
	 * Both flags must be true before main disconnects.
	 */
	private boolean m_gotResponse;
	private boolean m_gotEvent;

	public ExampleClient(ConnectionProtocol protocol)
	{
		super(protocol);
		setListener(this);
	}

	public static void main(String[] args) throws InterruptedException
	{
		// Any first argument other than "tcp" selects UDP, so "udp", a typo or no argument all
		// give UDP.
		ConnectionProtocol protocol = args.length > 0 && args[0].equals("tcp") ? ConnectionProtocol.Tcp : ConnectionProtocol.Udp;
		// The default port depends on the protocol.
		String address = args.length > 1 ? args[1] : (protocol == ConnectionProtocol.Tcp ? "127.0.0.1:27001" : "127.0.0.1:27000");
		ExampleClient client = new ExampleClient(protocol);
		// If connect returns false, the process exits with code 1 before any servicing.
		if (!client.connect(address, "example"))
			System.exit(1);

		boolean sent = false;
		// A ten-second budget for the whole exchange; the loop also ends as soon as a Disconnect
		// status is seen.
		long deadline = System.currentTimeMillis() + 10000;
		while (client.m_lastStatus != StatusCode.Disconnect && System.currentTimeMillis() < deadline)
		{
			// Gives the peer a turn to send and receive; the listener callbacks that set the
			// fields checked below are delivered from here.
			client.service();
			// The sent flag makes the operation and the event go out once, on the first turn after
			// Connect is seen.
			if (client.m_lastStatus == StatusCode.Connect && !sent)
			{
				TypedHashMap<Byte, Object> parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
				parameters.put((byte) 1, "hello");
				parameters.put((byte) 2, 42);
				// Operation 10 goes out reliably, and only a response with that code sets
				// m_gotResponse.
				client.opCustom((byte) 10, parameters, true);

				TypedHashMap<Byte, Object> event = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
				// RaiseEvent takes the event code and its data under the LiteOpKey keys; any
				// incoming event then sets m_gotEvent.
				event.put(LiteOpKey.Code, (byte) 7);
				event.put(LiteOpKey.Data, "hello, everyone");
				client.opCustom(LiteOpCode.RaiseEvent, event, true);
				sent = true;
			}
			// Disconnects once a response to operation 10 and some event have both arrived while
			// the status still reads Connect.
			if (client.m_gotResponse && client.m_gotEvent && client.m_lastStatus == StatusCode.Connect)
			{
				client.disconnect();
			}
			// Waits 10 ms between turns so the loop does not spin.
			Thread.sleep(10);
		}
		// Exit code 0 only when the loop ended on a Disconnect status; running out of time gives
		// 1.
		System.exit(client.m_lastStatus == StatusCode.Disconnect ? 0 : 1);
	}

	public void debugReturn(DebugLevel level, String message)
	{
		System.out.println("debug " + level + ": " + message);
	}

	public void onStatusChanged(StatusCode statusCode)
	{
		System.out.println("status: " + statusCode);
		m_lastStatus = statusCode;
	}

	public void onOperationResponse(OperationResponse operationResponse)
	{
		System.out.println("response: " + operationResponse.ToStringFull());
		// Other response codes leave the flag as it is, because |= never clears it.
		m_gotResponse |= operationResponse.OperationCode == 10;
	}

	public void onEvent(EventData eventData)
	{
		System.out.println("event " + eventData.Code + ": " + SupportClass.HashMapToString(eventData.Parameters));
		// Any event code counts.
		m_gotEvent = true;
	}
}
