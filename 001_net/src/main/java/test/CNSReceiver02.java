/*
 * Pulls one message from CNS:localhost:2000 without a callback, prints its text, then closes all
 * peers.
 */
package test;

import net.sf.quatefen.cn.CNData;
import net.sf.quatefen.cn.CNPeer;

public class CNSReceiver02 {

	public static void main(String[] args) throws Exception {
		CNPeer r = new CNPeer("CNS:localhost:2000");
		CNData m = r.receive();
		System.out.println(m.getString());
		CNPeer.closeAll();
	}
	
}
