/* Part of the stand-in server: what can be done to a record (actions, notes, removal and its undo) and its PDF. */
package standin;

import static standin.Call.maps;
import static standin.Call.of;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Actions {
    /** Section, states (empty: any), action and its label. */
    private static final String[][] OFFERED = {
            {"sales", "draft,sent", "confirm", "Siparişi onayla"}, {"sales", "sale", "invoice", "Fatura oluştur"},
            {"purchase", "draft,sent", "confirm", "Siparişi onayla"}, {"purchase", "purchase", "purchase_invoice", "Fatura oluştur"},
            {"invoices", "draft", "post", "Faturayı onayla"}, {"stock", "assigned", "validate", "Doğrula"},
            {"kargo", "k_draft", "confirm", "DHL'e gönder"}, {"kargo", "sent", "kargo_cancel", "Kargoyu iptal et"},
            {"crm", "open", "won", "Kazanıldı"}, {"crm", "open", "lost", "Kaybedildi"},
            {"tasks", "open", "done", "Tamamlandı"}, {"project_tasks", "open", "done", "Tamamlandı"},
            {"mp_orders", "new", "confirm", "Satış siparişine dönüştür"}, {"mp_channels", "", "mp_fetch", "Siparişleri al"},
            {"mp_listings", "sync", "mp_sync_off", "Otomatik gönderimi kapat"}, {"mp_listings", "manual", "mp_sync_on", "Otomatik gönderimi aç"},
            {"mp_listings", "", "mp_push", "Stok ve fiyatı gönder"}};

    private Actions() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("action", Actions::action);
        routes.put("remove_options", Actions::removeOptions);
        routes.put("remove", Actions::remove);
        routes.put("document", Actions::document);
    }

    /** The actions a record offers in its state. */
    static List<Map<String, Object>> of(String section, Map<String, Object> record) {
        List<Map<String, Object>> actions = new ArrayList<>();
        Object state = record.get("state");
        for (String[] action : OFFERED)
            if (action[0].equals(section) && (action[1].isEmpty() || List.of(action[1].split(",")).contains(String.valueOf(state))))
                actions.add(Call.of("key", action[2], "label", action[3]));
        if (!"mp_channels".equals(section)) actions.add(Call.of("key", "note", "label", "İç not ekle"));
        return actions;
    }

    /** What an action is called, for the activity log. */
    static String label(String section, String operation) {
        if (operation.equals("note")) return "İç not ekle";
        for (String[] action : OFFERED) if (action[0].equals(section) && action[2].equals(operation)) return action[3];
        return operation;
    }

    /** A record changed by someone else since the app loaded it is refused. */
    static void fresh(Map<String, Object> record, String updated) throws ManagerServer.Fail {
        if (!String.valueOf(Call.number(record.get("updated"))).equals(updated))
            throw ManagerServer.userError("Bu kayıt siz açtıktan sonra değişti. Kaydı yenileyip tekrar deneyin.");
    }

    private static Map<String, Object> action(Call call) throws Exception {
        String section = call.str("key"), operation = call.str("operation");
        Map<String, Object> record = Records.get(call, section, call.integer("record_id"));
        fresh(record, call.str("updated"));
        boolean offered = false;
        for (Map<String, Object> action : of(section, record)) offered |= action.get("key").equals(operation);
        if (!offered) throw ManagerServer.userError("Bu işlem kaydın şu anki durumunda yapılamaz.");
        Map<String, Object> user = call.user();
        Map<String, Object> moved = null;
        String movedKey = "invoices";
        switch (operation) {
            case "note":
                if (call.str("text").trim().isEmpty()) throw ManagerServer.userError("Not boş olamaz.");
                maps(record, "messages").add(Call.of("author", user.get("name"), "internal", true, "date", Call.utcNow(), "text", call.str("text").trim()));
                break;
            case "confirm":
                if (section.equals("kargo")) { record.put("state", "sent"); record.put("tracking", "47110" + String.format("%05d", Call.number(record.get("id")))); }
                else if (section.equals("mp_orders")) { record.put("state", "done"); moved = copy(call, record, movedKey = "sales", "sale", "S%05d"); }
                else record.put("state", section.equals("purchase") ? "purchase" : "sale");
                break;
            case "invoice": case "purchase_invoice":
                moved = copy(call, record, "invoices", "draft", operation.equals("invoice") ? "FAT/2026/%04d" : "ALIŞ/2026/%04d");
                moved.put("kind", operation.equals("invoice") ? "out_invoice" : "in_invoice");
                moved.put("due", LocalDate.now().plusDays(30).toString());
                moved.put("paid", 0);
                break;
            case "post": record.put("state", "posted"); break;
            case "validate": Stock.validate(call, record); break;
            case "kargo_cancel": record.put("state", "k_draft"); record.remove("tracking"); break;
            case "won": case "lost": case "done": record.put("state", operation); break;
            case "mp_sync_on": record.put("state", "sync"); break;
            case "mp_sync_off": record.put("state", "manual"); break;
            default: break;
        }
        Records.touch(record);
        if (moved == null) return Records.detail(call, section, record);
        return Call.of("record", Records.detail(call, movedKey, moved), "key", movedKey, "record_id", moved.get("id"));
    }

    /** A new record in another section made from this one's lines (an invoice from an order, an order from a marketplace order). */
    private static Map<String, Object> copy(Call call, Map<String, Object> from, String section, String state, String name) throws Exception {
        long id = Records.nextId(call);
        Map<String, Object> made = Call.of("id", id, "company", call.company(), "name", String.format(name, id), "partner", from.get("partner"),
                "state", state, "date", LocalDate.now().toString(), "origin", from.get("name"), "lines", new ArrayList<>(maps(from, "lines")));
        Records.add(call.workspace, section, made);
        return made;
    }

    /** How the record can be removed in its state; none, with the reason, when it cannot. */
    private static Map<String, Object> removeOptions(Call call) throws Exception {
        String section = call.str("key");
        Map<String, Object> record = Records.get(call, section, call.integer("record_id"));
        Object state = record.get("state");
        List<Map<String, Object>> options = new ArrayList<>();
        String blocked = "";
        boolean started = List.of("sale", "purchase", "posted", "assigned").contains(state);
        if ("done".equals(state) && !List.of("tasks", "project_tasks").contains(section)) blocked = "Tamamlanmış kayıt kaldırılamaz. Gerekirse iade veya düzeltme kaydı oluşturun.";
        else if (section.equals("invoices") && "posted".equals(state) && Records.residual(record) < Records.amount(record) - 0.005) blocked = "Ödemesi alınmış fatura kaldırılamaz; önce ödemeyi geri alın.";
        else if ("cancel".equals(state)) blocked = "Kayıt zaten iptal edilmiş.";
        else if (started) options.add(Call.of("key", "cancel", "label", "İptal et", "description", "Kayıt iptal durumuna geçer ve listede kalır. Geri alınabilir.", "danger", false));
        else {
            if (List.of("contacts", "products", "crm", "tasks", "project_tasks").contains(section))
                options.add(Call.of("key", "archive", "label", "Arşivle", "description", "Listelerden kalkar, geçmiş belgelerde görünmeye devam eder.", "danger", false));
            options.add(Call.of("key", "delete", "label", "Kalıcı olarak sil", "description", "Kayıt silinir. Hemen ardından geri alabilirsiniz.", "danger", true));
        }
        return Call.of("title", record.get("name") + " kaldırılsın mı?", "blocked", blocked, "updated", String.valueOf(Call.number(record.get("updated"))), "options", options);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> remove(Call call) throws Exception {
        String section = call.str("key"), choice = call.str("choice");
        long id = call.integer("record_id");
        Map<String, Object> trash = (Map<String, Object>) call.workspace.computeIfAbsent("trash", k -> new LinkedHashMap<>());
        if (choice.equals("undo_delete")) {
            Map<String, Object> kept = (Map<String, Object>) trash.remove(section + "/" + id);
            if (kept == null || !call.str("updated").equals(kept.get("token"))) throw ManagerServer.userError("Bu silme artık geri alınamaz.");
            Map<String, Object> record = (Map<String, Object>) kept.get("record");
            Records.every(call.workspace, section).add(record);
            return Call.of("record", Records.detail(call, section, record), "message", record.get("name") + " geri getirildi.");
        }
        Map<String, Object> record = Records.get(call, section, id);
        fresh(record, call.str("updated"));
        String reason = call.str("reason").trim();
        switch (choice) {
            case "delete": {
                Records.every(call.workspace, section).remove(record);
                String token = call.server.newToken();
                trash.put(section + "/" + id, Call.of("record", record, "token", token, "reason", reason));
                return Call.of("undo", Call.of("choice", "undo_delete", "updated", token), "message", record.get("name") + " silindi.");
            }
            case "archive": case "cancel": {
                record.put("previous_state", record.get("state"));
                record.put("state", choice.equals("archive") ? "archived" : "cancel");
                if (!reason.isEmpty()) maps(record, "messages").add(Call.of("author", call.user().get("name"), "internal", true, "date", Call.utcNow(), "text", (choice.equals("archive") ? "Arşivlendi: " : "İptal edildi: ") + reason));
                Records.touch(record);
                Map<String, Object> reply = Call.of("undo", Call.of("choice", "undo_" + choice, "updated", String.valueOf(Call.number(record.get("updated")))),
                        "message", record.get("name") + (choice.equals("archive") ? " arşivlendi." : " iptal edildi."));
                if (choice.equals("cancel")) reply.put("record", Records.detail(call, section, record));
                return reply;
            }
            case "undo_archive": case "undo_cancel":
                record.put("state", record.remove("previous_state"));
                Records.touch(record);
                return Call.of("record", Records.detail(call, section, record), "message", record.get("name") + " geri alındı.");
            default:
                throw ManagerServer.userError("Bu kaldırma seçeneği yok.");
        }
    }

    /** The record's PDF: its summary fields and lines. */
    private static Map<String, Object> document(Call call) throws Exception {
        String section = call.str("key");
        if (section.equals("ledger")) {
            Map<String, Object> statement = Partners.statement(call, Call.number(Records.get(call, "contacts", call.integer("record_id")).get("id")));
            List<String> lines = new ArrayList<>(List.of("Cari ekstre · " + statement.get("partner"), statement.get("date_from") + " – " + statement.get("date_to"),
                    "Devir: " + Records.money((Double) statement.get("opening"))));
            for (Map<String, Object> m : maps(statement, "items"))
                lines.add(m.get("date") + " " + m.get("name") + " borç " + Records.money((Double) m.get("debit")) + " alacak " + Records.money((Double) m.get("credit")) + " bakiye " + Records.money((Double) m.get("balance")));
            lines.add("Kapanış: " + Records.money((Double) statement.get("closing")));
            return Call.of("content", java.util.Base64.getEncoder().encodeToString(Pdf.of(lines)), "filename", "Cari-ekstre-" + statement.get("partner") + ".pdf", "mime", "application/pdf");
        }
        Map<String, Object> record = Records.get(call, section, call.integer("record_id"));
        Map<String, Object> shown = Records.detail(call, section, record);
        List<String> lines = new ArrayList<>();
        lines.add(call.server.workspace(call.name).containsKey("companies") ? String.valueOf(Call.find(maps(call.workspace, "companies"), "id", call.company()).get("name")) : "");
        lines.add(record.get("name") + " · " + shown.get("status"));
        for (Map<String, Object> field : maps(shown, "fields")) lines.add(field.get("label") + ": " + field.get("value"));
        for (Map<String, Object> line : maps(shown, "lines"))
            lines.add("- " + line.get("name") + " × " + line.get("quantity") + (line.get("total") == null ? "" : " = " + Records.money((Double) line.get("total"))));
        if (shown.get("amount") != null) lines.add("Toplam: " + Records.money((Double) shown.get("amount")));
        return Call.of("content", java.util.Base64.getEncoder().encodeToString(Pdf.of(lines)), "filename", record.get("name").toString().replace('/', '-') + ".pdf", "mime", "application/pdf");
    }
}
