/*
 * Protocol transport that CNPeer finds by name, then uses to create peer connections and send
 * packets.
 */
package net.sf.quatefen.cn;

public abstract class CNHub {
    public abstract String getProtocol();
    protected abstract CNPeerImpl createPeerImpl(CNPeer peer, Object... args) throws Exception;
    protected abstract void sendPacket(String internalID, byte[] data) throws Exception;
    protected abstract void close();
}
