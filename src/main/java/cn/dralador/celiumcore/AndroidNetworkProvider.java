package cn.dralador.celiumcore;

/** Network information supplied to the Go core by the Android side. */
public interface AndroidNetworkProvider {
    /**
     * The Go core calls these methods back and gets results as JSON strings or raw bytes.
     */
    String getInterfacesJSON();

    byte[] rawDNSQuery(byte[] query);

    String resolveHostJSON(String host);
}
