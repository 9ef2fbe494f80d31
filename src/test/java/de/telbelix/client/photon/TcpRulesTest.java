/*
 * Plays the server side of the TCP protocol with a raw ServerSocket to check how the peer frames,
 * splits and joins messages, answers pings and handles router answers. accept opens the peer's
 * connection and wires the streams. read services the peer and polls the socket for the next
 * marker and body. connect completes the handshake by answering the init frame. A test must call
 * accept or connect before read, since read uses the streams they set.
 */
package de.telbelix.client.photon;

import static org.junit.jupiter.api.Assertions.*;

import de.telbelix.client.photon.enums.ConnectionProtocol;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The TCP framing, ping and router rules of TPeer and TConnect, against a raw socket that plays the server. */
@Timeout(60)
class TcpRulesTest
{
	final ServerSocket server;
	final TestPeer peer = new TestPeer(ConnectionProtocol.Tcp);
	/**
	 * Set by accept for each connection; read fills body with everything after the marker and, for
	 * frames, after the length.
	 */
	Socket connection;
	DataInputStream in;
	OutputStream out;
	byte[] body;

	TcpRulesTest() throws Exception
	{
		// Port 0 on the loopback address binds a free port.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@AfterEach
	void close() throws Exception
	{
		peer.disconnect();
		server.close();
	}

	static byte[] frame(byte[] message)
	{
		// A frame is the 0xFB marker, a four-byte total length that counts the seven header bytes,
		// two further header bytes, and the message: a 2-byte message gives a 9-byte frame with
		// length 9.
		return ByteBuffer.allocate(7 + message.length).put((byte) 0xFB).putInt(7 + message.length).put((byte) 0).put((byte) 1).put(message).array();
	}

	/** Services the peer until it sends a message: a ping, a router request or a frame; returns its marker. */
	int read() throws Exception
	{
		int marker;
		while (true)
		{
			peer.service();
			try
			{
				// With the 5 ms socket timeout set in accept, the read gives up quickly, so the
				// loop keeps servicing the peer, which is what makes the peer send.
				marker = in.read();
				break;
			}
			catch (SocketTimeoutException e)
			{
				// not yet
			}
		}
		// A ping body is the 4-byte time and a router request is 1 byte. A frame's length counts
		// the marker and the length itself, so 5 is taken off: a 9-byte frame leaves a 4-byte
		// body.
		body = new byte[marker == 0xF0 ? 4 : marker == 0xF1 ? 1 : in.readInt() - 5];
		in.readFully(body);
		return marker;
	}

	void accept(byte node) throws Exception
	{
		assertTrue(peer.connect("127.0.0.1:" + server.getLocalPort(), "rules", node));
		// Blocks until the peer's socket arrives; the short timeout then lets read poll it.
		connection = server.accept();
		connection.setSoTimeout(5);
		in = new DataInputStream(connection.getInputStream());
		out = connection.getOutputStream();
	}

	void connect() throws Exception
	{
		accept((byte) 0);
		while (read() != 0xFB)
		{
			// the init frame comes after a router request
		}
		// Answers the init frame with a frame that the peer takes as its init reply, after which
		// it reports Connect.
		out.write(frame(new byte[] { (byte) 0xF3, 1 }));
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Connect));
	}

	@Test
	void framesAreCutByTheirLengthAndJoinedAcrossReads() throws Exception
	{
		connect();
		byte[] first = frame(EnetPeerRulesTest.response((byte) 1, TestPeer.params((byte) 1, "a".repeat(5000))));
		byte[] second = frame(EnetPeerRulesTest.response((byte) 2));
		// Both frames in one write must be cut apart by their lengths.
		out.write(ByteBuffer.allocate(first.length + second.length).put(first).put(second).array());
		// The first frame then arrives split after 100 bytes, and the second after 4 bytes, inside
		// its 7-byte header; the pauses force the peer to join parts from separate reads.
		out.write(first, 0, 100);
		out.flush();
		TestPeer.sleep(300); // longer than the client's read timeout, within a body and then within a header
		out.write(first, 100, first.length - 100);
		out.write(second, 0, 4);
		out.flush();
		TestPeer.sleep(300);
		out.write(second, 4, second.length - 4);
		peer.serviceUntil(() -> peer.rec.responses.size() == 4);
		assertEquals("a".repeat(5000), peer.rec.responses.get(0).get((byte) 1));
		assertEquals(2, peer.rec.responses.get(1).OperationCode);
		assertEquals("a".repeat(5000), peer.rec.responses.get(2).get((byte) 1));
		assertEquals(2, peer.rec.responses.get(3).OperationCode);
	}

	@Test
	void serverClosingTheConnectionDisconnects() throws Exception
	{
		// With pings pushed out to 60 s, no ping traffic runs during the test, so the Disconnect
		// must come from the closed stream.
		peer.setTimePingInterval(60000);
		connect();
		connection.close();
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Disconnect));
	}

	@Test
	void pingAnswerSetsServerTimeAndRoundTrip() throws Exception
	{
		connect();
		assertEquals(0xF0, read());
		// The first ping carries the client's time; the answer is the ping marker, a server time
		// of 100000, and that client time echoed.
		int clientTime = ByteBuffer.wrap(body).getInt();
		out.write(ByteBuffer.allocate(9).put((byte) 0xF0).putInt(100000).putInt(clientTime).array());
		peer.serviceUntil(() -> peer.getServerTimeInMilliSeconds() != 0);
		// The peer's server time is 100000 plus the time passed since the answer, so the offset
		// lands between 0 and under a second.
		int offset = peer.getServerTimeInMilliSeconds() - 100000;
		assertTrue(offset >= 0 && offset < 1000, "server time from the answer: " + offset);
		assertTrue(peer.getRoundTripTime() < 300);
	}

	@Test
	void answerWithoutRouterMarkerIsReadAsTheFirstFrame() throws Exception
	{
		// A nonzero node makes the peer send a router request first.
		accept((byte) 3);
		assertEquals(0xF1, read());
		// A frame in place of a router answer is logged as an error but still read as the init
		// reply.
		out.write(frame(new byte[] { (byte) 0xF3, 1 }));
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Connect));
		assertTrue(peer.rec.debug.contains("ERROR: Routing response did not start with: f1 but with: fb"), peer.rec.debug.toString());
	}

	@Test
	void slowRouterAnswerIsAwaitedAndDisconnectEndsTheWait() throws Exception
	{
		accept((byte) 3);
		assertEquals(0xF1, read());
		TestPeer.sleep(300); // longer than the client's read timeout
		// Router answer 0, sent after the pause, yields TcpRouterResponseOk before Connect.
		out.write(new byte[] { (byte) 0xF1, 0 });
		out.write(frame(new byte[] { (byte) 0xF3, 1 }));
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Connect));
		assertEquals(StatusCode.TcpRouterResponseOk, peer.rec.statuses.get(0));
		peer.disconnect();
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Disconnect));

		accept((byte) 3);
		assertEquals(0xF1, read());
		peer.rec.statuses.clear();
		peer.disconnect(); // while the router answer is awaited
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Disconnect));
	}

	@Test
	void refusingRouterAnswersEndTheConnection() throws Exception
	{
		// Each router answer is paired with the status it should raise; 7 has none, so only
		// Disconnect is expected for it.
		byte[] answers = { 2, 0x10, 7 };
		StatusCode[] statuses = { StatusCode.TcpRouterResponseEndpointUnknown, StatusCode.TcpRouterResponseNodeNotReady, null };
		for (int i = 0; i < answers.length; i++)
		{
			peer.rec.statuses.clear();
			accept((byte) 3);
			assertEquals(0xF1, read());
			out.write(new byte[] { (byte) 0xF1, answers[i] });
			peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Disconnect));
			// A longer timeout lets this loop drain the stream until the client closes it and read
			// returns -1.
			connection.setSoTimeout(1000);
			while (in.read() >= 0)
			{
				// the init frame that was already sent; then the client closes the connection
			}
			assertEquals(statuses[i] == null ? List.of(StatusCode.Disconnect) : List.of(statuses[i], StatusCode.Disconnect), peer.rec.statuses);
		}
		assertTrue(peer.rec.debug.stream().anyMatch(d -> d.contains("Unknown Proxy-Response: 7")));
	}
}
