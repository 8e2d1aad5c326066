/*
 * Static entry point to the Go dmusecore package. Loading this class loads the native library and
 * runs _init, and the other classes here call touch() so that this happens before their own native
 * calls. newAccountClient and newClient build the Go objects behind AccountClient and Client.
 * proxyEventListener and proxyVault let a Go-implemented EventListener or Vault be used from Java
 * through its refnum.
 */
package cn.dralador.dmusecore;

import go.Seq;

/**
 * Java API for package dmusecore.
 */
@SuppressWarnings({"RedundantSuppression","unused"})
public abstract class Dmusecore {
    static {
        // The library has to be present before the native _init can be linked.
        Seq.touch(); // for loading the native library
        _init();
    }

    private Dmusecore() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    // Unlike the AccountClient constructor, this factory declares Exception, so a failure to
    // create the object on the Go side is raised as an exception.
    public static native AccountClient newAccountClient(String apiURL, String deviceToken) throws Exception;

    public static native Client newClient(String apiURL, String stateDir, String deviceName, String appName, Vault v) throws Exception;

    public static native void setVerbose(boolean on);

    private static final class proxyEventListener implements Seq.Proxy, EventListener {
        private final int refnum;

        /**
         * Adds a Go-side reference before giving the refnum back to Go, so the listener outlives
         * the handoff.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers the refnum so the Go listener stays alive while this proxy is reachable.
         */
        proxyEventListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void onEvent(String event, String state);

        @Override public native void onState(boolean disconnected, String state);
    }
    private static final class proxyVault implements Seq.Proxy, Vault {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Vault callbacks from Java reach the Go implementation through this refnum.
         */
        proxyVault(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native byte[] open(byte[] ct) throws Exception;

        @Override public native byte[] seal(byte[] pt) throws Exception;
    }
}
