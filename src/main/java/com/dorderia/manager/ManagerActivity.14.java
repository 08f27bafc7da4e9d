package com.dorderia.manager;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int SOFT = Color.rgb(231, 238, 243);

    private LinearLayout content;
    private JSONObject overview;
    private JSONObject record;
    private String screen = "home", section = "", filter = "all", detailTab = "summary";
    private int detailId = 0, ecoWebsite = 0, ecoOffset = 0, webParentId = 0;
    private String ecoKind = "all", ecoQuery = "";
    private boolean ecoDetail = false;
    private int partnerPage = 0, ledgerPartner = 0, ledgerOffset = 0;
    private boolean ledgerDetail = false;
    private String reportPeriod = "month", reportFrom = "", reportTo = "";
    private boolean busy = false;

    /**
     * Fraction digits are clamped to 0..6, so a digits value of 8 formats with 6. The Turkish
     * locale groups with '.' and uses ',' for decimals, so 1234.5 with 2 digits becomes
     * "1.234,50".
     */
    private String reportMoney(double value, int digits) {
        NumberFormat format = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
        format.setMinimumFractionDigits(Math.max(0, Math.min(6, digits)));
        format.setMaximumFractionDigits(Math.max(0, Math.min(6, digits)));
        return format.format(value);
    }

    private String reportDate(String value) {
        // Only a 10-character yyyy-MM-dd value is reordered to dd.MM.yyyy. Any other length is
        // returned unchanged, and null becomes "".
        if (value == null || value.length() != 10) return value == null ? "" : value;
        return value.substring(8) + "." + value.substring(5, 7) + "." + value.substring(0, 4);
    }

    private void reportPeriods() {
        // Choice 4 opens the date pickers. Choices 0..3 index the key array below, so the labels
        // and the keys must stay in the same order.
        choices("Rapor dönemi", new String[]{"Bu ay (bugüne kadar)", "Geçen ay", "Son 30 gün", "Bugün", "Tarih aralığı seç"}, index -> {
            if (index == 4) { pickReportDates(); return; }
            reportPeriod = new String[]{"month", "last_month", "last30", "today"}[index];
            reloadReportScreen();
        });
    }

    /**
     * All three fields are parsed before set() runs, so an empty or malformed value leaves the
     * calendar on the current date rather than half-set.
     */
    private Calendar reportCalendar(String value) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(5, 7)) - 1, Integer.parseInt(value.substring(8, 10)));
        } catch (Exception ignored) {}
        return calendar;
    }

    /**
     * DatePickerDialog months are 0-based, hence the +1. Zero padding keeps these strings in
     * chronological order under plain string comparison.
     */
    private String reportIso(int year, int month, int day) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day);
    }

    /**
     * The end picker opens only from the start picker's callback. Cancelling either dialog leaves
     * the current period untouched.
     */
    private void pickReportDates() {
        Calendar starting = reportCalendar(reportFrom);
        DatePickerDialog first = new DatePickerDialog(this, (view, year, month, day) -> {
            String start = reportIso(year, month, day);
            Calendar ending = reportCalendar(reportTo);
            DatePickerDialog second = new DatePickerDialog(this, (secondView, endYear, endMonth, endDay) -> {
                String finish = reportIso(endYear, endMonth, endDay);
                // Equal dates are allowed. A start after the end keeps the previous period and
                // shows an error.
                if (start.compareTo(finish) > 0) { error("Başlangıç bitiş tarihinden sonra olamaz."); return; }
                reportPeriod = "custom"; reportFrom = start; reportTo = finish; reloadReportScreen();
            }, ending.get(Calendar.YEAR), ending.get(Calendar.MONTH), ending.get(Calendar.DAY_OF_MONTH));
            second.setTitle("Bitiş tarihi"); second.show();
        }, starting.get(Calendar.YEAR), starting.get(Calendar.MONTH), starting.get(Calendar.DAY_OF_MONTH));
        first.setTitle("Başlangıç tarihi"); first.show();
    }

    /**
     * Re-renders whichever report-driven screen is open, so a new period applies in place. The
     * partner detail restarts at its first page.
     */
    private void reloadReportScreen() {
        if (screen.equals("detail") && section.equals("contacts") && record != null) { partnerPage = 0; renderPartner(detailId, record); }
        else if (screen.equals("commerce")) ecommerce(0);
        else if (screen.equals("ledger")) ledger(0);
        else reports();
    }

    /**
     * A partnerId of 0 means all partners. In that case each statement line also shows its partner
     * name.
     */
    private void openLedger(int partnerId) { ledgerPartner = partnerId; ledgerOffset = 0; ledgerDetail = false; ledger(0); }

    private void ledger(int offset) {
        request("ledger", with(with(reportParams(), "partner_id", ledgerPartner), "offset", offset), result -> {
            // Partner and dates are taken from the response rather than the request, so later
            // reloads reuse the period the server resolved.
            ledgerPartner = result.optInt("partner_id"); ledgerOffset = offset; reportFrom = result.optString("date_from");
            reportTo = result.optString("date_to"); screen = "ledger"; section = "invoices"; filter = "all"; ledgerDetail = false;
            base(true); heading("Cari hesap", "Dönem seç", this::reportPeriods);
            LinearLayout search = row(); search.addView(text(result.optString("partner"), 15, INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); search.addView(quiet("Cari seç", () -> options("partners", "Cari hesap seç", value -> openLedger(value.optInt("id")))));
            if (ledgerPartner > 0) search.addView(quiet("Tümü", () -> openLedger(0))); content.addView(search);
            String currency = result.optString("currency"); int digits = result.optInt("digits", 2); JSONObject current = result.optJSONObject("current");
            LinearLayout currentCard = card(content); LinearLayout heading = row(); heading.addView(headingText("Anlık durum · " + currency, 14), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            heading.addView(quiet("ⓘ", () -> { StringBuilder notes = new StringBuilder(); JSONArray items = result.optJSONArray("notes"); if (items != null) for (int i = 0; i < items.length(); i++) notes.append(items.optString(i)).append("\n\n"); help("Cari hesap kapsamı", notes.toString()); })); currentCard.addView(heading);
            // Negative receivable or payable values switch to the advance labels and are shown as
            // absolute amounts. A "balanced" position takes precedence over the sign of net.
            double receivable = current.optDouble("receivable"), payable = current.optDouble("payable"), net = current.optDouble("net"); fieldRow(currentCard, receivable < 0 ? "Müşteriye avans / iade borcu" : "Müşteri alacağı", reportMoney(Math.abs(receivable), digits)); divider(currentCard); fieldRow(currentCard, payable < 0 ? "Tedarikçide avans / alacak" : "Tedarikçi borcu", reportMoney(Math.abs(payable), digits)); divider(currentCard); fieldRow(currentCard, current.optString("position").equals("balanced") ? "Net bakiye · Dengede" : net > 0 ? "Net bakiye · Alacaklıyız" : "Net bakiye · Borçluyuz", reportMoney(Math.abs(net), digits));
            sectionHeading("Ekstre · " + reportDate(reportFrom) + " – " + reportDate(reportTo)); LinearLayout opening = card(content); fieldRow(opening, "Devir bakiyesi", ledgerBalance(result.optDouble("opening"), digits)); JSONObject period = result.optJSONObject("period"); divider(opening); fieldRow(opening, "Dönem borç", reportMoney(period.optDouble("debit"), digits)); fieldRow(opening, "Dönem alacak", reportMoney(period.optDouble("credit"), digits)); divider(opening); fieldRow(opening, "Kapanış bakiyesi", ledgerBalance(result.optDouble("closing"), digits));
            // Only lines with an invoice_id above 0 get a link and a tap handler. The document
            // amount is shown in 6 digits, and only when its currency differs from the ledger
            // currency.
            JSONArray rows = result.optJSONArray("items"); if (rows == null || rows.length() == 0) content.addView(text("Bu dönemde muhasebeleşmiş cari hareket yok.", 13, MUTED, false)); else for (int i = 0; i < rows.length(); i++) { JSONObject line = rows.optJSONObject(i); LinearLayout card = card(content); LinearLayout titleRow = row(); titleRow.addView(text(line.optString("name"), 14, sectionColor(), true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); titleRow.addView(text(reportDate(line.optString("date")), 11, MUTED, false)); card.addView(titleRow); if (ledgerPartner == 0) card.addView(text(line.optString("partner"), 12, INK, true)); card.addView(text(line.optString("account_side"), 11, MUTED, false)); if (!line.optString("description").isEmpty()) card.addView(text(line.optString("description"), 12, MUTED, false)); LinearLayout amounts = row(); amounts.addView(text("Borç " + reportMoney(line.optDouble("debit"), digits), 12, INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); amounts.addView(text("Alacak " + reportMoney(line.optDouble("credit"), digits), 12, INK, true)); card.addView(amounts); card.addView(text("Bakiye " + ledgerBalance(line.optDouble("balance"), digits) + " " + currency, 12, TEAL, true)); String originalCurrency = line.optString("original_currency"); if (!originalCurrency.isEmpty() && !originalCurrency.equals(currency)) card.addView(text("Belge tutarı: " + reportMoney(line.optDouble("original_amount"), 6) + " " + originalCurrency, 11, MUTED, false)); if (line.optInt("invoice_id") > 0) { card.addView(text("Belgeyi aç ›", 11, sectionColor(), true)); card.setMinimumHeight(dp(64)); clickable(card, () -> { ledgerDetail = true; detailTab = "summary"; detail("invoices", line.optInt("invoice_id")); }); } }
            // Pages step by 30. The previous page is clamped at offset 0.
            pagination(content, offset, rows == null ? 0 : rows.length(), result.optBoolean("has_more"), () -> ledger(Math.max(0, offset - 30)), () -> ledger(offset + 30)); content.addView(text("Son kontrol: " + localDate(result.optString("as_of")), 10, MUTED, false));
        });
    }

    /**
     * The sign carries the direction and the amount is shown unsigned. For example, -1250.5 with 2
     * digits gives "1.250,50 · Borçluyuz", and 0 gives "Dengede".
     */
    private String ledgerBalance(double value, int digits) { return reportMoney(Math.abs(value), digits) + (value > 0 ? " · Alacaklıyız" : value < 0 ? " · Borçluyuz" : " · Dengede"); }

    private String webPaymentLabel(JSONObject order) { String operation = order.optString("payment_operation"); String label = operation.equals("refund") ? "Web iade" : operation.equals("validation") ? "Doğrulama" : "Web ödeme"; return label + " girişimi: " + webStatus(order.optString("payment_state")); }

    /**
     * Any unlisted or empty state falls back to "Görünür girişim yok".
     */
    private String webStatus(String value) { return switch (value) { case "authorized" -> "Yetkilendirildi"; case "done" -> "Tamamlandı"; case "pending" -> "Bekliyor"; case "cancel" -> "İptal"; case "error" -> "Hata"; case "draft" -> "Taslak"; default -> "Görünür girişim yok"; }; }

    private void ecommerce(int offset) {
        request("ecommerce", with(with(with(with(reportParams(), "website_id", ecoWebsite), "kind", ecoKind), "query", ecoQuery), "offset", offset), result -> {
            // Entering the list clears the order-detail and web-parent state and records the
            // offset for returning.
            screen = "commerce"; section = "sales"; ecoDetail = false; webParentId = 0; ecoOffset = offset; reportFrom = result.optString("date_from"); reportTo = result.optString("date_to");
            // An ecoWebsite of 0 lists every site of the company.
            base(true); heading("E-ticaret", "Dönem seç", this::reportPeriods); content.addView(text(overview.optString("company"), 12, MUTED, true)); LinearLayout siteRow = row(); siteRow.addView(text(reportDate(reportFrom) + " – " + reportDate(reportTo), 12, MUTED, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); siteRow.addView(quiet(ecoWebsite == 0 ? "Bu şirketin siteleri" : workflowChoiceName(result.optJSONArray("websites"), ecoWebsite), this::websitePicker)); content.addView(siteRow);
            // Settings appear only for one chosen site that the response marks editable.
            if (ecoWebsite > 0 && result.optBoolean("website_editable")) content.addView(quiet("Web sitesi ayarları", () -> openWebsiteForm(ecoWebsite)));
            // kinds and labels are parallel arrays. A tile is built only for the kinds present in
            // counts.
            JSONObject counts = result.optJSONObject("counts"); LinearLayout countCard = card(content); String[] kinds = {"all", "quotes", "confirmed", "cancelled", "abandoned", "awaiting", "delivered"}; String[] labels = {"Tüm kayıtlar", "Sepet / teklif", "Onaylı siparişler", "İptal kayıtları", "Terk edilmiş sepetler", "Teslimat bekleyen", "Tam teslim edilen"};
            // Counter tiles laid out one or two per row, depending on text stacking
            ArrayList<Integer> available = new ArrayList<>(); for (int i = 0; i < kinds.length; i++) if (counts.has(kinds[i])) available.add(i); int columns = stackedText() ? 1 : 2;
            // With 2 columns, 5 tiles fall into rows of 2, 2 and 1, and a lone last tile spans the
            // full width through its weight. The start margin separates tiles within a row, and
            // gaps go only between rows. Tapping a tile reloads from offset 0 with that kind,
            // which is then highlighted.
            for (int start = 0; start < available.size(); start += columns) { LinearLayout line = row(); for (int i = start; i < Math.min(start + columns, available.size()); i++) { int index = available.get(i); String kind = kinds[index]; LinearLayout counter = col(); pad(counter, 6, 3); counter.setMinimumHeight(dp(58)); counter.setBackground(bg(ecoKind.equals(kind) ? SOFT : Color.rgb(245, 248, 251), 6)); counter.addView(text(Integer.toString(counts.optInt(kind)), 18, ecoKind.equals(kind) ? TEAL : INK, true)); counter.addView(text(labels[index], 12, INK, true)); clickable(counter, () -> { ecoKind = kind; ecommerce(0); }); LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); if (i > start) parameters.setMarginStart(dp(4)); line.addView(counter, parameters); } countCard.addView(line); if (start + columns < available.size()) gap(countCard, 4); }
            JSONArray sales = result.optJSONArray("sales_amounts"); if (sales != null && sales.length() > 0) { sectionHeading("Onaylı satış · Vergi hariç"); for (int i = 0; i < sales.length(); i++) { JSONObject line = sales.optJSONObject(i); content.addView(text(reportMoney(line.optDouble("value"), line.optInt("digits", 2)) + " " + line.optString("currency"), 18, INK, true)); } }
            // Submitting always restarts at offset 0. The keyboard search action is ignored while
            // a request is busy.
            LinearLayout searchRow = row(); EditText search = editField("Web siparişi ara", InputType.TYPE_CLASS_TEXT); search.setText(ecoQuery); searchRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); Runnable submit = () -> { ecoQuery = search.getText().toString(); ecommerce(0); }; searchRow.addView(iconButton(0, "Ara", false, submit), new LinearLayout.LayoutParams(dp(48), dp(48))); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH && !busy) { submit.run(); return true; } return false; }); content.addView(searchRow);
            // Payment details appear only when the response marks them visible.
            JSONArray orders = result.optJSONArray("items"); if (orders == null || orders.length() == 0) content.addView(text("Bu filtrede web siparişi bulunamadı.", 13, MUTED, false)); else for (int i = 0; i < orders.length(); i++) { JSONObject order = orders.optJSONObject(i); LinearLayout card = card(content); card.addView(text(order.optString("name") + " · " + order.optString("status"), 14, sectionColor(), true)); card.addView(text(order.optString("partner"), 13, INK, true)); card.addView(text(order.optString("website") + " · " + localDate(order.optString("date")), 11, MUTED, false)); card.addView(text(reportMoney(order.optDouble("amount"), order.optInt("currency_digits", 2)) + " " + order.optString("currency"), 16, INK, true)); card.addView(text("Teslimat: " + deliveryLabel(order.optString("delivery_status")) + " · Fatura: " + invoiceLabel(order.optString("invoice_status")), 12, MUTED, false)); card.addView(text(order.optBoolean("payment_visible") ? webPaymentLabel(order) : "Ödeme detayı için okuma yetkisi gerekli", 12, MUTED, false)); clickable(card, () -> { ecoDetail = true; detailTab = "summary"; detail("sales", order.optInt("id")); }); }
            // Same 30-item paging as the ledger, with the current filters kept in state.
            pagination(content, offset, orders == null ? 0 : orders.length(), result.optBoolean("has_more"), () -> ecommerce(Math.max(0, offset - 30)), () -> ecommerce(offset + 30)); content.addView(text(result.optString("notes"), 11, MUTED, false));
        });
    }

}
