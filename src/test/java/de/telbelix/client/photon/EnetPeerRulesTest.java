/*
 * Drives a UDP TestPeer against a raw DatagramSocket that builds and reads datagrams by hand. send
 * packs commands behind a 12-byte header that echoes the last challenge read. receive services the
 * peer until a datagram arrives, splits it into commands and, while ackAll holds, answers each
 * flagged command with a type 1 ack. connect walks the handshake with those two. The tests then
 * check resending, dropping of duplicate and old commands, reassembly of fragments, and the
 * disconnect reason taken from a command's reserved byte.
 */
package de.telbelix.client.photon;

import static org.junit.jupiter.api.Assertions.*;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.DebugLevel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The reliable-UDP rules of EnetPeer, fed as datagrams from a raw socket that plays the server. */
@Timeout(60)
class EnetPeerRulesTest
{
	final DatagramSocket server;
	final TestPeer peer = new TestPeer(ConnectionProtocol.Udp);
	/**
	 * Address of the peer, learned from the last datagram received, so send only works after a
	 * receive.
	 */
	SocketAddress client;
	/**
	 * Taken from offset 8 of the last datagram received and echoed in the header of every sent
	 * datagram.
	 */
	int challenge;
	/**
	 * The last reliable sequence number the server side used on channel 0; connect resets it.
	 */
	int reliableOut;
	/**
	 * When false, receive acks nothing, so the peer's reliable commands stay unacknowledged.
	 */
	boolean ackAll = true;

	EnetPeerRulesTest() throws Exception
	{
		server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		// The 5 ms timeout lets receive() give the peer a service turn between polls.
		server.setSoTimeout(5);
	}

	@AfterEach
	void close()
	{
		peer.stopThread();
		server.close();
	}

	static byte[] command(int type, int channel, int flags, int reserved, int reliableSequenceNumber, byte[] body)
	{
		// A 12-byte header of type, channel, flags and reserved byte, then the total length
		// including the header and the reliable sequence number, both as big-endian ints.
		ByteBuffer command = ByteBuffer.allocate(12 + body.length);
		command.put((byte) type).put((byte) channel).put((byte) flags).put((byte) reserved);
		return command.putInt(12 + body.length).putInt(reliableSequenceNumber).put(body).array();
	}

	static byte[] response(byte code)
	{
		return response(code, TestPeer.params());
	}

	/** An operation response message: 0xF3, 3, code, return code 0, no debug message, parameters. */
	static byte[] response(byte code, TypedHashMap<Byte, Object> parameters)
	{
		byte[] request = Protocol.serializeOperationRequest(parameters, code);
		// Keeps the serialized request minus its first byte and puts the code, a zero return code
		// and '*' in front. The size is request.length + 5 because six header bytes replace one.
		ByteBuffer message = ByteBuffer.allocate(request.length + 5).put((byte) 0xF3).put((byte) 3).put(code).putShort((short) 0).put((byte) '*');
		return message.put(request, 1, request.length - 1).array();
	}

	static byte[] unreliable(int unreliableSequenceNumber, byte[] message)
	{
		// The unreliable sequence number as a 4-byte int, followed by the message.
		return ByteBuffer.allocate(4 + message.length).putInt(unreliableSequenceNumber).put(message).array();
	}

	void send(byte[]... commands) throws Exception
	{
		ByteBuffer datagram = ByteBuffer.allocate(1200);
		// Header: short 1, byte 0, the command count, int 0, then the challenge. Only the bytes up
		// to position are sent, not the whole 1200.
		datagram.putShort((short) 1).put((byte) 0).put((byte) commands.length).putInt(0).putInt(challenge);
		for (byte[] command : commands)
			datagram.put(command);
		server.send(new DatagramPacket(datagram.array(), datagram.position(), client));
	}

	/** Services the peer until a datagram arrives; acks its reliable commands and returns them. */
	List<ByteBuffer> receive() throws Exception
	{
		byte[] buffer = new byte[1200];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		long deadline = System.currentTimeMillis() + 10000;
		while (true)
		{
			peer.service();
			try
			{
				server.receive(packet);
				break;
			}
			catch (SocketTimeoutException e)
			{
				// Each 5 ms timeout gives the peer another turn; after 10 seconds without a
				// datagram the test fails.
				assertTrue(System.currentTimeMillis() < deadline, "nothing received");
			}
		}
		client = packet.getSocketAddress();
		ByteBuffer datagram = ByteBuffer.wrap(buffer, 0, packet.getLength());
		challenge = datagram.getInt(8);
		List<ByteBuffer> commands = new ArrayList<>();
		int position = 12;
		// buffer[3] holds the command count. Each command is sliced by the length at its offset 4,
		// and the next one starts right after it.
		for (int i = 0; i < buffer[3]; i++)
		{
			ByteBuffer command = ByteBuffer.wrap(buffer, position, datagram.getInt(position + 4)).slice();
			position += command.limit();
			commands.add(command);
			// Flag bit 0 marks a command to ack. The ack goes on the same channel and carries the
			// command's reliable number and the int at offset 4 of the received datagram.
			if (ackAll && (command.get(2) & 1) != 0)
				send(command(1, command.get(1), 0, 0, 0, ByteBuffer.allocate(8).putInt(command.getInt(8)).putInt(datagram.getInt(4)).array()));
		}
		return commands;
	}

