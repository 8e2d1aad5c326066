package cn.dralador.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Approval and question decisions made on this phone. A key is in progress while its ticket is
 * out, and settled once completed. Synchronized: tickets are checked from worker threads too.
 */
final class DecisionTracker {
  /** One attempt at deciding one key. */
  static final class Ticket {
    private final String key;

    private Ticket(String key) { this.key = key; }
  }

  private final Map<String, Ticket> active = new HashMap<>();
  private final Set<String> done = new HashSet<>();

  /** NUL never appears in names or ids, so distinct parts never make the same key. */
  static String key(String device, String session, String type, String id) {
    return device + '\0' + session + '\0' + type + '\0' + id;
  }

  /** Null while the key is in progress or already settled. */
  synchronized Ticket begin(String key) {
    if (active.containsKey(key) || done.contains(key)) return null;
    Ticket ticket = new Ticket(key);
    active.put(key, ticket);
    return ticket;
  }

  /** False once the ticket was cancelled, completed or superseded by reset(). */
  synchronized boolean current(Ticket ticket) {
    return ticket != null && active.get(ticket.key) == ticket;
  }

  /** Frees the key for another attempt. */
  synchronized void cancel(Ticket ticket) {
    if (current(ticket)) active.remove(ticket.key);
  }

  /** Marks the key settled; a superseded ticket settles nothing. */
  synchronized void complete(Ticket ticket) {
    if (!current(ticket)) return;
    active.remove(ticket.key);
    done.add(ticket.key);
  }

  synchronized boolean settled(String key) { return done.contains(key); }

  synchronized boolean busy(String key) { return active.containsKey(key); }

  /** Sign-out: every outstanding ticket stops being current and nothing stays settled. */
  synchronized void reset() {
    active.clear();
    done.clear();
  }
}
