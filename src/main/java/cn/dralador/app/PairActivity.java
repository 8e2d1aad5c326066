/*
 * Runs the phone side of pairing with a desktop as a series of full-screen pages, each built by
 * page(), which clears the single root container first. The flow starts on the camera scan page. A
 * decoded QR value goes to describe(), which fetches the invite's description and shows confirm();
 * the manual path collects a typed code instead. Both paths go through verifyThenPair(), which
 * gates pair() behind Lock.verify, and pair() ends on success() or failed(). The scanner field is
 * the shared state: each path away from scanning stops and clears it, and onPause/onResume use
 * rescan to restart scanning after the activity returns.
 */
package cn.dralador.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Scan the desktop's QR, type the code manually, verify the desktop, pair, show progress. */
public final class PairActivity extends BaseActivity {
  /**
   * Request code that onRequestPermissionsResult matches, so the camera prompt's answer is told
   * apart from any other permission result.
   */
  private static final int REQUEST_CAMERA = 41;
  /**
   * Container for the current page; page() empties it before each new screen, so each step
   * replaces the previous one.
   */
  private LinearLayout root;
  /**
   * Non-null only while a camera scan runs; typeCode, describe and onPause stop it and set it back
   * to null.
   */
  private QrScanner scanner;
  /**
   * Set when onPause stops a running scan, so that onResume starts the scan page again.
   */
  private boolean rescan;

  /**
   * Builds the root once and goes straight to the scan page; every later page reuses this root.
   */
  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    root = Ui.vbox(this);
    setContentView(root);
    scan();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (scanner != null) {
      scanner.stop();
      scanner = null;
      rescan = true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (rescan) {
      rescan = false;
      // scan() builds a new page, preview and QrScanner, because onPause discarded the previous
      // scanner.
      scan();
    }
  }

  /**
   * Removes all views from root, adds a frame titled with the given text that fills the screen,
   * and returns the frame's body for the caller to fill.
   */
  private LinearLayout page(String title) {
    root.removeAllViews();
    LinearLayout body = frame(title, true);
    root.addView(body, Ui.lp(-1, -1));
    return body;
  }

  /**
   * Puts a vertical box with 20dp left, right and bottom padding, and none on top, into a scroll
   * view inside the given frame, and returns the box.
   */
  private LinearLayout padded(LinearLayout frame) {
    LinearLayout box = Ui.vbox(this);
    int pad = Ui.dp(this, 20);
    box.setPadding(pad, 0, pad, pad);
    frame.addView(Ui.scroll(this, box), Ui.lp(-1, -1));
    return box;
  }

  // ---- Scan --------------------------------------------------------------

