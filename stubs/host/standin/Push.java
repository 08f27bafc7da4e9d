/* Part of the stand-in server: devices registered for push notifications, and test pushes (kept, since nothing here can reach a phone). */
package standin;

import static standin.Call.maps;
import static standin.Call.number;
import static standin.Call.of;

import java.util.ArrayList;
import java.util.Map;

final class Push {
    private Push() { }

    static void register(Map<String, ManagerServer.Route> routes) {
        routes.put("push_register", Push::register);
        routes.put("push_unregister", call -> { call.user(); maps(call.workspace, "push_devices").removeIf(d -> call.str("token").equals(d.get("token"))); return of("message", "Bildirimler kapatıldı."); });
        routes.put("push_test", Push::test);
    }

    private static Map<String, Object> register(Call call) throws Exception {
        Map<String, Object> user = call.user();
        if (call.str("token").isEmpty()) throw ManagerServer.userError("Bildirim anahtarı yok.");
        Map<String, Object> device = Call.find(maps(call.workspace, "push_devices"), "token", call.str("token"));
        if (device == null) maps(call.workspace, "push_devices").add(device = of("token", call.str("token")));
        device.put("user", user.get("id"));
        device.put("company", call.company());
        device.put("platform", call.str("platform"));
        if (call.params.containsKey("topics")) device.put("topics", new ArrayList<>(Call.list(call.params, "topics")));
        device.put("registered", Call.utcNow());
        return of("message", "Bildirim ayarları kaydedildi.");
    }

    private static Map<String, Object> test(Call call) throws Exception {
        Map<String, Object> user = call.user();
        Map<String, Object> device = Call.find(maps(call.workspace, "push_devices"), "token", call.str("token"));
        if (device == null || number(device.get("user")) != number(user.get("id"))) throw ManagerServer.userError("Bu cihaz bildirim için kayıtlı değil.");
        maps(call.workspace, "pushes").add(of("token", call.str("token"), "title", "DORDERIA Yönetim", "body", "Test bildirimi: bildirimler çalışıyor.", "id", "test-" + Call.utcNow()));
        return of("message", "Test bildirimi gönderildi.");
    }
}
