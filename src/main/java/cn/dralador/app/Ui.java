package cn.dralador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Colours, view factories and small helpers shared by every screen. Views are built in code; the
 * colours follow the system's light or dark mode.
 */
final class Ui {
  static final int ACCENT = 0xFF4D6BFE;
  static final int DANGER = 0xFFE5484D;

  // Light values until theme() runs.
  static boolean dark;
  static int bg = 0xFFF5F6F8;
  static int surface = 0xFFFFFFFF;
  static int text = 0xFF1B1D22;
  static int muted = 0xFF6B7280;
  static int soft = 0xFFE6EBFF;
  static int line = 0xFFE2E4E9;

  private Ui() {}

  /** Called before super.onCreate: picks light or dark from the system, no action bar. */
  static void theme(Activity activity) {
    dark = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    bg = dark ? 0xFF111216 : 0xFFF5F6F8;
    surface = dark ? 0xFF1C1E24 : 0xFFFFFFFF;
    text = dark ? 0xFFECEDF0 : 0xFF1B1D22;
    muted = dark ? 0xFF9BA1AC : 0xFF6B7280;
    soft = dark ? 0xFF262D4A : 0xFFE6EBFF;
    line = dark ? 0xFF2F323A : 0xFFE2E4E9;
    activity.setTheme(dark ? android.R.style.Theme_DeviceDefault_NoActionBar
        : android.R.style.Theme_DeviceDefault_Light_NoActionBar);
  }

  // ---- views

  static LinearLayout vbox(Context ctx) {
    LinearLayout box = new LinearLayout(ctx);
    box.setOrientation(LinearLayout.VERTICAL);
    return box;
  }

  static LinearLayout hbox(Context ctx) {
    LinearLayout box = new LinearLayout(ctx);
    box.setOrientation(LinearLayout.HORIZONTAL);
    box.setGravity(Gravity.CENTER_VERTICAL);
    return box;
  }

