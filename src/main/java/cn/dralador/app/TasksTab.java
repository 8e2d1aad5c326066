/*
 * Builds the home tab: a header with the current-desktop switcher and a refresh link, a compose
 * row that dispatches a new task, a hidden quota banner, and a scrolling list of session cards.
 * refresh gathers the desktop list, a fallback current desktop, relay usage, sessions, companion
 * info and pending items into one JSONObject, and render rebuilds the list from it. The loading
 * flag stops refreshes from overlapping until ok or fail clears it. newTask creates a session,
 * posts the first message and then opens SessionActivity with the new id. chooseDesktop saves the
 * chosen desktop and notifies the activity through desktopChanged.
 */
package cn.dralador.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：当前电脑上的任务列表。顶上的输入条给电脑派一个活，自动开好对话并进入对话页。
 * 未配对时引导去连接电脑；离线时如实提示，不排队发送。
 */
final class TasksTab implements MainActivity.Tab {
  private final MainActivity activity;
  private final LinearLayout root;
  private final TextView switcher;
  private final EditText input;
  private final TextView send;
  private final TextView quotaBanner;
  private final LinearLayout list;
  /**
   * Set before the request and cleared in both ok and fail, so while a fetch is outstanding every
   * further refresh call is ignored.
   */
  private boolean loading;

