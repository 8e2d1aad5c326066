// Stands in for the people around the app: the person holding the phone (tap, type, back, home,
// the screen lock, the camera…) and the person at the computer, who plays the desktop program's
// user and its AI (start a computer that waits to pair, reply, ask for approval or an answer,
// put a file in a session's workspace, go offline). It reads their commands from standard input,
// one a line, runs them on a Phone (the app under Robolectric) and the World, and prints the
// screen after each. The stubs/phone script starts it.
package cn.dralador.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public final class PhoneMain {
  private static final String HELP = String.join("\n",
      "The phone (arguments with spaces go in \"quotes\"; # starts a comment line;",
      "stubs/phone --lock secure starts with a secure screen lock already set):",
      "  screen                        show the screen again",
      "  tap TEXT [--nth N]            tap what reads TEXT (dialog first; N-th match)",
      "  press N                       tap the N-th [button] of the screen (dialog first)",
      "  type HINT TEXT                type TEXT into the field whose hint is HINT",
      "  enter                         the Enter key of a hardware keyboard, in the typed field",
      "  back | home | open            the back key, the home key, the app's icon",
      "  wait SECONDS                  let time pass (polling, delayed refreshes, relock)",
      "  lock secure|none              the device's screen lock",
      "  credential ok|cancel          answer the system's screen lock check",
      "  pick FILE...                  hand files from disk to the document picker (none: cancel)",
      "  camera allow|deny             answer the camera permission dialog",
      "  qr TEXT | qr --computer NAME  hold a QR code (of TEXT, or NAME's pairing invite) to the camera",
      "  png FILE                      write a picture of the screen",
      "The computer (SESSION defaults to the computer's newest session):",
      "  computer start NAME [darwin|win32|linux]   a computer waiting to pair: prints code and invite",
      "  computer offline NAME | computer online NAME",
      "  computer path NAME direct|derp",
      "  computer cap NAME read-only|workspace-write|danger-full-access",
      "  computer companion NAME COMPANION-NAME     open its companion conversation",
      "  computer sessions NAME | computer list",
      "  reply NAME [--session S] [--reasoning R] TEXT",
      "  tool NAME [--session S] [--error] TOOL ARGUMENTS [OUTPUT]",
      "  report NAME [--session S] UPDATE...",
      "  approval NAME [--session S] [--risky] TOOL REASON",
      "  question NAME [--session S] [--multi] HEADER QUESTION OPTION...   (OPTION may be \"label|description\")",
      "  safety NAME [--session S] COMMAND",
      "  file NAME [--session S] PATH CONTENT|@LOCALFILE",
      "  context NAME [--session S] TOKENS WINDOW",
      "  usage USERNAME BYTES          relay bytes used this month (e.g. 900MB, 1.2GB)",
      "  help | quit",
      "In any argument {code:NAME}, {invite:NAME}, {session:NAME} and {companion:NAME} stand for",
      "that computer's pairing code, its invite, its newest task session and its companion conversation.",
      "");

  private final BufferedReader in;
  private final PrintStream out;
  private final boolean interactive;
  private Phone phone;

  private PhoneMain(BufferedReader in, PrintStream out, boolean interactive) {
    this.in = in;
    this.out = out;
    this.interactive = interactive;
  }

  public static void main(String[] args) {
    System.setProperty("phone.args", String.join("\n", args));
    Result result = new JUnitCore().run(Request.aClass(Run.class));
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The app's process: one Robolectric test that lasts as long as standard input. */
  @RunWith(RobolectricTestRunner.class)
  @Config(qualifiers = "w411dp-h891dp-port-xhdpi")
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static final class Run {
    @Test
    public void phone() throws IOException {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
      new PhoneMain(in, out, Boolean.getBoolean("phone.interactive")).run();
    }
  }

  /** What the person typed wrong. */
  private static final class Usage extends IllegalArgumentException {
    Usage(String message) { super(message); }
  }

  private void run() throws IOException {
    phone = new Phone();
    // Options of the start script: the device as it is before the app starts.
    List<String> options = List.of(System.getProperty("phone.args", "").split("\n"));
    for (int i = 0; i < options.size(); i++) {
      if (options.get(i).isEmpty()) continue;
      if (options.get(i).equals("--lock") && i + 1 < options.size()
          && Set.of("secure", "none").contains(options.get(i + 1))) {
        phone.secure(options.get(++i).equals("secure"));
      } else {
        System.err.println("usage: stubs/phone [--lock secure|none]   (then commands on standard input)");
        return;
      }
    }
    phone.open();
    out.print(phone.screen());
    for (;;) {
      if (interactive) {
        out.print("> ");
        out.flush();
      }
      String line = in.readLine();
      if (line == null) break;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (!interactive) out.println("\n> " + line);
      List<Word> words;
      try {
        words = words(line);
      } catch (Usage e) {
        out.println("! " + e.getMessage());
        continue;
      }
      try {
        words = expand(words);
      } catch (Usage e) {
        out.println("! " + e.getMessage());
        continue;
      }
      String command = words.get(0).text.toLowerCase(Locale.ROOT);
      if (command.equals("quit") || command.equals("exit")) break;
      if (command.equals("help")) {
        out.print(HELP);
        continue;
      }
      try {
        if (!command(command, words.subList(1, words.size()))) {
          out.println("! unknown command: " + command + " (help lists them)");
          out.print(HELP);
          continue;
        }
      } catch (Phone.Refused | Usage e) {
        out.println("! " + e.getMessage());
      } catch (Exception | LinkageError e) {
        out.println("! the app crashed: " + e);
        e.printStackTrace();
      }
      out.print(phone.screen());
    }
    out.flush();
  }

  private boolean command(String command, List<Word> args) throws Exception {
    switch (command) {
      case "screen":
        phone.settle();
        return true;
      case "tap": {
        Options o = new Options(args, Set.of("--nth"), Set.of());
        o.need(1, "tap TEXT");
        phone.tap(o.joined(0), o.number("--nth", 1));
        return true;
      }
      case "press": {
        Options o = new Options(args, Set.of(), Set.of());
        o.need(1, "press N");
        phone.press(Integer.parseInt(o.get(0)));
        return true;
      }
      case "type": {
        Options o = new Options(args, Set.of(), Set.of());
        o.need(1, "type HINT TEXT");
        phone.type(o.get(0), o.rest.size() > 1 ? o.joined(1) : "");
        return true;
      }
      case "enter":
        phone.enter();
        return true;
      case "back":
        phone.back();
        return true;
      case "home":
        phone.home();
        return true;
      case "open":
        phone.open();
        return true;
      case "wait": {
        Options o = new Options(args, Set.of(), Set.of());
        o.need(1, "wait SECONDS");
        double seconds;
        try {
          seconds = Double.parseDouble(o.get(0).replaceAll("s$", ""));
        } catch (NumberFormatException e) {
          throw new Usage("wait SECONDS (a number)");
        }
        phone.passMillis(Math.round(seconds * 1000));
        return true;
      }
      case "lock":
        phone.secure(choice(args, "lock secure|none", "secure", "none"));
        return true;
      case "credential":
        phone.credential(choice(args, "credential ok|cancel", "ok", "cancel"));
        return true;
      case "pick": {
        File[] files = new File[args.size()];
        for (int i = 0; i < files.length; i++) files[i] = new File(args.get(i).text);
        phone.pick(files);
        return true;
      }
      case "camera":
        phone.camera(choice(args, "camera allow|deny", "allow", "deny"));
        return true;
      case "qr": {
        Options o = new Options(args, Set.of("--computer"), Set.of());
        String name = o.value("--computer");
        if (name != null) {
          phone.qr(computer(name).invite());
        } else {
          o.need(1, "qr TEXT | qr --computer NAME");
          phone.qr(o.joined(0));
        }
        return true;
      }
      case "png": {
        Options o = new Options(args, Set.of(), Set.of());
        o.need(1, "png FILE");
        phone.png(new File(o.joined(0)));
        return true;
      }
      case "computer":
        computerCommand(args);
        phone.pass(1);
        return true;
      case "reply": case "tool": case "report": case "approval": case "question": case "safety":
      case "file": case "context":
        sessionCommand(command, args);
        phone.pass(1);
        return true;
      case "usage": {
        Options o = new Options(args, Set.of(), Set.of());
        o.need(2, "usage USERNAME BYTES");
        long bytes = bytes(o.get(1));
        World.get().setRelayUsed(o.get(0), bytes);
        out.println("relay used by " + o.get(0) + ": " + bytes + " bytes");
        phone.pass(1);
        return true;
      }
      default:
        return false;
    }
  }

  private void computerCommand(List<Word> args) {
    Options o = new Options(args, Set.of(), Set.of());
    o.need(1, "computer start|offline|online|path|cap|companion|sessions|list ...");
    String what = o.get(0).toLowerCase(Locale.ROOT);
    World world = World.get();
    switch (what) {
      case "list":
        if (world.computers().isEmpty()) out.println("no computers yet (computer start NAME)");
        for (Computer c : world.computers()) {
          out.println(c.name() + " (" + c.platform() + ") " + (c.online() ? "online" : "offline")
              + " · code " + c.code() + " · sessions " + c.sessionIds());
        }
        return;
      case "start": {
        o.need(2, "computer start NAME [darwin|win32|linux]");
        String platform = o.rest.size() > 2 ? o.get(2) : "darwin";
        if (!Set.of("darwin", "win32", "linux").contains(platform)) {
          throw new Usage("the platform is darwin, win32 or linux");
        }
        Computer c = world.startComputer(o.get(1), platform);
        out.println("computer " + c.name() + " (" + c.platform() + ") waits to pair");
        out.println("  code:   " + c.code());
        out.println("  invite: " + c.invite());
        return;
      }
      default:
    }
    o.need(2, "computer " + what + " NAME ...");
    Computer c = computer(o.get(1));
    switch (what) {
      case "offline":
      case "online":
        c.setOnline(what.equals("online"));
        out.println("computer " + c.name() + " is " + what);
        return;
      case "path":
        o.need(3, "computer path NAME direct|derp");
        c.setPath(o.get(2));
        out.println("computer " + c.name() + " connects " + (o.get(2).equals("derp") ? "through the relay" : "directly"));
        return;
      case "cap":
        o.need(3, "computer cap NAME read-only|workspace-write|danger-full-access");
        c.setMaxPermission(o.get(2));
        out.println("computer " + c.name() + " lets the phone set at most " + o.get(2));
        return;
      case "companion": {
        String session = c.companion(o.rest.size() > 2 ? o.joined(2) : null);
        out.println("companion conversation of " + c.name() + ": session " + session);
        return;
      }
      case "sessions":
        out.println("sessions of " + c.name() + " (oldest first): " + c.sessionIds()
            + " · newest task session: " + c.newestSession());
        return;
      default:
        throw new Usage("computer start|offline|online|path|cap|companion|sessions|list ...");
    }
  }

  private void sessionCommand(String command, List<Word> args) throws IOException {
    Options o = new Options(args, Set.of("--session", "--reasoning"), Set.of("--multi", "--risky", "--error"));
    o.need(1, command + " NAME ... (help shows the arguments)");
    Computer c = computer(o.get(0));
    String session = o.value("--session");
    if (session == null) session = c.newestSession();
    if (session == null) throw new Usage(c.name() + " has no session yet (the phone starts one with 派活)");
    switch (command) {
      case "reply":
        o.need(2, "reply NAME [--session S] [--reasoning R] TEXT");
        c.reply(session, o.joined(1), o.value("--reasoning"));
        out.println(c.name() + " replied in " + session);
        return;
      case "tool":
        o.need(3, "tool NAME [--session S] [--error] TOOL ARGUMENTS [OUTPUT]");
        c.tool(session, o.get(1), o.get(2), o.rest.size() > 3 ? o.joined(3) : "", o.flag("--error"));
        out.println(c.name() + " ran the tool " + o.get(1) + " in " + session);
        return;
      case "report":
        o.need(2, "report NAME [--session S] UPDATE...");
        c.report(session, o.texts(1));
        out.println(c.name() + " reported progress in " + session);
        return;
      case "approval": {
        o.need(3, "approval NAME [--session S] [--risky] TOOL REASON");
        String event = c.approval(session, o.get(1), o.joined(2), o.flag("--risky"));
        out.println(event == null ? "allowed at once: the session allows everything"
            : "approval " + event + " waits in " + session);
        return;
      }
      case "question": {
        o.need(4, "question NAME [--session S] [--multi] HEADER QUESTION OPTION...");
        String event = c.question(session, o.get(1), o.get(2), o.flag("--multi"), o.texts(3));
        out.println("question " + event + " waits in " + session);
        return;
      }
      case "safety": {
        o.need(2, "safety NAME [--session S] COMMAND");
        String event = c.safety(session, o.joined(1));
        out.println(event == null ? "allowed at once: the session allows everything"
            : "safety question " + event + " waits in " + session);
        return;
      }
      case "file": {
        o.need(3, "file NAME [--session S] PATH CONTENT|@LOCALFILE");
        String content = o.joined(2);
        byte[] data = content.startsWith("@") && o.rest.get(2).quoted == 0
            ? Files.readAllBytes(new File(content.substring(1)).toPath())
            : content.getBytes(StandardCharsets.UTF_8);
        c.putFile(session, o.get(1), data);
        out.println(c.name() + " has " + o.get(1) + " (" + data.length + " bytes) in " + session);
        return;
      }
      case "context":
        o.need(3, "context NAME [--session S] TOKENS WINDOW");
        c.setContext(session, bytes(o.get(1)), bytes(o.get(2)));
        out.println("context of " + session + ": " + o.get(1) + " of " + o.get(2) + " tokens");
        return;
      default:
        throw new Usage(command);
    }
  }

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{(code|invite|session|companion):([^}]+)}");

  /**
   * {code:NAME}, {invite:NAME}, {session:NAME} (its newest task session) and {companion:NAME} (its
   * companion conversation) in any word.
   */
  private static List<Word> expand(List<Word> words) {
    List<Word> out = new ArrayList<>();
    for (Word w : words) {
      Matcher m = PLACEHOLDER.matcher(w.text);
      StringBuilder text = new StringBuilder();
      while (m.find()) {
        Computer c = computer(m.group(2));
        String value = m.group(1).equals("code") ? c.code()
            : m.group(1).equals("invite") ? c.invite()
            : m.group(1).equals("companion") ? c.companionSession() : c.newestSession();
        if (value == null) {
          throw new Usage(c.name() + " has no "
              + (m.group(1).equals("companion") ? "companion conversation" : "session") + " yet");
        }
        m.appendReplacement(text, Matcher.quoteReplacement(value));
      }
      m.appendTail(text);
      out.add(new Word(text.toString(), w.quoted));
    }
    return out;
  }

  private static Computer computer(String name) {
    Computer c = World.get().computer(name);
    if (c == null) throw new Usage("no computer named " + name + " (computer start " + name + ")");
    return c;
  }

  private static boolean choice(List<Word> args, String usage, String yes, String no) {
    if (args.size() != 1) throw new Usage(usage);
    String word = args.get(0).text.toLowerCase(Locale.ROOT);
    if (word.equals(yes)) return true;
    if (word.equals(no)) return false;
    throw new Usage(usage);
  }

  /** 1234, 900KB, 900MB, 1.5GB (binary units, as the app shows them), 128k tokens. */
  private static long bytes(String text) {
    String t = text.trim().toUpperCase(Locale.ROOT).replace("B", "");
    long unit = 1;
    if (t.endsWith("K")) unit = 1L << 10;
    else if (t.endsWith("M")) unit = 1L << 20;
    else if (t.endsWith("G")) unit = 1L << 30;
    if (unit > 1) t = t.substring(0, t.length() - 1);
    try {
      return Math.round(Double.parseDouble(t) * unit);
    } catch (NumberFormatException e) {
      throw new Usage("not a size: " + text);
    }
  }

  // ---- words and options

  private static final class Word {
    final String text;
    final int quoted;

    Word(String text, int quoted) {
      this.text = text;
      this.quoted = quoted;
    }
  }

  /** Splits on blanks; "…" (with \" \\ \n) and '…' keep blanks and are never options. */
  private static List<Word> words(String line) {
    List<Word> words = new ArrayList<>();
    int i = 0;
    while (i < line.length()) {
      char c = line.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      StringBuilder word = new StringBuilder();
      int quoted = 0;
      while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
        c = line.charAt(i);
        if (c == '"' || c == '\'') {
          char close = c;
          quoted = 1;
          i++;
          boolean closed = false;
          while (i < line.length()) {
            c = line.charAt(i++);
            if (c == close) {
              closed = true;
              break;
            }
            if (c == '\\' && close == '"' && i < line.length()) {
              char e = line.charAt(i++);
              word.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
            } else {
              word.append(c);
            }
          }
          if (!closed) throw new Usage("a quote is not closed");
        } else {
          word.append(c);
          i++;
        }
      }
      words.add(new Word(word.toString(), quoted));
    }
    return words;
  }

  /** Options (--name value, --flag) anywhere among the words; the rest in order. */
  private static final class Options {
    final List<Word> rest = new ArrayList<>();
    final Map<String, String> values = new HashMap<>();

    Options(List<Word> words, Set<String> valued, Set<String> flags) {
      for (int i = 0; i < words.size(); i++) {
        Word w = words.get(i);
        if (w.quoted == 0 && valued.contains(w.text)) {
          if (i + 1 >= words.size()) throw new Usage(w.text + " needs a value");
          values.put(w.text, words.get(++i).text);
        } else if (w.quoted == 0 && flags.contains(w.text)) {
          values.put(w.text, "");
        } else {
          rest.add(w);
        }
      }
    }

    void need(int count, String usage) {
      if (rest.size() < count) throw new Usage("usage: " + usage);
    }

    String get(int i) { return rest.get(i).text; }

    String joined(int from) {
      List<String> parts = new ArrayList<>();
      for (int i = from; i < rest.size(); i++) parts.add(rest.get(i).text);
      return String.join(" ", parts);
    }

    String[] texts(int from) {
      String[] texts = new String[rest.size() - from];
      for (int i = from; i < rest.size(); i++) texts[i - from] = rest.get(i).text;
      return texts;
    }

    String value(String name) { return values.get(name); }

    boolean flag(String name) { return values.containsKey(name); }

    int number(String name, int otherwise) {
      String v = values.get(name);
      if (v == null) return otherwise;
      try {
        int n = Integer.parseInt(v);
        if (n < 1) throw new NumberFormatException();
        return n;
      } catch (NumberFormatException e) {
        throw new Usage(name + " takes a number from 1");
      }
    }
  }
}
