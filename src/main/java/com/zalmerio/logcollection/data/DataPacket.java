package com.zalmerio.logcollection.data;

import java.io.Serializable;

import zalmerio.eye.data.source.DataSource;

/**
 * One unit of collected data handed from a collection data source to the packet writers: the data
 * itself, the reference to resume from after it, its position and length in the source, and the
 * source it was read from. Subclasses say how the data is turned into bytes.
 */
public abstract class DataPacket implements Serializable {

    private static final long serialVersionUID = -4403126318209533914L;

    protected Object data;

    protected DataReference ref;

    /**
     * Position in the source after this packet; -1 when unknown.
     */
    protected long position = -1;

    protected int length;

    /**
     * The source is not serialized with the packet.
     */
    protected transient DataSource source;

    /**
     * The bytes to write for this packet, or null when it carries none.
     */
    public abstract byte[] getBytes();

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public DataReference getRef() {
        return ref;
    }

    public void setRef(DataReference ref) {
        this.ref = ref;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public DataSource getSource() {
        return source;
    }

    public void setSource(DataSource source) {
        this.source = source;
    }
}
