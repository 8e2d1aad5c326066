/*
 * Exposes the Go celiumcore package to Java as static native functions. Loading this class first
 * runs Seq.touch to load the native library and then _init to prepare the Go side, so the first
 * static call pays for that setup; the other classes in the package call touch() from their static
 * blocks for the same reason. Account and inbox calls return strings or throw Exception when Go
 * reports an error. newPacketBridge wraps a VPN descriptor, and startNode takes that bridge and
 * returns a Node handle. Android callbacks reach Go through setAndroidNetworkProvider and
 * setSocketProtector, while the nested proxy classes wrap Go-side implementations of those
 * interfaces by reference number.
 */
package cn.dralador.celiumcore;

import go.Seq;

/**
 * Java API for package celiumcore.
 */
@SuppressWarnings({"RedundantSuppression","unused"})
public abstract class Celiumcore {
    static {
        // The library has to be loaded before _init runs, because _init is itself native and could
        // not be linked before that.
        Seq.touch(); // for loading the native library
        _init();
    }

    private Celiumcore() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    /** Prefix of an error message signalling that an MFA code is still needed. */
    public static final String MFARequiredPrefix = "MFA_REQUIRED: ";

    public static native String accountJSON(String apiURL, String token) throws Exception;

    public static native void setNativeDNSUpstreams(String upstreams) throws Exception;

    public static native void clearSocketProtector();

    public static native String inboxJSON(String apiURL) throws Exception;

    public static native void log(String message);

    public static native String login(String apiURL, String email, String password) throws Exception;

    public static native String loginWithCode(String apiURL, String email, String password, String totpCode) throws Exception;

    public static native String mintNodeKey(String apiURL, String token, String name) throws Exception;

    // The descriptor is taken as a long, and the returned bridge is the value startNode accepts as
    // its last argument.
    public static native PacketBridge newPacketBridge(long fd) throws Exception;

    public static native void probeAndroidPacketEngine() throws Exception;

    public static native String receivedPath(String apiURL, String id) throws Exception;

    public static native String register(String apiURL, String email, String password, String name) throws Exception;

    public static native void removeReceived(String apiURL, String id) throws Exception;

    public static native void sendEmailVerification(String apiURL, String token, String email) throws Exception;

    public static native String servicesJSON(String apiURL, String token) throws Exception;

    public static native void setAndroidNetworkProvider(AndroidNetworkProvider provider);

    public static native void setFileInbox(String dir);

    public static native void setLogFile(String path) throws Exception;

    public static native void setSocketProtector(SocketProtector protector);

    public static native String signup(String apiURL, String email, String password, String name) throws Exception;

    // The PacketBridge argument crosses into Go as a proxy, so Go receives its refnum rather than
    // a copy of the Java object.
    public static native Node startNode(String apiURL, String token, String stateDir, String host, String caps, PacketBridge packetBridge) throws Exception;

    public static native void verifyEmail(String apiURL, String email, String code) throws Exception;
    // Java view of an AndroidNetworkProvider implemented in Go; each method is native and forwards
    // to the Go object named by refnum.
    private static final class proxyAndroidNetworkProvider implements Seq.Proxy, AndroidNetworkProvider {
        private final int refnum;

        /**
         * Called when this proxy is handed back to Go. It adds a Go-side reference for refnum
         * before returning it, so the object stays alive while Go holds it.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * trackGoRef ties the Go object's lifetime to this Java instance, so refnum must already
         * name a live Go object.
         */
        proxyAndroidNetworkProvider(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native String getInterfacesJSON();

        @Override public native byte[] rawDNSQuery(byte[] query);

        @Override public native String resolveHostJSON(String host);
    }
    // Wraps a Go-side SocketProtector in the same refnum-based way as the provider proxy above.
    private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxySocketProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native boolean protect(long fd);
    }
}
