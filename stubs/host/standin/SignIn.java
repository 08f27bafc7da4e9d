/* Part of the stand-in server: signing in (password, verification code, pairing), out, the overview and account deletion. */
package standin;

import static standin.Call.find;
import static standin.Call.list;
import static standin.Call.maps;
import static standin.Call.of;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SignIn {
    private SignIn() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("login", SignIn::login);
        routes.put("totp", SignIn::totp);
        routes.put("pair_login", SignIn::pair);
        routes.put("logout", SignIn::logout);
        routes.put("overview", SignIn::overview);
        routes.put("account_delete", SignIn::accountDelete);
    }

    private static Map<String, Object> login(Call call) throws Exception {
        Map<String, Object> user = null;
        for (Map<String, Object> candidate : maps(call.workspace, "users"))
            if (String.valueOf(candidate.get("login")).equalsIgnoreCase(call.str("login").trim())) user = candidate;
        if (user == null || !call.str("password").equals(user.get("password")) || Boolean.FALSE.equals(user.get("active"))) throw ManagerServer.accessDenied();
        boolean twoStep = user.get("totp_secret") != null;
        call.signIn(user, twoStep);
        return twoStep ? of("mfa", true) : overview(call);
    }

    private static Map<String, Object> totp(Call call) throws Exception {
        if (call.session == null || !call.session.pending) throw ManagerServer.accessDenied();
        Map<String, Object> user = find(maps(call.workspace, "users"), "id", call.session.user);
        if (!Totp.valid(String.valueOf(user.get("totp_secret")), call.str("code").trim(), System.currentTimeMillis()))
            throw ManagerServer.accessDenied();
        call.session.pending = false;
        Team.device(call, user);
        return overview(call);
    }

    /** A pairing code signs its user in once. */
    private static Map<String, Object> pair(Call call) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> codes = (Map<String, Object>) call.workspace.computeIfAbsent("pairing", k -> new LinkedHashMap<>());
        Object user = codes.remove(call.str("code"));
        if (user == null) throw ManagerServer.userError("Bağlantı kodu geçersiz ya da kullanılmış. Bilgisayarda yeni bir QR oluşturun.");
        call.signIn(find(maps(call.workspace, "users"), "id", user), false);
        return overview(call);
    }

    private static Map<String, Object> logout(Call call) {
        if (call.session == null) return of();
        call.server.sessions.remove(call.session.token);
        Map<String, Object> user = find(maps(call.workspace, "users"), "id", call.session.user);
        if (user != null) maps(user, "devices").removeIf(device -> call.session.token.equals(device.get("token")));
        return of();
    }

    /** The overview of the company the call names (which becomes the session's), else of the session's company. */
    static Map<String, Object> overview(Call call) throws Exception {
        Map<String, Object> user = call.user();
        long companyId = call.company();
        call.session.company = companyId;
        List<Map<String, Object>> companies = new ArrayList<>();
        for (Object id : list(user, "companies"))
            companies.add(of("id", id, "name", find(maps(call.workspace, "companies"), "id", id).get("name")));
        Map<String, Object> overview = of("company_id", companyId,
                "company", find(maps(call.workspace, "companies"), "id", companyId).get("name"),
                "user", user.get("name"), "companies", companies, "can_manage_team", Boolean.TRUE.equals(user.get("manager")));
        @SuppressWarnings("unchecked")
        Map<String, Object> features = (Map<String, Object>) call.workspace.getOrDefault("features", of());
        overview.putAll(features);
        @SuppressWarnings("unchecked")
        Map<String, Object> byCompany = (Map<String, Object>) ((Map<String, Object>) call.workspace.getOrDefault("company_features", of())).get(String.valueOf(companyId));
        if (byCompany != null) overview.putAll(byCompany);
        if (call.workspace.containsKey("lisans")) overview.put("lisans", call.workspace.get("lisans"));
        List<Map<String, Object>> sections = new ArrayList<>();
        for (Map<String, Object> section : sections(call)) {
            Map<String, Object> shown = new LinkedHashMap<>(section);
            shown.put("count", Records.inCompany(call, String.valueOf(section.get("key")), companyId).size());
            sections.add(shown);
        }
        overview.put("sections", sections);
        Today.overview(call, companyId, overview);
        return overview;
    }

    /** The sections the signed-in user works in: all for a manager, else those their roles (their role template, with team_v2) open. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> sections(Call call) throws Exception {
        Map<String, Object> user = call.user();
        if (Boolean.TRUE.equals(user.get("manager"))) return maps(call.workspace, "sections");
        Map<String, Object> opened = (Map<String, Object>) call.workspace.getOrDefault("role_sections", of());
        boolean templates = Boolean.TRUE.equals(((Map<String, Object>) call.workspace.getOrDefault("features", of())).get("team_v2"));
        List<Object> keys = new ArrayList<>();
        for (Object role : templates ? List.of(user.getOrDefault("template", "")) : list(user, "roles")) keys.addAll((List<?>) opened.getOrDefault(String.valueOf(role), List.of()));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> section : maps(call.workspace, "sections")) if (keys.contains(section.get("key"))) out.add(section);
        return out;
    }

    /** Records the request with its reason; the account itself is removed by people, later. */
    private static Map<String, Object> accountDelete(Call call) throws Exception {
        Map<String, Object> user = call.user();
        list(call.workspace, "deletion_requests").add(of("user", user.get("id"), "reason", call.str("reason")));
        return of("message", "Hesap silme talebiniz alındı. Hesabınız ve kişisel verileriniz 30 gün içinde silinecek; size e-posta ile bilgi verilecek.");
    }
}
