/* Part of the stand-in server: a customer's or supplier's workspace, its messages, money and statement (the ledger). */
package standin;

import static standin.Call.find;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Partners {
    /** Workspace tabs: tab, label, section, and the states (or invoice kind) it holds. */
    private static final String[][] TABS = {{"sales_quotes", "Teklifler", "sales", "draft,sent"}, {"sales_orders", "Siparişler", "sales", "sale,done"},
            {"invoices", "Satış faturaları", "invoices", "out_invoice"}, {"bills", "Alış faturaları", "invoices", "in_invoice"},
            {"payments", "Tahsilat / ödemeler", "payments", ""}, {"entries", "Düzeltmeler", "entries", ""}, {"stock", "Sevkiyatlar", "stock", ""},
            {"purchase_quotes", "Satın alma teklifleri", "purchase", "draft,sent"}, {"purchase_orders", "Satın alma siparişleri", "purchase", "purchase,done"}};
    /** Money kinds: kind, title, side, direction (inbound / outbound / adjustment debit / credit). */
    private static final String[][] KINDS = {{"customer_receive", "Müşteriden tahsilat", "customer", "inbound"}, {"supplier_receive", "Tedarikçiden tahsilat / iade", "supplier", "inbound"},
            {"supplier_pay", "Tedarikçiye ödeme", "supplier", "outbound"}, {"customer_pay", "Müşteriye ödeme / iade", "customer", "outbound"},
            {"customer_debit", "Müşteriyi borçlandır", "customer", "debit"}, {"customer_credit", "Müşteriyi alacaklandır", "customer", "credit"},
            {"supplier_credit", "Tedarikçiye borç kaydı", "supplier", "credit"}, {"supplier_debit", "Tedarikçiden alacak kaydı", "supplier", "debit"}};

    private Partners() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("partner_workspace", Partners::workspace);
        routes.put("partner_export", Partners::export);
        routes.put("partner_message", Partners::message);
        routes.put("money_form", Partners::moneyForm);
        routes.put("money_options", Partners::moneyOptions);
        routes.put("money_save", Partners::moneySave);
        routes.put("ledger", Partners::ledger);
    }

    /** One line of a partner's account: positive debit means they owe us more. */
    static List<Map<String, Object>> movements(Call call, long company, long partner) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> invoice : Records.inCompany(call, "invoices", company)) {
            if (!"posted".equals(invoice.get("state")) || partner > 0 && number(invoice.get("partner")) != partner) continue;
            boolean sale = "out_invoice".equals(invoice.get("kind"));
            out.add(line(call, invoice, sale ? "customer" : "supplier", sale ? "Satış faturası" : "Alış faturası", sale ? Records.amount(invoice) : 0, sale ? 0 : Records.amount(invoice), invoice.get("id")));
        }
        for (Map<String, Object> payment : Records.inCompany(call, "payments", company)) {
            if (partner > 0 && number(payment.get("partner")) != partner) continue;
            boolean in = "inbound".equals(payment.get("direction"));
            out.add(line(call, payment, String.valueOf(payment.getOrDefault("side", "customer")), (in ? "Tahsilat · " : "Ödeme · ") + payment.get("journal"), in ? 0 : Records.amount(payment), in ? Records.amount(payment) : 0, 0));
        }
        for (Map<String, Object> entry : Records.inCompany(call, "entries", company)) {
            if (entry.get("side") == null || partner > 0 && number(entry.get("partner")) != partner) continue;
            boolean debit = "debit".equals(entry.get("direction"));
            out.add(line(call, entry, String.valueOf(entry.get("side")), String.valueOf(entry.getOrDefault("memo", "Cari düzeltme")), debit ? Records.amount(entry) : 0, debit ? 0 : Records.amount(entry), 0));
        }
        out.sort(Comparator.comparing((Map<String, Object> m) -> String.valueOf(m.get("date"))).thenComparing(m -> String.valueOf(m.get("name"))));
        return out;
    }

    private static Map<String, Object> line(Call call, Map<String, Object> record, String side, String description, double debit, double credit, Object invoice) {
        return of("name", record.get("name"), "date", record.get("date"), "partner", Records.name(call, "contacts", record.get("partner")), "account_side", side.equals("customer") ? "Müşteri" : "Tedarikçi",
                "description", description, "debit", debit, "credit", credit, "balance", 0.0, "original_currency", "", "original_amount", 0.0, "invoice_id", invoice);
    }

    /** receivable (customers owe us), payable (we owe suppliers), net = receivable − payable. */
    static double[] position(List<Map<String, Object>> movements) {
        double customer = 0, supplier = 0;
        for (Map<String, Object> m : movements) {
            double signed = (Double) m.get("debit") - (Double) m.get("credit");
            if ("Müşteri".equals(m.get("account_side"))) customer += signed; else supplier += signed;
        }
        return new double[] {customer, -supplier, customer + supplier};
    }

    /** The contact as its workspace shows it. */
    static Map<String, Object> record(Call call, Map<String, Object> contact) {
        double[] position = position(movements(call, number(contact.get("company")), number(contact.get("id"))));
        List<Map<String, Object>> fields = new ArrayList<>();
        for (String[] field : new String[][] {{"city", "İl / ilçe"}, {"address", "Adres"}, {"vat", "Vergi no"}})
            if (contact.get(field[0]) != null && !contact.get(field[0]).toString().isEmpty()) fields.add(of("label", field[1], "value", contact.get(field[0])));
        return of("partner_workspace", true, "name", contact.get("name"), "editable_card", true,
                "partner_roles", List.of("supplier".equals(contact.get("kind")) ? "Tedarikçi" : "Müşteri"),
                "financial_summary", of("receivable", position[0], "payable", position[1], "net", position[2]), "financial_digits", 2, "financial_currency", "₺",
                "channels", of("phone", contact.getOrDefault("phone", ""), "email", contact.getOrDefault("email", ""), "website", contact.getOrDefault("website", "")),
                "phone_code", number(find(maps(call.workspace, "companies"), "id", contact.get("company")).get("country")), "shared_card", false, "fields", fields, "money_available", true, "ledger_available", true,
                "adjust_available", Boolean.TRUE.equals(userManager(call)), "messages", maps(contact, "messages"));
    }

    private static Object userManager(Call call) {
        try { return call.user().get("manager"); } catch (ManagerServer.Expired e) { return false; }
    }

    private static boolean inTab(String[] tab, Map<String, Object> record) {
        if (tab[3].isEmpty()) return true;
        return List.of(tab[3].split(",")).contains(String.valueOf(record.get(tab[2].equals("invoices") ? "kind" : "state")));
    }

    private static List<Map<String, Object>> tabRecords(Call call, String[] tab, long partner, LocalDate[] period) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> record : Records.inCompany(call, tab[2], call.company())) {
            if (number(record.get("partner")) != partner || !inTab(tab, record) || "archived".equals(record.get("state"))) continue;
            LocalDate date = LocalDate.parse(String.valueOf(record.get("date")));
            if (!date.isBefore(period[0]) && !date.isAfter(period[1])) out.add(record);
        }
        out.sort(Comparator.comparing((Map<String, Object> r) -> String.valueOf(r.get("date"))).reversed());
        return out;
    }

    private static Map<String, Object> workspace(Call call) throws Exception {
        Map<String, Object> partner = Records.get(call, "contacts", call.integer("record_id"));
        LocalDate[] period = call.period();
        List<Map<String, Object>> groups = new ArrayList<>(), items = new ArrayList<>();
        boolean more = false;
        for (String[] tab : TABS) {
            List<Map<String, Object>> records = tabRecords(call, tab, number(partner.get("id")), period);
            double sum = 0;
            for (Map<String, Object> record : records) sum += Records.amount(record);
            groups.add(of("tab", tab[0], "label", tab[1], "count", records.size(), "amounts", List.of(of("value", sum, "digits", 2, "currency", "₺"))));
            if (!tab[0].equals(call.str("tab"))) continue;
            int offset = (int) call.integer("offset");
            for (int i = offset; i < Math.min(records.size(), offset + Lists.PAGE); i++)
                items.add(of("key", tab[2], "id", records.get(i).get("id"), "name", records.get(i).get("name"), "status", Records.status(tab[2], records.get(i)),
                        "amount", Records.amount(records.get(i)), "digits", 2, "currency", "₺"));
            more = records.size() > offset + Lists.PAGE;
        }
        return of("id", partner.get("id"), "name", partner.get("name"), "company", Call.find(maps(call.workspace, "companies"), "id", call.company()).get("name"),
                "date_from", period[0].toString(), "date_to", period[1].toString(), "groups", groups,
                "create", creates(call),
                "ledger_available", true, "items", items, "has_more", more, "notes", "Tutarlar vergi hariç belge toplamlarıdır; dönem belge tarihine göre seçilir.");
    }

    /** The create buttons of the sections the user may create in. */
    private static List<Map<String, Object>> creates(Call call) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>(), sections = SignIn.sections(call);
        for (String[] create : new String[][] {{"sales", "Teklif", "sales"}, {"invoices", "Satış faturası", "invoices"}, {"purchase", "Satın alma", "purchase"}, {"bills", "Alış faturası", "invoices"}}) {
            Map<String, Object> section = find(sections, "key", create[2]);
            if (section != null && Boolean.TRUE.equals(section.get("can_create"))) out.add(of("key", create[0], "label", create[1]));
        }
        return out;
    }

    /** The workspace's summary as CSV (semicolon separated, as spreadsheets here read it). */
    private static Map<String, Object> export(Call call) throws Exception {
        Map<String, Object> partner = Records.get(call, "contacts", call.integer("record_id"));
        LocalDate[] period = call.period();
        StringBuilder csv = new StringBuilder("Cari;Bölüm;Kayıt sayısı;Tutar\n");
        for (String[] tab : TABS) {
            List<Map<String, Object>> records = tabRecords(call, tab, number(partner.get("id")), period);
            double sum = 0;
            for (Map<String, Object> record : records) sum += Records.amount(record);
            csv.append(partner.get("name")).append(';').append(tab[1]).append(';').append(records.size()).append(';').append(String.format(java.util.Locale.ROOT, "%.2f", sum)).append('\n');
        }
        return of("csv", csv.toString(), "filename", "Cari-" + partner.get("name") + "-" + period[0] + "-" + period[1] + ".csv");
    }

    private static Map<String, Object> message(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> partner = Records.get(call, "contacts", call.integer("record_id"));
            boolean external = Boolean.TRUE.equals(call.params.get("external"));
            String text = call.str("text").trim();
            if (text.isEmpty() || text.length() > 4000) throw ManagerServer.userError("Mesaj 1–4000 karakter olmalı.");
            if (external && call.str("recipient").trim().isEmpty()) throw ManagerServer.userError("Kişinin e-posta adresi yok; mesaj yalnız iç not olarak kaydedilebilir.");
            maps(partner, "messages").add(of("author", call.user().get("name"), "internal", !external, "text", text,
                    "date", Call.utcNow(), "recipient", external ? call.str("recipient") : ""));
            Records.touch(partner);
            return of("record", record(call, partner));
        });
    }

    private static String[] kind(Call call) throws ManagerServer.Fail {
        for (String[] kind : KINDS) if (kind[0].equals(call.str("kind"))) return kind;
        throw ManagerServer.userError("Bilinmeyen işlem türü.");
    }

    private static Map<String, Object> moneyForm(Call call) throws Exception {
        Map<String, Object> partner = Records.get(call, "contacts", call.integer("record_id"));
        String[] kind = kind(call);
        boolean adjustment = kind[3].equals("debit") || kind[3].equals("credit");
        List<Map<String, Object>> journals = adjustment ? List.of(of("id", 9, "name", "Cari düzeltme fişleri", "methods", List.of())) : maps(call.workspace, "journals");
        Map<String, Object> journal = call.integer("journal_id") == 0 ? journals.get(journals.size() > 1 ? 1 : 0) : find(journals, "id", call.integer("journal_id"));
        if (journal == null) throw ManagerServer.userError("Günlük bulunamadı.");
        List<Map<String, Object>> methods = maps(journal, "methods"), shown = new ArrayList<>();
        for (Map<String, Object> each : journals) shown.add(each.containsKey("last4") ? of("id", each.get("id"), "name", each.get("name"), "last4", each.get("last4")) : of("id", each.get("id"), "name", each.get("name")));
        double[] position = position(movements(call, call.company(), number(partner.get("id"))));
        return of("title", kind[1], "name", partner.get("name"), "kind", kind[0], "journal_id", journal.get("id"), "journals", shown,
                "date", call.str("date").isEmpty() ? LocalDate.now().toString() : call.str("date"), "currency", "₺", "currency_id", 1, "adjustment", adjustment,
                "methods", methods, "method_id", methods.isEmpty() ? 0 : number(methods.get(0).get("id")),
                "banks", kind[3].equals("outbound") ? maps(partner, "banks") : List.of(), "bank_id", 0,
                "notice", "Güncel durum: alacağımız " + Records.money(position[0]) + ", borcumuz " + Records.money(position[1]), "updated", String.valueOf(number(partner.get("updated"))));
    }

    private static Map<String, Object> moneyOptions(Call call) throws Exception {
        kind(call);
        List<Map<String, Object>> items = new ArrayList<>();
        int found = 0, offset = (int) call.integer("offset");
        for (Map<String, Object> account : maps(call.workspace, "accounts"))
            if (Records.lower(account.get("name")).contains(Records.lower(call.str("query").trim())) && found++ >= offset && items.size() < Lists.PAGE) items.add(account);
        return of("items", items, "has_more", found > offset + items.size());
    }

    /** A payment (applied to the partner's open invoices, oldest first) or an adjustment entry. */
    private static Map<String, Object> moneySave(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> partner = Records.get(call, "contacts", call.integer("record_id"));
            Actions.fresh(partner, call.str("updated"));
            String[] kind = kind(call);
            double amount = ((Number) call.params.get("amount")).doubleValue();
            if (amount <= 0) throw ManagerServer.userError("Tutar sıfırdan büyük olmalı.");
            long id = Records.nextId(call), company = call.company();
            String memo = call.str("memo").trim();
            if (kind[3].equals("debit") || kind[3].equals("credit")) {
                if (find(maps(call.workspace, "accounts"), "id", call.integer("counterpart_id")) == null) throw ManagerServer.userError("Karşı hesap seçin.");
                Records.add(call.workspace, "entries", of("id", id, "company", company, "name", String.format("DÜZ/2026/%04d", id), "partner", partner.get("id"), "side", kind[2],
                        "direction", kind[3], "amount", amount, "date", call.str("date"), "state", "posted", "memo", memo.isEmpty() ? kind[1] : memo, "counterpart", call.integer("counterpart_id")));
            } else {
                Map<String, Object> journal = find(maps(call.workspace, "journals"), "id", call.integer("journal_id"));
                if (journal == null || find(maps(journal, "methods"), "id", call.integer("method_id")) == null) throw ManagerServer.userError("Bu günlükte bu ödeme yöntemi yok.");
                boolean in = kind[3].equals("inbound");
                Records.add(call.workspace, "payments", of("id", id, "company", company, "name", String.format(in ? "TAH/2026/%04d" : "ÖDE/2026/%04d", id), "partner", partner.get("id"),
                        "direction", kind[3], "side", kind[2], "amount", amount, "date", call.str("date"), "journal", journal.get("name"), "memo", memo));
                String settles = kind[0].equals("customer_receive") ? "out_invoice" : kind[0].equals("supplier_pay") ? "in_invoice" : "";
                double left = amount;
                for (Map<String, Object> invoice : Records.inCompany(call, "invoices", company)) {
                    if (left <= 0 || !settles.equals(invoice.get("kind")) || number(invoice.get("partner")) != number(partner.get("id"))) continue;
                    double part = Math.min(left, Records.residual(invoice));
                    if (part <= 0) continue;
                    invoice.put("paid", ((Number) invoice.getOrDefault("paid", 0)).doubleValue() + part);
                    Records.touch(invoice);
                    left -= part;
                }
            }
            Records.touch(partner);
            return of("key", "contacts", "record_id", partner.get("id"), "record", record(call, partner));
        });
    }

    /** The statement of one partner (or all): the current position, and the period's movements with running balances. */
    static Map<String, Object> statement(Call call, long partner) throws Exception {
        LocalDate[] period = call.period();
        List<Map<String, Object>> all = movements(call, call.company(), partner), shown = new ArrayList<>();
        double[] current = position(all);
        double opening = 0, debit = 0, credit = 0;
        for (Map<String, Object> m : all) {
            LocalDate date = LocalDate.parse(String.valueOf(m.get("date")));
            double signed = (Double) m.get("debit") - (Double) m.get("credit");
            if (date.isBefore(period[0])) { opening += signed; continue; }
            if (date.isAfter(period[1])) continue;
            debit += (Double) m.get("debit");
            credit += (Double) m.get("credit");
            m.put("balance", opening + debit - credit);
            shown.add(m);
        }
        return of("partner_id", partner, "partner", partner > 0 ? Records.name(call, "contacts", partner) : "Tüm cariler", "date_from", period[0].toString(), "date_to", period[1].toString(),
                "currency", "₺", "digits", 2, "current", of("receivable", current[0], "payable", current[1], "net", current[2],
                        "position", Math.abs(current[2]) < 0.005 ? "balanced" : current[2] > 0 ? "receivable" : "payable"),
                "notes", List.of("Muhasebeleşmiş faturalar, tahsilat/ödemeler ve cari düzeltmeler dahildir.", "Taslak belgeler bakiyeye girmez."),
                "opening", opening, "period", of("debit", debit, "credit", credit), "closing", opening + debit - credit, "items", shown,
                "has_more", false, "as_of", Call.utcNow());
    }

    private static Map<String, Object> ledger(Call call) throws Exception {
        long partner = call.integer("partner_id");
        if (partner > 0) Records.get(call, "contacts", partner);
        Map<String, Object> statement = statement(call, partner);
        List<?> items = (List<?>) statement.get("items");
        int offset = (int) call.integer("offset");
        statement.put("items", new ArrayList<>(items.subList(Math.min(offset, items.size()), Math.min(items.size(), offset + Lists.PAGE))));
        statement.put("has_more", items.size() > offset + Lists.PAGE);
        return statement;
    }
}
