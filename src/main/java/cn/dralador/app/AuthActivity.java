/*
 * Lets the user sign in or create an account by swapping a welcome page and a credential form
 * inside one root container. welcome and form each clear root and rebuild everything. The form
 * validates input locally, then calls the core client's register or login through app.run. On
 * success it saves the returned token and opens MainActivity in a fresh task. The screen opts out
 * of the app lock.
 */
package cn.dralador.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AuthActivity extends BaseActivity {
  /**
   * Shared by both pages; each rebuild clears it first, so only one page is ever shown.
   */
  private LinearLayout root;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    root = Ui.vbox(this);
    root.setBackgroundColor(Ui.bg);
    setContentView(root);
    welcome();
  }

  private void welcome() {
    root.removeAllViews();
    LinearLayout page = Ui.vbox(this);
    int pad = Ui.dp(this, 28);
    page.setPadding(pad, pad, pad, pad);
    page.setGravity(Gravity.CENTER_HORIZONTAL);
    page.addView(Ui.gap(this, 40));
    page.addView(new WhaleView(this, 0));
    TextView title = Ui.title(this, "用手机指挥电脑干活");
    title.setGravity(Gravity.CENTER);
    page.addView(title, Ui.top(this, 12));
    TextView body = Ui.hint(this, "任务始终在你自己的电脑上运行。手机派活、看进度、批准操作、收结果——离开电脑，AI 也不会因为等你而停下。");
    body.setGravity(Gravity.CENTER);
    page.addView(body, Ui.top(this, 10));
    // Weighted empty view that takes up the spare height and pushes the buttons toward the bottom.
    page.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
    TextView create = Ui.primary(this, "创建账号");
    create.setOnClickListener(view -> form(true));
    page.addView(create, Ui.top(this, 32));
    TextView login = Ui.secondary(this, "我已有账号");
    login.setOnClickListener(view -> form(false));
    page.addView(login, Ui.top(this, 12));
    TextView note = Ui.hint(this, "dralador 不是 DeepSeek 官方产品，需要电脑上安装 DeepSeek Desktop 0.6 或更新版本。");
    note.setGravity(Gravity.CENTER);
    page.addView(note, Ui.top(this, 16));
    root.addView(Ui.scroll(this, page), Ui.lp(-1, -1));
  }

  /**
   * The confirm field is always created but is added and compared only when creating an account.
   */
  private void form(boolean create) {
    root.removeAllViews();
    LinearLayout page = frame(create ? "创建账号" : "登录", false);
    LinearLayout center = Ui.vbox(this);
    int pad = Ui.dp(this, 20);
    center.setPadding(pad, 0, pad, pad);
    center.addView(Ui.hint(this, "这是连接手机和电脑的私有网络账号，和 DeepSeek 账号无关。暂不能通过手机号找回，请记好密码。"), Ui.match());
    EditText user = Ui.input(this, "用户名（6–29 位，字母或数字开头）", false);
    center.addView(user, Ui.top(this, 16));
    EditText pass = Ui.input(this, "密码（至少 8 位）", true);
    center.addView(pass, Ui.top(this, 12));
    EditText confirm = Ui.input(this, "再输一次密码", true);
    if (create) center.addView(confirm, Ui.top(this, 12));
    TextView error = Ui.text(this, "", 13, Ui.DANGER, false);
    center.addView(error, Ui.top(this, 10));
    TextView action = Ui.primary(this, create ? "创建并继续" : "登录");
    center.addView(action, Ui.top(this, 12));
    TextView swap = Ui.text(this, create ? "已有账号？去登录" : "没有账号？创建一个", 14, Ui.ACCENT, false);
    swap.setPadding(0, Ui.dp(this, 16), 0, 0);
    // Switching modes rebuilds the form with new fields, so anything typed is lost.
    swap.setOnClickListener(view -> form(!create));
    center.addView(swap);
    TextView back = Ui.text(this, "返回", 14, Ui.muted, false);
    back.setPadding(0, Ui.dp(this, 12), 0, 0);
    back.setOnClickListener(view -> welcome());
    center.addView(back);
    page.addView(Ui.scroll(this, center), Ui.lp(-1, -1));
    root.addView(page, Ui.lp(-1, -1));
    action.setOnClickListener(view -> {
      // The username is trimmed and lowercased before checks and before it is sent and saved, so "
      // AliceX1 " becomes "alicex1" (7 characters, accepted); the password is used as typed.
      String username = user.getText().toString().trim().toLowerCase();
      String password = pass.getText().toString();
      // Only length is checked here; the hint's rule about the first character is not enforced
      // locally.
      if (username.length() < 6 || username.length() > 29) { error.setText("用户名需要 6–29 位"); return; }
      if (password.length() < 8) { error.setText("密码至少 8 位"); return; }
      if (create && !password.equals(confirm.getText().toString())) { error.setText("两次输入的密码不一样"); return; }
      error.setText("");
      // The button shows a busy label until ok or fail puts it back.
      Ui.busy(action, true, create ? "正在创建…" : "正在登录…");
      DraladorApp app = DraladorApp.get();
      app.run(() -> create ? app.client().register(username, password) : app.client().login(username, password),
          new DraladorApp.Done<String>() {
            @Override public void ok(String token) {
              app.saveSession(username, token);
              // NEW_TASK with CLEAR_TASK removes this screen's task, so Back cannot return to the
              // sign-in flow.
              startActivity(new Intent(AuthActivity.this, MainActivity.class)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
              finish();
            }
            @Override public void fail(CoreError err) {
              // Restores the label so the user can correct the input and try again.
              Ui.busy(action, false, create ? "创建并继续" : "登录");
              error.setText(err.message);
            }
          });
    });
  }

  /**
   * BaseActivity.onResume checks this first, so this screen never shows the lock shield.
   */
  @Override boolean needsLock() { return false; }
}
