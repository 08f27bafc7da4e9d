package com.dorderia.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int SOFT = Color.rgb(231, 238, 243);

    private LinearLayout content;
    private String screen = "home", section = "", detailTab = "summary";
    private int detailId = 0;
    private JSONObject record;
    private String partnerSourceTab = "summary";
    private String pendingCsv = "";
    private int partnerParent = 0;
    private int partnerPage = 0;

    private void renderPartner(int id, JSONObject data) {
        // The screen state is set before the frame is built, so the stale-response check in the
        // callback matches this partner.
        section = "contacts"; detailId = id; record = data; screen = "detail"; base(true);
        LinearLayout header = row(); TextView title = headingText(data.optString("name"), 21);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (data.optBoolean("editable_card")) header.addView(quiet("✎", () -> openCardForm("contacts", id, null, "")), new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(iconButton(1, "Dönem seç", false, this::reportPeriods), new LinearLayout.LayoutParams(dp(48), dp(48)));
        content.addView(header);
        JSONArray roles = data.optJSONArray("partner_roles");
        if (roles != null) { ArrayList<String> labels = new ArrayList<>(); for (int i = 0; i < roles.length(); i++) labels.add(roles.optString(i)); content.addView(text(TextUtils.join(" · ", labels), 11, MUTED, true)); }
        JSONObject summary = data.optJSONObject("financial_summary");
        if (summary != null) {
            LinearLayout strip = row(); String[] labels = {"Alacağımız", "Borcumuz", "Net"}; String[] keys = {"receivable", "payable", "net"};
            // Only the payable figure (index 1) is drawn in amber, and the others are green.
            // Decimal digits default to 2.
            for (int i = 0; i < 3; i++) { LinearLayout box = col(); pad(box, 6, 4); box.addView(text(labels[i], 11, MUTED, true)); box.addView(text(reportMoney(summary.optDouble(keys[i]), data.optInt("financial_digits", 2)), 16, i == 1 ? Color.rgb(137,79,0) : Color.rgb(37,104,72), true)); box.addView(text(data.optString("financial_currency"), 10, MUTED, false)); strip.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
            card(content).addView(strip);
        }
        LinearLayout facts = card(content); facts.addView(headingText("Bilgiler", 14));
        // Channels are listed in a fixed order: phone, then email, then website. Empty values get
        // no row.
        JSONObject channels = data.optJSONObject("channels"); if (channels != null) for (String key : new String[]{"phone", "email", "website"}) { String target = channels.optString(key); if (!target.isEmpty()) { menuRow(facts, (key.equals("phone")?"Telefon · ":key.equals("email")?"E-posta · ":"Web · ") + target, () -> communication(key, target)); } }
        if (detailTab.equals("summary")) {
            if (data.optBoolean("shared_card")) facts.addView(text("Ortak kart · Düzenlemeler diğer şirketlerde de geçerlidir.", 11, MUTED, false));
            // Contact channels and roles are shown above, so their fields are skipped here.
            JSONArray fields = data.optJSONArray("fields"); if (fields != null) for (int i = 0; i < fields.length(); i++) { JSONObject item = fields.optJSONObject(i); String label = item.optString("label"); if (!Arrays.asList(new String[]{"Telefon", "E-posta", "Web sitesi", "Müşteri", "Tedarikçi"}).contains(label)) fieldRow(facts, label, item.optString("value")); }
        }
        LinkedHashMap<String, Runnable> actions = new LinkedHashMap<>();
        if (data.optBoolean("money_available")) actions.put("Tahsilat", () -> moneyChoices(id, false, false));
        if (canCreate("sales")) actions.put("Teklif", () -> partnerSale(id, data));
        if (canCreate("kargo")) actions.put("Kargo", () -> partnerKargo(id, data));
        actions.put("WhatsApp", () -> whatsapp(data));
        LinkedHashMap<String, Runnable> tabs = new LinkedHashMap<>();
        tabs.put("Bilgiler", () -> partnerTab(id, data, "summary"));
        // The Hesap tab opens the ledger directly instead of going through partnerTab, and records
        // where it was opened from first.
        if (data.optBoolean("ledger_available")) tabs.put("Hesap", () -> { partnerParent = id; partnerSourceTab = "summary"; openLedger(id); });
        tabs.put("Satış", () -> partnerTab(id, data, "sales_orders"));
        tabs.put("Faturalar", () -> partnerTab(id, data, "invoices"));
        if (data.optBoolean("money_available")) tabs.put("Ödemeler", () -> partnerTab(id, data, "payments"));
        tabs.put("Sevkiyat", () -> partnerTab(id, data, "stock"));
        tabs.put("Satın alma", () -> partnerTab(id, data, "purchase_orders"));
        tabs.put("Rapor", () -> partnerTab(id, data, "reports"));
        tabs.put("Mesajlar", () -> partnerTab(id, data, "messages"));
        LinkedHashMap<String, Runnable> moreActions = new LinkedHashMap<>();
        if (data.optBoolean("ledger_available")) moreActions.put("Ekstre PDF", () -> document("ledger", id));
        if (data.optBoolean("money_available")) moreActions.put("Ödeme yap", () -> moneyChoices(id, true, false));
        if (data.optBoolean("adjust_available")) moreActions.put("Borç / Alacak", () -> moneyChoices(id, false, true));
        moreActions.put("Kaldır…", () -> removeFlow("contacts", id));
        // Action buttons use as many columns as there are actions, but at least 3: one action
        // gives 3 columns, four give 4, and five or more fall back to 3.
        partnerGrid(actions, true, actions.size() <= 4 ? Math.max(actions.size(), 3) : 3); gap(content, 6);
        partnerGrid(tabs, false, 3); if (!moreActions.isEmpty()) { gap(content, 2); partnerGrid(moreActions, false, 3); } gap(content, 4);
        // The summary tab is built only from data already loaded, so it makes no server request.
        if (detailTab.equals("summary")) return;
        // Messages also come from the loaded record, with no request.
        if (detailTab.equals("messages")) {
            gap(content, 8); LinearLayout box = card(content); box.addView(headingText("Mesajlar", 16));
            JSONArray msgs = data.optJSONArray("messages");
            // Messages are listed from the last array entry back to the first, and internal notes
            // get a warm background.
            if (msgs == null || msgs.length() == 0) box.addView(text("Henüz mesaj yok.", 13, MUTED, false));
            else for (int i = msgs.length() - 1; i >= 0; i--) { JSONObject item = msgs.optJSONObject(i); LinearLayout note = col(); pad(note, 8, 5); note.setBackground(bg(item.optBoolean("internal") ? Color.rgb(255,244,220) : SOFT, 8)); note.addView(text(item.optString("author") + " · " + localDate(item.optString("date")) + (item.optBoolean("internal") ? " · İç not" : ""), 11, TEAL, true)); note.addView(text(item.optString("text"), 14, INK, false)); box.addView(note); gap(box, 4); }
            if (data.optBoolean("editable_card")) box.addView(button("+ Mesaj yaz", false, () -> openPartnerMessage(id)));
            return;
        }
        // The tab is copied here because detailTab is a field that later clicks can change before
        // the response arrives; the stale check compares against this copy.
        String detailTabName = detailTab;
        // The reports tab asks the server for the "summary" tab, and offset passes the current
        // page start.
        request("partner_workspace", with(with(with(reportParams(), "record_id", id), "tab", detailTab.equals("reports") ? "summary" : detailTab), "offset", partnerPage), payload -> {
            // Ignore stale responses once the user has moved to another screen or tab.
            if (!screen.equals("detail") || detailId != id || !detailTab.equals(detailTabName)) return; gap(content, 8); LinearLayout box = card(content);
            GradientDrawable panelSurface = bg(Color.rgb(250, 252, 255), 8); panelSurface.setStroke(dp(1), Color.rgb(199, 211, 224)); box.setBackground(panelSurface); box.addView(headingText(partnerPanelTitle(detailTabName), 16)); box.addView(text(payload.optString("company") + " · " + reportDate(payload.optString("date_from")) + " – " + reportDate(payload.optString("date_to")), 12, MUTED, true));
            JSONArray groups = payload.optJSONArray("groups"); JSONArray creates = payload.optJSONArray("create");
            // Only create buttons matching the current tab are shown; the report tab shows all of them.
            if (creates != null) { LinearLayout createRow = row(); for (int i = 0; i < creates.length(); i++) { JSONObject create = creates.optJSONObject(i); String kind = create.optString("key"); if (detailTabName.equals("reports") || (detailTabName.startsWith("sales_") && kind.equals("sales")) || (detailTabName.startsWith("purchase_") && kind.equals("purchase")) || ((detailTabName.equals("invoices") || detailTabName.equals("bills")) && (kind.equals("invoices") || kind.equals("bills")))) { TextView add = button("+ " + create.optString("label"), true, () -> partnerCreate(payload, create)); add.setTextSize(13); if (kind.equals("bills")) kind = "invoices"; buttonTone(add, true, sectionColorFor(kind)); pad(add, 8, 4); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMarginEnd(dp(6)); createRow.addView(add, params); } }
                HorizontalScrollView creationScroll = new HorizontalScrollView(this); creationScroll.addView(createRow); box.addView(creationScroll); }
            if (detailTabName.equals("reports")) {
                // The source tab "reports" tells this ledger entry apart from the one in the tab
                // row, which records "summary".
                if (payload.optBoolean("ledger_available")) box.addView(button("Hesap hareketleri · Cari ekstre", true, () -> { partnerParent = id; partnerSourceTab = "reports"; openLedger(id); }));
                // Choosing a group switches detailTab and resets the page, so an old offset never
                // carries over to another tab.
                if (groups != null) for (int i = 0; i < groups.length(); i++) { JSONObject group = groups.optJSONObject(i); LinearLayout panel = card(box); menuRow(panel, group.optString("label") + " · " + group.optInt("count"), () -> { detailTab = group.optString("tab"); partnerPage = 0; renderPartner(id, data); }); JSONArray totals = group.optJSONArray("amounts"); if (totals != null) for (int j = 0; j < totals.length(); j++) { JSONObject amount = totals.optJSONObject(j); panel.addView(text(reportMoney(amount.optDouble("value"), amount.optInt("digits", 2)) + " " + amount.optString("currency"), 16, INK, true)); } }
                // The CSV is kept until the save location picked by the user comes back (request code 96).
                box.addView(button("Özet raporu CSV olarak kaydet", false, () -> request("partner_export", with(reportParams(), "record_id", id), exported -> { pendingCsv = exported.optString("csv"); Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.addCategory(Intent.CATEGORY_OPENABLE); create.setType("text/csv"); create.putExtra(Intent.EXTRA_TITLE, exported.optString("filename")); try { startActivityForResult(create, 96); } catch (ActivityNotFoundException error) { pendingCsv = ""; error("Telefonda dosya kaydetme uygulaması bulunamadı."); } }))); }
            else {
                // Paired tabs show both halves as sub-tabs. Any other tab gets a single key, and
                // anything that is not payments or entries is treated as stock.
                LinearLayout subTabs = row(); String[] keys = detailTabName.startsWith("sales_") ? new String[]{"sales_quotes", "sales_orders"} : detailTabName.startsWith("purchase_") ? new String[]{"purchase_quotes", "purchase_orders"} : detailTabName.equals("invoices") || detailTabName.equals("bills") ? new String[]{"invoices", "bills"} : new String[]{detailTabName.equals("payments") ? "payments" : detailTabName.equals("entries") ? "entries" : "stock"};
                // The outer loop over keys keeps the sub-tabs in the fixed order of keys, whatever
                // order the groups arrive in. Groups whose tab is not in keys are left out.
                if (groups != null) for (String key : keys) for (int i = 0; i < groups.length(); i++) { JSONObject group = groups.optJSONObject(i); if (key.equals(group.optString("tab"))) subTabs.addView(quiet(group.optString("label") + " · " + group.optInt("count"), () -> { detailTab = key; partnerPage = 0; renderPartner(id, data); })); }
                // Pages move in steps of 30 rows, and the back step never goes below zero, so an
                // offset of 30 goes to 0 and 0 stays at 0.
                HorizontalScrollView tabScroll = new HorizontalScrollView(this); tabScroll.addView(subTabs); box.addView(tabScroll); JSONArray items = payload.optJSONArray("items"); partnerTable(box, items, id, detailTabName); pagination(box, partnerPage, items == null ? 0 : items.length(), payload.optBoolean("has_more"), () -> { partnerPage = Math.max(0, partnerPage - 30); renderPartner(id, data); }, () -> { partnerPage += 30; renderPartner(id, data); });
            }
            // The notes line is added even when the payload has no notes.
            box.addView(text(payload.optString("notes"), 11, MUTED, false));
        });
    }

    /**
     * Any tab not matched above, stock included, gets the shipment title.
     */
    private String partnerPanelTitle(String tab) { return tab.startsWith("sales_") ? "Satış kayıtları" : tab.startsWith("purchase_") ? "Satın alma kayıtları" : tab.equals("invoices") || tab.equals("bills") ? "Fatura kayıtları" : tab.equals("payments") ? "Tahsilat / Ödemeler" : tab.equals("entries") ? "Yevmiye kayıtları" : tab.equals("reports") ? "Cari raporu" : "Sevkiyat kayıtları"; }

    private void partnerTable(LinearLayout parent, JSONArray items, int partnerId, String sourceTab) {
        if (items == null || items.length() == 0) { TextView empty = text("Bu dönemde görünür kayıt bulunamadı.", 13, MUTED, false); pad(empty, 6, 10); parent.addView(empty); return; }
        LinearLayout table = col(); pad(table, 0, 4); table.setBackground(bg(Color.WHITE, 6));
        // These header weights must match the row weights in the non-stacked layout, or the
        // columns will not line up.
        LinearLayout head = row(); pad(head, 6, 6); head.setBackground(bg(Color.rgb(230, 237, 245), 6)); String[] labels = {"Belge", "Durum", "Tutar"}; float[] weights = {1.618034f, 1f, 1f};
        for (int i = 0; i < labels.length; i++) { TextView cell = text(labels[i], 11, INK, true); if (i == 2) cell.setGravity(Gravity.END); head.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i])); }
        table.addView(head);
        for (int i = 0; i < items.length(); i++) {
            // In stacked mode each row becomes a vertical column, so the weights are not used and
            // the amount is aligned to the start.
            JSONObject item = items.optJSONObject(i); if (i > 0) divider(table); LinearLayout line = stackedText() ? col() : row(); pad(line, 6, 7); line.setMinimumHeight(dp(58));
            TextView name = text(item.optString("name"), 13, sectionColorFor(item.optString("key")), true);
            // A missing or JSON-null amount shows "—" instead of going through optDouble, which
            // would give NaN.
            TextView status = text(item.optString("status"), 11, MUTED, false); String amount = item.has("amount") && !item.isNull("amount") ? reportMoney(item.optDouble("amount"), item.optInt("digits", 2)) + " " + item.optString("currency") : "—"; TextView amountView = text(amount, 12, INK, true); amountView.setGravity(stackedText() ? Gravity.START : Gravity.END);
            if (stackedText()) { line.addView(name); line.addView(status); line.addView(amountView); }
            else { line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.618034f)); line.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); line.addView(amountView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
            // One spoken description covers all three columns of the row.
            line.setContentDescription(item.optString("name") + ", " + item.optString("status") + ", " + amount);
            // The partner and source tab are stored, and detailTab is reset to "summary", before
            // detail() opens the record.
            clickable(line, () -> { partnerParent = partnerId; partnerSourceTab = sourceTab; detailTab = "summary"; detail(item.optString("key"), item.optInt("id")); });
            table.addView(line);
        }
        parent.addView(table);
    }

    private void whatsapp(JSONObject data) {
        try {
            // Normalises the number to international form; strips the "tel:" prefix of the phone link.
            JSONObject channels = data.optJSONObject("channels"); String value = ContactLinks.uri("phone", channels == null ? "" : channels.optString("phone")); String digits = value.substring(4); if (digits.startsWith("00")) digits = "+" + digits.substring(2);
            // A number without an international prefix needs phone_code, where 0 means it is not
            // set. With code 90, "05321234567" becomes "+905321234567", because only one leading
            // zero is removed.
            if (!digits.startsWith("+")) { int code = data.optInt("phone_code"); if (code == 0) { error("WhatsApp için uluslararası kodlu telefon numarası girin."); return; } digits = "+" + code + digits.replaceFirst("^0", ""); }
            // The wa.me link takes the digits without the leading "+".
            ContactActions.open(this, "website", "https://wa.me/" + digits.substring(1));
        } catch (IllegalArgumentException | ActivityNotFoundException error) { error("WhatsApp bağlantısı açılamadı. Telefon numarasını kontrol edin."); }
    }

    /**
     * Kargo documents go straight to the PDF viewer, and every other key goes through a choice
     * list.
     */
    private void document(String key, int id) { request("document", with(with(reportParams(), "key", key), "record_id", id), data -> { if (key.equals("kargo")) openPdf(data); else documentChoices(data); }); }
}
