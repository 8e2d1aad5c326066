/*
 * Drives the app through a simulated phone against simulated computers and checks the 任务 tab:
 * pairing when no computer is linked, sending a task into a new session, the status labels of
 * sessions, the offline and relay-limit notices, switching computers, and the companion
 * conversation's page. Each test starts from a fresh sign-up. Results are read both from the
 * phone's screen text and from the computer's own session state.
 */
package cn.dralador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.dralador.stubs.Computer;
import cn.dralador.stubs.Phone;
import cn.dralador.stubs.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 任务 tab and the companion conversation. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
  @Test public void withoutAComputerTheTabLeadsToPairing() throws Exception {
    Phone phone = Steps.signedUp("alice01");
    assertTrue(phone.screen().contains("先连接你的电脑"));
    phone.tap("连接电脑");
    assertEquals(PairActivity.class, phone.top().getClass());
  }

  @Test public void dispatchingCreatesASessionAndOpensIt() throws Exception {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = Steps.paired(phone, "书房电脑");
    String session = Steps.dispatched(phone, computer, "整理下载文件夹");
    assertEquals(SessionActivity.class, phone.top().getClass());
    assertTrue(phone.screen().contains("整理下载文件夹"));
    // The first item of the computer's transcript must be the user message carrying the sent text,
    // so the task reached the computer and was not only shown on the phone.
    assertEquals("整理下载文件夹",
        Steps.transcript(computer, session).getJSONArray("items").getJSONObject(0).getString("text"));
  }

  @Test public void enterOnAKeyboardDispatchesOnce() throws Exception {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = Steps.paired(phone, "书房电脑");
    phone.tap("任务").type("让电脑做点什么…", "整理下载文件夹").enter();
    assertEquals(SessionActivity.class, phone.top().getClass());
    // Exactly one session exists on the computer; if one Enter press sent the task twice, the
    // count would be 2.
    assertEquals(1, computer.sessionIds().size());
  }

  @Test public void sessionsAreLabelledByWhatTheyWaitFor() throws Exception {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = Steps.paired(phone, "书房电脑");
    String done = Steps.dispatched(phone, computer, "第一件");
    computer.reply(done, "好了", null);
    String approval = Steps.dispatched(phone.back(), computer, "第二件");
    computer.approval(approval, "shell", "删除 build", false);
    String question = Steps.dispatched(phone.back(), computer, "第三件");
    computer.question(question, "选择", "用哪个目录？", false, "下载", "桌面");
    Steps.dispatched(phone.back(), computer, "第四件");
    String screen = phone.back().tap("刷新").screen();
    assertTrue(screen, screen.contains("已完成") && screen.contains("待批准")
        && screen.contains("待回答") && screen.contains("运行中"));
    // Two of the four sessions hold an open approval or question. The session that got a reply and
    // the one still running do not add to this count.
    assertTrue(screen.contains("待处理 2"));
  }

  @Test public void anOfflineComputerAndAnExceededRelayAreShown() throws Exception {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = Steps.paired(phone, "书房电脑");
    computer.setOnline(false);
    assertTrue(phone.tap("任务").tap("刷新").screen().contains("电脑离线"));
    computer.setOnline(true);
    // Sets 2^30 bytes (1,073,741,824) of relay traffic for the account, which the test expects to
    // use up the month's allowance.
    World.get().setRelayUsed("alice01", 1L << 30);
    assertTrue(phone.tap("刷新").screen().contains("本月中转流量已用完"));
    phone.tap("本月中转流量已用完");
    assertTrue(phone.screen().contains("升级套餐"));
  }

  @Test public void theSwitcherChoosesAnotherComputer() throws Exception {
    Phone phone = Steps.signedUp("alice01");
    Steps.paired(phone, "书房电脑");
    Steps.paired(phone, "客厅电脑");
    phone.tap("任务").tap("客厅电脑 ▾").tap("书房电脑（在线）");
    // Picking 书房电脑 in the switcher must change the app-wide current desktop as well as the label
    // on the tab.
    assertEquals("书房电脑", DraladorApp.get().currentDesktop());
    assertTrue(phone.screen().contains("书房电脑 ▾"));
  }

  @Test public void theCompanionComesFirstWithItsFixedModelAndCards() throws Exception {
    Phone phone = Steps.signedUp("alice01");
    Computer computer = Steps.paired(phone, "书房电脑");
    String companion = computer.companion("小鲸");
    Steps.dispatched(phone, computer, "整理照片");
    // The tool result names the newest non-companion session, so the card on the companion page
    // can link to the task that was sent; tapping it below must open that task.
    computer.tool(companion, "companion_dispatch", "{\"title\":\"整理照片\"}",
        "{\"ok\":true,\"taskId\":\"" + computer.newestSession() + "\",\"title\":\"整理照片\",\"permission\":\"workspace-write\"}", false);
    computer.tool(companion, "companion_remember", "{\"text\":\"喜欢简洁\"}", "{\"ok\":false,\"error\":\"记忆已满\"}", false);
    String list = phone.back().tap("刷新").screen();
    assertTrue(list, list.indexOf("小鲸") < list.indexOf("整理照片") && list.contains("主对话"));
    String page = phone.tap("小鲸").screen();
    // The computer creates the companion session with deepseek-v4.1-flash and a null reasoning
    // effort; the page must show both as locked.
    assertTrue(page, page.contains("🔒 DeepSeek V4.1 Flash · 思考关闭（主对话固定）"));
    assertTrue(page.contains("➜ 已派给「整理照片」") && page.contains("工作区可写 · 点开查看进度"));
    assertTrue(page.contains("没记下：记忆已满"));
    assertFalse("no permission or files entry", page.contains("文件"));
    phone.tap("➜ 已派给「整理照片」");
    assertTrue(phone.screen().contains("整理照片"));
  }
}
