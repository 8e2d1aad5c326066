/*
 * Builds the "me" tab as one scrolling column of cards, then fills its changing parts each time
 * refresh is called. The constructor creates every view once and keeps references to the device
 * list, its title, the relay card and the hidden ad slot. refresh passes the usage query to
 * DraladorApp.run and redraws those views from its callbacks. Removing a device, deleting the
 * account and turning the app lock off first go through Lock.verify. Logout, account deletion and
 * a signed-out error all end in restart, and the remote ad is requested until one load succeeds.
 */
package cn.dralador.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** “我的” tab：账号、设备、中转流量、App 锁、隐私、广告、退出与注销。 */
final class MeTab implements MainActivity.Tab {
  /**
   * Ad configuration feed; fetch reads at most 64 KiB of it, and only the first entry that passes
   * the checks in loadAd is shown.
   */
  private static final String AD_FEED = "https://www.adfeed.example/dsad.json";

  private final MainActivity activity;
  private final View root;
  private final TextView usageTitle;
  private final LinearLayout devices;
  private final LinearLayout relayCard;
  private final LinearLayout adSlot;
  /**
   * Set before the ad request starts, so repeated refresh calls don't start parallel loads;
   * cleared only on failure, so a feed with no usable ad is not fetched again for this tab.
   */
  private boolean adLoaded;

