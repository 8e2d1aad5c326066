// Stands in for the native half of cn.dralador.celiumcore.Celiumcore (the Go network core): its
// package initialisation, which here installs the device keystore and the ad feed that a phone
// has, and setAndroidNetworkProvider, the one native the app calls.
package cn.dralador.stubs;

import cn.dralador.celiumcore.AndroidNetworkProvider;
import cn.dralador.celiumcore.Celiumcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Celiumcore.class)
public class ShadowCeliumcore {
  @Implementation
  protected static void __staticInitializer__() {
    World.install();
  }

  @Implementation
  protected static void setAndroidNetworkProvider(AndroidNetworkProvider provider) {
    World.setNetworks(provider);
  }
}
