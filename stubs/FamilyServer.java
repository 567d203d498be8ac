// Stand-in for the app's web server (not part of this code), for this machine and the tests.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's web server, which is not part of this code: just the two calls that the
 * app makes with the WebView's session cookie. GET /api/app/family/late/[?names=1] answers the
 * family's late doses, those logged today and the user's own logged today, worked out from a
 * family plan (stubs/family.txt), the clock (Asia/Tehran days) and the doses logged here;
 * POST /api/app/meds/ID/dose/ with {day, time, status} logs a dose. Doses are kept in memory.
 * It answers over https with the key for localhost in stubs/localhost.p12, as the real server does
 * with its own: the app counts only https pages of its server as its own.
 *
 * Start: java stubs/FamilyServer.java PORT COOKIE PLAN, e.g.
 *   java stubs/FamilyServer.java 8787 visit_patient=demo stubs/family.txt
 */
public final class FamilyServer {
  public static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");
  private static final Pattern DOSE_PATH = Pattern.compile("/api/app/meds/([^/]+)/dose/");
  /** The key for localhost and its password; the tests' JVM trusts it (pom.xml). */
  static final Path KEY = Path.of("stubs", "localhost.p12");
  static final char[] KEY_PASSWORD = "stand-in".toCharArray();

  /** One medicine of the plan. */
  static final class Med {
    String owner, who, id, name;
    List<String> times = new ArrayList<>();
    boolean mine;
  }

  private final Map<String, Med> meds = new LinkedHashMap<>();
  /** Logged doses: "medicine id|day|time" to status. */
  private final Map<String, String> logged = new LinkedHashMap<>();
  private final String cookie;
  private HttpsServer http;

  public FamilyServer(String cookie, Path plan) throws IOException {
    this.cookie = cookie;
    for (String line : Files.readAllLines(plan, StandardCharsets.UTF_8)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] f = line.split("\\|");
      Med m = new Med();
      m.owner = f[0].trim();
      m.who = f[1].trim();
      m.id = f[2].trim();
      m.name = f[3].trim();
      for (String t : f[4].split(",")) m.times.add(t.trim());
      m.mine = f[5].trim().equals("yes");
      meds.put(m.id, m);
    }
  }

  /** Listens over https on this machine's loopback address. */
  public FamilyServer start(int port) throws IOException {
    http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.setHttpsConfigurator(new HttpsConfigurator(tls()));
    http.createContext("/api/app/", this::handle);
    http.start();
    return this;
  }

  public void stop() {
    http.stop(0);
  }

  private static SSLContext tls() throws IOException {
    try (InputStream in = Files.newInputStream(KEY)) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(in, KEY_PASSWORD);
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, KEY_PASSWORD);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      return tls;
    } catch (GeneralSecurityException e) {
      throw new IOException("the key in " + KEY, e);
    }
  }

  public static void main(String[] args) throws IOException {
    new FamilyServer(args[1], Path.of(args[2])).start(Integer.parseInt(args[0]));
    System.out.println("stand-in server on https://localhost:" + args[0] + "/");
  }

  private synchronized void handle(HttpExchange x) throws IOException {
    try {
      String sent = x.getRequestHeaders().getFirst("Cookie");
      if (sent == null || !(";" + sent.replace(" ", "") + ";").contains(";" + cookie + ";")) {
        answer(x, 401, "{\"error\":\"login\"}");
        return;
      }
      String path = x.getRequestURI().getPath();
      Matcher dose = DOSE_PATH.matcher(path);
      if (x.getRequestMethod().equals("POST") && dose.matches()) {
        log(x, dose.group(1));
      } else if (x.getRequestMethod().equals("GET") && path.equals("/api/app/family/late/")) {
        String query = x.getRequestURI().getQuery();
        answer(x, 200, late(query != null && query.contains("names=1"), ZonedDateTime.now(TEHRAN)));
      } else {
        answer(x, 404, "{}");
      }
    } finally {
      x.close();
    }
  }

  private void log(HttpExchange x, String medId) throws IOException {
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String day = field(body, "day"), time = field(body, "time"), status = field(body, "status");
    if (!meds.containsKey(medId)) {
      answer(x, 404, "{\"error\":\"medicine\"}");
    } else if (day == null || day.isEmpty() || time == null || time.isEmpty()) {
      answer(x, 400, "{\"error\":\"day and time\"}");
    } else {
      logged.put(medId + "|" + day + "|" + time, status == null ? "taken" : status);
      answer(x, 201, "{\"ok\":true}");
    }
  }

  /** A string field of a flat JSON object, or null. */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  /** The late check's answer for this moment. */
  public String late(boolean names, ZonedDateTime now) {
    String day = now.toLocalDate().toString();
    LocalTime clock = now.toLocalTime();
    List<String> late = new ArrayList<>(), done = new ArrayList<>(), mine = new ArrayList<>();
    for (Med m : meds.values()) {
      String who = names ? m.who : "یکی از اعضای خانواده";
      for (String time : m.times) {
        String key = m.id + "|" + day + "|" + time;
        String status = logged.get(key);
        String title = m.name + "، ساعت " + time;
        if (m.mine) {
          if (status != null) mine.add(object("key", key, "title", "ثبت شد: " + m.name, "body", "ساعت " + time));
        } else if (status != null) {
          done.add(object("key", key, "owner", m.owner, "who", who, "status", status,
              "title", "داروی " + who + " ثبت شد", "body", title));
        } else if (!clock.isBefore(LocalTime.parse(time))) {
          late.add(object("key", key, "owner", m.owner, "who", who, "med", m.id, "day", day,
              "time", time, "title", "داروی " + who + " دیر شده", "body", title)
              .replaceFirst("}$", ",\"done\":" + object("title", "داروی " + who + " ثبت شد",
                  "body", title) + "}"));
        }
      }
    }
    return "{\"late\":" + list(late) + ",\"logged\":" + list(done) + ",\"mine\":" + list(mine) + "}";
  }

  private static String object(String... pairs) {
    StringBuilder b = new StringBuilder("{");
    for (int i = 0; i < pairs.length; i += 2) {
      if (i > 0) b.append(',');
      b.append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
    }
    return b.append('}').toString();
  }

  private static String list(List<String> items) {
    return "[" + String.join(",", items) + "]";
  }

  private static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static void answer(HttpExchange x, int code, String json) throws IOException {
    byte[] out = json.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(code, out.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(out);
    }
  }
}