  MeTab(MainActivity activity) {
    this.activity = activity;
    DraladorApp app = DraladorApp.get();

    LinearLayout page = Ui.vbox(activity);
    int pad = Ui.dp(activity, 16);
    page.setPadding(pad, pad, pad, pad);
    page.addView(Ui.title(activity, "我的"));

    // 账号
    LinearLayout account = Ui.card(activity);
    // A missing username shows as an empty line rather than the text "null".
    account.addView(Ui.text(activity, app.username() == null ? "" : app.username(), 17, Ui.text, true));
    account.addView(Ui.hint(activity, "dralador 私有网络账号（与 DeepSeek 账号无关）"), Ui.top(activity, 2));
    page.addView(account, Ui.top(activity, 14));

    // 设备
    LinearLayout deviceCard = Ui.card(activity);
    usageTitle = Ui.text(activity, "设备", 15, Ui.text, true);
    deviceCard.addView(usageTitle);
    devices = Ui.vbox(activity);
    deviceCard.addView(devices, Ui.match());
    page.addView(deviceCard, Ui.top(activity, 12));

    // 中转流量
    relayCard = Ui.card(activity);
    relayCard.addView(Ui.text(activity, "中转流量（本月）", 15, Ui.text, true));
    page.addView(relayCard, Ui.top(activity, 12));

    // App 锁
    LinearLayout lockCard = Ui.card(activity);
    LinearLayout lockRow = Ui.hbox(activity);
    LinearLayout lockText = Ui.vbox(activity);
    lockText.addView(Ui.text(activity, "App 锁", 15, Ui.text, true));
    lockText.addView(Ui.hint(activity, "打开 dralador 时验证指纹、面容或锁屏密码"));
    lockRow.addView(lockText, Ui.weight(1));
    Switch lockSwitch = new Switch(activity);
    lockSwitch.setChecked(BaseActivity.lockEnabled());
    // Turning the switch on saves the preference at once; turning it off only saves after
    // Lock.verify succeeds. A failed check flips the switch back on, which calls this listener
    // again with on true and rewrites the preference as true.
    lockSwitch.setOnCheckedChangeListener((b, on) -> {
      if (on) app.prefs.edit().putBoolean("appLock", true).apply();
      else Lock.verify(activity, "关闭 App 锁", null, ok -> {
        if (ok) app.prefs.edit().putBoolean("appLock", false).apply();
        else lockSwitch.setChecked(true);
      });
    });
    lockRow.addView(lockSwitch);
    lockCard.addView(lockRow, Ui.match());
    page.addView(lockCard, Ui.top(activity, 12));

    // 隐私 / 开源 / 版本
    LinearLayout legal = Ui.card(activity);
    legal.addView(link("隐私政策", () -> page("隐私政策",
        """
        隐私政策

        更新日期：2026 年 10 月 27 日

        dralador 是用手机远程操作你电脑上 DeepSeek Desktop 的工具，不是 DeepSeek 官方产品。

        我们收集什么
        · 账号：你设置的用户名（服务器会自动加上 ds_ 前缀）和密码的加盐哈希。
        · 设备：手机和电脑的名称、系统类型、加入私有网络用的公钥、私有网络地址、最近在线时间。
        这些保存在 Celium 协调服务器（login.celium.cn）上，用于把你的手机和电脑连进只属于你的私有网络。

        我们不收集什么
        你在手机上发出的任务、电脑的回复、审批内容和文件，只在你的手机和你的电脑之间经端到端加密的通道传输，协调服务器和中继服务器都看不到内容，也不保存。

        本机保存
        登录凭证和电脑配对凭证经 Android Keystore 加密后保存在本机；下载预览的文件保存在应用缓存里，可在系统设置中清除。

        广告
        「我的」页有一个广告位，从 www.adfeed.example 获取广告配置、从 img.adfeed.example 加载图片，不附带你的账号或任何对话内容。点击后用浏览器打开。

        权限
        · 相机：只用于扫描电脑上的配对二维码，图像不保存、不上传。
        · 生物识别：只用于 App 锁和高风险操作确认，由系统完成，dralador 拿不到你的指纹或面容。
        · 网络：连接你的私有网络。dralador 不申请 VPN 权限，不接管手机的其他网络流量。

        注销
        在「我的 → 注销账号」中输入密码即可永久删除账号、私有网络和其中所有设备记录；用户名会保留以防被他人冒用。

        联系我们
        问题反馈：feedback@contact.example""")));
    legal.addView(link("开源许可", () -> page("开源许可", """
        开源许可

        dralador 使用了以下开源软件：

        · Celium（基于 Tailscale 开源数据平面）— BSD 3-Clause
        · WireGuard-go — MIT
        · gVisor netstack — Apache License 2.0
        · ZXing core 3.5.3（二维码识别）— Apache License 2.0
        · Go 标准库 — BSD 3-Clause

        完整许可文本见各项目源码仓库。""")), Ui.top(activity, 12));
    legal.addView(Ui.hint(activity, "dralador 0.1.2 · 不是 DeepSeek 官方产品 · 免费版最多 6 台设备，更多设备可到 celium.cn 升级"), Ui.top(activity, 12));
    page.addView(legal, Ui.top(activity, 12));

    // 广告位：默认隐藏，加载成功才露出。
    adSlot = Ui.vbox(activity);
    adSlot.setVisibility(View.GONE);
    page.addView(adSlot, Ui.top(activity, 12));

    // 退出
    TextView logout = Ui.secondary(activity, "退出登录");
    // The logout call's exceptions are swallowed and the task always returns true, so ok always
    // runs: the local session is cleared and the app restarted even when the server was
    // unreachable.
    logout.setOnClickListener(v -> Ui.confirm(activity, "退出登录？", "退出后已配对的电脑仍会保留，重新登录同一账号即可继续使用。",
        "退出", false, () -> app.run(() -> { try { app.client().logout(); } catch (Exception ignored) {} return true; },
            new DraladorApp.Done<Boolean>() {
              @Override public void ok(Boolean v) { app.clearSession(); restart(); }
            })));
    page.addView(logout, Ui.top(activity, 20));

    TextView delete = Ui.danger(activity, "注销账号");
    delete.setOnClickListener(v -> deleteAccount());
    page.addView(delete, Ui.top(activity, 12));

    root = Ui.scroll(activity, page);
  }

  /**
   * Builds a tappable text row with a trailing arrow that runs the given action on click.
   */
  private TextView link(String title, Runnable onClick) {
    TextView row = Ui.text(activity, title + "  ›", 15, Ui.text, false);
    row.setOnClickListener(v -> onClick.run());
    return row;
  }

  /**
   * Shows static text by handing the title and body to TextPageActivity as intent extras.
   */
  private void page(String title, String text) {
    activity.startActivity(new Intent(activity, TextPageActivity.class)
        .putExtra("title", title).putExtra("text", text));
  }

  @Override public View view() { return root; }

