package cn.dralador.dmusecore;

// EventListener receives push events and state transitions.
public interface EventListener {
  void onEvent(String event, String state);
  void onState(boolean disconnected, String state);
}
