/*
 * Sends one greeting from CNS:localhost:3000 to the peer at CNS:localhost:2000, then closes.
 */
package test;

import net.sf.quatefen.cn.CNPeer;

public class CNSSender01 {
	
	public static void main(String[] args) throws Exception {
		CNPeer s = new CNPeer("CNS:localhost:3000");
		
		s.send("CNS:localhost:2000", "Hello!!!");

		CNPeer.closeAll();
	}
	
}
