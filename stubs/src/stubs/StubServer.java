package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

interface Handler {
    Object handle(Req r) throws Exception;
}

/** A stand-in for the app's HTTP backend: an in-memory HTTPS server on 127.0.0.1:443 routed on "Folder/name.php". */
public final class StubServer {
    private static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private StubServer() {}

    public static void route(String tail, Handler h) {
        ROUTES.put(tail, h);
    }

    public static synchronized void start() {
        if (server != null || System.getProperty("stub.started") != null) return; // another test sandbox's copy serves
        try {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            AccountApi.register();
            CatalogueApi.register();
            OrderApi.register();
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StubServer::serve);
            s.start();
            server = s;
            System.setProperty("stub.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] img = Db.image(path);
                if (img != null) {
                    send(ex, 200, "image/" + path.substring(path.lastIndexOf('.') + 1), img);
                    return;
                }
            }
            String[] seg = path.split("/");
            Handler h = seg.length < 2 ? null : ROUTES.get(seg[seg.length - 2] + "/" + seg[seg.length - 1]);
            int status = 200;
            Object out;
            if (h == null) {
                status = 404;
                out = new JSONObject().put("success", false).put("message", "Not found: " + path);
            } else {
                try {
                    out = h.handle(new Req(ex));
                } catch (Exception e) {
                    e.printStackTrace();
                    status = 500;
                    out = new JSONObject().put("success", false).put("message", String.valueOf(e));
                }
            }
            send(ex, status, "application/json; charset=utf-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
