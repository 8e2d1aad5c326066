// Stands in for one computer running the desktop program with phone connection allowed: its
// pairing code and invite, whether it is reachable and how (direct or relayed), keep-awake, the
// highest permission it lets the phone set, its conversations (sessions) with their transcripts,
// approvals, questions, models and workspace files, and the HTTP-like API the phone's requests
// reach (handle). The computer's user and its AI are not rebuilt: the Java methods below play them
// (reply, tool, approval, question, ...). Guarded by the World's lock.
package cn.dralador.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Computer {
  private static final List<String> PRESETS = List.of("read-only", "workspace-write", "danger-full-access");
  private static final String CODE_LETTERS = "abcdefghjkmnpqrstuvwxyz23456789";
  static final String SAFETY_ID = "desktop-safety-guard";
  static final String SAFETY_ALLOW = "允许这一次";

  private final World world;
  private final String name;
  private final String platform;
  private final String code;
  private final String invite;
  private boolean online = true;
  private boolean keepAwake;
  private String path = "direct";
  private String maxPermission = "danger-full-access";
  /** The account it is paired to (null while waiting) and its device id there. */
  String account;
  long deviceId;

  private final Map<String, Session> sessions = new LinkedHashMap<>();
  private long counter;

  Computer(World world, String name, String platform) {
    this.world = world;
    this.name = name;
    this.platform = platform;
    this.code = randomCode();
    this.invite = "https://pair.dralador.example/i/" + randomText(20);
  }

  private String randomCode() {
    while (true) {
      String text = randomText(8);
      String candidate = text.substring(0, 4) + "-" + text.substring(4);
      boolean taken = false;
      for (Computer other : world.computers()) taken |= World.normalCode(other.code).equals(World.normalCode(candidate));
      if (!taken) return candidate;
    }
  }

  private String randomText(int n) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < n; i++) out.append(CODE_LETTERS.charAt(world.random.nextInt(CODE_LETTERS.length())));
    return out.toString();
  }

  // ---- Java API: the computer and its user ------------------------------------------------------

  public String name() { return name; }

  public String platform() { return platform; }

  /** The pairing code it shows, e.g. "k7pm-29xq" (stays valid; only its own account or none may use it). */
  public String code() { return code; }

  /** The invite its pairing QR code holds. */
  public String invite() { return invite; }

  public boolean online() {
    synchronized (world) {
      return online;
    }
  }

  public void setOnline(boolean on) {
    synchronized (world) {
      online = on;
    }
  }

  /** "direct" (default) or "derp" (relayed: the account's relay bytes are counted). */
  public void setPath(String path) {
    if (!"direct".equals(path) && !"derp".equals(path)) throw new IllegalArgumentException("path is direct or derp");
    synchronized (world) {
      this.path = path;
    }
  }

  /** "read-only" | "workspace-write" | "danger-full-access" (default); sessions above it come down. */
  public void setMaxPermission(String preset) {
    if (!PRESETS.contains(preset)) throw new IllegalArgumentException("unknown preset " + preset);
    try {
      synchronized (world) {
        maxPermission = preset;
        for (Session s : sessions.values()) {
          if (rank(s.permission) > rank(preset)) {
            s.permission = preset;
            emit(s);
          }
        }
      }
    } finally {
      world.deliver();
    }
  }

  public boolean keepAwake() {
    synchronized (world) {
      return keepAwake;
    }
  }

  /** Opens its companion conversation (renaming it when the name changed); returns its session id. */
  public String companion(String name) {
    try {
      synchronized (world) {
        for (Session s : sessions.values()) {
          if (s.companion) {
            if (name != null && !name.equals(s.title)) {
              s.title = name;
              emit(s);
            }
            return s.id;
          }
        }
        Session s = create(true);
        s.title = name == null || name.isEmpty() ? "老朋友" : name;
        emit(s);
        return s.id;
      }
    } finally {
      world.deliver();
    }
  }

  /** All session ids, oldest first. */
  public List<String> sessionIds() {
    synchronized (world) {
      return new ArrayList<>(sessions.keySet());
    }
  }

  /** Its companion conversation's session id, or null. */
  public String companionSession() {
    synchronized (world) {
      for (Session s : sessions.values()) if (s.companion) return s.id;
      return null;
    }
  }

  /** The newest non-companion session, or null. */
  public String newestSession() {
    synchronized (world) {
      String newest = null;
      for (Session s : sessions.values()) if (!s.companion) newest = s.id;
      return newest;
    }
  }

  /** The AI's answer: reasoning (may be null) and text; ends the turn. */
  public void reply(String session, String text, String reasoning) {
    try {
      synchronized (world) {
        Session s = need(session);
        JSONArray parts = new JSONArray();
        if (reasoning != null && !reasoning.isEmpty()) parts.put(World.obj("kind", "reasoning", "text", reasoning));
        parts.put(World.obj("kind", "text", "text", text == null ? "" : text));
        s.add(World.obj("kind", "assistant", "parts", parts));
        s.add(World.obj("kind", "turn-end", "reason", "completed"));
        s.running = false;
        touch(s);
      }
    } finally {
      world.deliver();
    }
  }

  /** A finished tool call of the AI (the turn goes on). */
  public void tool(String session, String name, String arguments, String output, boolean error) {
    try {
      synchronized (world) {
        Session s = need(session);
        s.add(toolItem("call-" + (++counter), name, summary(arguments), arguments, output, error));
        s.running = true;
        touch(s);
      }
    } finally {
      world.deliver();
    }
  }

  /** An automatic progress notice: a user item marked as an auto report with the task updates. */
  public void report(String session, String... updates) {
    StringBuilder text = new StringBuilder("<desktop-auto-report/>\n<desktop-task-updates>\n");
    for (String update : updates) {
      String line = update == null ? "" : update.trim();
      text.append(line.startsWith("-") ? line : "- " + line).append('\n');
    }
    text.append("</desktop-task-updates>");
    try {
      synchronized (world) {
        Session s = need(session);
        s.add(World.obj("kind", "user", "text", text.toString()));
        touch(s);
      }
    } finally {
      world.deliver();
    }
  }

  /** Asks the phone to approve a tool; eventId, or null when the session policy allowed it at once. */
  public String approval(String session, String tool, String reason, boolean risky) {
    try {
      synchronized (world) {
        Session s = need(session);
        String eventId = "evt-" + (++counter);
        s.running = true;
        if (s.policyActive) {
          s.add(approvalRecord(eventId, tool, reason, "allowed-session", true));
          touch(s);
          return null;
        }
        s.approvals.put(eventId, new Approval(eventId, counter, tool == null ? "工具" : tool, reason == null ? "" : reason, risky));
        touch(s);
        return eventId;
      }
    } finally {
      world.deliver();
    }
  }

  /** Asks the phone one question; an option may be "label|description". Returns the eventId. */
  public String question(String session, String header, String question, boolean multiSelect, String... options) {
    try {
      synchronized (world) {
        Session s = need(session);
        String eventId = "evt-" + (++counter);
        JSONArray choices = new JSONArray();
        for (String option : options) {
          int bar = option.indexOf('|');
          choices.put(World.obj("label", bar < 0 ? option : option.substring(0, bar),
              "description", bar < 0 ? "" : option.substring(bar + 1)));
        }
        JSONArray questions = new JSONArray().put(World.obj("id", "q-" + counter, "header", header == null ? "问题" : header,
            "question", question == null ? "" : question, "detail", "", "multiSelect", multiSelect, "options", choices));
        s.questions.put(eventId, new Question(eventId, counter, questions, null));
        s.running = true;
        touch(s);
        return eventId;
      }
    } finally {
      world.deliver();
    }
  }

  /** The safety guard asks before a risky command; eventId, or null when the session policy allowed it. */
  public String safety(String session, String command) {
    try {
      synchronized (world) {
        Session s = need(session);
        String eventId = "evt-" + (++counter);
        s.running = true;
        if (s.policyActive) {
          s.add(safetyRecord(eventId, command, "本对话已全部允许，自动通过", true, true, null));
          touch(s);
          return null;
        }
        JSONArray options = new JSONArray()
            .put(World.obj("label", SAFETY_ALLOW, "description", "只放行这一条命令"))
            .put(World.obj("label", "不允许", "description", "任务会换个做法或停下来"));
        JSONArray questions = new JSONArray().put(World.obj("id", SAFETY_ID, "header", "高风险操作确认",
            "question", "电脑上的任务要执行一条可能有风险的命令，允许吗？", "detail", command == null ? "" : command,
            "multiSelect", false, "options", options));
        s.questions.put(eventId, new Question(eventId, counter, questions, command == null ? "" : command));
        touch(s);
        return eventId;
      }
    } finally {
      world.deliver();
    }
  }

  /** Puts (or replaces) a file in the session's workspace. */
  public void putFile(String session, String path, byte[] data) {
    try {
      synchronized (world) {
        Session s = need(session);
        s.files.remove(normalPath(path));
        s.files.put(normalPath(path), new FileEntry(data.clone(), World.now()));
        emit(s);
      }
    } finally {
      world.deliver();
    }
  }

  /** The context the session's next request would use, and the model's window. */
  public void setContext(String session, long tokens, long window) {
    try {
      synchronized (world) {
        Session s = need(session);
        s.contextTokens = tokens;
        s.contextWindow = window;
        emit(s);
      }
    } finally {
      world.deliver();
    }
  }

  /** The HTTP-like API the phone's requests reach; errors are "code: 说明". */
  public String handle(String method, String path, String body, boolean verified) throws Exception {
    try {
      synchronized (world) {
        if (!online) throw new Exception("offline: 连不上电脑「" + name + "」");
        return route(method == null ? "GET" : method.toUpperCase(java.util.Locale.ROOT), path == null ? "" : path,
            body, verified);
      }
    } finally {
      world.deliver();
    }
  }

  // ---- Used by the World under its lock -----------------------------------------------------------

  boolean onlineLocked() { return online; }

  String pathLocked() { return path; }

  void unpair() {
    account = null;
    deviceId = 0;
  }

  byte[] fileBytes(String session, String path) throws Exception {
    synchronized (world) {
      if (!online) throw new Exception("offline: 连不上电脑「" + name + "」");
      Session s = sessions.get(session);
      if (s == null) throw new Exception("not-found: 没有这个对话");
      FileEntry file = s.files.get(normalPath(path));
      if (file == null) throw new Exception("not-found: 工作目录里没有「" + path + "」");
      return file.data.clone();
    }
  }

  // ---- The API ----------------------------------------------------------------------------------

  private String route(String method, String fullPath, String body, boolean verified) throws Exception {
    String path = fullPath;
    String query = "";
    int q = fullPath.indexOf('?');
    if (q >= 0) {
      path = fullPath.substring(0, q);
      query = fullPath.substring(q + 1);
    }
    List<String> parts = new ArrayList<>();
    for (String part : path.split("/")) if (!part.isEmpty()) parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
    JSONObject in = parse(body);
    String where = method + " " + (parts.size() > 1 ? String.join("/", parts.subList(1, parts.size())) : path);
    if (parts.isEmpty() || !"v1".equals(parts.get(0))) throw notFound(method, fullPath);
    switch (where) {
      case "GET info":
        return World.obj("platform", platform, "keepAwake", keepAwake).toString();
      case "POST keep-awake":
        keepAwake = in.optBoolean("on", true);
        return World.obj("awake", keepAwake).toString();
      case "GET sessions":
        return sessionList();
      case "POST sessions": {
        Session s = create(false);
        emit(s);
        return World.obj("sessionId", s.id).toString();
      }
      case "GET pending":
        return pending();
      case "GET catalog":
        return catalog().toString();
      default:
        break;
    }
    if (parts.size() < 3 || !"sessions".equals(parts.get(1))) throw notFound(method, fullPath);
    Session s = sessions.get(parts.get(2));
    if (s == null) throw new Exception("not-found: 电脑上没有这个对话");
    String action = parts.size() > 3 ? parts.get(3) : "";
    if (parts.size() == 3 && "GET".equals(method)) return transcript(s, limit(query));
    if (parts.size() == 4) {
      switch (method + " " + action) {
        case "POST messages": return message(s, in);
        case "POST cancel": return cancel(s);
        case "GET permission": return World.obj("current", s.permission, "capped", false).toString();
        case "POST permission": return permission(s, in, verified);
        case "GET models":
          return World.obj("current", World.obj("provider", s.provider, "model", s.model, "reasoningEffort", s.effort))
              .toString();
        case "POST model": return model(s, in);
        case "GET files": return files(s);
        case "DELETE approval-policy":
          s.policyActive = false;
          emit(s);
          return "{}";
        default: break;
      }
    }
    if (parts.size() == 5 && "POST".equals(method) && "approvals".equals(action)) return decideApproval(s, parts.get(4), in, verified);
    if (parts.size() == 5 && "POST".equals(method) && "questions".equals(action)) return answer(s, parts.get(4), in, verified);
    throw notFound(method, fullPath);
  }

  private static Exception notFound(String method, String path) {
    return new Exception("not-found: 电脑上没有这个接口（" + method + " " + path + "）");
  }

  private static JSONObject parse(String body) throws Exception {
    if (body == null || body.trim().isEmpty()) return new JSONObject();
    try {
      return new JSONObject(body);
    } catch (JSONException err) {
      throw new Exception("bad-request: 请求内容不是有效的 JSON");
    }
  }

  private static int limit(String query) {
    for (String pair : query.split("&")) {
      if (pair.startsWith("limit=")) {
        try {
          return Math.max(0, Integer.parseInt(pair.substring(6)));
        } catch (NumberFormatException ignored) {
          return 0;
        }
      }
    }
    return 0;
  }

  private String sessionList() {
    List<Session> list = new ArrayList<>(sessions.values());
    list.sort((a, b) -> a.updatedAt != b.updatedAt ? Long.compare(b.updatedAt, a.updatedAt) : Long.compare(b.order, a.order));
    JSONArray items = new JSONArray();
    Session companion = null;
    int waiting = 0, running = 0, finished = 0;
    for (Session s : list) {
      items.put(World.obj("sessionId", s.id, "title", s.title, "running", s.running, "updatedAt", s.updatedAt,
          "turns", s.turns, "companion", s.companion));
      if (s.companion) {
        companion = s;
      } else if (!s.approvals.isEmpty() || !s.questions.isEmpty()) {
        waiting++;
      } else if (s.running) {
        running++;
      } else if (s.turns > 0) {
        finished++;
      }
    }
    JSONObject out = World.obj("items", items);
    if (companion != null) {
      put(out, "companion", World.obj("name", companion.title,
          "counts", World.obj("waiting", waiting, "running", running, "finished", finished)));
    }
    return out.toString();
  }

  private String pending() {
    List<Object[]> all = new ArrayList<>();
    for (Session s : sessions.values()) {
      for (Approval a : s.approvals.values()) {
        all.add(new Object[] {a.order, World.obj("type", "approval", "sessionId", s.id, "title", s.title, "risky", a.risky,
            "sessionApprovalSupported", true, "approval", a.json())});
      }
      for (Question question : s.questions.values()) {
        all.add(new Object[] {question.order, World.obj("type", "question", "sessionId", s.id, "title", s.title,
            "risky", question.command != null, "sessionApprovalSupported", true, "question", question.json())});
      }
    }
    all.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
    JSONArray items = new JSONArray();
    for (Object[] row : all) items.put(row[1]);
    return World.obj("items", items).toString();
  }

  private String transcript(Session s, int limit) {
    JSONArray items = new JSONArray();
    int from = limit > 0 ? Math.max(0, s.items.size() - limit) : 0;
    for (int i = from; i < s.items.size(); i++) items.put(s.items.get(i));
    JSONArray approvals = new JSONArray();
    for (Approval a : s.approvals.values()) approvals.put(a.json());
    JSONArray questions = new JSONArray();
    for (Question question : s.questions.values()) questions.put(question.json());
    JSONObject out = World.obj("title", s.title, "companion", s.companion, "running", s.running, "truncated", from > 0,
        "items", items, "approvalPolicy", World.obj("supported", true, "active", s.policyActive),
        "approvals", approvals, "questions", questions);
    if (s.contextWindow > 0) {
      put(out, "context", World.obj("pressure",
          World.obj("projectedTokens", s.contextTokens, "contextWindow", s.contextWindow)));
    }
    return out.toString();
  }

  private String message(Session s, JSONObject in) throws Exception {
    String text = in.optString("text", "");
    JSONArray attachments = in.optJSONArray("attachments");
    if (text.trim().isEmpty() && (attachments == null || attachments.length() == 0))
      throw new Exception("bad-request: 消息是空的");
    JSONArray names = new JSONArray();
    List<Object[]> files = new ArrayList<>();
    for (int i = 0; attachments != null && i < attachments.length(); i++) {
      JSONObject attachment = attachments.optJSONObject(i);
      if (attachment == null) throw new Exception("bad-request: 附件格式不对");
      byte[] data;
      try {
        data = Base64.getMimeDecoder().decode(attachment.optString("data", ""));
      } catch (IllegalArgumentException err) {
        throw new Exception("bad-request: 附件「" + attachment.optString("name") + "」的内容不是 base64");
      }
      String file = attachment.optString("name", "");
      file = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1).trim();
      if (file.isEmpty() || ".".equals(file) || "..".equals(file)) file = "附件";
      files.add(new Object[] {file, data});
      names.put(World.obj("name", file, "mediaType", attachment.optString("mediaType", ""), "bytes", data.length));
    }
    long now = World.now();
    for (Object[] file : files) {
      s.files.remove((String) file[0]);
      s.files.put((String) file[0], new FileEntry((byte[]) file[1], now));
    }
    JSONObject item = World.obj("kind", "user", "text", text);
    if (names.length() > 0) put(item, "attachments", names);
    s.add(item);
    if (s.title == null) {
      String first = text.trim().isEmpty() ? (String) files.get(0)[0] : text.trim().split("\n")[0].trim();
      s.title = first.codePointCount(0, first.length()) > 30 ? first.substring(0, first.offsetByCodePoints(0, 30)) + "…" : first;
    }
    s.running = true;
    s.turns++;
    touch(s);
    return World.obj("permission", s.permission).toString();
  }

  private String cancel(Session s) {
    if (s.running) {
      s.running = false;
      s.approvals.clear();
      s.questions.clear();
      s.add(World.obj("kind", "turn-end", "reason", "cancelled"));
      touch(s);
    }
    return "{}";
  }

  private String permission(Session s, JSONObject in, boolean verified) throws Exception {
    String preset = in.optString("preset", "");
    if (!PRESETS.contains(preset)) throw new Exception("bad-request: 没有「" + preset + "」这种权限");
    if ("danger-full-access".equals(preset) && !verified)
      throw new Exception("verification-required: 开启 Full Access 需要先在手机上验证身份");
    boolean capped = rank(preset) > rank(maxPermission);
    s.permission = capped ? maxPermission : preset;
    emit(s);
    return World.obj("current", s.permission, "capped", capped).toString();
  }

  private String model(Session s, JSONObject in) throws Exception {
    if (s.companion) throw new Exception("bad-request: 主对话的模型是固定的");
    String provider = in.optString("provider", "");
    String model = in.optString("model", "");
    String effort = in.isNull("effort") ? null : in.optString("effort");
    JSONArray groups = catalog().getJSONArray("groups");
    for (int i = 0; i < groups.length(); i++) {
      JSONObject group = groups.getJSONObject(i);
      if (!group.getString("id").equals(provider)) continue;
      JSONArray models = group.getJSONArray("models");
      for (int j = 0; j < models.length(); j++) {
        JSONObject entry = models.getJSONObject(j);
        if (!entry.getString("id").equals(model)) continue;
        JSONArray efforts = entry.getJSONArray("efforts");
        String chosen = null;
        if (efforts.length() > 0) {
          chosen = effort == null ? entry.optString("defaultEffort", null) : null;
          for (int k = 0; effort != null && k < efforts.length(); k++) {
            if (efforts.getJSONObject(k).getString("id").equals(effort)) chosen = effort;
          }
          if (chosen == null) throw new Exception("bad-request: 模型「" + model + "」没有「" + effort + "」这个推理档位");
        }
        s.provider = provider;
        s.model = model;
        s.effort = chosen;
        emit(s);
        return World.obj("current", World.obj("provider", provider, "model", model, "reasoningEffort", chosen)).toString();
      }
    }
    throw new Exception("bad-request: 电脑上没有模型「" + model + "」");
  }

  private String files(Session s) {
    List<Map.Entry<String, FileEntry>> list = new ArrayList<>(s.files.entrySet());
    Collections.reverse(list);
    list.sort((a, b) -> Long.compare(b.getValue().modified, a.getValue().modified));
    JSONArray items = new JSONArray();
    for (Map.Entry<String, FileEntry> file : list) {
      items.put(World.obj("path", file.getKey(), "size", file.getValue().data.length, "modified", file.getValue().modified));
    }
    return World.obj("items", items).toString();
  }

  private String decideApproval(Session s, String eventId, JSONObject in, boolean verified) throws Exception {
    Approval a = s.approvals.get(eventId);
    if (a == null) throw new Exception("not-found: 这个请求已经处理过或已过期");
    String outcome = in.optString("outcome", "");
    if (!List.of("rejected", "allowed-once", "allowed-session").contains(outcome))
      throw new Exception("bad-request: 不认识的决定「" + outcome + "」");
    if ("allowed-session".equals(outcome) && !verified)
      throw new Exception("verification-required: 本对话全部允许需要先在手机上验证身份");
    s.approvals.remove(eventId);
    if ("allowed-session".equals(outcome)) s.policyActive = true;
    s.add(approvalRecord(eventId, a.tool, a.reason, outcome, false));
    touch(s);
    return "{}";
  }

  private String answer(Session s, String eventId, JSONObject in, boolean verified) throws Exception {
    Question question = s.questions.get(eventId);
    if (question == null) throw new Exception("not-found: 这个问题已经回答过或已过期");
    boolean sessionScope = "session".equals(in.optString("approvalScope", ""));
    if (sessionScope && !verified) throw new Exception("verification-required: 本对话全部允许需要先在手机上验证身份");
    JSONArray answers = in.isNull("answers") ? null : in.optJSONArray("answers");
    if (answers == null && !in.isNull("answers")) throw new Exception("bad-request: answers 应该是数组或 null");
    s.questions.remove(eventId);
    if (sessionScope) s.policyActive = true;
    if (question.command != null) {
      boolean allowed = answers != null && answers.toString().contains(SAFETY_ALLOW);
      s.add(safetyRecord(eventId, question.command,
          answers == null ? "已取消提问" : allowed ? "已允许这一次" : "未允许", allowed, false, answers));
    } else {
      s.add(questionRecord(eventId, question.questions, answers));
    }
    touch(s);
    return "{}";
  }

  // ---- Transcript records -------------------------------------------------------------------------

  private static JSONObject toolItem(String callId, String name, String summary, String arguments, String output,
      boolean error) {
    return World.obj("kind", "tool", "callId", callId, "name", name == null ? "工具" : name, "summary", summary,
        "arguments", arguments == null ? "" : arguments, "output", output == null ? "" : output, "running", false,
        "isError", error);
  }

  private static JSONObject approvalRecord(String eventId, String tool, String reason, String outcome, boolean auto) {
    String text = auto ? "本对话已全部允许，自动通过"
        : "rejected".equals(outcome) ? "已拒绝" : "allowed-once".equals(outcome) ? "已允许本次" : "已允许（本对话全部允许）";
    JSONObject item = toolItem(eventId, tool, reason, reason, text, "rejected".equals(outcome));
    put(item, "eventId", eventId);
    put(item, "outcome", outcome);
    put(item, "auto", auto);
    return item;
  }

  private static JSONObject safetyRecord(String eventId, String command, String text, boolean allowed, boolean auto,
      JSONArray answers) {
    JSONObject item = toolItem(eventId, "desktop_safety_guard", command, command, text, false);
    put(item, "eventId", eventId);
    put(item, "allowed", allowed);
    put(item, "auto", auto);
    put(item, "answers", answers == null ? JSONObject.NULL : answers);
    return item;
  }

  private static JSONObject questionRecord(String eventId, JSONArray questions, JSONArray answers) {
    StringBuilder asked = new StringBuilder();
    StringBuilder said = new StringBuilder();
    for (int i = 0; i < questions.length(); i++) {
      JSONObject q = questions.optJSONObject(i);
      asked.append(q.optString("header")).append("：").append(q.optString("question")).append('\n');
      if (answers == null) continue;
      for (int j = 0; j < answers.length(); j++) {
        JSONObject a = answers.optJSONObject(j);
        if (a == null || !q.optString("id").equals(a.optString("id"))) continue;
        List<String> picked = new ArrayList<>();
        JSONArray selected = a.optJSONArray("selected");
        for (int k = 0; selected != null && k < selected.length(); k++) picked.add(selected.optString(k));
        if (a.has("custom")) picked.add(a.optString("custom"));
        said.append(q.optString("header")).append("：").append(String.join("、", picked)).append('\n');
      }
    }
    String header = questions.length() > 0 ? questions.optJSONObject(0).optString("header") : "";
    JSONObject item = toolItem(eventId, "ask_user", header, asked.toString().trim(),
        answers == null ? "已取消提问" : said.toString().trim(), false);
    put(item, "eventId", eventId);
    put(item, "answers", answers == null ? JSONObject.NULL : answers);
    put(item, "cancelled", answers == null);
    return item;
  }

  private static String summary(String arguments) {
    if (arguments == null || arguments.trim().isEmpty()) return "";
    String text = arguments.trim();
    try {
      JSONObject args = new JSONObject(text);
      for (String key : List.of("command", "cmd", "path", "file", "query", "url", "title", "text")) {
        if (args.opt(key) instanceof String) {
          text = args.getString(key);
          break;
        }
      }
    } catch (JSONException notAnObject) {
      // plain text arguments
    }
    text = text.split("\n")[0];
    return text.length() > 60 ? text.substring(0, 60) + "…" : text;
  }

  // ---- Helpers -------------------------------------------------------------------------------------

  /** The models configured on this computer. */
  private static JSONObject catalog() {
    JSONArray levels = new JSONArray()
        .put(World.obj("id", "low", "label", "低"))
        .put(World.obj("id", "medium", "label", "中"))
        .put(World.obj("id", "high", "label", "高"));
    JSONArray deepseek = new JSONArray()
        .put(World.obj("id", "deepseek-v4.1", "name", "DeepSeek V4.1", "defaultEffort", "medium", "efforts", levels))
        .put(World.obj("id", "deepseek-v4.1-flash", "name", "DeepSeek V4.1 Flash", "efforts", new JSONArray()));
    JSONArray local = new JSONArray()
        .put(World.obj("id", "qwen3-coder:30b", "name", "Qwen3 Coder 30B", "efforts", new JSONArray()));
    return World.obj("groups", new JSONArray()
        .put(World.obj("id", "deepseek", "name", "DeepSeek", "models", deepseek))
        .put(World.obj("id", "ollama", "name", "本机 Ollama", "models", local)));
  }

  private Session create(boolean companion) {
    String id;
    do {
      id = "s" + randomText(10);
    } while (sessions.containsKey(id));
    Session s = new Session(id, companion, ++counter);
    s.updatedAt = World.now();
    s.permission = rank(maxPermission) < rank("workspace-write") ? maxPermission : "workspace-write";
    s.provider = "deepseek";
    s.model = companion ? "deepseek-v4.1-flash" : "deepseek-v4.1";
    s.effort = companion ? null : "medium";
    sessions.put(id, s);
    return s;
  }

  private Session need(String session) {
    Session s = sessions.get(session);
    if (s == null) throw new IllegalArgumentException("computer " + name + " has no session " + session);
    return s;
  }

  private void touch(Session s) {
    s.updatedAt = World.now();
    emit(s);
  }

  private void emit(Session s) {
    world.sessionChanged(this, s.id);
  }

  private static int rank(String preset) {
    return PRESETS.indexOf(preset);
  }

  private static String normalPath(String path) {
    String p = path == null ? "" : path.replace('\\', '/');
    while (p.startsWith("/") || p.startsWith("./")) p = p.startsWith("/") ? p.substring(1) : p.substring(2);
    return p;
  }

  private static void put(JSONObject o, String key, Object value) {
    try {
      o.put(key, value);
    } catch (JSONException err) {
      throw new IllegalArgumentException(err);
    }
  }

  private static final class Session {
    final String id;
    final boolean companion;
    final long order;
    String title;
    boolean running;
    int turns;
    long updatedAt;
    String permission;
    String provider;
    String model;
    String effort;
    boolean policyActive;
    long contextTokens;
    long contextWindow;
    int seq;
    final List<JSONObject> items = new ArrayList<>();
    final Map<String, Approval> approvals = new LinkedHashMap<>();
    final Map<String, Question> questions = new LinkedHashMap<>();
    final Map<String, FileEntry> files = new LinkedHashMap<>();

    Session(String id, boolean companion, long order) {
      this.id = id;
      this.companion = companion;
      this.order = order;
    }

    void add(JSONObject item) {
      put(item, "seq", ++seq);
      items.add(item);
    }
  }

  private static final class Approval {
    final String eventId;
    final long order;
    final String tool;
    final String reason;
    final boolean risky;

    Approval(String eventId, long order, String tool, String reason, boolean risky) {
      this.eventId = eventId;
      this.order = order;
      this.tool = tool;
      this.reason = reason;
      this.risky = risky;
    }

    JSONObject json() {
      return World.obj("eventId", eventId, "toolName", tool, "reason", reason, "risky", risky);
    }
  }

  private static final class Question {
    final String eventId;
    final long order;
    final JSONArray questions;
    /** The command a safety-guard question is about; null for an ordinary question. */
    final String command;

    Question(String eventId, long order, JSONArray questions, String command) {
      this.eventId = eventId;
      this.order = order;
      this.questions = questions;
      this.command = command;
    }

    JSONObject json() {
      return World.obj("eventId", eventId, "questions", questions);
    }
  }

  private static final class FileEntry {
    final byte[] data;
    final long modified;

    FileEntry(byte[] data, long modified) {
      this.data = data;
      this.modified = modified;
    }
  }
}
