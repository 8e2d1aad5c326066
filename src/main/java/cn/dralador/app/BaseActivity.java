/*
 * Base for the app's screens: applies the theme and bar colours, pads content by system insets,
 * and enforces an app-wide lock. Static state shared by every activity counts started screens and
 * records when the app went to the background. onStart clears the unlocked flag after more than 30
 * seconds away, and onResume covers the window with a shield and asks Lock.verify. Subclasses opt
 * out through needsLock and react through onUnlocked.
 */
package cn.dralador.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class BaseActivity extends Activity {
  private static final long RELOCK_MS = 30_000;
  /**
   * Number of started activities across the app; it drops to 0 only when every screen is stopped.
   */
  private static int started;
  /**
   * Static, so unlocking in one screen unlocks all of them.
   */
  private static boolean unlocked;
  /**
   * -1 means the app has not gone to the background yet, so no relock check applies.
   */
  private static long backgroundSince = -1;
  /**
   * Per activity; stops a second prompt when onResume runs again while one is still open.
   */
  private boolean verifying;
  private View shield;

  @Override protected void onCreate(Bundle state) {
    // Runs before super.onCreate so any theme it applies is in place before the window is set up.
    Ui.theme(this);
    super.onCreate(state);
    getWindow().setStatusBarColor(Ui.bg);
    getWindow().setNavigationBarColor(Ui.surface);
    if (!Ui.dark) {
      // Light theme: use dark status and navigation bar icons.
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
  }

  @Override public void setContentView(View view) {
    super.setContentView(view);
    // Pad the content view by the system bar and IME insets.
    view.setOnApplyWindowInsetsListener((v, insets) -> {
      // On API 30+ the keyboard inset is combined with the bars, so content is padded above the
      // keyboard. Returning CONSUMED stops children from applying the same insets again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.ime();
        Insets bars = insets.getInsets(mask);
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsets.CONSUMED;
      }
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    // Asks for an insets pass so the listener runs for a newly set view.
    view.requestApplyInsets();
  }

  static boolean lockEnabled() { return DraladorApp.get().prefs.getBoolean("appLock", true); }
  boolean needsLock() { return true; }
  void onUnlocked() {}

  /**
   * A disabled lock counts as unlocked.
   */
  static boolean isUnlocked() { return unlocked || !lockEnabled(); }

  @Override protected void onStart() {
    super.onStart();
    // Relock once the app has been in the background for longer than RELOCK_MS.
    if (started++ == 0 && backgroundSince > 0
        && System.currentTimeMillis() - backgroundSince > RELOCK_MS) unlocked = false;
  }

  @Override protected void onStop() {
    super.onStop();
    // Records the time only when the last started activity stops, so moving between screens never
    // counts as background time.
    if (--started == 0) backgroundSince = System.currentTimeMillis();
  }

  @Override protected void onResume() {
    super.onResume();
    // Shieldless paths: screen opted out, lock off, already unlocked, signed out, or no device
    // lock available.
    if (!needsLock() || !lockEnabled() || unlocked || !DraladorApp.get().signedIn() || !Lock.available(this)) {
      // With the lock turned off, or no secure device lock to check with, the app counts as
      // unlocked.
      unlocked = unlocked || !lockEnabled() || !Lock.available(this);
      hideShield();
      return;
    }
    showShield();
    if (verifying) return;
    verifying = true;
    Lock.verify(this, "解锁 dralador", null, ok -> {
      verifying = false;
      // A refused or cancelled check closes every activity in the task.
      if (!ok) { finishAffinity(); return; }
      unlocked = true;
      hideShield();
      onUnlocked();
    });
  }

  private void showShield() {
    // FLAG_SECURE keeps the locked window out of screenshots and the recent-apps preview until
    // hideShield clears it.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    if (shield != null) return;
    LinearLayout panel = Ui.vbox(this);
    panel.setGravity(Gravity.CENTER);
    panel.setBackgroundColor(Ui.bg);
    // Clickable so touches stop at the shield instead of reaching the views beneath.
    panel.setClickable(true);
    panel.addView(new WhaleView(this, 3));
    TextView hint = Ui.hint(this, "dralador 已锁定");
    hint.setGravity(Gravity.CENTER);
    panel.addView(hint);
    shield = panel;
    ((ViewGroup) getWindow().getDecorView())
        .addView(shield, new FrameLayout.LayoutParams(-1, -1));
  }

  private void hideShield() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    if (shield == null) return;
    ((ViewGroup) getWindow().getDecorView()).removeView(shield);
    shield = null;
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    // Lock gets the result first; a result it consumes never reaches super.
    if (Lock.onActivityResult(request, result)) return;
    super.onActivityResult(request, result, data);
  }

  /**
   * Returns a vertical page holding only the toolbar, for the caller to add content to. The
   * optional back arrow finishes the activity, and the title is cut to one line and stretched to
   * fill the row.
   */
  LinearLayout frame(String title, boolean back) {
    LinearLayout page = Ui.vbox(this);
    page.setBackgroundColor(Ui.bg);
    LinearLayout toolbar = Ui.hbox(this);
    int pad = Ui.dp(this, 12);
    toolbar.setPadding(pad, pad, pad, pad);
    if (back) {
      TextView arrow = Ui.text(this, "‹", 30, Ui.text, false);
      arrow.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 14), Ui.dp(this, 4));
      arrow.setOnClickListener(view -> finish());
      arrow.setContentDescription("返回");
      toolbar.addView(arrow);
    }
    TextView heading = Ui.text(this, title, 19, Ui.text, true);
    Ui.ellipsize(heading, 1);
    toolbar.addView(heading, Ui.weight(1));
    page.addView(toolbar, Ui.match());
    return page;
  }
}
