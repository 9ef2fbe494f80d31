/*
 * Owns the UDP socket to one server and a background listener thread for an EnetPeer.
 * startConnection opens a socket with a 100 ms receive timeout, starts the listener and queues a
 * reliable CONNECT command on the peer. The listener receives datagrams and hands each non-empty
 * one to the peer until it is interrupted. stopConnection interrupts and joins the listener,
 * closes the socket, resets the peer and reports Disconnect.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class NConnect
{
	boolean obsolete;
	EnetPeer peer;
	public static final int LOCAL_MTU = 1400;
	/**
	 * The timeout makes receive() return every 100 ms, so the listener loop can check whether it
	 * has been interrupted.
	 */
	private static final int SOCKET_TIMEOUT = 100; // in ms
	private Thread udpListenerThread;
	private String serverAddress;
	private int serverPort;
	private DatagramSocket socket;
	private Object syncer = new Object();

	private short invocId = 0;
	private short readInvocId = 0;

	public NConnect(EnetPeer peer, String serverAddress)
	{
		// Expects exactly one colon; without a port, an error is logged and the port stays 0, so
		// startConnection() refuses to start.
		String[] addrPort = serverAddress.split(":");
		this.peer = peer;
		if (addrPort.length != 2)
		{
			if(this.peer.debugOut.value() >= DebugLevel.ERROR.value()) { this.peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed. Address must be 'address:port'. Is: " + serverAddress); }
		}
		this.serverAddress = addrPort[0];
		// A non-numeric port makes parseInt throw NumberFormatException out of the constructor.
		this.serverPort = addrPort.length == 2 ? Integer.parseInt(addrPort[1]) : 0;
	}

	public boolean isRunning()
	{
		// Running means the listener thread exists; stopConnection sets it back to null.
		return udpListenerThread != null;
	}

	public void sendUdpPackage(byte[] data, int length) throws IOException
	{
		// The host name is resolved on every send; an unresolvable host surfaces as
		// UnknownHostException, which is an IOException.
		final InetAddress addr = InetAddress.getByName(serverAddress);
		DatagramPacket packet = new DatagramPacket(data, length, addr, serverPort);
		socket.send(packet);
	}

	public boolean startConnection()
	{
		boolean success = false;

		if (isRunning())
		{
			if(this.peer.debugOut.value() >= DebugLevel.ERROR.value()) { this.peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed: connection still open."); }
		}
		else if (serverAddress == null || serverAddress.length() == 0 || serverPort <= 0)
		{
			peer.getListener().debugReturn(DebugLevel.ERROR, "Invalid address or port for UDP connection!");
		}
		else
		{
			try
			{
				// The timeout is set before the listener starts, so its first receive() is already
				// bounded.
				socket = new DatagramSocket();
				socket.setSoTimeout(SOCKET_TIMEOUT);
				udpListenerThread = new UdpListenerThread();
				udpListenerThread.start();

				// success is set before processConnect, so queueing the connect command counts as
				// a started connection.
				success = true;
				this.processConnect();

			}
			catch (SocketException e)
			{
				peer.getListener().debugReturn(DebugLevel.ERROR, e.getMessage());
				peer.getListener().onStatusChanged(StatusCode.ExceptionOnConnect);
				// This also cleans up a partly started connection, so callers see Disconnect right
				// after ExceptionOnConnect.
				stopConnection();
			}
		}

		return success;
	}

	public void stopConnection()
	{
		if (udpListenerThread != null)
		{
			udpListenerThread.interrupt();
			try
			{
				// The join can wait up to one socket timeout while the loop notices the interrupt.
				udpListenerThread.join();
			}
			catch (InterruptedException e)
			{
				peer.getListener().debugReturn(DebugLevel.WARNING, "UDP listener thread stopping was interrupted");
			}
			udpListenerThread = null;
		}

		if (socket != null)
		{
			synchronized (syncer)
			{
				obsolete = false;
				socket.close();
			}
		}

		// The peer is reset and Disconnect reported even when no socket or thread existed.
		peer.initPeerBase();
		peer.getListener().onStatusChanged(StatusCode.Disconnect);
	}

	private class UdpListenerThread extends Thread
	{
		public void run()
		{
			while (!isInterrupted())
			{
				// The buffer is at least 576 bytes, otherwise the MTU (an MTU of 1200 gives 1200),
				// and a fresh one is made each pass because the peer receives the array itself.
				byte[] packetBuf = new byte[peer.m_mtu < 576 ? 576 : peer.m_mtu];
				DatagramPacket packet = new DatagramPacket(packetBuf, packetBuf.length);

				try
				{
					socket.receive(packet);
					if (packet.getLength() > 0)
					{
						// Only the array is passed; the received length from packet.getLength() is
						// not handed on.
						peer.receiveIncomingCommands(packetBuf);
					}
				}
				catch (InterruptedIOException e)
				{
					// catch timeouts (SOCKET_TIMEOUT)
				}
				catch (IOException e) { peer.getListener().debugReturn(DebugLevel.ERROR, "UDP I/O Error: " + e.getMessage()); }
			}
		}
	}

	/**
	 * Set up the connection.
	 *
	 * Is called from startConnection().
	 */
	private void processConnect()
	{
		if(this.peer.debugOut.value() >= DebugLevel.ALL.value()) {this.peer.enqueueDebugReturn(DebugLevel.ALL, "ProcessConnect()"); }

		// The payload is null because the CONNECT case of NCommand builds its own; the command
		// goes out on channel 0xFF.
		NCommand command = new NCommand(peer, NCommand.CT_CONNECT, null, (byte)0xFF);
		peer.queueOutgoingReliableCommand(command);
	}
}
