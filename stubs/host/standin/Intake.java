/* Part of the stand-in server: message intake (customer, order and kargo in one go), its report with form-order approvals, and the address form's settings. */
package standin;

import static standin.Call.find;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Intake {
    private static final int PAGE = 50;

    private Intake() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("kargo_intake_preview", Intake::preview);
        routes.put("kargo_intake_create", Intake::create);
        routes.put("kargo_intake_report", Intake::report);
        routes.put("kargo_intake_decide", Intake::decide);
        routes.put("kargo_intake_pdf", Intake::pdf);
        routes.put("kargo_form_settings", Intake::settings);
    }

    /** The kargo section's intake figures for the overview. */
    static Map<String, Object> overview(Call call, long company) {
        int pending = 0;
        for (Map<String, Object> intake : maps(call.workspace, "intakes"))
            if (number(intake.get("company")) == company && "pending".equals(intake.get("approval"))) pending++;
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) call.workspace.getOrDefault("form_settings", of());
        boolean manager = false;
        try { manager = Boolean.TRUE.equals(call.user().get("manager")); } catch (ManagerServer.Expired ignored) { }
        return of("pending", pending, "form_products", Boolean.TRUE.equals(settings.get("ask_products")), "can_settings", manager);
    }

    private static List<Map<String, Object>> choices(String pairs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String pair : pairs.split(",")) out.add(of("value", pair.split(":")[0], "label", pair.split(":")[1]));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> preview(Call call) throws Exception {
        Map<String, Object> found = Messages.parse(call, call.str("text"));
        Map<String, Object> partner = (Map<String, Object>) found.get("partner"), state = Messages.state(found);
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Map<String, Object> line : (List<Map<String, Object>>) found.get("lines")) {
            Map<String, Object> product = (Map<String, Object>) line.get("product");
            lines.add(of("product_id", product.get("id"), "product", product.get("name"), "quantity", line.get("quantity"), "price", ((Number) product.get("price")).doubleValue()));
        }
        List<String> missing = new ArrayList<>();
        if (((String) found.get("street")).isEmpty()) missing.add("adres");
        if (state == null) missing.add("il");
        return of("customer", of("partner_id", partner == null ? 0 : partner.get("id"), "name", partner == null ? found.get("name") : partner.get("name"), "phone", found.get("phone")),
                "lines", lines, "unmatched", found.getOrDefault("unmatched_items", List.of()),
                "kargo", of("recipient_name", found.get("name"), "phone", found.get("phone"), "street", found.get("street"), "district", found.get("district"),
                        "state_id", state == null ? 0 : state.get("id"), "state_name", state == null ? "" : state.get("name"), "content", "", "note", "", "cod_amount", found.get("cod"),
                        "packaging_type", "box", "payment_type", "sender", "delivery_type", "address"),
                "can", can(call), "currency", "TRY",
                "choices", of("packaging_type", choices("box:Koli,envelope:Zarf"), "payment_type", choices("sender:Gönderici,receiver:Alıcı"), "delivery_type", choices("address:Adrese,branch:Şubeye")),
                "missing", missing);
    }

    /** What the user may create here, from the create rights of their sections. */
    private static Map<String, Object> can(Call call) throws Exception {
        Map<String, Object> can = of();
        List<Map<String, Object>> sections = SignIn.sections(call);
        for (String[] right : new String[][] {{"kargo", "kargo"}, {"new_customer", "contacts"}, {"new_product", "products"}, {"order", "sales"}}) {
            Map<String, Object> section = find(sections, "key", right[1]);
            can.put(right[0], section != null && Boolean.TRUE.equals(section.get(right[1].equals("products") ? "can_create_card" : "can_create")));
        }
        return can;
    }

    private static double amount(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? 0 : Double.parseDouble(text.replace(',', '.'));
    }

    /** Creates what the reviewed message holds: the customer, new products, the order and a draft kargo. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> create(Call call) throws Exception {
        long company = call.company();
        Map<String, Object> payload = (Map<String, Object>) call.params.get("payload"), given = (Map<String, Object>) payload.get("customer");
        Map<String, Object> partner = find(Records.inCompany(call, "contacts", company), "id", given.get("partner_id"));
        boolean newCustomer = partner == null;
        Map<String, Object> shipment = (Map<String, Object>) payload.get("kargo");
        Map<String, Object> state = shipment == null ? null : find(maps((Map<String, Object>) call.workspace.get("catalog"), "states"), "id", shipment.get("state_id"));
        if (newCustomer) {
            if (!Boolean.TRUE.equals(can(call).get("new_customer"))) throw ManagerServer.userError("Yeni müşteri kartı açma yetkiniz yok; kayıtlı bir müşteri seçin.");
            if (String.valueOf(given.get("name")).trim().length() < 2) throw ManagerServer.userError("Müşterinin adını yazın.");
            partner = Messages.customer(call, of("name", String.valueOf(given.get("name")).trim(), "phone", given.getOrDefault("phone", ""),
                    "street", shipment == null ? "" : shipment.getOrDefault("street", ""), "district", shipment == null ? "" : shipment.getOrDefault("district", ""), "state", state, "partner", null));
        }
        long orderId = Records.nextId(call);
        List<Map<String, Object>> lines = new ArrayList<>();
        List<Object> newProducts = new ArrayList<>();
        for (Map<String, Object> line : maps(payload, "lines")) {
            Map<String, Object> product = find(Records.inCompany(call, "products", company), "id", line.get("product_id"));
            if (product == null) throw ManagerServer.userError("Ürün bulunamadı.");
            lines.add(of("id", orderId * 100 + lines.size() + 1, "product", product.get("id"), "quantity", amount(line.get("quantity")), "price", product.get("price")));
        }
        for (Map<String, Object> fresh : maps(payload, "new_products")) {
            long id = Records.nextId(call) + 1000;
            double price = amount(fresh.get("price"));
            Records.add(call.workspace, "products", of("id", id, "company", company, "name", fresh.get("name"), "barcode", "", "price", price, "cost", 0, "qty", 0L,
                    "type", "consu", "categ", 1L, "sale_ok", true, "purchase_ok", true, "reorder", 0));
            newProducts.add(fresh.get("name"));
            lines.add(of("id", orderId * 100 + lines.size() + 1, "product", id, "quantity", amount(fresh.get("quantity")), "price", price));
        }
        Map<String, Object> order = null, kargo = null;
        if (!lines.isEmpty()) {
            order = of("id", orderId, "company", company, "name", String.format("S%05d", orderId), "partner", partner.get("id"), "state", Boolean.TRUE.equals(payload.get("confirm")) ? "sale" : "draft",
                    "date", LocalDate.now().toString(), "lines", lines, "messages", new ArrayList<>(List.of(of("author", call.user().get("name"), "internal", true, "date", "", "text", payload.get("text")))));
            Records.add(call.workspace, "sales", order);
        }
        if (shipment != null) {
            long id = Records.nextId(call);
            kargo = of("id", id, "company", company, "name", String.format("KRG%04d", id), "partner", partner.get("id"), "state", "k_draft", "date", LocalDate.now().toString(),
                    "cod", amount(shipment.get("cod_amount")), "recipient", shipment.get("recipient_name"), "phone", shipment.get("phone"), "address", shipment.get("street"),
                    "district", shipment.get("district"), "province", state == null ? null : state.get("id"), "packaging", shipment.get("packaging_type"),
                    "payment", shipment.get("payment_type"), "delivery", shipment.get("delivery_type"), "content", shipment.get("content"), "note", shipment.get("note"),
                    "city", Records.place(shipment.get("district"), state),
                    "origin", order == null ? null : order.get("name"));
            Records.add(call.workspace, "kargo", kargo);
        }
        if (order == null && kargo == null) throw ManagerServer.userError("Kaydedilecek bir şey yok.");
        maps(call.workspace, "intakes").add(of("id", Records.nextId(call) + 5000, "company", company, "date", LocalDate.now().toString(), "user", call.user().get("name"), "source", "message",
                "partner", partner.get("id"), "partner_new", newCustomer, "order", order == null ? null : order.get("id"), "shipment", kargo == null ? null : kargo.get("id"),
                "new_products", newProducts, "approval", "none", "payment", "", "note", ""));
        String key = order != null ? "sales" : "kargo";
        Map<String, Object> shown = order != null ? order : kargo;
        return of("key", key, "record_id", shown.get("id"), "record", Records.detail(call, key, shown),
                "message", (newCustomer ? "Yeni müşteri kartı" : "Müşteri") + (order != null ? ", sipariş" : "") + (kargo != null ? ", taslak kargo" : "") + " kaydedildi.");
    }

    private static List<Map<String, Object>> chosen(Call call) throws Exception {
        long company = call.company();
        LocalDate from = LocalDate.parse(call.str("date_from")), to = LocalDate.parse(call.str("date_to"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> intake : maps(call.workspace, "intakes")) {
            LocalDate date = LocalDate.parse(String.valueOf(intake.get("date")));
            if (number(intake.get("company")) != company || date.isBefore(from) || date.isAfter(to)) continue;
            if (!call.str("source").equals("all") && !call.str("source").isEmpty() && !call.str("source").equals(intake.get("source"))) continue;
            out.add(intake);
        }
        out.sort((a, b) -> String.valueOf(b.get("date")).compareTo(String.valueOf(a.get("date"))));
        return out;
    }

    private static Map<String, Object> row(Call call, Map<String, Object> intake) {
        Map<String, Object> order = intake.get("order") == null ? null : find(Records.every(call.workspace, "sales"), "id", intake.get("order"));
        Map<String, Object> kargo = intake.get("shipment") == null ? null : find(Records.every(call.workspace, "kargo"), "id", intake.get("shipment"));
        StringBuilder products = new StringBuilder();
        if (order != null) for (Map<String, Object> line : maps(order, "lines"))
            products.append(products.length() > 0 ? ", " : "").append(Stock.quantity(line.get("quantity"))).append(" × ").append(Records.name(call, "products", line.get("product")));
        String approval = String.valueOf(intake.get("approval"));
        return of("date", Records.shown(String.valueOf(intake.get("date"))), "user", intake.get("user"), "source", intake.get("source"),
                "source_label", "form".equals(intake.get("source")) ? "Adres formu" : "Mesajdan", "partner", Records.name(call, "contacts", intake.get("partner")),
                "partner_new", intake.get("partner_new"), "products", products.toString(), "new_products", intake.get("new_products"),
                "order", order == null ? "" : order.get("name"), "order_state", order == null ? "" : Records.status("sales", order), "amount", order == null ? 0.0 : Records.amount(order), "currency", "₺",
                "shipment", kargo == null ? "" : kargo.get("name"), "shipment_state", kargo == null ? "" : Records.status("kargo", kargo), "approval", approval,
                "approval_label", Map.of("none", "", "pending", "Onay bekliyor", "approved", "Onaylandı", "rejected", "Reddedildi").getOrDefault(approval, approval),
                "decided_by", intake.getOrDefault("decided_by", ""), "order_id", order == null ? 0 : order.get("id"), "shipment_id", kargo == null ? 0 : kargo.get("id"));
    }

    private static Map<String, Object> report(Call call) throws Exception {
        List<Map<String, Object>> chosen = chosen(call);
        Map<String, Object> totals = of("count", chosen.size(), "forms", 0, "messages", 0, "orders", 0, "amount", 0.0, "currency", "₺", "new_customers", 0, "new_products", 0, "shipments", 0);
        Map<String, Map<String, Object>> days = new LinkedHashMap<>();
        @SuppressWarnings("unchecked")
        Object chosenApprover = ((Map<String, Object>) call.workspace.getOrDefault("form_settings", of())).get("approver");
        Map<String, Object> approver = chosenApprover == null ? null : find(maps(call.workspace, "users"), "id", chosenApprover);
        List<Map<String, Object>> pending = new ArrayList<>(), rows = new ArrayList<>();
        for (Map<String, Object> intake : chosen) {
            Map<String, Object> row = row(call, intake);
            String source = "form".equals(intake.get("source")) ? "forms" : "messages";
            totals.put(source, number(totals.get(source)) + 1);
            Map<String, Object> order = find(Records.every(call.workspace, "sales"), "id", row.get("order_id"));
            if (order != null && !"cancel".equals(order.get("state"))) { totals.put("orders", number(totals.get("orders")) + 1); totals.put("amount", (Double) totals.get("amount") + (Double) row.get("amount")); }
            if (Boolean.TRUE.equals(intake.get("partner_new"))) totals.put("new_customers", number(totals.get("new_customers")) + 1);
            totals.put("new_products", number(totals.get("new_products")) + Call.list(intake, "new_products").size());
            if (number(row.get("shipment_id")) > 0) totals.put("shipments", number(totals.get("shipments")) + 1);
            String day = LocalDate.parse(String.valueOf(intake.get("date"))).format(DateTimeFormatter.ofPattern("dd.MM"));
            Map<String, Object> perDay = days.computeIfAbsent(day, d -> of("day", d, "forms", 0, "messages", 0));
            perDay.put(source, number(perDay.get(source)) + 1);
            if ("pending".equals(intake.get("approval")))
                pending.add(of("id", intake.get("id"), "order_id", row.get("order_id"), "partner", row.get("partner"), "partner_new", row.get("partner_new"), "products", row.get("products"),
                        "order", row.get("order"), "amount", row.get("amount"), "currency", "₺", "date", row.get("date"), "payment", intake.get("payment"), "note", intake.get("note"), "approver", approver == null ? "" : approver.get("name")));
        }
        int offset = (int) call.integer("offset");
        for (int i = offset; i < Math.min(chosen.size(), offset + PAGE); i++) rows.add(row(call, chosen.get(i)));
        return of("totals", totals, "days", new ArrayList<>(days.values()), "pending", pending, "can_decide", Boolean.TRUE.equals(call.user().get("manager")),
                "rows", rows, "has_more", chosen.size() > offset + PAGE, "pdf_available", true);
    }

    private static Map<String, Object> decide(Call call) throws Exception {
        if (!Boolean.TRUE.equals(call.user().get("manager"))) throw ManagerServer.accessError();
        Map<String, Object> intake = find(maps(call.workspace, "intakes"), "id", call.integer("intake_id"));
        if (intake == null || number(intake.get("company")) != call.company() || !"pending".equals(intake.get("approval"))) throw ManagerServer.userError("Bu form siparişi artık onay beklemiyor.");
        boolean approve = call.str("decision").equals("approve");
        intake.put("approval", approve ? "approved" : "rejected");
        intake.put("decided_by", call.user().get("name"));
        Map<String, Object> order = find(Records.every(call.workspace, "sales"), "id", intake.get("order"));
        if (order != null) { order.put("state", approve ? "sale" : "cancel"); Records.touch(order); }
        return of("message", (order == null ? "Form siparişi" : order.get("name")) + (approve ? " onaylandı." : " reddedildi; sipariş iptal edildi."));
    }

    private static Map<String, Object> pdf(Call call) throws Exception {
        List<String> lines = new ArrayList<>(List.of("Giriş raporu · " + call.str("date_from") + " – " + call.str("date_to")));
        for (Map<String, Object> intake : chosen(call)) {
            Map<String, Object> row = row(call, intake);
            lines.add(row.get("date") + " " + row.get("source_label") + " · " + row.get("partner") + " · " + row.get("order") + " " + row.get("shipment"));
        }
        return of("content", java.util.Base64.getEncoder().encodeToString(Pdf.of(lines)), "filename", "Giris-raporu.pdf", "mime", "application/pdf");
    }

    /** The address form's settings; with values, they are changed first. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings(Call call) throws Exception {
        long company = call.company();
        Map<String, Object> settings = (Map<String, Object>) call.workspace.computeIfAbsent("form_settings", k -> of());
        Map<String, Object> values = (Map<String, Object>) call.params.get("values");
        boolean manager = Boolean.TRUE.equals(call.user().get("manager"));
        if (values != null) {
            if (!manager) throw ManagerServer.accessError();
            settings.put("ask_products", Boolean.TRUE.equals(values.get("ask_products")));
            settings.put("show_prices", Boolean.TRUE.equals(values.get("show_prices")));
            settings.put("approver", number(values.get("approver_id")) == 0 ? null : number(values.get("approver_id")));
            settings.put("products", new ArrayList<>(Call.list(values, "product_ids")));
            if (values.containsKey("public_categ_ids")) settings.put("categories", new ArrayList<>(Call.list(values, "public_categ_ids")));
        }
        List<Map<String, Object>> products = new ArrayList<>(), categories = new ArrayList<>();
        for (Object id : Call.list(settings, "products")) products.add(of("id", id, "name", Records.name(call, "products", id)));
        for (Object id : Call.list(settings, "categories"))
            categories.add(of("id", id, "name", find(maps((Map<String, Object>) call.workspace.get("catalog"), "public_categories"), "id", id).get("name")));
        Map<String, Object> approver = settings.get("approver") == null ? null : find(maps(call.workspace, "users"), "id", settings.get("approver"));
        Map<String, Object> kargo = find(maps(call.workspace, "sections"), "key", "kargo");
        return of("can_edit", manager, "ask_products", Boolean.TRUE.equals(settings.get("ask_products")), "show_prices", Boolean.TRUE.equals(settings.get("show_prices")),
                "approver", approver == null ? null : of("id", approver.get("id"), "name", approver.get("name")), "categories_available", find(maps(call.workspace, "websites"), "company", company) != null, "categories", categories,
                "products", products, "url", kargo == null ? "" : kargo.getOrDefault("address_form_url", ""));
    }
}
