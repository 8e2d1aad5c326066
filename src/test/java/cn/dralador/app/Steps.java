package cn.dralador.app;

import cn.dralador.stubs.Computer;
import cn.dralador.stubs.Phone;
import cn.dralador.stubs.World;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** The steps most tests start from, taken on the app's own screens. */
final class Steps {
  // PairActivity's own labels, copied as its source writes them.
  static final String MANUAL = "\u626b\u4e0d\u4e86\uff1f\u624b\u52a8\u8f93\u5165\u914d\u5bf9\u7801";
  static final String CONNECT = "\u8fde\u63a5";
  static final String TO_TASKS = "\u53bb\u6d3e\u4e2a\u4efb\u52a1";
  static final String USER = "用户名（6–29 位，字母或数字开头）";
  static final String PASSWORD = "密码（至少 8 位）";
  static final String AGAIN = "再输一次密码";

  private Steps() {}

  /**
   * Starts the app as in a new process: Robolectric keeps one class loader for all tests, so the
   * lock's process-wide state is set back to what a new process has.
   */
  static Phone start() {
    ReflectionHelpers.setStaticField(BaseActivity.class, "started", 0);
    ReflectionHelpers.setStaticField(BaseActivity.class, "unlocked", false);
    ReflectionHelpers.setStaticField(BaseActivity.class, "backgroundSince", -1L);
    return Phone.start();
  }

  /** A first run: consent, then a new account. */
  static Phone signedUp(String username) {
    Phone phone = start().tap("同意").tap("创建账号");
    return phone.type(USER, username).type(PASSWORD, "password1").type(AGAIN, "password1").tap("创建并继续");
  }

  /** Makes the device lock secure; back from the background the app asks for the credential. */
  static Phone locked(Phone phone) {
    return phone.secure(true).home().pass(31).open().credential(true);
  }

  /** What the computer holds for a session, read through its own API. */
  static JSONObject transcript(Computer computer, String session) {
    try {
      return new JSONObject(computer.handle("GET", "/v1/sessions/" + session + "?limit=80", "", false));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The newest tool item the computer recorded for a session. */
  static JSONObject lastTool(Computer computer, String session) throws Exception {
    JSONArray items = transcript(computer, session).getJSONArray("items");
    for (int i = items.length() - 1; i >= 0; i--) {
      if ("tool".equals(items.getJSONObject(i).optString("kind"))) return items.getJSONObject(i);
    }
    throw new AssertionError("no tool item");
  }

  /** Starts a task from the 任务 tab; the phone is left on its session page. */
  static String dispatched(Phone phone, Computer computer, String text) {
    phone.tap("任务").type("让电脑做点什么…", text).tap("派活");
    return computer.newestSession();
  }

  /** Pairs a waiting computer by its code from the 电脑 tab, and goes back to the tabs. */
  static Computer paired(Phone phone, String name) {
    Computer computer = World.get().startComputer(name, "darwin");
    phone.tap("电脑").tap("连接电脑").camera(false).tap(MANUAL)
        .type("xxxx-xxxx", computer.code()).tap(CONNECT).tap(TO_TASKS);
    return computer;
  }
}
