/*
 * Declares starting, stopping, checking and sending raw bytes over a server link.
 */
package de.telbelix.client.photon;

import java.io.IOException;

interface ServerConnection {
	boolean start();
	void stop();
	boolean isRunning();
	void sendData(final byte[] data, int dataLength) throws IOException;
}
