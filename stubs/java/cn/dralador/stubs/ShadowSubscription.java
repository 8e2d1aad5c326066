// Stands in for the native half of cn.dralador.dmusecore.Subscription (a Go-side event stream):
// closing it stops the World's events to its listener.
package cn.dralador.stubs;

import cn.dralador.dmusecore.Subscription;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Subscription.class)
public class ShadowSubscription {
  @RealObject private Subscription real;

  @Implementation
  protected void close() {
    int refnum = ReflectionHelpers.getField(real, "refnum");
    World.get().closeSubscription(refnum);
  }
}
