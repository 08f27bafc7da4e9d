/*
 * Sends JSON-RPC 2.0 POST requests to the workspace's /manager/api/ routes and turns each reply
 * into its result object or an exception. Every call shares one in-memory cookie store. The call
 * sends the store's cookies and stores any cookies the reply sets, so the server session carries
 * from one call to the next. The SessionCookies helpers read or restore the session token in that
 * same store, and clear() empties it. HTTP statuses and server error names become Expired,
 * Rejected or a plain IOException, so callers can tell a needed re-login and a message fit to show
 * apart from other failures.
 */
package com.dorderia.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class ManagerApi {
    /**
     * A null store gives CookieManager its default in-memory store. The policy keeps only cookies
     * whose domain matches the server that set them.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private final String origin;

    ManagerApi(String origin) { this.origin = origin; }

    void clear() { cookies.getCookieStore().removeAll(); }

    String origin() { return origin; }

    String sessionToken() { return SessionCookies.token(cookies, origin); }

    long sessionLifetime() { return SessionCookies.lifetime(cookies, origin); }

    void restoreSession(String token) { SessionCookies.restore(cookies, origin, token); }

    /**
     * Returns the reply's "result" object. It throws Expired on HTTP 401 or a SessionExpired error
     * name. It throws Rejected for user, validation or access errors and IOException for
     * everything else.
     */
    JSONObject call(String route, JSONObject parameters) throws Exception {
        // The route goes into the URL path unescaped, so it is checked against ApiRoutes before
        // any URI is built.
        if (!ApiRoutes.allowed(route)) throw new IOException("Geçersiz işlem.");
        URI uri = URI.create(origin + "/manager/api/" + route);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            // With redirects off, a 3xx reply is not followed to another address; it meets the
            // status and content-type checks below instead.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            // The document route and any route starting with kargo_image get a 90 second read
            // timeout; all other routes get 30 seconds.
            int timeout = route.equals("document") || route.startsWith("kargo_image") ? 90_000 : 30_000;
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "DORDERIAManagerNative/0.17");
            // The cookie manager returns a header name mapped to its cookie strings, which are
            // joined with "; " into one header value.
            for (Map.Entry<String, List<String>> cookie : cookies.get(uri, Collections.emptyMap()).entrySet()) {
                connection.setRequestProperty(cookie.getKey(), String.join("; ", cookie.getValue()));
            }

            JSONObject request = new JSONObject()
                    .put("jsonrpc", "2.0").put("method", "call").put("id", 1).put("params", parameters);
            byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
            // The size is checked before any body byte is sent. Fixed-length streaming then sets
            // Content-Length from the same byte count.
            if (payload.length > 1_572_864) throw new IOException("Gönderilecek görsel veya kart bilgisi çok büyük.");
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(payload); }

            int status = connection.getResponseCode();
            // Cookies are stored before any status check, so even a 401 or error reply can update
            // or clear the session cookies.
            cookies.put(uri, connection.getHeaderFields());
            if (status == HttpURLConnection.HTTP_NOT_FOUND) throw new IOException("Bu çalışma alanında yeni mobil bağlantı henüz kurulmamış.");
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) throw new Expired();
            String contentType = connection.getContentType();
            // A reply that is not JSON, such as an HTML error page, fails here before its body is
            // read.
            if (contentType == null || !contentType.contains("application/json")) {
                throw new IOException("Sunucudan beklenen yanıt alınamadı.");
            }
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // For statuses of 400 and above the body comes from the error stream, which can be
            // null.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IOException("Sunucu isteği tamamlayamadı (" + status + ").");
                byte[] buffer = new byte[8192];
                int read;
                // The document route may receive up to 12_582_912 bytes and other routes up to
                // 2_097_152. The check runs before each write: with 2_090_000 bytes already
                // received, an 8192-byte read gives 2_098_192, which is over the limit and throws.
                int limit = route.equals("document") ? 12_582_912 : 2_097_152;
                while ((read = input.read(buffer)) != -1) {
                    if (received.size() + read > limit) throw new IOException("Yanıt sınırı aşıldı.");
                    received.write(buffer, 0, read);
                }
            }
            JSONObject answer = new JSONObject(received.toString("UTF-8"));
            // The JSON-RPC error is examined before the status code, so an error body sent with a
            // 4xx or 5xx status still yields its specific exception. With no data object the name
            // is "", which matches none of the cases and reaches the generic IOException.
            if (answer.has("error")) {
                JSONObject error = answer.getJSONObject("error");
                JSONObject data = error.optJSONObject("data");
                String name = data == null ? "" : data.optString("name");
                if (name.contains("SessionExpired")) throw new Expired();
                if (name.endsWith("AccessDenied")) {
                    throw new IOException("Giriş bilgilerinizi veya doğrulama kodunu kontrol edin.");
                }
                if (name.endsWith("UserError") || name.endsWith("ValidationError")) {
                    // Here data cannot be null, because an empty name ends with neither suffix.
                    throw new Rejected(data.optString("message", "İşlem tamamlanamadı."));
                }
                if (name.endsWith("AccessError")) {
                    throw new Rejected("Bu kayda veya işleme erişim yetkiniz yok. Şirket ve hesabınızı kontrol edin.");
                }
                throw new IOException("İşlem tamamlanamadı. Kaydı yenileyerek durumunu kontrol edin.");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Sunucu isteği tamamlayamadı (" + status + ").");
            }
            // getJSONObject throws if "result" is missing or is not an object.
            return answer.getJSONObject("result");
        } finally { connection.disconnect(); }
    }

    /**
     * Both exception types extend IOException, so a catch for IOException also takes them; catch
     * them first to single out a re-login or a message to show.
     */
    static final class Expired extends IOException {
        Expired() { super("Oturumunuz sona erdi. Yeniden giriş yapın."); }
    }

    static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }

}
