/* Part of the stand-in server: catalog cards (products, contacts, kargo, marketplace listings), their pickers, plain contacts and vendor prices. */
package standin;

import static standin.Call.find;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills catalog cards from records and writes them back. The FIELDS table drives both directions:
 * form() turns a record into values, a schema and the display names of related records, and
 * apply() copies sent values into record fields, rejecting empty required fields and storing
 * relations as ids or null. save(), contactSave() and vendorSave() run inside call.once, so a
 * repeated request key gets the first successful reply. When they change an existing record, they
 * first check its updated stamp with Actions.fresh, and they end with Records.touch. When a new
 * kargo card is saved, it gets a KRG name, draft state and today's date; if no customer was
 * chosen, a customer is made from the recipient, and the city is always derived from the district
 * and province. catalogOptions() and options() return at most 30 matches plus a has_more flag,
 * while picks() returns every match for the kargo pickers.
 */
final class Cards {
    /** Card fields: key, field, type, label, group, required, options (pickers) or choices (key:label,…), record field. */
    private static final String[][] FIELDS = {
            {"products", "name", "char", "Ürün adı", "basic", "1", "", "name"},
            {"products", "type", "selection", "Ürün türü", "basic", "", "consu:Ürün,service:Hizmet", "type"},
            {"products", "categ_id", "many2one", "Kategori", "basic", "", "product_categories", "categ"},
            {"products", "sale_ok", "boolean", "Satılabilir", "basic", "", "", "sale_ok"},
            {"products", "purchase_ok", "boolean", "Satın alınabilir", "basic", "", "", "purchase_ok"},
            {"products", "list_price", "monetary", "Satış fiyatı", "pricing", "", "", "price"},
            {"products", "standard_price", "monetary", "Maliyet", "pricing", "", "", "cost"},
            {"products", "taxes_id", "many2many", "Satış vergileri", "pricing", "", "taxes", "taxes"},
            {"products", "barcode", "char", "Barkod", "inventory", "", "", "barcode"},
            {"products", "default_code", "char", "Stok kodu", "inventory", "", "", "code"},
            {"products", "is_storable", "boolean", "Stok takibi", "inventory", "", "", "storable"},
            {"products", "weight", "float", "Ağırlık", "inventory", "", "", "weight"},
            {"products", "expiration_date", "date", "Son kullanma tarihi", "inventory", "", "", "expires"},
            {"products", "description_sale", "text", "Satış açıklaması", "sales", "", "", "description"},
            {"contacts", "name", "char", "Ad / unvan", "basic", "1", "", "name"},
            {"contacts", "is_company", "boolean", "Şirket", "basic", "", "", "is_company"},
            {"contacts", "phone", "char", "Telefon", "basic", "", "", "phone"},
            {"contacts", "email", "char", "E-posta", "basic", "", "", "email"},
            {"contacts", "website", "char", "Web sitesi", "basic", "", "", "website"},
            {"contacts", "category_id", "many2many", "Etiketler", "basic", "", "partner_tags", "tags"},
            {"contacts", "street", "char", "Adres", "address", "", "", "address"},
            {"contacts", "city", "char", "İl / ilçe", "address", "", "", "city"},
            {"contacts", "country_id", "many2one", "Ülke", "address", "", "countries", "country"},
            {"contacts", "state_id", "many2one", "İl", "address", "", "states", "province"},
            {"contacts", "vat", "char", "Vergi no", "accounting", "", "", "vat"},
            {"contacts", "customer_rank", "boolean", "Müşteri", "sales", "", "", "customer"},
            {"contacts", "supplier_rank", "boolean", "Tedarikçi", "purchase", "", "", "supplier"},
            {"kargo", "partner_id", "many2one", "Müşteri", "basic", "", "partners", "partner"},
            {"kargo", "carrier_id", "many2one", "Kargo firması", "basic", "", "carriers", "carrier"},
            {"kargo", "recipient_name", "char", "Alıcı", "address", "1", "", "recipient"},
            {"kargo", "phone", "char", "Telefon", "address", "", "", "phone"},
            {"kargo", "street", "char", "Adres", "address", "", "", "address"},
            {"kargo", "district", "char", "İlçe", "address", "", "", "district"},
            {"kargo", "state_id", "many2one", "İl", "address", "", "states", "province"},
            {"kargo", "packaging_type", "selection", "Paket", "package", "", "box:Koli,envelope:Zarf", "packaging"},
            {"kargo", "payment_type", "selection", "Ödeme", "package", "", "sender:Gönderici,receiver:Alıcı", "payment"},
            {"kargo", "delivery_type", "selection", "Teslim", "package", "", "address:Adrese,branch:Şubeye", "delivery"},
            {"kargo", "content", "char", "İçerik", "package", "", "", "content"},
            {"kargo", "cod_amount", "monetary", "Kapıda ödeme", "package", "", "", "cod"},
            {"kargo", "note", "text", "Açıklama", "package", "", "", "note"},
            {"mp_listings", "name", "char", "İlan", "basic", "", "", "name"},
            {"mp_listings", "list_price", "monetary", "Pazaryeri fiyatı (KDV dahil)", "basic", "1", "", "price"},
            {"mp_listings", "sync", "boolean", "Stok ve fiyatı otomatik gönder", "basic", "", "", "sync"},
            {"vendor", "partner_id", "many2one", "Tedarikçi", "basic", "1", "suppliers", "partner"},
            {"vendor", "price", "monetary", "Fiyat", "basic", "1", "", "price"},
            {"vendor", "min_qty", "float", "En az miktar", "basic", "", "", "min_qty"},
            {"vendor", "delay", "integer", "Teslim süresi (gün)", "basic", "", "", "delay"}};

