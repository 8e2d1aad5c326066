/*
 * Tests the app lock. Once the device lock is secure and the app has been in the background for
 * more than thirty seconds, reopening it shows an unlock prompt and sets FLAG_SECURE on the top
 * window until the credential is given. Further cases check that cancelling closes the app, that
 * turning the lock off needs the credential, and that Lock answers only its own request code.
 */
package cn.dralador.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.WindowManager;

import cn.dralador.stubs.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app lock. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
  @Test public void theLockShieldsResumeAndRelocksAfterThirtySeconds() {
    Phone phone = Steps.signedUp("alice01").secure(true).home().pass(31).open();
    assertTrue(phone.screen().contains("解锁 dralador"));
    assertTrue("the shield hides the content", shielded(phone));
    phone.credential(true);
    assertFalse(shielded(phone));
    // Ten seconds away is inside the thirty-second window, so the flag stays clear, while 31
    // seconds sets it again.
    phone.home().pass(10).open();
    assertFalse("a short trip away stays unlocked", shielded(phone));
    phone.home().pass(31).open();
    assertTrue(shielded(phone));
  }

  private static boolean shielded(Phone phone) {
    // FLAG_SECURE on the top activity's window is what the tests treat as the shield.
    return (phone.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  @Test public void cancellingTheCredentialClosesTheApp() {
    Phone phone = Steps.signedUp("alice01").secure(true).home().pass(31).open();
    assertNull(phone.credential(false).top());
  }

  @Test public void turningTheLockOffAsksForTheCredentialFirst() {
    Phone phone = Steps.locked(Steps.signedUp("alice01")).tap("我的").tap("App 锁");
    // A cancelled credential leaves the lock on.
    phone.credential(false);
    assertTrue(BaseActivity.lockEnabled());
    phone.tap("App 锁").credential(true);
    assertFalse(BaseActivity.lockEnabled());
  }

  @Test public void lockAnswersOnlyItsOwnRequest() {
    Phone phone = Steps.signedUp("alice01").secure(true);
    List<Boolean> answers = new ArrayList<>();
    Lock.verify(phone.top(), "确认", null, answers::add);
    phone.settle();
    // 41 is not the request that verify started, so onActivityResult returns false and no answer
    // reaches the list; only the real credential result delivers true.
    assertFalse(Lock.onActivityResult(41, Activity.RESULT_OK));
    assertTrue(answers.isEmpty());
    phone.credential(true);
    assertTrue(answers.get(0));
  }
}
