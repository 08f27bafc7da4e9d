/* Part of the stand-in server: stock moves; a validated shipment changes the products' quantities. */
package standin;

import static standin.Call.maps;

import java.util.Map;

final class Stock {
    private Stock() { }

    /** Validates the shipment: outgoing lines leave stock, incoming lines arrive. */
    static void validate(Call call, Map<String, Object> picking) {
        long sign = "incoming".equals(picking.get("kind")) ? 1 : -1;
        for (Map<String, Object> line : maps(picking, "lines")) {
            Map<String, Object> product = Call.find(Records.every(call.workspace, "products"), "id", line.get("product"));
            Object done = line.getOrDefault("done", line.get("quantity"));
            product.put("qty", Call.number(product.get("qty")) + sign * Math.round(((Number) done).doubleValue()));
            Records.touch(product);
        }
        picking.put("state", "done");
    }
}
