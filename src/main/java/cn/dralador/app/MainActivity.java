/*
 * Runs the signed-in shell of the app. On create it either shows a blocking consent dialog, sends
 * the user to sign-in, or builds a tab bar over a content frame and shows one tab page at a time.
 * Once the activity is unlocked it connects the client in the background and, after that succeeds,
 * subscribes to the current computer's event stream. Session events are merged into one delayed
 * refresh of the task and pending pages. The subscription is closed on pause and opened again on
 * the next resume, with `current`, `subscribed` and `refreshQueued` shared between these paths.
 */
package cn.dralador.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dralador.dmusecore.EventListener;
import cn.dralador.dmusecore.Subscription;

import org.json.JSONArray;

/** The signed-in shell: a fixed four-tab bar (任务 / 待处理 / 电脑 / 我的), one page
 *  shown at a time. */
public final class MainActivity extends BaseActivity {
    /**
     * The order must match the `tabs` array filled in `build`, because index 1 is taken to be the
     * pending tab by `setPendingCount`, `onUnlocked` and `queueRefresh`.
     */
    static final String[] TABS = {"任务", "待处理", "电脑", "我的"};

    /**
     * `select` adds the result of `view()` into the content frame, so each page keeps one view
     * that is reused whenever it is shown again.
     */
    interface Tab {
        View view();

        void refresh();
    }

    private final Tab[] tabs = new Tab[4];
    private final TextView[] buttons = new TextView[4];
    private FrameLayout content;
    /**
     * Index of the page on screen; it stays 0 until `select` first runs.
     */
    private int current;
    /**
     * True while a delayed refresh is posted; it is cleared inside that runnable before the
     * refresh runs.
     */
    private boolean refreshQueued;

    private Subscription subscription;
    /**
     * Device id of the open subscription, or null when there is none, which makes `follow` open a
     * new one.
     */
    private String subscribed;

    @Override
    boolean needsLock() {
        // The lock only applies while a user is signed in.
        return DraladorApp.get().signedIn();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        DraladorApp app = DraladorApp.get();
        // Returning before `build` leaves `content` null, and `onResume` and `onUnlocked` check
        // for that to skip their work.
        if (!app.prefs.getBoolean("consent", false)) {
            consent();
            return;
        }
        if (!app.signedIn()) {
            startActivity(new Intent(this, AuthActivity.class));
            // Finishing here means going back from sign-in does not land on an empty shell.
            finish();
            return;
        }
        build();
    }

    /** First run: show the privacy summary and require explicit consent. */
    private void consent() {
        LinearLayout body = Ui.vbox(this);
        int pad = Ui.dp(this, 22);
        body.setPadding(pad, Ui.dp(this, 8), pad, 0);
        body.addView(Ui.body(this,
                "欢迎使用 dralador。使用前请阅读：\n\n"
                        + "· 你的任务、电脑回复和文件只在你的手机和电脑之间加密传输，服务器看不到内容。\n"
                        + "· 服务器只保存账号、设备名称和联网所需的公钥与地址。\n"
                        + "· 相机只用于扫描配对二维码；「我的」页有一个广告位。\n\n"
                        + "dralador 不是 DeepSeek 官方产品。"));
        TextView policy = Ui.text(this, "查看完整隐私政策", 14, Ui.ACCENT, false);
        policy.setPadding(0, Ui.dp(this, 12), 0, 0);
        policy.setOnClickListener(v -> startActivity(new Intent(this, TextPageActivity.class)
                .putExtra("title", "隐私政策")
                .putExtra("text", POLICY)));
        body.addView(policy);

        // Plain backdrop behind the consent dialog.
        View cover = new View(this);
        cover.setBackgroundColor(Ui.bg);
        setContentView(cover);

        new AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setView(body)
                .setCancelable(false)
                .setNegativeButton("不同意", (d, w) -> finishAffinity())
                .setPositiveButton("同意", (d, w) -> {
                    // `apply` updates the in-memory preferences at once, so the `onCreate` that
                    // `recreate` runs already reads consent as true and continues to sign-in or
                    // `build`.
                    DraladorApp.get().prefs.edit().putBoolean("consent", true).apply();
                    recreate();
                })
                .show();
    }

