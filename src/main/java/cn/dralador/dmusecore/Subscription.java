/*
 * Handle to a Go event stream, usually obtained from Client.subscribe and wrapped with the refnum
 * that Go returned. The public constructor instead creates a fresh Go object through __New. Apart
 * from the Object overrides, close is the only operation.
 */
package cn.dralador.dmusecore;

import go.Seq;

/** Subscription is a live event stream returned by Client.subscribe. */
public final class Subscription implements Seq.Proxy {
    static { Dmusecore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    /**
     * Used for the refnum that Go hands back from Client.subscribe.
     */
    Subscription(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Subscription() {
        // A new Go object is made first, and its refnum is then tracked so it lives as long as
        // this proxy.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Subscription)) {
            return false;
        }
        Subscription that = (Subscription)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Subscription").append("{");
        return b.append("}").toString();
    }
}
