// Stands in for the shadow list that Robolectric's annotation processor would generate for these
// stand-ins: Robolectric calls the @Resetter methods of shadows only through ShadowProviders
// found with ServiceLoader, so without this ShadowClient.reset (a fresh World) would never run
// between tests. The shadows themselves are named in robolectric.properties; this adds none.
package cn.dralador.stubs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public final class StandInResets implements ShadowProvider {
  @Override public void reset(ClassTracker classTracker) {
    ShadowClient.reset();
  }

  @Override public String[] getProvidedPackageNames() {
    return new String[0];
  }

  @Override public Collection<Map.Entry<String, String>> getShadows() {
    return Collections.emptyList();
  }
}
