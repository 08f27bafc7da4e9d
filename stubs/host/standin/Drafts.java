/* Part of the stand-in server: new plain and commercial drafts, order lines, payments on invoices. */
package standin;

import static standin.Call.find;
import static standin.Call.list;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Drafts {
    private Drafts() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("draft", call -> call.once(() -> create(call, call.str("key"), "")));
        routes.put("partner_invoice", call -> call.once(() -> create(call, "invoices", call.str("invoice_kind"))));
        routes.put("order_form", Drafts::orderForm);
        routes.put("order_save", Drafts::orderSave);
        routes.put("payment_form", Drafts::paymentForm);
        routes.put("payment_save", Drafts::paymentSave);
    }

    /** A draft record: a quote, purchase order or invoice with its lines priced from the products, or a titled opportunity or task. */
    private static Map<String, Object> create(Call call, String key, String invoiceKind) throws Exception {
        long company = call.company(), id = Records.nextId(call);
        boolean commercial = List.of("sales", "purchase", "invoices").contains(key);
        Map<String, Object> record = of("id", id, "company", company, "state", commercial ? "draft" : "open", "date", LocalDate.now().toString());
        if (commercial) {
            if (find(Records.inCompany(call, "contacts", company), "id", call.integer("partner_id")) == null) throw ManagerServer.userError("Geçerli bir kişi seçin.");
            List<Map<String, Object>> lines = new ArrayList<>();
            for (Map<String, Object> line : maps(call.params, "lines")) {
                Map<String, Object> product = find(Records.inCompany(call, "products", company), "id", line.get("product_id"));
                double quantity = ((Number) line.get("quantity")).doubleValue();
                if (product == null || quantity <= 0) throw ManagerServer.userError("Ürün satırlarını kontrol edin.");
                boolean buying = key.equals("purchase") || invoiceKind.equals("in_invoice");
                lines.add(of("id", id * 100 + lines.size() + 1, "product", product.get("id"), "quantity", quantity, "price", product.get(buying ? "cost" : "price")));
            }
            if (lines.isEmpty()) throw ManagerServer.userError("En az bir ürün satırı ekleyin.");
            record.put("partner", call.integer("partner_id"));
            record.put("lines", lines);
            record.put("name", key.equals("sales") ? String.format("S%05d", id) : key.equals("purchase") ? String.format("P%05d", id)
                    : (invoiceKind.equals("in_invoice") ? "ALIŞ/TASLAK/" : "FAT/TASLAK/") + id);
            if (key.equals("invoices")) { record.put("kind", invoiceKind.equals("in_invoice") ? "in_invoice" : "out_invoice"); record.put("paid", 0); record.put("due", LocalDate.now().plusDays(30).toString()); }
        } else {
            if (call.str("name").trim().isEmpty()) throw ManagerServer.userError("Bir başlık girin.");
            record.put("name", call.str("name").trim());
            if (call.integer("partner_id") > 0) record.put("partner", call.integer("partner_id"));
            if (key.equals("project_tasks")) {
                if (find(Records.inCompany(call, "projects", company), "id", call.integer("project_id")) == null) throw ManagerServer.userError("Bir proje seçin.");
                record.put("project", call.integer("project_id"));
                record.put("origin", Records.name(call, "projects", call.integer("project_id")));
            }
        }
        Records.add(call.workspace, key, record);
        return of("key", key, "record_id", id, "record", Records.detail(call, key, record));
    }

    private static Map<String, Object> orderForm(Call call) throws Exception {
        Map<String, Object> order = Records.get(call, call.str("key"), call.integer("record_id"));
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Map<String, Object> line : maps(order, "lines")) {
            Map<String, Object> product = find(Records.every(call.workspace, "products"), "id", line.get("product"));
            List<String> taxes = new ArrayList<>();
            for (Object tax : product == null ? List.of() : Call.list(product, "taxes")) taxes.add(String.valueOf(find(Cards.catalog(call, "taxes"), "id", tax).get("name")));
            lines.add(of("id", line.get("id"), "name", product == null ? "" : String.valueOf(product.get("name")), "unit", Records.unit(call, product), "quantity", ((Number) line.get("quantity")).doubleValue(),
                    "price", ((Number) line.get("price")).doubleValue(), "discount", ((Number) line.getOrDefault("discount", 0)).doubleValue(), "taxes", String.join(", ", taxes)));
        }
        return of("lines", lines, "name", order.get("name"), "partner", Records.name(call, "contacts", order.get("partner")), "currency", "₺",
                "updated", String.valueOf(number(order.get("updated"))));
    }

    /** Applies the edited lines: removed, changed (only what was sent) and new ones at the product's price. */
    private static Map<String, Object> orderSave(Call call) throws Exception {
        return call.once(() -> {
            String key = call.str("key");
            Map<String, Object> order = Records.get(call, key, call.integer("record_id"));
            Actions.fresh(order, call.str("updated"));
            if (!List.of("draft", "sent").contains(order.get("state"))) throw ManagerServer.userError("Onaylanmış siparişin satırları buradan değiştirilemez.");
            List<Map<String, Object>> lines = maps(order, "lines");
            List<Map<String, Object>> kept = new ArrayList<>(lines);
            for (Map<String, Object> change : maps(call.params, "lines")) {
                Map<String, Object> line = number(change.get("id")) == 0 ? null : find(lines, "id", change.get("id"));
                if (Boolean.TRUE.equals(change.get("remove"))) { kept.remove(line); continue; }
                if (line == null) {
                    Map<String, Object> product = find(Records.inCompany(call, "products", call.company()), "id", change.get("product_id"));
                    if (product == null) throw ManagerServer.userError("Ürün bulunamadı.");
                    line = of("id", number(order.get("id")) * 100 + 50 + kept.size(), "product", product.get("id"), "quantity", 1.0, "price", product.get(key.equals("purchase") ? "cost" : "price"));
                    kept.add(line);
                }
                for (String field : new String[] {"quantity", "price", "discount"})
                    if (change.get(field) instanceof Number) line.put(field, ((Number) change.get(field)).doubleValue());
                if (((Number) line.get("quantity")).doubleValue() <= 0) throw ManagerServer.userError("Miktar sıfırdan büyük olmalı.");
            }
            if (kept.isEmpty()) throw ManagerServer.userError("Siparişte en az bir satır kalmalı.");
            lines.clear();
            lines.addAll(kept);
            Records.touch(order);
            return of("record", Records.detail(call, key, order));
        });
    }

    private static Map<String, Object> paymentForm(Call call) throws Exception {
        Map<String, Object> invoice = Records.get(call, "invoices", call.integer("record_id"));
        List<Map<String, Object>> journals = maps(call.workspace, "journals");
        Map<String, Object> journal = call.integer("journal_id") == 0 ? journals.get(1) : find(journals, "id", call.integer("journal_id"));
        if (journal == null) throw ManagerServer.userError("Günlük bulunamadı.");
        List<Map<String, Object>> methods = maps(journal, "methods"), shown = new ArrayList<>();
        for (Map<String, Object> each : journals) shown.add(each.containsKey("last4") ? of("id", each.get("id"), "name", each.get("name"), "last4", each.get("last4")) : of("id", each.get("id"), "name", each.get("name")));
        String date = call.str("payment_date").isEmpty() ? LocalDate.now().toString() : call.str("payment_date");
        boolean outgoing = "in_invoice".equals(invoice.get("kind"));
        return of("amount", String.format(java.util.Locale.ROOT, "%.2f", Records.residual(invoice)), "method_id", methods.isEmpty() ? 0 : number(methods.get(0).get("id")), "bank_id", 0,
                "name", invoice.get("name"), "partner", Records.name(call, "contacts", invoice.get("partner")),
                "notice", (outgoing ? "Tedarikçiye ödenecek kalan: " : "Müşteriden alınacak kalan: ") + Records.money(Records.residual(invoice)),
                "journals", shown, "journal_id", journal.get("id"), "date", date, "currency", "₺", "currency_id", 1, "methods", methods,
                "banks", outgoing ? maps(find(Records.every(call.workspace, "contacts"), "id", invoice.get("partner")), "banks") : List.of(),
                "updated", String.valueOf(number(invoice.get("updated"))));
    }

    /** Records a payment received (or paid, on a vendor bill) against the invoice. */
    private static Map<String, Object> paymentSave(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> invoice = Records.get(call, "invoices", call.integer("record_id"));
            Actions.fresh(invoice, call.str("updated"));
            double amount = ((Number) call.params.get("amount")).doubleValue();
            if (amount > Records.residual(invoice) + 0.005) throw ManagerServer.userError("Tutar kalan borçtan (" + Records.money(Records.residual(invoice)) + ") büyük olamaz.");
            Map<String, Object> journal = find(maps(call.workspace, "journals"), "id", call.integer("journal_id"));
            if (journal == null || find(maps(journal, "methods"), "id", call.integer("method_id")) == null) throw ManagerServer.userError("Bu günlükte bu ödeme yöntemi yok.");
            boolean outgoing = "in_invoice".equals(invoice.get("kind"));
            long id = Records.nextId(call);
            Records.add(call.workspace, "payments", of("id", id, "company", invoice.get("company"), "name", String.format(outgoing ? "ÖDE/2026/%04d" : "TAH/2026/%04d", id),
                    "partner", invoice.get("partner"), "direction", outgoing ? "outbound" : "inbound", "side", outgoing ? "supplier" : "customer", "amount", amount, "date", call.str("payment_date"), "journal", journal.get("name"), "origin", invoice.get("name")));
            invoice.put("paid", ((Number) invoice.getOrDefault("paid", 0)).doubleValue() + amount);
            Records.touch(invoice);
            return of("record", Records.detail(call, "invoices", invoice));
        });
    }
}
