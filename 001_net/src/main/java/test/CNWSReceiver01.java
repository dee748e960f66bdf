/*
 * Listens for sixty seconds at the test1 CNWS address and prints each delivered message's text
 * through the receive callback.
 */
package test;

import net.sf.quatefen.cn.CNAdapter;
import net.sf.quatefen.cn.CNData;
import net.sf.quatefen.cn.CNPeer;

public class CNWSReceiver01 extends CNAdapter {

	public static void main(String[] args) throws Exception {
		new CNPeer("CNWS:test1@ws://localhost:8081/CNWSServlet/ws", new CNWSReceiver01());

		// Holds main open while callbacks run.
		Thread.sleep(60000);

		CNPeer.closeAll();
	}

	@Override
	public void receive(CNData m) {
		System.out.println("receive!!!");
		System.out.println(m.getString());
	}

}