    private void build() {
        // content takes all spare height above the tab bar at the bottom.
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Ui.bg);
        content = new FrameLayout(this);
        // A height of 0 with weight 1 makes the content frame fill all the height the tab bar
        // leaves.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout bar = Ui.hbox(this);
        bar.setBackgroundColor(Ui.surface);
        bar.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            TextView button = Ui.text(this, TABS[i], 13, Ui.muted, true);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
            button.setOnClickListener(v -> select(index));
            // Equal weights give the four buttons equal widths.
            bar.addView(button, Ui.weight(1));
            buttons[i] = button;
        }
        root.addView(bar, Ui.match());
        setContentView(root);

        // Pages are created after the buttons and the content frame exist, because `select` below
        // uses both.
        tabs[0] = new TasksTab(this);
        tabs[1] = new PendingTab(this);
        tabs[2] = new ComputersTab(this);
        tabs[3] = new MeTab(this);
        select(getIntent().getIntExtra("tab", 0));
    }

    void select(int index) {
        current = index;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTextColor(i == index ? Ui.ACCENT : Ui.muted);
        }
        // Only one page view is attached at any time.
        content.removeAllViews();
        content.addView(tabs[index].view(), new FrameLayout.LayoutParams(-1, -1));
        // While the activity is locked the page is only attached; `onUnlocked` refreshes it later.
        if (isUnlocked()) {
            tabs[index].refresh();
        }
    }

    /** The badge on the 待处理 tab, so a pending item is visible from any tab. */
    void setPendingCount(int count) {
        TextView tab = buttons[1];
        // The entry is null if `build` has not run, for example while the consent dialog is
        // showing.
        if (tab == null) {
            return;
        }
        tab.setText(count > 0 ? "待处理 " + count : "待处理");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null `content` means the consent or sign-in path ran, so there is no shell to update.
        if (content != null && isUnlocked()) {
            onUnlocked();
        }
    }

    @Override
    void onUnlocked() {
        if (content == null) {
            return;
        }
        // Connect off the main thread; once connected, subscribe to the current
        // computer's events.
        DraladorApp app = DraladorApp.get();
        // `follow` runs only from the success callback, so the app never subscribes before the
        // connection is made. A failure shows a toast and leaves no subscription.
        app.run(() -> {
            app.client().connect();
            return true;
        }, new DraladorApp.Done<Boolean>() {
            @Override
            public void ok(Boolean r) {
                follow();
            }

            @Override
            public void fail(CoreError error) {
                Ui.toast(error.message);
            }
        });
        // These refreshes do not wait for the connection. The pending tab is also refreshed so its
        // badge is up to date, but only once when it is already the current tab.
        tabs[current].refresh();
        if (current != 1) {
            tabs[1].refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // `unfollow` clears `subscribed`, so the next `follow` on resume subscribes again.
        unfollow();
    }

    /** Subscribe to the current computer's event stream, re-pointing only when the
     *  computer changed. Failure to subscribe is ignored. */
    void follow() {
        String device = DraladorApp.get().currentDesktop();
        // With no computer chosen nothing is subscribed. If the device is the same one, the open
        // subscription is kept.
        if (device == null || device.equals(subscribed)) {
            return;
        }
        unfollow();
        try {
            subscription = DraladorApp.get().client().subscribe(device, new EventListener() {
                @Override
                public void onEvent(String type, String data) {
                    // A session changed on the computer: pull so its message lands.
                    if ("session".equals(type)) {
                        queueRefresh();
                    }
                }

                @Override
                public void onState(boolean disconnected, String state) {
                }
            });
            // This is set only after `subscribe` returns, so when it throws, both fields stay null
            // and the next `follow` tries again.
            subscribed = device;
        } catch (Exception ignored) {
            // Live updates are optional; the normal refresh path still works.
        }
    }

    void unfollow() {
        if (subscription != null) {
            subscription.close();
        }
        // Both fields are reset even when nothing was open, so calling this twice does no harm.
        subscription = null;
        subscribed = null;
    }

    /** Coalesce an event burst into one refresh. */
    private void queueRefresh() {
        if (refreshQueued) {
            return;
        }
        refreshQueued = true;
        // Events that arrive within 500 ms lead to one refresh. For example, events at 0, 100 and
        // 300 ms produce a single refresh at about 500 ms.
        DraladorApp.get().main.postDelayed(() -> {
            refreshQueued = false;
            // The activity may be finishing, or may not have built its shell, by the time this
            // runs.
            if (isFinishing() || content == null) {
                return;
            }
            // Only the task and pending tabs show session updates.
            if (current == 0 || current == 1) {
                tabs[current].refresh();
            }
            // The pending tab is refreshed from any tab so its badge stays current.
            if (current != 1) {
                tabs[1].refresh();
            }
        }, 500);
    }

    /** The active computer changed: resubscribe and refresh the tabs. */
    void desktopChanged() {
        // Calling `unfollow` first clears `subscribed`, which forces `follow` to subscribe again
        // even if the device id has not changed.
        unfollow();
        follow();
        tabs[current].refresh();
        tabs[1].refresh();
    }

    /** Parses a JSON array, falling back to an empty one on malformed input. */
    static JSONArray array(String json) {
        // Input such as "oops" falls into the catch and gives an empty array with a length of 0.
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * The full policy text, passed as the "text" extra when the consent dialog's link is tapped.
     */
    private static final String POLICY =
            "隐私政策\n\n"
                    + "更新日期：2026 年 10 月 27 日\n\n"
                    + "dralador 是用手机远程操作你电脑上 DeepSeek Desktop 的工具，不是 DeepSeek 官方产品。\n\n"
                    + "我们收集什么\n"
                    + "· 账号：你设置的用户名（服务器会自动加上 ds_ 前缀）和密码的加盐哈希。\n"
                    + "· 设备：手机和电脑的名称、系统类型、加入私有网络用的公钥、私有网络地址、最近在线时间。\n"
                    + "这些保存在 Celium 协调服务器（login.mesh.example）上，用于把你的手机和电脑连进只属于你的私有网络。\n\n"
                    + "我们不收集什么\n"
                    + "你在手机上发出的任务、电脑的回复、审批内容和文件，只在你的手机和你的电脑之间经端到端加密的通道传输，协调服务器和中继服务器都看不到内容，也不保存。\n\n"
                    + "本机保存\n"
                    + "登录凭证和电脑配对凭证经 Android Keystore 加密后保存在本机；下载预览的文件保存在应用缓存里，可在系统设置中清除。\n\n"
                    + "广告\n"
                    + "「我的」页有一个广告位，从 www.ads.example 获取广告配置、从 img.ads.example 加载图片，不附带你的账号或任何对话内容。点击后用浏览器打开。\n\n"
                    + "权限\n"
                    + "· 相机：只用于扫描电脑上的配对二维码，图像不保存、不上传。\n"
                    + "· 生物识别：只用于 App 锁和高风险操作确认，由系统完成，dralador 拿不到你的指纹或面容。\n"
                    + "· 网络：连接你的私有网络。dralador 不申请 VPN 权限，不接管手机的其他网络流量。\n\n"
                    + "注销\n"
                    + "在「我的 → 注销账号」中输入密码即可永久删除账号、私有网络和其中所有设备记录；用户名会保留以防被他人冒用。\n\n"
                    + "联系我们\n问题反馈：support@mail.example";
}
