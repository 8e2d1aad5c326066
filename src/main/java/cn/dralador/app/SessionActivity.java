/*
 * Shows one session of a remote desktop as a live transcript, with cards for pending approvals and
 * questions and a composer that sends text plus attached files. start() calls load(), which
 * fetches the transcript; render() then rebuilds the item views, the waiting cards, the policy bar
 * and the status line. An event subscription and a 4-second poll, which loads only while the
 * session is running, both lead back to load(). The loading and reloadAfterLoad flags keep one
 * fetch in flight at a time and fold every overlapping request into a single follow-up. The
 * permission and model chips and the file list use their own requests, and none of them touches
 * the transcript state.
 */
package cn.dralador.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dralador.dmusecore.EventListener;
import cn.dralador.dmusecore.Subscription;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** One session's transcript, with its approvals, questions and composer. */
public final class SessionActivity extends BaseActivity {
  /** Marker on automatically generated progress reports. */
  private static final String AUTO_MARKER = "<desktop-auto-report/>";
  /**
   * Matches an updates block only at the very start of the text, because of the ^ anchor. The lazy
   * group captures its inner lines, and newlines around the tags are optional. Example:
   * "<desktop-task-updates>\n- a\n</desktop-task-updates>\nhi" gives group(1) "- a", and end()
   * falls just before "hi".
   */
  private static final Pattern UPDATES =
      Pattern.compile("^<desktop-task-updates>\\n?([\\s\\S]*?)\\n?</desktop-task-updates>\\n?");

