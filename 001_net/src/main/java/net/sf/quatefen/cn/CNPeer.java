/*
 * Endpoint that sends and receives CNData over pluggable protocol hubs. The protocol part of each
 * peer ID picks a hub, which builds the peer's transport connection. The peer is registered in a
 * static map, so incoming packets can be routed by destination ID. Failures are never thrown; they
 * come back to the peer as error items, either to its listener or into a queue read by receive()
 * or check().
 */
package net.sf.quatefen.cn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class CNPeer {
    /**
     * Hubs cached by protocol name, shared by all peers in the process.
     */
    static ConcurrentHashMap<String,CNHub> hubs = new ConcurrentHashMap<String,CNHub>();
    /**
     * Live peers by full ID, used by CNPeerImpl to route incoming data to its addressee.
     */
    static ConcurrentHashMap<String,CNPeer> peers = new ConcurrentHashMap<String,CNPeer>();

    /**
     * Returns the cached hub or scans the candidates from CNUtil.providers; if several match, the
     * last one found is cached, and null means none matched.
     */
    static CNHub initHub(String protocol) {
        CNHub hub = hubs.get(protocol);
        if (hub != null) return hub;

        Iterator<CNHub> iterator = CNUtil.providers(CNHub.class);
        while (iterator.hasNext()) {
        	CNHub candidate = iterator.next();
            if (protocol.equals(candidate.getProtocol())) {
                hubs.put(protocol, candidate);
                hub = candidate;
            }
        }
        return hub;
    }

    /**
     * Cache lookup only; unlike initHub it never loads a provider.
     */
    public static CNHub getHub(String protocol) {
        return hubs.get(protocol);
    }

    public static void closeAll() {
        // close() removes the peer from the map, so iterate over a copy
        for (CNPeer peer : new ArrayList<CNPeer>(peers.values())) {
            peer.close();
        }
        // Hubs close after all peers, so each peer connection is shut before its hub.
        for (CNHub hub : hubs.values()) {
            hub.close();
        }
    }

    static void addCNPeer(CNPeer peer) {
        peers.put(peer.id, peer);
    }

    static void removeCNPeer(CNPeer peer) {
        peers.remove(peer.id);
    }

    static CNPeer getCNPeer(String id) {
        return peers.get(id);
    }
    
    final String id;
    final CNPeerImpl peerImpl;
    final CNListener listener;
    /**
     * Inbox used only when no listener is given; otherwise null, so receive() and check() need the
     * listener-less mode.
     */
    final ArrayList<CNData> cnDataList;    
    boolean closed=false;
    
    public CNPeer(String id, CNListener l, Object... args) {
        this.id = id;
        if (l != null) {
            listener = l;
            cnDataList = null;
        }
        else {
            listener = null;
            cnDataList = new ArrayList<CNData>();
        }

        String protocol = CNUtil.getProtocolFromID(id);

        CNHub hub = initHub(protocol);
        // A missing hub is reported, but construction goes on with a null peerImpl and the peer is
        // still registered.
        if (hub == null) {
            CNData d = new CNData(null, null, null, 
                                  CNDataType.HUB_NOT_INITIALISED_ERROR);
            processReceive(d);
        }

        CNPeerImpl peerImplTmp = null;
        try {
            // A connection failure becomes a SEND_ERROR that carries the serialized exception,
            // from and to this peer.
            if (hub != null) peerImplTmp = hub.createPeerImpl(this, args);
        }
        catch (Exception e) {
            byte[] eData = CNUtil.serialize(e);
            CNData dd = new CNData(id, id, eData, CNDataType.SEND_ERROR);
            processReceive(dd);
        }
        peerImpl = peerImplTmp;

        // Registering an ID already in use replaces the older peer in the map.
        addCNPeer(this);
    }

    public CNPeer(String id, Object... args) {
        this.id = id;
        listener = null;
        cnDataList = new ArrayList<CNData>();

        String protocol = CNUtil.getProtocolFromID(id);

        CNHub hub = initHub(protocol);
        if (hub == null) {
            CNData d = new CNData(null, null, null, 
                                  CNDataType.HUB_NOT_INITIALISED_ERROR);
            processReceive(d);
        }

        CNPeerImpl peerImplTmp = null;
        try {
            if (hub != null) peerImplTmp = hub.createPeerImpl(this, args);
        }
        catch (Exception e) {
            byte[] eData = CNUtil.serialize(e);
            CNData dd = new CNData(id, id, eData, CNDataType.SEND_ERROR);
            processReceive(dd);
        }
        peerImpl = peerImplTmp;

        addCNPeer(this);
    }

    public final String getID() { return id; }

    public final void send(String destID, byte[] data) {
        CNData d = null;

        // After close() the data comes back as PEER_CLOSED_ERROR.
        if (closed) {
            d = new CNData(id, destID, data, CNDataType.PEER_CLOSED_ERROR);
            processReceive(d);
            return;
        }

        String protocol = CNUtil.getProtocolFromID(destID);
        String internalID = CNUtil.getInternalIDFromID(destID);

        // The destination's protocol, not this peer's, picks the hub.
        CNHub destHub = getHub(protocol);
        if (destHub == null) {
            destHub = initHub(protocol);
            if (destHub == null) {
                d = new CNData(id, destID, data, CNDataType.SEND_ERROR);
                processReceive(d);
                return;                
            }
        }
        
        // The whole CNData, source and type included, is serialized so the receiver can route and
        // classify it.
        d = new CNData(id, destID, data, CNDataType.NORMAL);
        try {
            destHub.sendPacket(internalID, CNUtil.serialize(d));
        }
        catch (Exception e) {
            byte[] eData = CNUtil.serialize(e);
            CNData dd = new CNData(id, id, eData, CNDataType.SEND_ERROR);
            processReceive(dd);
        }
    }

    public final void send(String destID, Serializable s) {
        byte[] data = CNUtil.serialize(s);
        send(destID, data);
    }

    public final CNData receive() {
        synchronized (cnDataList) {
            // The loop re-checks after each wakeup; an interrupt returns null.
            while (cnDataList.size() == 0) {
                try {
                    cnDataList.wait();
                }
                catch (InterruptedException e) {
                    return null;
                }
            }
            return cnDataList.remove(0);
        }
    }

    /**
     * Non-blocking: the oldest item, or null when empty.
     */
    public final CNData check() {
        synchronized (cnDataList) {
            if (cnDataList.size() != 0) { return cnDataList.remove(0); }
            else { return null; }
        }
    }

    /**
     * Sets closed first so later sends fail fast, then shuts the transport and unregisters the ID.
     */
    public final void close() {
        closed=true;
        if (peerImpl != null) peerImpl.close();
        removeCNPeer(this);
    }

    /**
     * Calls the listener on the calling thread, or queues the item and wakes threads blocked in
     * receive().
     */
    final void processReceive(CNData d) {
        if (listener != null) {
            if (d.type == CNDataType.NORMAL) {
                listener.receive(d);
            }
            else {
                listener.error(d);
            }
        }
        else {
            synchronized (cnDataList) {
                cnDataList.add(d);
                cnDataList.notifyAll();
            }
        }        
    }
}
