package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the online music search server that the app posts to (music.itzo.cn), which can't
 * be reached here. An HTTPS server on 127.0.0.1 that answers the app's form POST (input, filter,
 * type, page) by searching a folder of audio files by name, 10 to a page, with
 * {"data":[{"title","author","url"}]}, and serves each file at its url. A file named
 * "TITLE - AUTHOR.mp3" gives that title and author.
 *
 * Usage: java stubs/MusicSearchServer.java FOLDER KEYSTORE.jks [PORT, default 443]
 */
public class MusicSearchServer {

    static final int PAGE_SIZE = 10;

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try {
                if ("POST".equals(ex.getRequestMethod())) search(ex, dir);
                else serveFile(ex, dir);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("MusicSearchServer ready on 127.0.0.1:" + port);
    }

    static void search(HttpExchange ex, File dir) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) form.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        String kw = form.getOrDefault("input", "").toLowerCase(Locale.ROOT);
        int page = Math.max(1, Integer.parseInt(form.getOrDefault("page", "1")));
        List<String> hits = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String n : names) if (kw.length() > 0 && n.toLowerCase(Locale.ROOT).contains(kw)) hits.add(n);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            String n = hits.get(i);
            String base = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
            int sep = base.indexOf(" - ");
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append("{\"title\":").append(quote(sep < 0 ? base : base.substring(0, sep)))
                .append(",\"author\":").append(quote(sep < 0 ? "" : base.substring(sep + 3)))
                .append(",\"url\":").append(quote("https://" + host + "/files/"
                    + URLEncoder.encode(n, "UTF-8").replace("+", "%20"))).append('}');
        }
        send(ex, 200, "application/json; charset=utf-8", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    static void serveFile(HttpExchange ex, File dir) throws Exception {
        String path = ex.getRequestURI().getPath();
        File f = new File(dir, path.startsWith("/files/") ? path.substring(7) : "");
        if (!f.isFile() || !f.getParentFile().equals(dir)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "audio/mpeg", Files.readAllBytes(f.toPath()));
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
