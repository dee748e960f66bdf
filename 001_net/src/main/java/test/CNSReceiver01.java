/*
 * Listens at CNS:localhost:2000 with itself as the callback and prints each message's text for
 * sixty seconds.
 */
package test;

import net.sf.quatefen.cn.CNAdapter;
import net.sf.quatefen.cn.CNData;
import net.sf.quatefen.cn.CNPeer;

public class CNSReceiver01 extends CNAdapter {

	public static void main(String[] args) throws Exception {
		new CNPeer("CNS:localhost:2000", new CNSReceiver01());

		// Keeps main alive so callbacks can arrive.
		Thread.sleep(60000);

		CNPeer.closeAll();
	}

	@Override
	public void receive(CNData m) {
		System.out.println("receive!!!");
		System.out.println(m.getString());
	}

}
