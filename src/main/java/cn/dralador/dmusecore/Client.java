/*
 * Java handle to a Go client bound to an API URL, a data directory, device and app names, and a
 * Vault that the Go side calls to seal and open secrets. Account methods such as register, login,
 * logout, deleteAccount and me forward to Go, as do the pairing methods pairWithCode,
 * pairWithInvite and describeInvite; they return strings or throw Exception. Traffic for one
 * desktop goes through request, download, pathJSON and subscribe. subscribe returns a Subscription
 * that carries events to the given EventListener.
 */
package cn.dralador.dmusecore;

import go.Seq;

import java.util.Arrays;

/** Client is a dralador client instance. */
public final class Client implements Seq.Proxy {
    static { Dmusecore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    public Client(String apiURL, String dataDir, String deviceName, String appName, Vault vault) {
        // The Vault is passed into Go together with the strings; __NewClient returns the refnum
        // that trackGoRef then registers.
        this.refnum = __NewClient(apiURL, dataDir, deviceName, appName, vault);
        Seq.trackGoRef(refnum, this);
    }
    /**
     * Wraps a client that Go already created, as Dmusecore.newClient returns.
     */
    Client(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Client)) {
            return false;
        }
        Client that = (Client)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Client").append("{");
        return b.append("}").toString();
    }

    private static native int __NewClient(String apiURL, String dataDir, String deviceName, String appName, Vault vault);

    public native void close();

    public native void connect() throws Exception;

    public native void deleteAccount(String password) throws Exception;

    public native String describeInvite(String url) throws Exception;

    public native String desktops();

    public native long download(String desktop, String session, String path, String target) throws Exception;

    public native void forget(String publicKey) throws Exception;

    public native String login(String email, String password) throws Exception;

    public native void logout() throws Exception;

    public native String me() throws Exception;

    public native void networkChanged();

    public native String pairWithCode(String code) throws Exception;

    public native String pairWithInvite(String url) throws Exception;

    public native String pathJSON(String desktop);

    public native String register(String email, String password) throws Exception;

    public native void removeDevice(long hostID) throws Exception;

    /**
     * Sends one HTTP-like request (method, path, body) to the paired computer named desktop and
     * returns the response body; verified is true when the user has just passed the device
     * credential check on the phone.
     */
    public native String request(String desktop, String method, String path, String body, boolean verified) throws Exception;

    public native long selfID();

    public native void setSession(String bearer);

    /**
     * Declares no exception, unlike most calls here, and the returned Subscription is the handle
     * whose close stops the stream.
     */
    public native Subscription subscribe(String desktop, EventListener l);

    public native String usage() throws Exception;
}
