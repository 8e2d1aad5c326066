// Stands in for the Go-side state of one dmusecore.Client (what the native library keeps behind the
// client's refnum): the server address, the state folder, the device name, the app's Vault, this
// phone's node key (kept sealed by the Vault in the state folder, so the phone keeps one identity
// across starts) and the current sign-in session. Its calls go to the World, which plays the
// account server and the computers.
package cn.dralador.stubs;

import cn.dralador.dmusecore.EventListener;
import cn.dralador.dmusecore.Vault;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Core {
  /** The file in the state folder that holds the node key sealed by the Vault. */
  static final String NODE_KEY_FILE = "node-key.sealed";

  private static final Map<Integer, Core> byRefnum = new ConcurrentHashMap<>();

  final int refnum;
  final String apiURL;
  final File stateDir;
  final String deviceName;
  final String appName;
  final Vault vault;
  /** This phone's identity on the network, as text. */
  final String nodeKey;
  private volatile String session;

  private Core(int refnum, String apiURL, String stateDir, String deviceName, String appName, Vault vault) {
    this.refnum = refnum;
    this.apiURL = apiURL;
    this.stateDir = new File(stateDir == null ? "." : stateDir);
    this.deviceName = deviceName;
    this.appName = appName;
    this.vault = vault;
    this.nodeKey = loadNodeKey();
  }

  static int create(String apiURL, String stateDir, String deviceName, String appName, Vault vault) {
    World.get(); // the device keystore must be in place before the Vault is used
    int refnum = World.nextRefnum();
    byRefnum.put(refnum, new Core(refnum, apiURL, stateDir, deviceName, appName, vault));
    return refnum;
  }

  /** The client's state, or null once it is closed. */
  static Core find(int refnum) {
    return byRefnum.get(refnum);
  }

  static Core of(int refnum) {
    Core core = byRefnum.get(refnum);
    if (core == null) throw new IllegalStateException("the Go-side client " + refnum + " is closed");
    return core;
  }

  /** Releases the Go-side client: its subscriptions end and later calls fail. */
  void close() {
    byRefnum.remove(refnum);
    World.get().closeSubscriptions(this);
  }

  static List<Core> all() {
    return new ArrayList<>(byRefnum.values());
  }

  /** Opens the sealed node key from the state folder, or makes one and seals it on the first run. */
  private String loadNodeKey() {
    File file = new File(stateDir, NODE_KEY_FILE);
    if (file.isFile()) {
      try {
        return hex(vault.open(Files.readAllBytes(file.toPath())));
      } catch (Exception err) {
        System.err.println("[core] cannot open the sealed node key, making a new one: " + err);
      }
    }
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    try {
      byte[] sealed = vault.seal(key);
      stateDir.mkdirs();
      Files.write(file.toPath(), sealed);
    } catch (Exception err) {
      System.err.println("[core] cannot seal the node key, this identity lasts only this run: " + err);
    }
    return hex(key);
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder("nodekey:");
    for (byte b : bytes) out.append(String.format("%02x", b));
    return out.toString();
  }

  String session() {
    return session;
  }

  void setSession(String token) {
    session = token == null || token.isEmpty() ? null : token;
  }

  private static World world() {
    return World.get();
  }

  void connect() throws Exception { world().connect(this); }

  void networkChanged() { world().readInterfaces(); }

  String register(String username, String password) throws Exception { return world().register(this, username, password); }

  String login(String username, String password) throws Exception { return world().login(this, username, password); }

  void logout() { world().logout(this); }

  void deleteAccount(String password) throws Exception { world().deleteAccount(this, password); }

  long selfID() { return world().selfID(this); }

  String desktops() { return world().desktops(this); }

  String usage() throws Exception { return world().usage(this); }

  void removeDevice(long id) throws Exception { world().removeDevice(this, id); }

  String describeInvite(String url) throws Exception { return world().describeInvite(this, url); }

  String pairWithCode(String code) throws Exception { return world().pairWithCode(this, code); }

  String pairWithInvite(String url) throws Exception { return world().pairWithInvite(this, url); }

  String pathJSON(String name) { return world().pathJSON(this, name); }

  int subscribe(String desktop, EventListener listener) { return world().subscribe(this, desktop, listener); }

  String request(String desktop, String method, String path, String body, boolean verified) throws Exception {
    return world().request(this, desktop, method, path, body, verified);
  }

  long download(String desktop, String session, String path, String target) throws Exception {
    return world().download(this, desktop, session, path, target);
  }
}
