/*
 * JUnit tests for CNS peers on localhost ports. They cover delivery to both a listener-based peer
 * and a queue-based peer, and the error types raised for an unknown protocol, an occupied port,
 * malformed or disallowed incoming data, an unreachable destination and a closed peer.
 */
package net.sf.quatefen.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;

public class CNSPeerTest {
	/**
	 * Listener that queues every delivered packet and error, so the test can block on take() until
	 * one arrives.
	 */
	static class Recorder extends CNAdapter {
		final BlockingQueue<CNData> got = new LinkedBlockingQueue<CNData>();
		@Override public void receive(CNData d) { super.receive(d); got.add(d); }
		@Override public void error(CNData e) { super.error(e); got.add(e); }
	}

	static class Probe implements Serializable {
		static volatile boolean read;
		/**
		 * Sets a flag if deserialization ever reaches this class's readObject.
		 */
		private void readObject(ObjectInputStream in) { read = true; }
	}

	@After
	public void closeAll() {
		CNPeer.closeAll();
	}

	@Test(timeout = 10000)
	public void sendsToListenerAndQueuePeers() throws Exception {
		Recorder r = new Recorder();
		CNPeer l = new CNPeer("CNS:localhost:12001", r);
		// Without a listener, incoming packets are queued for receive() and check().
		CNPeer q = new CNPeer("CNS:localhost:12002");

		q.send("CNS:localhost:12001", "Hello!!!");
		CNData d = r.got.take();
		assertEquals(CNDataType.NORMAL, d.type);
		assertEquals("CNS:localhost:12002", d.getSrcID());
		assertEquals("CNS:localhost:12001", d.getDestID());
		assertEquals("Hello!!!", d.getString());

		l.send("CNS:localhost:12002", "Hi!!!");
		assertEquals("Hi!!!", q.receive().getString());
		// check() returns null when nothing is queued.
		assertNull(q.check());
	}

	@Test(timeout = 10000)
	public void reportsErrors() throws Exception {
		Recorder unknown = new Recorder();
		new CNPeer("XYZ:a", unknown);
		assertEquals(CNDataType.HUB_NOT_INITIALISED_ERROR, unknown.got.take().type);

		// Holding the port makes the peer's bind fail, which shows up as a SEND_ERROR in its own
		// queue.
		ServerSocket taken = new ServerSocket(12004, 50, InetAddress.getByName("localhost"));
		assertEquals(CNDataType.SEND_ERROR, new CNPeer("CNS:localhost:12004").check().type);
		taken.close();

		CNPeer p = new CNPeer("CNS:localhost:12003");
		Socket junk = new Socket("localhost", 12003);
		// Three bytes are not a serialization stream, so decoding fails and a RECEIVE_ERROR is
		// queued.
		junk.getOutputStream().write(new byte[] {1, 2, 3});
		junk.close();
		assertEquals(CNDataType.RECEIVE_ERROR, p.receive().type);

		junk = new Socket("localhost", 12003);
		// A well-formed stream of a class outside the allowed list is also refused, and Probe.read
		// stays false because its readObject never ran.
		junk.getOutputStream().write(CNUtil.serialize(new Probe()));
		junk.close();
		assertEquals(CNDataType.RECEIVE_ERROR, p.receive().type);
		assertFalse(Probe.read);

		// Nothing listens on 12009, so the connect fails with a SEND_ERROR.
		p.send("CNS:localhost:12009", "Hello!!!");
		assertEquals(CNDataType.SEND_ERROR, p.receive().type);

		CNPeer.closeAll();
		// the port is freed once the peer's listening thread has left accept()
		while (true) {
			try { new ServerSocket(12003, 50, InetAddress.getByName("localhost")).close(); break; }
			catch (BindException e) { Thread.sleep(10); }
		}
		p.send("CNS:localhost:12009", "Hello!!!");
		// After closeAll, sending gives PEER_CLOSED_ERROR.
		assertEquals(CNDataType.PEER_CLOSED_ERROR, p.check().type);
	}
}
