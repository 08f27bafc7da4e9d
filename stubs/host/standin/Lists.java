/* Part of the stand-in server: section lists, record details and the global search. */
package standin;

import static standin.Call.of;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Lists {
    static final int PAGE = 30;
    /** Kargo's tabs: key, label, and the states each shows. */
    static final String[][] KARGO_TABS = {{"k_all", "Tümü", ""}, {"k_draft", "Gönderilmedi", "k_draft"}, {"k_sent", "Kargoda", "sent"},
            {"k_shipped", "Transferde", "shipped"}, {"k_delivered", "Ulaştı", "delivered"}};

    private Lists() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("list", Lists::list);
        routes.put("detail", call -> Records.detail(call, call.str("key"), Records.get(call, call.str("key"), call.integer("record_id"))));
        routes.put("search_all", Lists::search);
    }

    private static Map<String, Object> list(Call call) throws Exception {
        String key = call.str("key"), filter = call.str("filter").isEmpty() ? "all" : call.str("filter");
        List<Map<String, Object>> records = new ArrayList<>();
        String tab = "";
        if (key.equals("kargo")) tab = filter.startsWith("k_") ? filter : "k_all";
        for (Map<String, Object> record : Records.inCompany(call, key, call.company())) {
            if (!Records.matches(call, key, record, call.str("query")) || "archived".equals(record.get("state"))) continue;
            if (filter.equals("open") && !Records.open(key, record)) continue;
            if (filter.equals("report") && !Records.pending(key, record)) continue;
            if (filter.equals("analysis") && !Reports.counts(call.str("report_key"), record, analysisFrom(call), analysisTo(call))) continue;
            if (!tab.isEmpty() && !inTab(tab, record)) continue;
            if (key.equals("contacts") && !call.str("partner_kind").isEmpty() && !call.str("partner_kind").equals("all")
                    && !call.str("partner_kind").equals(record.get("kind") + "s")) continue;
            records.add(record);
        }
        records.sort(call.str("sort").equals("name") ? Comparator.comparing(r -> Records.lower(r.get("name")))
                : Comparator.<Map<String, Object>>comparingLong(r -> Call.number(r.get("changed"))).thenComparing(r -> String.valueOf(r.getOrDefault("date", ""))).thenComparing(r -> Call.number(r.get("id"))).reversed());
        int offset = (int) call.integer("offset");
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = offset; i < Math.min(records.size(), offset + PAGE); i++) items.add(Records.item(call, key, records.get(i)));
        Map<String, Object> reply = of("items", items, "has_more", records.size() > offset + PAGE,
                "filter_applied", filter.equals("open") || filter.equals("report"));
        if (key.equals("kargo")) {
            List<Map<String, Object>> tabs = new ArrayList<>();
            for (String[] each : KARGO_TABS) {
                int count = 0;
                for (Map<String, Object> record : Records.inCompany(call, key, call.company())) if (inTab(each[0], record)) count++;
                tabs.add(of("key", each[0], "label", each[1], "count", count));
            }
            reply.put("tabs", tabs);
            reply.put("tab", tab);
            reply.put("default_tab", "k_all");
        }
        return reply;
    }

    private static java.time.LocalDate analysisFrom(Call call) { return call.str("date_from").isEmpty() ? call.period()[0] : java.time.LocalDate.parse(call.str("date_from")); }

    private static java.time.LocalDate analysisTo(Call call) { return call.str("date_to").isEmpty() ? call.period()[1] : java.time.LocalDate.parse(call.str("date_to")); }

    private static boolean inTab(String tab, Map<String, Object> record) {
        for (String[] each : KARGO_TABS) if (each[0].equals(tab)) return each[2].isEmpty() || each[2].equals(record.get("state"));
        return false;
    }

    /** Up to five matches a section, in the order of the overview's sections. */
    private static Map<String, Object> search(Call call) throws Exception {
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> section : SignIn.sections(call)) {
            String key = String.valueOf(section.get("key"));
            if (key.equals("inventory")) continue;
            List<Map<String, Object>> items = new ArrayList<>();
            int found = 0;
            for (Map<String, Object> record : Records.inCompany(call, key, call.company()))
                if (Records.matches(call, key, record, call.str("query")) && found++ < 5) {
                    Map<String, Object> item = Records.item(call, key, record);
                    item.put("currency", "₺");
                    items.add(item);
                }
            if (found > 0) groups.add(of("key", key, "title", section.get("title"), "more", found > 5, "items", items));
        }
        return of("groups", groups);
    }
}
