/* Part of the stand-in server: the business records of a workspace, by section and company. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Records {
    private Records() { }

    /** The section's records that belong to the company. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> of(Call call, String section, long company) {
        Map<String, Object> records = (Map<String, Object>) call.workspace.getOrDefault("records", Map.of());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> record : (List<Map<String, Object>>) records.getOrDefault(section, List.of()))
            if (Call.number(record.get("company")) == company) out.add(record);
        return out;
    }
}
