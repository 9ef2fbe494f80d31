/*
 * Runs the UDP peer against the GameServerStandIn. It checks the connect state sequence and peer
 * id, echoed operations on each channel, queueing and one-at-a-time dispatch, raised events,
 * fragments under small MTUs, and server time. It also covers disconnects from either side and a
 * timeout against a socket that never answers. The server starts fresh for every test, so the
 * first peer to connect gets id 1.
 */
package de.telbelix.client.photon;

import static de.telbelix.client.photon.TestPeer.params;
import static org.junit.jupiter.api.Assertions.*;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.LiteEventKey;
import de.telbelix.client.photon.enums.LiteOpCode;
import de.telbelix.client.photon.enums.LiteOpKey;
import de.telbelix.client.photon.enums.PeerStateValue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UdpPeerTest extends StandInTest
{
	TestPeer peer = new TestPeer(ConnectionProtocol.Udp);

	@AfterEach
	void disconnectPeer()
	{
		peer.disconnect();
	}

	@Test
	void connectPassesThroughTheStatesAndTakesTheServersPeerId()
	{
		List<PeerStateValue> states = new ArrayList<>();
		assertTrue(peer.connect("127.0.0.1:" + server.getUdpPort(), "app"));
		while (!peer.rec.statuses.contains(StatusCode.Connect))
		{
			// A state is recorded only when it differs from the last one recorded, so the list
			// holds each state the peer passed through, once and in order.
			if (states.isEmpty() || states.get(states.size() - 1) != peer.getPeerState())
				states.add(peer.getPeerState());
			peer.service();
			TestPeer.sleep(3);
		}
		// The final Connected state is added after the loop, since the loop ends as soon as
		// Connect is reported.
		states.add(peer.getPeerState());
		assertEquals(List.of(PeerStateValue.Connecting, PeerStateValue.InitializingApplication, PeerStateValue.Connected), states);
		assertEquals("1", peer.getPeerID(), "the stand-in gives ids from 1 up");

		// A second connect on a peer that is not Disconnected is refused.
		assertFalse(peer.connect("127.0.0.1:" + server.getUdpPort(), "app"));
		assertTrue(peer.rec.debug.stream().anyMatch(d -> d.contains("can't be called if peer is not Disconnected")));

		TestPeer second = new TestPeer(ConnectionProtocol.Udp);
		assertFalse(second.connect("127.0.0.1:0", "app"));
		assertTrue(second.rec.debug.stream().anyMatch(d -> d.contains("Invalid address or port")));
	}

	@Test
	void operationsAreEchoedOnBothChannelsReliableAndNot()
	{
		peer.connectTo(server);
		// Every channel the peer has, both reliably and unreliably, must echo the parameters back.
		for (byte channel = 0; channel < peer.getChannelCount(); channel++)
		{
			for (boolean reliable : new boolean[] { true, false })
			{
				OperationResponse response = peer.call((byte) (10 + channel), params((byte) 1, "ch" + channel, (byte) 2, reliable), reliable, channel);
				assertEquals(10 + channel, response.OperationCode);
				assertEquals(0, response.ReturnCode);
				assertEquals(params((byte) 1, "ch" + channel, (byte) 2, reliable), response.Parameters);
			}
		}

		int before = peer.rec.responses.size();
		// The request-object overload, sent reliably on channel 1; a long parameter must come back
		// as a long.
		assertTrue(peer.opCustom(new OperationRequest((byte) 20, params((byte) 3, 3L)), true, (byte) 1, false));
		peer.serviceUntil(() -> peer.rec.responses.size() > before);
		assertEquals(20, peer.rec.responses.get(before).OperationCode);
		assertEquals(3L, peer.rec.responses.get(before).get((byte) 3));

		peer.serviceUntil(() -> peer.getServerTimeInMilliSeconds() != 0); // no server time request queued any more
		// Channel 2 is rejected: opCustom returns false, reports SendError and queues nothing.
		assertFalse(peer.opCustom((byte) 1, null, true, (byte) 2));
		assertEquals(StatusCode.SendError, peer.rec.statuses.get(peer.rec.statuses.size() - 1));
		assertEquals(0, peer.getQueuedOutgoingCommands());
		assertTrue(peer.opCustom((byte) 40, null, true) && peer.opCustom((byte) 41, null, true));
		assertEquals(2, peer.getQueuedOutgoingCommands());
		peer.sendOutgoingCommands();
		while (peer.peerBase.m_actionQueue.size() < 2) // both answers in, queued on the next dispatch; bounded by the class timeout
			TestPeer.sleep(3);
		// One dispatch hands over one answer; the other stays queued.
		peer.dispatchIncomingCommands();
		assertEquals(1, peer.getQueuedIncomingCommands());

		peer.disconnectAndWait();
		// After disconnecting, sending fails and reports SendError.
		assertFalse(peer.opCustom((byte) 1, null, true));
		assertEquals(StatusCode.SendError, peer.rec.statuses.get(peer.rec.statuses.size() - 1));
	}

	@Test
	void raisedEventArrivesWithItsCodeAndData()
	{
		peer.connectTo(server);
		peer.opCustom(LiteOpCode.RaiseEvent, params(LiteOpKey.Code, (byte) 42, LiteOpKey.Data, "boom"), true);
		peer.serviceUntil(() -> !peer.rec.events.isEmpty());
		EventData event = peer.rec.events.get(0);
		assertEquals(42, event.Code);
		assertEquals("boom", event.Parameters.get(LiteEventKey.Data));
		assertEquals(peer.getPeerID(), String.valueOf(event.Parameters.get(LiteEventKey.ActorNr)));
	}

	@Test
	void messagesLargerThanTheMtuTravelInFragments()
	{
		for (int mtu : new int[] { 1200, 600 })
		{
			// Each round sets the MTU before connecting and sends five MTUs' worth of data, so at
			// least five fragments go out and come back.
			peer.setMaximumTransferUnit(mtu);
			peer.setTrafficStatsEnabled(true);
			peer.connectTo(server);
			byte[] data = new byte[mtu * 5];
			// The i*7 pattern makes a reordered or lost fragment show up as a mismatched byte.
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (i * 7);

			OperationResponse response = peer.call((byte) 5, params((byte) 1, data), true, (byte) 0);
			// The echo comes back as a boxed Byte array.
			Byte[] echo = (Byte[]) response.get((byte) 1);
			assertEquals(data.length, echo.length);
			for (int i = 0; i < data.length; i++)
				assertEquals(data[i], echo[i]);
			assertTrue(peer.TrafficStatsOutgoing().getFragmentCommandCount() >= 5, "sent in fragments");
			assertTrue(peer.TrafficStatsIncoming().getFragmentCommandCount() >= 5, "echoed in fragments");
			peer.disconnectAndWait();
			// Cleared so the next round's connectTo waits for a new Connect.
			peer.rec.statuses.clear();
		}
	}

	@Test
	void serverTimeAndRoundTripAreSetOnConnect()
	{
		// Asking for server time before connecting reports SendError and nothing else.
		peer.fetchServerTimestamp();
		assertEquals(List.of(StatusCode.SendError), peer.rec.statuses, "not connected");

		peer.connectTo(server);
		assertServerTimeAndRoundTrip(peer);
	}

	@Test
	void disconnectByClientAndReconnect()
	{
		peer.connectTo(server);
		peer.disconnectAndWait();
		assertEquals(PeerStateValue.Disconnected, peer.getPeerState());

		peer.rec.statuses.clear();
		peer.connectTo(server);
		assertEquals(PeerStateValue.Connected, peer.getPeerState());
	}

	@Test
	void serverStoppingDisconnectsThePeer()
	{
		peer.connectTo(server);
		server.stop();
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Disconnect));
		List<StatusCode> statuses = peer.rec.statuses;
		// Only the last two statuses are checked, since Connect and others come earlier.
		assertEquals(List.of(StatusCode.DisconnectByServer, StatusCode.Disconnect), statuses.subList(statuses.size() - 2, statuses.size()));
	}

	@Test
	void silentServerTimesOutAndTheSocketIsClosed() throws Exception
	{
		try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)))
		{
			// A 1000 ms disconnect timeout against a socket that never replies ends in
			// TimeoutDisconnect and then Disconnect.
			peer.setDisconnectTimeout(1000);
			assertTrue(peer.connect("127.0.0.1:" + silent.getLocalPort(), "app"));
			peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Disconnect));
			assertEquals(List.of(StatusCode.TimeoutDisconnect, StatusCode.Disconnect), peer.rec.statuses);
			assertFalse(((EnetPeer) peer.peerBase).m_rt.isRunning(), "listener thread ended");
		}
	}
}
