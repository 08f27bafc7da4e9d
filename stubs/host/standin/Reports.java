/* Part of the stand-in server: period reports with the previous period beside them, and the web shop (sites and web orders). */
package standin;

import static standin.Call.find;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Reports {
    /** Report cards: id, group, title, section, scope (period: by record date; current: as it stands), basis. */
    private static final String[][] CARDS = {
            {"sales_confirmed", "Satış", "Onaylı siparişler", "sales", "period", "Sipariş tarihine göre, vergi hariç"},
            {"sales_open", "Satış", "Bekleyen teklifler", "sales", "current", "Gönderilmiş ve taslak teklifler"},
            {"invoices_issued", "Fatura ve tahsilat", "Kesilen satış faturaları", "invoices", "period", "Fatura tarihine göre"},
            {"invoices_overdue", "Fatura ve tahsilat", "Vadesi geçen alacaklar", "invoices", "current", "Kalan tutarlar"},
            {"payments_in", "Fatura ve tahsilat", "Tahsilatlar", "payments", "period", "Ödeme tarihine göre"},
            {"products_out", "Stok ve kargo", "Stokta kalmayan ürünler", "products", "current", "Eldeki miktar sıfır veya altı"},
            {"kargo_sent", "Stok ve kargo", "Gönderilen kargolar", "kargo", "period", "Kargo tarihine göre"}};
    private static final String[] KINDS = {"all", "quotes", "confirmed", "cancelled", "abandoned", "awaiting", "delivered"};

    private Reports() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("reports", Reports::reports);
        routes.put("ecommerce", Reports::ecommerce);
        routes.put("website_index", Reports::websites);
        routes.put("website_form", call -> websiteForm(call, website(call)));
        routes.put("website_save", Reports::websiteSave);
        routes.put("web_order_form", Reports::webOrderForm);
        routes.put("web_order_save", Reports::webOrderSave);
    }

    private static boolean within(Map<String, Object> record, LocalDate from, LocalDate to) {
        LocalDate date = LocalDate.parse(String.valueOf(record.get("date")));
        return !date.isBefore(from) && !date.isAfter(to);
    }

    /** Whether a record counts toward a card: its rule, and for period cards its date. */
    static boolean counts(String cardId, Map<String, Object> record, LocalDate from, LocalDate to) {
        for (String[] card : CARDS) {
            if (!card[0].equals(cardId)) continue;
            if (card[4].equals("period") && !within(record, from, to)) return false;
            Object state = record.get("state");
            switch (cardId) {
                case "sales_confirmed": return List.of("sale", "done").contains(state);
                case "invoices_issued": return "posted".equals(state) && "out_invoice".equals(record.get("kind"));
                case "payments_in": return "inbound".equals(record.get("direction"));
                case "kargo_sent": return List.of("sent", "shipped", "delivered").contains(state);
                default: return Records.pending(card[3], record);
            }
        }
        return false;
    }

    private static Map<String, Object> figures(Call call, String[] card, LocalDate from, LocalDate to) throws Exception {
        int count = 0;
        double sum = 0;
        for (Map<String, Object> record : Records.inCompany(call, card[3], call.company()))
            if (counts(card[0], record, from, to)) { count++; sum += card[0].equals("invoices_overdue") ? Records.residual(record) : Records.amount(record); }
        List<Map<String, Object>> amounts = card[3].equals("products") ? List.of() : List.of(of("value", sum, "digits", 2, "currency", "₺", "currency_id", 1));
        return of("count", count, "amounts", amounts);
    }

    private static Map<String, Object> reports(Call call) throws Exception {
        LocalDate[] period = call.period();
        long days = ChronoUnit.DAYS.between(period[0], period[1]) + 1;
        LocalDate previousTo = period[0].minusDays(1), previousFrom = previousTo.minusDays(days - 1);
        List<Map<String, Object>> cards = new ArrayList<>(), sections = SignIn.sections(call);
        for (String[] card : CARDS) {
            if (Call.find(sections, "key", card[3]) == null) continue;
            Map<String, Object> shown = of("id", card[0], "group", card[1], "title", card[2], "section", card[3], "scope", card[4], "basis", card[5]);
            shown.putAll(figures(call, card, period[0], period[1]));
            if (card[4].equals("period")) shown.put("previous", figures(call, card, previousFrom, previousTo));
            cards.add(shown);
        }
        return of("date_from", period[0].toString(), "date_to", period[1].toString(), "previous_from", previousFrom.toString(), "previous_to", previousTo.toString(),
                "timezone", "Europe/Istanbul", "notes", List.of("Dönem kartları belge tarihine, anlık kartlar kayıtların bugünkü durumuna göre sayılır.", "Tutarlar vergi hariçtir."),
                "as_of", Call.utcNow(), "ledger_available", true, "cards", cards);
    }

    private static boolean kind(String kind, Map<String, Object> order) {
        Object state = order.get("state");
        boolean abandoned = Boolean.TRUE.equals(order.get("abandoned")), confirmed = List.of("sale", "done").contains(state);
        switch (kind) {
            case "quotes": return List.of("draft", "sent").contains(state) && !abandoned;
            case "confirmed": return confirmed;
            case "cancelled": return "cancel".equals(state);
            case "abandoned": return abandoned;
            case "awaiting": return confirmed && !"done".equals(order.get("payment_state"));
            case "delivered": return "full".equals(order.get("delivery"));
            default: return true;
        }
    }

    private static Map<String, Object> ecommerce(Call call) throws Exception {
        LocalDate[] period = call.period();
        long company = call.company(), site = call.integer("website_id");
        List<Map<String, Object>> orders = new ArrayList<>();
        for (Map<String, Object> order : Records.inCompany(call, "sales", company))
            if (order.get("website") != null && (site == 0 || number(order.get("website")) == site) && within(order, period[0], period[1])
                    && Records.matches(call, "sales", order, call.str("query"))) orders.add(order);
        orders.sort((a, b) -> String.valueOf(b.get("date")).compareTo(String.valueOf(a.get("date"))));
        Map<String, Object> counts = new LinkedHashMap<>();
        for (String kind : KINDS) {
            int count = 0;
            for (Map<String, Object> order : orders) if (kind(kind, order)) count++;
            counts.put(kind, count);
        }
        double confirmed = 0;
        List<Map<String, Object>> chosen = new ArrayList<>(), items = new ArrayList<>();
        for (Map<String, Object> order : orders) {
            if (kind("confirmed", order)) confirmed += Records.amount(order);
            if (kind(call.str("kind").isEmpty() ? "all" : call.str("kind"), order)) chosen.add(order);
        }
        int offset = (int) call.integer("offset");
        for (int i = offset; i < Math.min(chosen.size(), offset + Lists.PAGE); i++) {
            Map<String, Object> order = chosen.get(i);
            items.add(of("id", order.get("id"), "name", order.get("name"), "status", Records.status("sales", order), "partner", Records.name(call, "contacts", order.get("partner")),
                    "website", find(maps(call.workspace, "websites"), "id", order.get("website")).get("name"), "date", order.get("date") + " 09:00:00", "amount", Records.amount(order),
                    "currency_digits", 2, "currency", "₺", "delivery_status", order.get("delivery"), "invoice_status", order.get("invoice_status"), "payment_visible", true,
                    "payment_operation", "", "payment_state", order.get("payment_state")));
        }
        List<Map<String, Object>> sites = new ArrayList<>();
        for (Map<String, Object> website : maps(call.workspace, "websites")) if (number(website.get("company")) == company) sites.add(of("id", website.get("id"), "name", website.get("name")));
        return of("date_from", period[0].toString(), "date_to", period[1].toString(), "websites", sites, "website_editable", Boolean.TRUE.equals(call.user().get("manager")),
                "counts", counts, "sales_amounts", List.of(of("value", confirmed, "digits", 2, "currency", "₺")), "items", items, "has_more", chosen.size() > offset + Lists.PAGE,
                "notes", "Web siparişleri sipariş tarihine göre listelenir; tutarlar vergi hariçtir.");
    }

    private static Map<String, Object> websites(Call call) throws Exception {
        List<Object> companies = Call.list(call.user(), "companies");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> website : maps(call.workspace, "websites"))
            if (companies.contains(website.get("company")) && Records.lower(website.get("name") + " " + website.get("domain")).contains(Records.lower(call.str("query").trim())))
                items.add(of("id", website.get("id"), "name", website.get("name"), "company", find(maps(call.workspace, "companies"), "id", website.get("company")).get("name"),
                        "domain", website.get("domain"), "company_id", website.get("company")));
        int offset = (int) Math.min(call.integer("offset"), items.size());
        return of("items", items.subList(offset, Math.min(items.size(), offset + Lists.PAGE)), "has_more", items.size() > offset + Lists.PAGE);
    }

    private static Map<String, Object> website(Call call) throws Exception {
        Map<String, Object> website = find(maps(call.workspace, "websites"), "id", call.integer("record_id"));
        if (website == null || number(website.get("company")) != call.company()) throw ManagerServer.userError("Web sitesi bu şirkete ait değil.");
        return website;
    }

    /** A card of plain fields: name, type, label, required; values from the record. */
    private static Map<String, Object> card(String[][] fields, Map<String, Object> record) {
        Map<String, Object> values = new LinkedHashMap<>();
        List<Map<String, Object>> schema = new ArrayList<>();
        for (String[] field : fields) {
            schema.add(of("name", field[0], "type", field[1], "label", field[2], "group", "basic", "required", field[3].equals("1"), "readonly", false));
            Object value = record.get(field[0]);
            values.put(field[0], field[1].equals("boolean") ? Boolean.TRUE.equals(value) : value == null ? "" : value);
        }
        return of("values", values, "schema", schema, "labels", of(), "updated", String.valueOf(number(record.get("updated"))), "image_writable", false, "currency", "₺");
    }

    private static final String[][] WEBSITE = {{"name", "char", "Site adı", "1"}, {"domain", "char", "Alan adı", ""}, {"email", "char", "İletişim e-postası", ""}, {"published", "boolean", "Yayında", ""}};
    private static final String[][] WEB_ORDER = {{"client_ref", "char", "Müşteri referansı", ""}, {"commitment_date", "date", "Söz verilen teslim tarihi", ""}, {"delivery_note", "text", "Teslimat notu", ""}};

    private static Map<String, Object> websiteForm(Call call, Map<String, Object> website) { return card(WEBSITE, website); }

    /** Writes a plain card's sent values into the record; a required field left empty is refused. */
    private static void apply(String[][] fields, Map<String, Object> record, Call call) throws ManagerServer.Fail {
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) call.params.getOrDefault("values", of());
        for (String[] field : fields) {
            if (!values.containsKey(field[0])) continue;
            if (field[3].equals("1") && String.valueOf(values.get(field[0])).trim().isEmpty()) throw ManagerServer.userError(field[2] + " zorunludur.");
            record.put(field[0], values.get(field[0]) instanceof String ? ((String) values.get(field[0])).trim() : values.get(field[0]));
        }
        Records.touch(record);
    }

    private static Map<String, Object> websiteSave(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> website = website(call);
            Actions.fresh(website, call.str("updated"));
            apply(WEBSITE, website, call);
            return of("record", of("id", website.get("id"), "name", website.get("name")), "record_id", website.get("id"));
        });
    }

    private static Map<String, Object> webOrderForm(Call call) throws Exception {
        Map<String, Object> order = Records.get(call, "sales", call.integer("record_id"));
        Map<String, Object> form = card(WEB_ORDER, order);
        form.put("name", order.get("name") + " · web siparişi");
        return form;
    }

    private static Map<String, Object> webOrderSave(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> order = Records.get(call, "sales", call.integer("record_id"));
            Actions.fresh(order, call.str("updated"));
            apply(WEB_ORDER, order, call);
            return of("record", Records.detail(call, "sales", order), "record_id", order.get("id"));
        });
    }

    /** What a web order's detail adds: its web status, links to its shipment and invoices, and the info card. */
    static void webOrder(Call call, Map<String, Object> order, Map<String, Object> item) {
        if (order.get("website") == null) return;
        item.put("web_order", of("delivery_status", order.get("delivery"), "invoice_status", order.get("invoice_status"),
                "website", find(maps(call.workspace, "websites"), "id", order.get("website")).get("name"), "payment_visible", true, "payment_operation", "", "payment_state", order.get("payment_state")));
        List<Map<String, Object>> links = new ArrayList<>();
        for (String section : new String[] {"stock", "invoices"})
            for (Map<String, Object> linked : Records.every(call.workspace, section))
                if (String.valueOf(order.get("name")).equals(linked.get("origin"))) links.add(of("key", section, "id", linked.get("id"), "name", linked.get("name")));
        item.put("web_links", links);
        item.put("web_info_editable", true);
        if (order.get("client_ref") != null) Call.maps(item, "fields").add(of("label", "Müşteri referansı", "value", order.get("client_ref")));
    }
}