  /**
   * The task connects the client first, then merges the local device ID into the usage JSON as
   * "self", so renderUsage can tell this device's row from the others.
   */
  @Override public void refresh() {
    DraladorApp app = DraladorApp.get();
    // usage 一次性给出设备列表和中转流量。
    app.run(() -> { app.client().connect(); return new JSONObject(app.client().usage())
        .put("self", app.client().selfID()); }, new DraladorApp.Done<JSONObject>() {
      @Override public void ok(JSONObject usage) { renderUsage(usage); renderRelay(usage.optJSONObject("relay")); }
      @Override public void fail(CoreError e) {
        // A signed-out error means the stored session is no longer valid, so it is cleared and the
        // app relaunched to the login flow; any other error only changes the device title.
        if (e.is("signed-out")) { app.clearSession(); restart(); return; }
        usageTitle.setText("设备（暂时无法读取）");
      }
    });
    // Ad loading piggybacks on refresh and is skipped once a load has started or succeeded.
    if (!adLoaded) loadAd();
  }

  private void renderUsage(JSONObject usage) {
    JSONArray list = usage.optJSONArray("devices");
    // A missing "devices" array counts as zero devices. The limit is shown only when positive,
    // e.g. 3 devices with limit 6 gives "设备 3 / 6", and with limit 0 gives "设备 3".
    int count = list == null ? 0 : list.length();
    int limit = usage.optInt("limit");
    usageTitle.setText("设备 " + count + (limit > 0 ? " / " + limit : ""));
    // Rows are rebuilt from scratch on every refresh, so old rows never pile up.
    devices.removeAllViews();
    for (int i = 0; i < count; i++) {
      JSONObject d = list.optJSONObject(i);
      LinearLayout row = Ui.hbox(activity);
      String name = "desktop".equals(d.optString("role")) ? "电脑"
          : "phone".equals(d.optString("role")) ? "手机" : "设备";
      // The ID check requires a nonzero id, so a device without one is never taken for this
      // device, even when "self" is also 0.
      boolean self = d.optLong("id") != 0 && d.optLong("id") == usage.optLong("self");
      TextView n = Ui.body(activity, d.optString("name"));
      Ui.ellipsize(n, 1);
      row.addView(n, Ui.weight(1));
      // The chip shows the "this device" label in place of the role name, and adds an online
      // marker with a distinct tint only when "online" is true.
      row.addView(Ui.chip(activity, (self ? "本机" : name) + (d.optBoolean("online") ? " · 在线" : ""),
          d.optBoolean("online") ? 0xFF2FA36B : Ui.muted));
      // This device gets no remove action, so the user can't drop the phone they are using from
      // here.
      if (!self) {
        TextView remove = Ui.text(activity, "移除", 14, Ui.DANGER, false);
        remove.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        remove.setOnClickListener(v -> Ui.confirm(activity, "从网络中移除 " + d.optString("name") + "？",
            "适用于手机丢失或电脑不再使用。移除后它会立即断开，要重新配对才能回来。",
            "移除", true, () -> Lock.verify(activity, "移除设备", null, ok -> {
              if (!ok) return;
              DraladorApp app = DraladorApp.get();
              // After a successful removal the whole tab is refreshed, so the count and the relay
              // data are reloaded from the server.
              app.run(() -> { app.client().removeDevice(d.optLong("id")); return true; }, new DraladorApp.Done<Boolean>() {
                @Override public void ok(Boolean v) { Ui.toast("已移除"); refresh(); }
              });
            })));
        row.addView(remove);
      }
      devices.addView(row, Ui.top(activity, 10));
    }
  }

