/*
 * Tests rules several screens share, without opening any of them. These are how CoreError splits a
 * coded message, DecisionTracker's one submit per key, ApprovalActions.safetyOnly picking out a
 * lone safety guard, and AndroidNetworks listing only internet networks that are not VPNs. The
 * network test builds networks on Robolectric's ConnectivityManager shadow, then fires its
 * callbacks to check what the app's client passes to the core.
 */
package cn.dralador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import cn.dralador.stubs.World;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Rules that several screens rest on, tested outside any one screen. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  @Test public void coreErrorSplitsTheCodeFromTheMessage() {
    // Text before ": " is the code and the rest is the message. Text without that prefix is all
    // message and matches no code.
    CoreError coded = CoreError.of(new Exception("signed-out: 登录已失效，请重新登录"));
    assertTrue(coded.is("signed-out"));
    assertFalse(coded.is("offline"));
    assertEquals("登录已失效，请重新登录", coded.message);
    CoreError plain = CoreError.of(new Exception("连接被拒绝"));
    assertFalse(plain.is("signed-out"));
    assertEquals("连接被拒绝", plain.message);
  }

  @Test public void decisionTrackerAllowsOneSubmitAndRemembersTheOutcome() {
    DecisionTracker decisions = DraladorApp.get().decisions;
    String key = DecisionTracker.key("pc", "s1", "approvals", "e1");
    // begin gives a ticket only while the key is neither running nor settled, and otherwise null,
    // which callers treat as a refusal.
    DecisionTracker.Ticket first = decisions.begin(key);
    assertNotNull(first);
    assertTrue(decisions.busy(key));
    assertNull("a second submit while the first runs", decisions.begin(key));
    // cancel frees a running key so a later begin succeeds, while complete settles it for good.
    decisions.cancel(first);
    assertFalse(decisions.busy(key));
    DecisionTracker.Ticket again = decisions.begin(key);
    assertTrue(decisions.current(again));
    decisions.complete(again);
    assertTrue(decisions.settled(key));
    assertNull("a settled decision is not sent again", decisions.begin(key));
    // The kind is part of the key, so the same event id under questions is a different key from
    // approvals.
    assertFalse(decisions.settled(DecisionTracker.key("pc", "s1", "questions", "e1")));

    DecisionTracker.Ticket pending = decisions.begin(DecisionTracker.key("pc", "s1", "approvals", "e2"));
    // clearSession makes a ticket taken earlier no longer current, even though it was never
    // completed or cancelled.
    DraladorApp.get().clearSession();
    assertFalse("signing out supersedes the ticket", decisions.current(pending));
  }

  @Test public void safetyOnlyAcceptsJustTheSingleAllowOnceGuard() throws Exception {
    // True only for one question with id desktop-safety-guard, single select and the one option
    // 允许这一次. Multi-select, another label, another id, a second question and null each give false.
    assertTrue(ApprovalActions.safetyOnly(guard("desktop-safety-guard", false, "允许这一次")));
    assertFalse(ApprovalActions.safetyOnly(guard("desktop-safety-guard", true, "允许这一次")));
    assertFalse(ApprovalActions.safetyOnly(guard("desktop-safety-guard", false, "拒绝")));
    assertFalse(ApprovalActions.safetyOnly(guard("pick-a-file", false, "允许这一次")));
    JSONObject two = guard("desktop-safety-guard", false, "允许这一次");
    two.getJSONArray("questions").put(new JSONObject().put("id", "other"));
    assertFalse(ApprovalActions.safetyOnly(two));
    assertFalse(ApprovalActions.safetyOnly(null));
  }

  private static JSONObject guard(String id, boolean multi, String option) throws Exception {
    // Builds {"questions":[{"id","multiSelect","options":[{"label"}]}]}, the shape safetyOnly
    // reads.
    return new JSONObject().put("questions", new JSONArray().put(new JSONObject().put("id", id)
        .put("multiSelect", multi).put("options", new JSONArray().put(new JSONObject().put("label", option)))));
  }

  @Test public void networksListOnlyNonVpnInternetNetworksAndTellTheClient() throws Exception {
    Context context = DraladorApp.get();
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    // With every network removed, the interface list is empty and host resolution returns a JSON
    // object with an error.
    shadowOf(manager).clearAllNetworks();
    AndroidNetworks networks = new AndroidNetworks(context);
    assertEquals(0, new JSONObject(networks.getInterfacesJSON()).getJSONArray("interfaces").length());
    assertEquals("没有可用的 Wi-Fi 或移动网络", new JSONObject(networks.resolveHostJSON("relay.example")).getString("error"));

    network(manager, 1, "wlan0", "192.0.2.10/24", true);
    // tun0 lacks NOT_VPN, so only wlan0 is listed and it becomes the default.
    network(manager, 2, "tun0", "198.51.100.2/32", false);
    JSONObject json = new JSONObject(networks.getInterfacesJSON());
    JSONArray interfaces = json.getJSONArray("interfaces");
    assertEquals(1, interfaces.length());
    assertEquals("wlan0", json.getString("default"));
    assertEquals("192.0.2.10/24", interfaces.getJSONObject(0).getJSONArray("addresses").getString(0));

    // The app hands its own provider to the core; a network change makes the client read it again.
    DraladorApp.get().client();
    // Each registered callback gets onAvailable, and World then holds the JSON the client passed
    // on: wlan0 is in it and tun0 is not.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
      callback.onAvailable(ShadowNetwork.newInstance(1));
    }
    assertTrue(World.get().interfacesJSON().contains("wlan0"));
    assertFalse(World.get().interfacesJSON().contains("tun0"));
  }

  private static void network(ConnectivityManager manager, int id, String name, String address, boolean notVpn) {
    Network network = ShadowNetwork.newInstance(id);
    shadowOf(manager).addNetwork(network, null);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    // Without NOT_VPN the network counts as a VPN and is left out of the list.
    if (!notVpn) shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    shadowOf(manager).setNetworkCapabilities(network, caps);
    LinkProperties link = new LinkProperties();
    link.setInterfaceName(name);
    link.addLinkAddress(new LinkAddress(address));
    shadowOf(manager).setLinkProperties(network, link);
  }
}
