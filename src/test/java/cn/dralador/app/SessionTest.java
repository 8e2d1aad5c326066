/*
 * Tests a session page after a task is dispatched to a paired stub computer, and open sets up that
 * state for each test. It covers transcript items, the context share and trimming, and sending
 * text and attachments under the size limit, then stopping. It also covers answering approvals and
 * revoking the session policy, answering or cancelling questions, the safety guard behind the
 * credential, permission modes capped by the computer, picking a model, and opening files.
 * phone.pass advances time so the page picks up what the computer added.
 */
package cn.dralador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.dralador.stubs.Computer;
import cn.dralador.stubs.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A session's transcript, sending, decisions, permission and model, files. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  /**
   * Holds the attachment files, and JUnit removes the folder after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Phone phone;
  private Computer computer;
  private String session;

  /**
   * Fills the three fields the tests use: a signed-up phone, a paired computer, and the id of the
   * dispatched task's session, with the phone left on that session's page.
   */
  private void open(String task) {
    phone = Steps.signedUp("alice01");
    computer = Steps.paired(phone, "书房电脑");
    session = Steps.dispatched(phone, computer, task);
  }

  @Test public void theTranscriptShowsEachKindOfItemAndFollowsTheComputer() {
    open("整理下载文件夹");
    computer.tool(session, "read_file", "{\"path\":\"a.txt\"}", "文件内容", false);
    computer.report(session, "完成第一步（session-12）");
    // 96000 of a 128000 context is 75%, and the working status line shows it.
    computer.setContext(session, 96000, 128000);
    String screen = phone.pass(1).screen();
    assertTrue(screen, screen.contains("⚙ read_file") && screen.contains("电脑正在工作… · 上下文 75%"));
    assertTrue(screen.contains("派活进展 · 自动通知") && screen.contains("完成第一步")
        && !screen.contains("session-12"));
    computer.reply(session, "整理好了", "先看看有哪些文件");
    screen = phone.pass(1).tap("思考过程").screen();
    assertTrue(screen, screen.contains("整理好了") && screen.contains("先看看有哪些文件"));
    // Forty-five more replies push the transcript past what the page shows, so it points older
    // content to the computer.
    for (int i = 0; i < 45; i++) computer.reply(session, "第 " + i + " 条", null);
    assertTrue(phone.pass(1).screen().contains("更早的内容请在电脑上查看"));
  }

  @Test public void sendingTextAndAttachmentsAndStopping() throws Exception {
    open("整理下载文件夹");
    computer.reply(session, "好的", null);
    phone.pass(1);
    File small = folder.newFile("清单.txt");
    Files.writeString(small.toPath(), "牛奶\n面包");
    File big = folder.newFile("big.bin");
    // 21 MB is more than the 20 MB attachment total, so the pick is refused with a toast.
    Files.write(big.toPath(), new byte[21 * 1024 * 1024]);
    phone.tap("＋").pick(big);
    assertEquals("附件总大小不能超过 20 MB", phone.toast());
    // Tapping the "name ×" chip drops the attachment before sending.
    phone.tap("＋").pick(small).tap("清单.txt ×");
    assertFalse(phone.screen().contains("清单.txt ×"));
    phone.tap("＋").pick(small).type("继续对电脑说…", "按清单买").tap("发送");
    // The session's files endpoint on the computer lists the sent attachment by name.
    JSONObject files = new JSONObject(computer.handle("GET", "/v1/sessions/" + session + "/files", "", false));
    assertTrue(files.toString(), files.toString().contains("清单.txt"));
    assertTrue(Steps.transcript(computer, session).toString().contains("按清单买"));
    phone.tap("停止");
    assertEquals("已停止", phone.toast());
    assertFalse(Steps.transcript(computer, session).getBoolean("running"));
    assertTrue(phone.screen().contains("— 已停止 —"));
  }

  @Test public void approvalsAreAnsweredAndTheSessionPolicyRevoked() throws Exception {
    open("清理磁盘");
    Steps.locked(phone);
    computer.approval(session, "shell", "删除 build 目录", false);
    // Rejecting needs no credential even with the lock on, while allowing for the whole session
    // below does.
    phone.pass(1).tap("拒绝");
    assertEquals("rejected", Steps.lastTool(computer, session).getString("outcome"));
    computer.approval(session, "shell", "清空回收站", false);
    phone.pass(1).tap("本对话全部允许").credential(true);
    assertEquals("allowed-session", Steps.lastTool(computer, session).getString("outcome"));
    assertTrue(phone.screen().contains("本对话已全部允许"));
    phone.tap("撤销");
    // Revoking turns the computer's session policy off and removes the banner.
    assertFalse(Steps.transcript(computer, session).getJSONObject("approvalPolicy").getBoolean("active"));
    assertFalse(phone.screen().contains("本对话已全部允许"));
  }

  @Test public void questionsTakeEveryAnswerOrAreCancelled() throws Exception {
    open("整理照片");
    computer.question(session, "目录", "放到哪个目录？", false, "图片", "桌面");
    // Submitting with nothing chosen is refused with a toast.
    phone.pass(1).tap("提交并继续");
    assertEquals("请回答每个问题", phone.toast());
    phone.tap("桌面").tap("提交并继续");
    assertTrue(Steps.lastTool(computer, session).getJSONArray("answers").toString().contains("桌面"));
    computer.question(session, "格式", "保留哪些格式？", true, "jpg", "png", "heic");
    // A multi-select question sends both tapped options and the typed answer together.
    phone.pass(1).tap("jpg").tap("heic").type("也可以写自己的回答", "还有 raw").tap("提交并继续");
    String answers = Steps.lastTool(computer, session).getJSONArray("answers").toString();
    assertTrue(answers, answers.contains("jpg") && answers.contains("heic") && answers.contains("还有 raw"));
    computer.question(session, "命名", "文件怎么命名？", false, "日期", "地点");
    phone.pass(1).tap("取消提问");
    assertTrue(Steps.lastTool(computer, session).getBoolean("cancelled"));
  }

  @Test public void theSafetyGuardNeedsTheCredentialToAllow() throws Exception {
    open("清理磁盘");
    Steps.locked(phone);
    computer.safety(session, "rm -rf build");
    String screen = phone.pass(1).screen();
    // The safety guard has no free-text field, unlike the ordinary questions above.
    assertTrue(screen, screen.contains("高风险操作确认") && screen.contains("rm -rf build")
        && !screen.contains("也可以写自己的回答"));
    phone.tap("允许这一次").tap("提交并继续");
    // Until the credential succeeds, the question is still pending on the computer.
    assertEquals(1, Steps.transcript(computer, session).getJSONArray("questions").length());
    phone.credential(true);
    assertTrue(Steps.lastTool(computer, session).getBoolean("allowed"));
  }

  @Test public void permissionNeedsTheCredentialForFullAccessAndMayBeCapped() {
    open("清理磁盘");
    Steps.locked(phone);
    phone.tap("工作区可写").tap("只读：只能看，不能改文件或执行命令");
    assertTrue(phone.screen().contains("只读"));
    phone.tap("只读").tap("Full Access：可执行任何命令（需验证，仅本对话）").credential(true);
    assertTrue(phone.screen().contains("Full Access：电脑上的任务可执行任何命令，仅本对话有效"));
    // Once the computer caps phone permission at workspace-write, Full Access is refused even
    // after the credential, with a toast naming the cap.
    computer.setMaxPermission("workspace-write");
    phone.tap("Full Access").tap("Full Access：可执行任何命令（需验证，仅本对话）").credential(true);
    assertEquals("电脑上设置的手机最高权限是「工作区可写」", phone.toast());
    assertFalse(phone.screen().contains("Full Access：电脑上的任务可执行任何命令，仅本对话有效"));
  }

  @Test public void theModelComesFromTheComputersCatalog() {
    open("清理磁盘");
    // The list comes from the computer's catalog as "provider · name". The chosen model then shows
    // by its id, with 高 shown as high.
    phone.tap("模型：").tap("DeepSeek · DeepSeek V4.1").tap("高");
    assertEquals("已切换模型", phone.toast());
    assertTrue(phone.screen().contains("模型：deepseek-v4.1 · high"));
  }

  @Test public void filesOpenInTheAppOrInAnotherApp() throws Exception {
    open("写报告");
    computer.putFile(session, "notes/readme.txt", "第一段".getBytes("UTF-8"));
    computer.putFile(session, "report.pdf", new byte[] {37, 80, 68, 70});
    // A text file opens in TextPageActivity, while the PDF goes to a chooser for another app with
    // its type set.
    phone.tap("文件").tap("notes/readme.txt");
    assertEquals(TextPageActivity.class, phone.top().getClass());
    assertTrue(phone.screen().contains("第一段"));
    phone.back().tap("文件").tap("report.pdf");
    List<Intent> opened = phone.opened();
    Intent chooser = opened.get(opened.size() - 1);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("application/pdf", view.getType());
    // The opened PDF is written in full, 4 bytes, into FilesProvider's directory.
    assertEquals(4, new File(FilesProvider.dir(phone.top()), "report.pdf").length());
  }
}
