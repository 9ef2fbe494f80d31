/*
 * Wraps PhotonPeer for the tests with a Recorder that keeps every status, response, event and
 * debug line. Its blocking helpers rest on one loop: serviceUntil calls service() until a
 * condition over the recorded lists holds. connectTo, call and disconnectAndWait each start an
 * action and then wait in that loop for its recorded result.
 */
package de.telbelix.client.photon;

import static org.junit.jupiter.api.Assertions.fail;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.standin.GameServerStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A PhotonPeer subclass as a caller writes one, with a listener that records every callback. */
class TestPeer extends PhotonPeer
{
	static class Recorder implements IPhotonPeerListener
	{
		/**
		 * Copy-on-write lists can be read and searched by the tests while callbacks add to them,
		 * without a ConcurrentModificationException.
		 */
		final List<StatusCode> statuses = new CopyOnWriteArrayList<>();
		final List<OperationResponse> responses = new CopyOnWriteArrayList<>();
		final List<EventData> events = new CopyOnWriteArrayList<>();
		final List<String> debug = new CopyOnWriteArrayList<>();

		/**
		 * Stored as level, colon, message, the form the tests match against, such as "ALL:
		 * Connect()".
		 */
		public void debugReturn(DebugLevel level, String message) { debug.add(level + ": " + message); }
		public void onStatusChanged(StatusCode statusCode) { statuses.add(statusCode); }
		public void onOperationResponse(OperationResponse response) { responses.add(response); }
		public void onEvent(EventData eventData) { events.add(eventData); }
	}

	final Recorder rec;

	TestPeer(ConnectionProtocol protocol)
	{
		this(new Recorder(), protocol);
	}

	TestPeer(Recorder recorder, ConnectionProtocol protocol)
	{
		super(recorder, protocol);
		rec = recorder;
	}

	TestPeer(Recorder recorder, boolean useTcp)
	{
		super(recorder, useTcp);
		rec = recorder;
	}

	/** Calls service() every few ms until the condition holds; fails after 10 s. */
	void serviceUntil(BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 10000;
		// The condition is checked before each service, so a condition that already holds returns
		// at once; this is why tests clear statuses before a second connect.
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
				fail("condition not met; statuses: " + rec.statuses + ", debug: " + rec.debug);
			service();
			sleep(3);
		}
	}

	/** Connects to the stand-in over this peer's protocol and services until Connect. */
	TestPeer connectTo(GameServerStandIn server)
	{
		// Picks the server's port for the peer's protocol; the method returns this so a connect
		// can be chained.
		int port = getUsedProtocol() == ConnectionProtocol.Udp ? server.getUdpPort() : server.getTcpPort();
		if (!connect("127.0.0.1:" + port, "test"))
			fail("connect refused: " + rec.debug);
		serviceUntil(() -> rec.statuses.contains(StatusCode.Connect));
		return this;
	}

	/** Sends an operation and services until its response, which it returns. */
	OperationResponse call(byte code, TypedHashMap<Byte, Object> parameters, boolean reliable, byte channel)
	{
		// The response count before sending marks where this call's response lands: the first
		// response recorded after the send.
		int before = rec.responses.size();
		if (!opCustom(code, parameters, reliable, channel))
			fail("not sent: " + rec.statuses);
		serviceUntil(() -> rec.responses.size() > before);
		return rec.responses.get(before);
	}

	void disconnectAndWait()
	{
		disconnect();
		serviceUntil(() -> rec.statuses.contains(StatusCode.Disconnect));
	}

	static TypedHashMap<Byte, Object> params(Object... keysAndValues)
	{
		TypedHashMap<Byte, Object> map = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		// Arguments alternate key and value. Each key must be a Byte, and an odd count throws on
		// the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((Byte) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// Rethrown unchecked so helpers and lambdas need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
