/*
 * Listener that prints each received item and each error to standard output.
 */
package net.sf.quatefen.cn;

public class CNAdapter implements CNListener {
    @Override public void receive(CNData d) { System.out.println(d.toString()); }
    @Override public void error(CNData e) { System.out.println(e.toString()); }
}
