/*
 * Hub for the "CNS" protocol over plain TCP. Each peer gets a CNSPeerImpl that listens on the
 * host:port of its internal ID. Each outgoing packet opens a fresh connection to the destination,
 * writes the bytes and closes, so the end of the stream marks the end of the packet.
 */
package net.sf.quatefen.cn.cns;

import java.io.OutputStream;
import java.net.Socket;

import net.sf.quatefen.cn.CNHub;
import net.sf.quatefen.cn.CNPeer;
import net.sf.quatefen.cn.CNUtil;

public class CNSHub extends CNHub {

	@Override
	public String getProtocol() { return "CNS"; }

	@Override
	protected CNSPeerImpl createPeerImpl(CNPeer peer, Object... args) throws Exception {
		return new CNSPeerImpl(CNUtil.getInternalIDFromID(peer.getID()), peer);
	}

	@Override
	protected void sendPacket(String internalID, byte[] data) throws Exception {
		// A connect failure, such as nothing listening, propagates as an exception out of
		// sendPacket.
		Socket socket = new Socket(CNSPeerImpl.getHost(internalID), CNSPeerImpl.getPort(internalID));
		try {
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
		}
		finally {
			socket.close();
		}
	}

	@Override
	protected void close() {
	}
}
