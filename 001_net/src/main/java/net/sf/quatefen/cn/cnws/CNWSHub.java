/*
 * WebSocket transport for protocol "CNWS". One Jetty client factory, started lazily, backs a
 * connection for each local peer. Outgoing packets use the first open connection whose server URI
 * matches the destination.
 */
package net.sf.quatefen.cn.cnws;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.sf.quatefen.cn.CNHub;
import net.sf.quatefen.cn.CNPeer;
import net.sf.quatefen.cn.CNUtil;

import org.eclipse.jetty.websocket.WebSocketClientFactory;

public class CNWSHub extends CNHub {

	final Set<CNWSPeerImpl> peerImpls = new CopyOnWriteArraySet<CNWSPeerImpl>();
	WebSocketClientFactory factory;
	
	@Override
	public String getProtocol() { return "CNWS"; }
	
	@Override
	protected CNWSPeerImpl createPeerImpl(CNPeer peer, Object... args) throws Exception {
		// Also restarts the factory after a previous close stopped it.
		if (factory == null || !factory.isRunning()) {
			factory = new WebSocketClientFactory();
			factory.start();
		}

		String internalID = CNUtil.getInternalIDFromID(peer.getID());

        CNWSPeerImpl peerImpl = new CNWSPeerImpl(internalID, peer, this);
        peerImpls.add(peerImpl);
		return peerImpl;
	}

    @Override
	protected void sendPacket(String internalID, byte[] data) throws IOException {
    	String destAccount = internalID.substring(0, internalID.indexOf('@'));
    	String destURI = internalID.substring(internalID.indexOf('@')+1);
    	for (CNWSPeerImpl pi : peerImpls) {
    		String peerURI = pi.internalID.substring(pi.internalID.indexOf('@')+1);
    		if (destURI.equals(peerURI) && pi.connection.isOpen()) {
    			pi.send(destAccount, data);
    			return;
    		}
    	}
    	// CNPeer.send turns this into a SEND_ERROR for the sender.
    	throw new IOException("GAHA????");
	}

    @Override
	protected void close() {
    	// Stop failures are printed and swallowed so CNPeer.closeAll finishes.
    	try { factory.stop(); }
    	catch (Exception e) { e.printStackTrace(); }
	}
}
