package cn.dralador.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import cn.dralador.dmusecore.Vault;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals secrets with AES-GCM under a key that lives in the Android Keystore. Sealed bytes are the
 * 12-byte IV followed by the ciphertext and its tag.
 */
final class KeystoreVault implements Vault {
  private static final String STORE = "AndroidKeyStore";
  private static final String ALIAS = "dralador.vault";
  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;

  @Override public byte[] seal(byte[] pt) throws Exception {
    Cipher cipher = Cipher.getInstance(CIPHER);
    // The cipher picks a fresh random IV for every seal.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] iv = cipher.getIV();
    if (iv == null || iv.length != IV_BYTES) throw new IllegalStateException("unexpected GCM IV");
    byte[] body = cipher.doFinal(pt);
    byte[] out = Arrays.copyOf(iv, IV_BYTES + body.length);
    System.arraycopy(body, 0, out, IV_BYTES, body.length);
    return out;
  }

  @Override public byte[] open(byte[] ct) throws Exception {
    if (ct == null || ct.length < IV_BYTES) throw new IllegalArgumentException("sealed data too short");
    Cipher cipher = Cipher.getInstance(CIPHER);
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, ct, 0, IV_BYTES));
    return cipher.doFinal(ct, IV_BYTES, ct.length - IV_BYTES);
  }

  /** The stored key, made on first use. Synchronized so two threads never make two keys. */
  private static synchronized SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance(STORE);
    store.load(null);
    Key existing = store.getKey(ALIAS, null);
    if (existing instanceof SecretKey) return (SecretKey) existing;
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }
}
