/*
 * Tests pairing a computer from the 电脑 tab, by typed code and by scanned invite, with World
 * starting the computers. Code pairing checks the format, waits for the credential when the lock
 * is on, and then shows the path and the platform's setup guide. QR pairing asks the user to
 * confirm the computer's name. Other cases cover a wrong code with retry, a scan that resumes
 * after the app comes back, and declining the scanned computer.
 */
package cn.dralador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dralador.stubs.Computer;
import cn.dralador.stubs.Phone;
import cn.dralador.stubs.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairing by code and by QR. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {
  // PairActivity's own texts, copied as its source writes them.
  private static final String EIGHT = "\u914d\u5bf9\u7801\u662f 8 \u4f4d\u5b57\u6bcd\u548c\u6570\u5b57";
  private static final String MINE = "\u662f\u6211\u7684\u7535\u8111\uff0c\u8fde\u63a5";
  private static final String RETRY = "\u91cd\u65b0\u626b\u7801";

  @Test public void pairingByCodeChecksTheCredentialAndShowsPathAndGuide() {
    Phone phone = Steps.locked(Steps.signedUp("alice01"));
    Computer computer = World.get().startComputer("书房电脑", "win32");
    phone.tap("电脑").tap("连接电脑").camera(false).tap(Steps.MANUAL);
    // "ab12-cd3" has only seven letters and digits, so the EIGHT toast appears.
    phone.type("xxxx-xxxx", "ab12-cd3").tap(Steps.CONNECT);
    assertEquals(EIGHT, phone.toast());
    phone.type("xxxx-xxxx", computer.code()).tap(Steps.CONNECT);
    // With the lock on, even the correct code pairs nothing until the credential succeeds.
    assertNull("nothing pairs before the credential", DraladorApp.get().currentDesktop());
    phone.credential(true);
    assertEquals("书房电脑", DraladorApp.get().currentDesktop());
    String screen = phone.screen();
    assertTrue(screen, screen.contains("直连"));
    // The test checks that the second line of the guide PairActivity builds for the platform
    // appears on the result screen.
    assertTrue(screen.contains(PairActivity.guideFor("win32").split("\n")[1]));
    phone.tap("阻止电脑休眠");
    assertTrue(computer.keepAwake());
  }

  @Test public void aWrongCodeShowsTheFailureWithRetry() {
    Phone phone = Steps.signedUp("alice01");
    phone.tap("电脑").tap("连接电脑").camera(false).tap(Steps.MANUAL);
    // "zzzz-zzzz" has the right shape, so it passes the format check and fails at pairing with a
    // different message.
    phone.type("xxxx-xxxx", "zzzz-zzzz").tap(Steps.CONNECT);
    assertTrue(phone.screen().contains("配对码不对或已过期"));
    // RETRY brings back the screen with the manual-entry link.
    phone.tap(RETRY);
    assertTrue(phone.screen().contains(Steps.MANUAL));
  }

  @Test public void pairingByQrConfirmsTheComputersName() {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = World.get().startComputer("客厅电脑", "darwin");
    phone.tap("电脑").tap("连接电脑").camera(true).qr(computer.invite());
    assertTrue(phone.screen().contains("客厅电脑"));
    phone.tap(MINE);
    assertEquals("客厅电脑", DraladorApp.get().currentDesktop());
    assertTrue(phone.screen().contains(PairActivity.guideFor("darwin").split("\n")[1]));
  }

  @Test public void theScanGoesOnAfterTheAppComesBack() {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = World.get().startComputer("客厅电脑", "darwin");
    // Leaving for the home screen and reopening mid-scan still lets the invite reach the
    // confirmation.
    phone.tap("电脑").tap("连接电脑").camera(true).home().open().qr(computer.invite());
    assertTrue(phone.screen().contains(MINE));
  }

  @Test public void notMyComputerLeavesWithoutPairing() {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = World.get().startComputer("客厅电脑", "darwin");
    // Declining goes back to MainActivity and sets no current computer.
    phone.tap("电脑").tap("连接电脑").camera(true).qr(computer.invite()).tap("这不是我的电脑");
    assertEquals(MainActivity.class, phone.top().getClass());
    assertNull(DraladorApp.get().currentDesktop());
  }
}
