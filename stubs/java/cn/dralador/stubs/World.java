// Stands in for the other programs the Go core talks to: the account server (accounts, sign-in
// sessions, the devices of an account with their limit, relay usage and plans, pairing codes and
// invites) and the computers that run the desktop program (see Computer). Everything lives in this
// process. One lock (the World object) guards all of it; listeners are called after the lock is
// released, on the thread that made the change.
package cn.dralador.stubs;

import cn.dralador.celiumcore.AndroidNetworkProvider;
import cn.dralador.dmusecore.EventListener;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class World {
  static final int DEVICE_LIMIT = 6;
  static final long GB = 1L << 30;

  static final String SIGNED_OUT = "signed-out: 登录已失效，请重新登录";
  static final String BAD_CODE = "bad-code: 配对码不对或已过期";

  private static World current;
  /** Set by the app at start (Celiumcore.setAndroidNetworkProvider); kept across reset(). */
  private static volatile AndroidNetworkProvider networks;
  /** Reference numbers of Go-side objects (clients, subscriptions), unique in the process. */
  private static final AtomicInteger refnums = new AtomicInteger(1000);
  private static final ThreadLocal<List<Runnable>> outbox = ThreadLocal.withInitial(ArrayList::new);

  final SecureRandom random = new SecureRandom();
  private final Map<String, Account> accounts = new LinkedHashMap<>();
  /** Names of deleted accounts: kept so nobody else can take them. */
  private final Set<String> reserved = new HashSet<>();
  private final Map<String, Token> tokens = new HashMap<>();
  private final Map<String, Computer> computers = new LinkedHashMap<>();
  private final Map<Integer, Sub> subs = new LinkedHashMap<>();
  private long nextDevice = 101;
  private String interfaces;

  private World() {}

  /** This process's world (created on first use). */
  public static synchronized World get() {
    if (current == null) {
      install();
      current = new World();
    }
    return current;
  }

  /** A fresh world: no accounts, no computers (the phone's own state folder is the app's). */
  public static synchronized void reset() {
    current = null;
  }

  /** Makes sure the device keystore and the ad feed are installed (once per JVM). */
  static void install() {
    AndroidKeyStoreStandIn.install();
    AdFeed.install();
  }

  static int nextRefnum() {
    return refnums.incrementAndGet();
  }

  static void setNetworks(AndroidNetworkProvider provider) {
    networks = provider;
  }

  static long now() {
    try {
      return org.robolectric.shadows.ShadowSystem.currentTimeMillis();
    } catch (Throwable outsideRobolectric) {
      return System.currentTimeMillis();
    }
  }

  // ---- Java API for the phone host and tests --------------------------------------------------

  /** A computer waiting to pair ("darwin", "win32", "linux"); an existing one comes back online. */
  public Computer startComputer(String name, String platform) {
    if (name == null || name.trim().isEmpty()) throw new IllegalArgumentException("a computer needs a name");
    synchronized (this) {
      Computer known = computers.get(name);
      if (known != null) {
        known.setOnline(true);
        return known;
      }
      Computer computer = new Computer(this, name, platform == null ? "" : platform);
      computers.put(name, computer);
      return computer;
    }
  }

  /** The computer with this name, or null. */
  public synchronized Computer computer(String name) {
    return computers.get(name);
  }

  public synchronized List<Computer> computers() {
    return new ArrayList<>(computers.values());
  }

  /** Sets the relay bytes the account has used this month. */
  public synchronized void setRelayUsed(String username, long bytes) {
    account(username).relayUsed = Math.max(0, bytes);
  }

  /** "free", "standard" or "premium". Only tests make an account paid. */
  public synchronized void setPlan(String username, String plan) {
    if (!"free".equals(plan) && !"standard".equals(plan) && !"premium".equals(plan))
      throw new IllegalArgumentException("unknown plan " + plan);
    account(username).plan = plan;
  }

  /** The last getInterfacesJSON() the core read, or null if it never read one. */
  public synchronized String interfacesJSON() {
    return interfaces;
  }

  private Account account(String username) {
    Account account = accounts.get(username == null ? "" : username.trim().toLowerCase(Locale.ROOT));
    if (account == null) throw new IllegalArgumentException("no account " + username);
    return account;
  }

  // ---- The account server, as the core reaches it ---------------------------------------------

  String register(Core core, String username, String password) throws Exception {
    String name = username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    synchronized (this) {
      if (name.length() < 6 || name.length() > 29) throw new Exception("bad-username: 用户名需要 6–29 位");
      if (!name.matches("[a-z0-9][a-z0-9_.-]*"))
        throw new Exception("bad-username: 用户名只能用字母、数字、点、下划线或连字符，并以字母或数字开头");
      if (password == null || password.length() < 8) throw new Exception("weak-password: 密码至少 8 位");
      if (accounts.containsKey(name) || reserved.contains(name)) throw new Exception("username-taken: 用户名已被占用");
      accounts.put(name, new Account(name, password));
      return issue(core, name);
    }
  }

  String login(Core core, String username, String password) throws Exception {
    String name = username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    synchronized (this) {
      Account account = accounts.get(name);
      if (account == null || !account.password.equals(password)) throw new Exception("wrong-password: 用户名或密码不对");
      return issue(core, name);
    }
  }

  private String issue(Core core, String username) {
    byte[] raw = new byte[24];
    random.nextBytes(raw);
    StringBuilder token = new StringBuilder("tok_");
    for (byte b : raw) token.append(String.format("%02x", b));
    tokens.put(token.toString(), new Token(username, core.nodeKey));
    core.setSession(token.toString());
    return token.toString();
  }

  synchronized void logout(Core core) {
    String token = core.session();
    if (token != null) tokens.remove(token);
    core.setSession(null);
  }

  synchronized void deleteAccount(Core core, String password) throws Exception {
    Account account = session(core);
    if (!account.password.equals(password)) throw new Exception("wrong-password: 密码不对");
    accounts.remove(account.name);
    reserved.add(account.name);
    tokens.values().removeIf(t -> t.username.equals(account.name));
    for (Computer computer : computers.values()) {
      if (account.name.equals(computer.account)) computer.unpair();
    }
    core.setSession(null);
  }

  /** The account of the core's session, or signed-out. */
  private Account session(Core core) throws Exception {
    Account account = sessionOrNull(core);
    if (account == null) throw new Exception(SIGNED_OUT);
    return account;
  }

  private Account sessionOrNull(Core core) {
    String token = core.session();
    Token t = token == null ? null : tokens.get(token);
    return t == null ? null : accounts.get(t.username);
  }

  /** Checks the session, then reads the phone's network interfaces, then joins the account. */
  void connect(Core core) throws Exception {
    synchronized (this) {
      session(core);
    }
    readInterfaces();
    synchronized (this) {
      join(core, session(core));
    }
  }

  /** Reads the interfaces from the app's network provider, as the core does on a network change. */
  void readInterfaces() {
    AndroidNetworkProvider provider = networks;
    if (provider == null) return;
    String json = provider.getInterfacesJSON();
    synchronized (this) {
      interfaces = json;
    }
  }

  /** Registers this phone (by its node key) as a device of the account, once. */
  private Phone join(Core core, Account account) throws Exception {
    Phone phone = phoneOf(core, account);
    if (phone != null) {
      if (!phone.name.equals(core.deviceName)) phone.name = core.deviceName;
      return phone;
    }
    if (deviceCount(account) >= DEVICE_LIMIT)
      throw new Exception("device-limit: 设备已达上限（" + DEVICE_LIMIT + " 台），请先在「我的」里移除不用的设备");
    phone = new Phone(nextDevice++, core.deviceName, core.nodeKey);
    account.phones.add(phone);
    return phone;
  }

  private static Phone phoneOf(Core core, Account account) {
    for (Phone phone : account.phones) if (phone.nodeKey.equals(core.nodeKey)) return phone;
    return null;
  }

  private int deviceCount(Account account) {
    return account.phones.size() + desktopsOf(account).size();
  }

  private List<Computer> desktopsOf(Account account) {
    List<Computer> list = new ArrayList<>();
    for (Computer computer : computers.values()) if (account.name.equals(computer.account)) list.add(computer);
    list.sort((a, b) -> Long.compare(a.deviceId, b.deviceId));
    return list;
  }

  synchronized long selfID(Core core) {
    Account account = sessionOrNull(core);
    Phone phone = account == null ? null : phoneOf(core, account);
    return phone == null ? 0 : phone.id;
  }

  /** A phone is online while a client with its node key holds a valid session of the account. */
  private boolean phoneOnline(Phone phone, Account account) {
    for (Core core : Core.all()) {
      if (core.nodeKey.equals(phone.nodeKey) && sessionOrNull(core) == account) return true;
    }
    return false;
  }

  synchronized String desktops(Core core) {
    Account account = sessionOrNull(core);
    JSONArray list = new JSONArray();
    if (account == null) return list.toString();
    for (Computer computer : desktopsOf(account)) {
      list.put(obj("id", computer.deviceId, "name", computer.name(), "online", computer.onlineLocked(),
          "platform", computer.platform()));
    }
    return list.toString();
  }

  synchronized String usage(Core core) throws Exception {
    Account account = session(core);
    List<Object[]> rows = new ArrayList<>();
    for (Phone phone : account.phones)
      rows.add(new Object[] {phone.id, phone.name, "phone", phoneOnline(phone, account)});
    for (Computer computer : desktopsOf(account))
      rows.add(new Object[] {computer.deviceId, computer.name(), "desktop", computer.onlineLocked()});
    rows.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
    JSONArray devices = new JSONArray();
    for (Object[] row : rows) devices.put(obj("id", row[0], "name", row[1], "role", row[2], "online", row[3]));
    long limit = account.relayLimit();
    long used = account.relayUsed;
    String api = core.apiURL == null ? "" : core.apiURL.replaceAll("/+$", "");
    JSONObject relay = obj("used", used, "limit", limit, "remaining", Math.max(0, limit - used),
        "warning", used * 10 >= limit * 8, "exceeded", used >= limit, "plan", account.plan,
        "upgradeURL", api + "/billing");
    return obj("devices", devices, "limit", DEVICE_LIMIT, "relay", relay).toString();
  }

  synchronized void removeDevice(Core core, long id) throws Exception {
    Account account = session(core);
    for (Computer computer : desktopsOf(account)) {
      if (computer.deviceId == id) {
        computer.unpair();
        return;
      }
    }
    for (Phone phone : account.phones) {
      if (phone.id == id) {
        account.phones.remove(phone);
        // The removed phone drops off the network: its sign-ins end.
        tokens.values().removeIf(t -> t.username.equals(account.name) && t.nodeKey.equals(phone.nodeKey));
        return;
      }
    }
    throw new Exception("not-found: 没有这台设备");
  }

  synchronized String describeInvite(Core core, String url) throws Exception {
    Account account = session(core);
    Computer computer = byInvite(url);
    if (computer == null || (computer.account != null && !computer.account.equals(account.name)))
      throw new Exception(BAD_CODE);
    return obj("desktop", computer.name(), "kind", account.name.equals(computer.account) ? "phone" : "desktop")
        .toString();
  }

  private Computer byInvite(String url) {
    String wanted = url == null ? "" : url.trim();
    for (Computer computer : computers.values()) if (computer.invite().equals(wanted)) return computer;
    return null;
  }

  synchronized String pairWithCode(Core core, String code) throws Exception {
    Account account = session(core);
    String wanted = normalCode(code);
    Computer found = null;
    for (Computer computer : computers.values()) {
      if (!wanted.isEmpty() && normalCode(computer.code()).equals(wanted)) found = computer;
    }
    return pair(core, account, found);
  }

  synchronized String pairWithInvite(Core core, String url) throws Exception {
    return pair(core, session(core), byInvite(url));
  }

  static String normalCode(String code) {
    return code == null ? "" : code.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
  }

  /** A computer waiting to pair joins the account; one already in it just lets this phone in. */
  private String pair(Core core, Account account, Computer computer) throws Exception {
    if (computer == null || (computer.account != null && !computer.account.equals(account.name)))
      throw new Exception(BAD_CODE);
    join(core, account);
    if (!computer.onlineLocked()) throw new Exception("offline: 连不上电脑「" + computer.name() + "」");
    if (computer.account == null) {
      if (deviceCount(account) >= DEVICE_LIMIT)
        throw new Exception("device-limit: 设备已达上限（" + DEVICE_LIMIT + " 台），请先在「我的」里移除不用的设备");
      computer.account = account.name;
      computer.deviceId = nextDevice++;
    }
    return computer.name();
  }

  synchronized String pathJSON(Core core, String name) {
    Account account = sessionOrNull(core);
    Computer computer = computers.get(name);
    String path = account != null && computer != null && account.name.equals(computer.account)
        && computer.onlineLocked() ? computer.pathLocked() : "";
    return obj("path", path).toString();
  }

  /** The computer named desktop in the session's account, reachable; counts nothing yet. */
  private Computer reach(Core core, Account account, String desktop) throws Exception {
    join(core, account);
    Computer computer = computers.get(desktop);
    if (computer == null || !account.name.equals(computer.account))
      throw new Exception("not-found: 没有找到电脑「" + desktop + "」");
    if (!computer.onlineLocked()) throw new Exception("offline: 连不上电脑「" + desktop + "」");
    return computer;
  }

  /** One request's way to a computer: through the relay when its path is "derp", counted there. */
  private final class Trip {
    final Account account;
    final Computer computer;
    final boolean relayed;

    Trip(Core core, String desktop) throws Exception {
      synchronized (World.this) {
        account = session(core);
        computer = reach(core, account, desktop);
        relayed = "derp".equals(computer.pathLocked());
        if (relayed && account.relayUsed >= account.relayLimit())
          throw new Exception("relay-exceeded: 本月中转流量已用完");
      }
    }

    void count(long bytes) {
      if (!relayed) return;
      synchronized (World.this) {
        account.relayUsed += bytes;
      }
    }
  }

  String request(Core core, String desktop, String method, String path, String body, boolean verified)
      throws Exception {
    Trip trip = new Trip(core, desktop);
    trip.count(bytes(method) + bytes(path) + bytes(body));
    String response = trip.computer.handle(method, path, body, verified);
    trip.count(bytes(response));
    return response;
  }

  long download(Core core, String desktop, String session, String path, String target) throws Exception {
    Trip trip = new Trip(core, desktop);
    byte[] data = trip.computer.fileBytes(session, path);
    trip.count(data.length);
    java.io.File file = new java.io.File(target);
    java.io.File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) parent.mkdirs();
    java.nio.file.Files.write(file.toPath(), data);
    return data.length;
  }

  private static long bytes(String s) {
    return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
  }

  // ---- Events -----------------------------------------------------------------------------------

  synchronized int subscribe(Core core, String desktop, EventListener listener) {
    int refnum = nextRefnum();
    subs.put(refnum, new Sub(core, desktop, listener));
    return refnum;
  }

  synchronized void closeSubscription(int refnum) {
    subs.remove(refnum);
  }

  synchronized void closeSubscriptions(Core core) {
    subs.values().removeIf(sub -> sub.core == core);
  }

  /** Under the lock: queues "session" events for the listeners that follow this computer. */
  void sessionChanged(Computer computer, String sessionId) {
    if (!computer.onlineLocked() || computer.account == null || subs.isEmpty()) return;
    String data = obj("sessionId", sessionId).toString();
    for (Sub sub : subs.values()) {
      Account account = sessionOrNull(sub.core);
      if (!sub.desktop.equals(computer.name()) || account == null || !account.name.equals(computer.account))
        continue;
      EventListener listener = sub.listener;
      outbox.get().add(() -> listener.onEvent("session", data));
    }
  }

  /** Calls the queued listeners once this thread no longer holds the lock. */
  void deliver() {
    if (Thread.holdsLock(this)) return;
    List<Runnable> queued = outbox.get();
    if (queued.isEmpty()) return;
    List<Runnable> run = new ArrayList<>(queued);
    queued.clear();
    for (Runnable r : run) {
      try {
        r.run();
      } catch (RuntimeException err) {
        err.printStackTrace();
      }
    }
  }

  // ---- Helpers ----------------------------------------------------------------------------------

  /** A JSON object from name, value pairs; a null value is written as JSON null. */
  static JSONObject obj(Object... pairs) {
    JSONObject out = new JSONObject();
    try {
      for (int i = 0; i < pairs.length; i += 2) {
        out.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
      }
    } catch (JSONException err) {
      throw new IllegalArgumentException(err);
    }
    return out;
  }

  private static final class Account {
    final String name;
    final String password;
    String plan = "free";
    long relayUsed;
    final List<Phone> phones = new ArrayList<>();

    Account(String name, String password) {
      this.name = name;
      this.password = password;
    }

    long relayLimit() {
      switch (plan) {
        case "standard": return 10 * GB;
        case "premium": return 26 * GB;
        default: return GB;
      }
    }
  }

  private static final class Phone {
    final long id;
    String name;
    final String nodeKey;

    Phone(long id, String name, String nodeKey) {
      this.id = id;
      this.name = name == null || name.isEmpty() ? "手机" : name;
      this.nodeKey = nodeKey;
    }
  }

  private static final class Token {
    final String username;
    final String nodeKey;

    Token(String username, String nodeKey) {
      this.username = username;
      this.nodeKey = nodeKey;
    }
  }

  private static final class Sub {
    final Core core;
    final String desktop;
    final EventListener listener;

    Sub(Core core, String desktop, EventListener listener) {
      this.core = core;
      this.desktop = desktop == null ? "" : desktop;
      this.listener = listener;
    }
  }
}
