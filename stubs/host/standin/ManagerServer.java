/*
 * Stand-in for the business server the app talks to, which cannot be had here. It serves
 * POST /manager/api/<route> over HTTPS with the JDK's own server, answers with the JSON-RPC
 * envelope ManagerApi reads, and keeps every workspace's data in memory, seeded from seed.json.
 * Workspaces are told apart by host name: https://<name>.localhost is workspace <name>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ManagerServer {
    static final String COOKIE = "session_id";
    static final long SESSION_SECONDS = 7L * 24 * 60 * 60;
    private static ManagerServer running;

    /** What a route does with a call; returns the reply's result object. */
    interface Route { Map<String, Object> handle(Call call) throws Exception; }

    /** A refusal the app reads from error.data.name and error.data.message. */
    static final class Fail extends Exception {
        final String name;
        Fail(String name, String message) { super(message); this.name = name; }
    }

    static Fail userError(String message) { return new Fail("server.exceptions.UserError", message); }

    static Fail accessDenied() { return new Fail("server.exceptions.AccessDenied", "Access denied"); }

    static Fail accessError() { return new Fail("server.exceptions.AccessError", "Access error"); }

    /** The session is over: answered with HTTP 401. */
    static final class Expired extends Exception { }

    public static final class Session {
        final String token, workspace;
        final long user;
        long company, expires;
        boolean pending;

        Session(String token, String workspace, long user, long company, boolean pending) {
            this.token = token; this.workspace = workspace; this.user = user; this.company = company; this.pending = pending;
            expires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
        }
    }

    final Map<String, Route> routes = new HashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    volatile Map<String, Object> data;

    private ManagerServer(int port) throws Exception {
        reseed();
        SignIn.register(routes);
        Lists.register(routes);
        Today.register(routes);
        Actions.register(routes);
        Cards.register(routes);
        Drafts.register(routes);
        Gallery.register(routes);
        Stock.register(routes);
        Partners.register(routes);
        Reports.register(routes);
        Messages.register(routes);
        Intake.register(routes);
        Team.register(routes);
        Updates.register(routes);
        Push.register(routes);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in/server.p12"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "stand-in"); thread.setDaemon(true); return thread; }));
        server.createContext("/manager/api/", this::exchange);
        server.createContext("/indir/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Updates.download(this, exchange, workspace(host.endsWith(".localhost") ? host.substring(0, host.length() - ".localhost".length()) : ""));
        });
        server.start();
    }

    /** Starts the server once for this JVM, on the port deployment.properties names (443). */
    public static synchronized ManagerServer start() throws Exception {
        if (running == null) running = new ManagerServer(Integer.getInteger("standin.port", 443));
        return running;
    }

    /** Back to the seed: every workspace's data as in seed.json, no sessions. */
    @SuppressWarnings("unchecked")
    public synchronized void reseed() throws IOException {
        try (InputStream in = ManagerServer.class.getResourceAsStream("seed.json")) {
            data = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object workspace : ((Map<String, Object>) data.get("workspaces")).values()) Records.dated((Map<String, Object>) workspace);
        sessions.clear();
        offline = false;
    }

    /** One workspace's data, or null when there is no such workspace. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> workspace(String name) { return (Map<String, Object>) ((Map<String, Object>) data.get("workspaces")).get(name); }

    String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The host's network: while off, every request is dropped unanswered. */
    public volatile boolean offline;

    private void exchange(HttpExchange exchange) throws IOException {
        if (offline) { exchange.close(); return; }
        int status = 200;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("jsonrpc", "2.0");
        // The reply's id is always 1, whatever id the request carried, whereas JSON-RPC 2.0 has
        // each reply repeat the id of the request it answers.
        reply.put("id", 1);
        try {
            String route = exchange.getRequestURI().getPath().substring("/manager/api/".length());
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String name = host.endsWith(".localhost") ? host.substring(0, host.length() - ".localhost".length()) : "";
            Map<String, Object> workspace = workspace(name);
            Route handler = routes.get(route);
            if (!"POST".equals(exchange.getRequestMethod()) || workspace == null || handler == null) {
                respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> body = (Map<String, Object>) Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) body.getOrDefault("params", new LinkedHashMap<>());
            Call call = new Call(this, exchange, name, workspace, session(exchange, name), params);
            synchronized (this) {
                Map<String, Object> result = handler.handle(call);
                Team.log(call, route, result);
                reply.put("result", result);
            }
        } catch (Expired expired) {
            status = 401;
            reply.put("error", Map.of("code", 100, "message", "Session expired", "data", Map.of("name", "server.http.SessionExpired", "message", "Session expired")));
        } catch (Fail fail) {
            reply.put("error", Map.of("code", 200, "message", fail.getMessage(), "data", Map.of("name", fail.name, "message", fail.getMessage())));
        } catch (Exception broken) {
            broken.printStackTrace();
            reply.put("error", Map.of("code", 200, "message", String.valueOf(broken), "data", Map.of("name", "server.exceptions.ServerError", "message", String.valueOf(broken))));
        }
        respond(exchange, status, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private Session session(HttpExchange exchange, String workspace) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers)
            for (String part : header.split("[;,]")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length < 2 || !COOKIE.equals(pair[0])) continue;
                Session session = sessions.get(pair[1].replace("\"", ""));
                if (session == null || !session.workspace.equals(workspace)) continue;
                if (session.expires < System.currentTimeMillis()) { sessions.remove(session.token); continue; }
                return session;
            }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
