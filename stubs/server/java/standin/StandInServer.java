// Stand-in for every server the app calls (its own app/api hosts, the feedback and map tile hosts, the train enquiry
// host and the seat-availability host), all on 127.0.0.1: http on port 80, https on port 443 with the certificate
// that build/android-resources.sh makes (stubs/server/make-cert.sh). The app's JVM maps the host names to 127.0.0.1
// with stubs/hosts. Every answer is computed from data/server.json, sg70.sql and the request.
// Use start()/stop() in a JVM that runs the app, or main() to run it alone.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads Rail and Forum once from server.json in the constructor and serves both listeners through
 * the one handle method. start() does nothing if this JVM already runs one, makes the certificate
 * when target/stub-key.p12 is missing, binds both ports, then loads the key store with PASS and
 * starts executors on daemon threads. If binding fails but something on the http port answers /va
 * with a "valid" field, start() returns without serving. handle() picks an answer by path, sends
 * 404 when no route matched, and sends 500 with the exception text on any error.
 */
public class StandInServer {
    static final String PASS = "standin";
    static StandInServer sRunning;

    final File root;
    final Rail rail;
    final Forum forum;
    HttpServer http;
    HttpsServer https;

    StandInServer(File root) throws Exception {
        this.root = root;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(root, "stubs/server/data/server.json").toPath()),
                StandardCharsets.UTF_8));
        rail = new Rail(root, data);
        forum = new Forum(data, rail);
    }

    /** Starts the stand-in on 127.0.0.1:80 and :443, unless it already answers there (e.g. from another JVM). */
    public static synchronized void start() throws Exception {
        start(80, 443);
    }

    public static synchronized void start(int httpPort, int httpsPort) throws Exception {
        if (sRunning != null) return;
        File root = root();
        StandInServer s = new StandInServer(root);
        File keys = new File(root, "target/stub-key.p12");
        if (!keys.exists())
            new ProcessBuilder("bash", "stubs/server/make-cert.sh", "target").directory(root).inheritIO().start().waitFor();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try {
            s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
            s.https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
        } catch (BindException e) {
            if (s.http != null) s.http.stop(0);
            if (answers(httpPort)) return;
            throw e;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASS.toCharArray());
        // Under Robolectric, Conscrypt is the first security provider and the JDK's own TLS no longer initializes.
        SSLContext ssl = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt")
                : SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer h : new HttpServer[]{s.http, s.https}) {
            h.createContext("/", s::handle);
            h.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            h.start();
        }
        sRunning = s;
    }

    public static synchronized void stop() {
        if (sRunning == null) return;
        sRunning.http.stop(0);
        sRunning.https.stop(0);
        sRunning = null;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Stand-in server listening on 127.0.0.1 (http " + (args.length > 0 ? args[0] : "80") + ", https "
                + (args.length > 1 ? args[1] : "443") + ")");
        Thread.currentThread().join();
    }

    static boolean answers(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/va?v=0").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200 && new String(read(c.getInputStream()), StandardCharsets.UTF_8).contains("\"valid\"");
        } catch (Exception e) {
            return false;
        }
    }

    /** The project folder: standin.root, else the first folder up from the working folder that holds the data. */
    static File root() {
        String p = System.getProperty("standin.root");
        File f = new File(p != null ? p : System.getProperty("user.dir")).getAbsoluteFile();
        while (f != null && !new File(f, "stubs/server/data/server.json").exists()) f = f.getParentFile();
        if (f == null) throw new IllegalStateException("stubs/server/data/server.json not found");
        return f;
    }

    static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> form(String s, boolean decode) throws Exception {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            String v = kv.substring(i + 1);
            m.put(kv.substring(0, i), decode ? URLDecoder.decode(v, "UTF-8") : v);
        }
        return m;
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> m = new HashMap<String, String>();
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c != null) for (String kv : c.split(";\\s*")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
        }
        return m;
    }

    /** Text parts of a multipart body (repeated names joined with newlines); file[0] gets the file part's bytes. */
    static Map<String, String> multipart(HttpExchange ex, byte[] body, byte[][] file) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        Matcher bm = Pattern.compile("boundary=(.+)$").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!bm.find()) return m;
        String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + bm.group(1).trim();
        for (String part : all.split(Pattern.quote(sep))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), val = part.substring(h + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(head);
            if (!nm.find()) continue;
            if (nm.group(3) == null && head.toLowerCase().contains("charset=utf-8")) val = new String(val.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (nm.group(3) != null) file[0] = val.getBytes(StandardCharsets.ISO_8859_1);
            else m.put(nm.group(1), m.containsKey(nm.group(1)) ? m.get(nm.group(1)) + "\n" + val : val);
        }
        return m;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    void handle(HttpExchange ex) throws java.io.IOException {
        try {
            byte[] body = read(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath(), host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            Map<String, String> q = form(ex.getRequestURI().getRawQuery(), true), ck = cookies(ex);
            String[] cookie = new String[1];
            String[] p = path.split("/");
            String type = "application/json; charset=utf-8", text = null;
            byte[] bin = null;
            if (Boolean.getBoolean("standin.log")) System.err.println("standin: " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
            // Only the path and its part count choose the answer, whatever the Host header or the
            // method, so every host name reaches the same routes; only the feedback route passes
            // the host on.
            if (path.equals("/va")) text = rail.va(num(q.get("v")));
            else if (path.startsWith("/avblcal/") && p.length == 4) text = rail.avblcal(num(p[2]), num(p[3]), q.containsKey("via") ? num(q.get("via")) : 0);
            else if (path.startsWith("/train/avblcal/") && p.length == 6) text = rail.trainAvblcal(num(p[3]), num(p[4]), num(p[5]));
            else if (path.startsWith("/train/") && p.length == 5) {
                text = rail.train(num(p[2]), num(p[3]), num(p[4]));
                type = "text/plain; charset=utf-8";
            } else if (path.equals("/pnr/update")) text = rail.pnr(String.valueOf(q.get("p")), forum);
            else if (path.equals("/blog")) text = forum.blog(q, forum.user(ck), ck, cookie);
            else if (path.equals("/login")) text = forum.login(form(new String(body, StandardCharsets.UTF_8), true), ck, cookie);
            else if (path.equals("/fblogin")) text = forum.fblogin(String.valueOf(q.get("a")), ck, cookie);
            else if (path.equals("/br")) text = forum.rate(q, forum.user(ck));
            else if (path.equals("/bp")) {
                byte[][] file = new byte[1][];
                Map<String, String> f = multipart(ex, body, file);
                text = forum.post(f, file[0], forum.user(ck));
            } else if (path.startsWith("/att/") && (bin = forum.file(path.substring(5))) != null)
                type = path.endsWith(".mp4") ? "audio/mp4" : path.endsWith(".png") ? "image/png" : "image/jpeg";
            else if (path.equals("/feedback/SaveFeedback")) {
                text = forum.feedback(host, String.valueOf(form(new String(body, StandardCharsets.UTF_8), true).get("Feedback")));
                type = "text/plain; charset=utf-8";
            } else if (path.startsWith("/tiles/") && p.length == 6 && p[5].endsWith(".png")) {
                bin = Media.tile(num(p[3]), num(p[4]), num(p[5].replace(".png", "")));
                type = "image/png";
            } else if (path.equals("/ntes/NTESTime")) {
                text = rail.ntesTime(cookie);
                type = "text/plain; charset=utf-8";
            } else if (path.equals("/ntes/SearchTrain") || path.equals("/ntes/NTES")) {
                type = "text/javascript; charset=utf-8";
                text = !rail.ntesSession(ex.getRequestHeaders().getFirst("Cookie"))
                        ? "(function(){var c=document.cookie;window.location.reload();})();"
                        : path.endsWith("NTES") ? rail.ntes(String.valueOf(q.get("trainNo"))) : "[]";
            } else if (path.equals("/avail/query")) {
                text = rail.availability(form(new String(body, StandardCharsets.UTF_8), true));
                type = "text/html; charset=utf-8";
            } else if (path.equals("/reftrn")) {
                String b = new String(body, StandardCharsets.UTF_8);
                int i = b.indexOf("&status=");
                text = i < 0 ? new JSONObject().put("error", 1).put("message", "No status posted.").toString()
                        : rail.reftrn(b.substring(b.indexOf('=') + 1, i), b.substring(i + 8));
            }
            if (text == null && bin == null) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            send(ex, 200, type, bin != null ? bin : text.getBytes(StandardCharsets.UTF_8), cookie[0]);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] b, String cookie) throws java.io.IOException {
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
