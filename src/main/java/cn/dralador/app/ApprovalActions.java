/*
 * Builds the JSON bodies that answer a desktop session's pending requests and sends them through
 * the core client. submit claims a ticket from the app's DecisionTracker so one decision cannot be
 * sent twice, then disables the card. For allowing decisions it also runs local lock verification
 * first. It then posts to the session path, and on success hides the card; on failure it releases
 * the ticket and re-enables the card. Every later callback rechecks that the ticket is still
 * current, so stale results are ignored.
 */
package cn.dralador.app;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApprovalActions {
  static final String SCOPE_HINT = "仅本对话后续的工具权限和安全护栏确认自动允许；普通问题仍需回答，可随时撤销。";

  /**
   * Goes through DecisionTracker.key so the key matches the one submit passes to begin.
   */
  static String key(String device, String session, String type, String id) {
    return DecisionTracker.key(device, session, type, id);
  }

  static JSONObject outcome(String value) {
    try {
      return new JSONObject().put("outcome", value);
    } catch (Exception err) {
      throw new IllegalArgumentException(err);
    }
  }

  /**
   * A null answers array is sent as an explicit JSON null, not omitted; sessionScoped adds
   * approvalScope "session", which submit reads to choose the confirmation title.
   */
  static JSONObject answers(JSONArray answers, boolean sessionScoped) {
    try {
      JSONObject body = new JSONObject().put("answers", answers == null ? JSONObject.NULL : answers);
      if (sessionScoped) body.put("approvalScope", "session");
      return body;
    } catch (Exception err) {
      throw new IllegalArgumentException(err);
    }
  }

  /**
   * True only for exactly one single-select question with id desktop-safety-guard that offers the
   * one-time allow label, so the caller can answer it with safetyGrant.
   */
  static boolean safetyOnly(JSONObject question) {
    JSONArray questions = question == null ? null : question.optJSONArray("questions");
    if (questions == null || questions.length() != 1) return false;
    JSONObject first = questions.optJSONObject(0);
    if (first == null || !"desktop-safety-guard".equals(first.optString("id")) || first.optBoolean("multiSelect")) return false;
    JSONArray options = first.optJSONArray("options");
    for (int i = 0; options != null && i < options.length(); i++) {
      JSONObject option = options.optJSONObject(i);
      if (option != null && "允许这一次".equals(option.optString("label"))) return true;
    }
    return false;
  }

  /**
   * Selects the one-time allow option but marks the whole answer session-scoped.
   */
  static JSONObject safetyGrant() {
    try {
      return answers(new JSONArray().put(new JSONObject()
          .put("id", "desktop-safety-guard")
          .put("selected", new JSONArray().put("允许这一次"))), true);
    } catch (Exception err) {
      throw new IllegalArgumentException(err);
    }
  }

  /**
   * Recurses so every child of the card, not just the container, is disabled or re-enabled.
   */
  static void enabled(View view, boolean value) {
    view.setEnabled(value);
    if (!(view instanceof ViewGroup)) return;
    ViewGroup group = (ViewGroup) view;
    for (int i = 0; i < group.getChildCount(); i++) enabled(group.getChildAt(i), value);
  }

  static void submit(BaseActivity activity, String device, String session, String type, String id, JSONObject body, boolean allow, View card, Runnable refresh) {
    DraladorApp app = DraladorApp.get();
    // Does nothing, with no message, while signed out or locked.
    if (!app.signedIn() || !BaseActivity.isUnlocked()) return;
    // begin returns null when this key is already in flight or finished, which blocks double
    // submission.
    DecisionTracker.Ticket ticket = app.decisions.begin(key(device, session, type, id));
    if (ticket == null) {
      Ui.toast("请求正在处理或已完成，请稍候刷新");
      return;
    }
    enabled(card, false);
    String payload = body.toString();
    // A refused verification, a finishing activity or a lost sign-in or unlock releases the ticket
    // and re-enables the card instead of sending.
    Consumer<Boolean> proceed = granted -> {
      if (!app.decisions.current(ticket)) return;
      if (!granted || activity.isFinishing() || activity.isDestroyed() || !app.signedIn() || !BaseActivity.isUnlocked()) {
        app.decisions.cancel(ticket);
        enabled(card, true);
        if (!activity.isFinishing() && !activity.isDestroyed()) refresh.run();
        return;
      }
      app.run(() -> {
        // Rechecked inside the work given to app.run because sign-in can change while verification
        // is pending; throwing here routes to fail.
        if (!app.decisions.current(ticket) || !app.signedIn()) throw new IllegalStateException("登录状态已改变，请重试");
        return app.client().request(device, "POST", path(session, type, id), payload, allow);
      }, new DraladorApp.Done<String>() {
        @Override public void ok(String ignored) {
          if (!app.decisions.current(ticket)) return;
          app.decisions.complete(ticket);
          card.setVisibility(View.GONE);
          if (!activity.isFinishing() && !activity.isDestroyed()) refresh.run();
        }
        @Override public void fail(CoreError err) {
          if (!app.decisions.current(ticket)) return;
          app.decisions.cancel(ticket);
          enabled(card, true);
          Ui.toast(err.message);
          if (!activity.isFinishing() && !activity.isDestroyed()) refresh.run();
        }
      });
    };
    if (allow) {
      // A decision that allows something needs local verification before it is sent.
      String actionTitle = body.has("approvalScope") || "allowed-session".equals(body.optString("outcome"))
          ? "本对话全部允许" : "允许这次操作";
      // The callback result goes straight to proceed, so declining verification cancels the
      // ticket.
      Lock.verify(activity, actionTitle, "确认后电脑上的任务将继续执行", proceed::accept);
    } else {
      proceed.accept(true);
    }
  }

  private static String path(String session, String type, String id) {
    // Session and id are URI-encoded but type is inserted as is: session "a b", type "t", id "x/y"
    // gives /v1/sessions/a%20b/t/x%2Fy.
    return "/v1/sessions/" + Uri.encode(session) + "/" + type + "/" + Uri.encode(id);
  }
}
