package cn.dralador.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A failure as the user sees it. The core writes "code: text" (as Celiumcore.MFARequiredPrefix
 * does); the code is kept for is() and the text becomes the message.
 */
final class CoreError {
  private static final Pattern CODED = Pattern.compile("^([A-Za-z0-9_-]+): ([\\s\\S]*)$");

  /** Null when the message carried no code. */
  private final String code;
  final String message;

  private CoreError(String code, String message) {
    this.code = code;
    this.message = message;
  }

  boolean is(String code) { return code != null && code.equals(this.code); }

  static CoreError of(Exception e) {
    String raw = e.getMessage();
    if (raw == null || raw.isEmpty()) {
      // Nothing to show from the exception itself: its type is the best hint.
      String type = e.getClass().getSimpleName();
      return new CoreError(null, type.isEmpty() ? "操作失败" : type);
    }
    Matcher coded = CODED.matcher(raw);
    if (!coded.matches()) return new CoreError(null, raw);
    String text = coded.group(2).trim();
    // "code: " with no text keeps the whole message, so the user still sees something.
    return new CoreError(coded.group(1), text.isEmpty() ? raw : text);
  }
}
