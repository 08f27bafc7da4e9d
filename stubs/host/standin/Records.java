/* Part of the stand-in server: the business records of a workspace, by section and company, and how a list row and a detail show them. */
package standin;

import static standin.Call.find;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Records {
    static final Locale TR = new Locale("tr", "TR");

    private Records() { }

    @SuppressWarnings("unchecked")
    static Map<String, Object> sections(Map<String, Object> workspace) {
        return (Map<String, Object>) workspace.computeIfAbsent("records", k -> new LinkedHashMap<>());
    }

    /** Every record of the section, of all companies. */
    static List<Map<String, Object>> every(Map<String, Object> workspace, String section) { return maps(sections(workspace), section); }

    /** The section's records that belong to the company. */
    static List<Map<String, Object>> inCompany(Call call, String section, long company) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> record : every(call.workspace, section))
            if (number(record.get("company")) == company) out.add(record);
        return out;
    }

    /** A record of the call's company, or a refusal when there is none. */
    static Map<String, Object> get(Call call, String section, long id) throws Exception {
        Map<String, Object> record = find(inCompany(call, section, call.company()), "id", id);
        if (record == null) throw ManagerServer.userError("Kayıt bulunamadı ya da silinmiş.");
        return record;
    }

    /** Seed dates (and activity times) are day offsets from today; they become ISO dates. */
    static void dated(Map<String, Object> workspace) {
        for (Map<String, Object> intake : maps(workspace, "intakes"))
            if (intake.get("date") instanceof Number) intake.put("date", LocalDate.now().plusDays(number(intake.get("date"))).toString());
        for (Map<String, Object> entry : maps(workspace, "activity"))
            if (entry.get("when") instanceof Number) entry.put("when", LocalDate.now().plusDays(number(entry.get("when"))) + " 10:00:00");
        for (Object records : sections(workspace).values())
            for (Object record : (List<?>) records) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) record;
                for (String key : new String[] {"date", "due"})
                    if (map.get(key) instanceof Number) map.put(key, LocalDate.now().plusDays(number(map.get(key))).toString());
                int line = 0;
                for (Map<String, Object> each : maps(map, "lines")) each.putIfAbsent("id", number(map.get("id")) * 100 + ++line);
                if (map.get("lines") instanceof List && ((List<?>) map.get("lines")).isEmpty()) map.remove("lines");
            }
    }

    static long nextId(Call call) {
        long max = 0;
        for (Object records : sections(call.workspace).values())
            for (Object record : (List<?>) records) max = Math.max(max, number(((Map<?, ?>) record).get("id")));
        return max + 1;
    }

    private static final java.util.concurrent.atomic.AtomicLong CHANGES = new java.util.concurrent.atomic.AtomicLong();

    /** Marks a record changed: its concurrency stamp moves on, and it becomes the last changed. */
    static void touch(Map<String, Object> record) { record.put("updated", String.valueOf(number(record.get("updated")) + 1)); record.put("changed", CHANGES.incrementAndGet()); }

    /** Adds a new record to the section, as changed now. */
    static void add(Map<String, Object> workspace, String section, Map<String, Object> record) { touch(record); every(workspace, section).add(record); }

    static String name(Call call, String section, Object id) {
        Map<String, Object> record = id == null ? null : find(every(call.workspace, section), "id", id);
        return record == null ? "" : String.valueOf(record.get("name"));
    }

    /** "District / Province", leaving out whichever part is missing. */
    static String place(Object district, Map<String, Object> state) {
        return String.join(" / ", List.of(String.valueOf(district == null ? "" : district), state == null ? "" : String.valueOf(state.get("name")))).replaceAll("^ / | / $", "");
    }

    static String shown(String isoDate) {
        return isoDate == null || isoDate.isEmpty() ? "" : LocalDate.parse(isoDate).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    static String money(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(TR);
        format.setMaximumFractionDigits(0);
        return format.format(value + 0.0) + " ₺";
    }

    /** Days from the date to today (positive when the date is past). */
    static long daysSince(String isoDate) { return java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(isoDate), LocalDate.now()); }

    static double amount(Map<String, Object> record) {
        if (record.get("lines") instanceof List && !((List<?>) record.get("lines")).isEmpty()) {
            double sum = 0;
            for (Map<String, Object> line : maps(record, "lines")) sum += lineTotal(line);
            return sum;
        }
        if (record.containsKey("cod")) return ((Number) record.get("cod")).doubleValue();
        return record.get("amount") instanceof Number ? ((Number) record.get("amount")).doubleValue() : 0;
    }

    /** Quantity × price, less the line's discount (percent). */
    static double lineTotal(Map<String, Object> line) {
        return ((Number) line.get("quantity")).doubleValue() * ((Number) line.get("price")).doubleValue() * (1 - ((Number) line.getOrDefault("discount", 0)).doubleValue() / 100);
    }

    /** The product's unit of measure, else the catalog's. */
    @SuppressWarnings("unchecked")
    static String unit(Call call, Map<String, Object> product) {
        Object catalog = ((Map<String, Object>) call.workspace.getOrDefault("catalog", Map.of())).getOrDefault("uom", "");
        return String.valueOf(product == null ? catalog : product.getOrDefault("uom", catalog));
    }

    static double stock(Map<String, Object> product) { return ((Number) product.getOrDefault("qty", 0)).doubleValue(); }

    static double residual(Map<String, Object> invoice) {
        return "posted".equals(invoice.get("state")) ? amount(invoice) - ((Number) invoice.getOrDefault("paid", 0)).doubleValue() : 0;
    }

    static boolean overdue(Map<String, Object> invoice) {
        return residual(invoice) > 0.005 && invoice.get("due") != null && LocalDate.parse((String) invoice.get("due")).isBefore(LocalDate.now());
    }

    static String status(String section, Map<String, Object> record) {
        String state = String.valueOf(record.get("state"));
        switch (section) {
            case "sales": return Map.of("draft", "Taslak teklif", "sent", "Teklif gönderildi", "sale", "Onaylı sipariş", "done", "Tamamlandı", "cancel", "İptal").getOrDefault(state, state);
            case "purchase": return Map.of("draft", "Taslak", "sent", "Gönderildi", "purchase", "Onaylı", "done", "Tamamlandı", "cancel", "İptal").getOrDefault(state, state);
            case "invoices":
                if (!"posted".equals(state)) return Map.of("draft", "Taslak", "cancel", "İptal").getOrDefault(state, state);
                if (residual(record) <= 0.005) return "Ödendi";
                return overdue(record) ? daysSince((String) record.get("due")) + " gün gecikti" : "Ödenmedi";
            case "stock": return Map.of("draft", "Taslak", "waiting", "Bekliyor", "assigned", "Hazır", "done", "Tamamlandı", "cancel", "İptal").getOrDefault(state, state);
            case "kargo": return Map.of("k_draft", "Gönderilmedi", "sent", "Kargoda", "shipped", "Transferde", "delivered", "Ulaştı", "error", "DHL hatası", "cancel", "İptal").getOrDefault(state, state);
            case "crm": return Map.of("open", "Açık", "won", "Kazanıldı", "lost", "Kaybedildi").getOrDefault(state, state);
            case "tasks": case "project_tasks": case "projects": return Map.of("open", "Yapılacak", "done", "Tamamlandı").getOrDefault(state, state);
            case "mp_orders": return Map.of("new", "İşlenecek", "done", "İşlendi", "cancel", "İptal").getOrDefault(state, state);
            case "payments": return "inbound".equals(record.get("direction")) ? "Tahsilat" : "Ödeme";
            case "products": return stock(record) > 0 ? "Stokta " + Stock.quantity(record.get("qty")) : "Stokta yok";
            case "inventory": return record.get("counted") != null ? "Sayıldı: " + Stock.quantity(record.get("counted")) : "Eldeki: " + Stock.quantity(record.get("quantity"));
            case "contacts": return "supplier".equals(record.get("kind")) ? "Tedarikçi" : "Müşteri";
            case "mp_channels": return String.valueOf(record.get("status"));
            default: return "";
        }
    }

    static String subtitle(Call call, String section, Map<String, Object> record) {
        switch (section) {
            case "contacts": return join(record.get("city"), record.get("phone"));
            case "products": return join(record.get("barcode"), money(((Number) record.get("price")).doubleValue()));
            case "inventory": return Stock.location(call, record.get("location"));
            case "mp_channels": return String.valueOf(record.get("market"));
            case "kargo": return join(name(call, "contacts", record.get("partner")), record.get("city"));
            default: return join(name(call, "contacts", record.get("partner")), shown((String) record.get("date")));
        }
    }

    private static String join(Object... parts) {
        StringBuilder out = new StringBuilder();
        for (Object part : parts)
            if (part != null && !part.toString().isEmpty()) out.append(out.length() > 0 ? " · " : "").append(part);
        return out.toString();
    }

    /** Work still going on, for the "open" filter. */
    static boolean open(String section, Map<String, Object> record) {
        Object state = record.get("state");
        switch (section) {
            case "sales": return List.of("draft", "sent", "sale").contains(state);
            case "purchase": return List.of("draft", "sent", "purchase").contains(state);
            case "invoices": return "draft".equals(state) || residual(record) > 0.005;
            case "stock": return List.of("draft", "waiting", "assigned").contains(state);
            case "crm": case "tasks": return "open".equals(state);
            default: return true;
        }
    }

    /** The pending work behind the section's home metric, for the "report" filter. */
    static boolean pending(String section, Map<String, Object> record) {
        Object state = record.get("state");
        switch (section) {
            case "sales": return List.of("draft", "sent").contains(state) && !Boolean.TRUE.equals(record.get("abandoned"));
            case "invoices": return "out_invoice".equals(record.get("kind")) && overdue(record);
            case "products": return stock(record) <= 0;
            case "inventory": return record.get("counted") != null;
            case "stock": return "assigned".equals(state) && "outgoing".equals(record.get("kind"));
            case "kargo": return "k_draft".equals(state);
            case "mp_orders": return "new".equals(state);
            default: return open(section, record);
        }
    }

    static Map<String, Object> item(Call call, String section, Map<String, Object> record) {
        boolean priced = !List.of("contacts", "tasks", "project_tasks", "projects", "mp_channels", "inventory", "stock").contains(section);
        Map<String, Object> item = of("id", record.get("id"), "name", record.get("name"), "subtitle", subtitle(call, section, record),
                "status", status(section, record), "amount", priced ? amount(record) : null, "currency", "TRY");
        if (section.equals("products") || section.equals("mp_listings")) item.put("amount", ((Number) record.getOrDefault("price", 0)).doubleValue());
        if (section.equals("inventory")) item.put("name", name(call, "products", record.get("product")));
        if (section.equals("mp_channels")) item.put("state", record.get("state"));
        if (record.containsKey("image")) item.put("image_preview", Gallery.thumbnail(record.get("image")));
        return item;
    }

    static String lower(Object text) { return String.valueOf(text).toLowerCase(TR); }

    /** Whether the record matches a typed search: its name, partner, subtitle, barcode or tracking number. */
    static boolean matches(Call call, String section, Map<String, Object> record, String query) {
        String q = lower(query.trim());
        if (q.isEmpty()) return true;
        for (Object value : new Object[] {record.get("name"), subtitle(call, section, record), record.get("barcode"), record.get("tracking"), record.get("email"), record.get("origin")})
            if (value != null && lower(value).contains(q)) return true;
        String digits = q.replaceAll("\\D", "");
        return digits.length() >= 4 && record.get("phone") != null && String.valueOf(record.get("phone")).replaceAll("\\D", "").contains(digits);
    }

    /** What a detail screen shows of the record. */
    static Map<String, Object> detail(Call call, String section, Map<String, Object> record) {
        // With catalog cards, a customer or supplier opens as its workspace.
        if (section.equals("contacts") && call.feature("catalog_cards", number(record.get("company"))) > 0) return Partners.record(call, record);
        Map<String, Object> item = item(call, section, record);
        item.put("currency", "₺");
        item.put("updated", String.valueOf(number(record.get("updated"))));
        List<Map<String, Object>> fields = new ArrayList<>();
        List<Map<String, Object>> links = new ArrayList<>();
        if (record.get("partner") != null) {
            fields.add(of("label", section.equals("purchase") ? "Tedarikçi" : "Müşteri", "value", name(call, "contacts", record.get("partner"))));
            links.add(of("key", "contacts", "id", record.get("partner"), "name", name(call, "contacts", record.get("partner"))));
        }
        if (record.get("date") != null) fields.add(of("label", "Tarih", "value", shown((String) record.get("date"))));
        if (record.get("due") != null) fields.add(of("label", "Vade", "value", shown((String) record.get("due"))));
        if (section.equals("invoices")) fields.add(of("label", "Kalan", "value", money(residual(record))));
        for (String[] field : new String[][] {{"phone", "Telefon"}, {"email", "E-posta"}, {"city", "İl / ilçe"}, {"address", "Adres"},
                {"barcode", "Barkod"}, {"qty", "Eldeki miktar"}, {"origin", "Kaynak belge"}, {"tracking", "Takip no"}, {"journal", "Yevmiye"}}) {
            Object value = record.get(field[0]);
            if (value != null && !value.toString().isEmpty()) fields.add(of("label", field[1], "value", field[0].equals("qty") ? Stock.quantity(value) : value.toString()));
        }
        if (section.equals("products")) fields.add(of("label", "Maliyet", "value", money(((Number) record.get("cost")).doubleValue())));
        item.put("fields", fields);
        List<Map<String, Object>> lines = new ArrayList<>();
        if (record.containsKey("lines"))
            for (Map<String, Object> line : maps(record, "lines"))
                lines.add(of("name", name(call, "products", line.get("product")), "quantity", ((Number) line.getOrDefault(section.equals("stock") && line.containsKey("done") ? "done" : "quantity", 0)).doubleValue(),
                        "total", section.equals("stock") ? null : lineTotal(line)));
        item.put("lines", lines);
        item.put("messages", maps(record, "messages"));
        item.put("actions", Actions.of(section, record));
        item.put("document_available", List.of("sales", "purchase", "invoices", "stock", "kargo").contains(section));
        for (Map.Entry<String, Object> other : sections(call.workspace).entrySet())
            for (Map<String, Object> linked : maps(sections(call.workspace), other.getKey()))
                if (linked != record && (record.get("name").equals(linked.get("origin")) || linked.get("name").equals(record.get("origin"))))
                    links.add(of("key", other.getKey(), "id", linked.get("id"), "name", linked.get("name")));
        item.put("business_links", links);
        boolean cards = call.feature("catalog_cards", number(record.get("company"))) > 0;
        if (section.equals("products")) {
            item.put("editable_card", cards);
            List<Map<String, Object>> vendors = new ArrayList<>();
            for (Map<String, Object> vendor : maps(record, "vendors"))
                vendors.add(of("id", vendor.get("id"), "name", name(call, "contacts", vendor.get("partner")), "price", ((Number) vendor.get("price")).doubleValue(),
                        "currency", "₺", "min_qty", ((Number) vendor.get("min_qty")).doubleValue(), "delay", number(vendor.get("delay")), "editable", true));
            item.put("vendors", vendors);
            item.put("vendors_more", false);
            item.put("vendor_create", true);
            item.put("gallery", Gallery.of(record));
            for (Map<String, Object> listing : every(call.workspace, "mp_listings"))
                if (String.valueOf(record.get("id")).equals(String.valueOf(listing.get("product"))))
                    links.add(of("key", "mp_listings", "id", listing.get("id"), "name", "Pazaryeri · " + listing.get("name")));
        }
        if (section.equals("stock")) {
            item.put("stock_editable", List.of("waiting", "assigned").contains(record.get("state")));
            item.put("stock_mobile", true);
            item.put("stock_stamp", item.get("updated"));
        }
        if (section.equals("inventory")) {
            fields.add(0, of("label", "Konum", "value", Stock.location(call, record.get("location"))));
            fields.add(of("label", "Sistemdeki miktar", "value", Stock.quantity(record.get("quantity")) + " Adet"));
            if (record.get("counted") != null) fields.add(of("label", "Sayılan · fark", "value", Stock.quantity(record.get("counted")) + " · "
                    + Stock.quantity(((Number) record.get("counted")).doubleValue() - ((Number) record.get("quantity")).doubleValue())));
            item.put("inventory_countable", true);
            links.add(of("key", "products", "id", record.get("product"), "name", name(call, "products", record.get("product"))));
        }
        if (section.equals("sales")) Reports.webOrder(call, record, item);
        if (section.equals("invoices")) item.put("payment_available", "posted".equals(record.get("state")) && residual(record) > 0.005);
        if (section.equals("sales") || section.equals("purchase")) item.put("order_editable", List.of("draft", "sent").contains(record.get("state")));
        if (section.equals("contacts") && cards || section.equals("mp_listings")) item.put("editable_card", true);
        if (section.equals("contacts") && !cards) {
            item.put("editable_contact", true);
            item.put("contact_values", of("name", record.get("name"), "email", record.getOrDefault("email", ""), "phone", record.getOrDefault("phone", "")));
        }
        if (section.equals("kargo") && record.get("tracking") != null) {
            String tracking = "https://" + call.name + ".localhost/kargo/takip?no=" + record.get("tracking");
            item.put("tracking_url", tracking);
            Map<String, Object> partner = find(every(call.workspace, "contacts"), "id", record.get("partner"));
            String phone = partner == null ? "" : String.valueOf(partner.getOrDefault("phone", "")).replaceAll("\\D", "");
            if (!phone.isEmpty()) item.put("whatsapp_url", "https://wa.me/" + phone + "?text=" + java.net.URLEncoder.encode(
                    "Merhaba, " + record.get("name") + " numaralı kargonuz yola çıktı. Takip: " + tracking, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return item;
    }
}
