package com.dorderia.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push notifications: registers this device's push token with the workspace whose session is
 * remembered (SessionStore, by domain), unregisters it on sign-out, and shows the messages that
 * arrive. Reached by ManagerPush through reflection (getMethod, so its entry points are public)
 * and by ManagerMessagingService.
 */
final class PushBridge {
    private static final String PREFS = "manager-push", CHANNEL = "dorderia";
    private static final String[][] TOPICS = {{"web_orders", "Yeni web siparişleri"}, {"mp_orders", "Pazaryeri siparişleri"}, {"form_orders", "Onay bekleyen form siparişleri"}};
    private static final ExecutorService io = Executors.newSingleThreadExecutor();

    private PushBridge() { }

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /** Calls a push route with the remembered session of the domain; null when there is none. */
    private static JSONObject call(Context context, String domain, String route, JSONObject body) throws Exception {
        SessionStore.Saved saved = SessionStore.get(context).load(domain);
        return saved == null ? null : call(saved, route, body);
    }

    /** Calls a push route with a remembered session, in the company it was saved for. */
    private static JSONObject call(SessionStore.Saved saved, String route, JSONObject body) throws Exception {
        ManagerApi api = new ManagerApi(saved.origin);
        api.restoreSession(saved.token);
        try { return api.call(route, body.put("company_id", saved.company)); } finally { api.clear(); }
    }

    /** Registers the device for the workspace once its session is remembered, unless the user turned notifications off here. */
    public static void bind(Context context, String domain) {
        Context app = context.getApplicationContext();
        prefs(app).edit().putString("domain", domain).apply();
        if (prefs(app).getBoolean("off", false)) return;
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> io.execute(() -> {
            try { register(app, domain, token); } catch (Exception ignored) { }
        }));
    }

    /** Sends push_register only when the token, workspace or company differs from the last registration; null without a remembered session. */
    private static JSONObject register(Context app, String domain, String token) throws Exception {
        SessionStore.Saved saved = SessionStore.get(app).load(domain);
        if (saved == null) return null;
        String registration = token + " " + domain + " " + saved.company;
        if (registration.equals(prefs(app).getString("registered", null))) return new JSONObject();
        JSONObject reply = call(saved, "push_register", new JSONObject().put("token", token).put("platform", "android"));
        if (reply != null) prefs(app).edit().putString("token", token).putString("registered", registration).apply();
        return reply;
    }

    /** Unregisters the device; the session is read now, before sign-out removes it. */
    public static void clear(Context context) {
        Callable<JSONObject> unregister = unregister(context.getApplicationContext());
        io.execute(() -> { try { unregister.call(); } catch (Exception ignored) { } });
    }

    /** Forgets the registration now and gives the push_unregister call to make; it answers null when there is nothing to unregister. */
    private static Callable<JSONObject> unregister(Context app) {
        String domain = prefs(app).getString("domain", null), token = prefs(app).getString("token", null);
        prefs(app).edit().remove("token").remove("registered").apply();
        SessionStore.Saved saved = domain == null || token == null ? null : SessionStore.get(app).load(domain);
        return saved == null ? () -> null : () -> call(saved, "push_unregister", new JSONObject().put("token", token));
    }

    /** A token the push service renewed is registered again. */
    public static void renewed(Context context) {
        String domain = prefs(context).getString("domain", null);
        prefs(context).edit().remove("registered").apply();
        if (domain != null) bind(context, domain);
    }

    /** Runs a push route off the main thread and shows its message, or its failure. */
    private static void run(Activity activity, String domain, String route, JSONObject body) {
        run(activity, () -> call(activity, domain, route, body));
    }

    private static void run(Activity activity, Callable<JSONObject> step) {
        io.execute(() -> {
            String message;
            try {
                JSONObject reply = step.call();
                message = reply == null ? "Bildirimler için oturumun bu cihazda açık tutulması gerekir." : reply.optString("message", "Kaydedildi.");
            } catch (Exception failure) { message = failure.getMessage() == null ? "Bildirim ayarı kaydedilemedi." : failure.getMessage(); }
            String shown = message;
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(activity, shown, Toast.LENGTH_LONG).show());
        });
    }

    /** "Anlık bildirimler": whether this device receives them, and a test push. */
    public static void settings(Activity activity, String domain) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 44);
        String token = prefs(activity).getString("token", null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("Anlık bildirimler")
                .setMessage(token != null ? "Bu cihaz işletmenizin bildirimlerini alıyor." : "Bu cihaz henüz bildirim almıyor.").setNegativeButton("Kapat", null);
        if (token != null) dialog.setPositiveButton("Test bildirimi gönder", (d, w) -> {
            try { run(activity, domain, "push_test", new JSONObject().put("token", token)); } catch (Exception ignored) { }
        }).setNeutralButton("Bildirimleri kapat", (d, w) -> {
            prefs(activity).edit().putBoolean("off", true).apply();
            run(activity, unregister(activity.getApplicationContext()));
        });
        else dialog.setPositiveButton("Bildirimleri aç", (d, w) -> {
            prefs(activity).edit().remove("off").putString("domain", domain).apply();
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(current -> run(activity, () -> register(activity.getApplicationContext(), domain, current)));
        });
        dialog.show();
    }

    /** "Mağaza bildirimleri": which store events a manager's device is told about. */
    public static void announcements(Activity activity) {
        String domain = prefs(activity).getString("domain", null), token = prefs(activity).getString("token", null);
        if (domain == null || token == null) { Toast.makeText(activity, "Önce anlık bildirimleri açın.", Toast.LENGTH_LONG).show(); return; }
        String[] labels = new String[TOPICS.length];
        boolean[] chosen = new boolean[TOPICS.length];
        for (int i = 0; i < TOPICS.length; i++) { labels[i] = TOPICS[i][1]; chosen[i] = prefs(activity).getBoolean("topic_" + TOPICS[i][0], true); }
        new AlertDialog.Builder(activity).setTitle("Mağaza bildirimleri").setMultiChoiceItems(labels, chosen, (d, which, on) -> chosen[which] = on)
                .setNegativeButton("Vazgeç", null).setPositiveButton("Kaydet", (d, w) -> {
                    JSONArray topics = new JSONArray();
                    SharedPreferences.Editor edit = prefs(activity).edit();
                    for (int i = 0; i < TOPICS.length; i++) { edit.putBoolean("topic_" + TOPICS[i][0], chosen[i]); if (chosen[i]) topics.put(TOPICS[i][0]); }
                    edit.apply();
                    try { run(activity, domain, "push_register", new JSONObject().put("token", token).put("platform", "android").put("topics", topics)); } catch (Exception ignored) { }
                }).show();
    }

    /** A data message: its title and body as a notification that opens the app. */
    public static void receive(Context context, Map<String, String> data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "İşletme bildirimleri", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, ManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = data.getOrDefault("title", "DORDERIA Yönetim");
        Notification notification = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_manager).setContentTitle(title)
                .setContentText(data.getOrDefault("body", "")).setContentIntent(tap).setAutoCancel(true).build();
        manager.notify(data.getOrDefault("id", title).hashCode(), notification);
    }
}