  static TextView text(Context ctx, String s, int sp, int color, boolean bold) {
    TextView view = new TextView(ctx);
    view.setText(s);
    view.setTextSize(sp);
    view.setTextColor(color);
    if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  static TextView title(Context ctx, String s) { return text(ctx, s, 22, text, true); }

  static TextView body(Context ctx, String s) {
    TextView view = text(ctx, s, 15, text, false);
    view.setLineSpacing(0, 1.15f);
    return view;
  }

  static TextView hint(Context ctx, String s) {
    TextView view = text(ctx, s, 13, muted, false);
    view.setLineSpacing(0, 1.1f);
    return view;
  }

  static TextView primary(Context ctx, String s) { return button(ctx, s, ACCENT, 0xFFFFFFFF, 0); }

  static TextView secondary(Context ctx, String s) { return button(ctx, s, 0, ACCENT, ACCENT); }

  static TextView danger(Context ctx, String s) { return button(ctx, s, DANGER, 0xFFFFFFFF, 0); }

  /** A disabled button keeps its colours at half strength, whoever disables it. */
  private static TextView button(Context ctx, String s, int fill, int color, int stroke) {
    TextView view = text(ctx, s, 15, color, true);
    view.setGravity(Gravity.CENTER);
    view.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12));
    int[] disabled = {-android.R.attr.state_enabled};
    StateListDrawable background = new StateListDrawable();
    background.addState(disabled, round(ctx, half(fill), 12, half(stroke)));
    background.addState(new int[0], round(ctx, fill, 12, stroke));
    view.setBackground(background);
    view.setTextColor(new ColorStateList(new int[][] {disabled, new int[0]}, new int[] {half(color), color}));
    view.setClickable(true);
    view.setFocusable(true);
    return view;
  }

  /** The same colour at half its alpha; 0 stays 0. */
  private static int half(int color) { return (color & 0x00FFFFFF) | ((color >>> 25) << 24); }

  static EditText input(Context ctx, String hint, boolean password) {
    EditText field = new EditText(ctx);
    field.setHint(hint);
    // setInputType also makes the field single-line and masks a password.
    field.setInputType(InputType.TYPE_CLASS_TEXT
        | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
    field.setTextSize(15);
    field.setTextColor(text);
    field.setHintTextColor(muted);
    field.setBackground(round(ctx, surface, 12, line));
    field.setPadding(dp(ctx, 14), dp(ctx, 11), dp(ctx, 14), dp(ctx, 11));
    return field;
  }

  /** A small pill: coloured text on a faint tint of the same colour. */
  static TextView chip(Context ctx, String s, int color) {
    TextView view = text(ctx, s, 12, color, true);
    view.setBackground(round(ctx, (color & 0x00FFFFFF) | 0x22000000, 999, 0));
    view.setPadding(dp(ctx, 9), dp(ctx, 3), dp(ctx, 9), dp(ctx, 3));
    view.setSingleLine(true);
    return view;
  }

  static LinearLayout card(Context ctx) {
    LinearLayout box = vbox(ctx);
    int pad = dp(ctx, 14);
    box.setPadding(pad, pad, pad, pad);
    box.setBackground(round(ctx, surface, 14, line));
    return box;
  }

  /** fillViewport lets a weighted spacer inside push content to the bottom of short pages. */
  static ScrollView scroll(Context ctx, View view) {
    ScrollView scroll = new ScrollView(ctx);
    scroll.setFillViewport(true);
    scroll.addView(view, new ViewGroup.LayoutParams(-1, -2));
    return scroll;
  }

  /** Empty space; it brings its own params because callers add it without any. */
  static View gap(Context ctx, int dp) {
    View space = new View(ctx);
    space.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(ctx, dp)));
    return space;
  }

  /** A rounded rectangle; stroke 0 draws no border. */
  static GradientDrawable round(Context ctx, int fill, int radiusDp, int stroke) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(dp(ctx, radiusDp));
    if (stroke != 0) shape.setStroke(dp(ctx, 1), stroke);
    return shape;
  }

  // ---- layout params (all for LinearLayout parents)

  static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }

  static LinearLayout.LayoutParams match() { return lp(-1, -2); }

  static LinearLayout.LayoutParams wrap() { return lp(-2, -2); }

  static LinearLayout.LayoutParams weight(float w) { return new LinearLayout.LayoutParams(0, -2, w); }

  static LinearLayout.LayoutParams top(Context ctx, int dp) {
    LinearLayout.LayoutParams params = match();
    params.topMargin = dp(ctx, dp);
    return params;
  }

  // ---- helpers

  static int dp(Context ctx, int v) {
    return Math.round(v * ctx.getResources().getDisplayMetrics().density);
  }

  static void ellipsize(TextView view, int lines) {
    view.setMaxLines(lines);
    view.setEllipsize(TextUtils.TruncateAt.END);
  }

  /** on disables the view while work runs; label replaces its text either way. */
  static void busy(TextView view, boolean on, String label) {
    view.setEnabled(!on);
    view.setText(label);
  }

  /** Safe from any thread: off the main thread it is posted there. */
  static void toast(String s) {
    DraladorApp app = DraladorApp.get();
    if (Looper.myLooper() != Looper.getMainLooper()) {
      app.main.post(() -> toast(s));
      return;
    }
    Toast.makeText(app, s, Toast.LENGTH_SHORT).show();
  }

  /** A 取消 / action dialog; action runs only on the action button. danger paints it red. */
  static void confirm(Activity activity, String title, String message, String action, boolean danger, Runnable run) {
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton("取消", null)
        .setPositiveButton(action, (d, which) -> run.run())
        .show();
    if (danger) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(DANGER);
  }

  /** 刚刚 / N 分钟前 / N 小时前 / N 天前; unknown (0) and future times read as 刚刚. */
  static String ago(long millis) {
    long passed = System.currentTimeMillis() - millis;
    if (millis <= 0 || passed < 60_000L) return "刚刚";
    if (passed < 3_600_000L) return passed / 60_000L + " 分钟前";
    if (passed < 86_400_000L) return passed / 3_600_000L + " 小时前";
    return passed / 86_400_000L + " 天前";
  }

  /** Unknown presets read as the workspace default. */
  static String permissionLabel(String preset) {
    if ("read-only".equals(preset)) return "只读";
    if ("danger-full-access".equals(preset)) return "Full Access";
    return "工作区可写";
  }

  static int permissionColor(String preset) {
    if ("read-only".equals(preset)) return 0xFF2FA36B;
    if ("danger-full-access".equals(preset)) return 0xFFF0592B;
    return ACCENT;
  }
}
