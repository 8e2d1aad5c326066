/*
 * Collects the approvals and questions waiting on every online desktop and shows one card per
 * item, or an empty state when there are none. refresh runs a background job through app.run. That
 * job asks each online desktop for /v1/pending, tags each item with the desktop's name, and hands
 * the merged array to render through ok. render drops items the decisions store reports as
 * settled, passes the remaining count to the activity and rebuilds the list. Approval cards answer
 * in place through ApprovalActions.submit with refresh as the follow-up. Question cards open
 * SessionActivity, and some may also offer a grant for the whole session.
 */
package cn.dralador.app;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The root view is built once in the constructor; each refresh only replaces the children of list,
 * so the title and scroll wrapper persist.
 */
final class PendingTab implements MainActivity.Tab {
  private final MainActivity activity;
  private final View root;
  private final LinearLayout list;

  PendingTab(MainActivity activity) {
    this.activity = activity;
    LinearLayout body = Ui.vbox(activity);
    int pad = Ui.dp(activity, 16);
    body.setPadding(pad, pad, pad, pad);
    body.addView(Ui.title(activity, "待处理"));
    list = Ui.vbox(activity);
    body.addView(list, Ui.match());
    root = Ui.scroll(activity, body);
  }

  @Override
  public View view() {
    return root;
  }

  @Override
  public void refresh() {
    DraladorApp app = DraladorApp.get();
    // fail is empty, so an error from desktops() leaves the last rendered cards and count
    // unchanged.
    app.run(() -> {
      JSONArray out = new JSONArray();
      JSONArray desktops = MainActivity.array(app.client().desktops());
      for (int i = 0; i < desktops.length(); i++) {
        JSONObject d = desktops.getJSONObject(i);
        if (!d.optBoolean("online")) continue;
        // An exception for one desktop (request failure, malformed JSON, no items array) is
        // swallowed, so that desktop adds nothing while the others still appear.
        try {
          JSONObject pending = new JSONObject(app.client().request(
              d.getString("name"), "GET", "/v1/pending", "", false));
          JSONArray items = pending.getJSONArray("items");
          for (int j = 0; j < items.length(); j++) {
            // put returns the same item, so each item now carries its source desktop, later used
            // for the decision key and the chip.
            out.put(items.getJSONObject(j).put("desktop", d.getString("name")));
          }
        } catch (Exception ignored) {
        }
      }
      return out;
    }, new DraladorApp.Done<JSONArray>() {
      public void ok(JSONArray value) {
        render(value);
      }

      public void fail(CoreError error) { }
    });
  }

  private void render(JSONArray raw) {
    // Drop items already answered on this phone.
    JSONArray items = new JSONArray();
    for (int i = 0; i < raw.length(); i++) {
      JSONObject it = raw.optJSONObject(i);
      if (it == null) continue;
      // Any type other than "approval" counts as a question; for example "approval" gives kind
      // "approvals" and reads field "approval", while anything else gives "questions" and reads
      // "question".
      String kind = "approval".equals(it.optString("type")) ? "approvals" : "questions";
      JSONObject request = it.optJSONObject("approval".equals(it.optString("type")) ? "approval" : "question");
      // A missing request yields an empty event id, and the key is still built from it.
      String eventId = request == null ? "" : request.optString("eventId");
      if (DraladorApp.get().decisions.settled(
          ApprovalActions.key(it.optString("desktop"), it.optString("sessionId"), kind, eventId))) continue;
      items.put(it);
    }
    // The count excludes settled items, so it matches the cards shown below.
    activity.setPendingCount(items.length());
    // Cleared before either branch so no stale card survives a refresh.
    list.removeAllViews();
    if (items.length() == 0) {
      LinearLayout empty = Ui.vbox(activity);
      empty.setGravity(Gravity.CENTER_HORIZONTAL);
      empty.setPadding(0, Ui.dp(activity, 40), 0, 0);
      WhaleView whale = new WhaleView(activity, 2);
      empty.addView(whale);
      TextView hint = Ui.hint(activity, "没有等你处理的事。电脑上的任务需要批准或提问时，会出现在这里。");
      hint.setGravity(Gravity.CENTER);
      empty.addView(hint, Ui.top(activity, 6));
      list.addView(empty, Ui.match());
      return;
    }
    for (int i = 0; i < items.length(); i++) {
      list.addView(card(items.optJSONObject(i)), Ui.top(activity, 12));
    }
  }

