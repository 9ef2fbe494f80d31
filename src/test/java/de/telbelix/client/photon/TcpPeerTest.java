/*
 * Runs the TCP peer against the GameServerStandIn: connecting by protocol or by flag, refused and
 * failed connects, echoed operations on both channels, queueing, events raised by a UDP peer,
 * pings, router nodes and reconnecting. Each test uses the field peer against a freshly started
 * server, and the peer is disconnected after every test.
 */
package de.telbelix.client.photon;

import static de.telbelix.client.photon.TestPeer.params;
import static org.junit.jupiter.api.Assertions.*;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.LiteEventKey;
import de.telbelix.client.photon.enums.LiteOpCode;
import de.telbelix.client.photon.enums.LiteOpKey;
import de.telbelix.client.photon.enums.PeerStateValue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TcpPeerTest extends StandInTest
{
	/**
	 * JUnit creates a new instance for each test method, so each test gets a fresh peer and
	 * recorder.
	 */
	TestPeer peer = new TestPeer(ConnectionProtocol.Tcp);

	@AfterEach
	void disconnectPeer()
	{
		peer.disconnect();
	}

	@Test
	void connectOverTcpAndRefusals() throws Exception
	{
		TestPeer.Recorder recorder = new TestPeer.Recorder();
		// The boolean constructor with true picks TCP.
		TestPeer byFlag = new TestPeer(recorder, true);
		assertEquals(ConnectionProtocol.Tcp, byFlag.getUsedProtocol());
		byFlag.connectTo(server);
		assertEquals(PeerStateValue.Connected, byFlag.getPeerState());
		byFlag.disconnectAndWait();

		// Port 0 is refused at once, and the peer stays Disconnected.
		assertFalse(peer.connect("127.0.0.1:0", "app"));
		assertTrue(peer.rec.debug.stream().anyMatch(d -> d.contains("Invalid address or port")));
		assertEquals(PeerStateValue.Disconnected, peer.getPeerState());

		int closedPort;
		// The socket closes at the end of this block, so nothing listens on its port; the connect
		// is accepted but fails later, reported as ExceptionOnConnect and then Disconnect.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = socket.getLocalPort();
		}
		assertTrue(peer.connect("127.0.0.1:" + closedPort, "app"));
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Disconnect));
		assertEquals(List.of(StatusCode.ExceptionOnConnect, StatusCode.Disconnect), peer.rec.statuses);
	}

	@Test
	void operationsAndEventsOverTcpReachBothTransports()
	{
		peer.connectTo(server);
		for (byte channel = 0; channel < 2; channel++)
		{
			for (boolean reliable : new boolean[] { true, false })
			{
				OperationResponse response = peer.call((byte) 30, params((byte) 1, channel, (byte) 2, reliable), reliable, channel);
				assertEquals(30, response.OperationCode);
				assertEquals(params((byte) 1, channel, (byte) 2, reliable), response.Parameters);
			}
		}
		// 8000 characters are sent as one message and must come back whole.
		String large = "x".repeat(8000);
		assertEquals(large, peer.call((byte) 31, params((byte) 1, large), true, (byte) 0).get((byte) 1));
		// Both operations are only queued until sendOutgoingCommands.
		assertTrue(peer.opCustom((byte) 40, null, true) && peer.opCustom((byte) 41, null, true));
		assertEquals(2, peer.getQueuedOutgoingCommands());
		peer.sendOutgoingCommands();
		while (peer.peerBase.getQueuedIncomingCommandsCount() < 2) // both answers in, bounded by the class timeout
			TestPeer.sleep(3);
		// One dispatch hands over one answer and leaves the other queued.
		peer.dispatchIncomingCommands();
		assertEquals(1, peer.getQueuedIncomingCommands());

		// A second peer over UDP raises the event; the TCP peer receives it with the raiser's
		// actor number, which equals the UDP peer's id as text.
		TestPeer udp = new TestPeer(ConnectionProtocol.Udp).connectTo(server);
		try
		{
			udp.opCustom(LiteOpCode.RaiseEvent, params(LiteOpKey.Code, (byte) 5, LiteOpKey.Data, "from udp"), true);
			udp.serviceUntil(() -> !udp.rec.events.isEmpty());
			peer.serviceUntil(() -> !peer.rec.events.isEmpty());
			assertEquals(5, peer.rec.events.get(0).Code);
			assertEquals("from udp", peer.rec.events.get(0).Parameters.get(LiteEventKey.Data));
			assertEquals(udp.getPeerID(), String.valueOf(peer.rec.events.get(0).Parameters.get(LiteEventKey.ActorNr)));
		}
		finally
		{
			udp.disconnectAndWait();
		}
	}

	@Test
	void pingsSetRoundTripAndServerTime()
	{
		peer.setTrafficStatsEnabled(true);
		// A 50 ms interval makes the peer ping often enough for the wait below to see three more
		// pings out and three answers in.
		peer.setTimePingInterval(50);
		peer.connectTo(server);
		assertServerTimeAndRoundTrip(peer);

		int pings = peer.TrafficStatsOutgoing().getControlCommandCount();
		int received = peer.TrafficStatsIncoming().getControlCommandCount();
		peer.serviceUntil(() -> peer.TrafficStatsOutgoing().getControlCommandCount() >= pings + 3
			&& peer.TrafficStatsIncoming().getControlCommandCount() >= received + 3);
	}

	@Test
	void routerNodeIsAskedFirst()
	{
		// Node 1 is accepted by the server, so the router answer OK comes before Connect.
		assertTrue(peer.connect("127.0.0.1:" + server.getTcpPort(), "app", (byte) 1));
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Connect));
		assertEquals(List.of(StatusCode.TcpRouterResponseOk, StatusCode.Connect), peer.rec.statuses);
		peer.disconnectAndWait();

		peer.rec.statuses.clear();
		assertTrue(peer.connect("127.0.0.1:" + server.getTcpPort(), "app", (byte) 2));
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Disconnect));
		// Extra service calls give any late status a chance to arrive, so the equality shows that
		// Disconnect was the last.
		for (int i = 0; i < 20; i++)
			peer.service();
		assertEquals(List.of(StatusCode.TcpRouterResponseNodeIdUnknown, StatusCode.Disconnect), peer.rec.statuses);
		assertEquals(PeerStateValue.Disconnected, peer.getPeerState());
	}

	@Test
	void disconnectAndReconnect()
	{
		peer.connectTo(server);
		peer.disconnectAndWait();
		assertEquals(PeerStateValue.Disconnected, peer.getPeerState());
		// Cleared so connectTo waits for the new Connect rather than the old one, and the list
		// then holds only that one.
		peer.rec.statuses.clear();
		peer.connectTo(server);
		assertEquals(List.of(StatusCode.Connect), peer.rec.statuses);
	}
}
