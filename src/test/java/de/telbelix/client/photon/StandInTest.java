package de.telbelix.client.photon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telbelix.standin.GameServerStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;

/** Starts the game server stand-in on free loopback ports for each test, and stops it after. */
@Timeout(60)
abstract class StandInTest
{
	GameServerStandIn server;

	@BeforeEach
	void startServer() throws Exception
	{
		// Ports 0 give each test free ports.
		server = new GameServerStandIn(0, 0, (byte) 1);
	}

	@AfterEach
	void stopServer()
	{
		server.stop();
	}

	/** The peer's server time is the stand-in's clock, within a round trip; the round trip is measured. */
	void assertServerTimeAndRoundTrip(TestPeer peer)
	{
		peer.serviceUntil(() -> peer.getServerTimeInMilliSeconds() != 0);
		int before = server.clock();
		int serverTime = peer.getServerTimeInMilliSeconds();
		int after = server.clock();
		// At least 20 ms of slack, even when the round trip is near zero.
		int tolerance = Math.max(20, peer.getRoundTripTime());
		assertTrue(serverTime >= before - tolerance && serverTime <= after + tolerance, before + " <= " + serverTime + " <= " + after);
		assertTrue(peer.getRoundTripTime() >= 0 && peer.getRoundTripTime() < 300, "round trip measured: " + peer.getRoundTripTime());
	}
}
