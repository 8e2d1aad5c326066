// Stands in for Android's "AndroidKeyStore" (the device keystore), which Robolectric does not
// have: a JCA provider under that name with a KeyStore that keeps secret keys in memory (for the
// whole process, so keys outlive an app restart within one run) and an AES KeyGenerator that takes
// a KeyGenParameterSpec and stores the key it makes under the spec's alias.
package cn.dralador.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final long serialVersionUID = 1L;
  public static final String NAME = "AndroidKeyStore";

  /** alias -> key, shared by every KeyStore instance of this provider. */
  private static final Map<String, Stored> keys = Collections.synchronizedMap(new LinkedHashMap<>());

  public AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
    putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
    putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
  }

  /** Adds the provider once per JVM (a provider from an earlier sandbox stays in place). */
  static synchronized void install() {
    if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
  }

  private static final class Stored {
    final SecretKey key;
    final Date created;

    Stored(SecretKey key) {
      this.key = key;
      this.created = new Date();
    }
  }

  /** The KeyStore: secret keys by alias, no password, nothing to load or store. */
  public static final class Store extends KeyStoreSpi {
    public Store() {}

    /**
     * Returns a plain SecretKeySpec whose raw bytes getEncoded exposes, whereas a key from the
     * real Android Keystore keeps its material inside the keystore and getEncoded gives null.
     */
    @Override public Key engineGetKey(String alias, char[] password) {
      Stored stored = keys.get(alias);
      return stored == null ? null : stored.key;
    }

    /**
     * Always null in this stub, unlike the Android Keystore, which also holds key pairs and
     * returns their certificate chains; this store keeps only secret keys.
     */
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

    @Override public Certificate engineGetCertificate(String alias) { return null; }

    @Override public Date engineGetCreationDate(String alias) {
      Stored stored = keys.get(alias);
      return stored == null ? null : new Date(stored.created.getTime());
    }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws java.security.KeyStoreException {
      if (!(key instanceof SecretKey)) throw new java.security.KeyStoreException("only secret keys are kept here");
      keys.put(alias, new Stored((SecretKey) key));
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws java.security.KeyStoreException {
      throw new java.security.KeyStoreException("encoded keys are not supported");
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert)
        throws java.security.KeyStoreException {
      throw new java.security.KeyStoreException("certificates are not supported");
    }

    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }

    @Override public Enumeration<String> engineAliases() {
      synchronized (keys) {
        return Collections.enumeration(new ArrayList<>(keys.keySet()));
      }
    }

    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }

    @Override public int engineSize() { return keys.size(); }

    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }

    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override public void engineStore(OutputStream stream, char[] password) {}

    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public void engineLoad(KeyStore.LoadStoreParameter param) {}

    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
        throws UnrecoverableEntryException {
      Stored stored = keys.get(alias);
      return stored == null ? null : new KeyStore.SecretKeyEntry(stored.key);
    }

    @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
        throws java.security.KeyStoreException {
      if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new java.security.KeyStoreException("only secret keys are kept here");
      keys.put(alias, new Stored(((KeyStore.SecretKeyEntry) entry).getSecretKey()));
    }

    @Override public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
      return keys.containsKey(alias) && entryClass.isAssignableFrom(KeyStore.SecretKeyEntry.class);
    }
  }

  /** AES keys made inside the keystore: the KeyGenParameterSpec names the alias and the size. */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;
    private SecureRandom random = new SecureRandom();

    public AesGenerator() {}

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      // Read by name: the spec may come from another Robolectric sandbox's copy of the class.
      if (params == null || !"android.security.keystore.KeyGenParameterSpec".equals(params.getClass().getName()))
        throw new InvalidAlgorithmParameterException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
      try {
        // Only the alias and the size are read from the spec. The purposes, block modes, paddings
        // and user-authentication rules that the Android Keystore enforces on a key are ignored
        // here.
        alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
        int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
        bits = size > 0 ? size : 256;
      } catch (ReflectiveOperationException err) {
        throw new InvalidAlgorithmParameterException(err);
      }
      if (bits != 128 && bits != 192 && bits != 256) throw new InvalidAlgorithmParameterException("AES key size " + bits);
      if (random != null) this.random = random;
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
    }

    @Override protected void engineInit(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
    }

    @Override protected SecretKey engineGenerateKey() {
      if (alias == null) throw new IllegalStateException("not initialised with a KeyGenParameterSpec");
      byte[] raw = new byte[bits / 8];
      random.nextBytes(raw);
      SecretKey key = new SecretKeySpec(raw, "AES");
      keys.put(alias, new Stored(key));
      return key;
    }
  }
}
