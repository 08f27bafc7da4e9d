/*
 * Part of the stand-in server: what a customer's message (or a picture of one, read with Debian's
 * tesseract) says: the customer, phone, address, district and province, cash on delivery and the
 * products, and the records made from it.
 */
package standin;

import static standin.Call.find;
import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Messages {
    private static final Pattern PHONE = Pattern.compile("(?:\\+?90[\\s-]?|0)?\\s*\\(?(5\\d{2})\\)?[\\s-]?(\\d{3})[\\s-]?(\\d{2})[\\s-]?(\\d{2})");
    private static final Pattern COD = Pattern.compile("kap[ıi]da [öo]deme\\D{0,12}(\\d+(?:[.,]\\d+)?)");
    private static final Pattern ITEM = Pattern.compile("^(\\d+(?:[.,]\\d+)?)\\s*(?:adet|x|kg|kutu|paket)?\\s+(.{2,})$");

    private Messages() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("contact_from_text", Messages::contact);
        routes.put("order_from_text", Messages::order);
        routes.put("kargo_parse", call -> kargo(call, parse(call, call.str("text"))));
        routes.put("kargo_image", call -> kargo(call, parse(call, read(call))));
        routes.put("kargo_image_draft", Messages::imageDraft);
        routes.put("kargo_bulk", Messages::bulk);
    }

    /** What the message says. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(Call call, String text) throws Exception {
        long company = call.company();
        Map<String, Object> found = of("name", "", "phone", "", "street", "", "district", "", "state", null, "cod", 0.0, "partner", null);
        List<Map<String, Object>> lines = new ArrayList<>();
        List<String> unmatched = new ArrayList<>();
        Matcher phone = PHONE.matcher(text);
        if (phone.find()) found.put("phone", "0" + phone.group(1) + " " + phone.group(2) + " " + phone.group(3) + " " + phone.group(4));
        Matcher cod = COD.matcher(Records.lower(text));
        if (cod.find()) found.put("cod", Double.parseDouble(cod.group(1).replace(',', '.')));
        for (String raw : text.split("\n")) {
            String line = raw.trim(), lower = Records.lower(line);
            if (line.isEmpty() || COD.matcher(lower).find() || PHONE.matcher(line).find()) continue;
            Matcher item = ITEM.matcher(line);
            if (item.matches()) {
                Map<String, Object> product = product(call, company, item.group(2));
                if (product == null) unmatched.add(line);
                if (product == null) found.computeIfAbsent("unmatched_items", k -> new ArrayList<Map<String, Object>>());
                if (product == null) ((List<Map<String, Object>>) found.get("unmatched_items")).add(of("text", item.group(2).trim(), "quantity", Double.parseDouble(item.group(1).replace(',', '.'))));
                else lines.add(of("product", product, "quantity", Double.parseDouble(item.group(1).replace(',', '.'))));
                continue;
            }
            if (line.contains("/")) {
                String[] place = line.substring(line.lastIndexOf(' ', line.indexOf('/')) + 1).split("/");
                Map<String, Object> state = null;
                for (Map<String, Object> each : maps((Map<String, Object>) call.workspace.get("catalog"), "states"))
                    if (Records.lower(each.get("name")).equals(Records.lower(place[place.length - 1].trim()))) state = each;
                if (state != null) {
                    found.put("state", state);
                    String before = line.substring(0, line.indexOf('/')).trim();
                    String district = before.contains(" ") ? before.substring(before.lastIndexOf(' ') + 1) : before;
                    found.put("district", district);
                    String street = before.substring(0, before.length() - district.length()).trim();
                    if (!street.isEmpty() && ((String) found.get("street")).isEmpty()) found.put("street", street);
                    continue;
                }
            }
            if (lower.matches(".*\\b(mah|mahallesi|cad|caddesi|sok|sokak|no|bulvarı|apt)\\b.*")) { found.put("street", line); continue; }
            if (((String) found.get("name")).isEmpty() && !line.matches(".*\\d.*")) found.put("name", line);
        }
        String digits = ((String) found.get("phone")).replaceAll("\\D", "");
        for (Map<String, Object> contact : Records.inCompany(call, "contacts", company)) {
            String own = String.valueOf(contact.getOrDefault("phone", "")).replaceAll("\\D", "");
            boolean samePhone = digits.length() >= 10 && own.endsWith(digits.substring(digits.length() - 10));
            if (samePhone || !((String) found.get("name")).isEmpty() && Records.lower(contact.get("name")).equals(Records.lower(found.get("name")))) found.put("partner", contact);
        }
        found.put("lines", lines);
        found.put("unmatched", unmatched);
        return found;
    }

    /** The company's product the words name: its whole name, else its first word. */
    private static Map<String, Object> product(Call call, long company, String words) {
        String lower = Records.lower(words);
        for (Map<String, Object> product : Records.inCompany(call, "products", company))
            if (lower.contains(Records.lower(product.get("name")))) return product;
        for (Map<String, Object> product : Records.inCompany(call, "products", company)) {
            String first = Records.lower(product.get("name")).split(" ")[0];
            if (first.length() >= 3 && lower.matches(".*\\b" + Pattern.quote(first) + "\\b.*")) return product;
        }
        return null;
    }

    /** The message's customer: the one found, or a new card. */
    static Map<String, Object> customer(Call call, Map<String, Object> found) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> partner = (Map<String, Object>) found.get("partner");
        if (partner != null) return partner;
        if (((String) found.get("name")).isEmpty()) throw ManagerServer.userError("Mesajda müşteri adı bulunamadı.");
        Map<String, Object> state = state(found);
        partner = of("id", Records.nextId(call), "company", call.company(), "name", found.get("name"), "kind", "customer", "phone", found.get("phone"), "email", "",
                "address", found.get("street"), "city", Records.place(found.get("district"), state), "province", state == null ? null : state.get("id"));
        Records.add(call.workspace, "contacts", partner);
        return partner;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> state(Map<String, Object> found) { return (Map<String, Object>) found.get("state"); }

    private static Map<String, Object> contact(Call call) throws Exception {
        Map<String, Object> found = parse(call, call.str("text"));
        boolean created = found.get("partner") == null;
        Map<String, Object> partner = customer(call, found);
        return of("record_id", partner.get("id"), "record", Records.detail(call, "contacts", partner), "created", created);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> order(Call call) throws Exception {
        Map<String, Object> found = parse(call, call.str("text"));
        List<Map<String, Object>> lines = (List<Map<String, Object>>) found.get("lines");
        if (!call.str("mode").equals("create")) {
            List<Map<String, Object>> shown = new ArrayList<>();
            for (Map<String, Object> line : lines) shown.add(of("quantity", line.get("quantity"), "product", ((Map<String, Object>) line.get("product")).get("name")));
            Map<String, Object> partner = (Map<String, Object>) found.get("partner");
            return of("customer", of("name", partner != null ? partner.get("name") : found.get("name"), "new", partner == null, "phone", found.get("phone")),
                    "lines", shown, "unmatched", found.get("unmatched"));
        }
        boolean created = found.get("partner") == null;
        Map<String, Object> partner = customer(call, found);
        long id = Records.nextId(call);
        List<Map<String, Object>> order = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            Map<String, Object> product = (Map<String, Object>) line.get("product");
            order.add(of("id", id * 100 + order.size() + 1, "product", product.get("id"), "quantity", line.get("quantity"), "price", product.get("price")));
        }
        Map<String, Object> quote = of("id", id, "company", call.company(), "name", String.format("S%05d", id), "partner", partner.get("id"), "state", "draft",
                "date", LocalDate.now().toString(), "lines", order, "messages", new ArrayList<>(List.of(of("author", call.user().get("name"), "internal", true,
                        "date", Call.utcNow(), "text", call.str("text")))));
        Records.add(call.workspace, "sales", quote);
        return of("record_id", id, "record", Records.detail(call, "sales", quote), "partner_created", created);
    }

    /** The kargo card's values as the message fills them, with what is still missing. */
    private static Map<String, Object> kargo(Call call, Map<String, Object> found) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> partner = (Map<String, Object>) found.get("partner");
        Map<String, Object> state = state(found);
        Map<String, Object> values = of("recipient_name", partner != null && ((String) found.get("name")).isEmpty() ? partner.get("name") : found.get("name"),
                "phone", found.get("phone"), "street", found.get("street"), "district", found.get("district"), "cod_amount", found.get("cod"), "country_id", 90);
        Map<String, Object> labels = of();
        if (partner != null) { values.put("partner_id", partner.get("id")); labels.put("partner_id", List.of(of("id", partner.get("id"), "name", partner.get("name")))); }
        if (state != null) { values.put("state_id", state.get("id")); labels.put("state_id", List.of(of("id", state.get("id"), "name", state.get("name")))); }
        List<String> missing = new ArrayList<>();
        for (String[] need : new String[][] {{"recipient_name", "alıcı"}, {"phone", "telefon"}, {"street", "adres"}, {"district", "ilçe"}})
            if (String.valueOf(values.get(need[0])).isEmpty()) missing.add(need[1]);
        if (state == null) missing.add("il");
        return of("values", values, "labels", labels, "missing", missing, "partner_found", partner != null);
    }

    /** The picture's text, read with tesseract (the stand-in's own reading, like the server's AI). */
    static String read(Call call) throws Exception {
        if (Boolean.FALSE.equals(call.workspace.get("ai_enabled"))) throw ManagerServer.userError("Görsel okuma için yapay zekâ hizmeti bu çalışma alanında kapalı.");
        File image = File.createTempFile("kargo", ".img");
        try {
            Files.write(image.toPath(), Base64.getMimeDecoder().decode(call.str("image")));
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0 || text.isBlank()) throw ManagerServer.userError("Görselde okunabilir yazı yok.");
            return text;
        } finally {
            image.delete();
        }
    }

    /** A draft kargo from the message, or why not. */
    private static Map<String, Object> draft(Call call, String text) throws Exception {
        if (text.isBlank()) return of("ok", false, "new_partner", false, "missing", List.of(), "name", "", "recipient", "", "error", "Görsel okunamadı.");
        Map<String, Object> found = parse(call, text), shown = kargo(call, found);
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) shown.get("values");
        if (String.valueOf(values.get("recipient_name")).isEmpty() && String.valueOf(values.get("phone")).isEmpty())
            return of("ok", false, "new_partner", false, "missing", shown.get("missing"), "name", "", "recipient", "", "error", "Alıcı ve telefon okunamadı.");
        boolean created = found.get("partner") == null && !((String) found.get("name")).isEmpty();
        Map<String, Object> partner = ((String) found.get("name")).isEmpty() && found.get("partner") == null ? null : customer(call, found);
        long id = Records.nextId(call);
        Map<String, Object> state = state(found);
        Map<String, Object> kargo = of("id", id, "company", call.company(), "name", String.format("KRG%04d", id), "partner", partner == null ? null : partner.get("id"), "state", "k_draft",
                "date", LocalDate.now().toString(), "cod", found.get("cod"), "recipient", values.get("recipient_name"), "phone", found.get("phone"), "address", found.get("street"),
                "district", found.get("district"), "province", state == null ? null : state.get("id"),
                "city", Records.place(found.get("district"), state));
        Records.add(call.workspace, "kargo", kargo);
        return of("ok", true, "new_partner", created, "missing", shown.get("missing"), "name", kargo.get("name"), "recipient", values.get("recipient_name"), "error", "");
    }

    private static Map<String, Object> imageDraft(Call call) throws Exception { return draft(call, read(call)); }

    private static Map<String, Object> bulk(Call call) throws Exception {
        List<Object> texts = Call.list(call.params, "texts");
        if (texts.size() > 30) throw ManagerServer.userError("Tek seferde en çok 30 görsel işlenebilir.");
        List<Map<String, Object>> results = new ArrayList<>();
        for (Object text : texts) results.add(draft(call, String.valueOf(text)));
        return of("results", results);
    }
}
