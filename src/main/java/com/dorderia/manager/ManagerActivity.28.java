package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);

    private String origin = "";
    private String domain = "";
    private SessionStore sessions;
    private volatile long sessionExpires;
    private ManagerApi api;
    private AppLock appLock;
    private LinearLayout content;
    private int ekipMemberId;

    private JSONObject overview;
    private String section = "", detailTab = "summary", screen = "home";
    private boolean busy = false, alive = true;
    private boolean lockEnabling; // a system auth flow is in progress
    private View notice;                       // the visible, dismissable bar

    /** Asks for confirmation and an optional reason before removing a record. */
    private void removeConfirm(String key, int recordId, JSONObject record, JSONObject choice) {
        LinearLayout body = col(); pad(body, 20, 4);
        body.addView(text(choice.optString("description"), 14, INK, false));
        gap(body, 10);
        EditText reason = new EditText(this);
        reason.setTextSize(14);
        reason.setHint("Sebep (isteğe bağlı) · ör. yanlış giriş");
        reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        body.addView(reason);
        new AlertDialog.Builder(this)
            .setTitle(choice.optString("label") + "?")
            .setView(body)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton(choice.optBoolean("danger") ? "Evet, kaldır" : "Onayla", (dialog, which) ->
                request("remove", with(with(with(with(with(params(), "key", key),
                    "record_id", recordId), "choice", choice.optString("key")),
                    "updated", record.optString("updated")),
                    "reason", reason.getText().toString().trim()),
                result -> removed(key, recordId, result)))
            .show();
    }

    private void removed(String key, int id, JSONObject result) {
        JSONObject successor = result.optJSONObject("open"), fresh = result.optJSONObject("record");
        // The server opens a successor record, returns the refreshed record, or returns neither.
        // With neither, screen and section are set as if leaving this section's detail screen
        // before back() runs.
        if (successor != null) { detailTab = "summary"; detail(successor.optString("key"), successor.optInt("record_id")); }
        else if (fresh != null) { detailTab = "summary"; renderDetail(key, id, fresh); }
        else { screen = "detail"; section = key; back(); }

        JSONObject undo = result.optJSONObject("undo");
        String message = result.optString("message", "İşlem tamamlandı.");
        if (undo == null) { showNotice(message, null); return; }
        // When the server returns an undo, it is offered on the notice bar itself.
        showNotice(message, () -> request("remove", with(with(with(with(params(), "key", key), "record_id", id),
            "choice", undo.optString("choice")), "updated", undo.optString("updated")), restored -> {
                JSONObject record = restored.optJSONObject("record");
                // Without a restored record, the screen stays where removed() left it and only the
                // message changes.
                if (record != null) { detailTab = "summary"; renderDetail(key, id, record); }
                showNotice(restored.optString("message", "Geri alındı."), null);
            }));
    }

    /** Shows a message bar near the bottom of the screen, optionally with an undo action.
     *  The bar removes itself after a few seconds (longer when it carries an undo). */
    private void showNotice(String message, Runnable undo) {
        ViewGroup host = (ViewGroup) getWindow().getDecorView();
        // Only one bar is shown at a time; a new message replaces the previous bar at once.
        if (notice != null) host.removeView(notice);
        LinearLayout bar = row(); View shown = bar; pad(bar, 16, 8);
        bar.setBackground(bg(Color.rgb(33, 37, 41), 12));
        bar.setMinimumHeight(dp(52)); bar.setElevation(dp(6));
        // The message takes the remaining width so the undo button keeps its place on the right.
        bar.addView(text(message, 14, Color.WHITE, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (undo != null) {
            TextView action = text("GERİ AL", 14, Color.rgb(255, 176, 128), true);
            pad(action, 12, 10); action.setMinHeight(dp(48)); action.setGravity(Gravity.CENTER);
            action.setOnClickListener(v -> {
                // A newer bar may have replaced this one by now, so the field is cleared only when
                // it still points here.
                host.removeView(shown); if (notice == shown) notice = null;
                // The undo must not run on top of a request that is still in flight.
                whenIdle(undo, 25);
            });
            bar.addView(action);
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the bar spans the width, 12 dp from each
        // side and 124 dp above the bottom edge.
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        at.setMargins(dp(12), 0, dp(12), dp(124));
        host.addView(bar, at); notice = bar;
        // The timer only removes the bar if it is still the current one, so an older bar's timer
        // never takes down a newer bar. A bar with undo stays 10 s, a plain one 4 s.
        bar.postDelayed(() -> { if (notice == shown) { host.removeView(shown); notice = null; } }, undo != null ? 10000 : 4000);
    }

    /** Runs an action once no request is in flight, checking again every 300 ms a limited
     *  number of times before giving up with an error message. */
    private void whenIdle(Runnable action, int triesLeft) {
        // Checks run on the main looper. When the activity is no longer alive, the chain stops
        // without running the action or showing an error.
        if (!busy) { action.run(); return; }
        if (triesLeft <= 0) { error("Uygulama meşgul; işlemi yeniden deneyin."); return; }
        new Handler(getMainLooper()).postDelayed(() -> {
            if (alive) whenIdle(action, triesLeft - 1); // check again
        }, 300);
    }

    // ---------- Güvenlik / Hesap ----------
    private void accountSecurity() {
        textSizeSetting(card(content));

        LinearLayout card = card(content);
        card.addView(headingText("Güvenlik", 14));
        CheckBox lock = new CheckBox(this);
        lock.setText("Uygulama kilidi (parmak izi / ekran kilidi)");
        lock.setMinHeight(dp(48));
        // The initial state is set before the listener is attached, so it does not trigger the
        // lock flow.
        lock.setChecked(appLock.enabled());
        lock.setOnCheckedChangeListener((v, checked) -> {
            // Turning the lock off needs no authentication.
            if (!checked) { appLock.setEnabled(false); return; }
            if (!appLock.enabled()) {
                if (!appLock.deviceSecure()) {
                    // Unchecking here calls the listener again with false, which disables a lock
                    // that was already off.
                    v.setChecked(false);
                    error("Önce telefonun ayarlarından ekran kilidi (PIN, desen veya parmak izi) tanımlayın.");
                    return;
                }
                // The user has to authenticate before the lock is switched on.
                lockEnabling = true;
                // When the prompt cannot start, the flag and checkbox are reset at once. Otherwise
                // both stay set while the system flow runs.
                if (!appLock.prompt("Uygulama kilidini açmak için doğrulayın")) {
                    lockEnabling = false; v.setChecked(false);
                }
            }
        });
        card.addView(lock);
        card.addView(text("Açılışta ve uygulama 1 dakikadan uzun arka planda kaldığında telefonunuzun kilidi sorulur.", 12, MUTED, false));

        // The morning summary option is only offered when the server reports it.
        if (overview != null && overview.has("morning")) {
            gap(card, 6);
            CheckBox morning = new CheckBox(this);
            morning.setText("Sabah 09:00 özeti (sesli bildirim)");
            morning.setMinHeight(dp(48));
            morning.setChecked(overview.optBoolean("morning"));
            // 10 tries lets the toggle wait about 3 s for a running request. The stored flag takes
            // the server's answer, while the message follows what the user picked.
            morning.setOnCheckedChangeListener((v, checked) -> whenIdle(() ->
                request("today_morning", with(params(), "enabled", checked), result -> {
                    try { overview.put("morning", result.optBoolean("enabled")); } catch (JSONException ignored) {}
                    showNotice(checked ? "Sabah özeti açık. Her gün 09:00'da." : "Sabah özeti kapatıldı.", null);
                }), 10));
            card.addView(morning);
            card.addView(text("Dünün satışı ve tahsilatı, bugün vadesi gelenler, bekleyen kargolar. Bildirimde rakam görünmez; uygulamada açılır.", 12, MUTED, false));
        }
    }

    // ---------- Giriş (depo / demo) ----------
    /** Whether this session points at the demo workspace. */
    private boolean isDemo() { return origin != null && origin.startsWith("https://demo."); }

    /** Signs out of any current session and signs in to the demo workspace. */
    private void tryDemo() {
        if (busy) return;
        String demo;
        // The current session is cleared only after the demo origin has been accepted. If it is
        // rejected, the user stays signed in where they were.
        try { demo = OriginPolicy.origin("https://demo." + domain, domain); }
        catch (IllegalArgumentException e) { error("Demo şu anda kullanılamıyor."); return; }
        // The old client and stored session are cleared before switching origin, so nothing from
        // the previous workspace reaches the demo server.
        if (api != null) api.clear();
        sessions.clear(); sessionExpires = 0; overview = null;
        origin = demo; api = new ManagerApi(origin);
        request("login", with(with(new JSONObject(), "login", "demo@workspace.example"), "password", "DEMO_PASSWORD"), result -> {
            signedIn(result);
            new AlertDialog.Builder(this)
                .setTitle("Örnek işletmeye hoş geldiniz")
                .setMessage("Bu, uydurma verilerle dolu bir örnek market. Gönül rahatlığıyla her şeyi deneyin: teklif hazırlayın, tahsilat girin, kargo oluşturun, kaydı kaldırın.\n\nVeriler her gece sıfırlanır; e-posta gönderilmez.\n\nKendi işletmeniz için: workspace.example › Ücretsiz deneme.")
                .setPositiveButton("Başla", null).show();
        });
    }

    // ---------- Bağlantı (bilgisayardan telefona) ----------
    /** The link this launch was opened with, if it came from a VIEW intent. */
    private String pairLink(Intent intent) {
        // Only VIEW intents that carry data give a link; anything else yields null.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            return intent.getData().toString();
        return null;
    }

    /** Opens the barcode scanner to read a pairing QR code. */
    private void scanPair() {
        if (busy) return;
        Intent scan = new Intent(this, BarcodeActivity.class).putExtra("mode", "pair");
        // The scan result comes back with request code 89.
        startActivityForResult(scan, 89);
    }

    /** Validates a scanned pairing QR and, after confirmation, signs in with its code. */
    private void pairScanned(String raw) {
        String target, code = null;
        try {
            // Any failure here goes to the same "not a pairing code" dialog: a bad URI, a rejected
            // origin, the wrong path, or a missing or malformed code.
            URI u = new URI(raw.trim());
            // Only scheme, host and port are kept for the origin; user info, path, query and
            // fragment are dropped. A port of -1 means none was given.
            String host = u.getScheme() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
            target = OriginPolicy.resolve(host, domain);
            // The path must match exactly, so a trailing slash is rejected.
            if (!"/yonetim/baglan".equals(u.getPath())) throw new IllegalArgumentException();
            String query = u.getRawQuery();
            // The raw query is split on '&'. If "k=" appears more than once, the last one wins.
            // Percent-escapes stay encoded and then fail the character check.
            if (query != null) for (String p : query.split("&")) { if (p.startsWith("k=")) code = p.substring(2); }
            // The code must be 20–64 letters, digits, '_' or '-'; "k=abc" is rejected for length.
            if (code == null || !code.matches("[A-Za-z0-9_-]{20,64}")) throw new IllegalArgumentException();
        } catch (Exception wrong) {
            new AlertDialog.Builder(this).setTitle("Bu bir DORDERIA bağlantı kodu değil")
                .setMessage("Bilgisayarda DORDERIA'ye girin; sağ üstte adınız › Tercihlerim › Mobil uygulama › Telefonu bağla. Çıkan QR'ı okutun.")
                .setPositiveButton("Tamam", null).show(); return;
        }
        // Final copies are kept for use inside the confirm button's lambda.
        final String server = target, connectionCode = code;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Telefon bağlansın mı?");
        StringBuilder customer = new StringBuilder().append(workspaceLabel(server))
            .append(" çalışma alanına, QR'ı bilgisayarda oluşturan kişinin hesabıyla girilecek. Şifre gerekmez.")
            .append(server.endsWith("." + domain) ? "" : "\n\nBu adres DORDERIA'e ait değil; yalnız kendi şirketinizin sunucusuysa bağlanın.")
            .append(overview != null ? "\n\nBu telefondaki mevcut oturum kapanır." : "");
        dialog.setMessage(customer.toString()).setNegativeButton("Vazgeç", null)
            .setPositiveButton("Bağlan", (d, w) -> {
                // The old session is dropped only after the user confirms, and before the origin
                // changes, so it is never sent to the new server.
                if (api != null) api.clear();
                sessions.clear(); sessionExpires = 0; overview = null;
                origin = server; api = new ManagerApi(origin);
                request("pair_login", with(new JSONObject(), "code", connectionCode), result -> {
                    signedIn(result);
                    showNotice("Telefon bağlandı. Hoş geldiniz, " + result.optString("user") + ".", null);
                });
            }).show();
    }

    // ---------- Ekip ----------
    /** A readable date for a last-activity stamp, or a note that there was no sign-in yet. */
    private String ekipWhen(String stamp) {
        // optString gives "" for a missing key, so absent and empty stamps both read as no sign-in
        // yet.
        return (stamp == null || stamp.isEmpty()) ? "henüz giriş yok" : localDate(stamp);
    }

    private void ekipHome() {
        request("team_overview", params(), data -> {
            screen = "team"; section = ""; base(true);
            title("Ekip", data.optString("company"));
            JSONArray templates = data.optJSONArray("templates");
            content.addView(button("+ Çalışan davet et", true, () -> ekipInvite(templates)));
            gap(content, 6);
            LinearLayout audit = card(content);
            menuRow(audit, "Kim ne yaptı · son 30 gün", this::ekipActivity);
            gap(content, 6);

            JSONArray members = data.optJSONArray("members");
            // A missing list counts as 0 members.
            sectionHeading("Ekip (" + (members == null ? 0 : members.length()) + ")");
            LinearLayout list = card(content);
            if (members != null) for (int i = 0; i < members.length(); i++) {
                JSONObject person = members.optJSONObject(i);
                // Dividers go between rows only, never before the first.
                if (i > 0) divider(list); ekipRow(list, person);
            }
            JSONArray former = data.optJSONArray("former");
            if (former != null && former.length() > 0) {
                gap(content, 6); sectionHeading("Ayrılanlar");
                LinearLayout gone = card(content);
                for (int i = 0; i < former.length(); i++) { if (i > 0) divider(gone); ekipRow(gone, former.optJSONObject(i)); }
            }
            gap(content, 8);
            content.addView(text("Sistem yöneticisi yetkisi telefondan verilmez. Birden fazla şirkete erişen hesaplar bilgisayardaki Kullanıcılar ekranından yönetilir.", 12, MUTED, false));
        });
    }

    private void ekipRow(LinearLayout parent, JSONObject person) {
        LinearLayout line = col(); pad(line, 4, 8);
        LinearLayout head = row();
        head.addView(text(person.optString("name") + (person.optBoolean("me") ? " (siz)" : ""), 15, INK, true),
            new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(text(person.optString("template_title"), 12, TEAL, true));
        line.addView(head); gap(line, 2);
        // The device count appears only when it is above zero.
        String devices = person.optInt("devices") > 0 ? person.optInt("devices") + " cihaz · " : "";
        line.addView(text(person.optString("login") + " · " + devices + "son: " + ekipWhen(person.optString("last_activity")), 12, MUTED, false));
        clickable(line, () -> ekipMember(person.optInt("id")));
        parent.addView(line);
    }

    private void ekipMember(int userId) {
        request("team_member", with(params(), "user_id", userId), data -> ekipRender(data));
    }

    private void ekipRender(JSONObject data) {
        int id = data.optInt("id");
        ekipMemberId = id;
        screen = "team_member"; section = ""; base(true);
        title(data.optString("name"), data.optString("login"));
        boolean editable = data.optBoolean("editable"), active = data.optBoolean("active");

        LinearLayout role = card(content);
        role.addView(headingText("Rol", 14));
        fieldRow(role, "Şu an", data.optString("template_title"));
        JSONArray templates = data.optJSONArray("templates");
        if (templates != null) for (int i = 0; i < templates.length(); i++) {
            JSONObject t = templates.optJSONObject(i);
            // Only the current template's description is shown, matched by key.
            if (t.optString("key").equals(data.optString("template")))
                role.addView(text(t.optString("description"), 12, MUTED, false));
        }
        // The restriction note appears only when the member cannot be edited.
        if (!editable && !data.optString("restriction").isEmpty()) {
            gap(role, 6); role.addView(text(data.optString("restriction"), 12, Color.rgb(137, 79, 0), false));
        }
        // Changing the role needs a member who is both editable and active.
        if (editable && active) { gap(role, 6); role.addView(button("Rolü değiştir", false, () -> ekipChooseRole(data))); }

        // Devices are listed only for active members.
        if (active) {
            LinearLayout devices = card(content);
            devices.addView(headingText("Bağlı cihazlar", 14));
            JSONArray list = data.optJSONArray("devices_list");
            if (list == null || list.length() == 0)
                devices.addView(text("Açık oturum yok.", 13, MUTED, false));
            else for (int i = 0; i < list.length(); i++) {
                JSONObject device = list.optJSONObject(i);
                if (i > 0) divider(devices);
                LinearLayout line = row();
                LinearLayout words = col();
                words.addView(text(device.optString("label") + (device.optBoolean("current") ? " · bu cihaz" : ""), 14, INK, true));
                words.addView(text((device.optString("place").isEmpty() ? "" : device.optString("place") + " · ")
                    + "son: " + ekipWhen(device.optString("last_activity")), 12, MUTED, false));
                line.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
                // The current device cannot be signed out from here. Other devices can be, by an
                // editor or by the member themself.
                if (!device.optBoolean("current") && (editable || data.optBoolean("me")))
                    line.addView(quiet("Çıkış yaptır", () -> new AlertDialog.Builder(this)
                        .setTitle("Bu cihazdan çıkış yaptırılsın mı?")
                        .setMessage(device.optString("label") + "\n\nKayıp veya çalınan telefon için kullanın. Yeniden girmek için şifre gerekir.")
                        .setNegativeButton("Vazgeç", null)
                        .setPositiveButton("Çıkış yaptır", (d3, w3) ->
                            request("team_device_revoke", with(with(params(), "user_id", id), "device_id", device.optInt("id")), result -> {
                                // The revoke response carries the updated member, so the screen is
                                // redrawn without another fetch.
                                ekipRender(result.optJSONObject("member")); showNotice(result.optString("message"), null);
                            })).show()));
                devices.addView(line);
            }
        }

        if (editable) {
            LinearLayout actions = card(content);
            // Active members can get a link or be removed; inactive members can only be taken
            // back.
            if (active) {
                menuRow(actions, "Şifre belirleme bağlantısı gönder", () ->
                    request("team_link", with(params(), "user_id", id), this::ekipShare));
                line(actions);
                menuRow(actions, "Ekipten çıkar", () -> new AlertDialog.Builder(this)
                    .setTitle(data.optString("name") + " ekipten çıkarılsın mı?")
                    .setMessage("Girişi kapatılır ve tüm cihazlardaki oturumları sonlanır. Geçmiş kayıtları (satış, fatura, notlar) bozulmaz. İstediğinizde geri alabilirsiniz.")
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Ekipten çıkar", (d2, w2) ->
                        request("team_remove", with(with(params(), "user_id", id), "updated", data.optString("updated")), result -> {
                            showNotice(result.optString("message"), null); ekipHome();
                        })).show());
            } else menuRow(actions, "Ekibe geri al", () ->
                request("team_restore", with(params(), "user_id", id), result -> {
                    // After restoring, the member is fetched again to redraw the screen.
                    showNotice(result.optString("message"), null); ekipMember(id);
                }));
        }
        JSONArray recent = data.optJSONArray("activity");
        sectionHeading("Son işlemleri");
        if (recent == null || recent.length() == 0) empty("Son 30 günde işlem yok", "");
        else ekipItems(recent);
    }

    private void ekipChooseRole(JSONObject data) {
        // Without templates, the role chooser does not open.
        JSONArray templates = data.optJSONArray("templates"); if (templates == null) return;
        String[] labels = new String[templates.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject t = templates.optJSONObject(i);
            labels[i] = t.optString("title") + " — " + t.optString("description");
        }
        choices("Yeni rol", labels, index -> {
            // Labels were built in template order, so the chosen index points at the same
            // template.
            JSONObject template = templates.optJSONObject(index);
            request("team_role", with(with(with(params(), "user_id", data.optInt("id")), "template", template.optString("key")),
                "updated", data.optString("updated")), result -> {
                    // The role response is the member itself and is rendered directly.
                    ekipRender(result); showNotice("Rol güncellendi: " + template.optString("title"), null);
                });
        });
    }

}
