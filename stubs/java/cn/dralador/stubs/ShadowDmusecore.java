// Stands in for the package initialisation of cn.dralador.dmusecore (gomobile loads the Go
// library and runs the native _init there); here nothing needs loading.
package cn.dralador.stubs;

import cn.dralador.dmusecore.Dmusecore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Dmusecore.class)
public class ShadowDmusecore {
  @Implementation
  protected static void __staticInitializer__() {}
}