  private void renderRelay(JSONObject relay) {
    // 刷新时只重画进度部分：卡片标题是第一个 child，其余都是这次新建的。
    while (relayCard.getChildCount() > 1) relayCard.removeViewAt(1);
    // A missing "relay" object leaves only the title plus an "unavailable" hint.
    if (relay == null) { relayCard.addView(Ui.hint(activity, "暂时无法读取"), Ui.top(activity, 6)); return; }
    long used = relay.optLong("used"), limit = relay.optLong("limit");
    boolean warning = relay.optBoolean("warning"), exceeded = relay.optBoolean("exceeded");
    relayCard.addView(Ui.body(activity, "已用 " + DraladorApp.bytes(used) + " / " + DraladorApp.bytes(limit)
        + " · 剩余 " + DraladorApp.bytes(relay.optLong("remaining"))), Ui.top(activity, 6));
    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(1000);
    // Progress is per mille of the limit, clamped at 1000. For example, used 3 and limit 10 gives
    // 300, and used 15 and limit 10 gives 1500, clamped to 1000. A zero or negative limit shows an
    // empty bar and avoids dividing by zero.
    bar.setProgress(limit > 0 ? (int) Math.min(1000L, used * 1000L / limit) : 0);
    bar.setProgressTintList(ColorStateList.valueOf(
        exceeded ? Ui.DANGER : warning ? 0xFFF08C2B : Ui.ACCENT));
    relayCard.addView(bar, Ui.top(activity, 6));
    // Any plan value other than the two known ones, including a missing one, is labelled as the
    // free plan.
    String plan = "standard".equals(relay.optString("plan")) ? "标准版"
        : "premium".equals(relay.optString("plan")) ? "高级版" : "免费版";
    relayCard.addView(Ui.hint(activity, plan + " · 只有手机和电脑无法直连、经中继转发时才消耗，按自然月重置"),
        Ui.top(activity, 4));
    // The notice and the upgrade button appear only when the server sets warning or exceeded; the
    // exceeded text and colour take precedence over warning.
    if (warning || exceeded) {
      relayCard.addView(Ui.text(activity,
          exceeded ? "本月中转流量已用完。能直连时不受影响；需要经中继连接时，请升级套餐：标准版每用户每月 10 GB，高级版 26 GB。"
                   : "本月中转流量已用超过 80%。", 14, exceeded ? Ui.DANGER : 0xFFF08C2B, false), Ui.top(activity, 8));
      TextView upgrade = Ui.primary(activity, "升级套餐");
      upgrade.setOnClickListener(v -> upgrade(relay.optString("upgradeURL")));
      relayCard.addView(upgrade, Ui.top(activity, 10));
    }
  }

