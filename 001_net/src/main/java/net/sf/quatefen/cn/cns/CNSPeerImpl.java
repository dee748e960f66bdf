/*
 * Receiving side of a CNS peer: it binds a server socket to the host and port named in its
 * internal ID. A background thread accepts one connection per packet, reads until end of stream
 * and hands the bytes to processReceive.
 */
package net.sf.quatefen.cn.cns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.sf.quatefen.cn.CNPeer;
import net.sf.quatefen.cn.CNPeerImpl;

public class CNSPeerImpl extends CNPeerImpl implements Runnable {
	final ServerSocket serverSocket;

	CNSPeerImpl(String internalID, CNPeer peer) throws IOException {
		super(peer);
		// Binding happens in the constructor, so a port already in use makes creation throw.
		serverSocket = new ServerSocket(getPort(internalID), 50, InetAddress.getByName(getHost(internalID)));
		// The thread starts only after the final serverSocket is assigned, so run always sees it
		// set.
		new Thread(this, "CNSPeerImpl " + internalID).start();
	}

	/**
	 * lastIndexOf lets the host contain colons, e.g. "::1:12001" gives host "::1" and port 12001.
	 */
	static String getHost(String internalID) { return internalID.substring(0, internalID.lastIndexOf(':')); }
	static int getPort(String internalID) { return Integer.parseInt(internalID.substring(internalID.lastIndexOf(':')+1)); }

	@Override
	protected int getMaxPacketSize() { return Integer.MAX_VALUE; }

	@Override
	protected void close() {
		try { serverSocket.close(); }
		catch (IOException e) { e.printStackTrace(); }
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						data.write(buffer, 0, n);
					}
					processReceive(data.toByteArray());
				}
				finally {
					socket.close();
				}
			}
			catch (Exception e) {
				// close() makes accept throw. The closed check keeps that shutdown from being
				// reported as a receive error, and the loop then exits.
				if (!serverSocket.isClosed()) { processReceiveError(e); }
			}
		}
	}
}
