// Stands in for the phone around the app: the launcher that starts it from its MAIN/LAUNCHER
// activity, the activity manager (which activity is in front, starting, finishing, recreating and
// closing activities, results), the screen a person reads, their touches and typing, the back and
// home keys, the clock, the screens other apps and the system show when the app asks (the screen
// lock check, the document picker, the permission dialog, the browser and the chooser), the
// screen lock setting and the camera. It does the host's part only: all that happens on the
// screen is the app's own code under Robolectric. Used by PhoneMain (a person typing commands)
// and by tests; robolectric.properties registers the shadows in PhoneShadows for both.
package cn.dralador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
  /** What a person cannot do on the screen as it is (no such text, disabled, nothing open…). */
  public static final class Refused extends IllegalStateException {
    Refused(String message) { super(message); }
  }

  private static final String WORKER = "dralador-run";
  private static final long SETTLE_LIMIT_MS = 60_000;
  private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
  private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String PERMISSION_RESULTS =
      "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
  private static final String CONFIRM_CREDENTIAL = "android.app.action.CONFIRM_DEVICE_CREDENTIAL";
  private static final int CAMERA_WIDTH = 1280;
  private static final int CAMERA_HEIGHT = 720;

  private enum State { RESUMED, PAUSED, STOPPED, DESTROYED }

  /** An activity of the app's task, bottom first. */
  private static final class Entry {
    final ActivityController<? extends Activity> controller;
    State state = State.RESUMED;

    Entry(ActivityController<? extends Activity> controller) { this.controller = controller; }

    /** The current instance: recreate() replaces it inside the controller. */
    Activity activity() { return controller.get(); }
  }

  private enum Kind { CREDENTIAL, PICKER, PERMISSION, OTHER_APP }

  /** A screen in front of the app that is not the app's: the system's or another app's. */
  private static final class Front {
    final Kind kind;
    final Intent intent;
    final int request;
    final Entry from;

    Front(Kind kind, Intent intent, int request, Entry from) {
      this.kind = kind;
      this.intent = intent;
      this.request = request;
      this.from = from;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final Intent launch;
  private final List<Entry> stack = new ArrayList<>();
  private final List<Front> fronts = new ArrayList<>();
  private final List<Intent> opened = new ArrayList<>();
  private final List<String> notes = new ArrayList<>();
  private boolean background;
  private int toastsShown;
  private long frames;

  /**
   * The phone turned on, on its home screen, with the app installed but not started: set the
   * device up (secure) before open() taps the app's icon.
   */
  public Phone() {
    PhoneShadows.reset();
    Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics backShadow = Shadow.extract(back);
    backShadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    CameraManager manager = app.getSystemService(CameraManager.class);
    try {
      if (manager.getCameraIdList().length == 0) {
        ShadowCameraManager cameras = Shadow.extract(manager);
        cameras.addCamera("0", back);
      }
    } catch (android.hardware.camera2.CameraAccessException e) {
      throw new IllegalStateException(e);
    }
    toastsShown = shadowOf(app).getShownToasts().size();
    launch = launcherIntent();
  }

  /** Turns the phone on and taps the app's icon: its launcher activity starts. */
  public static Phone start() {
    return new Phone().open();
  }

  private Intent launcherIntent() {
    PackageManager pm = app.getPackageManager();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
    if (found.isEmpty()) throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
    return main.setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name))
        .setPackage(null)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
  }

  // ---- what a person does

  /** The app's icon: starts the app, or brings it back from the background. */
  public Phone open() {
    if (stack.isEmpty()) {
      background = false;
      fronts.clear();
      launch(new Intent(launch));
    } else if (background) {
      background = false;
      fronts.removeIf(front -> front.kind == Kind.OTHER_APP && front.request < 0);
      if (fronts.isEmpty()) show(top(true));
    } else {
      note("dralador is already in front");
    }
    return settle();
  }

  /** The home key: the app goes to the background (its activity stops). */
  public Phone home() {
    if (stack.isEmpty() || background) {
      note("already on the home screen");
      return settle();
    }
    background = true;
    stop(top(true));
    return settle();
  }

  /** The back key: answers the screen in front, closes a cancelable dialog, or leaves the page. */
  public Phone back() {
    if (stack.isEmpty() || background) {
      note("nothing happens on the home screen");
      return settle();
    }
    Front front = front();
    if (front != null) {
      switch (front.kind) {
        case PERMISSION: return camera(false);
        case OTHER_APP:
          if (front.request < 0) {
            fronts.remove(front);
            if (fronts.isEmpty()) show(top(true));
            return settle();
          }
          return answer(front, Activity.RESULT_CANCELED, null);
        default: return answer(front, Activity.RESULT_CANCELED, null);
      }
    }
    Activity activity = top();
    Dialog dialog = dialog(activity);
    if (dialog != null) {
      dialog.onBackPressed();
      if (dialog.isShowing()) note("the dialog stays (it cannot be cancelled)");
      return settle();
    }
    // Since Android 12 back on the task's root launcher activity sends the task to the back
    // instead of finishing the activity.
    if (stack.size() == 1 && activity.getComponentName().equals(launch.getComponent())) {
      return home();
    }
    activity.onBackPressed();
    return settle();
  }

  /** Taps the first view (in screen order) showing this text; see tap(text, nth). */
  public Phone tap(String text) {
    return tap(text, 1);
  }

  /**
   * Taps the nth view showing this text in the topmost layer: an open dialog (its buttons, its
   * list items, its views), else a full-screen overlay on the activity (the lock shield), else
   * the activity's content. Text equal wins over content description equal, then text contained,
   * then content description contained; views that respond to a tap are preferred. The touch goes
   * to the view or its nearest ancestor that takes clicks; a label next to a lone switch toggles
   * the switch.
   */
  public Phone tap(String text, int nth) {
    Front front = front();
    if (front != null && front.kind == Kind.PERMISSION) {
      String t = text.trim().toLowerCase();
      if (t.equals("allow") || t.equals("while using the app") || t.equals("允许")
          || t.equals("仅在使用该应用时允许")) return camera(true);
      if (t.equals("don't allow") || t.equals("deny") || t.equals("不允许")) return camera(false);
      throw new Refused("the permission dialog offers Allow and Don't allow (camera allow|deny)");
    }
    requireApp();
    Activity activity = top();
    Dialog dialog = dialog(activity);
    View root = dialog != null ? dialog.getWindow().getDecorView() : layer(activity);
    if (dialog instanceof AlertDialog) {
      ListView list = ((AlertDialog) dialog).getListView();
      if (list != null && list.isShown() && list.getAdapter() != null) {
        int item = item(list.getAdapter(), text, nth);
        if (item >= 0) {
          ShadowAlertDialog shadow = Shadow.extract(dialog);
          shadow.clickOnItem(item);
          return settle();
        }
      }
    }
    List<View> views = new ArrayList<>();
    collect(root, views);
    View picked = pick(views, text, nth, root);
    if (picked == null) throw new Refused("nothing on the screen reads 「" + text + "」");
    View target = target(picked, root);
    if (target == null) target = lone(picked, root);
    if (target == null) throw new Refused("「" + text + "」 does not respond to a tap");
    if (!target.isEnabled()) throw new Refused("「" + text + "」 is disabled");
    target.performClick();
    return settle();
  }

  /**
   * Taps the nth [button] of the topmost layer in the order screen() lists them: a finger finds a
   * button by its place as well as by its words.
   */
  public Phone press(int nth) {
    requireApp();
    Activity activity = top();
    Dialog dialog = dialog(activity);
    List<View> buttons = new ArrayList<>();
    pressable = buttons;
    try {
      render(dialog != null ? dialog.getWindow().getDecorView() : layer(activity), new ArrayList<>());
    } finally {
      pressable = null;
    }
    if (nth < 1 || nth > buttons.size()) throw new Refused("the screen has " + buttons.size() + " buttons");
    View target = buttons.get(nth - 1);
    if (!target.isEnabled()) throw new Refused("button " + nth + " is disabled");
    target.performClick();
    return settle();
  }

  /** Types into the field whose hint equals (else contains) this hint, replacing its text. */
  public Phone type(String hint, String text) {
    requireApp();
    Activity activity = top();
    Dialog dialog = dialog(activity);
    View root = dialog != null ? dialog.getWindow().getDecorView() : layer(activity);
    List<View> views = new ArrayList<>();
    collect(root, views);
    EditText field = null;
    for (int pass = 0; pass < 2 && field == null; pass++) {
      for (View view : views) {
        if (!(view instanceof EditText)) continue;
        CharSequence h = ((EditText) view).getHint();
        String s = h == null ? "" : h.toString().trim();
        if (pass == 0 ? s.equals(hint.trim()) : !hint.isBlank() && s.contains(hint.trim())) {
          field = (EditText) view;
          break;
        }
      }
    }
    if (field == null) throw new Refused("no field with the hint 「" + hint + "」");
    if (!field.isEnabled()) throw new Refused("the field 「" + hint + "」 is disabled");
    field.requestFocus();
    field.setText(text);
    field.setSelection(field.getText().length());
    return settle();
  }

  /** The Enter key of a hardware keyboard, pressed and let go, for the field that has the focus. */
  public Phone enter() {
    requireApp();
    Activity activity = top();
    Dialog dialog = dialog(activity);
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_ENTER);
      if (dialog != null) dialog.dispatchKeyEvent(key);
      else activity.dispatchKeyEvent(key);
    }
    return settle();
  }

  /** Lets this many seconds pass: delayed work, polling and the relock timer run. */
  public Phone pass(long seconds) {
    return passMillis(seconds * 1000);
  }

  public Phone passMillis(long millis) {
    ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
    for (long done = 0; done < millis; ) {
      long step = Math.min(100, millis - done);
      main.idleFor(Duration.ofMillis(step));
      done += step;
      settle();
    }
    return settle();
  }

  // ---- the device

  /** The device's screen lock: secure (PIN, pattern, password) or none. */
  public Phone secure(boolean on) {
    ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
    keyguard.setIsDeviceSecure(on);
    keyguard.setIsDeviceSecure(Process.myUserHandle().getIdentifier(), on);
    keyguard.setIsKeyguardSecure(on);
    note("the screen lock is now " + (on ? "secure" : "none"));
    return settle();
  }

  /** Answers the system's confirm-credential screen: the right credential, or cancel. */
  public Phone credential(boolean ok) {
    Front front = front(Kind.CREDENTIAL);
    if (front == null) throw new Refused("no screen lock check is waiting");
    return answer(front, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
  }

  /** Picks these files in the system's document picker (none: cancel). */
  public Phone pick(File... files) {
    Front front = front(Kind.PICKER);
    if (front == null) throw new Refused("no document picker is open");
    if (files.length == 0) return answer(front, Activity.RESULT_CANCELED, null);
    for (File file : files) {
      if (!file.isFile()) throw new Refused("no such file: " + file);
    }
    if (files.length > 1 && !front.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
      throw new Refused("this picker takes one file");
    }
    Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Uri first = Documents.uri(files[0]);
    if (files.length == 1) {
      data.setData(first);
    } else {
      ClipData clip = new ClipData("documents", new String[] {"*/*"}, new ClipData.Item(first));
      for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Documents.uri(files[i])));
      data.setClipData(clip);
    }
    return answer(front, Activity.RESULT_OK, data);
  }

  /** Answers the system's permission dialog (the camera): allow or don't allow. */
  public Phone camera(boolean grant) {
    Front front = front(Kind.PERMISSION);
    if (front == null) throw new Refused("no permission dialog is open");
    String[] names = front.intent.getStringArrayExtra(PERMISSION_NAMES);
    Entry from = stack.contains(front.from) ? front.from : top(true);
    if (names == null) {
      ShadowActivity.PermissionsRequest last = shadowOf(from.activity()).getLastRequestedPermission();
      names = last == null ? new String[0] : last.requestedPermissions;
    }
    ShadowApplication shadowApp = shadowOf(app);
    if (grant) shadowApp.grantPermissions(names);
    else shadowApp.denyPermissions(names);
    int[] results = new int[names.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    Intent data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
    return answer(front, Activity.RESULT_OK, data);
  }

  /**
   * Holds a QR code of this text in front of the camera: the code, drawn with ZXing's encoder on
   * a white scene, goes as one frame to every target of the capture session's repeating request
   * (a YUV_420_888 frame to an ImageReader, a drawing to any other surface).
   */
  public Phone qr(String text) {
    requireApp();
    // The app opens the camera on its own camera thread: give it a moment while that thread runs.
    // A rescan leaves the closed session's request behind until the new one streams.
    CaptureRequest request = PhoneShadows.CameraSession.streaming;
    for (int i = 0; i < 250 && !streams(request) && cameraThread(); i++) {
      sleep(20);
      settle();
      request = PhoneShadows.CameraSession.streaming;
    }
    if (request == null) {
      boolean shadows = Shadow.extract(top()) instanceof PhoneShadows.TaskActivity;
      throw new Refused("the camera is not on"
          + (shadows ? "" : " (the camera stand-in needs the shadows in PhoneShadows)"));
    }
    boolean[] scene = scene(text, CAMERA_WIDTH, CAMERA_HEIGHT);
    List<PhoneShadows.CameraReader> readers = new ArrayList<>();
    for (Surface surface : request.getTargets()) {
      PhoneShadows.CameraReader reader = PhoneShadows.CameraReader.of(surface);
      if (reader != null) {
        if (reader.open() && reader.deliver(frame(reader, scene))) readers.add(reader);
      } else {
        draw(surface, scene);
      }
    }
    if (readers.isEmpty()) throw new Refused("the camera is not on");
    // The scan runs on the app's own camera thread; wait until it has taken and let go of the frame.
    for (int i = 0; i < 500; i++) {
      boolean busy = false;
      for (PhoneShadows.CameraReader reader : readers) busy |= reader.busy();
      if (!busy) break;
      sleep(10);
    }
    sleep(20);
    return settle();
  }

  /** Writes a PNG of the screen (the front activity and its dialog). */
  public Phone png(File file) throws IOException {
    DisplayMetrics metrics = app.getResources().getDisplayMetrics();
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
    Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(shot);
    canvas.drawColor(Color.BLACK);
    if (!stack.isEmpty() && !background) {
      Activity activity = top();
      View decor = activity.getWindow().getDecorView();
      if (decor.getWidth() != width || decor.getHeight() != height) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
      }
      decor.draw(canvas);
      Dialog dialog = dialog(activity);
      if (dialog != null) {
        canvas.drawColor(0x99000000);
        View box = dialog.getWindow().getDecorView();
        if (box.getWidth() == 0 || box.getHeight() == 0) {
          box.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
              View.MeasureSpec.makeMeasureSpec(height * 9 / 10, View.MeasureSpec.AT_MOST));
          box.layout(0, 0, box.getMeasuredWidth(), box.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate((width - box.getWidth()) / 2f, (height - box.getHeight()) / 2f);
        box.draw(canvas);
        canvas.restore();
      }
    }
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) parent.mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    note("wrote " + file + " (" + width + "×" + height + ")");
    return this;
  }

  // ---- what a person sees

  /** The activity in front (the top of the app's task), or null when the app is not running. */
  public Activity top() {
    Entry entry = top(false);
    return entry == null ? null : entry.activity();
  }

  /** The newest toast's text, or null. */
  public String toast() {
    return ShadowToast.shownToastCount() == 0 ? null : ShadowToast.getTextOfLatestToast();
  }

  /** Every intent the app started for another app (browser, chooser…), oldest first. */
  public List<Intent> opened() {
    return Collections.unmodifiableList(opened);
  }

  /**
   * The screen as text: the activity's name; its texts in order ([button], (disabled), fields as
   * field "hint" = "content", check marks, progress bars); an open dialog; a screen in front from
   * the system or another app; then toasts shown since the last call and what else happened.
   */
  public String screen() {
    List<String> lines = new ArrayList<>();
    if (stack.isEmpty()) {
      lines.add("(dralador is not running — open starts it)");
    } else if (background) {
      lines.add("(home screen — dralador is in the background; open brings it back)");
    } else {
      Front front = front();
      if (front != null && front.kind != Kind.PERMISSION) {
        describe(front, lines);
      } else {
        Activity activity = top();
        lines.add("== " + activity.getClass().getSimpleName() + " ==");
        render(layer(activity), lines);
        Dialog dialog = dialog(activity);
        if (dialog != null) {
          lines.add("-- dialog --");
          render(dialog.getWindow().getDecorView(), lines);
        }
        if (front != null) describe(front, lines);
      }
    }
    List<Toast> toasts = shadowOf(app).getShownToasts();
    for (int i = toastsShown; i < toasts.size(); i++) {
      ShadowToast shadow = Shadow.extract(toasts.get(i));
      String text = ReflectionHelpers.getField(shadow, "text");
      lines.add("-- toast: " + (text != null ? text : ShadowToast.getTextOfLatestToast()));
    }
    toastsShown = toasts.size();
    for (String note : notes) lines.add("-- " + note);
    notes.clear();
    StringBuilder out = new StringBuilder();
    for (String line : lines) {
      String[] parts = line.split("\n", -1);
      out.append(parts[0]).append('\n');
      for (int i = 1; i < parts.length; i++) {
        out.append(parts[i].isEmpty() ? "" : "   " + parts[i]).append('\n');
      }
    }
    return out.toString();
  }

  // ---- settling: the app's background work, its main thread, and the activity manager

  /**
   * Waits until the app has nothing left to do now: no live "dralador-run" worker, an idle main
   * looper, and no activity to start or finish; then the activity stack is up to date.
   */
  public Phone settle() {
    long deadline = System.currentTimeMillis() + SETTLE_LIMIT_MS;
    ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
    for (int quiet = 0; quiet < 2; ) {
      boolean busy = false;
      main.idle();
      while (working()) {
        busy = true;
        if (System.currentTimeMillis() > deadline) break;
        sleep(2);
        main.idle();
      }
      main.idle();
      boolean changed = manage();
      quiet = busy || changed || !main.isIdle() ? 0 : quiet + 1;
      if (System.currentTimeMillis() > deadline) {
        note("the app is still busy after " + SETTLE_LIMIT_MS / 1000 + " s");
        break;
      }
    }
    return this;
  }

  /** Whether an ImageReader target of this request is open. */
  private static boolean streams(CaptureRequest request) {
    if (request == null) return false;
    for (Surface surface : request.getTargets()) {
      PhoneShadows.CameraReader reader = PhoneShadows.CameraReader.of(surface);
      if (reader != null && reader.open()) return true;
    }
    return false;
  }

  private static boolean cameraThread() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("dralador-scan") && thread.isAlive()) return true;
    }
    return false;
  }

  private static boolean working() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (WORKER.equals(thread.getName()) && thread.isAlive()) return true;
    }
    return false;
  }

  private boolean manage() {
    boolean changed = false;
    // Activities started while another one starts (in its onCreate, say) are started too before
    // finishing ones are closed, so that the task is not empty in between.
    // A start that clears the task also clears the app's activities started a moment before it.
    for (List<ShadowActivity.IntentForResult> started; !(started = started()).isEmpty(); ) {
      int clear = -1;
      for (int i = 0; i < started.size(); i++) if (clearsTask(started.get(i).intent)) clear = i;
      for (int i = 0; i < started.size(); i++) {
        ShadowActivity.IntentForResult next = started.get(i);
        if (i >= clear || !ours(next.intent)) startedActivity(next.intent, next.requestCode);
      }
      changed = true;
    }
    changed |= finished();
    changed |= offerTextures();
    return changed;
  }

  /** The activities the app started since the last look, oldest first. */
  private List<ShadowActivity.IntentForResult> started() {
    ShadowApplication shadowApp = shadowOf(app);
    List<ShadowActivity.IntentForResult> started = new ArrayList<>();
    for (ShadowActivity.IntentForResult next; (next = shadowApp.getNextStartedActivityForResult()) != null; ) {
      started.add(next);
    }
    while (shadowApp.getNextStartedActivity() != null) {
      // the same intents, without request codes
    }
    Collections.reverse(started);
    return started;
  }

  private boolean ours(Intent intent) {
    ComponentName component = intent.getComponent();
    return component != null && app.getPackageName().equals(component.getPackageName());
  }

  /** An in-app start that clears the task. */
  private boolean clearsTask(Intent intent) {
    return ours(intent) && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
  }

  private void startedActivity(Intent intent, int request) {
    if (ours(intent)) {
      List<Entry> old = clearsTask(intent) ? new ArrayList<>(stack) : Collections.emptyList();
      launch(intent);
      for (Entry entry : old) {
        if (!entry.activity().isFinishing()) entry.activity().finish();
        stack.remove(entry);
        fronts.removeIf(front -> front.from == entry);
        destroy(entry);
      }
      return;
    }
    String action = intent.getAction() == null ? "" : intent.getAction();
    Kind kind = action.startsWith(CONFIRM_CREDENTIAL) ? Kind.CREDENTIAL
        : action.equals(REQUEST_PERMISSIONS) ? Kind.PERMISSION
        : action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_GET_CONTENT)
            ? Kind.PICKER : Kind.OTHER_APP;
    Entry from = top(false);
    if (from == null) {
      note("started for another app with no activity open: " + describe(intent));
      return;
    }
    fronts.add(new Front(kind, intent, request, from));
    if (kind == Kind.OTHER_APP) {
      opened.add(intent);
      note("opened for another app: " + describe(intent));
    }
    // The permission dialog is a translucent window: the app stays visible, only paused.
    if (kind == Kind.PERMISSION) pause(from);
    else stop(from);
  }

  private boolean finished() {
    boolean changed = false;
    if (PhoneShadows.TaskActivity.affinityFinished) {
      PhoneShadows.TaskActivity.affinityFinished = false;
      for (Entry entry : stack) {
        if (!entry.activity().isFinishing()) entry.activity().finish();
      }
    }
    for (int i = stack.size() - 1; i >= 0; i--) {
      Entry entry = stack.get(i);
      if (!entry.activity().isFinishing()) continue;
      changed = true;
      boolean wasTop = i == stack.size() - 1;
      pause(entry);
      stack.remove(i);
      fronts.removeIf(front -> front.from == entry);
      Entry next = top(false);
      if (wasTop && next != null && !next.activity().isFinishing() && fronts.isEmpty() && !background) {
        show(next);
      }
      destroy(entry);
    }
    if (changed && stack.isEmpty()) {
      fronts.clear();
      background = false;
      note("dralador closed");
    }
    return changed;
  }

  /**
   * A TextureView gets its SurfaceTexture at its first hardware draw on a phone; Robolectric has
   * no hardware layers, so the phone hands each shown TextureView of the front activity one.
   */
  private boolean offerTextures() {
    Entry entry = top(false);
    if (entry == null || entry.state != State.RESUMED || background) return false;
    List<View> views = new ArrayList<>();
    collect(entry.activity().getWindow().getDecorView(), views);
    boolean changed = false;
    for (View view : views) {
      if (!(view instanceof TextureView)) continue;
      TextureView texture = (TextureView) view;
      TextureView.SurfaceTextureListener listener = texture.getSurfaceTextureListener();
      if (texture.isAvailable() || listener == null || !texture.isAttachedToWindow()) continue;
      int width = texture.getWidth() > 0 ? texture.getWidth() : CAMERA_WIDTH;
      int height = texture.getHeight() > 0 ? texture.getHeight() : CAMERA_HEIGHT;
      SurfaceTexture surface = new SurfaceTexture(false);
      surface.setDefaultBufferSize(width, height);
      texture.setSurfaceTexture(surface);
      listener.onSurfaceTextureAvailable(surface, width, height);
      changed = true;
    }
    return changed;
  }

  // ---- the activity stack

  private void launch(Intent intent) {
    Class<? extends Activity> type;
    try {
      type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("no activity class " + intent.getComponent(), e);
    }
    Entry below = top(false);
    if (below != null) pause(below);
    Entry entry = new Entry(Robolectric.buildActivity(type, intent));
    stack.add(entry);
    entry.controller.setup();
    if (below != null) stop(below);
  }

  private Phone answer(Front front, int result, Intent data) {
    fronts.remove(front);
    Entry entry = stack.contains(front.from) ? front.from : top(false);
    if (entry == null) return settle();
    boolean returning = fronts.isEmpty() && !background && entry == top(false);
    if (returning && entry.state == State.STOPPED) {
      entry.controller.restart();
      entry.state = State.PAUSED;
    }
    shadowOf(entry.activity()).receiveResult(front.intent, result, data);
    if (returning) show(entry);
    return settle();
  }

  private void pause(Entry entry) {
    if (entry.state == State.RESUMED) {
      entry.controller.pause();
      entry.state = State.PAUSED;
    }
  }

  private void stop(Entry entry) {
    pause(entry);
    if (entry.state == State.PAUSED) {
      entry.controller.stop();
      entry.state = State.STOPPED;
    }
  }

  private void show(Entry entry) {
    if (entry.state == State.STOPPED) {
      entry.controller.restart();
      entry.state = State.PAUSED;
    }
    if (entry.state == State.PAUSED) {
      entry.controller.resume();
      entry.state = State.RESUMED;
    }
  }

  private void destroy(Entry entry) {
    stop(entry);
    if (entry.state != State.DESTROYED) {
      entry.controller.destroy();
      entry.state = State.DESTROYED;
    }
  }

  private Entry top(boolean required) {
    if (stack.isEmpty()) {
      if (required) throw new Refused("dralador is not running");
      return null;
    }
    return stack.get(stack.size() - 1);
  }

  private Front front() {
    return fronts.isEmpty() ? null : fronts.get(fronts.size() - 1);
  }

  private Front front(Kind kind) {
    Front front = front();
    return front != null && front.kind == kind && !background ? front : null;
  }

  private void requireApp() {
    if (stack.isEmpty()) throw new Refused("dralador is not running (open starts it)");
    if (background) throw new Refused("dralador is in the background (open brings it back)");
    Front front = front();
    if (front != null) {
      throw new Refused("the " + name(front) + " is in front of dralador");
    }
  }

  // ---- layers, dialogs and views

  /** The dialog showing over this activity, newest first, or null. */
  private static Dialog dialog(Activity activity) {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      Dialog dialog = dialogs.get(i);
      if (dialog.isShowing() && owner(dialog) == activity) return dialog;
    }
    return null;
  }

  private static Activity owner(Dialog dialog) {
    if (dialog.getOwnerActivity() != null) return dialog.getOwnerActivity();
    for (Context c = dialog.getContext(); c instanceof ContextWrapper;
        c = ((ContextWrapper) c).getBaseContext()) {
      if (c instanceof Activity) return (Activity) c;
    }
    return null;
  }

  /**
   * What a person can see and touch of the activity: a full-screen view added to the decor view
   * above the content (the lock shield) hides all beneath it; otherwise the content.
   */
  private static View layer(Activity activity) {
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    View content = decor.findViewById(android.R.id.content);
    for (int i = decor.getChildCount() - 1; i >= 0; i--) {
      View child = decor.getChildAt(i);
      if (child.getVisibility() != View.VISIBLE) continue;
      if (contains(child, content)) break;
      ViewGroup.LayoutParams params = child.getLayoutParams();
      if (params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT
          && params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
        return child;
      }
    }
    return content != null ? content : decor;
  }

  private static boolean contains(View ancestor, View view) {
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (v == ancestor) return true;
    }
    return false;
  }

  /** The visible views under root, in drawing order (list items stay inside their list). */
  private static void collect(View view, List<View> out) {
    if (view == null || view.getVisibility() != View.VISIBLE) return;
    out.add(view);
    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
  }

  private static boolean responds(View view) {
    return view.hasOnClickListeners() || view instanceof CompoundButton;
  }

  private static View pick(List<View> views, String text, int nth, View root) {
    String wanted = text.trim();
    for (int tier = 0; tier < 4; tier++) {
      List<View> matches = new ArrayList<>();
      for (View view : views) {
        CharSequence value = tier % 2 == 0
            ? (view instanceof TextView && !(view instanceof EditText) ? ((TextView) view).getText() : null)
            : view.getContentDescription();
        if (value == null) continue;
        String s = value.toString().trim();
        if (tier < 2 ? s.equals(wanted) : !wanted.isEmpty() && s.contains(wanted)) matches.add(view);
      }
      if (matches.isEmpty()) continue;
      List<View> from = new ArrayList<>();
      for (View view : matches) {
        if (target(view, root) != null) from.add(view);
      }
      if (from.isEmpty()) {
        for (View view : matches) {
          if (lone(view, root) != null) from.add(view);
        }
      }
      if (from.isEmpty()) from = matches;
      if (nth > from.size()) {
        throw new Refused("only " + from.size() + " views read 「" + text + "」");
      }
      return from.get(nth - 1);
    }
    return null;
  }

  /** Where a touch on view lands: the view or the nearest ancestor taking clicks (null: none). */
  private static View target(View view, View root) {
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (responds(v)) return v;
      boolean selectable = v instanceof TextView && ((TextView) v).isTextSelectable();
      if (v.isClickable() && !selectable) return null;
      if (v == root) break;
    }
    return null;
  }

  /**
   * The switch or check box in the same row (a horizontal LinearLayout, up to two levels up) as
   * this label, when the row holds exactly one.
   */
  private static View lone(View view, View root) {
    View v = view;
    for (int level = 0; level < 2 && v != root && v.getParent() instanceof View; level++) {
      v = (View) v.getParent();
      if (!(v instanceof LinearLayout)
          || ((LinearLayout) v).getOrientation() != LinearLayout.HORIZONTAL) {
        continue;
      }
      List<View> inside = new ArrayList<>();
      collect(v, inside);
      View found = null;
      int count = 0;
      for (View w : inside) {
        if (w instanceof CompoundButton) {
          found = w;
          count++;
        }
      }
      return count == 1 ? found : null;
    }
    return null;
  }

  private static int item(ListAdapter adapter, String text, int nth) {
    String wanted = text.trim();
    for (int pass = 0; pass < 2; pass++) {
      int seen = 0;
      for (int i = 0; i < adapter.getCount(); i++) {
        String s = String.valueOf(adapter.getItem(i)).trim();
        if (pass == 0 ? s.equals(wanted) : !wanted.isEmpty() && s.contains(wanted)) {
          if (++seen == nth) return i;
        }
      }
    }
    return -1;
  }

  // ---- rendering

  /** While press() renders, the views shown as [buttons], in order. */
  private static List<View> pressable;

  private static void render(View view, List<String> out) {
    if (view == null || view.getVisibility() != View.VISIBLE) return;
    if (view instanceof EditText) {
      out.add(field((EditText) view));
    } else if (view instanceof CompoundButton) {
      out.add(check((CompoundButton) view));
    } else if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString();
      if (text.isBlank()) return;
      out.add(responds(view) ? button(text, view.isEnabled()) : text);
      if (pressable != null && responds(view)) pressable.add(view);
    } else if (view instanceof ProgressBar) {
      ProgressBar bar = (ProgressBar) view;
      if (bar.isIndeterminate()) {
        out.add("(working…)");
      } else {
        int percent = bar.getMax() > 0 ? bar.getProgress() * 100 / bar.getMax() : 0;
        int filled = percent / 10;
        out.add("[" + "#".repeat(filled) + "-".repeat(10 - filled) + "] " + percent + "%");
      }
    } else if (view instanceof AdapterView) {
      android.widget.Adapter adapter = ((AdapterView<?>) view).getAdapter();
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
        out.add("• " + adapter.getItem(i));
      }
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      if (responds(group) && !hasInside(group)) {
        List<String> texts = new ArrayList<>();
        texts(group, texts);
        if (!texts.isEmpty()) out.add(button(String.join(" · ", texts), group.isEnabled()));
        if (pressable != null && !texts.isEmpty()) pressable.add(group);
        return;
      }
      List<String> mine = new ArrayList<>();
      boolean flat = true;
      for (int i = 0; i < group.getChildCount(); i++) {
        int before = mine.size();
        render(group.getChildAt(i), mine);
        flat &= mine.size() - before <= 1;
      }
      int length = 0;
      for (String s : mine) {
        length += s.length() + 2;
        flat &= !s.contains("\n");
      }
      if (group instanceof LinearLayout
          && ((LinearLayout) group).getOrientation() == LinearLayout.HORIZONTAL
          && mine.size() > 1 && flat && length <= 100) {
        out.add(String.join("  ", mine));
      } else {
        out.addAll(mine);
      }
    } else if (responds(view)) {
      CharSequence description = view.getContentDescription();
      out.add(button(description != null ? description.toString() : "…", view.isEnabled()));
    }
  }

  /** Whether group holds a field or a view of its own that responds to taps. */
  private static boolean hasInside(ViewGroup group) {
    List<View> views = new ArrayList<>();
    collect(group, views);
    for (View view : views) {
      if (view != group && (responds(view) || view instanceof EditText)) return true;
    }
    return false;
  }

  private static void texts(View view, List<String> out) {
    List<View> views = new ArrayList<>();
    collect(view, views);
    for (View v : views) {
      if (v instanceof TextView) {
        String text = ((TextView) v).getText().toString();
        if (!text.isBlank()) out.add(text);
      }
    }
  }

  private static String button(String text, boolean enabled) {
    return "[" + text + "]" + (enabled ? "" : " (disabled)");
  }

  private static String field(EditText field) {
    CharSequence hint = field.getHint();
    String text = field.getText().toString();
    int variation = field.getInputType() & InputType.TYPE_MASK_VARIATION;
    boolean secret = field.getTransformationMethod() instanceof PasswordTransformationMethod
        || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    if (secret) text = "•".repeat(text.length());
    return "field \"" + (hint == null ? "" : hint) + "\" = \"" + text + "\""
        + (field.isEnabled() ? "" : " (disabled)");
  }

  private static String check(CompoundButton box) {
    String text = box.getText() == null ? "" : box.getText().toString();
    String mark = box instanceof Switch ? (box.isChecked() ? "(switch on)" : "(switch off)")
        : box instanceof RadioButton ? (box.isChecked() ? "(•)" : "( )")
        : box.isChecked() ? "[x]" : "[ ]";
    return mark + (text.isEmpty() ? "" : " " + text) + (box.isEnabled() ? "" : " (disabled)");
  }

  private void describe(Front front, List<String> lines) {
    switch (front.kind) {
      case CREDENTIAL:
        lines.add("== system: screen lock check ==");
        CharSequence title = front.intent.getCharSequenceExtra(KeyguardManager.EXTRA_TITLE);
        CharSequence text = front.intent.getCharSequenceExtra(KeyguardManager.EXTRA_DESCRIPTION);
        if (title != null) lines.add(title.toString());
        if (text != null) lines.add(text.toString());
        lines.add("(credential ok | credential cancel; back cancels)");
        break;
      case PICKER:
        lines.add("== system: document picker ==");
        lines.add(front.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            ? "choose one or more files" : "choose a file");
        lines.add("(pick FILE...; back cancels)");
        break;
      case PERMISSION:
        lines.add("-- system dialog: allow dralador to take pictures and record video? "
            + "[While using the app] [Don't allow]  (camera allow|deny)");
        break;
      default:
        lines.add("== another app: " + describe(front.intent) + " ==");
        lines.add("(back returns to dralador)");
    }
  }

  private static String name(Front front) {
    switch (front.kind) {
      case CREDENTIAL: return "screen lock check (credential ok|cancel)";
      case PICKER: return "document picker (pick FILE...)";
      case PERMISSION: return "permission dialog (camera allow|deny)";
      default: return "other app (back returns)";
    }
  }

  private static String describe(Intent intent) {
    if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
      Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
      return "chooser \"" + (title == null ? "" : title) + "\""
          + (target == null ? "" : " for " + describe(target));
    }
    Uri data = intent.getData();
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
        && ("https".equals(data.getScheme()) || "http".equals(data.getScheme()))) {
      return "browser " + data;
    }
    StringBuilder s = new StringBuilder(intent.getAction() == null ? "intent" : intent.getAction());
    if (data != null) s.append(' ').append(data);
    if (intent.getType() != null) s.append(" (").append(intent.getType()).append(')');
    return s.toString();
  }

  private void note(String text) {
    notes.add(text);
  }

  // ---- the camera

  /** A white scene with the QR code of text in the middle, as luma: true is black. */
  private static boolean[] scene(String text, int width, int height) {
    int size = Math.min(width, height) * 3 / 4;
    BitMatrix code;
    try {
      Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
      hints.put(EncodeHintType.MARGIN, 2);
      code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
    } catch (Exception e) {
      throw new Refused("cannot make a QR code of that text: " + e.getMessage());
    }
    boolean[] dark = new boolean[width * height];
    int left = (width - code.getWidth()) / 2;
    int top = (height - code.getHeight()) / 2;
    for (int y = 0; y < code.getHeight(); y++) {
      for (int x = 0; x < code.getWidth(); x++) {
        if (code.get(x, y)) dark[(top + y) * width + left + x] = true;
      }
    }
    return dark;
  }

  /** The scene as the reader's YUV_420_888 frame, scaled to its size: luma, then flat chroma. */
  private PhoneShadows.Frame frame(PhoneShadows.CameraReader reader, boolean[] scene) {
    int width = reader.width();
    int height = reader.height();
    if (reader.format() != ImageFormat.YUV_420_888) {
      throw new Refused("the camera only streams YUV_420_888 frames to an ImageReader");
    }
    byte[] luma = new byte[width * height];
    for (int y = 0; y < height; y++) {
      int sy = y * CAMERA_HEIGHT / height;
      for (int x = 0; x < width; x++) {
        int sx = x * CAMERA_WIDTH / width;
        luma[y * width + x] = (byte) (scene[sy * CAMERA_WIDTH + sx] ? 16 : 235);
      }
    }
    byte[] u = new byte[(width / 2) * (height / 2)];
    byte[] v = new byte[u.length];
    Arrays.fill(u, (byte) 128);
    Arrays.fill(v, (byte) 128);
    return new PhoneShadows.Frame(new byte[][] {luma, u, v},
        new int[] {width, width / 2, width / 2}, new int[] {1, 1, 1}, ++frames * 33_333_333L);
  }

  /** The scene on a preview surface, where the surface can take a drawing. */
  private static void draw(Surface surface, boolean[] scene) {
    try {
      if (!surface.isValid()) return;
      int[] pixels = new int[scene.length];
      for (int i = 0; i < scene.length; i++) pixels[i] = scene[i] ? Color.BLACK : Color.WHITE;
      Bitmap picture = Bitmap.createBitmap(pixels, CAMERA_WIDTH, CAMERA_HEIGHT, Bitmap.Config.ARGB_8888);
      Canvas canvas = surface.lockCanvas(null);
      try {
        canvas.drawBitmap(picture, null, canvas.getClipBounds(), null);
      } finally {
        surface.unlockCanvasAndPost(canvas);
      }
    } catch (RuntimeException ignored) {
      // A preview surface Robolectric cannot draw on shows nothing; the scan reads the reader.
    }
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
