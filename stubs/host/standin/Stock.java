/* Part of the stand-in server: barcodes, shipments' processed quantities and validation, and stock counts by location. */
package standin;

import static standin.Call.find;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Stock {
    private Stock() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("barcode_lookup", Stock::lookup);
        routes.put("stock_form", Stock::form);
        routes.put("stock_save", Stock::save);
        routes.put("stock_validate", Stock::validateRoute);
        routes.put("stock_quants", Stock::quants);
        routes.put("stock_locations", call -> { call.company(); return of("items", maps(call.workspace, "locations")); });
        routes.put("inventory_form", Stock::countForm);
        routes.put("inventory_save", Stock::countSave);
    }

    /** A quantity as plain text: 7, 2.5. */
    static String quantity(Object value) { return new BigDecimal(String.valueOf(((Number) value).doubleValue())).stripTrailingZeros().toPlainString(); }

    static String location(Call call, Object id) {
        Map<String, Object> location = find(maps(call.workspace, "locations"), "id", id);
        return location == null ? "" : String.valueOf(location.get("name"));
    }

    /** The product's quantity on hand is the sum of its stock lines. */
    private static void sync(Call call, Object productId) {
        Map<String, Object> product = find(Records.every(call.workspace, "products"), "id", productId);
        double sum = 0;
        for (Map<String, Object> quant : Records.every(call.workspace, "inventory"))
            if (String.valueOf(productId).equals(String.valueOf(quant.get("product")))) sum += ((Number) quant.get("quantity")).doubleValue();
        product.put("qty", sum);
        Records.touch(product);
    }

    /** Moves stock in or out at the main location, where a new stock line is opened when needed. */
    private static void move(Call call, Map<String, Object> picking, Object productId, double delta) {
        Map<String, Object> line = null;
        for (Map<String, Object> quant : Records.every(call.workspace, "inventory"))
            if (String.valueOf(productId).equals(String.valueOf(quant.get("product"))) && (line == null || number(quant.get("location")) == 1)) line = quant;
        if (line == null) {
            line = of("id", Records.nextId(call), "company", picking.get("company"), "name", Records.name(call, "products", productId), "product", productId, "location", 1L, "quantity", 0.0);
            Records.add(call.workspace, "inventory", line);
        }
        line.put("quantity", ((Number) line.get("quantity")).doubleValue() + delta);
        sync(call, productId);
    }

    private static double done(Map<String, Object> line) { return ((Number) line.getOrDefault("done", 0)).doubleValue(); }

    /** Validates the shipment with what was processed (everything, when nothing was): outgoing leaves stock, incoming arrives. */
    static void validate(Call call, Map<String, Object> picking) {
        boolean any = false;
        for (Map<String, Object> line : maps(picking, "lines")) any |= line.containsKey("done");
        double sign = "incoming".equals(picking.get("kind")) ? 1 : -1;
        for (Map<String, Object> line : maps(picking, "lines")) {
            if (!any) line.put("done", ((Number) line.get("quantity")).doubleValue());
            move(call, picking, line.get("product"), sign * done(line));
        }
        picking.put("state", "done");
    }

    private static Map<String, Object> lookup(Call call) throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> product : Records.inCompany(call, "products", call.company()))
            if (call.str("barcode").trim().equals(product.get("barcode")) && !"archived".equals(product.get("state"))) items.add(of("id", product.get("id"), "name", product.get("name")));
        return of("items", items.size() > 10 ? items.subList(0, 10) : items, "has_more", items.size() > 10);
    }

    private static Map<String, Object> form(Call call) throws Exception {
        Map<String, Object> picking = Records.get(call, "stock", call.integer("record_id"));
        boolean editable = List.of("waiting", "assigned").contains(picking.get("state"));
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Map<String, Object> line : maps(picking, "lines")) {
            Map<String, Object> product = find(Records.every(call.workspace, "products"), "id", line.get("product"));
            lines.add(of("id", line.get("id"), "kind", "move", "name", product.get("name"), "demand", quantity(line.get("quantity")), "uom", Records.unit(call, product), "lot", "",
                    "quantity", quantity(done(line)), "editable", editable, "barcode", product.getOrDefault("barcode", "")));
        }
        return of("record_id", picking.get("id"), "name", picking.get("name"), "truncated", false, "editable", editable,
                "updated", String.valueOf(number(picking.get("updated"))), "lines", lines);
    }

    /** Saves processed quantities; the shipment is not validated. */
    private static Map<String, Object> save(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> picking = Records.get(call, "stock", call.integer("record_id"));
            Actions.fresh(picking, call.str("updated"));
            if (!List.of("waiting", "assigned").contains(picking.get("state"))) throw ManagerServer.userError("Bu sevkiyat artık düzenlenemez.");
            for (Map<String, Object> change : maps(call.params, "lines")) {
                Map<String, Object> line = find(maps(picking, "lines"), "id", change.get("id"));
                double processed = ((Number) change.get("quantity")).doubleValue();
                if (line == null || !"move".equals(change.get("kind"))) throw ManagerServer.userError("Sevkiyat satırı bulunamadı.");
                if (processed < 0 || processed > 1e8) throw ManagerServer.userError("Miktar geçersiz.");
                line.put("done", processed);
            }
            Records.touch(picking);
            return of("record", Records.detail(call, "stock", picking), "record_id", picking.get("id"));
        });
    }

    /** Validates, first asking what becomes of a shortfall; a backorder is a new shipment for the remainder. */
    private static Map<String, Object> validateRoute(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> picking = Records.get(call, "stock", call.integer("record_id"));
            Actions.fresh(picking, call.str("updated"));
            if (!List.of("waiting", "assigned").contains(picking.get("state"))) throw ManagerServer.userError("Sevkiyat zaten tamamlanmış.");
            List<Map<String, Object>> remainder = new ArrayList<>();
            for (Map<String, Object> line : maps(picking, "lines"))
                if (line.containsKey("done") && done(line) < ((Number) line.get("quantity")).doubleValue())
                    remainder.add(of("id", 0, "product", line.get("product"), "quantity", ((Number) line.get("quantity")).doubleValue() - done(line), "price", 0));
            if (!remainder.isEmpty() && call.str("choice").equals("ask")) return of("confirmation", "backorder");
            validate(call, picking);
            Records.touch(picking);
            if (!remainder.isEmpty() && call.str("choice").equals("backorder")) {
                long id = Records.nextId(call);
                for (int i = 0; i < remainder.size(); i++) remainder.get(i).put("id", id * 100 + i + 1);
                String prefix = "incoming".equals(picking.get("kind")) ? "WH/IN/" : "WH/OUT/";
                Records.add(call.workspace, "stock", of("id", id, "company", picking.get("company"), "name", prefix + String.format("%05d", id), "kind", picking.get("kind"),
                        "partner", picking.get("partner"), "state", "assigned", "date", LocalDate.now().toString(), "origin", picking.get("name"), "lines", remainder));
            }
            return of("record", Records.detail(call, "stock", picking), "print_available_on_desktop", true);
        });
    }

    private static Map<String, Object> quants(Call call) throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> quant : Records.inCompany(call, "inventory", call.company()))
            if (number(quant.get("product")) == call.integer("product_id"))
                items.add(of("id", quant.get("id"), "name", location(call, quant.get("location")), "quantity", quantity(quant.get("quantity")), "lot", "", "package", "", "owner", ""));
        return of("items", items, "new_count_allowed", true, "has_more", false);
    }

    private static Map<String, Object> countForm(Call call) throws Exception {
        Map<String, Object> quant = call.integer("record_id") > 0 ? Records.get(call, "inventory", call.integer("record_id"))
                : of("id", 0, "product", call.integer("product_id"), "location", call.integer("location_id"), "quantity", 0.0);
        Map<String, Object> product = find(Records.inCompany(call, "products", call.company()), "id", quant.get("product"));
        if (product == null || find(maps(call.workspace, "locations"), "id", quant.get("location")) == null) throw ManagerServer.userError("Ürün veya konum bulunamadı.");
        return of("name", product.get("name"), "location", location(call, quant.get("location")), "lot", "", "quantity", ((Number) quant.get("quantity")).doubleValue(), "uom", Records.unit(call, product),
                "pending_count", quant.get("counted") != null, "counted", quant.get("counted") == null ? "" : quantity(quant.get("counted")),
                "can_apply", Boolean.TRUE.equals(call.user().get("manager")), "record_id", quant.get("id"), "product_id", quant.get("product"), "location_id", quant.get("location"),
                "updated", String.valueOf(number(quant.get("updated"))));
    }

    /** Saves a count, or applies it: the counted quantity becomes the stock line's quantity. */
    private static Map<String, Object> countSave(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> quant;
            if (call.integer("record_id") > 0) {
                quant = Records.get(call, "inventory", call.integer("record_id"));
                Actions.fresh(quant, call.str("updated"));
            } else {
                countForm(call);
                quant = of("id", Records.nextId(call), "company", call.company(), "name", Records.name(call, "products", call.integer("product_id")),
                        "product", call.integer("product_id"), "location", call.integer("location_id"), "quantity", 0.0);
                Records.add(call.workspace, "inventory", quant);
            }
            double counted = ((Number) call.params.get("quantity")).doubleValue();
            if (counted < 0 || counted > 1e8) throw ManagerServer.userError("Miktar geçersiz.");
            boolean apply = Boolean.TRUE.equals(call.params.get("apply"));
            if (apply && !Boolean.TRUE.equals(call.user().get("manager"))) throw ManagerServer.accessError();
            if (apply) { quant.put("quantity", counted); quant.remove("counted"); sync(call, quant.get("product")); }
            else quant.put("counted", counted);
            Records.touch(quant);
            return of("record_id", quant.get("id"), "record", Records.detail(call, "inventory", quant));
        });
    }
}
