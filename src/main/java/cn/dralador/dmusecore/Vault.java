package cn.dralador.dmusecore;

// Vault seals and opens device secrets on behalf of the Go core.
public interface Vault {
  /**
   * Both methods are called from the Go core, and an exception thrown here is reported back to the
   * core.
   */
  byte[] seal(byte[] pt) throws Exception;
  byte[] open(byte[] ct) throws Exception;
}