    private Cards() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("catalog_form", call -> form(call, call.str("key"), call.integer("record_id") == 0 ? newRecord(call) : Records.get(call, call.str("key"), call.integer("record_id"))));
        routes.put("catalog_options", Cards::catalogOptions);
        routes.put("catalog_save", Cards::save);
        routes.put("options", Cards::options);
        routes.put("contact_save", Cards::contactSave);
        routes.put("vendor_form", Cards::vendorForm);
        routes.put("vendor_save", Cards::vendorSave);
    }

    private static Map<String, Object> newRecord(Call call) {
        Map<String, Object> fresh = of("name", "", "type", "consu", "sale_ok", true, "purchase_ok", true, "price", 0, "cost", 0, "country", 90L,
                "customer", "customers".equals(call.str("partner_kind")), "packaging", "box", "payment", "sender", "delivery", "address", "cod", 0, "carrier", 1L);
        return fresh;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> catalog(Call call, String key) {
        if (key.equals("partners")) return Records.every(call.workspace, "contacts");
        if (key.equals("suppliers")) {
            List<Map<String, Object>> suppliers = new ArrayList<>();
            for (Map<String, Object> contact : Records.every(call.workspace, "contacts")) if ("supplier".equals(contact.get("kind"))) suppliers.add(contact);
            return suppliers;
        }
        return maps((Map<String, Object>) call.workspace.getOrDefault("catalog", of()), key);
    }

    /** The card a record fills: values, schema and the names of its related values. */
    static Map<String, Object> form(Call call, String key, Map<String, Object> record) {
        Map<String, Object> values = new LinkedHashMap<>(), labels = new LinkedHashMap<>();
        List<Map<String, Object>> schema = new ArrayList<>();
        for (String[] field : FIELDS) {
            if (!field[0].equals(key)) continue;
            Map<String, Object> shown = of("name", field[1], "type", field[2], "label", field[3], "group", field[4], "required", field[5].equals("1"), "readonly", false);
            Object value = record.get(field[7]);
            if (field[2].equals("selection")) {
                List<Map<String, Object>> choices = new ArrayList<>();
                for (String choice : field[6].split(",")) choices.add(of("key", choice.split(":")[0], "label", choice.split(":")[1]));
                shown.put("choices", choices);
            } else if (!field[6].isEmpty()) shown.put("options", field[6]);
            if (field[1].equals("customer_rank") && value == null) value = "customer".equals(record.get("kind"));
            if (field[1].equals("supplier_rank") && value == null) value = "supplier".equals(record.get("kind"));
            if (field[2].equals("many2one")) {
                Map<String, Object> related = value == null ? null : find(catalog(call, field[6]), "id", value);
                values.put(field[1], related == null ? 0 : number(value));
                labels.put(field[1], related == null ? List.of() : List.of(of("id", related.get("id"), "name", related.get("name"))));
            } else if (field[2].equals("many2many")) {
                List<Object> ids = value == null ? new ArrayList<>() : new ArrayList<>((List<?>) value);
                List<Map<String, Object>> names = new ArrayList<>();
                for (Object id : ids) names.add(of("id", id, "name", find(catalog(call, field[6]), "id", id).get("name")));
                values.put(field[1], ids);
                labels.put(field[1], names);
            } else if (field[2].equals("boolean")) values.put(field[1], Boolean.TRUE.equals(value));
            else if (List.of("monetary", "float", "integer").contains(field[2])) values.put(field[1], value == null ? 0.0 : ((Number) value).doubleValue());
            else values.put(field[1], value == null ? "" : String.valueOf(value));
            schema.add(shown);
        }
        if (key.equals("kargo")) values.put("country_id", 90);
        return of("values", values, "schema", schema, "labels", labels, "image_preview", record.getOrDefault("image", ""), "image_writable", !key.equals("kargo"),
                "currency", "₺", "weight_unit", "kg", "volume_unit", "m³", "updated", String.valueOf(number(record.get("updated"))), "shared_card", false);
    }

    /** Writes a card's values into the record: relations as ids, the rest as sent. */
    private static void apply(String key, Map<String, Object> record, Map<String, Object> values) throws ManagerServer.Fail {
        for (String[] field : FIELDS) {
            if (!field[0].equals(key) || !values.containsKey(field[1])) continue;
            Object value = values.get(field[1]);
            if (field[5].equals("1") && (value == null || String.valueOf(value).trim().isEmpty() || field[2].equals("many2one") && number(value) == 0))
                throw ManagerServer.userError(field[3] + " zorunludur.");
            if (field[2].equals("many2one")) value = number(value) == 0 ? null : number(value);
            if (field[1].equals("customer_rank") || field[1].equals("supplier_rank")) {
                if (Boolean.TRUE.equals(value)) record.put("kind", field[1].equals("customer_rank") ? "customer" : "supplier");
                continue;
            }
            if (value instanceof String) value = ((String) value).trim();
            record.put(field[7], value);
        }
    }

    /** Creates or changes a card, once per request key. */
    private static Map<String, Object> save(Call call) throws Exception {
        return call.once(() -> {
            String key = call.str("key");
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>) call.params.getOrDefault("values", of());
            String barcode = String.valueOf(values.getOrDefault("barcode", "")).trim();
            if (key.equals("products") && !barcode.isEmpty())
                for (Map<String, Object> other : Records.every(call.workspace, "products"))
                    if (number(other.get("id")) != call.integer("record_id") && barcode.equals(other.get("barcode")))
                        throw ManagerServer.userError("Bu barkod başka bir üründe kayıtlı: " + other.get("name"));
            Map<String, Object> record;
            if (call.integer("record_id") > 0) {
                record = Records.get(call, key, call.integer("record_id"));
                Actions.fresh(record, call.str("updated"));
                apply(key, record, values);
            } else {
                record = newRecord(call);
                apply(key, record, values);
                record.put("id", Records.nextId(call));
                record.put("company", call.company());
                if (key.equals("kargo")) {
                    record.put("name", String.format("KRG%04d", number(record.get("id"))));
                    record.put("state", "k_draft");
                    record.put("date", java.time.LocalDate.now().toString());
                    // Without a chosen customer, a customer card is made from the recipient and linked.
                    if (record.get("partner") == null)
                        record.put("partner", Messages.customer(call, of("name", String.valueOf(record.get("recipient")), "phone", record.getOrDefault("phone", ""), "street", record.getOrDefault("address", ""),
                                "district", record.getOrDefault("district", ""), "state", find(catalog(call, "states"), "id", record.get("province")), "partner", null)).get("id"));
                }
                if (key.equals("products")) record.put("qty", 0L);
                if (key.equals("contacts") && !record.containsKey("kind")) record.put("kind", "customer");
                Records.add(call.workspace, key, record);
            }
            if (key.equals("kargo")) {
                Map<String, Object> state = find(catalog(call, "states"), "id", record.get("province"));
                record.put("city", Records.place(record.getOrDefault("district", ""), state));
            }
            if (key.equals("mp_listings")) record.put("state", Boolean.TRUE.equals(record.get("sync")) ? "sync" : "manual");
            if (values.containsKey("image_1920")) {
                Object picture = values.get("image_1920");
                record.put("image", picture instanceof String ? Gallery.picture(call, (String) picture) : "");
                if (key.equals("products")) Gallery.cover(record);
            }

            Records.touch(record);
            return of("record", Records.detail(call, key, record), "record_id", record.get("id"));
        });
    }

    private static Map<String, Object> catalogOptions(Call call) throws Exception {
        call.company();
        String key = call.str("key");
        if (key.equals("states") && call.integer("country_id") == 0) throw ManagerServer.userError("Önce ülke seçin.");
        List<Map<String, Object>> items = new ArrayList<>();
        int found = 0;
        for (Map<String, Object> option : catalog(call, key)) {
            if (key.equals("states") && number(option.get("country")) != call.integer("country_id")) continue;
            if (!Records.lower(option.get("name")).contains(Records.lower(call.str("query").trim()))) continue;
            if (found++ < 30) items.add(of("id", option.get("id"), "name", option.get("name")));
        }
        return of("items", items, "has_more", found > 30);
    }

    /** Pickers of drafts: partners, products for sale or purchase, projects. */
    private static Map<String, Object> options(Call call) throws Exception {
        String key = call.str("key");
        if (List.of("kargo_states", "kargo_users", "kargo_public_categs").contains(key)) return picks(call, key);
        String section = key.equals("partners") ? "contacts" : key.endsWith("_products") ? "products" : key;
        List<Map<String, Object>> items = new ArrayList<>();
        int found = 0;
        for (Map<String, Object> record : Records.inCompany(call, section, call.company())) {
            if ("archived".equals(record.get("state")) || !Records.matches(call, section, record, call.str("query"))) continue;
            if (key.equals("sale_products") && !Boolean.TRUE.equals(record.get("sale_ok")) || key.equals("purchase_products") && !Boolean.TRUE.equals(record.get("purchase_ok"))) continue;
            if (found++ >= 30) continue;
            Map<String, Object> item = of("id", record.get("id"), "name", record.get("name"));
            if (section.equals("products"))
                item.putAll(of("title", record.get("name"), "price", ((Number) record.get(key.equals("purchase_products") ? "cost" : "price")).doubleValue(),
                        "code", record.getOrDefault("barcode", ""), "currency", "TRY", "uom", Records.unit(call, record), "stock", Records.stock(record)));
            items.add(item);
        }
        return of("items", items, "has_more", found > 30);
    }

    /** Intake pickers: provinces, the workspace's users, the web shop's categories. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> picks(Call call, String key) throws Exception {
        long company = call.company();
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> catalog = (Map<String, Object>) call.workspace.getOrDefault("catalog", of());
        List<Map<String, Object>> source = key.equals("kargo_users") ? maps(call.workspace, "users") : maps(catalog, key.equals("kargo_states") ? "states" : "public_categories");
        for (Map<String, Object> item : source) {
            if (key.equals("kargo_states") && number(item.get("country")) != 90) continue;
            if (key.equals("kargo_users") && (!Call.list(item, "companies").contains(company) || Boolean.FALSE.equals(item.get("active")))) continue;
            if (Records.lower(item.get("name")).contains(Records.lower(call.str("query").trim()))) items.add(of("id", item.get("id"), "name", item.get("name")));
        }
        return of("items", items, "has_more", false);
    }

    /** A plain contact: created with its name, e-mail and phone, or those changed. */
    private static Map<String, Object> contactSave(Call call) throws Exception {
        return call.once(() -> {
            if (call.str("name").trim().isEmpty()) throw ManagerServer.userError("Ad veya unvan zorunlu.");
            Map<String, Object> record;
            if (call.integer("record_id") > 0) {
                record = Records.get(call, "contacts", call.integer("record_id"));
                Actions.fresh(record, call.str("updated"));
            } else {
                record = of("id", Records.nextId(call), "company", call.company(), "kind", "customer");
                Records.add(call.workspace, "contacts", record);
            }
            record.put("name", call.str("name").trim());
            record.put("email", call.str("email").trim());
            record.put("phone", call.str("phone").trim());
            Records.touch(record);
            return of("key", "contacts", "record_id", record.get("id"), "record", Records.detail(call, "contacts", record));
        });
    }

    private static Map<String, Object> vendorForm(Call call) throws Exception {
        Map<String, Object> product = Records.get(call, "products", call.integer("record_id"));
        Map<String, Object> line = call.integer("vendor_id") == 0 ? of("min_qty", 1, "delay", 1, "price", product.get("cost"))
                : find(maps(product, "vendors"), "id", call.integer("vendor_id"));
        if (line == null) throw ManagerServer.userError("Tedarikçi fiyatı bulunamadı.");
        Map<String, Object> form = form(call, "vendor", line);
        form.put("updated", String.valueOf(number(product.get("updated"))));
        form.put("vendor_id", call.integer("vendor_id"));
        form.put("product", product.get("name"));
        return form;
    }

    private static Map<String, Object> vendorSave(Call call) throws Exception {
        return call.once(() -> {
            Map<String, Object> product = Records.get(call, "products", call.integer("record_id"));
            Actions.fresh(product, call.str("updated"));
            List<Map<String, Object>> vendors = maps(product, "vendors");
            Map<String, Object> line = find(vendors, "id", call.integer("vendor_id"));
            if (call.str("operation").equals("delete")) vendors.remove(line);
            else {
                if (line == null) {
                    long next = 1;
                    for (Map<String, Object> vendor : vendors) next = Math.max(next, number(vendor.get("id")) + 1);
                    line = of("id", next, "min_qty", 1, "delay", 1, "price", product.get("cost"));
                    vendors.add(line);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) call.params.getOrDefault("values", of());
                apply("vendor", line, values);
                if (line.get("partner") == null) { vendors.remove(line); throw ManagerServer.userError("Tedarikçi zorunludur."); }
            }
            Records.touch(product);
            return of("record", Records.detail(call, "products", product), "record_id", product.get("id"));
        });
    }
}