  /** 在浏览器打开 Celium 管理后台的升级页；只接受 https 地址，否则用默认地址。 */
  static void upgrade(Activity ctx, String url) {
    // Only an https URL from the server is used; null or any other scheme falls back to the fixed
    // billing page.
    String target = url != null && url.startsWith("https://") ? url
        : "https://login.celium.cn/admin#billing";
    // 告诉用户用什么登录 Celium 后台：用户名带 ds_ 前缀。
    String username = DraladorApp.get().username();
    // The browser is opened only from the dialog's positive button, after the login hint has been
    // shown.
    new AlertDialog.Builder(ctx)
        .setTitle("升级套餐")
        .setMessage("将在浏览器打开 Celium 管理后台。登录用户名是 ds_"
            + (username == null ? "你的用户名" : username) + "，密码与 dralador 相同。在「订阅与订单」中选择标准版或高级版。")
        .setNegativeButton("取消", null)
        .setPositiveButton("打开", (d, i) ->
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))))
        .show();
  }

  /**
   * Instance shortcut that supplies this tab's activity to the static upgrade.
   */
  private void upgrade(String url) { upgrade(activity, url); }

  private void deleteAccount() {
    // 注销要输密码，确认后还要再过一次 Lock 验证。
    EditText password = Ui.input(activity, "输入密码确认", true);
    LinearLayout form = Ui.vbox(activity);
    int pad = Ui.dp(activity, 20);
    form.setPadding(pad, 0, pad, 0);
    form.addView(Ui.body(activity, "将永久删除你的账号、私有网络和其中所有设备记录，电脑会断开连接。此操作不能撤销。"));
    form.addView(password, Ui.top(activity, 12));
    new AlertDialog.Builder(activity)
        .setTitle("注销账号").setView(form)
        .setNegativeButton("取消", null)
        .setPositiveButton("永久注销", (d, w) -> Lock.verify(activity, "注销账号", null, ok -> {
          if (!ok) return;
          DraladorApp app = DraladorApp.get();
          // The password is read only after verification succeeds, so it is whatever was typed
          // when the dialog button was pressed.
          String pwd = password.getText().toString();
          app.run(() -> { app.client().deleteAccount(pwd); return true; }, new DraladorApp.Done<Boolean>() {
            // Uses wipe rather than clearSession, which logout uses, then relaunches.
            @Override public void ok(Boolean v) { app.wipe(); Ui.toast("账号已注销"); restart(); }
          });
        }))
        .show();
  }

  /**
   * NEW_TASK with CLEAR_TASK drops the whole back stack, so no screen from the old session can be
   * returned to, and finishing this activity ends it as well.
   */
  private void restart() {
    activity.startActivity(new Intent(activity, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    activity.finish();
  }

  // -- 远程广告：配置（json）+ 图片，失败就不显示 --

  private void loadAd() {
    adLoaded = true;
    DraladorApp.get().run(() -> {
      JSONObject conf = new JSONObject(fetch(AD_FEED, 64 * 1024, null));
      JSONArray ads = conf.optJSONArray("ads");
      // The loop returns on the first ad whose url is https, so later entries are never looked at;
      // entries with other schemes are skipped.
      for (int i = 0; ads != null && i < ads.length(); i++) {
        JSONObject ad = ads.getJSONObject(i);
        // 只接受 https 链接；图片只从固定的图片主机加载。
        Uri link = Uri.parse(ad.optString("url"));
        if (!"https".equals(link.getScheme())) continue;
        Bitmap pic = null;
        Uri img = Uri.parse(ad.optString("pic"));
        // The image is fetched only for an https URL on the fixed image host. Otherwise pic stays
        // null and the ad is shown as text only.
        if ("https".equals(img.getScheme()) && "img.adfeed.example".equals(img.getHost())) {
          // One-element holder so fetch can hand back the raw bytes alongside its string result.
          byte[][] out = new byte[1][];
          fetch(img.toString(), 2 * 1024 * 1024, out);
          pic = BitmapFactory.decodeByteArray(out[0], 0, out[0].length);
        }
        return new Object[] { ad, pic };
      }
      // No usable ad gives a null result, which ok ignores, leaving the slot hidden.
      return null;
    }, new DraladorApp.Done<Object[]>() {
      @Override public void ok(Object[] ad) { if (ad != null) showAd((JSONObject) ad[0], (Bitmap) ad[1]); }
      // A failed load clears the flag so that the next refresh tries again.
      @Override public void fail(CoreError e) { adLoaded = false; } // 下次 refresh 再试
    });
  }

  /**
   * Reads at most cap bytes of the response body and returns them decoded as UTF-8. When bytesOut
   * is given, the raw bytes are also stored in its first slot for binary use.
   */
  private static String fetch(String url, int cap, byte[][] bytesOut) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Each timeout is eight seconds, and redirects are not followed, so only the URL as given is
    // fetched.
    c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setInstanceFollowRedirects(false);
    try (InputStream in = c.getInputStream()) {
      // readNBytes stops at cap, so a larger body is cut off rather than read in full.
      byte[] b = in.readNBytes(cap);
      if (bytesOut != null) bytesOut[0] = b;
      return new String(b, StandardCharsets.UTF_8);
    } finally {
      c.disconnect();
    }
  }

  /**
   * Replaces any earlier ad card and reveals the slot only now, so a failed or empty load never
   * shows a blank card.
   */
  private void showAd(JSONObject ad, Bitmap pic) {
    adSlot.removeAllViews();
    LinearLayout card = Ui.card(activity);
    LinearLayout head = Ui.hbox(activity);
    String title = ad.optString("title", "");
    // A missing or empty title falls back to a generic "recommended" label, and the "ad" chip is
    // always shown.
    head.addView(Ui.text(activity, title.isEmpty() ? "推荐" : title, 15, Ui.text, true), Ui.weight(1));
    head.addView(Ui.chip(activity, "广告", Ui.muted));
    card.addView(head, Ui.match());
    // A null picture, whether not fetched or not decoded, simply omits the image.
    if (pic != null) {
      ImageView image = new ImageView(activity);
      image.setAdjustViewBounds(true);
      image.setImageBitmap(pic);
      card.addView(image, Ui.top(activity, 8));
    }
    String text = ad.optString("text", "");
    if (!text.isEmpty()) card.addView(Ui.hint(activity, text), Ui.top(activity, 6));
    // 整张卡片可点：点了用浏览器打开广告链接。
    card.setOnClickListener(v -> activity.startActivity(new Intent(
        Intent.ACTION_VIEW, Uri.parse(ad.optString("url")))));
    adSlot.addView(card, Ui.match());
    adSlot.setVisibility(View.VISIBLE);
  }
}
