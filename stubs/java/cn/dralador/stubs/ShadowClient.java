// Stands in for the native half of cn.dralador.dmusecore.Client (the Go core behind gomobile):
// a Robolectric shadow whose methods are the bodies of the client's native methods. The Go-side
// state of each client is a Core, found by the client's private refnum.
package cn.dralador.stubs;

import cn.dralador.dmusecore.Client;
import cn.dralador.dmusecore.EventListener;
import cn.dralador.dmusecore.Subscription;
import cn.dralador.dmusecore.Vault;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Each native method of the client forwards to the Core stored under the client's private refnum,
 * which is read by reflection. __NewClient creates a Core and returns its refnum, and close skips
 * a refnum with no Core. subscribe wraps the refnum it gets back in a new Subscription, and reset
 * discards the whole World after each test.
 */
@Implements(Client.class)
public class ShadowClient {
  @RealObject private Client real;

  private int refnum() {
    return ReflectionHelpers.getField(real, "refnum");
  }

  private Core core() {
    return Core.of(refnum());
  }

  @Implementation
  protected static int __NewClient(String apiURL, String dataDir, String deviceName, String appName, Vault vault) {
    return Core.create(apiURL, dataDir, deviceName, appName, vault);
  }

  @Implementation
  protected void close() {
    Core core = Core.find(refnum());
    if (core != null) core.close();
  }

  @Implementation
  protected void connect() throws Exception {
    core().connect();
  }

  @Implementation
  protected void deleteAccount(String password) throws Exception {
    core().deleteAccount(password);
  }

  @Implementation
  protected String describeInvite(String url) throws Exception {
    return core().describeInvite(url);
  }

  @Implementation
  protected String desktops() {
    return core().desktops();
  }

  @Implementation
  protected long download(String desktop, String session, String path, String target) throws Exception {
    return core().download(desktop, session, path, target);
  }

  @Implementation
  protected String login(String username, String password) throws Exception {
    return core().login(username, password);
  }

  @Implementation
  protected void logout() throws Exception {
    core().logout();
  }

  @Implementation
  protected void networkChanged() {
    core().networkChanged();
  }

  @Implementation
  protected String pairWithCode(String code) throws Exception {
    return core().pairWithCode(code);
  }

  @Implementation
  protected String pairWithInvite(String url) throws Exception {
    return core().pairWithInvite(url);
  }

  @Implementation
  protected String pathJSON(String desktop) {
    return core().pathJSON(desktop);
  }

  @Implementation
  protected String register(String username, String password) throws Exception {
    return core().register(username, password);
  }

  @Implementation
  protected void removeDevice(long id) throws Exception {
    core().removeDevice(id);
  }

  @Implementation
  protected String request(String desktop, String method, String path, String body, boolean verified) throws Exception {
    return core().request(desktop, method, path, body, verified);
  }

  @Implementation
  protected long selfID() {
    return core().selfID();
  }

  @Implementation
  protected void setSession(String token) {
    core().setSession(token);
  }

  @Implementation
  protected Subscription subscribe(String desktop, EventListener listener) {
    int refnum = core().subscribe(desktop, listener);
    return ReflectionHelpers.callConstructor(Subscription.class, ClassParameter.from(int.class, refnum));
  }

  @Implementation
  protected String usage() throws Exception {
    return core().usage();
  }

  /** After each test: a fresh world. */
  @Resetter
  public static void reset() {
    World.reset();
  }
}
