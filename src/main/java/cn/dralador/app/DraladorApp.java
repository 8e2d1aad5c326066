package cn.dralador.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import cn.dralador.celiumcore.Celiumcore;
import cn.dralador.dmusecore.Client;
import cn.dralador.dmusecore.Vault;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The process-wide state: saved preferences, the one core Client, the signed-in user and the
 * current computer, and run() for work that must stay off the main thread.
 */
public final class DraladorApp extends Application {
  private static final String USERNAME = "username";
  private static final String TOKEN = "token";
  private static final String DESKTOP = "desktop";
  private static DraladorApp instance;

  SharedPreferences prefs;
  final Handler main = new Handler(Looper.getMainLooper());
  final DecisionTracker decisions = new DecisionTracker();
  private final Vault vault = new KeystoreVault();
  private AndroidNetworks networks;
  private Client client;

  /** The result of run(): both calls arrive on the main thread. */
  interface Done<T> {
    void ok(T v);

    default void fail(CoreError e) { Ui.toast(e.message); }
  }

  static DraladorApp get() { return instance; }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    prefs = getSharedPreferences("dralador", MODE_PRIVATE);
    networks = new AndroidNetworks(this);
    Celiumcore.setAndroidNetworkProvider(networks);
  }

  /** Runs work on its own "dralador-run" thread; any exception reaches fail as a CoreError. */
  <T> void run(Callable<T> work, Done<T> done) {
    new Thread(() -> {
      try {
        T value = work.call();
        main.post(() -> done.ok(value));
      } catch (Exception e) {
        CoreError error = CoreError.of(e);
        main.post(() -> done.fail(error));
      }
    }, "dralador-run").start();
  }

  /** The one Client, made on first use and given the saved session. */
  synchronized Client client() {
    if (client == null) {
      File state = coreDir();
      state.mkdirs();
      client = new Client(BuildConfig.DRALADOR_SERVER, state.getAbsolutePath(), Build.MODEL, "dralador", vault);
      networks.setClient(client);
      String token = token();
      if (token != null) client.setSession(token);
    }
    return client;
  }

  /** Signed in means a user and a sealed token are saved; the token is not opened here. */
  boolean signedIn() { return prefs.contains(USERNAME) && prefs.contains(TOKEN); }

  String username() { return prefs.getString(USERNAME, null); }

  /** The token is kept only sealed by the Vault, Base64 in prefs. */
  void saveSession(String username, String token) {
    String sealed;
    try {
      sealed = Base64.encodeToString(vault.seal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    } catch (Exception e) {
      throw new IllegalStateException("无法加密保存登录凭证", e);
    }
    prefs.edit().putString(USERNAME, username).putString(TOKEN, sealed).apply();
    client().setSession(token);
  }

  /** Logout: forgets user and token, and every decision still in flight. */
  void clearSession() {
    decisions.reset();
    prefs.edit().remove(USERNAME).remove(TOKEN).apply();
    synchronized (this) {
      // A client not made yet has no session to drop.
      if (client != null) client.setSession("");
    }
  }

  /** Account deleted: also the current computer, downloads and the core's state; a fresh client follows. */
  void wipe() {
    clearSession();
    prefs.edit().remove(DESKTOP).apply();
    synchronized (this) {
      if (client != null) {
        networks.setClient(null);
        client.close();
        client = null;
      }
    }
    delete(FilesProvider.dir(this));
    delete(coreDir());
  }

  String currentDesktop() { return prefs.getString(DESKTOP, null); }

  void setCurrentDesktop(String name) {
    if (name == null) prefs.edit().remove(DESKTOP).apply();
    else prefs.edit().putString(DESKTOP, name).apply();
  }

  /** The "relay" object of the account's usage, or null when it has none. */
  JSONObject relayUsage(boolean connect) throws Exception {
    if (connect) client().connect();
    return new JSONObject(client().usage()).optJSONObject("relay");
  }

  /** 512 B, 1.5 KB, 3.2 MB, 1.0 GB: 1024 steps, one decimal above bytes. */
  static String bytes(long n) {
    if (n < 1024) return n + " B";
    String[] units = {"KB", "MB", "GB"};
    double value = n / 1024.0;
    int unit = 0;
    // 1023.96 KB would print as "1024.0 KB", so it moves up a unit instead.
    while (value >= 1023.95 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
  }

  private File coreDir() { return new File(getFilesDir(), "core"); }

  /** The token opened by the Vault, or null when none is saved or it cannot be opened. */
  private String token() {
    String sealed = prefs.getString(TOKEN, null);
    if (sealed == null) return null;
    try {
      return new String(vault.open(Base64.decode(sealed, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // A lost keystore key leaves the client without a session; the server then says signed-out.
      return null;
    }
  }

  /** Deletes a folder and its contents; a symbolic link is removed, never followed. */
  private static void delete(File file) {
    File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
    if (children != null) for (File child : children) delete(child);
    file.delete();
  }
}
