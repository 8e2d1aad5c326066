package cn.dralador.dmusecore;

// EventListener receives push events and state transitions.
public interface EventListener {
  /**
   * The proxy names these parameters event and state; arguments are matched only by position.
   */
  void onEvent(String notify, String state);
  /**
   * The proxy names the first flag disconnected; it is the same boolean, matched by position.
   */
  void onState(boolean needsLogin, String stateName);
}
