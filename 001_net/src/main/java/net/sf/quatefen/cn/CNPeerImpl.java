/*
 * Base for per-peer transport connections. Incoming bytes are deserialized into CNData and passed
 * to the registered peer named as destination. Receive failures become RECEIVE_ERROR items.
 */
package net.sf.quatefen.cn;

public abstract class CNPeerImpl {
    CNPeer peer;

    public CNPeerImpl(CNPeer peer) {
        this.peer = peer;
    }
    
    protected abstract int getMaxPacketSize();
    protected abstract void close();
    
    protected final void processReceive(byte[] data) {
        processReceive(data, 0, data.length);
    }

    protected final void processReceive(byte[] data, int offset, int length) {
        CNData d = (CNData) CNUtil.deserialize(data, offset, length,
                                               CNData.class, CNDataType.class, Enum.class, byte[].class);

        CNPeer p = CNPeer.getCNPeer(d.dest);
        // An unregistered destination, such as a peer already closed, falls back to the owning
        // peer.
        if (p == null) p = peer;
        p.processReceive(d);
    }

    protected final void processReceiveError(Exception e) {
        byte[] ed = CNUtil.serialize(e);
        CNData d = new CNData(peer.id, peer.id, ed, CNDataType.RECEIVE_ERROR);
        peer.processReceive(d);        
    }
}
