/* Part of the stand-in server: one request, with its workspace, session and parameters, and the data helpers the routes share. */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Call {
    final ManagerServer server;
    final String name;
    final Map<String, Object> workspace, params;
    private final HttpExchange exchange;
    ManagerServer.Session session;

    Call(ManagerServer server, HttpExchange exchange, String name, Map<String, Object> workspace, ManagerServer.Session session, Map<String, Object> params) {
        this.server = server; this.exchange = exchange; this.name = name; this.workspace = workspace; this.session = session; this.params = params;
    }

    String str(String key) { Object value = params.get(key); return value == null ? "" : value.toString(); }

    long integer(String key) { return number(params.get(key)); }

    /** The signed-in user; an absent, pending or ended session is answered with 401. */
    Map<String, Object> user() throws ManagerServer.Expired {
        if (session == null || session.pending) throw new ManagerServer.Expired();
        return find(maps(workspace, "users"), "id", session.user);
    }

    /** The company the call is for: the one it names, which the user must belong to, else the session's. */
    long company() throws Exception {
        Map<String, Object> user = user();
        long asked = integer("company_id");
        if (asked <= 0) return list(user, "companies").contains(session.company) ? session.company : (session.company = number(list(user, "companies").get(0)));
        if (!list(user, "companies").contains(asked)) throw ManagerServer.accessError();
        return asked;
    }

    /** Where the request came from: the caller's network address. */
    String address() { return exchange.getRemoteAddress().getAddress().getHostAddress(); }

    /** Opens a session for the user and sets its cookie; a pending one still waits for the verification code. */
    void signIn(Map<String, Object> user, boolean pending) {
        String token = server.newToken();
        session = new ManagerServer.Session(token, name, number(user.get("id")), number(list(user, "companies").get(0)), pending);
        server.sessions.put(token, session);
        if (!pending) Team.device(this, user);
        exchange.getResponseHeaders().add("Set-Cookie", ManagerServer.COOKIE + "=" + token + "; Path=/; Max-Age=" + ManagerServer.SESSION_SECONDS + "; HttpOnly; Secure");
    }

    /** Work a request key guards: a repeated key gets the first success's reply; a refusal does not use the key up. */
    interface Work { Map<String, Object> run() throws Exception; }

    Map<String, Object> once(Work work) throws Exception {
        String key = str("request_key");
        if (key.isEmpty()) return work.run();
        @SuppressWarnings("unchecked")
        Map<String, Object> done = (Map<String, Object>) workspace.computeIfAbsent("requests", k -> new LinkedHashMap<>());
        @SuppressWarnings("unchecked")
        Map<String, Object> earlier = (Map<String, Object>) done.get(key);
        if (earlier != null) return earlier;
        Map<String, Object> reply = work.run();
        done.put(key, reply);
        return reply;
    }

    /** The report period the call names: month (default), last_month, last30, today, or custom dates. */
    java.time.LocalDate[] period() {
        java.time.LocalDate today = java.time.LocalDate.now();
        switch (str("period")) {
            case "last_month": return new java.time.LocalDate[] {today.withDayOfMonth(1).minusMonths(1), today.withDayOfMonth(1).minusDays(1)};
            case "last30": return new java.time.LocalDate[] {today.minusDays(29), today};
            case "today": return new java.time.LocalDate[] {today, today};
            case "custom":
                if (!str("date_from").isEmpty() && !str("date_to").isEmpty())
                    return new java.time.LocalDate[] {java.time.LocalDate.parse(str("date_from")), java.time.LocalDate.parse(str("date_to"))};
                // fall through: a custom period without dates is this month
            default: return new java.time.LocalDate[] {today.withDayOfMonth(1), today};
        }
    }

    /** An overview switch (catalog_cards, …) for the company: the company's own value, else the workspace's. */
    @SuppressWarnings("unchecked")
    long feature(String name, long company) {
        Map<String, Object> own = (Map<String, Object>) ((Map<String, Object>) workspace.getOrDefault("company_features", Map.of())).get(String.valueOf(company));
        if (own != null && own.containsKey(name)) return number(own.get(name));
        return number(((Map<String, Object>) workspace.getOrDefault("features", Map.of())).get(name));
    }

    static long number(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try { return value == null ? 0 : Long.parseLong(value.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> owner, String key) {
        return (List<Object>) owner.computeIfAbsent(key, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> owner, String key) {
        return (List<Map<String, Object>>) (List<?>) list(owner, key);
    }

    static Map<String, Object> find(List<Map<String, Object>> items, String key, Object value) {
        for (Map<String, Object> item : items)
            if (String.valueOf(item.get(key)).equals(String.valueOf(value))) return item;
        return null;
    }

    /** Now, in UTC, as the app reads server times: yyyy-MM-dd HH:mm:ss. */
    static String utcNow() { return java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    /** A JSON object from key, value pairs. */
    static Map<String, Object> of(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
