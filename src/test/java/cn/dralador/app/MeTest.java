/*
 * Tests the 电脑 and 我的 tabs against a stubbed World that holds computers and account usage. It
 * checks each computer's path label and current mark, and choosing a computer. It also checks
 * removing a device behind the credential, the relay usage bar and plan text below, near and past
 * the quota, the legal pages and the ad link, and deleting the account. The find helper walks the
 * view tree breadth-first to reach the progress bar that is shown.
 */
package cn.dralador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import cn.dralador.stubs.Computer;
import cn.dralador.stubs.Phone;
import cn.dralador.stubs.World;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 电脑 tab and the 我的 tab. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
  @Test public void computersShowStateAndPathAndChooseTheCurrentOne() {
    Phone phone = Steps.signedUp("alice01");
    Computer study = Steps.paired(phone, "书房电脑");
    Steps.paired(phone, "客厅电脑");
    // With one computer on the "derp" path and the other left as it is, both path labels appear on
    // the same list.
    study.setPath("derp");
    String screen = phone.tap("电脑").screen();
    assertTrue(screen, screen.contains("经中继") && screen.contains("直连") && screen.contains("当前"));
    phone.tap("书房电脑");
    assertEquals("书房电脑", DraladorApp.get().currentDesktop());
    phone.tap("连接电脑");
    assertEquals(PairActivity.class, phone.top().getClass());
  }

  @Test public void devicesListThisPhoneAndRemoveAnotherAfterTheCredential() {
    Phone phone = Steps.signedUp("alice01");
    Steps.paired(phone, "书房电脑");
    // The lock is turned on after pairing, so the removal below has to wait for the credential.
    Steps.locked(phone);
    String screen = phone.tap("我的").screen();
    assertTrue(screen, screen.contains("alice01") && screen.contains("设备 2 / 6") && screen.contains("本机"));
    // The first tap asks for confirmation and the second confirms. The computer stays listed until
    // the credential arrives, and then the count drops from 2 to 1 of 6.
    phone.tap("移除").tap("移除");
    assertTrue("removed only after the credential", DraladorApp.get().client().desktops().contains("书房电脑"));
    phone.credential(true);
    assertTrue(phone.screen().contains("设备 1 / 6"));
  }

  @Test public void relayUsageShowsBarPlanWarningAndUpgrade() {
    Phone phone = Steps.signedUp("alice01");
    // 900L << 20 is 900 MiB, shown as 900.0 MB of 1.0 GB. That is 900/1024 ≈ 87.9%, past the 80%
    // warning, and on the bar's 0–1000 scale 900×1000/1024 = 878.9 becomes 878.
    World.get().setRelayUsed("alice01", 900L << 20);
    String screen = phone.tap("我的").screen();
    assertTrue(screen, screen.contains("已用 900.0 MB / 1.0 GB") && screen.contains("免费版")
        && screen.contains("本月中转流量已用超过 80%。"));
    ProgressBar bar = find(phone, ProgressBar.class);
    assertEquals(878, bar.getProgress());
    phone.tap("升级套餐").tap("打开");
    List<Intent> opened = phone.opened();
    assertTrue(opened.get(opened.size() - 1).getDataString().startsWith("https://"));

    World.get().setRelayUsed("alice01", 2L << 30);
    World.get().setPlan("alice01", "standard");
    // Going to another tab and back rereads the usage, so the new plan name and figure show.
    screen = phone.back().tap("任务").tap("我的").screen();
    assertTrue(screen, screen.contains("标准版") && !screen.contains("本月中转流量已用超过 80%。"));
  }

  @Test public void exceededRelayFillsTheBarAndSaysSo() {
    Phone phone = Steps.signedUp("alice01");
    // 2 GiB is past the free plan's 1.0 GB, so the bar sits at its 1000 maximum next to the
    // used-up message.
    World.get().setRelayUsed("alice01", 2L << 30);
    assertTrue(phone.tap("我的").screen().contains("本月中转流量已用完。"));
    assertEquals(1000, find(phone, ProgressBar.class).getProgress());
  }

  @Test public void legalPagesAndTheAdOpen() {
    Phone phone = Steps.signedUp("alice01").tap("我的");
    phone.tap("隐私政策  ›");
    assertTrue(phone.screen().contains("我们收集什么"));
    phone.back().tap("开源许可  ›");
    assertTrue(phone.screen().contains("ZXing core 3.5.3"));
    phone.back().tap("广告");
    List<Intent> opened = phone.opened();
    assertEquals(Intent.ACTION_VIEW, opened.get(opened.size() - 1).getAction());
  }

  @Test public void signingOutAndDeletingTheAccount() {
    Phone phone = Steps.signedUp("alice01").tap("我的").tap("注销账号");
    phone.type("输入密码确认", "password9").tap("永久注销");
    assertEquals("密码不对", phone.toast());
    assertTrue(DraladorApp.get().signedIn());
    phone.tap("注销账号").type("输入密码确认", "password1").tap("永久注销");
    assertEquals(AuthActivity.class, phone.top().getClass());
    assertFalse(DraladorApp.get().signedIn());
    phone.tap("我已有账号").type(Steps.USER, "alice01").type(Steps.PASSWORD, "password1").tap("登录");
    assertTrue("the account is gone", phone.screen().contains("用户名或密码不对"));
  }

  /**
   * Walks the top window's view tree breadth-first and returns the first visible view of the type,
   * or throws if none is shown.
   */
  private static <T> T find(Phone phone, Class<T> type) {
    java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
    views.add(phone.top().getWindow().getDecorView());
    while (!views.isEmpty()) {
      android.view.View view = views.poll();
      // isShown passes over a view that is hidden itself or sits under a hidden ancestor, so an
      // invisible match earlier in the tree is skipped.
      if (type.isInstance(view) && view.isShown()) return type.cast(view);
      if (view instanceof android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
      }
    }
    throw new AssertionError("no " + type.getSimpleName());
  }
}
