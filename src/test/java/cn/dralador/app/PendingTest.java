/*
 * Tests the 待处理 tab, which lists approvals and questions a paired computer is waiting on and sends
 * the decision back. Each test pairs a stub computer, dispatches a task and has the computer raise
 * a request, then reads the result from the computer's own transcript through Steps. Cases cover
 * rejecting, allowing once or for the whole session behind the credential, opening a question's
 * session, and DecisionTracker keeping a settled decision hidden and unsent.
 */
package cn.dralador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.dralador.stubs.Computer;
import cn.dralador.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 待处理 tab and the decisions it sends. */
@RunWith(RobolectricTestRunner.class)
public class PendingTest {
  @Test public void rejectingAnApprovalSendsItAndHidesTheCard() throws Exception {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = Steps.paired(phone, "书房电脑");
    String session = Steps.dispatched(phone, computer, "清理磁盘");
    computer.approval(session, "shell", "删除 build 目录", false);
    // The tab's label carries the count, so one waiting request makes it "待处理 1".
    String screen = phone.back().tap("待处理 1").screen();
    assertTrue(screen, screen.contains("shell 正在等待。") && screen.contains("删除 build 目录"));
    phone.tap("拒绝");
    assertEquals("rejected", Steps.lastTool(computer, session).getString("outcome"));
    assertFalse(phone.screen().contains("shell 正在等待。"));
  }

  @Test public void allowingNeedsTheCredentialAndSessionWideTurnsThePolicyOn() throws Exception {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = Steps.paired(phone, "书房电脑");
    Steps.locked(phone);
    String session = Steps.dispatched(phone, computer, "清理磁盘");
    computer.approval(session, "shell", "删除 build 目录", false);
    phone.back().tap("待处理 1").tap("允许本次");
    // Allow-once is held while the lock is on, and the computer still lists the approval until the
    // credential succeeds.
    assertEquals("waits for the credential", 1, Steps.transcript(computer, session).getJSONArray("approvals").length());
    phone.credential(true);
    assertEquals("allowed-once", Steps.lastTool(computer, session).getString("outcome"));

    computer.approval(session, "shell", "清空回收站", false);
    // Going through 任务 and back refreshes the tab so the new approval shows.
    phone.tap("任务").tap("待处理 1").tap("本对话全部允许").credential(false);
    assertFalse("a cancelled credential sends nothing",
        Steps.transcript(computer, session).getJSONObject("approvalPolicy").getBoolean("active"));
    phone.tap("本对话全部允许").credential(true);
    assertTrue(Steps.transcript(computer, session).getJSONObject("approvalPolicy").getBoolean("active"));
    // With the session policy active, the computer raises no request, and approval returns null
    // instead of an event id.
    assertEquals("a later approval is allowed by the policy", null, computer.approval(session, "shell", "再删一次", false));
  }

  @Test public void aQuestionOpensItsSession() {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = Steps.paired(phone, "书房电脑");
    String session = Steps.dispatched(phone, computer, "整理照片");
    computer.question(session, "目录", "放到哪个目录？", false, "图片", "桌面");
    phone.back().tap("待处理 1").tap("去回答");
    assertEquals(SessionActivity.class, phone.top().getClass());
    assertEquals(session, phone.top().getIntent().getStringExtra("session"));
    assertTrue(phone.screen().contains("放到哪个目录？"));
  }

  @Test public void aSettledDecisionStaysHiddenAndIsNotSentAgain() {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = Steps.paired(phone, "书房电脑");
    String session = Steps.dispatched(phone, computer, "清理磁盘");
    String event = computer.approval(session, "shell", "删除 build 目录", false);
    DecisionTracker decisions = DraladorApp.get().decisions;
    // A begin followed by complete leaves the key settled the same way a finished submit does, so
    // the card stays hidden and a new submit is refused.
    decisions.complete(decisions.begin(ApprovalActions.key("书房电脑", session, "approvals", event)));
    String screen = phone.back().tap("待处理").screen();
    assertFalse(screen, screen.contains("shell 正在等待。"));
    ApprovalActions.submit((BaseActivity) phone.top(), "书房电脑", session, "approvals", event,
        ApprovalActions.outcome("rejected"), false, new android.view.View(phone.top()), () -> { });
    // A settled key makes submit show this toast instead of sending the rejection.
    assertEquals("请求正在处理或已完成，请稍候刷新", phone.toast());
  }
}
