/* Part of the stand-in server: the app's newer build (app_version) and its download, a plain GET without cookies. */
package standin;

import static standin.Call.of;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

final class Updates {
    private Updates() { }

    static void register(Map<String, ManagerServer.Route> routes) { routes.put("app_version", Updates::version); }

    /** The build's bytes: a stand-in package, the same for the same version. */
    static byte[] build(Map<String, Object> release) {
        StringBuilder text = new StringBuilder("PK\u0003\u0004");
        while (text.length() < 4096) text.append("DORDERIA Yönetim ").append(release.get("version_name")).append(" stand-in package\n");
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> version(Call call) throws Exception {
        call.user();
        @SuppressWarnings("unchecked")
        Map<String, Object> release = (Map<String, Object>) call.workspace.get("release");
        if (release == null) return of("available", false);
        byte[] build = build(release);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(build)) hex.append(String.format("%02x", b & 0xff));
        return of("available", true, "version_code", release.get("version_code"), "version_name", release.get("version_name"), "notes", release.getOrDefault("notes", ""),
                "url", release.get("url"), "sha256", release.getOrDefault("sha256", hex.toString()), "size", build.length);
    }

    /** GET of the release's file under the workspace's host. */
    static void download(ManagerServer server, HttpExchange exchange, Map<String, Object> workspace) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> release = workspace == null ? null : (Map<String, Object>) workspace.get("release");
        boolean found = release != null && "GET".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals(release.get("url"));
        byte[] body = found ? build(release) : "Not found".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", found ? "application/vnd.android.package-archive" : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
