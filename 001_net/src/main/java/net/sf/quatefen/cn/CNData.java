/*
 * Message passed between peers: source and destination IDs of the form protocol:internalID, a
 * payload and a type, with getters that split the IDs at the first colon.
 */
package net.sf.quatefen.cn;

import java.io.Serializable;

public final class CNData implements Serializable {
    private static final long serialVersionUID = 1L;

    final String src;
    final String dest;
    final byte[] data;
    final CNDataType type;
    
    CNData(String src, String dest, byte[] data, CNDataType type) {
        this.src = src;
        this.dest = dest;
        this.data = data;
        this.type=type;
    }
    
    public final String getSrcID() { return src; }
    public final String getSrcProtocol() { return src.substring(0, src.indexOf(':')); }
    /**
     * Everything after the first ':'; with no colon indexOf gives -1, so the whole ID is returned.
     */
    public final String getSrcInternalID() { return src.substring(src.indexOf(':')+1); }

    public final String getDestID() { return dest; }
    public final String getDestProtocol() { return dest.substring(0, dest.indexOf(':')); }
    public final String getDestInternalID() { return dest.substring(dest.indexOf(':')+1); }

    public final byte[] getRawData() { return data; }

    public final Object getObject() { return CNUtil.deserialize(data); }

    /**
     * Decodes the payload with deserialization limited to String.
     */
    public final String getString() { return (String)CNUtil.deserialize(data, 0, data.length, String.class); }

    @Override public final String toString() {
        String ret = "CNData:\n";
        ret += "    type: " + type + "\n";
        ret += "    src : " + src  + "\n";
        ret += "    dest: " + dest + "\n";
        // Error items may carry null data, so the byte count falls back to 0.
        ret += "    byte: " + (data == null ? 0 : data.length) + "\n";
        return ret;
    }

}
