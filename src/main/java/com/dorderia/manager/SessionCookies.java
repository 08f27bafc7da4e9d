package com.dorderia.manager;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

/** The server's session cookie in a client's cookie jar. */
final class SessionCookies {
    static final String NAME = "session_id";

    private SessionCookies() { }

    private static HttpCookie find(CookieManager cookies, String origin) {
        for (HttpCookie cookie : cookies.getCookieStore().get(URI.create(origin)))
            if (NAME.equals(cookie.getName()) && !cookie.hasExpired()) return cookie;
        return null;
    }

    /** The session token for this origin, or "" when there is none. */
    static String token(CookieManager cookies, String origin) {
        HttpCookie cookie = find(cookies, origin);
        return cookie == null ? "" : cookie.getValue();
    }

    /** The cookie's max-age in seconds; -1 or 0 when the server gave none. */
    static long lifetime(CookieManager cookies, String origin) {
        HttpCookie cookie = find(cookies, origin);
        return cookie == null ? 0L : cookie.getMaxAge();
    }

    /** Puts a stored token back into the jar; a malformed token is refused. */
    static void restore(CookieManager cookies, String origin, String token) {
        if (token == null || !token.matches("[A-Za-z0-9_-]{16,256}")) throw new IllegalArgumentException("Invalid session token");
        URI uri = URI.create(origin);
        HttpCookie cookie = new HttpCookie(NAME, token);
        cookie.setPath("/");
        cookie.setSecure(true);
        cookie.setHttpOnly(true);
        cookie.setVersion(0);
        cookies.getCookieStore().add(uri, cookie);
    }
}
