/*
 * Wraps a Go-side packet bridge built from an Android VPN file descriptor and addressed by refnum.
 * receivePacket and injectPacket move one packet per call as a byte array across the boundary, and
 * the bridge is what Celiumcore.startNode takes.
 */
package cn.dralador.celiumcore;

import go.Seq;

/**
 * PacketBridge bridges an Android VPN fd into the Go core.
 */
public final class PacketBridge implements Seq.Proxy {
    static { Celiumcore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    public PacketBridge(long fd) {
        // The Go object is built before the refnum is tracked, so the handle is valid before any
        // native method is called on it.
        this.refnum = __NewPacketBridge(fd);
        Seq.trackGoRef(refnum, this);
    }
    /**
     * Used when Go returns an existing bridge, as newPacketBridge does.
     */
    PacketBridge(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    private static native int __NewPacketBridge(long fd);

    public native void close() throws Exception;

    public native void injectPacket(byte[] packet) throws Exception;

    public native byte[] receivePacket() throws Exception;

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PacketBridge)) {
            return false;
        }
        PacketBridge that = (PacketBridge)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PacketBridge").append("{");
        return b.append("}").toString();
    }
}
