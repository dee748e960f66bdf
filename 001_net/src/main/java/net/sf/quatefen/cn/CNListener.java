/*
 * Callback for a peer: NORMAL items go to receive, all other types to error.
 */
package net.sf.quatefen.cn;

public interface CNListener {
    void receive(CNData d);
    void error(CNData e);
}
