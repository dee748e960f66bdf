/*
 * Integration tests for CNWSServlet, run in an embedded Jetty server on port 18081. Peers a and b
 * are created once and shared by all tests, and the server and every peer are shut down after the
 * class. The tests check relaying between peers, sending after another peer on the relay closes,
 * refusal of a second login for a connected account, and a send error when no relay is reachable.
 */
package net.sf.quatefen.cn.cnws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sf.quatefen.cn.CNData;
import net.sf.quatefen.cn.CNPeer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CNWSServletTest {
	/**
	 * Peer IDs take the form "CNWS:<account>" followed by this suffix; dropping the leading "@"
	 * leaves the WebSocket URL.
	 */
	static final String RELAY = "@ws://localhost:18081/CNWSServlet/ws";
	static Server server;
	static CNPeer a, b;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server(18081);
		new ServletContextHandler(server, "/CNWSServlet").addServlet(CNWSServlet.class, "/ws");
		server.start();
		a = new CNPeer("CNWS:a" + RELAY);
		b = new CNPeer("CNWS:b" + RELAY);
	}

	@AfterClass
	public static void stop() throws Exception {
		CNPeer.closeAll();
		server.stop();
	}

	@Test(timeout = 10000)
	public void relaysMessageBetweenPeers() {
		b.send("CNWS:a" + RELAY, "Hello!!!");
		CNData d = a.receive();
		assertEquals("CNWS:b" + RELAY, d.getSrcID());
		assertEquals("CNWS:a" + RELAY, d.getDestID());
		assertEquals("Hello!!!", d.getString());
	}

	@Test(timeout = 10000)
	public void sendsAfterAnotherPeerOfTheRelayIsClosed() {
		String relay = "@ws://127.0.0.1:18081/CNWSServlet/ws";
		// Closing c first checks that d on the same relay can still send, here to itself.
		new CNPeer("CNWS:c" + relay).close();
		CNPeer d = new CNPeer("CNWS:d" + relay);
		d.send("CNWS:d" + relay, "Hello!!!");
		assertEquals("Hello!!!", d.receive().getString());
		d.close();
	}

	@Test(timeout = 10000)
	public void refusesSecondLoginOfConnectedAccount() throws Exception {
		final CountDownLatch closed = new CountDownLatch(1);
		WebSocketClientFactory factory = new WebSocketClientFactory();
		factory.start();
		WebSocket.Connection c = factory.newWebSocketClient().open(new URI(RELAY.substring(1)), new WebSocket.OnTextMessage() {
			public void onOpen(Connection connection) {}
			public void onClose(int closeCode, String message) { closed.countDown(); }
			public void onMessage(String data) {}
		}).get();
		// Logs in as "a", which peer a already holds, so the servlet is expected to close this
		// connection.
		c.sendMessage("a");
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		factory.stop();
		String[] users = CNWSServlet.getConnectedUsers();
		// Polls until the refused connection is gone, then requires the list to be exactly a and
		// b.
		while (users.length != 2) { Thread.sleep(50); users = CNWSServlet.getConnectedUsers(); }
		Arrays.sort(users);
		assertArrayEquals(new String[] {"a", "b"}, users);
	}

	@Test(timeout = 10000)
	public void sendToUnconnectedRelayIsSendError() {
		// No server listens on 18082, so the send fails.
		b.send("CNWS:a@ws://localhost:18082/CNWSServlet/ws", "Hello!!!");
		// The type is checked through toString text.
		assertTrue(b.receive().toString().contains("type: SEND_ERROR"));
	}
}
