/*
 * Supplies the core library with DNS lookups and interface listings taken from Android's
 * ConnectivityManager, using only networks that have internet capability and are not VPNs. The
 * constructor registers a callback for internet-capable networks, and each availability, loss or
 * link-property change is forwarded to whichever client setClient last stored. Events that arrive
 * before setClient is called are dropped. resolveHostJSON and getInterfacesJSON each walk all
 * current networks and return JSON strings for the caller to parse.
 */
package cn.dralador.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import cn.dralador.celiumcore.AndroidNetworkProvider;
import cn.dralador.dmusecore.Client;

import java.net.InetAddress;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidNetworks implements AndroidNetworkProvider {
  private static final String TAG = "DraladorNetworks";
  private final ConnectivityManager manager;
  /**
   * Volatile because the network callback reads it on the callback's thread while setClient writes
   * it from elsewhere.
   */
  private volatile Client client;
  AndroidNetworks(Context context) {
    manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network network) { changed(); }
      @Override public void onLost(Network network) { changed(); }
      @Override public void onLinkPropertiesChanged(Network network, LinkProperties ignored) { changed(); }
    };
    manager.registerNetworkCallback(
        new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
  }
  void setClient(Client client) { this.client = client; }

  /**
   * The field is read once into a local, so a concurrent setClient cannot change it between the
   * null check and the call. Exceptions are logged rather than thrown back into the system
   * callback.
   */
  private void changed() {
    Client current = client;
    if (current == null) return;
    try {
      current.networkChanged();
    } catch (Exception err) {
      Log.w(TAG, "network refresh failed", err);
    }
  }

  // Raw DNS queries are not supported; host lookups go through resolveHostJSON.
  @Override public byte[] rawDNSQuery(byte[] data) {
    return null;
  }

  /**
   * A network counts only if its capabilities are known and include both internet and not-VPN, so
   * a VPN network is skipped even when it has internet.
   */
  private boolean usable(Network network) {
    NetworkCapabilities caps = manager.getNetworkCapabilities(network);
    return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
  }

  @Override public String resolveHostJSON(String host) {
    LinkedHashSet<String> addresses = new LinkedHashSet<>();
    String cause = "没有可用的 Wi-Fi 或移动网络";
    for (Network network : manager.getAllNetworks()) {
      if (!usable(network)) continue;
      try {
        for (InetAddress address : network.getAllByName(host)) addresses.add(address.getHostAddress());
        // A network that throws or returns nothing lets the loop go on to the next one, and cause
        // then holds the last exception's message, or its class name when the message is null.
        if (!addresses.isEmpty()) break;
      } catch (Exception err) {
        cause = err.getMessage() == null ? err.getClass().getSimpleName() : err.getMessage();
      }
    }
    try {
      JSONObject out = new JSONObject().put("addresses", new JSONArray(addresses));
      if (addresses.isEmpty()) out.put("error", cause);
      return out.toString();
    } catch (Exception err) {
      return "{\"error\":\"Android DNS response encoding failed\"}";
    }
  }

  @Override public String getInterfacesJSON() {
    try {
      JSONArray interfaces = new JSONArray();
      String active = "";
      Network activeNetwork = manager.getActiveNetwork();
      for (Network network : manager.getAllNetworks()) {
        if (!usable(network)) continue;
        LinkProperties link = manager.getLinkProperties(network);
        if (link == null || link.getInterfaceName() == null) continue;
        String name = link.getInterfaceName();
        JSONArray addresses = new JSONArray();
        for (LinkAddress address : link.getLinkAddresses()) {
          String host = address.getAddress().getHostAddress();
          if (host != null && !host.isEmpty()) addresses.put(host + "/" + address.getPrefixLength());
        }
        interfaces.put(new JSONObject().put("name", name).put("index", 0).put("addresses", addresses));
        // The default is the active network's interface, or the first usable one otherwise.
        if (active.isEmpty() || network.equals(activeNetwork)) active = name;
      }
      return new JSONObject().put("default", active).put("interfaces", interfaces).toString();
    } catch (Exception err) {
      Log.e(TAG, "cannot read Android network interfaces", err);
      return "";
    }
  }
}
