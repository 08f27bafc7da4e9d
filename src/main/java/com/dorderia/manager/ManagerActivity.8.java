package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int LINE = Color.rgb(228, 224, 216);
    private static final int ORANGE = Color.rgb(194, 65, 12);
    private static final int GREEN = Color.rgb(30, 107, 69);
    private static final int RED = Color.rgb(180, 35, 24);

    private LinearLayout content;
    private JSONObject formSettings;
    private String screen = "home";
    private String section = "";
    /**
     * The Turkish locale groups with dots and uses a comma for decimals, e.g. 1234.5 becomes
     * 1.234,5.
     */
    private final NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));

    // Giriş raporu
    private String irFrom = "";
    private String irTo = "";
    private int irOffset = 0;
    private String irSource = "all"; // all | form | message
    private boolean intakeReturn = false;

    /**
     * Choice indexes follow the labels: 0 today, 1 last 7 days, 2 this month, 4 a custom range
     * from two chained pickers, and any other index the previous month.
     */
    private void irPeriods() {
        choices("Rapor dönemi", new String[]{"Bugün", "Son 7 gün", "Bu ay", "Geçen ay", "Tarih aralığı seç"}, v -> {
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based like the DatePickerDialog month, so reportIso receives
            // zero-based months from every path here.
            String today = reportIso(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            if (v == 4) {
                // Both pickers open on the current range ends, and the range changes only after
                // the end date is chosen and is not before the start.
                Calendar start = reportCalendar(irFrom);
                DatePickerDialog dialog = new DatePickerDialog(this, (picker, year, month, day) -> {
                    String begin = reportIso(year, month, day);
                    Calendar finish = reportCalendar(irTo);
                    DatePickerDialog endDialog = new DatePickerDialog(this, (picker2, year2, month2, day2) -> {
                        String end = reportIso(year2, month2, day2);
                        // The check compares the strings, so it only orders correctly while
                        // reportIso output sorts the same way the dates do.
                        if (begin.compareTo(end) > 0) {
                            error("Başlangıç bitiş tarihinden sonra olamaz.");
                            return;
                        }
                        irFrom = begin;
                        irTo = end;
                        // Any change of period or source goes back to the first page, since the
                        // old offset belongs to a different result set.
                        irOffset = 0;
                        intakeReport();
                    }, finish.get(Calendar.YEAR), finish.get(Calendar.MONTH), finish.get(Calendar.DAY_OF_MONTH));
                    endDialog.setTitle("Bitiş tarihi");
                    endDialog.show();
                }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle("Başlangıç tarihi");
                dialog.show();
                return;
            }
            if (v == 0) {
                irFrom = today;
                irTo = today;
            } else if (v == 1) {
                irTo = today;
                // Today counts as one of the seven days, so the start is six days back, e.g. the
                // 10th gives the 4th to the 10th.
                calendar.add(Calendar.DAY_OF_MONTH, -6);
                irFrom = reportIso(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } else if (v == 2) {
                irTo = today;
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                irFrom = reportIso(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
            } else {
                // Stepping back one day from the 1st lands on the last day of the previous month,
                // even across a year, so on 15 March irTo is the last day of February and irFrom
                // is 1 February; in January both fall in December of the prior year.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                irTo = reportIso(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                irFrom = reportIso(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
            }
            irOffset = 0;
            intakeReport();
        });
    }

    private void irTile(LinearLayout row, String value, String label, int color) {
        LinearLayout tile = col();
        pad(tile, 10, 8);
        GradientDrawable background = bg(Color.WHITE, 12);
        background.setStroke(dp(1), LINE);
        tile.setBackground(background);
        tile.addView(text(value, 20, color, true));
        tile.addView(text(label, 11, MUTED, false));
        // Zero width with weight 1 gives every tile in a row the same width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        // Only tiles after the first get a leading margin, so the row starts flush.
        if (row.getChildCount() > 0) params.setMarginStart(dp(6));
        row.addView(tile, params);
    }

    private void renderIntakeReport(JSONObject data) {
        screen = "intake_report";
        section = "kargo";
        // The return flag is cleared on every render and set to true only just before an order or
        // shipment is opened from this screen.
        intakeReturn = false;
        base(true);
        heading("Giriş raporu", "Dönem", this::irPeriods);
        content.addView(text(reportDate(irFrom) + " – " + reportDate(irTo) + " · adres formu dolduranlar ve mesajdan girilenler", 12, MUTED, false));
        gap(content, 6);

        // Kaynak filtresi
        LinearLayout sourceRow = row();
        String[][] options = {{"all", "Tümü"}, {"form", "Adres formu"}, {"message", "Mesajdan"}};
        for (int index = 0; index < options.length; index++) {
            String key = options[index][0];
            boolean active = key.equals(irSource);
            TextView tab = text(options[index][1], 13, active ? Color.WHITE : INK, true);
            tab.setGravity(Gravity.CENTER);
            tab.setMinHeight(dp(40));
            GradientDrawable background = bg(active ? sectionColor() : Color.WHITE, 10);
            background.setStroke(dp(1), active ? sectionColor() : LINE);
            tab.setBackground(background);
            clickable(tab, () -> {
                irSource = key;
                irOffset = 0;
                intakeReport();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (index > 0) params.setMarginStart(dp(4));
            sourceRow.addView(tab, params);
        }
        content.addView(sourceRow);
        gap(content, 8);

        JSONObject totals = data.optJSONObject("totals");
        // A missing totals object falls back to an empty one, so every tile shows 0.
        if (totals == null) totals = new JSONObject();

        // Giriş özet kutuları
        LinearLayout tiles = row();
        irTile(tiles, String.valueOf(totals.optInt("count")), "Giriş", INK);
        irTile(tiles, String.valueOf(totals.optInt("forms")), "Adres formu", TEAL);
        irTile(tiles, String.valueOf(totals.optInt("messages")), "Mesajdan", ORANGE);
        content.addView(tiles);
        gap(content, 6);
        LinearLayout tiles2 = row();
        irTile(tiles2, String.valueOf(totals.optInt("orders")), "Sipariş", INK);
        // The currency code TRY is shown as TL; other codes are shown as they come.
        irTile(tiles2, reportMoney(totals.optDouble("amount"), 0) + " " + ("TRY".equals(totals.optString("currency")) ? "TL" : totals.optString("currency")), "Sipariş tutarı", GREEN);
        content.addView(tiles2);
        gap(content, 6);
        LinearLayout tiles3 = row();
        irTile(tiles3, String.valueOf(totals.optInt("new_customers")), "Yeni müşteri", INK);
        irTile(tiles3, String.valueOf(totals.optInt("new_products")), "Yeni ürün", INK);
        irTile(tiles3, String.valueOf(totals.optInt("shipments")), "Kargo", INK);
        content.addView(tiles3);
        gap(content, 8);

        // Günlere göre dağılım
        JSONArray days = data.optJSONArray("days");
        // The daily chart is drawn only when the period covers more than one day.
        if (days != null && days.length() > 1) {
            // The scale starts at 1, so a period where every day is zero still gives each bar a
            // non-zero total weight; otherwise bars are sized against the busiest day.
            int maxValue = 1;
            for (int index = 0; index < days.length(); index++)
                maxValue = Math.max(maxValue, days.optJSONObject(index).optInt("forms") + days.optJSONObject(index).optInt("messages"));
            LinearLayout chart = card(content);
            chart.addView(text("Günlere göre", 13, sectionColor(), true));
            LinearLayout legend = row();
            legend.addView(text("■ Adres formu  ", 11, TEAL, true));
            legend.addView(text("■ Mesajdan", 11, ORANGE, true));
            chart.addView(legend);
            gap(chart, 4);
            for (int index = 0; index < days.length(); index++) {
                JSONObject dayRow = days.optJSONObject(index);
                int forms = dayRow.optInt("forms");
                int messages = dayRow.optInt("messages");
                LinearLayout line = row();
                line.setMinimumHeight(dp(22));
                line.addView(text(dayRow.optString("day").substring(0, 5), 11, MUTED, false), new LinearLayout.LayoutParams(dp(44), -2));
                LinearLayout bar = row();
                if (forms > 0) {
                    View part = new View(this);
                    part.setBackground(bg(TEAL, 3));
                    bar.addView(part, new LinearLayout.LayoutParams(0, dp(12), forms));
                }
                if (messages > 0) {
                    View part = new View(this);
                    part.setBackground(bg(ORANGE, 3));
                    bar.addView(part, new LinearLayout.LayoutParams(0, dp(12), messages));
                }
                // The empty filler pads each bar up to maxValue so all bars share one scale, e.g.
                // with a maximum of 10, a day with 3 forms and 2 messages gets weights 3, 2 and 5
                // and fills half the width.
                int rest = maxValue - forms - messages;
                if (rest > 0) bar.addView(new View(this), new LinearLayout.LayoutParams(0, dp(12), rest));
                line.addView(bar, new LinearLayout.LayoutParams(0, -2, 1));
                line.addView(text("  " + (forms + messages), 11, INK, true), new LinearLayout.LayoutParams(dp(30), -2));
                chart.addView(line);
            }
        }

        // Onay bekleyen form siparişleri
        JSONArray pending = data.optJSONArray("pending");
        if (pending != null && pending.length() > 0) {
            sectionHeading("Onay bekleyen form siparişleri (" + pending.length() + ")");
            for (int index = 0; index < pending.length(); index++) {
                JSONObject item = pending.optJSONObject(index);
                LinearLayout card = card(content);
                GradientDrawable background = bg(Color.rgb(255, 247, 237), 12);
                background.setStroke(dp(1), Color.rgb(253, 186, 116));
                card.setBackground(background);
                card.addView(text(item.optString("partner") + (item.optBoolean("partner_new") ? "  · yeni müşteri" : ""), 15, INK, true));
                card.addView(text(item.optString("products"), 13, INK, false));
                card.addView(text(item.optString("order")
                        + (item.optDouble("amount") > 0 ? " · " + money.format(item.optDouble("amount")) + " " + curLabel(item.optString("currency")) : "")
                        + " · " + item.optString("date") + (item.optString("payment").isEmpty() ? "" : " · " + item.optString("payment")), 12, MUTED, false));
                if (!item.optString("note").isEmpty())
                    card.addView(text("Not: " + item.optString("note"), 12, MUTED, false));
                if (!item.optString("approver").isEmpty())
                    card.addView(text("Onaylayacak: " + item.optString("approver"), 11, MUTED, false));
                gap(card, 4);
                LinearLayout buttons = row();
                // The ids are copied into locals so each card's button handlers keep the ids of
                // their own card.
                int intakeId = item.optInt("id");
                int orderId = item.optInt("order_id");
                // Approve and reject appear only when the response allows deciding, and rejecting
                // asks for confirmation first because it cancels the order.
                if (data.optBoolean("can_decide")) {
                    buttons.addView(button("Onayla", true, () -> intakeDecide(intakeId, "approve")), new LinearLayout.LayoutParams(0, -2, 1));
                    TextView reject = button("Reddet", false, () -> new AlertDialog.Builder(this).setMessage("Sipariş iptal edilecek. Reddedilsin mi?")
                            .setNegativeButton("Vazgeç", null).setPositiveButton("Reddet", (dialog, which) -> intakeDecide(intakeId, "reject")).show());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                    params.setMarginStart(dp(6));
                    buttons.addView(reject, params);
                }
                TextView detail = quiet("Siparişi aç", () -> {
                    intakeReturn = true;
                    detail("sales", orderId);
                });
                detail.setTextSize(13);
                LinearLayout.LayoutParams open = new LinearLayout.LayoutParams(0, -2, 1);
                open.setMarginStart(dp(6));
                buttons.addView(detail, open);
                card.addView(buttons);
            }
        }

        // Giriş detayları
        sectionHeading("Girişler");
        JSONArray entries = data.optJSONArray("rows");
        if (entries == null || entries.length() == 0)
            empty("Bu dönemde giriş yok", "Adres formunu dolduranlar ve mesajdan girilenler burada görünür.");
        // The null check sits in the loop condition because the empty notice above does not end
        // the method.
        for (int index = 0; entries != null && index < entries.length(); index++) {
            JSONObject row = entries.optJSONObject(index);
            LinearLayout card = card(content);
            LinearLayout top = row();
            top.addView(text(row.optString("date") + (row.optString("user").isEmpty() ? "" : " · " + row.optString("user")), 11, MUTED, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            boolean isForm = row.optString("source").equals("form");
            top.addView(text(row.optString("source_label"), 11, isForm ? TEAL : ORANGE, true));
            card.addView(top);
            card.addView(text(row.optString("partner").isEmpty() ? "(müşteri yok)" : row.optString("partner"), 15, INK, true));
            if (row.optBoolean("partner_new"))
                card.addView(text("Yeni müşteri kartı açıldı", 11, ORANGE, true));
            if (!row.optString("products").isEmpty())
                card.addView(text(row.optString("products"), 13, INK, false));
            JSONArray newProducts = row.optJSONArray("new_products");
            if (newProducts != null && newProducts.length() > 0) {
                StringBuilder names = new StringBuilder();
                for (int item = 0; item < newProducts.length(); item++)
                    names.append(item > 0 ? ", " : "").append(newProducts.optString(item));
                card.addView(text("Yeni ürün kartı: " + names, 11, ORANGE, true));
            }
            StringBuilder detail = new StringBuilder();
            if (!row.optString("order").isEmpty())
                detail.append("Sipariş ").append(row.optString("order")).append(" · ").append(row.optString("order_state"))
                        .append(row.optDouble("amount") > 0 ? " · " + money.format(row.optDouble("amount")) + " " + curLabel(row.optString("currency")) : "");
            if (!row.optString("shipment").isEmpty())
                detail.append(detail.length() > 0 ? "\n" : "").append("Kargo ").append(row.optString("shipment")).append(" · ").append(row.optString("shipment_state"));
            if (detail.length() > 0)
                card.addView(text(detail.toString(), 12, MUTED, false));
            // Rows with approval "none" show no status line; pending is orange, approved green and
            // any other value red.
            if (!row.optString("approval").equals("none"))
                card.addView(text(row.optString("approval_label") + (row.optString("decided_by").isEmpty() ? "" : " · " + row.optString("decided_by")), 12,
                        row.optString("approval").equals("pending") ? ORANGE : row.optString("approval").equals("approved") ? GREEN : RED, true));
            int orderId = row.optInt("order_id");
            int shipmentId = row.optInt("shipment_id");
            // A row opens its sales order when it has one, otherwise its shipment, and is not
            // clickable when it has neither.
            if (orderId > 0 || shipmentId > 0) clickable(card, () -> {
                intakeReturn = true;
                if (orderId > 0) detail("sales", orderId);
                else detail("kargo", shipmentId);
            });
        }
        // The paging row appears when there is either an earlier page or, per has_more, a later
        // one.
        if (irOffset > 0 || data.optBoolean("has_more")) {
            LinearLayout paging = row();
            if (irOffset > 0)
                paging.addView(button("‹ Önceki", false, () -> {
                    // Pages step by 50 rows, and going back is clamped so the offset never drops
                    // below 0.
                    irOffset = Math.max(0, irOffset - 50);
                    intakeReport();
                }), new LinearLayout.LayoutParams(0, -2, 1));
            if (data.optBoolean("has_more")) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (irOffset > 0) params.setMarginStart(dp(6));
                paging.addView(button("Sonraki ›", false, () -> {
                    irOffset += 50;
                    intakeReport();
                }), params);
            }
            content.addView(paging);
        }
        if (data.optBoolean("pdf_available")) {
            gap(content, 8);
            // The PDF request sends the current period and source filter but not the page offset.
            content.addView(button("PDF olarak al", true, () -> request("kargo_intake_pdf",
                    with(with(with(params(), "date_from", irFrom), "date_to", irTo), "source", irSource), this::documentChoices)));
        }
        gap(content, 16);
    }

    /**
     * After a decision the cached pending count drops by one, never below 0, before the report is
     * fetched again.
     */
    private void intakeDecide(int intakeId, String decision) {
        request("kargo_intake_decide", with(with(params(), "intake_id", intakeId), "decision", decision), data -> {
            JSONObject overview = intakeInfo();
            if (overview != null) with(overview, "pending", Math.max(0, overview.optInt("pending") - 1));
            showNotice(data.optString("message"), null);
            intakeReport();
        });
    }

    private void formSettings() {
        request("kargo_form_settings", params(), data -> {
            formSettings = data;
            renderFormSettings();
        });
    }

}
