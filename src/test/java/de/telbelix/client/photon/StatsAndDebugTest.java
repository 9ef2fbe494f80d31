/*
 * Checks the peer's traffic counters, game-level counters, elapsed stats time and debug output
 * against real traffic to the GameServerStandIn over UDP and TCP. Each test builds its own
 * TestPeer, drives it with opCustom or call, and services it until the answers are in. Only then
 * does it read the counters, so every count covers traffic already exchanged. The byte checks rest
 * on the sizes the UDP peer adds: 12 header bytes a packet, 12 for a reliable command and 16 for
 * an unreliable one.
 */
package de.telbelix.client.photon;

import static de.telbelix.client.photon.TestPeer.params;
import static org.junit.jupiter.api.Assertions.*;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.LiteOpCode;
import de.telbelix.client.photon.enums.LiteOpKey;

import org.junit.jupiter.api.Test;

class StatsAndDebugTest extends StandInTest
{

	/** Dispatches until a command is dispatched, and returns its size as the peer counts it. */
	static int dispatchOne(TestPeer peer)
	{
		// The loop sends between tries so acknowledgements and queued commands keep flowing; the
		// 10 s deadline turns a stuck exchange into a failure instead of a hang.
		long deadline = System.currentTimeMillis() + 10000;
		while (!peer.dispatchIncomingCommands())
		{
			assertTrue(System.currentTimeMillis() < deadline, "nothing dispatched");
			peer.sendOutgoingCommands();
			TestPeer.sleep(3);
		}
		return peer.getByteCountCurrentDispatch();
	}

	@Test
	void udpStatisticsCountTheTrafficThatRan()
	{
		TestPeer peer = new TestPeer(ConnectionProtocol.Udp);
		// Before traffic stats are enabled, the vital stats string is only this hint.
		assertEquals("Stats not available. Use PhotonPeer.TrafficStatsEnabled.", peer.VitalStatsToString(true));
		peer.setTrafficStatsEnabled(true);
		peer.connectTo(server);

		TypedHashMap<Byte, Object> parameters = params((byte) 1, "abc");
		// The message counted for an operation is its serialized request plus two bytes, so with
		// the 12-byte reliable header the assertion below expects 14 plus the serialized length.
		int messageLength = 2 + Protocol.serializeOperationRequest(parameters, (byte) 1).length;
		peer.opCustom((byte) 1, parameters, true);
		assertEquals(12 + messageLength, peer.getByteCountLastOperation(), "reliable header and message");
		// The command dispatched here is expected to be the response to operation 1, counted with
		// its 12-byte reliable header on top.
		assertEquals(12 + EnetPeerRulesTest.response((byte) 1, parameters).length, dispatchOne(peer));
		peer.opCustom((byte) 2, parameters, false);
		// The same message sent unreliably costs 16 header bytes, 4 more than when sent reliably.
		assertEquals(16 + messageLength, peer.getByteCountLastOperation(), "unreliable header and message");
		// A 3000-byte array does not fit one command, so the request and its echo each travel as
		// three fragments, as the fragment counts below expect.
		peer.call((byte) 3, params((byte) 1, new byte[3000]), true, (byte) 0);
		peer.opCustom(LiteOpCode.RaiseEvent, params(LiteOpKey.Code, (byte) 4), true);
		// Waits for the answers to operations 1, 2 and 3 and to the raise, and for the raised
		// event itself.
		peer.serviceUntil(() -> peer.rec.responses.size() == 4 && peer.rec.events.size() == 1);

		TrafficStats in = peer.TrafficStatsIncoming();
		TrafficStats out = peer.TrafficStatsOutgoing();
		assertEquals(1, in.getUnreliableCommandCount());
		assertEquals(1, out.getUnreliableCommandCount());
		assertEquals(4, in.getReliableCommandCount(), "init answer, two responses, the event");
		assertEquals(3, in.getFragmentCommandCount());
		assertEquals(3, out.getFragmentCommandCount());
		assertTrue(out.getReliableCommandCount() >= 2, "operations and server time requests");
		assertTrue(in.getControlCommandCount() >= 4 && out.getControlCommandCount() >= 4, "connect, verify, init and acks");
		assertEquals(in.TotalCommandCount(), in.getTotalCommandsInPackets());
		// Each incoming packet adds 12 header bytes to the bytes of its commands: 5 packets
		// carrying 600 command bytes would total 660.
		assertEquals(in.getTotalPacketCount() * 12 + in.TotalCommandBytes(), in.TotalPacketBytes());
		assertEquals(peer.getBytesIn(), in.TotalPacketBytes(), "every byte in is counted");
		// Outgoing bytes are only bounded below, since packet headers come on top of the command
		// bytes.
		assertTrue(peer.getBytesOut() >= out.TotalCommandBytes());

		TrafficStatsGameLevel game = peer.TrafficStatsGameLevel();
		assertEquals(4, game.getResultCount());
		assertEquals(1, game.getEventCount());
		assertTrue(game.getOperationCount() >= 4 + 3, "operations, fragments and server time requests");
		assertTrue(game.getDispatchCalls() > 0 && game.getSendOutgoingCommandsCalls() > 0);
		assertTrue(game.getLongestDeltaBetweenDispatching() > 0, "dispatch calls are ms apart");

		String vital = peer.VitalStatsToString(true);
		assertTrue(vital.contains("Rtt(variance): " + peer.getRoundTripTime()), vital);
		assertTrue(vital.contains("Calls of Send: " + game.getSendOutgoingCommandsCalls()), vital);
		assertTrue(vital.contains("TotalPacketCount: " + in.getTotalPacketCount()), vital);
		String shortForm = peer.VitalStatsToString(false);
		// (?s) lets the wildcards cross line breaks; the short form must end with the dispatch
		// call count and a full stop.
		assertTrue(shortForm.matches("(?s).*Stats elapsed: \\d+sec\\.\nLongest delta.*Dispatch: " + game.getDispatchCalls() + "\\."), shortForm);
		peer.disconnectAndWait();
	}

