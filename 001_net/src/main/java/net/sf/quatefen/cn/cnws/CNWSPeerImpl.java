/*
 * One WebSocket connection for a CNWS peer. The constructor blocks until it connects to the URI
 * part of the internal ID, then sends the account part as a text message. Outgoing data is wrapped
 * with the destination account in a CNWSServletPacket and sent as a binary frame. Incoming binary
 * frames go to CNPeerImpl to be decoded and routed.
 */
package net.sf.quatefen.cn.cnws;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Future;

import net.sf.quatefen.cn.CNPeer;
import net.sf.quatefen.cn.CNPeerImpl;
import net.sf.quatefen.cn.CNUtil;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;

public class CNWSPeerImpl extends CNPeerImpl {
    String internalID;
    CNWSHub hub;
    WebSocket.Connection connection;
    
    CNWSPeerImpl(String internalID, CNPeer peer, CNWSHub hub) throws Exception {
    	super(peer);
    	
    	this.internalID = internalID;
		this.hub = hub;
    	
    	WebSocketClient client = hub.factory.newWebSocketClient();
    	String account = internalID.substring(0, internalID.indexOf('@'));
    	String uriString = internalID.substring(internalID.indexOf('@')+1);
		URI uri = new URI(uriString);
    	CNWSWebSocket socket = new CNWSWebSocket(this);
    	Future<WebSocket.Connection> connectionFuture = client.open(uri, socket);
    	// Blocks until the handshake completes; any failure propagates, and CNPeer reports it as a
    	// SEND_ERROR.
    	connection = connectionFuture.get();
    	connection.sendMessage(account);
	}
    
	@Override
	protected int getMaxPacketSize() { return Integer.MAX_VALUE; }
    
	@Override
	protected void close() {
		// Unregisters first so CNWSHub.sendPacket no longer picks this connection.
		hub.peerImpls.remove(this);
		connection.close(0, "bye-bye");
	}
	
    void send(String account, byte[] data) throws IOException {
    	CNWSServletPacket packet = new CNWSServletPacket();
    	packet.account = account;
    	packet.data = data;

        byte[] sendData = CNUtil.serialize(packet);
        // Account and payload go together in one serialized frame.
        connection.sendMessage(sendData, 0, sendData.length);
    }

    class CNWSWebSocket implements WebSocket.OnBinaryMessage, WebSocket.OnTextMessage {
    	
		CNWSPeerImpl peerImpl;

		CNWSWebSocket(CNWSPeerImpl peerImpl) {
			this.peerImpl = peerImpl;
		}

		@Override
		public void onClose(int closeCode, String message) {
		}

		@Override
		public void onOpen(Connection connection) {
		}

		@Override
		public void onMessage(byte[] data, int offset, int length) {
			// Binary frames carry serialized CNData.
			peerImpl.processReceive(data, offset, length);
		}

		@Override
		public void onMessage(String msg) {
			// Text frames are only printed and never reach a peer.
			System.out.println("GAHA:CNWSPeerImpl.onMessage(text):" + msg);
		}
    }
}