	/** Receives until a command of the given type comes. */
	ByteBuffer receive(int type) throws Exception
	{
		// Commands of other types are skipped, though receive() still acks them.
		while (true)
			for (ByteBuffer command : receive())
				if (command.get(0) == type)
					return command;
	}

	void connect() throws Exception
	{
		// Resetting lets a test that connects several times restart server-side numbering at 1
		// each time.
		reliableOut = 0;
		peer.rec.statuses.clear();
		assertTrue(peer.connect("127.0.0.1:" + server.getLocalPort(), "rules"));
		// Handshake as this test plays it: wait for a type 2 command, answer with type 3 on
		// channel 0xFF, wait for a type 6, send reliable number 1 on channel 0, then wait for
		// Connect.
		receive(2);
		send(command(3, 0xFF, 1, 0, 1, new byte[] { 0, 1 }));
		receive(6);
		send(command(6, 0, 1, 0, ++reliableOut, new byte[] { (byte) 0xF3, 1 }));
		peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Connect));
	}

	@Test
	void unackedCommandIsResentWithItsNumber() throws Exception
	{
		ackAll = false;
		assertTrue(peer.connect("127.0.0.1:" + server.getLocalPort(), "rules"));
		// With no ack the peer must send its first reliable command again. Equal buffers show the
		// sequence number was kept, and the counter shows exactly one repeat with no status
		// reported yet.
		ByteBuffer first = receive().get(0);
		ByteBuffer again = receive().get(0);
		assertEquals(first, again, "same command, same sequence number");
		assertEquals(1, ((EnetPeer) peer.peerBase).m_reliableCommandsRepeated);
		assertTrue(peer.rec.statuses.isEmpty());
	}

	@Test
	void duplicateAndOldCommandsAreDroppedOnce() throws Exception
	{
		peer.setDebugOut(DebugLevel.INFO);
		connect();
		byte[] reliable = command(6, 0, 1, 0, ++reliableOut, response((byte) 1));
		// Each command appears twice in one datagram, and only the first copy of each may be
		// dispatched.
		send(reliable, reliable);
		// Carries the current reliable number in its header and unreliable number 1 in its body.
		byte[] unreliable = command(7, 0, 0, 0, reliableOut, unreliable(1, response((byte) 2)));
		send(unreliable, unreliable);
		peer.serviceUntil(() -> peer.rec.responses.size() >= 2);

		// Resending both after they were dispatched must be ignored as old. Response 3 then shows
		// that new commands still get through and that nothing else was dispatched in between.
		send(reliable, unreliable); // both dispatched already: old
		send(command(6, 0, 1, 0, ++reliableOut, response((byte) 3)));
		peer.serviceUntil(() -> peer.rec.responses.size() >= 3);
		List<Byte> codes = new ArrayList<>();
		peer.rec.responses.forEach(r -> codes.add(r.OperationCode));
		assertEquals(List.of((byte) 1, (byte) 2, (byte) 3), codes);
	}

	@Test
	void fragmentsOutOfOrderAreReassembled() throws Exception
	{
		connect();
		byte[] data = new byte[2900];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		byte[] message = response((byte) 9, TestPeer.params((byte) 1, data));
		// Rounds up, so three fragments cover the whole message and the last may be shorter.
		int length = (message.length + 2) / 3;
		byte[][] fragments = new byte[3][];
		int start = reliableOut + 1;
		for (int number = 0; number < 3; number++)
		{
			int size = Math.min(length, message.length - number * length);
			// Five ints come before the slice: start number, fragment count, index, total length
			// and offset. Each fragment gets its own reliable number, start + index.
			ByteBuffer body = ByteBuffer.allocate(20 + size).putInt(start).putInt(3).putInt(number).putInt(message.length).putInt(number * length);
			fragments[number] = command(8, 0, 1, 0, start + number, body.put(message, number * length, size).array());
		}
		reliableOut += 3;
		// Fragments 2 and 0 go first; five service turns with no response show that a partial
		// message is held back.
		send(fragments[2]);
		send(fragments[0]);
		for (int i = 0; i < 5; i++)
			peer.service();
		assertTrue(peer.rec.responses.isEmpty(), "not whole yet");

		send(fragments[1]);
		peer.serviceUntil(() -> !peer.rec.responses.isEmpty());
		assertEquals(9, peer.rec.responses.get(0).OperationCode);
		// The byte data comes back as a Byte[] and is compared element by element.
		Byte[] echo = (Byte[]) peer.rec.responses.get(0).get((byte) 1);
		for (int i = 0; i < data.length; i++)
			assertEquals(data[i], echo[i]);
	}

	@Test
	void serverDisconnectReasonsFollowTheReservedByte() throws Exception
	{
		// Reserved values 0, 1 and 3 map to the reason at the same index. Each round reconnects,
		// and because connect clears the statuses they must read exactly Connect, the reason,
		// Disconnect.
		int[] reserved = { 0, 1, 3 };
		StatusCode[] reasons = { StatusCode.DisconnectByServer, StatusCode.DisconnectByServerLogic, StatusCode.DisconnectByServerUserLimit };
		for (int i = 0; i < reserved.length; i++)
		{
			connect();
			// Reliable number 2 follows the 1 used by connect.
			send(command(4, 0xFF, 1, reserved[i], 2, new byte[0]));
			peer.serviceUntil(() -> peer.rec.statuses.contains(StatusCode.Disconnect));
			assertEquals(List.of(StatusCode.Connect, reasons[i], StatusCode.Disconnect), peer.rec.statuses);
		}
	}
}
