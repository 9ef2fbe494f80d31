/*
 * Tests the peer's encryption layer. It runs the key exchange against GameServerStandIn over both
 * protocols and sends encrypted operations that must come back intact. It checks that asking for
 * encryption before an exchange throws and queues nothing. It feeds bad key answers straight into
 * deserializeMessageAndCallback so that the exchange fails, and it exercises
 * DiffieHellmanCryptoProvider on its own. The peer tests drive TestPeer with serviceUntil and read
 * what arrived from its rec lists.
 */
package de.telbelix.client.photon;

import static de.telbelix.client.photon.TestPeer.params;
import static org.junit.jupiter.api.Assertions.*;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.standin.GameServerStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails after 60 seconds, so a peer that never gets the awaited status or response
 * cannot hang the run.
 */
@Timeout(60)
class EncryptionTest
{
	@Test
	void encryptedOperationsAfterTheKeyExchangeOverUdpAndTcp() throws Exception
	{
		GameServerStandIn server = new GameServerStandIn(0, 0, (byte) 1);
		try
		{
			// One server handles a full cycle of connect, exchange, operations and disconnect for
			// each protocol in turn.
			for (ConnectionProtocol protocol : ConnectionProtocol.values())
			{
				TestPeer peer = new TestPeer(protocol).connectTo(server);
				// This call only starts the exchange; EncryptionEstablished arrives later through
				// servicing, so the test waits for it before checking availability.
				assertTrue(peer.establishEncryption());
				peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.EncryptionEstablished));
				assertTrue(peer.isEncryptionAvailable());

				// The message is serialized without being sent so its header can be inspected: the
				// type byte sits at index 1 for UDP and at index 8 for TCP, and 0x82 is 0x02 with
				// the 0x80 bit set.
				byte[] message = peer.peerBase.serializeOperationToMessage(params((byte) 1, "secret words"), (byte) 40, true, (byte) 2);
				int typeIndex = protocol == ConnectionProtocol.Udp ? 1 : 8;
				assertEquals((byte) 0x82, message[typeIndex], "type 2 with the encryption bit");
				// ISO-8859-1 maps each byte to one char, so the plaintext would appear as a
				// substring if the body were not encrypted.
				assertFalse(new String(message, StandardCharsets.ISO_8859_1).contains("secret words"));

				assertTrue(peer.opCustom((byte) 40, params((byte) 1, "secret words"), true, (byte) 0, true));
				peer.serviceUntil(() -> peer.rec.responses.size() == 1);
				// The same check runs through the OperationRequest overload, unreliably and on
				// channel 1. Each request waits for its own response, so the order in
				// rec.responses is fixed.
				assertTrue(peer.opCustom(new OperationRequest((byte) 41, params((byte) 2, 7)), false, (byte) 1, true));
				peer.serviceUntil(() -> peer.rec.responses.size() == 2);
				// The responses are expected to carry the sent parameters back.
				assertEquals(params((byte) 1, "secret words"), peer.rec.responses.get(0).Parameters);
				assertEquals(41, peer.rec.responses.get(1).OperationCode);
				assertEquals(7, peer.rec.responses.get(1).get((byte) 2));

				// A 3000-character value checks that a much longer encrypted message also comes
				// back whole.
				String large = "z".repeat(3000);
				assertTrue(peer.opCustom((byte) 42, params((byte) 1, large), true, (byte) 0, true));
				peer.serviceUntil(() -> peer.rec.responses.size() == 3);
				assertEquals(large, peer.rec.responses.get(2).get((byte) 1));
				peer.disconnectAndWait();
			}
		}
		finally
		{
			// The server is stopped even when an assertion inside the loop fails.
			server.stop();
		}
	}

	@Test
	void encryptingBeforeTheExchangeThrowsAndQueuesNothing() throws Exception
	{
		GameServerStandIn server = new GameServerStandIn(0, 0, (byte) 1);
		TestPeer peer = new TestPeer(ConnectionProtocol.Tcp).connectTo(server);
		try
		{
			// Both opCustom overloads must throw IllegalArgumentException when encryption is
			// requested before any key exchange. The queue count then shows that the failed calls
			// left no command behind.
			assertThrows(IllegalArgumentException.class, () -> peer.opCustom((byte) 1, params(), true, (byte) 0, true));
			assertThrows(IllegalArgumentException.class, () -> peer.opCustom(new OperationRequest((byte) 1, params()), true, (byte) 0, true));
			assertEquals(0, peer.peerBase.getQueuedOutgoingCommandsCount());
		}
		finally
		{
			// Disconnecting in finally lets the server stop even after a failed assertion.
			peer.disconnectAndWait();
			server.stop();
		}
	}

	@Test
	void refusedOrKeylessAnswersFailTheExchange()
	{
		// The peer never connects: the provider is set directly and the answers go straight to the
		// message handler, so no server is needed.
		TestPeer peer = new TestPeer(ConnectionProtocol.Udp);
		peer.peerBase.m_cryptoProvider = new DiffieHellmanCryptoProvider();
		// Each answer must deserialize, since the call is asserted to return true, and must still
		// end in EncryptionFailedToEstablish.
		byte[][] answers = {
			{ (byte) 0xF3, 7, 0, 0, 1, '*', 0, 1, 1, 'x', 0, 0, 0, 1, 5 }, // return code 1
			{ (byte) 0xF3, 7, 0, 0, 0, '*', 0, 0 }, // no key
			{ (byte) 0xF3, 7, 0, 0, 0, '*', 0, 1, 1, 'x', 0, 0, 0, 0 }, // empty key
		};
		for (byte[] answer : answers)
			assertTrue(peer.peerBase.deserializeMessageAndCallback(answer));
		// The statuses are read after one service() call, and the test expects one failure per
		// answer, in order.
		peer.service();
		assertEquals(List.of(StatusCode.EncryptionFailedToEstablish, StatusCode.EncryptionFailedToEstablish, StatusCode.EncryptionFailedToEstablish),
			peer.rec.statuses);
		assertFalse(peer.isEncryptionAvailable());
	}

	@Test
	void providersAgreeOnAKeyThatOthersLack()
	{
		// The client and server exchange public values. The stranger derives a key from the
		// server's value with its own private key, so its key differs from theirs.
		DiffieHellmanCryptoProvider client = new DiffieHellmanCryptoProvider();
		DiffieHellmanCryptoProvider server = new DiffieHellmanCryptoProvider();
		DiffieHellmanCryptoProvider stranger = new DiffieHellmanCryptoProvider();
		client.deriveSharedKey(server.publicKeyArray());
		server.deriveSharedKey(client.publicKeyArray());
		stranger.deriveSharedKey(server.publicKeyArray());

		byte[] first = client.encrypt("first".getBytes());
		byte[] second = client.encrypt("second".getBytes());
		// Copies the second ciphertext to offset 2 of a buffer that has one spare byte at the end,
		// so decrypt must honour both offset and count.
		byte[] framed = new byte[second.length + 3];
		System.arraycopy(second, 0, framed, 2, second.length);
		// Decrypting out of order works because each message starts with its own 12-byte IV.
		assertArrayEquals("second".getBytes(), server.decrypt(framed, 2, second.length), "each message alone, from an offset");
		assertArrayEquals("first".getBytes(), server.decrypt(first, 0, first.length));
		// Encrypting the same plaintext again gives different bytes because a new random IV is
		// drawn each time.
		assertFalse(Arrays.equals(client.encrypt("first".getBytes()), first), "a fresh IV each time");

		// Under the stranger's key the GCM check fails and surfaces as IllegalArgumentException; a
		// public value of 1 is refused when deriving.
		assertThrows(IllegalArgumentException.class, () -> stranger.decrypt(first, 0, first.length));
		assertThrows(IllegalArgumentException.class, () -> client.deriveSharedKey(new byte[] { 1 }));
	}
}
