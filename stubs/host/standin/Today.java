/* Part of the stand-in server: what home and the hubs show (pending work, today's figures) and the "today" actions. */
package standin;

import static standin.Call.list;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Today {
    /** The home metrics: section, label, and the quick action offered on the card. */
    private static final String[][] METRICS = {{"sales", "Bekleyen teklif", ""}, {"mp_orders", "Pazaryeri işlenecek", ""},
            {"invoices", "Geciken fatura", "reminders"}, {"products", "Stokta kalmadı", "reorder"}, {"stock", "Sevk bekliyor", ""},
            {"kargo", "Gönderilmedi", "kargo_send_all"}};

    private Today() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("today_morning", Today::morning);
        routes.put("today_reminders", Today::reminders);
        routes.put("today_reorder", Today::reorder);
        routes.put("today_kargo_send_all", Today::sendKargo);
    }

    /** Adds to the overview what home and the hubs read: pending work, today's panel, partner counts, kargo figures. */
    static void overview(Call call, long company, Map<String, Object> overview) {
        List<Map<String, Object>> metrics = new ArrayList<>();
        for (String[] metric : METRICS) {
            if (Call.find(maps(overview, "sections"), "key", metric[0]) == null) continue;
            int count = 0;
            for (Map<String, Object> record : Records.inCompany(call, metric[0], company)) if (Records.pending(metric[0], record)) count++;
            Map<String, Object> shown = of("key", metric[0], "label", metric[1], "count", count, "capped", false,
                    "tone", metric[0].equals("invoices") && count > 0 ? "red" : "");
            if (!metric[2].isEmpty()) shown.put("quick", of("label", Map.of("reminders", "Hatırlat", "reorder", "Sipariş taslağı", "kargo_send_all", "DHL'e gönder").get(metric[2]), "action", metric[2]));
            metrics.add(shown);
        }
        overview.put("home_report", of("metrics", metrics, "as_of", Call.utcNow()));
        overview.put("today", panel(call, company));
        int customers = 0, suppliers = 0;
        for (Map<String, Object> contact : Records.inCompany(call, "contacts", company)) if ("supplier".equals(contact.get("kind"))) suppliers++; else customers++;
        overview.put("partner_types", of("customers", customers, "suppliers", suppliers));
        @SuppressWarnings("unchecked")
        Map<String, Object> morning = (Map<String, Object>) call.workspace.get("morning");
        if (morning != null) overview.put("morning", Boolean.TRUE.equals(morning.get(String.valueOf(call.session.user))));
        for (Map<String, Object> section : maps(overview, "sections"))
            if ("kargo".equals(section.get("key"))) {
                Map<String, Object> stats = of("error", 0, "forms_30", 0, "messages_30", 0, "draft", 0, "sent", 0, "shipped", 0);
                for (Map<String, Object> kargo : Records.inCompany(call, "kargo", company)) {
                    String state = String.valueOf(kargo.get("state"));
                    String key = state.equals("k_draft") ? "draft" : state;
                    if (stats.containsKey(key)) stats.put(key, number(stats.get(key)) + 1);
                }
                section.put("stats", stats);
                section.put("intake", Intake.overview(call, company));
                for (Map<String, Object> intake : maps(call.workspace, "intakes"))
                    if (number(intake.get("company")) == company && !java.time.LocalDate.parse(String.valueOf(intake.get("date"))).isBefore(java.time.LocalDate.now().minusDays(30))) {
                        String key = "form".equals(intake.get("source")) ? "forms_30" : "messages_30";
                        stats.put(key, number(stats.get(key)) + 1);
                    }
            }
    }

    /** Today's panel: receivables, cash, the week's sales and where today's work stands. */
    private static Map<String, Object> panel(Call call, long company) {
        double receivable = 0, payable = 0, salesToday = 0;
        int late = 0, ordersToday = 0;
        for (Map<String, Object> invoice : Records.inCompany(call, "invoices", company)) {
            if ("in_invoice".equals(invoice.get("kind"))) { payable += Records.residual(invoice); continue; }
            receivable += Records.residual(invoice);
            if (Records.overdue(invoice)) late++;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> cashes = (Map<String, Object>) call.workspace.getOrDefault("cash", Map.of());
        double cash = ((Number) cashes.getOrDefault(String.valueOf(company), 0)).doubleValue(), cashToday = 0;
        for (Map<String, Object> payment : Records.inCompany(call, "payments", company)) {
            double signed = ("inbound".equals(payment.get("direction")) ? 1 : -1) * Records.amount(payment);
            cash += signed;
            if (LocalDate.now().toString().equals(payment.get("date"))) cashToday += signed;
        }
        Map<LocalDate, Double> week = new LinkedHashMap<>();
        for (int day = 6; day >= 0; day--) week.put(LocalDate.now().minusDays(day), 0.0);
        for (Map<String, Object> order : Records.inCompany(call, "sales", company)) {
            if (!List.of("sale", "done").contains(order.get("state"))) continue;
            LocalDate date = LocalDate.parse((String) order.get("date"));
            if (week.containsKey(date)) week.put(date, week.get(date) + Records.amount(order));
            if (date.equals(LocalDate.now())) { salesToday += Records.amount(order); ordersToday++; }
        }
        List<Map<String, Object>> bars = new ArrayList<>();
        for (Map.Entry<LocalDate, Double> day : week.entrySet())
            bars.add(of("label", day.getKey().getDayOfWeek().getDisplayName(TextStyle.SHORT, Records.TR), "value", day.getValue()));
        List<Map<String, Object>> kpis = List.of(
                of("key", "sales", "label", "Bugün satış", "value", salesToday, "tone", "blue", "sub", ordersToday + " sipariş", "target", "sales"),
                of("key", "receivable", "label", "Açık alacak", "value", receivable, "tone", late > 0 ? "red" : "green",
                        "sub", late > 0 ? late + " fatura gecikmiş" : "Geciken yok", "target", "invoices"),
                of("key", "cash", "label", "Kasa + banka", "value", cash, "tone", "green", "sub", "Bugün " + (cashToday >= 0 ? "+" : "") + Records.money(cashToday), "target", "payments"),
                of("key", "payable", "label", "Açık borç", "value", payable, "tone", "orange", "sub", "Tedarikçilere", "target", "purchase"));
        int drafts = 0, onTheWay = 0;
        for (Map<String, Object> kargo : Records.inCompany(call, "kargo", company)) {
            if ("k_draft".equals(kargo.get("state"))) drafts++;
            if (List.of("sent", "shipped").contains(kargo.get("state"))) onTheWay++;
        }
        int quotes = 0;
        for (Map<String, Object> order : Records.inCompany(call, "sales", company)) if (Records.pending("sales", order)) quotes++;
        List<Map<String, Object>> channels = List.of(
                of("key", "sales", "label", "Teklif", "value", quotes + " bekliyor", "sub", ordersToday + " sipariş bugün", "tone", "blue"),
                of("key", "kargo", "label", "Kargo", "value", drafts + " taslak", "sub", onTheWay + " yolda", "tone", drafts > 0 ? "orange" : "green"));
        return of("date_label", LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM EEEE", Records.TR)), "currency_symbol", "₺",
                "finance_scope", "company", "kpis", kpis, "week", bars, "channels", channels);
    }

    private static Map<String, Object> morning(Call call) throws Exception {
        call.company();
        @SuppressWarnings("unchecked")
        Map<String, Object> morning = (Map<String, Object>) call.workspace.computeIfAbsent("morning", k -> new LinkedHashMap<>());
        morning.put(String.valueOf(call.session.user), Boolean.TRUE.equals(call.params.get("enabled")));
        return of("enabled", morning.get(String.valueOf(call.session.user)));
    }

    /** Overdue receivables by customer, with a reminder ready for WhatsApp. */
    private static Map<String, Object> reminders(Call call) throws Exception {
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> invoice : Records.inCompany(call, "invoices", call.company())) {
            if (!Records.pending("invoices", invoice)) continue;
            Map<String, Object> partner = Call.find(Records.every(call.workspace, "contacts"), "id", invoice.get("partner"));
            Map<String, Object> row = rows.computeIfAbsent(invoice.get("partner"), id -> of("name", partner.get("name"), "total", 0.0, "count", 0, "days", 0L,
                    "phone", partner.getOrDefault("phone", ""), "whatsapp_url", "", "partner_id", id));
            row.put("total", (Double) row.get("total") + Records.residual(invoice));
            row.put("count", (Integer) row.get("count") + 1);
            row.put("days", Math.max((Long) row.get("days"), Records.daysSince((String) invoice.get("due"))));
        }
        for (Map<String, Object> row : rows.values()) {
            String digits = String.valueOf(row.get("phone")).replaceAll("\\D", "");
            String text = "Merhaba " + row.get("name") + ", vadesi geçmiş " + row.get("count") + " faturanız için toplam " + Records.money((Double) row.get("total"))
                    + " ödemenizi hatırlatırız. " + Call.find(maps(call.workspace, "companies"), "id", call.company()).get("name");
            if (!digits.isEmpty()) row.put("whatsapp_url", "https://wa.me/" + digits + "?text=" + URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return of("currency_symbol", "₺", "items", new ArrayList<>(rows.values()));
    }

    /** Products out of stock, by vendor; with apply, a draft purchase order for each vendor. */
    private static Map<String, Object> reorder(Call call) throws Exception {
        long company = call.company();
        Map<Object, List<Map<String, Object>>> byVendor = new LinkedHashMap<>();
        List<Object> missing = new ArrayList<>();
        for (Map<String, Object> product : Records.inCompany(call, "products", company)) {
            if (!Records.pending("products", product)) continue;
            if (product.get("vendor") == null) missing.add(product.get("name"));
            else byVendor.computeIfAbsent(product.get("vendor"), v -> new ArrayList<>()).add(product);
        }
        if (!Boolean.TRUE.equals(call.params.get("apply"))) {
            List<Map<String, Object>> vendors = new ArrayList<>();
            for (Map.Entry<Object, List<Map<String, Object>>> vendor : byVendor.entrySet()) {
                List<Map<String, Object>> lines = new ArrayList<>();
                for (Map<String, Object> product : vendor.getValue()) lines.add(of("quantity", ((Number) product.get("reorder")).doubleValue(), "product", product.get("name")));
                vendors.add(of("vendor", Records.name(call, "contacts", vendor.getKey()), "lines", lines));
            }
            return of("vendors", vendors, "missing_vendor", missing);
        }
        List<Object> created = new ArrayList<>();
        for (Map.Entry<Object, List<Map<String, Object>>> vendor : byVendor.entrySet()) {
            long id = Records.nextId(call);
            List<Object> lines = new ArrayList<>();
            for (Map<String, Object> product : vendor.getValue()) lines.add(of("product", product.get("id"), "quantity", product.get("reorder"), "price", product.get("cost")));
            Records.add(call.workspace, "purchase", of("id", id, "company", company, "name", String.format("P%05d", id), "partner", vendor.getKey(),
                    "state", "draft", "date", LocalDate.now().toString(), "lines", lines));
            created.add(id);
        }
        return of("created", created);
    }

    /** Sends the chosen draft shipments to DHL: each gets a tracking number, or says why it stayed. */
    private static Map<String, Object> sendKargo(Call call) throws Exception {
        StringBuilder message = new StringBuilder();
        int sent = 0;
        for (Object id : list(call.params, "ids")) {
            Map<String, Object> kargo = Records.get(call, "kargo", number(id));
            if (!"k_draft".equals(kargo.get("state"))) { message.append("\n").append(kargo.get("name")).append(": zaten gönderilmiş"); continue; }
            kargo.put("state", "sent");
            // No request reaches DHL here: the shipment is only marked sent and given a tracking
            // number made from a fixed prefix and its id padded to five digits, so id 42 gets the
            // prefix followed by 00042. The carrier itself would assign its own tracking number.
            kargo.put("tracking", "47110" + String.format("%05d", number(id)));
            Records.touch(kargo);
            sent++;
            message.append("\n").append(kargo.get("name")).append(": gönderildi · takip ").append(kargo.get("tracking"));
        }
        return of("message", sent + " kargo DHL'e gönderildi." + message);
    }
}
