/*
 * Java handle to a Go node object, identified by an int refnum that Seq tracks, so the Go object
 * lives as long as this proxy. Handles normally arrive from Celiumcore.startNode through the
 * package-private constructor, while the public constructor asks Go for a fresh object through
 * __New. Every operation is native and forwards to that Go object, returning JSON strings or
 * throwing Exception on Go errors.
 */
package cn.dralador.celiumcore;

import go.Seq;

/**
 * Node is a running embedded node.
 */
public final class Node implements Seq.Proxy {
    static { Celiumcore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    /**
     * Used when Go returns an existing node; the refnum must already exist on the Go side.
     */
    Node(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Node() {
        // The Go object is created first, and trackGoRef registers the refnum that comes back.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void advertiseExitNode(boolean on) throws Exception;

    public native String checkupJSON(String peer) throws Exception;

    public native void close() throws Exception;

    public native String fileTargetsJSON() throws Exception;

    public native void networkChanged();

    public native String sendFileFD(String to, String name, long fd, long size) throws Exception;

    public native String sendFilePath(String to, String filepath) throws Exception;

    public native void sendText(String to, String text) throws Exception;

    public native void setExitNode(String peer) throws Exception;

    public native void setUpstreamDNS(String servers) throws Exception;

    public native String state();

    public native String statusJSON() throws Exception;

    public native String testPeerJSON(String xtarget, long timeoutMs) throws Exception;

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Node)) {
            return false;
        }
        Node that = (Node)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Node").append("{");
        return b.append("}").toString();
    }
}
