/*
 * Drives the first-run flow on a simulated phone: the consent screen and its policy page, refusing
 * consent, signing up with its field checks, a name already taken, and signing in. Each test
 * starts fresh through Steps.start or Steps.signedUp, taps visible labels, and then asserts the
 * top activity's class and the text on screen.
 */
package cn.dralador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dralador.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Consent, creating an account, signing in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  @Test public void consentOpensThePolicyThenSignIn() {
    Phone phone = Steps.start();
    // A fresh start lands on the consent screen, and phone.back() returns to it from the policy
    // page before 同意 is tapped.
    assertTrue(phone.screen().contains("隐私政策"));
    phone.tap("查看完整隐私政策");
    assertEquals(TextPageActivity.class, phone.top().getClass());
    assertTrue(phone.screen().contains("我们不收集什么"));
    phone.back().tap("同意");
    assertEquals(AuthActivity.class, phone.top().getClass());
    assertTrue(phone.screen().contains("用手机指挥电脑干活"));
  }

  @Test public void refusingConsentClosesTheApp() {
    // Refusing consent leaves no activity at all, so top() gives null.
    assertNull(Steps.start().tap("不同意").top());
  }

  @Test public void creatingAnAccountOpensTheTabs() {
    // The spaces and the capital letter are part of the input, and the stored name "alice01" shows
    // that the app trims and lowercases it.
    Phone phone = Steps.signedUp("  Alice01 ");
    assertEquals(MainActivity.class, phone.top().getClass());
    assertEquals("alice01", DraladorApp.get().username());
    assertTrue(phone.screen().contains("我的"));
  }

  @Test public void signUpChecksEachField() {
    Phone phone = Steps.start().tap("同意").tap("创建账号");
    // "abc12" has 5 characters and the name two lines down has 30, one step outside each end of
    // the 6–29 range, and both get the same message.
    phone.type(Steps.USER, "abc12").tap("创建并继续");
    assertTrue(phone.screen().contains("用户名需要 6–29 位"));
    phone.type(Steps.USER, "a23456789012345678901234567890").tap("创建并继续");
    assertTrue(phone.screen().contains("用户名需要 6–29 位"));
    phone.type(Steps.USER, "alice01").type(Steps.PASSWORD, "short").tap("创建并继续");
    assertTrue(phone.screen().contains("密码至少 8 位"));
    // Each check fails in turn while the earlier fields are valid, and the page stays on
    // AuthActivity throughout.
    phone.type(Steps.PASSWORD, "password1").type(Steps.AGAIN, "password2").tap("创建并继续");
    assertTrue(phone.screen().contains("两次输入的密码不一样"));
    assertEquals(AuthActivity.class, phone.top().getClass());
  }

  @Test public void aTakenNameShowsTheServersMessage() {
    // Signing out means opening 我的, tapping 退出登录 and then confirming; creating alice01 again then
    // reaches the server's own message.
    Phone phone = Steps.signedUp("alice01").tap("我的").tap("退出登录").tap("退出").tap("创建账号");
    phone.type(Steps.USER, "alice01").type(Steps.PASSWORD, "password1").type(Steps.AGAIN, "password1")
        .tap("创建并继续");
    assertTrue(phone.screen().contains("用户名已被占用"));
  }

  @Test public void signingInChecksThePassword() {
    Phone phone = Steps.signedUp("alice01").tap("我的").tap("退出登录").tap("退出").tap("我已有账号");
    // A wrong password keeps the sign-in page and shows a message, and retyping only the password
    // field then signs in.
    phone.type(Steps.USER, "alice01").type(Steps.PASSWORD, "password9").tap("登录");
    assertTrue(phone.screen().contains("用户名或密码不对"));
    phone.type(Steps.PASSWORD, "password1").tap("登录");
    assertEquals(MainActivity.class, phone.top().getClass());
  }
}
