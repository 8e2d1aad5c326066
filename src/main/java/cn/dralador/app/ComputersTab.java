/*
 * Lists the paired computers, each with its online state and connection path, and lets the user
 * pick the current one. The view is built once in the constructor. refresh() fetches the list and
 * each online computer's path on a worker thread through DraladorApp.run, then render() rebuilds
 * the cards on the main thread. shown holds the last list, so a tap on a card can save the choice,
 * call activity.desktopChanged() and redraw the current mark without another fetch.
 */
package cn.dralador.app;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** “电脑” tab: the paired computers, their state and path, and which one is current. */
final class ComputersTab implements MainActivity.Tab {
  private final MainActivity activity;
  private final View root;
  private final LinearLayout list;
  /** The last list read, so choosing a computer redraws without asking the core again. */
  private JSONArray shown = new JSONArray();

  ComputersTab(MainActivity activity) {
    this.activity = activity;
    LinearLayout body = Ui.vbox(activity);
    int pad = Ui.dp(activity, 16);
    body.setPadding(pad, pad, pad, pad);
    body.addView(Ui.title(activity, "电脑"));
    list = Ui.vbox(activity);
    body.addView(list, Ui.match());
    TextView pair = Ui.primary(activity, "连接电脑");
    pair.setOnClickListener(v -> activity.startActivity(new Intent(activity, PairActivity.class)));
    body.addView(pair, Ui.top(activity, 20));
    root = Ui.scroll(activity, body);
  }

  @Override public View view() { return root; }

  @Override public void refresh() {
    DraladorApp app = DraladorApp.get();
    // The lambda runs on a "dralador-run" thread and ok() arrives on the main thread. A failure
    // goes to Done's default fail, which toasts the CoreError message and leaves the previous
    // cards in place.
    app.run(() -> {
      JSONArray desktops = MainActivity.array(app.client().desktops());
      for (int i = 0; i < desktops.length(); i++) {
        JSONObject d = desktops.getJSONObject(i);
        // Only an online computer has a path. A path that cannot be read shows as 连接中.
        if (!d.optBoolean("online")) continue;
        // The empty catch keeps one computer's failed path lookup from failing the whole refresh.
        // Its "path" stays unset, so row() reads "".
        try {
          d.put("path", new JSONObject(app.client().pathJSON(d.getString("name"))).optString("path"));
        } catch (Exception ignored) {
        }
      }
      return desktops;
    }, new DraladorApp.Done<JSONArray>() {
      @Override public void ok(JSONArray desktops) { render(desktops); }
    });
  }

  private void render(JSONArray desktops) {
    // Kept before the rebuild because a card's click handler redraws from shown.
    shown = desktops;
    list.removeAllViews();
    // With no computers, a whale and pairing instructions replace the cards.
    if (desktops.length() == 0) {
      LinearLayout empty = Ui.vbox(activity);
      empty.setGravity(Gravity.CENTER_HORIZONTAL);
      empty.setPadding(0, Ui.dp(activity, 30), 0, 0);
      empty.addView(new WhaleView(activity, 0));
      TextView hint = Ui.hint(activity,
          "还没有连接电脑。在电脑上打开 DeepSeek Desktop，进入 设置 → 手机连接，显示配对二维码后扫一扫。");
      hint.setGravity(Gravity.CENTER);
      empty.addView(hint, Ui.top(activity, 6));
      list.addView(empty, Ui.match());
      return;
    }
    // Null when nothing is saved, and equals(null) is false, so then no card is marked current.
    String current = DraladorApp.get().currentDesktop();
    for (int i = 0; i < desktops.length(); i++) {
      JSONObject d = desktops.optJSONObject(i);
      // A non-object entry in the array is skipped rather than failing the whole render.
      if (d != null) list.addView(row(d, d.optString("name").equals(current)), Ui.top(activity, 12));
    }
  }

  private View row(JSONObject desktop, boolean current) {
    String name = desktop.optString("name");
    LinearLayout card = Ui.card(activity);
    if (current) card.setBackground(Ui.round(activity, Ui.surface, 14, Ui.ACCENT));
    LinearLayout top = Ui.hbox(activity);
    TextView title = Ui.text(activity, name, 16, Ui.text, true);
    Ui.ellipsize(title, 1);
    top.addView(title, Ui.weight(1));
    if (current) top.addView(Ui.chip(activity, "当前", Ui.ACCENT));
    card.addView(top, Ui.match());
    boolean online = desktop.optBoolean("online");
    String path = desktop.optString("path");
    // Worked cases: online with path "direct" gives "在线 · 直连"; online with path "" gives "在线 ·
    // 连接中"; offline gives "离线" whatever the path.
    String state = !online ? "离线"
        : "在线 · " + ("direct".equals(path) ? "直连" : "derp".equals(path) ? "经中继" : "连接中");
    card.addView(Ui.text(activity, state, 13, online ? 0xFF2FA36B : Ui.muted, false), Ui.top(activity, 4));
    // Choosing another computer saves it, tells the activity, and redraws the mark at once.
    card.setOnClickListener(v -> {
      // Tapping the already current card does nothing.
      if (current) return;
      DraladorApp.get().setCurrentDesktop(name);
      activity.desktopChanged();
      render(shown);
    });
    return card;
  }
}