	@Test
	void tcpStatisticsCountByTheReliableFlag()
	{
		TestPeer peer = new TestPeer(ConnectionProtocol.Tcp);
		peer.TrafficStatsReset();
		peer.connectTo(server);
		// Operation 1 goes reliable on channel 1 and operation 2 unreliable on channel 0; the
		// incoming counts below follow those flags.
		peer.call((byte) 1, params(), true, (byte) 1);
		peer.call((byte) 2, params(), false, (byte) 0);
		TrafficStats in = peer.TrafficStatsIncoming();
		assertEquals(2, in.getReliableCommandCount(), "init answer and the reliable response on channel 1");
		assertEquals(1, in.getUnreliableCommandCount(), "the unreliable response on channel 0");
		TrafficStats out = peer.TrafficStatsOutgoing();
		assertTrue(out.getTotalPacketCount() >= 3);
		assertEquals(out.getTotalPacketCount(), out.getTotalCommandsInPackets(), "one message a send");
		assertEquals(2, peer.TrafficStatsGameLevel().getResultCount());
		peer.disconnectAndWait();
	}

	@Test
	void elapsedTimeRunsOnlyWhileEnabled()
	{
		TestPeer peer = new TestPeer(ConnectionProtocol.Udp);
		// Before stats are ever enabled, no time has been counted.
		assertEquals(0, peer.TrafficStatsElapsedMs());
		peer.setTrafficStatsEnabled(true);
		TestPeer.sleep(30);
		long running = peer.TrafficStatsElapsedMs();
		assertTrue(running >= 30, "runs: " + running);
		peer.setTrafficStatsEnabled(false);
		// Disabling freezes the elapsed time, and enabling again adds to the frozen value instead
		// of starting from zero.
		long stopped = peer.TrafficStatsElapsedMs();
		TestPeer.sleep(30);
		assertEquals(stopped, peer.TrafficStatsElapsedMs());
		peer.setTrafficStatsEnabled(true);
		TestPeer.sleep(30);
		assertTrue(peer.TrafficStatsElapsedMs() >= stopped + 30, "adds up");
	}

	@Test
	void debugOutputHasItsLevelAndItsValues()
	{
		// Runs once for each protocol, with a fresh peer each time.
		for (ConnectionProtocol protocol : ConnectionProtocol.values())
		{
			TestPeer peer = new TestPeer(protocol);
			peer.setDebugOut(DebugLevel.ALL);
			peer.connectTo(server);
			peer.call((byte) 1, params(), true, (byte) 0);
			peer.disconnectAndWait();
			assertTrue(peer.rec.debug.contains("ALL: Connect()"), peer.rec.debug.toString());
			// No debug line may still hold an unfilled {0} placeholder.
			assertTrue(peer.rec.debug.stream().noneMatch(d -> d.contains("{0}")), peer.rec.debug.toString());
			// At level ALL, UDP logs each queued incoming command and TCP each message length.
			String expected = protocol == ConnectionProtocol.Udp ? "ALL: queueIncomingCommand\\( NC\\(0\\|6 r/u: 1/0 .*" : "ALL: message length: 9";
			assertTrue(peer.rec.debug.stream().anyMatch(d -> d.matches(expected)), peer.rec.debug.toString());
		}

		TestPeer quieter = new TestPeer(ConnectionProtocol.Udp);
		// At INFO the ALL-level lines are filtered out, while INFO lines such as the disconnect
		// still arrive.
		quieter.setDebugOut(DebugLevel.INFO);
		quieter.connectTo(server);
		quieter.disconnectAndWait();
		assertTrue(quieter.rec.debug.contains("INFO: Disconnect()"), quieter.rec.debug.toString());
		assertTrue(quieter.rec.debug.stream().noneMatch(d -> d.startsWith("ALL")), quieter.rec.debug.toString());
	}
}
