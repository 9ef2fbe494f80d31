/*
 * STAND-IN for the game server, for trying and testing the client library only; it is not the
 * real game server, which can't be had here. It speaks the client's UDP (reliable-UDP) and TCP
 * wire formats on loopback and does only this: it answers the init, echoes every operation as
 * its response, sends an event to every connected peer on a RaiseEvent operation, exchanges
 * Diffie-Hellman keys and answers encrypted operations encrypted, and answers pings and router
 * requests. No rooms, no resends, no canned answers.
 */
package de.telbelix.standin;

import de.telbelix.client.photon.DiffieHellmanCryptoProvider;
import de.telbelix.client.photon.OperationRequest;
import de.telbelix.client.photon.Protocol;
import de.telbelix.client.photon.TypedHashMap;
import de.telbelix.client.photon.enums.LiteEventKey;
import de.telbelix.client.photon.enums.LiteOpCode;
import de.telbelix.client.photon.enums.LiteOpKey;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServerStandIn
{
	private static final int UDP_HEADER = 12;
	private static final int FRAGMENT_HEADER = 32;

	private final long m_startTime = System.currentTimeMillis();
	private final byte m_nodeId;
	private final DatagramSocket m_udpSocket;
	private final ServerSocket m_tcpSocket;
	private final Map<SocketAddress, UdpPeer> m_udpPeers = new HashMap<SocketAddress, UdpPeer>();
	private final List<Peer> m_peers = new ArrayList<Peer>();
	private short m_lastPeerId;
	private volatile boolean m_stopped;

	/** Listens on 127.0.0.1 on the given ports (0 = a free port); nodeId is its router node id. */
	public GameServerStandIn(int udpPort, int tcpPort, byte nodeId) throws IOException
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		m_nodeId = nodeId;
		m_udpSocket = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
		m_tcpSocket = new ServerSocket(tcpPort, 50, loopback);
		startThread(this::receiveUdp, "stand-in udp");
		startThread(this::acceptTcp, "stand-in tcp");
	}

	public static void main(String[] args) throws Exception
	{
		int udpPort = args.length > 0 ? Integer.parseInt(args[0]) : 27000;
		int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 27001;
		byte nodeId = args.length > 2 ? Byte.parseByte(args[2]) : 1;
		GameServerStandIn server = new GameServerStandIn(udpPort, tcpPort, nodeId);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Game server stand-in on 127.0.0.1, udp " + server.getUdpPort() + ", tcp " + server.getTcpPort()
			+ ", node " + nodeId + ". Ctrl-C stops it.");
		Thread.currentThread().join();
	}

	public int getUdpPort()
	{
		return m_udpSocket.getLocalPort();
	}

	public int getTcpPort()
	{
		return m_tcpSocket.getLocalPort();
	}

	/** The stand-in's clock: milliseconds since it started. */
	public int clock()
	{
		return (int) (System.currentTimeMillis() - m_startTime);
	}

	/** Sends a disconnect to each UDP peer and closes all sockets. */
	public synchronized void stop()
	{
		if (m_stopped)
			return;
		m_stopped = true;
		for (UdpPeer peer : m_udpPeers.values())
		{
			peer.sendCommands(List.of(command(4, (byte) 0xFF, true, null, ++peer.m_reliableOut[0xFF])));
		}
		m_udpSocket.close();
		closeQuietly(m_tcpSocket);
		for (Peer peer : m_peers)
		{
			if (peer instanceof TcpPeer)
				closeQuietly(((TcpPeer) peer).m_socket);
		}
	}

	private static void startThread(Runnable runnable, String name)
	{
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(java.io.Closeable closeable)
	{
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
			// closing anyway
		}
	}

	/** Handles one message (0xF3, type, body) of a peer and answers on its channel and reliability. */
	private synchronized void onMessage(Peer peer, byte channel, boolean reliable, byte[] message)
	{
		if (m_stopped || message.length < 2 || message[0] != (byte) 0xF3)
			return;
		int type = message[1] & 0x7F;
		boolean encrypted = (message[1] & 0x80) != 0;
		if (type == 0)
		{
			peer.m_initialized = true;
			peer.send(channel, reliable, new byte[] { (byte) 0xF3, 1 });
			return;
		}
		byte[] body = encrypted ? peer.m_crypto.decrypt(message, 2, message.length - 2) : Arrays.copyOfRange(message, 2, message.length);
		if (type == 6)
		{
			OperationRequest request = Protocol.deserializeOperationRequest(ByteBuffer.wrap(body));
			Byte[] clientKey = (Byte[]) request.Parameters.get((byte) 1);
			byte[] key = new byte[clientKey.length];
			for (int i = 0; i < key.length; i++)
				key[i] = clientKey[i];
			peer.m_crypto = new DiffieHellmanCryptoProvider();
			peer.m_crypto.deriveSharedKey(key);
			TypedHashMap<Byte, Object> parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
			parameters.put((byte) 1, peer.m_crypto.publicKeyArray());
			peer.send(channel, reliable, message(peer, 7, response(Protocol.serializeOperationRequest(parameters, request.OperationCode)), false));
		}
		else if (type == 2)
		{
			// the parameters go back as the bytes that came in, so custom types this process doesn't know pass through
			peer.send(channel, reliable, message(peer, 3, response(body), encrypted));
			if (body[0] == LiteOpCode.RaiseEvent)
			{
				OperationRequest request = Protocol.deserializeOperationRequest(ByteBuffer.wrap(body));
				Object code = request.Parameters.get(LiteOpKey.Code);
				TypedHashMap<Byte, Object> parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
				parameters.put(LiteEventKey.Data, request.Parameters.get(LiteOpKey.Data));
				parameters.put(LiteEventKey.ActorNr, (int) peer.m_id);
				byte[] event = message(peer, 4, Protocol.serializeOperationRequest(parameters, code == null ? 0 : ((Number) code).byteValue()), false);
				// Unlike the real server, which by default raises an event only to the other
				// actors in the sender's room, this sends it to every initialized peer, the sender
				// included.
				for (Peer other : m_peers)
				{
					if (other.m_initialized)
						other.send((channel & 0xFF) < other.m_channelCount ? channel : 0, reliable, event);
				}
			}
		}
	}

	/** An operation response body from a request body: its code, return code 0, no debug message, its parameters. */
	private static byte[] response(byte[] request)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(request[0]);
		// The return code is always 0 here, so no operation ever fails; the real server answers a
		// failed operation with a nonzero code.
		bytes.write(0);
		bytes.write(0);
		bytes.write('*');
		bytes.write(request, 1, request.length - 1);
		return bytes.toByteArray();
	}

	private static byte[] message(Peer peer, int type, byte[] body, boolean encrypt)
	{
		byte[] payload = encrypt ? peer.m_crypto.encrypt(body) : body;
		byte[] message = new byte[2 + payload.length];
		message[0] = (byte) 0xF3;
		message[1] = (byte) (encrypt ? type | 0x80 : type);
		System.arraycopy(payload, 0, message, 2, payload.length);
		return message;
	}

	private synchronized short nextPeerId()
	{
		return ++m_lastPeerId;
	}

	private abstract static class Peer
	{
		short m_id;
		int m_channelCount = 256;
		boolean m_initialized;
		DiffieHellmanCryptoProvider m_crypto;

		abstract void send(byte channel, boolean reliable, byte[] message);
	}

	// ---- UDP ----

	private class UdpPeer extends Peer
	{
		final SocketAddress m_address;
		final int m_mtu;
		int m_challenge;
		final int[] m_reliableOut = new int[256];
		final int[] m_unreliableOut = new int[256];
		final int[] m_reliableIn = new int[256];
		final Map<Long, byte[]> m_fragments = new HashMap<Long, byte[]>();
		final Map<Long, Integer> m_fragmentsMissing = new HashMap<Long, Integer>();

		UdpPeer(SocketAddress address, int mtu, int channelCount)
		{
			m_address = address;
			m_mtu = mtu;
			m_channelCount = channelCount;
		}

		@Override
		void send(byte channel, boolean reliable, byte[] message)
		{
			int ch = channel & 0xFF;
			int fragmentLength = m_mtu - UDP_HEADER - FRAGMENT_HEADER;
			List<byte[]> commands = new ArrayList<byte[]>();
			if (message.length > fragmentLength)
			{
				int count = (message.length + fragmentLength - 1) / fragmentLength;
				int start = m_reliableOut[ch] + 1;
				for (int number = 0; number < count; number++)
				{
					int offset = number * fragmentLength;
					int length = Math.min(fragmentLength, message.length - offset);
					ByteBuffer body = ByteBuffer.allocate(20 + length);
					body.putInt(start).putInt(count).putInt(number).putInt(message.length).putInt(offset);
					body.put(message, offset, length);
					commands.add(command(8, channel, true, body.array(), ++m_reliableOut[ch]));
				}
			}
			else if (reliable)
			{
				commands.add(command(6, channel, true, message, ++m_reliableOut[ch]));
			}
			else
			{
				ByteBuffer body = ByteBuffer.allocate(4 + message.length).putInt(++m_unreliableOut[ch]).put(message);
				commands.add(command(7, channel, false, body.array(), m_reliableOut[ch]));
			}
			sendCommands(commands);
		}

		/** Packs the commands in order into datagrams of at most the peer's MTU and sends them. */
		void sendCommands(List<byte[]> commands)
		{
			int index = 0;
			while (index < commands.size())
			{
				ByteBuffer datagram = ByteBuffer.allocate(m_mtu);
				datagram.putShort(m_id).put((byte) 0).put((byte) 0).putInt(clock()).putInt(m_challenge);
				int count = 0;
				while (index < commands.size() && (count == 0 || datagram.remaining() >= commands.get(index).length))
				{
					datagram.put(commands.get(index++));
					count++;
				}
				datagram.put(3, (byte) count);
				try
				{
					m_udpSocket.send(new DatagramPacket(datagram.array(), datagram.position(), m_address));
				}
				catch (IOException e)
				{
					// the peer is gone; a real server would time it out
				}
			}
		}
	}

	/** One command: type, channel, flags, reserved byte, size, reliable sequence number, body. */
	private static byte[] command(int type, byte channel, boolean reliable, byte[] body, int reliableSequenceNumber)
	{
		int bodyLength = body == null ? 0 : body.length;
		ByteBuffer command = ByteBuffer.allocate(12 + bodyLength);
		command.put((byte) type).put(channel).put((byte) (reliable ? 1 : 0)).put((byte) 0);
		command.putInt(12 + bodyLength).putInt(reliableSequenceNumber);
		if (body != null)
			command.put(body);
		return command.array();
	}

	private record Pending(byte channel, boolean reliable, byte[] message) {}

	private void receiveUdp()
	{
		byte[] buffer = new byte[65536];
		while (!m_stopped)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try
			{
				m_udpSocket.receive(packet);
			}
			catch (IOException e)
			{
				return; // closed by stop()
			}
			try
			{
				onDatagram(packet.getSocketAddress(), ByteBuffer.wrap(buffer, 0, packet.getLength()));
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}

	/** Reads a client datagram: acks its reliable commands first, then handles them. */
	private synchronized void onDatagram(SocketAddress address, ByteBuffer datagram)
	{
		datagram.getShort(); // peer id
		datagram.get(); // reserved byte
		int commandCount = datagram.get() & 0xFF;
		int sentTime = datagram.getInt();
		int challenge = datagram.getInt();

		UdpPeer peer = m_udpPeers.get(address);
		List<byte[]> acks = new ArrayList<byte[]>();
		List<ByteBuffer> commands = new ArrayList<ByteBuffer>();
		List<Pending> messages = new ArrayList<Pending>();
		for (int i = 0; i < commandCount; i++)
		{
			int start = datagram.position();
			int size = datagram.getInt(start + 4);
			ByteBuffer command = ByteBuffer.wrap(datagram.array(), start, size).slice();
			datagram.position(start + size);
			commands.add(command);
			if ((command.get(2) & 1) != 0)
			{
				ByteBuffer ack = ByteBuffer.allocate(8).putInt(command.getInt(8)).putInt(sentTime);
				acks.add(command(1, command.get(1), false, ack.array(), 0));
			}
		}

		for (ByteBuffer command : commands)
		{
			int type = command.get(0);
			byte channel = command.get(1);
			boolean reliable = (command.get(2) & 1) != 0;
			int ch = channel & 0xFF;
			if (type == 2 && peer == null)
			{
				peer = new UdpPeer(address, command.getShort(12 + 2) & 0xFFFF, command.get(12 + 11));
				peer.m_id = nextPeerId();
				m_udpPeers.put(address, peer);
				m_peers.add(peer);
				peer.m_challenge = challenge;
				peer.m_reliableIn[ch] = command.getInt(8);
				ByteBuffer verify = ByteBuffer.allocate(32).putShort(peer.m_id);
				acks.add(command(3, (byte) 0xFF, true, verify.array(), ++peer.m_reliableOut[ch]));
				continue;
			}
			if (peer == null)
				continue;
			peer.m_challenge = challenge;
			if (reliable)
			{
				if (command.getInt(8) <= peer.m_reliableIn[ch])
					continue; // a resent command, handled before
				peer.m_reliableIn[ch] = command.getInt(8);
			}
			if (type == 4)
			{
				m_udpPeers.remove(address);
				m_peers.remove(peer);
			}
			else if (type == 6)
			{
				messages.add(new Pending(channel, true, slice(command, 12)));
			}
			else if (type == 7)
			{
				messages.add(new Pending(channel, false, slice(command, 16)));
			}
			else if (type == 8)
			{
				long key = ((long) ch << 32) | command.getInt(12);
				int count = command.getInt(16);
				byte[] whole = peer.m_fragments.computeIfAbsent(key, k -> new byte[command.getInt(24)]);
				byte[] part = slice(command, FRAGMENT_HEADER);
				System.arraycopy(part, 0, whole, command.getInt(28), part.length);
				int missing = peer.m_fragmentsMissing.getOrDefault(key, count) - 1;
				peer.m_fragmentsMissing.put(key, missing);
				if (missing == 0)
				{
					peer.m_fragments.remove(key);
					peer.m_fragmentsMissing.remove(key);
					messages.add(new Pending(channel, true, whole));
				}
			}
		}

		// acks (and a verify-connect, last) go out before any slow work
		if (peer == null)
			return; // no connect from this address
		peer.sendCommands(acks);
		for (Pending pending : messages)
		{
			onMessage(peer, pending.channel(), pending.reliable(), pending.message());
		}
	}

	private static byte[] slice(ByteBuffer command, int headerLength)
	{
		byte[] body = new byte[command.limit() - headerLength];
		command.get(headerLength, body);
		return body;
	}

	// ---- TCP ----

	private class TcpPeer extends Peer
	{
		final Socket m_socket;

		TcpPeer(Socket socket)
		{
			m_socket = socket;
		}

		/** A frame: 0xFB, total length, channel, reliable flag, message; in one write. */
		@Override
		void send(byte channel, boolean reliable, byte[] message)
		{
			ByteBuffer frame = ByteBuffer.allocate(7 + message.length);
			frame.put((byte) 0xFB).putInt(7 + message.length).put(channel).put((byte) (reliable ? 1 : 0)).put(message);
			write(frame.array());
		}

		synchronized void write(byte[] bytes)
		{
			try
			{
				OutputStream out = m_socket.getOutputStream();
				out.write(bytes);
				out.flush();
			}
			catch (IOException e)
			{
				// the connection is gone; its reader ends it
			}
		}
	}

	private void acceptTcp()
	{
		while (!m_stopped)
		{
			try
			{
				Socket socket = m_tcpSocket.accept();
				socket.setTcpNoDelay(true);
				startThread(() -> serveTcp(new TcpPeer(socket)), "stand-in tcp peer");
			}
			catch (IOException e)
			{
				return; // closed by stop()
			}
		}
	}

	private void serveTcp(TcpPeer peer)
	{
		peer.m_id = nextPeerId();
		synchronized (this)
		{
			m_peers.add(peer);
		}
		try
		{
			DataInputStream in = new DataInputStream(peer.m_socket.getInputStream());
			int marker;
			while ((marker = in.read()) >= 0)
			{
				if (marker == 0xF0) // ping: answer with the clock and the client's time
				{
					int clientTime = in.readInt();
					peer.write(ByteBuffer.allocate(9).put((byte) 0xF0).putInt(clock()).putInt(clientTime).array());
				}
				else if (marker == 0xF1) // router request with a node id
				{
					boolean known = in.readByte() == m_nodeId;
					peer.write(new byte[] { (byte) 0xF1, (byte) (known ? 0 : 1) });
					if (!known)
					{
						peer.m_socket.shutdownOutput();
						while (in.read() >= 0)
						{
							// drain until the client closes
						}
						break;
					}
				}
				else if (marker == 0xFB)
				{
					byte[] frame = new byte[in.readInt() - 5];
					in.readFully(frame);
					onMessage(peer, frame[0], frame[1] != 0, Arrays.copyOfRange(frame, 2, frame.length));
				}
				else
				{
					break;
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			// the client went away or sent garbage
		}
		finally
		{
			synchronized (this)
			{
				m_peers.remove(peer);
			}
			closeQuietly(peer.m_socket);
		}
	}
}