  private View card(JSONObject item) {
    LinearLayout card = Ui.card(activity);
    final String desktop = item.optString("desktop");
    final String sessionId = item.optString("sessionId");
    boolean approval = "approval".equals(item.optString("type"));
    boolean high = item.optBoolean("risky");

    LinearLayout head = Ui.hbox(activity);
    head.addView(Ui.text(activity, high ? "高风险操作确认" : (approval ? "等待你的权限选择" : "等待你的回答"), 15,
        high ? Ui.DANGER : Ui.text, true), Ui.weight(1));
    head.addView(Ui.chip(activity, desktop, Ui.muted));
    card.addView(head, Ui.match());

    String topic = item.optString("title", "");
    // Both an empty title and the literal text "null" fall back to the unnamed label.
    card.addView(Ui.hint(activity, "对话：" + (topic.isEmpty() || "null".equals(topic) ? "未命名" : topic)),
        Ui.top(activity, 4));

    if (approval) {
      JSONObject request = item.optJSONObject("approval");
      String tool = request == null ? "工具" : request.optString("toolName", "工具");
      String reason = request == null ? "" : request.optString("reason", "");
      card.addView(Ui.body(activity, tool + " 正在等待。" + (reason.isEmpty() ? "" : "\n" + reason)),
          Ui.top(activity, 8));
      LinearLayout actions = Ui.hbox(activity);
      TextView allow = Ui.secondary(activity, "允许本次");
      TextView deny = Ui.primary(activity, "拒绝");
      actions.addView(allow, Ui.weight(1));
      LinearLayout.LayoutParams left = Ui.weight(1);
      left.leftMargin = Ui.dp(activity, 10);
      actions.addView(deny, left);
      card.addView(actions, Ui.top(activity, 12));
      // Empty when the approval object is missing; captured final for the click lambdas.
      final String eventId = request == null ? "" : request.optString("eventId");
      deny.setOnClickListener(v -> answer(card, desktop, sessionId, eventId, "rejected", false));
      allow.setOnClickListener(v -> answer(card, desktop, sessionId, eventId, "allowed-once", true));
      if (item.optBoolean("sessionApprovalSupported")) {
        TextView allowSession = Ui.primary(activity, "本对话全部允许");
        card.addView(allowSession, Ui.top(activity, 8));
        card.addView(Ui.hint(activity, ApprovalActions.SCOPE_HINT),
            Ui.top(activity, 4));
        allowSession.setOnClickListener(v -> answer(card, desktop, sessionId, eventId, "allowed-session", true));
      }
      // A card rebuilt while a decision for this key is still busy starts with its actions
      // disabled.
      ApprovalActions.enabled(card, !DraladorApp.get().decisions
          .busy(ApprovalActions.key(desktop, sessionId, "approvals", eventId)));
    } else {
      JSONObject request = item.optJSONObject("question");
      JSONArray questions = request == null ? null : request.optJSONArray("questions");
      JSONObject first = questions == null ? null : questions.optJSONObject(0);
      if (first != null) {
        card.addView(Ui.body(activity, first.optString("question", "")), Ui.top(activity, 8));
        String detail = first.optString("detail", "");
        if (!detail.isEmpty()) {
          card.addView(Ui.body(activity, detail), Ui.top(activity, 4));
        }
      }
      TextView go = Ui.primary(activity, high ? "查看命令并决定" : "去回答");
      go.setOnClickListener(v -> activity.startActivity(new Intent(activity, SessionActivity.class)
          .putExtra("desktop", desktop).putExtra("session", sessionId)));
      card.addView(go, Ui.top(activity, 12));
      // The session-wide grant for a question is offered only when the item supports it and
      // safetyOnly accepts the request; clicking submits safetyGrant under kind "questions".
      if (item.optBoolean("sessionApprovalSupported") && ApprovalActions.safetyOnly(request)) {
        TextView allowSession = Ui.primary(activity, "本对话全部允许");
        card.addView(allowSession, Ui.top(activity, 8));
        card.addView(Ui.hint(activity, ApprovalActions.SCOPE_HINT),
            Ui.top(activity, 4));
        allowSession.setOnClickListener(v -> ApprovalActions.submit(activity, desktop, sessionId,
            "questions", request.optString("eventId"),
            ApprovalActions.safetyGrant(), true, card, this::refresh));
      }
      // Without a request there is no event id for a key, so the go button stays as created.
      if (request != null) {
        ApprovalActions.enabled(card, !DraladorApp.get().decisions.busy(
            ApprovalActions.key(desktop, sessionId, "questions", request.optString("eventId"))));
      }
    }
    return card;
  }

  /**
   * Every approval button lands here with kind fixed to "approvals"; the decision string
   * ("rejected", "allowed-once" or "allowed-session") becomes an outcome, and refresh is passed as
   * the follow-up.
   */
  private void answer(View card, String desktop, String sessionId, String eventId,
      String decision, boolean allow) {
    ApprovalActions.submit(activity, desktop, sessionId, "approvals", eventId,
        ApprovalActions.outcome(decision), allow, card, this::refresh);
  }
}
