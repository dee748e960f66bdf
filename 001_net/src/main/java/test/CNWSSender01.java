/*
 * Sends one greeting from the test2 CNWS address to the test1 address, waiting ten seconds before
 * closing all peers.
 */
package test;

import net.sf.quatefen.cn.CNPeer;

public class CNWSSender01 {
	
	public static void main(String[] args) throws Exception {
		CNPeer s = new CNPeer("CNWS:test2@ws://localhost:8081/CNWSServlet/ws");
		
		s.send("CNWS:test1@ws://localhost:8081/CNWSServlet/ws", "Hello!!!");
		
		Thread.sleep(10000);

		CNPeer.closeAll();
	}
	
}
