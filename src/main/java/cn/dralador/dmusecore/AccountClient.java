/*
 * Java handle to a Go account client created from an API URL and token, either by the public
 * constructor or by Dmusecore.newAccountClient. Each native method forwards to that Go object and
 * returns a string result or throws Exception. The refnum names the object, and Seq keeps it alive
 * while this proxy is reachable.
 */
package cn.dralador.dmusecore;

import go.Seq;

import java.util.Arrays;

/**
 * AccountClient is the account side of the bridge.
 */
public final class AccountClient implements Seq.Proxy {
    static { Dmusecore.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    public AccountClient(String apiURL, String token) {
        // __NewAccountClient returns the refnum, and trackGoRef must follow so the Go object is
        // kept for the life of this proxy. Unlike the Dmusecore factory, this constructor declares
        // no exception.
        this.refnum = __NewAccountClient(apiURL, token);
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps a refnum that Go already owns, for example one returned by Dmusecore.newAccountClient.
     */
    AccountClient(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof AccountClient)) {
            return false;
        }
        AccountClient that = (AccountClient)o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AccountClient").append("{");
        return b.append("}").toString();
    }

    private static native int __NewAccountClient(String apiURL, String token);

    public native String confirmPasswordReset(String email, String code, String password) throws Exception;

    public native String profile() throws Exception;

    public native String requestPasswordReset(String email, String channel) throws Exception;

    public native String sendEmail(String email) throws Exception;

    public native String verifyEmail(String code) throws Exception;
}
