/*
 * Carries a peer's traffic over one TCP socket. startConnection creates the socket with a short
 * read timeout and starts a background thread. That thread connects, optionally reads a two-byte
 * router response, and then loops reading framed messages, handing each to the peer. The shared
 * volatile obsolete flag ends that loop: stopConnection, a send failure or a receive failure sets
 * it. On exit the thread closes the socket and queues peer.disconnected() for dispatch. sendTcp
 * writes to the same socket from the calling thread.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

class TConnect
{
	/**
	 * This is the read timeout in milliseconds, so a blocked read returns at least this often and
	 * the loops can recheck obsolete.
	 */
	private final static int SOCKET_TIMEOUT = 200;
	/**
	 * A frame header is 9 bytes: a marker byte, a 4-byte big-endian total length in bytes 1..4,
	 * the channel in byte 5, byte 6 (checked to tell reliable from unreliable), and further header
	 * bytes up to index 8.
	 */
	private final static int ALL_HEADER_BYTES = 9;
	/**
	 * This is the size of the router response read before the first frame when the peer uses a
	 * proxy node.
	 */
	private final static int MSG_HEADER_BYTES = 2;
	private final static int RECEIVE_CHUNK_BYTES = 4096;
	/**
	 * This is the header offset from which bytes are kept in front of the payload passed to the
	 * peer.
	 */
	public final static int TCP_HEADER_BYTES = 7;

	/**
	 * It is written by callers and by the receiving thread. Once true, sends are skipped and the
	 * receive loop stops at its next check.
	 */
	volatile boolean obsolete;

	/**
	 * Created in startConnection, then connected, closed and set to null by the receiving thread.
	 */
	private Socket socketConnection;
	private TcpConnectionThread tcpConnectionThread;
	private TPeer peer;
	private String serverAddress;
	private int serverPort;

	public TConnect(TPeer npeer, String ipport)
	{
		// Expects exactly "host:port". Without a port, an error is logged and the port stays 0, so
		// startConnection() refuses to start.
		String[] addrPort = ipport.split(":");

		this.peer = npeer;

		if (addrPort.length != 2 && this.peer.debugOut.value() >= DebugLevel.ERROR.value())
		{
            this.peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed. Address must be 'address:port'. Is: " + ipport);
		}

		this.serverAddress = addrPort[0];
		// A non-numeric port such as "host:abc" makes Integer.parseInt throw from the constructor.
		this.serverPort = addrPort.length == 2 ? Integer.parseInt(addrPort[1]) : 0;

	}

	public void sendTcp(byte[] data) throws IOException
	{
		// Data is dropped, apart from an INFO log, once the connection is marked obsolete.
		if (obsolete)
		{
			if (this.peer.debugOut.value() >= DebugLevel.INFO.value())
			{
                this.peer.getListener().debugReturn(DebugLevel.INFO, "Sending was skipped because connection is obsolete. " + Arrays.toString(Thread.currentThread().getStackTrace()));
			}

		} else
		{

			try
			{
				socketConnection.getOutputStream().write(data, 0, data.length);
			} catch (SocketException e)
			{
				// A SocketException marks the connection obsolete, so the receive loop ends and
				// disconnected() follows. Other IOExceptions reach the caller.
				if (!obsolete)
				{
					obsolete = true;
					if (this.peer.debugOut.value() >= DebugLevel.ERROR.value())
					{
						this.peer.enqueueDebugReturn(DebugLevel.ERROR, "TCP send failed. SocketException: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Connects to the specified address and port and initializes data receiving.
	 *
	 * @return Returns true if the connection thread was started.
	 */

	public boolean startConnection()
	{
		// isRunning is true only after the thread has connected, so this guard does not see a
		// thread that is still connecting.
		if (isRunning())
		{
			if (this.peer.debugOut.value() >= DebugLevel.ERROR.value())
			{
                this.peer.getListener().debugReturn(DebugLevel.ERROR, "StartConnection() failed: connection still open.");
			}
			return false;
		}

		// A port of 0 left by the constructor for a missing port is rejected here.
		if (this.serverAddress == null || this.serverAddress.length() == 0 || this.serverPort <= 0)
		{
            this.peer.getListener().debugReturn(DebugLevel.ERROR, "Invalid address or port for TCP connection!");
			return false;
		}

		SocketAddress sa;
		try
		{
			sa = new InetSocketAddress(serverAddress,serverPort);
			socketConnection = new Socket();
			socketConnection.setSoTimeout(SOCKET_TIMEOUT);
			socketConnection.setTcpNoDelay(true); // sends without waiting for more data
		} catch (IOException e)
		{
            this.peer.getListener().debugReturn(DebugLevel.ERROR, e.getMessage());
            // Listeners receive ExceptionOnConnect and then Disconnect, both on the calling
            // thread.
            this.peer.getListener().onStatusChanged(StatusCode.ExceptionOnConnect);
            this.peer.getListener().onStatusChanged(StatusCode.Disconnect);
			stopConnection();
			return false;
		}

		// Reset before the thread starts; otherwise the receive loop would exit at once after an
		// earlier stop.
		obsolete = false;
		tcpConnectionThread = new TcpConnectionThread();
		// Set before start(), so the new thread sees the address.
		tcpConnectionThread.socketAddress = sa;
		tcpConnectionThread.start();
		return true;
	}

	public void stopConnection()
	{

		System.out.println("stopConnection()");
		if (tcpConnectionThread != null)
		{
			// Set before interrupting, because socket reads do not react to interrupt. The loop
			// notices the flag once a read times out, within about SOCKET_TIMEOUT.
			obsolete = true;
			tcpConnectionThread.interrupt();
			try
			{
				tcpConnectionThread.join();
			} catch (InterruptedException e)
			{
                this.peer.getListener().debugReturn(DebugLevel.WARNING, "TCP connection thread stopping was interrupted");
			} finally
			{
				// Cleared even if the join was interrupted, so a later startConnection is not
				// blocked by isRunning.
				tcpConnectionThread = null;
			}
		}
	}

	public boolean isRunning()
	{
		return tcpConnectionThread != null && tcpConnectionThread.socketConnected;
	}

	/**
	 * This thread connects the TCP socket and loops to receive data.
	 */

	private class TcpConnectionThread extends Thread
	{

		public SocketAddress socketAddress;
		public boolean socketConnected = false;

		@Override
		public void run()
		{
			// Holds the two bytes read as a router response when they did not start with 0xF1.
			// They are replayed as the start of the first frame header.
			byte[] ProxyResponseWithoutMarker = null;
			 {
				try
				{

					// Waits up to 3000 ms for the connection.
					socketConnection.connect(socketAddress, 3000);
				} catch (final IOException e)
				{
					if (socketConnection != null){
						try
						{
							socketConnection.close();
						} catch (IOException e1)
						{
							e1.printStackTrace();
						}
						socketConnection = null;
					}
					// The failure is reported through the peer's dispatch queue rather than from
					// this thread. The early return skips the disconnect queued at the end of run.
					peer.enqueueActionForDispatch(new Runnable()
					{
						@Override
						public void run()
						{
                            peer.enqueueDebugReturn(DebugLevel.INFO, "Socket connect timed out. Message: " + e.getMessage());
                            peer.getListener().onStatusChanged(StatusCode.ExceptionOnConnect);
                            peer.disconnected();
						}
					});
					return;
				}

				// grab stream only if connection was established. otherwise, the old stream might have been closed
				InputStream stream;
				try
				{
					stream = socketConnection.getInputStream();
				} catch (IOException e)
				{
                    peer.getListener().debugReturn(DebugLevel.ERROR, "Failed to get TCP input stream" + e.getMessage());
					return;
				}

				// From here isRunning reports true.
				socketConnected = true;
				int bytesRead;
				byte[] inBuff;

				if (peer.getProxyNodeId() > 0)
				{
					bytesRead = 0;
					inBuff = new byte[MSG_HEADER_BYTES];

					while (bytesRead < MSG_HEADER_BYTES)
					{
						// Reads only the bytes still missing, because one read may return fewer
						// than requested.
						int i = MSG_HEADER_BYTES - bytesRead;
						try
						{
							int curRead = stream.read(inBuff, bytesRead, i);
							if (curRead < 0)
							{
								break;
							}
							bytesRead += curRead;
						} catch (SocketTimeoutException e)
						{
							// The router may take longer than one read timeout to answer; only
							// stopConnection() ends the wait.
							if (obsolete)
							{
								break;
							}
						} catch (IOException e)
						{
							if (!obsolete)
							{
								obsolete = true;
								if (peer.debugOut.value() >= DebugLevel.ERROR.value())
								{
									peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. SocketException: " + e.getMessage());
								}
							}
							break;
						}
					}

					// A first byte of 0xF1 marks a router response, and its second byte is passed
					// to the peer.
					if (inBuff[0] == (byte) 0xF1)
					{
						peer.receiveProxyResponse(inBuff[1]);
					} else
					{
						if (peer.debugOut.value() >= DebugLevel.ERROR.value())
						{
							peer.enqueueDebugReturn(DebugLevel.ERROR, String.format("Routing response did not start with: %x but with: %x", (byte) 0xF1, inBuff[0]));
						}
	    				//copy to ProxyResponseWithoutMarker to make up for consumed F1/msgId bytes 
						ProxyResponseWithoutMarker = inBuff;
					}
				}

				while (!obsolete)
				{
					try
					{
						bytesRead = 0;
						inBuff = new byte[ALL_HEADER_BYTES];

						int i;
						int curRead;
						// Replaying the kept bytes sets bytesRead to 2, so only the remaining 7
						// header bytes are read.
						if (ProxyResponseWithoutMarker != null){
							//put ProxyResponseWithoutMarker content into inBuff here
							bytesRead =  MSG_HEADER_BYTES;
							inBuff[0] = ProxyResponseWithoutMarker[0];
							inBuff[1] = ProxyResponseWithoutMarker[1];
							// set ProxyResponseWithoutMarker to null not to return here at next iteration
							ProxyResponseWithoutMarker = null;
						}
						while (bytesRead < ALL_HEADER_BYTES)
						{
							i = ALL_HEADER_BYTES - bytesRead;
							try
							{
								curRead = stream.read(inBuff, bytesRead, i);
							} catch (SocketTimeoutException e)
							{
								// Only a timeout before the first byte of a frame is an idle wait;
								// within a frame, the rest is waited for.
								if (bytesRead == 0 || obsolete)
								{
									// A timeout with no byte of the frame read is rethrown to the
									// idle handler below, which just loops again.
									throw e;
								}
								continue;
							}
							if (curRead < 0)
							{
								// End of stream is turned into a SocketException, which marks the
								// connection obsolete and ends the loop.
								throw new SocketException("Connection closed by server");
							}
							bytesRead += curRead;
						}

						ByteArrayOutputStream opCollectionStream = new ByteArrayOutputStream(256);
						// A first byte of 0xF0 marks a control frame. Its 9 header bytes go to the
						// peer unchanged and no length or body is read.
						if (inBuff[0] == (byte)0xF0)
						{

							if (peer.getTrafficStatsEnabled())
							{
							    peer.TrafficStatsIncoming.CountControlCommand(inBuff.length);
							}

							// do not de-serialize, but handle ping
							peer.receiveIncomingCommands(inBuff);
							continue;

						} else
						{

		                    // Bytes 1 to 4 are a big-endian total frame length that includes the 9
		                    // header bytes. For example, 00 00 00 20 gives 32.
		                    int len = ((inBuff[1] & 0xFF) << 24) | ((inBuff[2] & 0xFF) << 16) | ((inBuff[3] & 0xFF) << 8) | (inBuff[4] & 0xFF);

							if (peer.getTrafficStatsEnabled())
							{
								if (inBuff[6] == 1)
								{
									peer.TrafficStatsIncoming.CountReliableOpCommand(len);
								} else
								{
									peer.TrafficStatsIncoming.CountUnreliableOpCommand(len);

								}
							}
							if (peer.debugOut.value() >= DebugLevel.ALL.value())
							{
								peer.enqueueDebugReturn(DebugLevel.ALL, "message length: " + len);
							}

							// bytesRead is 9 here, so header bytes 7 and 8 are kept in front of
							// the payload.
							opCollectionStream.write(inBuff, TCP_HEADER_BYTES, bytesRead - TCP_HEADER_BYTES);
							bytesRead = 0;
							// Leaves the body length still to read: a total of 32 gives 23, so the
							// peer receives 2 + 23 = 25 bytes.
							len -= ALL_HEADER_BYTES; // 2 control + 4 length + 2 control + 1 tcp
							// length
							if (len < 0)
							{
								// Totals below 9 are rejected and reach the general handler below,
								// which only logs and keeps looping.
								throw new IOException("Invalid message length: " + (len + ALL_HEADER_BYTES));
							}
							// The chunk buffer is capped at 4096 bytes and reused for each read,
							// so large frames are copied in pieces.
							inBuff = new byte[Math.min(len, RECEIVE_CHUNK_BYTES)];

							while (bytesRead < len)
							{
								i = Math.min(len - bytesRead, inBuff.length);
								try
								{
									curRead = stream.read(inBuff, 0, i);
								} catch (SocketTimeoutException e)
								{
									// Within a body, timeouts are retried until the frame
									// completes or the connection is stopped.
									if (obsolete)
									{
										throw e;
									}
									continue;
								}
								if (curRead < 0)
								{
									throw new SocketException("Connection closed by server");
								}
								opCollectionStream.write(inBuff, 0, curRead);
								bytesRead += curRead;
							}

							if (opCollectionStream.size() > 0)
							{
								peer.receiveIncomingCommands(opCollectionStream.toByteArray());
							}

	                        if (peer.debugOut.value() >= DebugLevel.ALL.value())
	                        {
	                            peer.enqueueDebugReturn(DebugLevel.ALL, "TCP < " + opCollectionStream.size());
	                        }
						}
					} catch (SocketException e)
					{
						// Only the first failure logs and sets the flag. This ends the loop,
						// because setting obsolete is what stops it.
						if (!obsolete)
						{
							obsolete = true;
							if (peer.debugOut.value() >= DebugLevel.ERROR.value())
							{
								peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. SocketException: " + e.getMessage());
							}
						}
					} catch (SocketTimeoutException e1)
					{
						if (!obsolete)
						{
							if (peer.debugOut.value() >= DebugLevel.ALL.value())
							{
								peer.enqueueDebugReturn(DebugLevel.ALL, "TCP Receive timeout. All ok, just wait again.");
							}
						}

					} catch (Exception e)
					{

						if (!obsolete)
						{
							if (peer.debugOut.value() >= DebugLevel.ERROR.value())
							{
								peer.enqueueDebugReturn(DebugLevel.ERROR, "Receiving failed. Exception: " + e.toString());
							}
						}
					}
				}

				// Runs after the loop has ended. It clears socketConnected, closes the socket, and
				// queues disconnected() so the peer handles the disconnect on its dispatch path.
				socketConnected = false;
				if (socketConnection != null)
				{
					
					try
					{
						socketConnection.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					socketConnection = null;
				}

				peer.enqueueActionForDispatch(new Runnable()
				{
					@Override
					public void run()
					{

						peer.disconnected();
					}
				});
			}

		}
	}
}
