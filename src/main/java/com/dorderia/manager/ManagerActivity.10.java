package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43); private static final int TEAL = Color.rgb(28, 75, 104); private static final int MUTED = Color.rgb(91, 102, 112); private static final int LINE = Color.rgb(228, 224, 216); private static final int SOFT = Color.rgb(231, 238, 243); private static final int RED = Color.rgb(180, 35, 24);
    private ManagerApi api; private SessionStore sessions; private LinearLayout content; private JSONObject overview; private String origin = "", domain = "", screen = "home", section = ""; private String pendingPair; private int company = 0;
    /**
     * One io thread runs session load and store tasks one after another.
     */
    private boolean busy = false, alive = true; private int generation = 0; private final ExecutorService io = Executors.newSingleThreadExecutor(); private volatile boolean rememberSession = true; private volatile long sessionExpires = 0;
    private ProgressBar progress; private ProgressBar selectionProgress; private TextView selectionFeedback;
    private final ArrayList<View> controls = new ArrayList<>(); private final IdentityHashMap<View, Boolean> enabledBeforeRequest = new IdentityHashMap<>();
    private final NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));

    private void kargoReview() {
        // First page only (offset 0) of drafts, newest first.
        request("list", with(with(with(with(with(params(), "key", "kargo"), "query", ""), "offset", 0), "sort", "recent"), "filter", "k_draft"), data -> {
            JSONArray items = data.optJSONArray("items");
            if (items == null || items.length() == 0) { showNotice("Gönderilmeyi bekleyen taslak kargo yok.", null); return; }
            LinearLayout panel = col(); pad(panel, 14, 4);
            panel.addView(text("Göndermek istediklerinizi işaretli bırakın. Kargonun ayrıntısı için satıra dokunun.", 13, MUTED, false)); gap(panel, 8);
            ScrollView scroll = new ScrollView(this); LinearLayout list = col(); GradientDrawable listBackground = bg(-1, 16); listBackground.setStroke(dp(1), LINE); list.setBackground(listBackground); pad(list, 4, 2); scroll.addView(list);
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
            // Insertion order matches the list, so the summary and the sent ids follow the
            // on-screen order.
            LinkedHashMap<Integer, String> chosen = new LinkedHashMap<>();
            // Assigned below, once the send button and the rows exist.
            Runnable[] sendRef = new Runnable[1]; Runnable[] countRef = new Runnable[1];
            // Goes through sendRef because the send action is built after the rows, once chosen is
            // filled.
            TextView send = button("", true, () -> sendRef[0].run());
            // Created before the rows because tapping a row dismisses this sheet.
            Dialog sheet = fullScreenWindow("DHL'e gönderilecekler", panel);
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index); int id = item.optInt("id"); String name = item.optString("name"); String subtitle = item.optString("subtitle");
                // Every draft starts selected, matching the boxes checked below.
                chosen.put(id, name + (subtitle.isEmpty() ? "" : " · " + subtitle));
                if (index > 0) { View divider = new View(this); divider.setBackgroundColor(LINE); LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1)); dividerParams.setMarginStart(dp(52)); list.addView(divider, dividerParams); }
                LinearLayout itemRow = row(); itemRow.setGravity(16); itemRow.setMinimumHeight(dp(64)); pad(itemRow, 4, 6);
                CheckBox box = new CheckBox(this); box.setChecked(true); box.setContentDescription(name + " gönderilsin");
                String label = chosen.get(id);
                // This listener is attached after setChecked(true), so it fires only on user taps,
                // and countRef is assigned by then.
                box.setOnCheckedChangeListener((compound, checked) -> { if (checked) chosen.put(id, label); else chosen.remove(id); countRef[0].run(); });
                itemRow.addView(box, new LinearLayout.LayoutParams(dp(48), dp(48)));
                LinearLayout texts = col(); pad(texts, 6, 0);
                TextView itemTitle = text(subtitle.isEmpty() ? name : subtitle, 15, INK, false); medium(itemTitle); itemTitle.setMaxLines(1); itemTitle.setEllipsize(TextUtils.TruncateAt.END); texts.addView(itemTitle);
                // The cash-on-delivery part appears only when amount is present and not null.
                String cashOnDelivery = !item.isNull("amount") && item.has("amount") ? " · Kapıda ödeme " + money.format(item.optDouble("amount")) + " " + curSym(item.optString("currency")) : "";
                texts.addView(text(name + cashOnDelivery, 12, MUTED, false));
                itemRow.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f)); itemRow.addView(text("›", 22, MUTED, false));
                // The sheet closes before the detail screen opens.
                clickable(texts, () -> { sheet.dismiss(); detail("kargo", id); });
                list.addView(itemRow, new LinearLayout.LayoutParams(-1, -2));
            }
            // Must run before the send button is added: at this point the last child is the
            // scroll, so the notice lands just above the list.
            if (data.optBoolean("has_more")) { TextView more = text("İlk 30 taslak gösteriliyor. Kalanlar bu gönderimden sonra listelenir.", 12, MUTED, false); pad(more, 4, 8); panel.addView(more, panel.getChildCount() - 1); }
            // Sending is disabled and dimmed while nothing is chosen.
            countRef[0] = () -> { send.setText(chosen.isEmpty() ? "Göndermek için kargo seçin" : "Seçilenleri DHL'e gönder (" + chosen.size() + ")"); send.setEnabled(!chosen.isEmpty()); send.setAlpha(chosen.isEmpty() ? .5f : 1f); };
            countRef[0].run();
            sendRef[0] = () -> {
                if (chosen.isEmpty()) return;
                // At most 12 names are listed in the confirmation.
                StringBuilder summary = new StringBuilder(); int shown = 0;
                // With 13 or more chosen, 12 names are listed and then "…".
                for (String entry : chosen.values()) { if (shown++ == 12) { summary.append("…\n"); break; } summary.append("• ").append(entry).append('\n'); }
                // The ids are taken when the dialog opens; later checkbox changes don't alter this
                // request.
                JSONArray ids = new JSONArray(); for (Integer id : chosen.keySet()) ids.put(id);
                new AlertDialog.Builder(this).setTitle(chosen.size() + " kargo DHL'e gönderilsin mi?").setMessage(summary + "\nSeçilen kargolar DHL'e sipariş olarak iletilir. Yanlış giden olursa kargo kartından iptal edebilirsiniz; kargo taslağa döner.")
                        .setNegativeButton("Vazgeç", null).setPositiveButton("Evet, gönder", (confirm, which) -> { sheet.dismiss(); request("today_kargo_send_all", with(params(), "ids", ids), done -> { showNotice(done.optString("message"), null); refresh(); }); }).show();
            };
            LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-1, dp(52)); sendParams.topMargin = dp(8); sendParams.bottomMargin = dp(6); panel.addView(send, sendParams);
        });
    }

    /**
     * Both failures to open the link end in the same message. The WhatsApp button appears only
     * when a URL is given.
     */
    private void reminders(JSONObject data) { screen = "today_reminders"; section = ""; base(true); title("Vadesi geçen alacaklar", "WhatsApp mesajı hazır gelir; siz gönderirsiniz."); JSONArray rows = data.optJSONArray("items"); String currency = data.optString("currency_symbol"); if (rows == null || rows.length() == 0) { empty("Vadesi geçen alacak yok", ""); return; } for (int index = 0; index < rows.length(); index++) { JSONObject value = rows.optJSONObject(index); LinearLayout current = card(content); LinearLayout top = row(); top.addView(text(value.optString("name"), 15, INK, true), new LinearLayout.LayoutParams(0,-2,1f)); top.addView(text(money.format(value.optDouble("total")) + " " + currency, 15, RED, true)); current.addView(top); current.addView(text(value.optInt("count") + " fatura · en eskisi " + value.optInt("days") + " gün geçti" + (value.optString("phone").isEmpty() ? " · telefon yok" : ""), 12, MUTED, false)); gap(current,8); LinearLayout actions=row(); if(!value.optString("whatsapp_url").isEmpty()) { TextView whatsapp=button("WhatsApp'tan hatırlat", true, () -> { try { ContactActions.open(this,"website",value.optString("whatsapp_url")); } catch (ActivityNotFoundException exception) { error("WhatsApp açılamadı."); } catch (IllegalArgumentException exception) { error("WhatsApp açılamadı."); } }); whatsapp.setBackground(bg(Color.rgb(37,150,90),12)); whatsapp.setTextColor(Color.WHITE); actions.addView(whatsapp,new LinearLayout.LayoutParams(0,dp(44),1f)); } LinearLayout.LayoutParams partnerParams=new LinearLayout.LayoutParams(0,dp(44),1f); partnerParams.setMarginStart(dp(8)); actions.addView(button("Cari kart", false, () -> detail("contacts",value.optInt("partner_id"))),partnerParams); current.addView(actions); } }

    private void title(String heading, String subtitle) { content.addView(headingText(heading, 20)); if (!subtitle.isEmpty()) { gap(content, 3); content.addView(text(subtitle, 13, MUTED, false)); } gap(content, 4); }

    // Large fonts or narrow screens put labels above their values.
    private boolean stackedText() { return getResources().getConfiguration().fontScale > 1.3f || getResources().getConfiguration().screenWidthDp < 320; }

    private void line(LinearLayout parent) { View divider = new View(this); divider.setBackgroundColor(LINE); parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(1))); }

    private void help(String heading, String message) { new AlertDialog.Builder(this).setTitle(heading).setMessage(message).setPositiveButton("Tamam", null).show(); }

    private View iconButton(int glyph, String description, boolean active, Runnable action) {
        // A minimum of 48 dp keeps the touch target usable even though the glyph is 22 dp.
        FrameLayout frame = new FrameLayout(this); frame.setMinimumWidth(dp(48)); frame.setMinimumHeight(dp(48)); frame.setContentDescription(description);
        frame.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 16, 112, 112)), bg(active ? SOFT : 0, 10), bg(-1, 10)));
        frame.addView(new ControlGlyph(this, glyph, active ? TEAL : MUTED), new FrameLayout.LayoutParams(dp(22), dp(22), 17));
        clickable(frame, action); return frame;
    }

    private EditText editField(String hint, int inputType) {
        EditText field = new EditText(this); field.setTextSize(15f); field.setTextColor(INK); field.setHintTextColor(MUTED); field.setHint(hint); field.setInputType(inputType); field.setSingleLine(true); pad(field, 10, 8); field.setMinHeight(dp(48));
        // The framework does not restore the field's text when the activity is recreated.
        GradientDrawable fieldBackground = bg(-1, 10); fieldBackground.setStroke(dp(1), LINE); field.setBackground(fieldBackground); field.setSaveEnabled(false); return field;
    }

    private EditText input(LinearLayout parent, String label, String hint, int inputType) {
        if (!label.isEmpty()) { parent.addView(text(label, 12, sectionColor(), true)); gap(parent, 3); }
        EditText field = editField(hint, inputType); parent.addView(field, new LinearLayout.LayoutParams(-1, -2)); gap(parent, 6); return field;
    }

    private void heading(String heading, String actionLabel, Runnable action) {
        LinearLayout top = row(); top.addView(headingText(heading, 20), new LinearLayout.LayoutParams(0, -2, 1f));
        if (action != null) { LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-2, -2); actionParams.setMarginStart(dp(8)); top.addView(button(actionLabel, true, action), actionParams); } else top.setMinimumHeight(dp(36));
        content.addView(top); gap(content, 4);
    }

    private void fieldRow(LinearLayout parent, String label, String value) {
        // Stacked layout drops the 40/60 split and shows the label above a bold value.
        if (stackedText()) { parent.addView(text(label, 12, MUTED, false)); gap(parent, 2); parent.addView(text(value, 14, INK, true)); return; }
        // Gravity 48 is TOP, so multi-line labels and values start level.
        LinearLayout pair = row(); pair.setGravity(48); pair.addView(text(label, 12, sectionColor(), true), new LinearLayout.LayoutParams(0, -2, 0.4f));
        // Gravity 8388613 is END, so values align to the trailing edge in both text directions.
        TextView valueText = text(value, 14, INK, false); valueText.setGravity(8388613); LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, -2, 0.6f); valueParams.setMarginStart(dp(10)); pair.addView(valueText, valueParams); parent.addView(pair);
    }

    private void menuRow(LinearLayout parent, String label, Runnable action) { LinearLayout entry = row(); entry.setMinimumHeight(dp(48)); entry.addView(text(label, 14, INK, true), new LinearLayout.LayoutParams(0, -2, 1f)); entry.addView(text("›", 22, MUTED, false)); clickable(entry, action); parent.addView(entry); }

    private void observe(EditText field, Consumer<String> changed) {
        field.addTextChangedListener(new TextWatcher() {
            // Reports the full text after every change, including programmatic ones.
            @Override public void onTextChanged(CharSequence current, int start, int before, int count) { changed.accept(current.toString()); }
            @Override public void afterTextChanged(Editable editable) {}
            @Override public void beforeTextChanged(CharSequence current, int start, int count, int after) {}
        });
    }

    /**
     * company_id is sent only when a company is selected (greater than 0).
     */
    private JSONObject params() { JSONObject request = new JSONObject(); int company = this.company; if (company > 0) with(request, "company_id", company); return request; }

    /**
     * JSONException is rethrown unchecked so callers can chain with() without try blocks.
     */
    private JSONObject with(JSONObject target, String key, Object value) { try { target.put(key, value); return target; } catch (JSONException exception) { throw new IllegalArgumentException(exception); } }

    private void setBusy(boolean busy) {
        this.busy = busy;
        ProgressBar progress = this.progress; if (progress != null) progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        ProgressBar selectionProgress = this.selectionProgress; if (selectionProgress != null) selectionProgress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        if (busy) { TextView selectionFeedback = this.selectionFeedback; if (selectionFeedback != null) selectionFeedback.setVisibility(View.GONE); }
        // Controls get back the enabled state they had before the request.
        for (View control : controls) {
            // Record each control's state before disabling it, so controls that were already
            // disabled stay disabled afterwards.
            if (busy) enabledBeforeRequest.put(control, control.isEnabled());
            // A control missing from the map, for example one added during the request, keeps its
            // current state.
            boolean enabled = busy ? false : enabledBeforeRequest.containsKey(control) ? enabledBeforeRequest.get(control) : control.isEnabled();
            control.setEnabled(enabled); control.setAlpha(enabled ? 1f : .55f);
        }
        // Cleared after restoring so the next request records fresh states.
        if (!busy) enabledBeforeRequest.clear();
    }

    private boolean persistSession(ManagerApi api, int companyId, boolean renew, long version) {
        // With remembering off, nothing is stored and the call counts as success.
        if (!rememberSession) return true;
        String token = api.sessionToken(); if (token.isEmpty()) return false;
        try {
            long now = System.currentTimeMillis();
            // Saved sessions last 30 days unless the server gives a shorter lifetime (in seconds).
            if (renew || sessionExpires == 0L) sessionExpires = 2592000000L + now;
            long lifetime = api.sessionLifetime();
            // The server lifetime is in seconds and only counts when it is under 30 days (2592000
            // s); it can only shorten the expiry. For example, 3600 returns now + 3,600,000 ms
            // when that is earlier.
            if (lifetime > 0L && lifetime < 2592000L) sessionExpires = Math.min(sessionExpires, now + lifetime * 1000L);
            sessions.save(api.origin(), token, companyId, sessionExpires, version);
            ManagerPush.bind(this, domain);
            return true;
        } catch (Exception exception) { return false; }
    }

    private void setRememberSession(boolean rememberSession) {
        this.rememberSession = rememberSession;
        getSharedPreferences("manager-preferences", 0).edit().putBoolean("rememberSession", rememberSession).apply();
        // Turning remembering off removes the push binding and stored session at once.
        if (!rememberSession) { ManagerPush.clear(this); sessions.clear(); return; }
        ManagerApi api = this.api;
        // Only a signed-in session, one that already has an overview, is stored.
        if (api != null && overview != null) {
            // Read on the UI thread so the io task sees the values from the moment of the change.
            int company = this.company; long version = sessions.version();
            io.execute(() -> { if (!persistSession(api, company, false, version)) runOnUiThread(() -> { if (alive) error("Oturum bu cihazda güvenli saklanamadı. Bu kullanımda giriş açık kalacak."); }); });
        }
    }

    private void resumeSession() {
        String pendingPair = this.pendingPair;
        // A pending pairing code takes precedence over restoring: the login screen is shown and
        // the code is processed.
        if (pendingPair != null) { this.pendingPair = null; login(false); pairScanned(pendingPair); return; }
        screen = "resume"; base(false); title("DORDERIA Yönetim", ""); content.addView(text("Oturumunuz kontrol ediliyor…", 15, MUTED, false)); setBusy(true);
        // Generation and store version are read on the UI thread before handing off to io.
        int generation = this.generation; long version = sessions.version();
        io.execute(() -> _lambda$resumeSession$162(generation, version));
    }

    // Runs on the io thread; requestGeneration drops results of a screen that was left meanwhile.
    private void _lambda$resumeSession$162(int requestGeneration, long version) {
        // With remembering off, the saved session is ignored and login is shown.
        SessionStore.Saved saved = rememberSession ? sessions.load(domain) : null;
        if (saved == null) { runOnUiThread(() -> { if (alive && requestGeneration == generation) { setBusy(false); login(false); } }); return; }
        ManagerApi restoredApi = new ManagerApi(saved.origin);
        // A token the API refuses clears the stored session.
        try { restoredApi.restoreSession(saved.token); } catch (IllegalArgumentException exception) { sessions.clear(); runOnUiThread(() -> { if (alive && requestGeneration == generation) { setBusy(false); login(false); } }); return; }
        try {
            JSONObject restored;
            // A rejected saved company falls back to the default one.
            try { restored = restoredApi.call("overview", with(new JSONObject(), "company_id", saved.company)); } catch (ManagerApi.Rejected rejected) { restored = restoredApi.call("overview", new JSONObject()); }
            // Keeps the saved expiry so a restore doesn't extend the 30-day window, since renew is
            // false.
            sessionExpires = saved.expires;
            // Saves the company the server actually answered with, which may be the default after
            // a rejection.
            boolean stored = persistSession(restoredApi, restored.optInt("company_id"), false, version);
            JSONObject restoredOverview = restored;
            runOnUiThread(() -> {
                if (alive && requestGeneration == generation) { setBusy(false); this.api = restoredApi; origin = saved.origin; signedIn(restoredOverview); if (!stored) error("Oturum bu cihazda güvenli saklanamadı."); return; }
                // The screen changed meanwhile, so the restored session is dropped instead of
                // adopted.
                restoredApi.clear();
            });
        } catch (Exception exception) {
            restoredApi.clear();
            boolean expired = exception instanceof ManagerApi.Expired;
            // Only an expired session is removed from storage; other failures keep it for a later
            // attempt.
            if (expired) sessions.clear();
            runOnUiThread(() -> _lambda$resumeSession$161(requestGeneration, saved, expired));
        }
    }
}
