package cn.dralador.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;

import java.util.function.Consumer;

/**
 * The device's own credential check (fingerprint, face or screen lock). One check waits at a
 * time; its answer comes back through BaseActivity.onActivityResult.
 */
final class Lock {
  private static final int REQUEST = 61;
  private static Consumer<Boolean> waiting;

  private Lock() {}

  /** True when the device has a secure screen lock. */
  static boolean available(Activity activity) {
    KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
    return keyguard != null && keyguard.isDeviceSecure();
  }

  /**
   * Without a secure lock there is nothing to check, so done gets true at once. A new verify
   * replaces a callback that is still waiting.
   */
  static void verify(Activity activity, String title, String subtitle, Consumer<Boolean> done) {
    if (!available(activity)) {
      done.accept(true);
      return;
    }
    KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
    Intent check = keyguard.createConfirmDeviceCredentialIntent(title, subtitle);
    // A secure device that offers no credential screen cannot confirm anything: refuse.
    if (check == null) {
      done.accept(false);
      return;
    }
    waiting = done;
    activity.startActivityForResult(check, REQUEST);
  }

  /** True only for Lock's own request; the waiting callback gets ok iff RESULT_OK. */
  static boolean onActivityResult(int request, int result) {
    if (request != REQUEST) return false;
    Consumer<Boolean> done = waiting;
    waiting = null;
    if (done != null) done.accept(result == Activity.RESULT_OK);
    return true;
  }
}