  private void scan() {
    // Builds the scan page. Without the camera permission it asks for it and stops; otherwise it
    // starts a QrScanner that draws into the preview and reports through a listener.
    LinearLayout box = padded(page("\u8fde\u63a5\u7535\u8111"));
    box.addView(
        Ui.hint(
            this,
            "\u5728\u7535\u8111\u4e0a\u6253\u5f00 DeepSeek Desktop\uff1a\u8bbe\u7f6e \u2192 \u624b\u673a\u8fde\u63a5 \u2192 \u6253\u5f00\u300c\u5141\u8bb8\u624b\u673a\u8fde\u63a5\u300d\u2192 \u663e\u793a\u914d\u5bf9\u4e8c\u7ef4\u7801\u3002"));

    FrameLayout viewport = new FrameLayout(this);
    viewport.setBackground(Ui.round(this, 0xFF000000, 16, 0));
    // Clipping to the outline keeps the camera preview inside the viewport's rounded shape.
    viewport.setClipToOutline(true);
    TextureView preview = new TextureView(this);
    viewport.addView(preview, new FrameLayout.LayoutParams(-1, -1));
    // Centering guide.
    View guide = new View(this);
    guide.setBackground(Ui.round(this, 0, 16, 0xFFFFFFFF));
    // The 200dp guide square is centred over a preview that is 320dp tall, as set below.
    int g = Ui.dp(this, 200);
    viewport.addView(
        guide, new FrameLayout.LayoutParams(g, g, Gravity.CENTER));
    box.addView(viewport, Ui.lp(-1, Ui.dp(this, 320)));
    ((LinearLayout.LayoutParams) viewport.getLayoutParams()).topMargin = Ui.dp(this, 14);

    // The listener below captures status to show scanner errors.
    TextView status = Ui.hint(this, "\u628a\u4e8c\u7ef4\u7801\u653e\u8fdb\u6846\u91cc");
    status.setGravity(Gravity.CENTER);
    box.addView(status, Ui.top(this, 10));

    // Manual entry is offered on this page whether or not the camera is usable, including after
    // the permission is refused.
    TextView fallback = Ui.secondary(this, "\u626b\u4e0d\u4e86\uff1f\u624b\u52a8\u8f93\u5165\u914d\u5bf9\u7801");
    fallback.setOnClickListener(v -> typeCode());
    box.addView(fallback, Ui.top(this, 16));

    // Without the permission no scanner is created, so scanner stays null and onPause will not set
    // rescan. The page stays up with a status message and the fallback link, and scanning starts
    // only from onRequestPermissionsResult.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      status.setText("\u9700\u8981\u76f8\u673a\u6743\u9650\u6765\u626b\u63cf\u4e8c\u7ef4\u7801\uff1b\u4e5f\u53ef\u4ee5\u624b\u52a8\u8f93\u5165\u914d\u5bf9\u7801");
      requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
      return;
    }
    // Both callbacks are posted with runOnUiThread, so the view work runs on the UI thread
    // whichever thread QrScanner calls from. A decoded value goes to describe().
    scanner =
        new QrScanner(
            this,
            preview,
            new QrScanner.Listener() {
              @Override
              public void onCode(String value) {
                runOnUiThread(() -> describe(value));
              }

              @Override
              public void onError(String message) {
                runOnUiThread(() -> status.setText(message));
              }
            });
    scanner.start();
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
    if (code == REQUEST_CAMERA && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      scan();
    }
  }

  // ---- Manual code -------------------------------------------------------

  private void typeCode() {
    // Releases the camera before the manual page replaces the scan page. Clearing the field also
    // keeps onPause from setting rescan while this page is shown.
    if (scanner != null) {
      scanner.stop();
      scanner = null;
    }
    LinearLayout box = padded(page("\u8f93\u5165\u914d\u5bf9\u7801"));
    box.addView(
        Ui.hint(this, "\u8f93\u5165\u7535\u8111\u4e0a\u4e8c\u7ef4\u7801\u4e0b\u65b9\u7684 8 \u4f4d\u914d\u5bf9\u7801\uff0c\u4f8b\u5982 k7pm-29xq\u3002"));
    EditText code = Ui.input(this, "xxxx-xxxx", false);
    // The visible-password variation with the no-suggestions flag keeps the keyboard from offering
    // suggestions or corrections for the code, while the text stays visible.
    code.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    box.addView(code, Ui.top(this, 14));

    TextView connect = Ui.primary(this, "\u8fde\u63a5");
    connect.setOnClickListener(
        v -> {
          String value = code.getText().toString().trim();
          // Only letters and digits are counted, so dashes and spaces are ignored. For example,
          // "ab12-cd34" strips to 8 characters and passes, while "ab12-cd3" strips to 7 and shows
          // a toast. The trimmed value itself, separators included, is what gets passed on.
          if (value.replaceAll("[^A-Za-z0-9]", "").length() != 8) {
            Ui.toast("\u914d\u5bf9\u7801\u662f 8 \u4f4d\u5b57\u6bcd\u548c\u6570\u5b57");
            return;
          }
          // A typed code has no invite, so invite is null, and pair() uses that null to choose
          // pairWithCode. No description was fetched, so a fixed label stands in for the desktop
          // name in the lock prompt.
          verifyThenPair(null, value, "\u8fd9\u53f0\u7535\u8111");
        });
    box.addView(connect, Ui.top(this, 14));
  }

  // ---- Confirm the desktop ----------------------------------------------

  private void describe(String invite) {
    // Stops and clears the scanner as soon as a value arrives, before the network call.
    if (scanner != null) {
      scanner.stop();
      scanner = null;
    }
    DraladorApp app = DraladorApp.get();
    // app.run calls the lambda and passes its String result to ok, or its CoreError to fail. In ok
    // the reply must parse as JSON with a string "desktop". A kind equal to "phone" sets repair,
    // which only chooses between the confirm page's two hint texts; any other kind, or none, gives
    // false. Unparsable text or a missing desktop throws and ends on the failure page with a fixed
    // message.
    app.run(
        () -> app.client().describeInvite(invite),
        new DraladorApp.Done<String>() {
          @Override
          public void ok(String value) {
            try {
              JSONObject description = new JSONObject(value);
              confirm(invite, description.getString("desktop"), "phone".equals(description.optString("kind")));
            } catch (Exception error) {
              failed("\u4e8c\u7ef4\u7801\u5185\u5bb9\u4e0d\u5b8c\u6574\uff0c\u8bf7\u5728\u7535\u8111\u4e0a\u91cd\u65b0\u751f\u6210");
            }
          }

          @Override
          public void fail(CoreError error) {
            failed(error.message);
          }
        });
  }

  /**
   * Shows the desktop name for the user to check. One button goes on to verification with the
   * invite and a null code; the other closes the activity.
   */
  private void confirm(String invite, String desktop, boolean repair) {
    LinearLayout box = padded(page("\u786e\u8ba4\u8fde\u63a5"));
    box.setGravity(Gravity.CENTER_HORIZONTAL);
    box.addView(Ui.gap(this, 24));
    TextView name = Ui.title(this, desktop);
    name.setGravity(Gravity.CENTER);
    box.addView(name, Ui.match());
    TextView hint =
        Ui.hint(
            this,
            repair
                ? "\u8fd9\u53f0\u7535\u8111\u5df2\u5728\u4f60\u7684\u79c1\u6709\u7f51\u7edc\u91cc\uff0c\u786e\u8ba4\u540e\u672c\u673a\u5c31\u80fd\u6307\u6325\u5b83\u3002"
                : "\u786e\u8ba4\u540e\uff0c\u8fd9\u53f0\u7535\u8111\u4f1a\u52a0\u5165\u4f60\u7684\u79c1\u6709\u7f51\u7edc\uff0c\u672c\u673a\u5c31\u80fd\u6307\u6325\u5b83\u3002\u8bf7\u6838\u5bf9\u7535\u8111\u540d\u79f0\u548c\u4f60\u7535\u8111\u4e0a\u663e\u793a\u7684\u4e00\u81f4\u3002");
    hint.setGravity(Gravity.CENTER);
    box.addView(hint, Ui.top(this, 10));

    TextView pair = Ui.primary(this, "\u662f\u6211\u7684\u7535\u8111\uff0c\u8fde\u63a5");
    pair.setOnClickListener(v -> verifyThenPair(invite, null, desktop));
    box.addView(pair, Ui.top(this, 28));
    TextView deny = Ui.danger(this, "\u8fd9\u4e0d\u662f\u6211\u7684\u7535\u8111");
    deny.setOnClickListener(v -> finish());
    box.addView(deny, Ui.top(this, 12));
  }

  /**
   * In every shown caller exactly one of invite and code is non-null. desktop is used only in the
   * prompt title. Pairing starts only when Lock.verify reports true; a false result leaves the
   * current page in place, so the user can tap again.
   */
  private void verifyThenPair(String invite, String code, String desktop) {
    Lock.verify(
        this,
        "\u786e\u8ba4\u8fde\u63a5 " + desktop,
        "\u8fde\u63a5\u540e\u8fd9\u53f0\u624b\u673a\u53ef\u4ee5\u6307\u6325\u8fd9\u53f0\u7535\u8111",
        verified -> {
          if (verified) {
            pair(invite, code);
          }
        });
  }

  // ---- Pair --------------------------------------------------------------

  private void pair(String invite, String code) {
    // Shows a progress message, then runs the pairing call chosen by whether invite is non-null; a
    // non-null invite would be used even if a code were also given.
    LinearLayout box = padded(page("\u6b63\u5728\u8fde\u63a5"));
    box.setGravity(Gravity.CENTER_HORIZONTAL);
    box.addView(Ui.gap(this, 40));
    TextView progress =
        Ui.body(
            this,
            "\u6b63\u5728\u6279\u51c6\u7535\u8111\u52a0\u5165\u7f51\u7edc\uff0c\u5e76\u5efa\u7acb\u52a0\u5bc6\u8fde\u63a5\u2026\n\u7b2c\u4e00\u6b21\u8fde\u63a5\u4e00\u822c\u9700\u8981\u51e0\u79d2\u949f\u3002");
    progress.setGravity(Gravity.CENTER);
    box.addView(progress, Ui.match());

    DraladorApp app = DraladorApp.get();
    app.run(
        () ->
            invite != null
                ? app.client().pairWithInvite(invite)
                : app.client().pairWithCode(code),
        new DraladorApp.Done<String>() {
          @Override
          public void ok(String desktop) {
            // The returned name becomes the app's current desktop before the success page uses it
            // for its own requests.
            app.setCurrentDesktop(desktop);
            success(desktop);
          }

          @Override
          public void fail(CoreError error) {
            failed(error.message);
          }
        });
  }

  /**
   * Success: reports the connection path (polling briefly for a direct link), offers
   * keep-awake on the computer, and shows platform-specific sleep guidance.
   */
  private void success(String desktop) {
    LinearLayout box = padded(page("\u8fde\u63a5\u6210\u529f"));
    box.setGravity(Gravity.CENTER_HORIZONTAL);
    box.addView(new WhaleView(this, 1));
    TextView name = Ui.title(this, "\u5df2\u8fde\u63a5 " + desktop);
    name.setGravity(Gravity.CENTER);
    box.addView(name, Ui.match());
    TextView path = Ui.hint(this, "\u6b63\u5728\u5224\u65ad\u8fde\u63a5\u65b9\u5f0f\u2026");
    path.setGravity(Gravity.CENTER);
    box.addView(path, Ui.top(this, 6));

    LinearLayout keep = Ui.card(this);
    keep.addView(Ui.text(this, "\u8981\u4e0d\u8981\u963b\u6b62\u7535\u8111\u4f11\u7720\uff1f", 16, Ui.text, true));
    keep.addView(
        Ui.hint(
            this,
            "\u7535\u8111\u7761\u7740\u4e86\uff0c\u624b\u673a\u5c31\u8fde\u4e0d\u4e0a\u3002\u5f00\u542f\u540e\uff0c\u53ea\u8981 DeepSeek Desktop \u5728\u8fd0\u884c\u5e76\u5f00\u7740\u300c\u5141\u8bb8\u624b\u673a\u8fde\u63a5\u300d\uff0c\u7535\u8111\u5c31\u4e0d\u4f1a\u56e0\u4e3a\u7a7a\u95f2\u81ea\u52a8\u7761\u7720\uff08\u5c4f\u5e55\u4ecd\u4f1a\u7167\u5e38\u5173\u95ed\uff09\u3002\u4e4b\u540e\u53ef\u4ee5\u5728\u7535\u8111\u7684 \u8bbe\u7f6e \u2192 \u624b\u673a\u8fde\u63a5 \u91cc\u5173\u95ed\u3002"),
        Ui.top(this, 6));
    LinearLayout row = Ui.hbox(this);
    TextView notNow = Ui.secondary(this, "\u6682\u4e0d");
    TextView enable = Ui.primary(this, "\u963b\u6b62\u7535\u8111\u4f11\u7720");
    row.addView(notNow, Ui.weight(1));
    LinearLayout.LayoutParams rightGap = Ui.weight(1);
    rightGap.leftMargin = Ui.dp(this, 10);
    row.addView(enable, rightGap);
    keep.addView(row, Ui.top(this, 12));
    box.addView(keep, Ui.top(this, 18));

    LinearLayout guide = Ui.card(this);
    guide.addView(Ui.text(this, "\u7535\u8111\u4e0a\u8fd8\u5efa\u8bae\u8fd9\u6837\u8bbe\u7f6e", 16, Ui.text, true));
    TextView steps = Ui.hint(this, "\u6b63\u5728\u8bfb\u53d6\u7535\u8111\u4fe1\u606f\u2026");
    guide.addView(steps, Ui.top(this, 6));
    box.addView(guide, Ui.top(this, 12));
    box.addView(
        Ui.hint(
            this,
            "\u4ece\u624b\u673a\u53d1\u8d77\u7684\u4efb\u52a1\u9ed8\u8ba4\u4f7f\u7528\u300c\u5de5\u4f5c\u533a\u53ef\u5199\u300d\u6743\u9650\uff1a\u53ef\u4ee5\u4fee\u6539\u5de5\u4f5c\u76ee\u5f55\u91cc\u7684\u6587\u4ef6\u3002\u9700\u8981\u66f4\u9ad8\u6743\u9650\u65f6\uff0c\u4f1a\u5148\u8bf7\u4f60\u9a8c\u8bc1\u6307\u7eb9\u6216\u9501\u5c4f\u5bc6\u7801\u3002"),
        Ui.top(this, 14));

    TextView done = Ui.primary(this, "\u53bb\u6d3e\u4e2a\u4efb\u52a1");
    done.setOnClickListener(v -> finish());
    box.addView(done, Ui.top(this, 18));

    DraladorApp app = DraladorApp.get();
    // A single background task fetches /v1/info once, then polls the path up to 10 times and
    // sleeps 400ms after each non-direct answer, so at most 10 sleeps (4 seconds) plus request
    // time. For example, the answers derp, derp, direct stop after the third poll, with two sleeps
    // (800ms). If the info request throws, no polling happens and fail runs.
    app.run(
        () -> {
          JSONObject info =
              new JSONObject(
                  app.client().request(desktop, "GET", "/v1/info", "", false));
          String pathType = "";
          for (int i = 0; i < 10 && !"direct".equals(pathType); i++) {
            // A reply without "path" yields "", which is not "direct", so polling continues.
            pathType = new JSONObject(app.client().pathJSON(desktop)).optString("path");
            if (!"direct".equals(pathType)) {
              Thread.sleep(400);
            }
          }
          // Stores the last path type under "path", replacing any such key already in info, so ok
          // receives both in one object.
          return info.put("path", pathType);
        },
        new DraladorApp.Done<JSONObject>() {
          @Override
          public void ok(JSONObject info) {
            // "direct" gets the green text and "derp" the orange relay text. Anything else,
            // including the "" left when no poll returned a path, gets a neutral message in the
            // default colour.
            String pathType = info.optString("path");
            if ("direct".equals(pathType)) {
              path.setText("\u8fde\u63a5\u65b9\u5f0f\uff1a\u76f4\u8fde \u2713\uff08\u4e0d\u6d88\u8017\u4e2d\u8f6c\u6d41\u91cf\uff09");
              path.setTextColor(0xFF2FA36B);
            } else if ("derp".equals(pathType)) {
              path.setText(
                  "\u8fde\u63a5\u65b9\u5f0f\uff1a\u7ecf\u4e2d\u7ee7\u8f6c\u53d1\uff08\u4f1a\u6d88\u8017\u4e2d\u8f6c\u6d41\u91cf\uff0c\u514d\u8d39\u7248\u6bcf\u6708 1 GB\uff09\n\u4e24\u8fb9\u7f51\u7edc\u5141\u8bb8\u65f6\u4f1a\u81ea\u52a8\u6539\u4e3a\u76f4\u8fde");
              path.setTextColor(0xFFF08C2B);
            } else {
              path.setText("\u8fde\u63a5\u65b9\u5f0f\uff1a\u6b63\u5728\u5efa\u7acb\uff0c\u7a0d\u540e\u53ef\u5728\u300c\u7535\u8111\u300d\u9875\u67e5\u770b");
            }
            // If keep-awake is already on, the enable button is put in its busy state with a done
            // label and notNow is hidden.
            if (info.optBoolean("keepAwake")) {
              Ui.busy(enable, true, "\u5df2\u5f00\u542f \u2713");
              notNow.setVisibility(View.GONE);
            }
            // A missing platform gives "", which guideFor maps to the generic text.
            steps.setText(guideFor(info.optString("platform")));
          }

          @Override
          public void fail(CoreError error) {
            // If the info request or a path poll fails, the page still settles with a neutral path
            // message and the generic guide.
            path.setText("\u8fde\u63a5\u65b9\u5f0f\uff1a\u7a0d\u540e\u53ef\u5728\u300c\u7535\u8111\u300d\u9875\u67e5\u770b");
            steps.setText(guideFor(""));
          }
        });

    enable.setOnClickListener(
        v -> {
          // The button is marked busy before the request. On success it stays busy, with a label
          // chosen by the reply's "awake" flag. On failure it is restored with its original label
          // and the error is shown as a toast.
          Ui.busy(enable, true, "\u6b63\u5728\u8bbe\u7f6e\u2026");
          app.run(
              () ->
                  new JSONObject(
                      app.client()
                          .request(
                              desktop, "POST", "/v1/keep-awake", "{\"on\":true}", false)),
              new DraladorApp.Done<JSONObject>() {
                @Override
                public void ok(JSONObject body) {
                  Ui.busy(enable, true, body.optBoolean("awake") ? "\u5df2\u5f00\u542f \u2713" : "\u5df2\u4fdd\u5b58 \u2713");
                  notNow.setVisibility(View.GONE);
                }

                @Override
                public void fail(CoreError error) {
                  Ui.busy(enable, false, "\u963b\u6b62\u7535\u8111\u4f11\u7720");
                  Ui.toast(error.message);
                }
              });
        });
    // Hiding the card happens only on the phone; no request is sent.
    notNow.setOnClickListener(v -> keep.setVisibility(View.GONE));
  }

  /** OS-specific sleep/power guidance. */
  static String guideFor(String platform) {
    if ("darwin".equals(platform)) {
      return "Mac\uff1a\n\u00b7 \u7cfb\u7edf\u8bbe\u7f6e \u2192 \u7535\u6c60 \u2192 \u9009\u9879 \u2192 \u6253\u5f00\u300c\u4f7f\u7528\u7535\u6e90\u9002\u914d\u5668\u4e14\u663e\u793a\u5668\u5173\u95ed\u65f6\uff0c\u9632\u6b62\u81ea\u52a8\u8fdb\u5165\u7761\u7720\u300d\u3002\n\u00b7 \u5408\u4e0a\u7b14\u8bb0\u672c\u76d6\u5b50\u4ecd\u4f1a\u7761\u7720\uff1a\u9700\u8981\u63a5\u7535\u6e90\u548c\u5916\u63a5\u663e\u793a\u5668\uff0c\u6216\u8005\u4fdd\u6301\u5f00\u76d6\u3002\n\u00b7 \u7cfb\u7edf\u8bbe\u7f6e \u2192 \u9501\u5b9a\u5c4f\u5e55\uff1a\u53ef\u4ee5\u8ba9\u663e\u793a\u5668\u7167\u5e38\u5173\u95ed\uff0c\u4e0d\u5f71\u54cd\u8fde\u63a5\u3002\n\n\u00b7 \u8ba9 DeepSeek Desktop \u4fdd\u6301\u8fd0\u884c\uff08\u53ef\u4ee5\u6700\u5c0f\u5316\uff0c\u4e0d\u8981\u9000\u51fa\uff09\uff0c\u5e76\u5f00\u7740\u300c\u8bbe\u7f6e \u2192 \u624b\u673a\u8fde\u63a5 \u2192 \u5141\u8bb8\u624b\u673a\u8fde\u63a5\u300d\u3002";
    }
    if ("win32".equals(platform)) {
      return "Windows\uff1a\n\u00b7 \u8bbe\u7f6e \u2192 \u7cfb\u7edf \u2192 \u7535\u6e90\u548c\u7535\u6c60 \u2192 \u5c4f\u5e55\u3001\u7761\u7720\u548c\u4f11\u7720\u8d85\u65f6\uff1a\u628a\u300c\u63a5\u901a\u7535\u6e90\u65f6\uff0c\u5728\u6b64\u65f6\u95f4\u540e\u4f7f\u8bbe\u5907\u8fdb\u5165\u7761\u7720\u72b6\u6001\u300d\u8bbe\u4e3a\u300c\u4ece\u4e0d\u300d\u3002\n\u00b7 \u7b14\u8bb0\u672c\uff1a\u63a7\u5236\u9762\u677f \u2192 \u7535\u6e90\u9009\u9879 \u2192 \u9009\u62e9\u5173\u95ed\u7b14\u8bb0\u672c\u8ba1\u7b97\u673a\u76d6\u7684\u529f\u80fd \u2192\u300c\u63a5\u901a\u7535\u6e90\uff1a\u4e0d\u91c7\u53d6\u4efb\u4f55\u64cd\u4f5c\u300d\u3002\n\u00b7 \u4fdd\u6301\u63a5\u901a\u7535\u6e90\uff0c\u907f\u514d\u7535\u6c60\u7535\u91cf\u4f4e\u65f6\u81ea\u52a8\u4f11\u7720\u3002\n\n\u00b7 \u8ba9 DeepSeek Desktop \u4fdd\u6301\u8fd0\u884c\uff08\u53ef\u4ee5\u6700\u5c0f\u5316\uff0c\u4e0d\u8981\u9000\u51fa\uff09\uff0c\u5e76\u5f00\u7740\u300c\u8bbe\u7f6e \u2192 \u624b\u673a\u8fde\u63a5 \u2192 \u5141\u8bb8\u624b\u673a\u8fde\u63a5\u300d\u3002";
    }
    return "\u00b7 \u5728\u7535\u8111\u7684\u7535\u6e90\u8bbe\u7f6e\u91cc\u5173\u95ed\u300c\u63a5\u901a\u7535\u6e90\u65f6\u81ea\u52a8\u7761\u7720\u300d\uff1b\u7b14\u8bb0\u672c\u5408\u76d6\u4e5f\u4f1a\u7761\u7720\uff0c\u9700\u8981\u6539\u4e3a\u5408\u76d6\u4e0d\u91c7\u53d6\u64cd\u4f5c\u3002\n\n\u00b7 \u8ba9 DeepSeek Desktop \u4fdd\u6301\u8fd0\u884c\uff08\u53ef\u4ee5\u6700\u5c0f\u5316\uff0c\u4e0d\u8981\u9000\u51fa\uff09\uff0c\u5e76\u5f00\u7740\u300c\u8bbe\u7f6e \u2192 \u624b\u673a\u8fde\u63a5 \u2192 \u5141\u8bb8\u624b\u673a\u8fde\u63a5\u300d\u3002";
  }

  /**
   * Shared end page for failures: an unreadable description, or a CoreError from describe or
   * pairing. Retry rebuilds the scan page with a new scanner, and the second button opens manual
   * entry.
   */
  private void failed(String message) {
    LinearLayout box = padded(page("\u6ca1\u6709\u8fde\u4e0a"));
    box.addView(Ui.gap(this, 20));
    box.addView(Ui.body(this, message), Ui.match());
    TextView retry = Ui.primary(this, "\u91cd\u65b0\u626b\u7801");
    retry.setOnClickListener(v -> scan());
    box.addView(retry, Ui.top(this, 20));
    TextView typed = Ui.secondary(this, "\u624b\u52a8\u8f93\u5165\u914d\u5bf9\u7801");
    typed.setOnClickListener(v -> typeCode());
    box.addView(typed, Ui.top(this, 12));
  }
}
