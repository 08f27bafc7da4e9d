/* Part of the stand-in server: the team (users, roles or role templates, invitations, devices) and its activity log. */
package standin;

import static standin.Call.find;
import static standin.Call.list;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Team {
    private static final String[][] TEMPLATES = {{"manager", "Yönetici", "Her şeyi görür ve ekibi yönetir"}, {"sales", "Satış temsilcisi", "Teklif, sipariş, müşteri ve kargo"},
            {"warehouse", "Depo", "Ürün, stok ve sevkiyat"}, {"accounting", "Muhasebe", "Fatura, tahsilat ve cari"}};
    private static final String[][] ROLES = {{"sales", "Satış", "Teklif, sipariş ve müşteriler"}, {"stock", "Stok", "Ürün, stok ve sevkiyat"}, {"accounting", "Muhasebe", "Fatura ve ödemeler"}};
    /** Saves that the activity log records, with what they say. */
    static final Map<String, String> LOGGED = Map.ofEntries(Map.entry("draft", "Taslak oluşturdu"), Map.entry("catalog_save", "Kartı kaydetti"),
            Map.entry("contact_save", "Kişiyi kaydetti"), Map.entry("action", "İşlem yaptı"), Map.entry("remove", "Kaydı kaldırdı"), Map.entry("order_save", "Teklifi güncelledi"),
            Map.entry("payment_save", "Ödeme kaydetti"), Map.entry("money_save", "Cari hareket kaydetti"), Map.entry("stock_save", "Sevkiyat miktarlarını kaydetti"),
            Map.entry("stock_validate", "Sevkiyatı doğruladı"), Map.entry("inventory_save", "Sayım kaydetti"), Map.entry("kargo_intake_create", "Mesajdan giriş yaptı"));

    private Team() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("team", Team::legacy);
        routes.put("team_update", Team::update);
        routes.put("team_overview", Team::overview);
        routes.put("team_member", call -> member(call, user(call)));
        routes.put("team_role", Team::role);
        routes.put("team_invite", Team::invite);
        routes.put("team_link", Team::link);
        routes.put("team_remove", Team::remove);
        routes.put("team_restore", Team::restore);
        routes.put("team_device_revoke", Team::revoke);
        routes.put("team_activity", call -> { manager(call); return of("items", recent(call, 0)); });
    }

    /** Records a save in the activity log. */
    static void log(Call call, String route, Map<String, Object> reply) {
        if (!LOGGED.containsKey(route) || call.session == null || call.session.pending) return;
        // An action replies with the record itself; the other saves with it under "record".
        Object record = reply.get("record") instanceof Map ? ((Map<?, ?>) reply.get("record")).get("name") : route.equals("action") ? reply.get("name") : "";
        Map<String, Object> user = find(maps(call.workspace, "users"), "id", call.session.user);
        String text = route.equals("action") ? Actions.label(call.str("key"), call.str("operation")) : LOGGED.get(route);
        maps(call.workspace, "activity").add(of("user", user.get("id"), "who", user.get("name"), "when", Call.utcNow(), "record", record == null ? "" : record, "text", text));
        for (Map<String, Object> device : maps(user, "devices")) if (call.session.token.equals(device.get("token"))) device.put("last_activity", Call.utcNow());
    }

    /** A signed-in phone is one of the user's devices. */
    static void device(Call call, Map<String, Object> user) {
        long id = 1;
        for (Map<String, Object> each : maps(call.workspace, "users")) for (Map<String, Object> device : maps(each, "devices")) id = Math.max(id, number(device.get("id")) + 1);
        maps(user, "devices").add(of("id", id, "label", "Android · DORDERIA Yönetim", "place", call.address(), "last_activity", Call.utcNow(), "token", call.session.token));
    }

    private static Map<String, Object> manager(Call call) throws Exception {
        Map<String, Object> me = call.user();
        if (!Boolean.TRUE.equals(me.get("manager"))) throw ManagerServer.accessError();
        return me;
    }

    private static Map<String, Object> user(Call call) throws Exception {
        manager(call);
        Map<String, Object> user = find(maps(call.workspace, "users"), "id", call.integer("user_id"));
        if (user == null || !list(user, "companies").contains(call.company())) throw ManagerServer.userError("Kullanıcı bulunamadı.");
        return user;
    }

    /** Who may change whom: a manager changes others, never themselves. */
    private static boolean editable(Call call, Map<String, Object> user) throws Exception {
        return Boolean.TRUE.equals(call.user().get("manager")) && number(user.get("id")) != call.session.user;
    }

    private static String title(Object template) {
        for (String[] each : TEMPLATES) if (each[0].equals(template)) return each[1];
        return "";
    }

    private static List<Map<String, Object>> templates() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String[] each : TEMPLATES) out.add(of("key", each[0], "title", each[1], "description", each[2]));
        return out;
    }

    private static List<Map<String, Object>> recent(Call call, long user) {
        List<Map<String, Object>> out = new ArrayList<>();
        String since = LocalDateTime.now(ZoneOffset.UTC).minusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (Map<String, Object> entry : maps(call.workspace, "activity"))
            if ((user == 0 || number(entry.get("user")) == user) && String.valueOf(entry.get("when")).compareTo(since) >= 0)
                out.add(0, of("who", entry.get("who"), "when", entry.get("when"), "record", entry.get("record"), "text", entry.get("text")));
        return out;
    }

    static Map<String, Object> member(Call call, Map<String, Object> user) throws Exception {
        List<Map<String, Object>> devices = new ArrayList<>();
        for (Map<String, Object> device : maps(user, "devices"))
            devices.add(of("id", device.get("id"), "label", device.get("label"), "current", call.session.token.equals(device.get("token")), "place", device.get("place"),
                    "last_activity", device.getOrDefault("last_activity", "")));
        boolean me = number(user.get("id")) == call.session.user;
        return of("id", user.get("id"), "name", user.get("name"), "login", user.get("login"), "editable", editable(call, user), "active", !Boolean.FALSE.equals(user.get("active")),
                "me", me, "template", user.getOrDefault("template", ""), "template_title", title(user.get("template")), "templates", templates(),
                "restriction", me ? "Kendi rolünüzü değiştiremezsiniz." : "", "updated", String.valueOf(number(user.get("updated"))),
                "devices_list", devices, "activity", recent(call, number(user.get("id"))));
    }

    private static Map<String, Object> legacy(Call call) throws Exception {
        manager(call);
        List<Map<String, Object>> items = new ArrayList<>(), roles = new ArrayList<>();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> user : maps(call.workspace, "users"))
            if (list(user, "companies").contains(call.company()) && Records.lower(user.get("name") + " " + user.get("login")).contains(Records.lower(call.str("query").trim()))) found.add(user);
        int offset = (int) call.integer("offset");
        for (int i = offset; i < Math.min(found.size(), offset + Lists.PAGE); i++) {
            Map<String, Object> user = found.get(i);
            items.add(of("id", user.get("id"), "name", user.get("name"), "login", user.get("login"), "editable", editable(call, user), "roles", list(user, "roles"),
                    "restriction", editable(call, user) ? "" : "Kendi rollerinizi değiştiremezsiniz.", "updated", String.valueOf(number(user.get("updated")))));
        }
        for (String[] role : ROLES) roles.add(of("key", role[0], "title", role[1], "description", role[2]));
        return of("items", items, "roles", roles, "has_more", found.size() > offset + Lists.PAGE);
    }

    private static void fresh(Map<String, Object> user, String updated) throws ManagerServer.Fail {
        if (!String.valueOf(number(user.get("updated"))).equals(updated)) throw ManagerServer.userError("Kullanıcı siz açtıktan sonra değişti. Yenileyip tekrar deneyin.");
    }

    private static Map<String, Object> update(Call call) throws Exception {
        Map<String, Object> user = user(call);
        if (!editable(call, user)) throw ManagerServer.userError("Kendi rollerinizi değiştiremezsiniz.");
        fresh(user, call.str("updated"));
        List<Object> roles = new ArrayList<>();
        for (Object role : list(call.params, "roles")) for (String[] known : ROLES) if (known[0].equals(role)) roles.add(role);
        user.put("roles", roles);
        Records.touch(user);
        return of("ok", true);
    }

    private static Map<String, Object> overview(Call call) throws Exception {
        manager(call);
        List<Map<String, Object>> members = new ArrayList<>(), former = new ArrayList<>();
        for (Map<String, Object> user : maps(call.workspace, "users")) {
            if (!list(user, "companies").contains(call.company())) continue;
            String last = "";
            for (Map<String, Object> device : maps(user, "devices")) if (String.valueOf(device.get("last_activity")).compareTo(last) > 0) last = String.valueOf(device.get("last_activity"));
            for (Map<String, Object> entry : maps(call.workspace, "activity"))
                if (number(entry.get("user")) == number(user.get("id")) && String.valueOf(entry.get("when")).compareTo(last) > 0) last = String.valueOf(entry.get("when"));
            Map<String, Object> person = of("id", user.get("id"), "name", user.get("name"), "me", number(user.get("id")) == call.session.user, "template_title", title(user.get("template")),
                    "devices", maps(user, "devices").size(), "login", user.get("login"), "last_activity", last);
            (Boolean.FALSE.equals(user.get("active")) ? former : members).add(person);
        }
        return of("company", find(maps(call.workspace, "companies"), "id", call.company()).get("name"), "templates", templates(), "members", members, "former", former);
    }

    private static Map<String, Object> role(Call call) throws Exception {
        Map<String, Object> user = user(call);
        if (!editable(call, user) || Boolean.FALSE.equals(user.get("active"))) throw ManagerServer.userError("Bu kullanıcının rolü değiştirilemez.");
        fresh(user, call.str("updated"));
        if (title(call.str("template")).isEmpty()) throw ManagerServer.userError("Bilinmeyen rol.");
        user.put("template", call.str("template"));
        user.put("manager", call.str("template").equals("manager"));
        Records.touch(user);
        return member(call, user);
    }

    private static Map<String, Object> share(Call call, Map<String, Object> user, String text) {
        String link = "https://" + call.name + ".localhost/yonetim/davet?t=" + call.server.newToken();
        String login = String.valueOf(user.get("login"));
        String phone = login.contains("@") ? String.valueOf(user.getOrDefault("phone", "")).replaceAll("\\D", "") : login.replaceAll("\\D", "");
        if (phone.startsWith("0")) phone = "90" + phone.substring(1);
        return of("message", text + " " + link, "phone", phone);
    }

    private static Map<String, Object> invite(Call call) throws Exception {
        manager(call);
        String name = call.str("name").trim(), login = call.str("login").trim();
        if (name.length() < 2) throw ManagerServer.userError("Çalışanın adını yazın.");
        if (login.isEmpty()) throw ManagerServer.userError("Telefon veya e-posta yazın.");
        if (title(call.str("template")).isEmpty()) throw ManagerServer.userError("Bir rol seçin.");
        for (Map<String, Object> user : maps(call.workspace, "users"))
            if (Records.lower(user.get("login")).equals(Records.lower(login))) throw ManagerServer.userError("Bu giriş bilgisi zaten ekipte kayıtlı.");
        long id = 1;
        for (Map<String, Object> user : maps(call.workspace, "users")) id = Math.max(id, number(user.get("id")) + 1);
        Map<String, Object> user = of("id", id, "login", login, "password", "", "name", name, "companies", new ArrayList<>(List.of(call.company())), "template", call.str("template"),
                "manager", call.str("template").equals("manager"), "active", true, "roles", new ArrayList<>(), "devices", new ArrayList<>());
        maps(call.workspace, "users").add(user);
        return share(call, user, "Merhaba " + name + ", " + find(maps(call.workspace, "companies"), "id", call.company()).get("name") + " ekibine davet edildiniz. Şifrenizi belirleyin:");
    }

    private static Map<String, Object> link(Call call) throws Exception {
        Map<String, Object> user = user(call);
        if (!editable(call, user) || Boolean.FALSE.equals(user.get("active"))) throw ManagerServer.userError("Bu kullanıcıya bağlantı gönderilemez.");
        return share(call, user, "Merhaba " + user.get("name") + ", DORDERIA şifrenizi bu bağlantıdan belirleyebilirsiniz:");
    }

    private static Map<String, Object> remove(Call call) throws Exception {
        Map<String, Object> user = user(call);
        if (!editable(call, user)) throw ManagerServer.userError("Kendinizi ekipten çıkaramazsınız.");
        fresh(user, call.str("updated"));
        user.put("active", false);
        for (Map<String, Object> device : maps(user, "devices")) if (device.get("token") != null) call.server.sessions.remove(device.get("token"));
        user.put("devices", new ArrayList<>());
        Records.touch(user);
        return of("message", user.get("name") + " ekipten çıkarıldı; açık oturumları kapatıldı.");
    }

    private static Map<String, Object> restore(Call call) throws Exception {
        Map<String, Object> user = user(call);
        if (!Boolean.FALSE.equals(user.get("active"))) throw ManagerServer.userError("Kullanıcı zaten ekipte.");
        user.put("active", true);
        Records.touch(user);
        return of("message", user.get("name") + " ekibe geri alındı.");
    }

    private static Map<String, Object> revoke(Call call) throws Exception {
        Map<String, Object> me = call.user();
        Map<String, Object> user = find(maps(call.workspace, "users"), "id", call.integer("user_id"));
        if (user == null || !(Boolean.TRUE.equals(me.get("manager")) || number(user.get("id")) == call.session.user)) throw ManagerServer.accessError();
        Map<String, Object> device = find(maps(user, "devices"), "id", call.integer("device_id"));
        if (device == null) throw ManagerServer.userError("Cihaz bulunamadı.");
        if (call.session.token.equals(device.get("token"))) throw ManagerServer.userError("Bu telefonun oturumunu buradan kapatamazsınız; Güvenli çıkış'ı kullanın.");
        maps(user, "devices").remove(device);
        if (device.get("token") != null) call.server.sessions.remove(device.get("token"));
        Records.touch(user);
        return of("member", member(call, user), "message", device.get("label") + " cihazının oturumu kapatıldı.");
    }
}