  TasksTab(final MainActivity activity) {
    this.activity = activity;
    root = Ui.vbox(activity);
    final int pad = Ui.dp(activity, 16);
    root.setPadding(pad, pad, pad, 0);

    // 顶部：当前电脑（点击切换）+ 刷新
    final LinearLayout bar = Ui.hbox(activity);
    switcher = Ui.text(activity, "", 20, Ui.text, true);
    Ui.ellipsize(switcher, 1);
    // Tapping the desktop title fetches the desktop list and opens the chooser dialog.
    switcher.setOnClickListener(v -> chooseDesktop());
    bar.addView(switcher, Ui.weight(1));
    final TextView refresh = Ui.text(activity, "刷新", 14, Ui.ACCENT, false);
    refresh.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
    refresh.setOnClickListener(v -> refresh());
    bar.addView(refresh);
    root.addView(bar, Ui.match());

    // 输入条：给电脑派活，回车即出发
    final LinearLayout compose = Ui.hbox(activity);
    input = Ui.input(activity, "让电脑做点什么…", false);
    input.setImeOptions(EditorInfo.IME_ACTION_SEND);
    // Every editor action, not only the send action, calls newTask and is consumed by returning
    // true.
    input.setOnEditorActionListener((v, actionId, event) -> {
      newTask();
      return true;
    });
    compose.addView(input, Ui.weight(1));
    send = Ui.primary(activity, "派活");
    send.setOnClickListener(v -> newTask());
    final LinearLayout.LayoutParams sendLp = Ui.wrap();
    sendLp.leftMargin = Ui.dp(activity, 8);
    compose.addView(send, sendLp);
    root.addView(compose, Ui.top(activity, 12));

    // Stays hidden until render sees relay usage with exceeded set, and a tap leads to the upgrade
    // flow.
    quotaBanner = Ui.text(activity, "", 13, Ui.DANGER, false);
    quotaBanner.setBackground(Ui.round(activity, 0x14E5484D, 10, 0));
    quotaBanner.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8));
    quotaBanner.setVisibility(View.GONE);
    quotaBanner.setOnClickListener(v -> MeTab.upgrade(activity, null));
    root.addView(quotaBanner, Ui.top(activity, 10));

    list = Ui.vbox(activity);
    // Width -1 (match parent), height 0 with weight 1, so the scroll area takes whatever vertical
    // space the rows above leave.
    root.addView(Ui.scroll(activity, list), new LinearLayout.LayoutParams(-1, 0, 1));
  }

  @Override
  public View view() {
    return root;
  }

  @Override
  public void refresh() {
    if (loading) return;
    loading = true;
    final DraladorApp app = DraladorApp.get();
    app.run(() -> {
      final JSONArray desktops = MainActivity.array(app.client().desktops());
      String current = app.currentDesktop();
      boolean found = false;
      // The loop never breaks early, and |= keeps found true once any desktop name matches the
      // stored one.
      for (int i = 0; i < desktops.length(); i++) {
        found |= desktops.getJSONObject(i).getString("name").equals(current);
      }
      // If the stored desktop is no longer listed, fall back to the first entry, or to null when
      // the list is empty, and save it. Example: stored "A", list ["B","C"] gives current "B".
      if (!found) {
        current = desktops.length() > 0 ? desktops.getJSONObject(0).getString("name") : null;
        app.setCurrentDesktop(current);
      }
      // JSONObject.NULL is used because putting a plain null would remove the key, and render
      // tests isNull("current"), which is true in both cases.
      final JSONObject out = new JSONObject().put("desktops", desktops)
          .put("current", current == null ? JSONObject.NULL : current);
      // Relay usage is optional, so its failure only leaves the "relay" key out.
      try {
        final JSONObject usage = app.relayUsage(false);
        if (usage != null) out.put("relay", usage);
      } catch (Exception ignored) { /* 额度显示不能拖垮首页 */ }
      if (current != null) {
        // Sessions and pending share one try, so a failure in either records only an error
        // message. render checks "error" before it reads any sessions that were already stored.
        try {
          final JSONObject sessions = new JSONObject(app.client().request(current, "GET", "/v1/sessions", "", false));
          out.put("sessions", sessions.getJSONArray("items"));
          if (sessions.has("companion")) out.put("companion", sessions.getJSONObject("companion"));
          final JSONObject pending = new JSONObject(app.client().request(current, "GET", "/v1/pending", "", false));
          out.put("pending", pending.getJSONArray("items"));
        } catch (Exception e) {
          out.put("error", CoreError.of(e).message);
        }
      }
      return out;
    }, new DraladorApp.Done<JSONObject>() {
      @Override
      public void ok(final JSONObject data) {
        loading = false;
        render(data);
      }

      @Override
      public void fail(final CoreError e) {
        loading = false;
        Ui.toast(e.message);
      }
    });
  }

  private void render(final JSONObject data) {
    list.removeAllViews();
    // 中转流量用完时显示横幅，点击去升级
    final JSONObject relay = data.optJSONObject("relay");
    final boolean exceeded = relay != null && relay.optBoolean("exceeded");
    quotaBanner.setVisibility(exceeded ? View.VISIBLE : View.GONE);
    if (exceeded) quotaBanner.setText("本月中转流量已用完：手机和电脑能直连时不受影响，经中继连接需要升级套餐。点此升级 ›");

    // No current desktop means nothing is paired: show the pairing prompt and disable input.
    final String current = data.isNull("current") ? null : data.optString("current");
    if (current == null) {
      // 还没有电脑：引导去配对
      switcher.setText("还没有连接电脑");
      empty(0, "先连接你的电脑",
          "在电脑上打开 DeepSeek Desktop，进入 设置 → 手机连接，显示配对二维码后扫一扫。", "连接电脑",
          () -> activity.startActivity(new Intent(activity, PairActivity.class)));
      input.setEnabled(false);
      return;
    }
    final JSONArray desktops = data.optJSONArray("desktops");
    boolean online = false;
    // online comes only from the entry whose name matches current, so an unlisted current desktop
    // stays offline in the error text.
    for (int i = 0; desktops != null && i < desktops.length(); i++) {
      final JSONObject d = desktops.optJSONObject(i);
      if (current.equals(d.optString("name"))) online = d.optBoolean("online");
    }
    // The ▾ marker appears only when there is more than one desktop to switch to.
    switcher.setText(current + (desktops != null && desktops.length() > 1 ? " ▾" : ""));
    if (data.has("error")) {
      input.setEnabled(false); // 连不上电脑时不允许派活
      empty(3, online ? "电脑没有回应" : "电脑离线",
          data.optString("error")
              + "\n\n请确认电脑开着、DeepSeek Desktop 正在运行，并且打开了「允许手机连接」。离线时不会排队发送任务。",
          "重试", this::refresh);
      // Pending items could not be loaded, so the activity's pending count is reset to zero.
      activity.setPendingCount(0);
      return;
    }
    // Re-enabled here because an earlier pairing or error render may have disabled it.
    input.setEnabled(true);
    // 按会话记下待批准/待回答，用作卡片上的标签
    final JSONArray pending = data.optJSONArray("pending");
    final Map<String, String> pendingKind = new HashMap<>();
    // Keyed by sessionId. If one session has several pending items, the last one decides its
    // label.
    for (int i = 0; pending != null && i < pending.length(); i++) {
      final JSONObject p = pending.optJSONObject(i);
      pendingKind.put(p.optString("sessionId"), "approval".equals(p.optString("type")) ? "待批准" : "待回答");
    }
    // The count is the number of pending items, not the number of sessions that have them.
    activity.setPendingCount(pending == null ? 0 : pending.length());

    final JSONArray sessions = data.optJSONArray("sessions");
    final JSONObject companion = data.optJSONObject("companion");
    int companionCards = 0;
    // A first pass adds companion cards only, so they sit above the ordinary sessions.
    for (int i = 0; sessions != null && i < sessions.length(); i++) {
      final JSONObject session = sessions.optJSONObject(i);
      if (!session.optBoolean("companion")) continue;
      list.addView(companionRow(current, session, companion), Ui.top(activity, 10));
      companionCards++;
    }
    // Show the no-tasks state when no ordinary session is left. Example: two sessions that are
    // both companions give companionCards 2, which equals the length, so the empty hint appears
    // below the two cards.
    if (sessions == null || sessions.length() == companionCards) {
      empty(2, "还没有任务",
          "在上面输入想让电脑做的事，比如“整理下载文件夹”。", null, null);
      return;
    }
    // A second pass adds the ordinary sessions in server order. Each gets its pending label by
    // sessionId, or null when it has none.
    for (int i = 0; i < sessions.length(); i++) {
      final JSONObject session = sessions.optJSONObject(i);
      if (session.optBoolean("companion")) continue;
      list.addView(row(current, session, pendingKind.get(session.optString("sessionId"))), Ui.top(activity, 10));
    }
  }

  /** 主对话的入口卡片，点击进入 SessionActivity 并标记为主对话。 */
  private View companionRow(final String desktop, final JSONObject session, final JSONObject companion) {
    // The name comes from the companion object when present, otherwise from the session title,
    // with a fixed default for missing keys.
    final String name = companion != null ? companion.optString("name", "老朋友") : session.optString("title", "老朋友");
    final LinearLayout row = Ui.card(activity);
    row.setBackground(Ui.round(activity, 0x1F4D6BFE, 14, Ui.ACCENT));
    final LinearLayout top = Ui.hbox(activity);
    top.setGravity(Gravity.CENTER_VERTICAL);
    // 头像：名字的首字
    final TextView avatar = Ui.text(activity, name.isEmpty() ? "友" : name.substring(0, name.offsetByCodePoints(0, 1)),
        16, 0xFFFFFFFF, true);
    // The avatar text above takes the first code point, not the first char, so a character outside
    // the basic plane is not split in half.
    avatar.setGravity(Gravity.CENTER);
    avatar.setBackground(Ui.round(activity, Ui.ACCENT, 999, 0));
    final int size = Ui.dp(activity, 36);
    top.addView(avatar, new LinearLayout.LayoutParams(size, size));
    final LinearLayout info = Ui.vbox(activity);
    info.setPadding(Ui.dp(activity, 12), 0, 0, 0);
    final TextView nameView = Ui.text(activity, name, 16, Ui.text, true);
    Ui.ellipsize(nameView, 1);
    info.addView(nameView);
    // 状态摘要：按待处理、进行中、已完成的计数
    final JSONObject tally = companion == null ? null : companion.optJSONObject("counts");
    final int waiting = tally == null ? 0 : tally.optInt("waiting");
    final int running = tally == null ? 0 : tally.optInt("running");
    final int finished = tally == null ? 0 : tally.optInt("finished");
    // The priorities are: a reply in progress, then waiting, running and finished counts. Example:
    // waiting 0, running 2 gives "2 件事在办".
    final String status = session.optBoolean("running") ? "正在回复…"
        : waiting > 0 ? waiting + " 件事等你处理"
        : running > 0 ? running + " 件事在办"
        : finished > 0 ? finished + " 件办完了" : "主对话 · 聊天，或说说想办的事";
    // Orange while anything is waiting, green when anything is running or finished, muted
    // otherwise.
    final TextView statusView = Ui.text(activity, status, 13, waiting > 0 ? 0xFFF08C2B : (running + finished > 0 ? 0xFF2FA36B : Ui.muted), false);
    Ui.ellipsize(statusView, 1);
    info.addView(statusView);
    top.addView(info, Ui.weight(1));
    top.addView(Ui.chip(activity, "主对话", Ui.ACCENT));
    row.addView(top, Ui.match());
    // Unlike ordinary rows, this passes companion=true and the resolved name to SessionActivity.
    row.setOnClickListener(v -> activity.startActivity(new Intent(activity, SessionActivity.class)
        .putExtra("desktop", desktop).putExtra("session", session.optString("sessionId"))
        .putExtra("companion", true).putExtra("companionName", name)));
    return row;
  }

  private View row(final String desktop, final JSONObject session, final String pending) {
    final LinearLayout row = Ui.card(activity);
    final LinearLayout top = Ui.hbox(activity);
    final String title = session.optString("title", "");
    // optString turns a JSON null title into the text "null", so that and an empty title both show
    // the placeholder.
    final TextView name = Ui.text(activity, title.isEmpty() || "null".equals(title) ? "未命名对话" : title, 15,
        Ui.text, true);
    Ui.ellipsize(name, 1);
    top.addView(name, Ui.weight(1));
    // 有待处理时优先显示待处理标签
    final String label = pending != null ? pending : session.optBoolean("running") ? "运行中" : "已完成";
    final int color = pending != null ? 0xFFF08C2B : (session.optBoolean("running") ? Ui.ACCENT : 0xFF2FA36B);
    top.addView(Ui.chip(activity, label, color));
    row.addView(top, Ui.match());
    // A missing updatedAt reads as 0, and the turn suffix is added only when turns is positive.
    final long updated = session.optLong("updatedAt");
    row.addView(Ui.hint(activity, Ui.ago(updated) + (session.optInt("turns") > 0 ? " · " + session.optInt("turns") + " 轮" : "")),
        Ui.top(activity, 4));
    row.setOnClickListener(v -> activity.startActivity(new Intent(activity, SessionActivity.class)
        .putExtra("desktop", desktop).putExtra("session", session.optString("sessionId"))));
    return row;
  }

  /**
   * pose selects the WhaleView figure, and render uses 0 for unpaired, 3 for unreachable and 2 for
   * no tasks. The button is added only when action is non-null, so go must be non-null whenever
   * action is given.
   */
  private void empty(final int pose, final String title, final String hint, final String action, final Runnable go) {
    final LinearLayout box = Ui.vbox(activity);
    box.setGravity(Gravity.CENTER_HORIZONTAL);
    box.setPadding(0, Ui.dp(activity, 30), 0, 0);
    box.addView(new WhaleView(activity, pose));
    final TextView t = Ui.text(activity, title, 17, Ui.text, true);
    t.setGravity(Gravity.CENTER);
    box.addView(t, Ui.top(activity, 6));
    final TextView h = Ui.hint(activity, hint);
    h.setGravity(Gravity.CENTER);
    box.addView(h, Ui.top(activity, 6));
    if (action != null) {
      final TextView button = Ui.primary(activity, action);
      button.setOnClickListener(v -> go.run());
      box.addView(button, Ui.top(activity, 18));
    }
    list.addView(box, Ui.match());
  }

  private void chooseDesktop() {
    final DraladorApp app = DraladorApp.get();
    app.run(() -> MainActivity.array(app.client().desktops()), new DraladorApp.Done<JSONArray>() {
      @Override
      public void ok(final JSONArray desktops) {
        // One extra slot at the end holds the entry for pairing another desktop.
        final String[] names = new String[desktops.length() + 1];
        for (int i = 0; i < desktops.length(); i++) {
          final JSONObject d = desktops.optJSONObject(i);
          names[i] = d.optString("name") + (d.optBoolean("online") ? "（在线）" : "（离线）");
        }
        names[names.length - 1] = "+ 连接另一台电脑";
        new AlertDialog.Builder(activity).setTitle("选择电脑").setItems(names, (d, which) -> {
          // The last index is the pairing entry, and every other index maps one-to-one to a
          // position in desktops.
          if (which == names.length - 1) {
            activity.startActivity(new Intent(activity, PairActivity.class));
            return;
          }
          app.setCurrentDesktop(desktops.optJSONObject(which).optString("name"));
          // The new desktop is saved first, so the activity reacts to an already-updated
          // currentDesktop.
          activity.desktopChanged();
        }).show();
      }
    });
  }

  /** 先在电脑上开一个对话，再把第一条消息发进去，然后进入对话页。 */
  private void newTask() {
    final String text = input.getText().toString().trim();
    final String desktop = DraladorApp.get().currentDesktop();
    // Blank text, no current desktop, or a dispatch still running (the button is then disabled)
    // returns silently without touching the button.
    if (text.isEmpty() || desktop == null || !send.isEnabled()) return;
    // Disabling send here is what makes the isEnabled check above block a second dispatch, and
    // both callbacks restore it.
    Ui.busy(send, true, "…");
    final DraladorApp app = DraladorApp.get();
    app.run(() -> {
      // The two requests run in sequence. If the message post fails, the session already exists on
      // the desktop, but the user only sees the toast.
      final String id = new JSONObject(app.client().request(desktop, "POST", "/v1/sessions", "{}", false))
          .getString("sessionId");
      app.client().request(desktop, "POST", "/v1/sessions/" + id + "/messages",
          new JSONObject().put("text", text).toString(), false);
      return id;
    }, new DraladorApp.Done<String>() {
      @Override
      public void ok(final String id) {
        Ui.busy(send, false, "派活");
        // The input is cleared only on success, so after a failure the text stays for a retry.
        input.setText("");
        activity.startActivity(new Intent(activity, SessionActivity.class)
            .putExtra("desktop", desktop).putExtra("session", id));
      }

      @Override
      public void fail(final CoreError e) {
        Ui.busy(send, false, "派活");
        Ui.toast(e.message);
      }
    });
  }
}