  /**
   * Request code checked in onActivityResult to tell the attachment picker's result apart from any
   * other.
   */
  private static final int REQUEST_ATTACH = 51;
  /**
   * 20 MiB, which is 20,971,520 bytes, is the cap on the total size of all pending attachments,
   * not on each file.
   */
  private static final int MAX_ATTACH_BYTES = 20 * 1024 * 1024;
  /**
   * Question id that marks a safety-guard question. A fixed header text marks one as well.
   */
  private static final String SAFETY_QUESTION = "desktop-safety-guard";
  /**
   * Option label looked for as a substring of the serialized replies to decide whether a safety
   * answer counts as allowing.
   */
  private static final String SAFETY_ALLOW = "允许这一次";
  /**
   * Desktop id from the intent, passed to every client request.
   */
  private String desktop;
  private String sessionId;
  /**
   * sessionApprovalSupported is set in render() before renderWaiting() runs, because the card
   * builders and the waiting key both read it.
   */
  private boolean companion, sessionApprovalSupported;
  private String companionName;
  /**
   * items holds the transcript views and is rebuilt on every render. waiting holds the approval
   * and question cards, which are rebuilt only when their key changes.
   */
  private LinearLayout items, waiting, attachedRow, approvalPolicyBar;
  private ScrollView scroller;
  private TextView heading, status;
  private EditText input;
  private TextView sendButton, permissionChip, modelChip, fullBar;
  /**
   * Current permission preset; setPermission keeps it in step with the chip and uses it as the
   * fallback when a response omits the value.
   */
  private String permission = "workspace-write";
  /**
   * initialPositionPending is set again on every resume, so the first render after returning
   * scrolls to the latest item.
   */
  private boolean running, loading, reloadQueued, reloadAfterLoad, initialPositionPending = true;
  /**
   * Keeps positionAtLatestAfterLayout from registering more than one layout listener at a time.
   */
  private boolean initialLayoutQueued;
  /**
   * Pending attachment objects, in the same order as the chips in attachedRow; send() depends on
   * that order when it removes both by index.
   */
  private final List<JSONObject> attachments = new ArrayList<>();
  /**
   * Keys of fold cards the user opened. Renders rebuild every view, and this set is what brings
   * the open state back.
   */
  private final Set<String> expanded = new HashSet<>();
  /**
   * Non-null only between start() and onPause().
   */
  private Subscription subscription;
  /**
   * An empty value never equals a built key, so it forces the next renderWaiting to rebuild.
   */
  private String lastWaitingKey = "";

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    desktop = getIntent().getStringExtra("desktop");
    sessionId = getIntent().getStringExtra("session");
    companion = getIntent().getBooleanExtra("companion", false);
    companionName = getIntent().getStringExtra("companionName");
    if (companionName == null || companionName.isEmpty()) companionName = "老朋友";
    LinearLayout root = frame(companion ? companionName : "对话", true);
    // Reads the title view as the last child of frame()'s first row. This must happen before the
    // chips are added to the bar, or the last child would be a chip.
    LinearLayout bar = (LinearLayout) root.getChildAt(0);
    heading = (TextView) bar.getChildAt(bar.getChildCount() - 1);
    permissionChip = Ui.chip(this, "工作区可写", Ui.ACCENT);
    permissionChip.setOnClickListener(v -> choosePermission());
    bar.addView(permissionChip);
    TextView files = Ui.text(this, "文件", 14, Ui.ACCENT, true);
    files.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
    files.setOnClickListener(v -> showFiles());
    bar.addView(files);
    if (companion) {
      // the companion conversation offers no permission or file entry
      permissionChip.setVisibility(View.GONE);
      files.setVisibility(View.GONE);
    }
    // Stays hidden until setPermission sees the full-access preset.
    fullBar = Ui.text(this, "Full Access：电脑上的任务可执行任何命令，仅本对话有效", 12, 0xffffffff, true);
    fullBar.setBackgroundColor(0xfff0592b);
    fullBar.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
    fullBar.setVisibility(View.GONE);
    root.addView(fullBar, Ui.match());
    modelChip = Ui.hint(this, "");
    modelChip.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 4));
    // In the companion conversation the model chip shows fixed text and gets no click handler.
    if (companion) {
      modelChip.setText("🔒 DeepSeek V4.1 Flash · 思考关闭（主对话固定）");
    } else {
      modelChip.setOnClickListener(v -> chooseModel());
    }
    root.addView(modelChip, Ui.match());
    items = Ui.vbox(this);
    int pad = Ui.dp(this, 14);
    items.setPadding(pad, 0, pad, pad);
    // approvals/questions get their own container below the transcript,
    // rebuilt by their own key
    waiting = Ui.vbox(this);
    waiting.setPadding(pad, 0, pad, pad);
    LinearLayout stack = Ui.vbox(this);
    stack.addView(items, Ui.match());
    stack.addView(waiting, Ui.match());
    scroller = Ui.scroll(this, stack);
    // A height of 0 with weight 1 lets the scroller take whatever space the bars and composer
    // leave.
    root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    approvalPolicyBar = Ui.hbox(this);
    approvalPolicyBar.setPadding(pad, Ui.dp(this, 6), pad, Ui.dp(this, 6));
    approvalPolicyBar.addView(Ui.text(this, "本对话已全部允许", 13, Ui.ACCENT, true),
        Ui.weight(1));
    TextView revoke = Ui.secondary(this, "撤销");
    approvalPolicyBar.addView(revoke);
    revoke.setOnClickListener(v -> {
      // Disabled while the DELETE runs so repeated taps send only one request.
      revoke.setEnabled(false);
      DraladorApp app = DraladorApp.get();
      app.run(
          () -> app.client().request(desktop, "DELETE", api("/approval-policy"), "", false),
          new DraladorApp.Done<>() {
            @Override public void ok(String value) {
              revoke.setEnabled(true);
              // Hides the bar at once, then reloads so render() reads the policy state again from
              // the server.
              approvalPolicyBar.setVisibility(View.GONE);
              load();
            }

            @Override public void fail(CoreError error) {
              revoke.setEnabled(true);
              Ui.toast(error.message);
            }
          });
    });
    // Hidden until render() sees a supported, active policy.
    approvalPolicyBar.setVisibility(View.GONE);
    root.addView(approvalPolicyBar, Ui.match());
    status = Ui.hint(this, "");
    status.setPadding(pad, Ui.dp(this, 4), pad, 0);
    root.addView(status, Ui.match());
    attachedRow = Ui.hbox(this);
    attachedRow.setPadding(pad, Ui.dp(this, 4), pad, 0);
    root.addView(attachedRow, Ui.match());
    LinearLayout composer = Ui.hbox(this);
    composer.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 10));
    composer.setBackgroundColor(Ui.surface);
    TextView plus = Ui.text(this, "＋", 24, Ui.ACCENT, false);
    plus.setPadding(0, 0, Ui.dp(this, 10), 0);
    plus.setContentDescription("添加附件");
    plus.setOnClickListener(v -> pickAttachment());
    composer.addView(plus);
    input = Ui.input(
        this,
        companion ? "跟" + companionName + "聊聊，或者说说想办的事…" : "继续对电脑说…",
        false);
    input.setSingleLine(false);
    input.setMaxLines(5);
    composer.addView(input, Ui.weight(1));
    sendButton = Ui.primary(this, "发送");
    LinearLayout.LayoutParams send = Ui.wrap();
    send.leftMargin = Ui.dp(this, 8);
    composer.addView(sendButton, send);
    sendButton.setOnClickListener(
        v -> {
          // The button stops the session only when it is running and the input is blank. Any typed
          // text while running is sent instead.
          if (running && input.getText().toString().trim().isEmpty()) stop();
          else send();
        });
    root.addView(composer, Ui.match());
    setContentView(root);
  }

  @Override void onUnlocked() {
    // onResume calls start() only if already unlocked, so between the two methods start runs
    // whichever happens first.
    start();
  }

  @Override protected void onResume() {
    // Reset before start() so the render that follows jumps to the latest item instead of keeping
    // the old position.
    initialPositionPending = true;
    super.onResume();
    if (isUnlocked()) start();
  }

  /**
   * Runs on every resume, so a load always happens. The subscription is made only when none
   * exists, and the poll is removed before it is posted again so repeated starts never stack
   * pollers.
   */
  private void start() {
    load();
    if (!companion) {
      loadPermission();
      loadModel();
    }
    if (subscription == null) {
      try {
        subscription =
            DraladorApp.get()
                .client()
                .subscribe(
                    desktop,
                    new EventListener() {
                      @Override public void onEvent(String name, String data) {
                        // Loose filter: any event whose payload holds the session id as a quoted
                        // JSON string triggers a reload. The work is posted to the main handler
                        // because it ends in view updates.
                        if (data.contains("\"" + sessionId + "\""))
                          DraladorApp.get().main.post(() -> queueLoad());
                      }

                      @Override public void onState(boolean disconnected, String state) {}
                    });
      } catch (Exception ignored) {
        // polling below still reloads while the session is running
      }
    }
    DraladorApp.get().main.removeCallbacks(poll);
    DraladorApp.get().main.postDelayed(poll, 4000);
  }

  @Override protected void onPause() {
    // The subscription is closed and polling stopped so nothing reloads while the screen is
    // hidden.
    super.onPause();
    if (subscription != null) {
      subscription.close();
      subscription = null;
    }
    DraladorApp.get().main.removeCallbacks(poll);
  }

  /**
   * Reschedules itself every 4 seconds whatever the state, but loads only while the last render
   * reported running.
   */
  private final Runnable poll =
      new Runnable() {
        @Override public void run() {
          if (running) load();
          DraladorApp.get().main.postDelayed(this, 4000);
        }
      };

  /**
   * Debounces bursts of events: the first schedules one load 300 ms later, and events inside that
   * window are dropped because the flag is still set.
   */
  private void queueLoad() {
    if (reloadQueued) return;
    reloadQueued = true;
    DraladorApp.get()
        .main
        .postDelayed(
            () -> {
              reloadQueued = false;
              load();
            },
            300);
  }

  private String api(String path) {
    // The id is encoded so that it stays a single path segment. api("/cancel") gives
    // "/v1/sessions/<id>/cancel", while api("?limit=80") appends a query directly.
    return "/v1/sessions/" + Uri.encode(sessionId) + path;
  }

  private void load() {
    // Single flight: a call made during a fetch only marks that a reload is owed, so any number of
    // such calls collapse into one extra fetch.
    if (loading) {
      reloadAfterLoad = true;
      return;
    }
    loading = true;
    DraladorApp app = DraladorApp.get();
    app.run(
        () -> new JSONObject(app.client().request(desktop, "GET", api("?limit=80"), "", false)),
        new DraladorApp.Done<>() {
          @Override public void ok(JSONObject transcript) {
            loading = false;
            render(transcript);
            drainReload();
          }

          @Override public void fail(CoreError error) {
            loading = false;
            // On failure the old transcript stays and only the status line shows the error.
            status.setText(error.message);
            drainReload();
          }
        });
  }

  /**
   * Runs the owed reload once and clears the mark first, so a load that fails still cannot loop.
   */
  private void drainReload() {
    if (!reloadAfterLoad) return;
    reloadAfterLoad = false;
    load();
  }

  private void render(JSONObject transcript) {
    String title = transcript.optString("title", "");
    // The companion name follows the server title only when the session is flagged as companion
    // and the title is a real value, not empty or the text "null".
    if (companion && transcript.optBoolean("companion")
        && !title.isEmpty() && !"null".equals(title) && !title.equals(companionName)) {
      // a rename on the desktop shows up here
      companionName = title;
      input.setHint("跟" + companionName + "聊聊，或者说说想办的事…");
    }
    heading.setText(companion ? companionName : ((title.isEmpty() || "null".equals(title)) ? "对话" : title));
    // running also drives the poll and the send button's dual role.
    running = transcript.optBoolean("running");
    sendButton.setText(running ? "停止" : "发送");
    // Measured before the views are removed, because afterwards the emptied layout would always
    // read as being at the bottom.
    boolean nearBottom =
        !scroller.canScrollVertically(1);
    items.removeAllViews();
    if (transcript.optBoolean("truncated")) {
      items.addView(
          Ui.hint(this, "更早的内容请在电脑上查看"),
          Ui.top(this, 8));
    }
    JSONArray list = transcript.optJSONArray("items");
    // item() returns null for entries that stay hidden, and those are skipped.
    for (int i = 0; list != null && i < list.length(); i++) {
      View view = item(list.optJSONObject(i));
      if (view != null) items.addView(view, Ui.top(this, 10));
    }
    // The placeholder appears only when the list is missing or empty, not when every entry
    // rendered as null.
    if (list == null || list.length() == 0)
      items.addView(
          Ui.hint(
              this,
              companion
                  ? "跟" + companionName + "打个招呼吧：可以闲聊，也可以说说想办的事，它会开工作对话去做，办完回来告诉你。"
                  : "还没有消息"),
          Ui.top(this, 16));
    JSONObject policy = transcript.optJSONObject("approvalPolicy");
    // Computed before renderWaiting because the flag is part of the waiting key and decides
    // whether the session-wide buttons appear.
    sessionApprovalSupported =
        !companion && policy != null && policy.optBoolean("supported");
    // policy cannot be null here, because the flag is true only when the policy was present.
    approvalPolicyBar.setVisibility(
        sessionApprovalSupported && policy.optBoolean("active") ? View.VISIBLE : View.GONE);
    // approvals/questions are rebuilt only when their set changes, so polling
    // does not wipe a card the user is in the middle of filling
    renderWaiting(transcript.optJSONArray("approvals"), transcript.optJSONArray("questions"));
    StringBuilder statusText = new StringBuilder();
    if (running) statusText.append(companion ? companionName + "正在回复…" : "电脑正在工作…");
    JSONObject context = transcript.optJSONObject("context");
    JSONObject pressure = context == null ? null : context.optJSONObject("pressure");
    if (pressure != null) {
      // projectedTokens is preferred, pressureTokens is the fallback, and NaN skips the figure.
      double tokens =
          pressure.optDouble("projectedTokens", pressure.optDouble("pressureTokens", Double.NaN));
      double limit = pressure.optDouble("contextWindow", Double.NaN);
      if (!Double.isNaN(tokens) && !Double.isNaN(limit) && limit > 0) {
        if (statusText.length() > 0) statusText.append(" · ");
        // Example: 64000 tokens in a 128000 window gives round(6400000 / 128000) = 50, shown as
        // 50%.
        statusText.append("上下文 ").append(Math.round(tokens * 100 / limit)).append("%");
      }
    }
    status.setText(statusText);
    // The first render after a resume waits for layout. Later renders stay at the bottom only if
    // the user was already there, and the scroll is posted so it runs after the new views are laid
    // out.
    if (initialPositionPending) {
      positionAtLatestAfterLayout();
    } else if (nearBottom) scroller.post(() -> scroller.fullScroll(View.FOCUS_DOWN));
  }

  private void positionAtLatestAfterLayout() {
    // A render arriving before the layout pass adds no second listener; the pending flag stays set
    // until the scroll actually happens.
    if (initialLayoutQueued) return;
    initialLayoutQueued = true;
    scroller.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override public void onGlobalLayout() {
            // The listener removes itself so it fires once; the isAlive check avoids calling
            // remove on an observer that is no longer alive.
            if (scroller.getViewTreeObserver().isAlive())
              scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            initialLayoutQueued = false;
            if (!initialPositionPending) return;
            scroller.fullScroll(View.FOCUS_DOWN);
            initialPositionPending = false;
          }
        });
    // Forces a layout pass so the listener fires even when nothing else changed.
    scroller.requestLayout();
  }

  /**
   * Maps one transcript entry to a view, or to null when it should not be shown.
   */
  private View item(JSONObject entry) {
    String kind = entry.optString("kind");
    if ("user".equals(kind)) {
      // Synthetic user entries are never shown.
      if (entry.optBoolean("synthetic")) return null;
      String raw = entry.optString("text");
      // The auto marker is detected before it is stripped from the body.
      boolean auto = raw.contains(AUTO_MARKER);
      String body = raw.replace(AUTO_MARKER, "").trim();
      Matcher updates = UPDATES.matcher(body);
      StringBuilder updateText = new StringBuilder();
      int progress = 0;
      if (updates.find()) {
        for (String line : updates.group(1).split("\n")) {
          // Only lines starting with a dash count as updates. The dash and any full-width
          // parenthesised session tag are removed, so "- done（session-x9）" becomes "done".
          if (line.trim().startsWith("-")) {
            progress++;
            updateText
                .append(line.trim().substring(1).trim().replaceAll("（session-[^）]*）", ""))
                .append('\n');
          }
        }
        // What follows the block becomes the visible message.
        body = body.substring(updates.end());
      }
      // Auto reports are shown as a notice, not as a user bubble.
      if (auto) {
        TextView notice =
            Ui.text(this, "派活进展 · 自动通知\n" + updateText.toString().trim(), 13, Ui.muted, false);
        notice.setBackground(Ui.round(this, 0x144d6bfe, 12, 0));
        int padH = Ui.dp(this, 12);
        notice.setPadding(padH, Ui.dp(this, 8), padH, Ui.dp(this, 8));
        return notice;
      }
      TextView bubble =
          Ui.body(this, body + (progress > 0 ? "\n（附带 " + progress + " 条派活进展）" : ""));
      bubble.setTextIsSelectable(true);
      bubble.setBackground(Ui.round(this, Ui.soft, 14, 0));
      int pad = Ui.dp(this, 12);
      bubble.setPadding(pad, Ui.dp(this, 9), pad, Ui.dp(this, 9));
      LinearLayout wrap = Ui.vbox(this);
      // End gravity plus the left margin set the bubble against the right edge.
      wrap.setGravity(Gravity.END);
      LinearLayout.LayoutParams lp = Ui.wrap();
      lp.leftMargin = Ui.dp(this, 40);
      wrap.addView(bubble, lp);
      return wrap;
    }
    if ("assistant".equals(kind)) {
      LinearLayout column = Ui.vbox(this);
      JSONArray parts = entry.optJSONArray("parts");
      StringBuilder thinking = new StringBuilder();
      // Text parts render in order. Reasoning parts are joined into one fold inserted at index 0
      // above the replies, and its key "r" plus seq keeps the fold open across renders.
      for (int i = 0; parts != null && i < parts.length(); i++) {
        JSONObject part = parts.optJSONObject(i);
        if ("text".equals(part.optString("kind"))
            && !part.optString("text").isEmpty()) {
          TextView reply = Ui.body(this, part.optString("text"));
          reply.setTextIsSelectable(true);
          column.addView(reply, Ui.match());
        } else if ("reasoning".equals(part.optString("kind"))) {
          thinking.append(part.optString("text"));
        }
      }
      if (thinking.length() > 0)
        column.addView(
            fold("思考过程", thinking.toString(), "r" + entry.optInt("seq"), false), 0);
      if (entry.optBoolean("streaming")) column.addView(Ui.hint(this, "生成中…"));
      // null when there is nothing to show, for example only empty text parts with no reasoning
      // and no streaming.
      return column.getChildCount() == 0 ? null : column;
    }
    // Tools whose names start with companion_ get cards only in companion conversations; elsewhere
    // they fall through to the generic fold.
    if ("tool".equals(kind) && companion && entry.optString("name").startsWith("companion_"))
      return companionTool(entry);
    if ("tool".equals(kind)) {
      String name = entry.optString("name", "工具");
      String summary = entry.optString("summary", "");
      // The label is name, optional summary, then a suffix for running or error, with running
      // taking precedence.
      String label =
          "⚙ "
              + name
              + (summary.isEmpty() ? "" : " · " + summary)
              + (entry.optBoolean("running")
                  ? "（运行中）"
                  : entry.optBoolean("isError") ? "（出错）" : "");
      String argumentsSection = entry.optString("arguments", "");
      String output = entry.optString("output", "");
      // An output that reads "null" is treated as no output.
      if ("null".equals(output)) output = "";
      String details =
          argumentsSection + (output.isEmpty() ? "" : "\n\n" + output);
      // The key "t" plus callId keeps each tool fold's open state across renders.
      return fold(label, details, "t" + entry.optString("callId"), entry.optBoolean("isError"));
    }
    if ("turn-end".equals(kind)) {
      String reason = entry.optString("reason", "");
      // Only cancelled or interrupted turns leave a visible marker; other turn ends add nothing.
      if ("cancelled".equals(reason) || "interrupted".equals(reason))
        return Ui.hint(this, "— 已停止 —");
      return null;
    }
    return null;
  }

  /** The conversation's companion tools, rendered as app-language cards. */
  private View companionTool(JSONObject entry) {
    // Parses the arguments and output as JSON first. A running call becomes a placeholder, and the
    // rest is chosen by tool name and whether it failed.
    String name = entry.optString("name");
    JSONObject args = parse(entry.optString("arguments"));
    JSONObject result = parse(entry.optString("output"));
    if (entry.optBoolean("running")) return Ui.hint(this, "…");
    // Failed means an error flag, missing or unparsable output, or ok set to false. A missing ok
    // counts as success because it defaults to true.
    boolean failed = entry.optBoolean("isError") || result == null || !result.optBoolean("ok", true);
    if ("companion_dispatch".equals(name) || "companion_send".equals(name)
        || "companion_cancel".equals(name)) {
      if (failed)
        return Ui.text(this, "没派成：" + (result != null ? result.optString("error", "失败") : "失败"), 13, Ui.DANGER, false);
      // result is non-null past this point because a null result counts as failed. The task id
      // comes from the result, or else from the arguments.
      String taskId = result.optString("taskId", args != null ? args.optString("taskId") : "");
      String title = result.optString("title",
          args != null ? args.optString("title", "工作对话") : "工作对话");
      LinearLayout card = Ui.card(this);
      card.setBackground(Ui.round(this, Ui.surface, 14, Ui.ACCENT));
      card.addView(
          Ui.text(this, "companion_dispatch".equals(name)
              ? "➜ 已派给「" + title + "」"
              : "companion_cancel".equals(name)
                  ? "已停止一个工作对话"
                  : "已追加给工作对话", 15, Ui.text, true));
      if ("companion_dispatch".equals(name))
        card.addView(Ui.hint(this, Ui.permissionLabel(result.optString("permission")) + " · 点开查看进度"),
            Ui.top(this, 4));
      // Without a task id the card has no tap action. With one, a tap opens that task's session
      // with the same desktop and no companion extra.
      if (!taskId.isEmpty()) card.setOnClickListener(v ->
          startActivity(new Intent(this, SessionActivity.class)
              .putExtra("desktop", desktop).putExtra("session", taskId)));
      return card;
    }
    if ("companion_set_profile".equals(name) && !failed)
      return Ui.hint(this, "✎ 记下了名字和称呼");
    if ("companion_remember".equals(name) && !failed) {
      // A memory the server reports as a duplicate adds nothing to the transcript.
      if (result.optBoolean("duplicate")) return null; // already remembered
      return Ui.hint(this, "📌 记住了：" + (args != null ? args.optString("text") : ""));
    }
    if ("companion_forget".equals(name) && !failed) return Ui.hint(this, "🗑 忘掉了一条记忆");
    // Any failed call that reaches here gets the warning line; an unrecognised call that succeeded
    // gets null.
    if (failed)
      return Ui.text(this, "没记下：" + (result != null ? result.optString("error", "失败") : "失败"), 12, 0xfff08c2b, false);
    return null;
  }

  private static JSONObject parse(String text) {
    // Returns null for null, empty or "null" text and for anything that does not parse as a JSON
    // object, a JSON array included.
    try {
      return text == null || text.isEmpty() || "null".equals(text) ? null : new JSONObject(text);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Builds a collapsible card. The head shows the label in the danger colour on error, and the
   * body is cut to 4000 characters plus an ellipsis and starts open only if the key is in
   * expanded.
   */
  private View fold(String label, String details, String key, boolean error) {
    LinearLayout card = Ui.vbox(this);
    card.setBackground(Ui.round(this, Ui.surface, 10, Ui.line));
    int pad = Ui.dp(this, 10);
    card.setPadding(pad, pad, pad, pad);
    TextView head =
        Ui.text(this, label, 13, error ? Ui.DANGER : Ui.muted, false);
    Ui.ellipsize(head, 2);
    card.addView(head);
    TextView body =
        Ui.text(this, details.length() > 4000 ? details.substring(0, 4000) + "…" : details, 12, Ui.text, false);
    body.setTypeface(android.graphics.Typeface.MONOSPACE);
    body.setTextIsSelectable(true);
    body.setVisibility(expanded.contains(key) ? View.VISIBLE : View.GONE);
    card.addView(body, Ui.top(this, 6));
    card.setOnClickListener(
        v -> {
          // Each toggle also updates expanded, so the next render rebuilds the card in the same
          // state.
          boolean show = body.getVisibility() != View.VISIBLE;
          body.setVisibility(show ? View.VISIBLE : View.GONE);
          if (show) expanded.add(key);
          else expanded.remove(key);
        });
    return card;
  }

  private void renderWaiting(JSONArray approvals, JSONArray questions) {
    // The key joins the flag with the raw JSON text of both arrays; a missing array contributes
    // "null". An unchanged key keeps the existing cards, including typed text and checked options.
    String key = sessionApprovalSupported + ":" + approvals + questions;
    if (key.equals(lastWaitingKey)) return;
    lastWaitingKey = key;
    waiting.removeAllViews();
    for (int i = 0; approvals != null && i < approvals.length(); i++) {
      JSONObject approval = approvals.optJSONObject(i);
      // Decisions already settled through ApprovalActions are hidden even while the server still
      // lists them.
      if (approval != null && !settled("approvals", approval))
        waiting.addView(approvalCard(approval), Ui.top(this, 8));
    }
    for (int i = 0; questions != null && i < questions.length(); i++) {
      JSONObject question = questions.optJSONObject(i);
      if (question != null && !settled("questions", question))
        waiting.addView(questionCard(question), Ui.top(this, 8));
    }
  }

  private boolean settled(String field, JSONObject value) {
    // Decisions are tracked per desktop, session, field and event id.
    return DraladorApp.get().decisions.settled(
        ApprovalActions.key(desktop, sessionId, field, value.optString("eventId")));
  }

  // The callback clears the waiting key so the next load rebuilds the cards.
  private void submitDecision(View card, String field, String eventId,
      JSONObject body, boolean allow) {
    // allow is passed through untouched; callers set it from the button pressed.
    ApprovalActions.submit(this, desktop, sessionId, field, eventId, body, allow,
        card, () -> {
          lastWaitingKey = "";
          load();
        });
  }

  private View approvalCard(JSONObject approval) {
    // Offers reject and allow-once, and an allow-for-the-whole-conversation button only when
    // session approval is supported.
    LinearLayout card = Ui.card(this);
    card.setBackground(Ui.round(this, Ui.surface, 14, 0xfff08c2b));
    String toolName = approval.optString("toolName", "工具");
    card.addView(Ui.text(this, "等待你的权限选择", 15, Ui.text, true));
    String reason = approval.optString("reason", "");
    card.addView(Ui.body(this, toolName + " 正在等待，任务尚未结束。" + (reason.isEmpty() ? "" : "\n" + reason)), Ui.top(this, 4));
    LinearLayout actions = Ui.hbox(this);
    TextView once = Ui.secondary(this, "允许本次");
    TextView reject = Ui.primary(this, "拒绝");
    actions.addView(once, Ui.weight(1));
    LinearLayout.LayoutParams rejectLp = Ui.weight(1);
    rejectLp.leftMargin = Ui.dp(this, 10);
    actions.addView(reject, rejectLp);
    card.addView(actions, Ui.top(this, 10));
    String eventId = approval.optString("eventId");
    reject.setOnClickListener(
        v -> submitDecision(card, "approvals", eventId, ApprovalActions.outcome("rejected"), false));
    once.setOnClickListener(
        v -> submitDecision(card, "approvals", eventId, ApprovalActions.outcome("allowed-once"), true));
    if (sessionApprovalSupported) {
      TextView session = Ui.primary(this, "本对话全部允许");
      card.addView(session, Ui.top(this, 8));
      card.addView(Ui.hint(this, ApprovalActions.SCOPE_HINT),
          Ui.top(this, 4));
      session.setOnClickListener(v -> submitDecision(card, "approvals", eventId,
          ApprovalActions.outcome("allowed-session"), true));
    }
    // A card rebuilt while its decision is still in flight comes back disabled.
    ApprovalActions.enabled(card, !DraladorApp.get().decisions.busy(
        ApprovalActions.key(desktop, sessionId, "approvals", eventId)));
    return card;
  }

  private View questionCard(JSONObject question) {
    LinearLayout card = Ui.card(this);
    // One question event can hold several sub-questions. Each gets its own inputs and a reader
    // that writes its answer into replies at its own index.
    JSONArray questions = question.optJSONArray("questions");
    List<Runnable> readers = new ArrayList<>();
    JSONArray replies = new JSONArray();
    boolean safety = false;
    for (int index = 0; questions != null && index < questions.length(); index++) {
      JSONObject item = questions.optJSONObject(index);
      boolean guard = SAFETY_QUESTION.equals(item.optString("id"))
          || "高风险操作确认".equals(item.optString("header"));
      // safety becomes true if any sub-question is a guard.
      safety |= guard;
      // The background is set again for each sub-question, so the last one decides the border
      // colour.
      card.setBackground(Ui.round(this, Ui.surface, 14, guard ? Ui.DANGER : Ui.ACCENT));
      card.addView(Ui.text(this, item.optString("header", "问题"), 15, guard ? Ui.DANGER : Ui.text, true),
          Ui.top(this, index == 0 ? 0 : 12));
      card.addView(Ui.body(this, item.optString("question", "")), Ui.top(this, 4));
      String detail = item.optString("detail", "");
      if (!detail.isEmpty()) {
        TextView block = Ui.text(this, detail, 12, Ui.text, false);
        block.setTypeface(android.graphics.Typeface.MONOSPACE);
        block.setTextIsSelectable(true);
        card.addView(block, Ui.top(this, 4));
      }
      JSONArray options = item.optJSONArray("options");
      boolean multiple = item.optBoolean("multiSelect");
      List<CheckBox> checkboxes = new ArrayList<>();
      // The radio group is always created but is added only in single-choice mode; in multi mode
      // it stays empty and unused.
      RadioGroup choices = new RadioGroup(this);
      for (int option = 0; options != null && option < options.length(); option++) {
        JSONObject value = options.optJSONObject(option);
        String label = value.optString("label")
            + (value.optString("description").isEmpty() ? "" : "\n" + value.optString("description"));
        if (multiple) {
          CheckBox box = new CheckBox(this);
          box.setText(label);
          // The tag holds the bare label without its description, and that label is what gets sent
          // as the selection.
          box.setTag(value.optString("label"));
          box.setTextColor(Ui.text);
          checkboxes.add(box);
          card.addView(box);
        } else {
          RadioButton radio = new RadioButton(this);
          radio.setText(label);
          radio.setTag(value.optString("label"));
          radio.setTextColor(Ui.text);
          choices.addView(radio);
        }
      }
      if (!multiple) card.addView(choices);
      // For guard questions the text box is created but never shown, so its text stays empty and
      // no custom answer is read.
      EditText fallback = Ui.input(this, "也可以写自己的回答", false);
      // safety-guard questions take no free-text answer
      if (!guard) card.addView(fallback, Ui.top(this, 6));
      final int answerIndex = index;
      readers.add(
          () -> {
            try {
              JSONArray selected = new JSONArray();
              if (multiple) {
                for (CheckBox box : checkboxes)
                  if (box.isChecked()) selected.put(box.getTag());
              } else if (choices.getCheckedRadioButtonId() != View.NO_ID) {
                selected.put(
                    choices
                        .findViewById(choices.getCheckedRadioButtonId())
                        .getTag());
              }
              String custom = fallback.getText().toString().trim();
              // in radio mode a custom answer replaces the selection
              if (!custom.isEmpty() && !multiple) selected = new JSONArray();
              JSONObject reply =
                  new JSONObject().put("id", item.optString("id")).put("selected", selected);
              if (!custom.isEmpty()) reply.put("custom", custom);
              // Putting at an index pads any missing earlier slots with nulls.
              replies.put(answerIndex, reply);
            } catch (Exception ignored) {
              // a question that can't be read stays unanswered
            }
          });
    }
    LinearLayout actions = Ui.hbox(this);
    TextView cancel = Ui.secondary(this, "取消提问");
    TextView submit = Ui.primary(this, "提交并继续");
    actions.addView(cancel, Ui.weight(1));
    LinearLayout.LayoutParams submitLp = Ui.weight(1);
    submitLp.leftMargin = Ui.dp(this, 10);
    actions.addView(submit, submitLp);
    card.addView(actions, Ui.top(this, 10));
    String eventId = question.optString("eventId");
    // Cancelling sends no answers and never counts as allowing.
    cancel.setOnClickListener(v -> submitDecision(card, "questions", eventId, ApprovalActions.answers(null, false), false));
    // Effectively final copy so the submit lambda can read the accumulated flag.
    boolean fullSafetyGrant = safety;
    submit.setOnClickListener(
        v -> {
          // The readers run again on every tap and overwrite the earlier answers.
          for (Runnable read : readers) read.run();
          // every question needs a selection or a custom answer
          for (int index = 0; index < replies.length(); index++) {
            JSONObject reply = replies.optJSONObject(index);
            // && binds tighter than ||, so a reply fails when it is missing, or when its selection
            // is empty and it has no custom text.
            if (reply == null
                || reply.optJSONArray("selected").length() == 0
                    && !reply.has("custom")) {
              Ui.toast("请回答每个问题");
              return;
            }
          }
          // Counts as allowing only for a guard question whose serialized replies contain the
          // allow label anywhere, a custom answer included.
          boolean selectedAllow =
              fullSafetyGrant && replies.toString().contains(SAFETY_ALLOW);
          submitDecision(card, "questions", eventId, ApprovalActions.answers(replies, false), selectedAllow);
        });
    // The session-wide grant appears only when supported and when the question is purely a safety
    // check.
    if (sessionApprovalSupported && ApprovalActions.safetyOnly(question)) {
      TextView session = Ui.primary(this, "本对话全部允许");
      card.addView(session, Ui.top(this, 8));
      card.addView(Ui.hint(this, ApprovalActions.SCOPE_HINT),
          Ui.top(this, 4));
      session.setOnClickListener(v -> submitDecision(card, "questions", eventId, ApprovalActions.safetyGrant(), true));
    }
    ApprovalActions.enabled(card, !DraladorApp.get().decisions.busy(
        ApprovalActions.key(desktop, sessionId, "questions", eventId)));
    return card;
  }

  private void send() {
    // Text and attachments are captured before the request so that success clears only what was
    // sent.
    String text = input.getText().toString().trim();
    if (text.isEmpty() && attachments.isEmpty()) return;
    Ui.busy(sendButton, true, "…");
    DraladorApp app = DraladorApp.get();
    // The array holds the same attachment objects, so indexOf finds them later even if the list
    // has changed meanwhile.
    JSONArray files = new JSONArray(attachments);
    app.run(
        () ->
            new JSONObject(
                app.client()
                    .request(
                        desktop,
                        "POST",
                        api("/messages"),
                        new JSONObject().put("text", text).put("attachments", files).toString(),
                        false)),
        new DraladorApp.Done<>() {
          @Override public void ok(JSONObject result) {
            // Success means the session is now working, so the button reads stop until a render
            // says otherwise.
            Ui.busy(sendButton, false, "停止");
            // Only what this request carried is cleared: text typed or files attached meanwhile
            // stay.
            if (input.getText().toString().trim().equals(text)) input.setText("");
            for (int i = 0; i < files.length(); i++) {
              // Removing by the same index from both keeps the chips aligned with the attachment
              // list.
              int at = attachments.indexOf(files.opt(i));
              if (at >= 0) {
                attachments.remove(at);
                attachedRow.removeViewAt(at);
              }
            }
            // The server may answer with a different permission than the one shown, so the chip
            // follows the response.
            setPermission(result.optString("permission", permission));
            load();
          }

          @Override public void fail(CoreError error) {
            // On failure the label goes back to match the last known running state.
            Ui.busy(sendButton, false, running ? "停止" : "发送");
            Ui.toast(error.message);
          }
        });
  }

  private void stop() {
    // Posts an empty JSON body to cancel, then reloads so the turn-end marker and the button label
    // update.
    DraladorApp app = DraladorApp.get();
    app.run(
        () -> app.client().request(desktop, "POST", api("/cancel"), "{}", false),
        new DraladorApp.Done<>() {
          @Override public void ok(String body) {
            Ui.toast("已停止");
            load();
          }
        });
  }

  private void loadPermission() {
    // Fetches the current preset for the chip; on failure the chip keeps the value it had.
    DraladorApp app = DraladorApp.get();
    app.run(
        () -> new JSONObject(app.client().request(desktop, "GET", api("/permission"), "", false)),
        new DraladorApp.Done<>() {
          @Override public void ok(JSONObject value) {
            setPermission(value.optString("current", permission));
          }

          @Override public void fail(CoreError error) {
            // silent: the chip keeps its last/default value
          }
        });
  }

  private void setPermission(String value) {
    // The same permission drives the chip's text and colour, its tinted background and the
    // full-access banner.
    permission = value;
    permissionChip.setText(Ui.permissionLabel(value));
    permissionChip.setTextColor(Ui.permissionColor(value));
    // Swaps the colour's alpha for 0x22 to tint the chip; for example 0xff4d6bfe becomes
    // 0x224d6bfe.
    permissionChip.setBackground(Ui.round(this, (Ui.permissionColor(value) & 0x00ffffff) | 0x22000000, 999, 0));
    fullBar.setVisibility("danger-full-access".equals(value) ? View.VISIBLE : View.GONE);
  }

  private void choosePermission() {
    // presets and labels are parallel arrays, and the dialog's index picks from both.
    String[] presets = {"read-only", "workspace-write", "danger-full-access"};
    String[] labels = {
      "只读：只能看，不能改文件或执行命令",
      "工作区可写：可改工作目录里的文件",
      "Full Access：可执行任何命令（需验证，仅本对话）"
    };
    new AlertDialog.Builder(this)
        .setTitle("这个对话的权限")
        .setItems(
            labels,
            (d, which) -> {
              String value = presets[which];
              // Full access goes through Lock.verify first, and only a verified result sends the
              // request with the verified flag set.
              if ("danger-full-access".equals(value))
                Lock.verify(
                    this,
                    "开启 Full Access",
                    "仅对当前对话有效",
                    ok -> {
                      if (ok) selectPermission(value, true);
                    });
              else selectPermission(value, false);
            })
        .show();
  }

  private void selectPermission(String value, boolean verified) {
    DraladorApp app = DraladorApp.get();
    app.run(
        () ->
            new JSONObject(
                app.client()
                    .request(
                        desktop,
                        "POST",
                        api("/permission"),
                        new JSONObject().put("preset", value).toString(),
                        verified)),
        new DraladorApp.Done<>() {
          @Override public void ok(JSONObject result) {
            // When the server caps the request, current holds the level actually applied, and the
            // toast names it.
            setPermission(result.optString("current"));
            if (result.optBoolean("capped"))
              Ui.toast("电脑上设置的手机最高权限是「" + Ui.permissionLabel(result.optString("current")) + "」");
          }
        });
  }

  private void loadModel() {
    DraladorApp app = DraladorApp.get();
    app.run(
        () -> new JSONObject(app.client().request(desktop, "GET", api("/models"), "", false)),
        new DraladorApp.Done<>() {
          @Override public void ok(JSONObject value) {
            JSONObject current = value.optJSONObject("current");
            if (current == null) return;
            // Effort is left out of the chip when empty or "null".
            String effort = current.optString("reasoningEffort", "");
            modelChip.setText(
                "模型："
                    + current.optString("model")
                    + (effort.isEmpty() || "null".equals(effort) ? "" : " · " + effort)
                    + "  ›");
          }

          @Override public void fail(CoreError error) {
            // silent: the chip keeps its last text
          }
        });
  }

  private void chooseModel() {
    DraladorApp app = DraladorApp.get();
    app.run(
        () -> new JSONObject(app.client().request(desktop, "GET", "/v1/catalog", "", false)),
        new DraladorApp.Done<>() {
          @Override public void ok(JSONObject catalog) {
            // The catalog is flattened into three parallel lists indexed by dialog position: group
            // and model ids with the default effort, the effort list, and the label.
            List<String[]> models = new ArrayList<>();
            List<JSONArray> efforts = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            JSONArray groups = catalog.optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
              JSONObject group = groups.optJSONObject(i);
              JSONArray list = group.optJSONArray("models");
              for (int j = 0; list != null && j < list.length(); j++) {
                JSONObject model = list.optJSONObject(j);
                models.add(
                    new String[] {
                      group.optString("id"), model.optString("id"), model.optString("defaultEffort", "")
                    });
                efforts.add(model.optJSONArray("efforts"));
                labels.add(
                    group.optString("name") + " · " + model.optString("name", model.optString("id")));
              }
            }
            if (labels.isEmpty()) {
              Ui.toast("电脑上没有可用的模型");
              return;
            }
            new AlertDialog.Builder(SessionActivity.this)
                .setTitle("选择模型")
                .setItems(
                    labels.toArray(new String[0]),
                    (d, which) -> {
                      JSONArray levels = efforts.get(which);
                      String[] entry = models.get(which);
                      // A model with no effort levels is selected at once with a null effort,
                      // which selectModel sends as JSON null.
                      if (levels == null || levels.length() == 0) {
                        selectModel(entry[0], entry[1], null);
                        return;
                      }
                      // Otherwise a second dialog lists the effort labels and sends the chosen
                      // effort's id.
                      String[] choices = new String[levels.length()];
                      for (int i = 0; i < choices.length; i++)
                        choices[i] = levels.optJSONObject(i).optString("label");
                      new AlertDialog.Builder(SessionActivity.this)
                          .setTitle("推理档位")
                          .setItems(
                              choices,
                              (d2, level) ->
                                  selectModel(
                                      entry[0], entry[1],
                                      levels.optJSONObject(level).optString("id")))
                          .show();
                    })
                .show();
          }
        });
  }

  private void selectModel(String provider, String model, String effort) {
    DraladorApp app = DraladorApp.get();
    app.run(
        () ->
            app.client()
                .request(
                    desktop,
                    "POST",
                    api("/model"),
                    new JSONObject()
                        .put("provider", provider)
                        .put("model", model)
                        .put("effort", effort == null ? JSONObject.NULL : effort)
                        .toString(),
                    false),
        new DraladorApp.Done<>() {
          @Override public void ok(String result) {
            Ui.toast("已切换模型");
            // Reloads the chip from the server instead of trusting the values just chosen.
            loadModel();
          }
        });
  }

  private void showFiles() {
    DraladorApp app = DraladorApp.get();
    app.run(
        () ->
            new JSONObject(app.client().request(desktop, "GET", api("/files"), "", false))
                .getJSONArray("items"),
        new DraladorApp.Done<>() {
          @Override public void ok(JSONArray files) {
            if (files.length() == 0) {
              Ui.toast("工作目录里没有文件");
              return;
            }
            String[] labels = new String[files.length()];
            for (int i = 0; i < labels.length; i++) {
              JSONObject file = files.optJSONObject(i);
              labels[i] =
                  file.optString("path") + "\n" + size(file.optLong("size")) + " · " + Ui.ago(file.optLong("modified"));
            }
            new AlertDialog.Builder(SessionActivity.this)
                .setTitle("工作目录里最近的文件")
                .setItems(labels, (d, which) -> open(files.optJSONObject(which).optString("path")))
                .show();
          }
        });
  }

  /**
   * 512 gives "512 B", 1536 gives "1 KB" through integer division, and 5242880 gives "5.0 MB". The
   * format uses the default locale's decimal mark.
   */
  private static String size(long bytes) {
    if (bytes < 1024) return bytes + " B";
    if (bytes < 1024 * 1024) return bytes / 1024 + " KB";
    return String.format("%.1f MB", bytes / 1048576.0);
  }

  private void open(String path) {
    // Keeps the last path segment with word characters, dots, hyphens and the CJK range, and turns
    // everything else into underscores; "docs/a b.txt" becomes "a_b.txt". A path ending in a slash
    // gets the name "file".
    String name =
        path.substring(path.lastIndexOf('/') + 1).replaceAll("[^\\w.\\-\\u4e00-\\u9fa5]", "_");
    File target = new File(FilesProvider.dir(this), name.isEmpty() ? "file" : name);
    Ui.toast("正在下载 " + name);
    DraladorApp app = DraladorApp.get();
    app.run(
        () -> app.client().download(desktop, sessionId, path, target.getAbsolutePath()),
        new DraladorApp.Done<>() {
          @Override public void ok(Long bytes) {
            // Images and known text extensions open in the app's own viewer, matched without
            // regard to case.
            String lower = name.toLowerCase();
            // images and text open in-app; everything else goes to the chooser
            if (lower.matches(".*\\.(png|jpe?g|gif|webp)$")) {
              startActivity(
                  new Intent(SessionActivity.this, TextPageActivity.class)
                      .putExtra("title", name)
                      .putExtra("file", target.getAbsolutePath())
                      .putExtra("image", true));
              return;
            }
            if (lower.matches(".*\\.(txt|md|json|csv|log|py|js|ts|java|go|kt|html|xml|ya?ml|toml|ini|sh|sql)$")) {
              startActivity(
                  new Intent(SessionActivity.this, TextPageActivity.class)
                      .putExtra("title", name)
                      .putExtra("file", target.getAbsolutePath()));
              return;
            }
            // Other types go to a chooser with read permission on the provider URI; the toast
            // covers the case where no app can open it.
            Intent view =
                new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FilesProvider.uri(target), FilesProvider.typeOf(name))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
              startActivity(Intent.createChooser(view, "打开 " + name));
            } catch (Exception exception) {
              Ui.toast("手机上没有能打开这类文件的应用");
            }
          }
        });
  }

  // ------------------------------------------------------------ attachments

  private void pickAttachment() {
    // Lets the user pick several openable documents of any type at once.
    startActivityForResult(
        new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
        REQUEST_ATTACH);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    // Other request codes are handed to the superclass untouched.
    if (request != REQUEST_ATTACH) {
      super.onActivityResult(request, result, data);
      return;
    }
    if (result != RESULT_OK || data == null) return;
    List<Uri> picked = new ArrayList<>();
    // Several picks arrive as clip data and a single pick as data.
    if (data.getClipData() != null)
      for (int i = 0; i < data.getClipData().getItemCount(); i++)
        picked.add(data.getClipData().getItemAt(i).getUri());
    else if (data.getData() != null) picked.add(data.getData());
    // Starts from the bytes already attached, so the 20 MiB limit covers everything pending across
    // picks.
    int used = 0;
    for (JSONObject attachment : attachments) used += attachment.optInt("bytes");
    for (Uri uri : picked) {
      try {
        String name = "附件";
        try (Cursor cursor =
            getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
          if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        byte[] bytes;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
          // Reads at most one byte past the limit, which is enough to spot an oversized file
          // without reading all of it.
          bytes = input.readNBytes(MAX_ATTACH_BYTES + 1);
        }
        // Example: 15 MiB already attached plus a 6 MiB file makes 21 MiB, over the limit. The
        // return also drops any remaining picks, while files added earlier in this loop stay.
        if (used + bytes.length > MAX_ATTACH_BYTES) {
          Ui.toast("附件总大小不能超过 20 MB");
          return;
        }
        used += bytes.length;
        // A null MIME type is sent as an empty string.
        String mime = getContentResolver().getType(uri);
        attachments.add(
            new JSONObject()
                .put("name", name)
                .put("mediaType", mime == null ? "" : mime)
                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("bytes", bytes.length));
        TextView chip = Ui.chip(this, name + " ×", Ui.ACCENT);
        // The chip holds a reference to its own object, so removing it stays correct after other
        // removals shift the indexes.
        JSONObject added = attachments.get(attachments.size() - 1);
        chip.setOnClickListener(
            v -> {
              attachments.remove(added);
              attachedRow.removeView(v);
            });
        LinearLayout.LayoutParams lp = Ui.wrap();
        lp.rightMargin = Ui.dp(this, 6);
        attachedRow.addView(chip, lp);
      } catch (Exception exception) {
        // A failure on one file shows a toast and moves on to the next.
        Ui.toast("读取附件失败：" + exception.getMessage());
      }
    }
  }
}
