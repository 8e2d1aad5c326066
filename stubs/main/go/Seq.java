// Stand-in for gomobile's runtime class go.Seq. The Go core and its native library are not in the
// repository; this keeps the bindings' reference counting calls working and loads no library.
package go;

import java.util.IdentityHashMap;
import java.util.Map;

public final class Seq {
  /** A Java object that stands for a Go-side object, named by its reference number. */
  public interface Proxy {
    int incRefnum();
  }

  private static final Map<Object, Integer> tracked = new IdentityHashMap<>();
  private static final Map<Integer, Integer> goRefs = new java.util.HashMap<>();

  private Seq() {}

  /** Called by the bindings' static initialisers; gomobile loads its library here, the stand-in none. */
  public static void touch() {}

  /** Counts one more Go-side reference to refnum. */
  public static synchronized void incGoRef(int refnum, Object owner) {
    goRefs.merge(refnum, 1, Integer::sum);
  }

  /** Remembers that owner stands for the Go object refnum. */
  public static synchronized void trackGoRef(int refnum, Object owner) {
    tracked.put(owner, refnum);
  }
}
