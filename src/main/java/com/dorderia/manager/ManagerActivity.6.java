package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int LINE = Color.rgb(228, 224, 216);
    private static final int RED = Color.rgb(180, 35, 24);
    private static final int ORANGE = Color.rgb(194, 65, 12);
    // Tile tints as {background, foreground} pairs, picked round-robin.
    private static final int[][] TILE_TINTS = {{-1839629, -14922904}, {-202273, -4046580}, {-1903896, -14325686},
            {-1251081, -10797152}, {-265767, -7710208}, {-2231825, -15763858}};
    private final NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));

    private LinearLayout content;
    private LinearLayout feedGroup;
    private Uri kargoImage;
    private Draft draft;
    private String detailTab = "summary";
    // Mesajdan giriş: önizlemeden gelen sunucu nesnesi ve özgün metin.
    private JSONObject intake;
    private String intakeText = "";

    // A compact feed card: a count chip, what needs attention, and one tap away.
    private void feedCard(JSONObject card, boolean last) {
        String key = card.optString("key");
        // A red tone overrides the key. After that, mp_ keys, kargo, stock and products are
        // orange, and everything else is teal.
        int color = card.optString("tone").equals("red") ? RED
                : key.startsWith("mp_") || key.equals("kargo") || key.equals("stock")
                || key.equals("products") ? ORANGE : TEAL;
        // The group is rebuilt when it is missing or no longer attached, for example after the
        // content is cleared. Consecutive cards then share one bordered box.
        if (feedGroup == null || feedGroup.getParent() == null) {
            feedGroup = col();
            pad(feedGroup, 4, 2);
            GradientDrawable groupBg = bg(Color.WHITE, 16);
            groupBg.setStroke(dp(1), LINE);
            feedGroup.setBackground(groupBg);
            LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(-1, -2);
            groupLp.bottomMargin = dp(14);
            content.addView(feedGroup, groupLp);
        }
        // A divider goes only between cards, never above the first. It is inset so it starts past
        // the count chip.
        if (feedGroup.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(LINE);
            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(-1, dp(1));
            divLp.setMarginStart(dp(62));
            feedGroup.addView(divider, divLp);
        }
        LinearLayout card2 = row();
        card2.setGravity(16);
        card2.setMinimumHeight(dp(64));
        pad(card2, 10, 8);
        // Counts longer than three characters, including "10B+", use the smaller 13sp size. For
        // example, 1234 is drawn at 13sp and 250 at 17sp.
        String countText = card.optBoolean("capped") ? "10B+" : Integer.toString(card.optInt("count"));
        TextView count = text(countText, countText.length() > 3 ? 13 : 17, color, true);
        count.setGravity(Gravity.CENTER);
        // The chip uses the card colour at alpha 28 of 255 as a faint tint.
        count.setBackground(bg(Color.argb(28, Color.red(color), Color.green(color), Color.blue(color)), 12));
        card2.addView(count, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout body = col();
        pad(body, 12, 0);
        TextView label = text(card.optString("label"), 15, INK, false);
        medium(label);
        body.addView(label);
        body.addView(text(sectionTitle(key), 12, MUTED, false));
        JSONObject quick = card.optJSONObject("quick");
        if (quick != null) {
            TextView action = text(quick.optString("label") + "  →", 13, TEAL, true);
            pad(action, 0, 6);
            action.setContentDescription(quick.optString("label"));
            clickable(action, () -> quickAction(quick.optString("action")));
            body.addView(action);
        }
        card2.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        card2.addView(text("›", 22, MUTED, false));
        card2.setContentDescription(card.optString("label") + ", " + countText);
        // The whole card opens the report for its key. The quick action is its own tap target
        // inside it.
        clickable(card2, () -> openReport(key));
        feedGroup.addView(card2, new LinearLayout.LayoutParams(-1, -2));
    }

    // Offers every flow the account may start from a shared message; a single one runs directly.
    private void shareChooser(String text) {
        // The pending image is taken and cleared before anything is chosen. A later share cannot
        // pick it up again, even if this chooser is cancelled. Only the kargo flow receives it.
        final Uri image = kargoImage;
        kargoImage = null;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (intakeAvailable()) {
            labels.add("Hepsi bir arada: müşteri + sipariş + kargo");
            actions.add(() -> intakeStart(text));
        }
        if (sectionInfo("sales") != null && canCreate("sales")) {
            labels.add("Sipariş taslağı (müşteri + ürünler)");
            actions.add(() -> orderFromText(text));
        }
        if (sectionInfo("kargo") != null && canCreate("kargo")) {
            labels.add("Kargo");
            actions.add(() -> kargoChosen(text, image));
        }
        if (sectionInfo("contacts") != null) {
            labels.add("Yalnız müşteri kartı");
            actions.add(() -> request("contact_from_text", with(params(), "text", text), result -> {
                detailTab = "summary";
                renderDetail("contacts", result.optInt("record_id"), result.getJSONObject("record"));
                showNotice(result.optBoolean("created") ? "Yeni müşteri kartı açıldı."
                        : "Kayıtlı müşteri bulundu.", null);
            }));
        }
        if (actions.isEmpty()) {
            error("Bu hesapta paylaşılan mesajdan kayıt oluşturma yetkisi yok.");
            return;
        }
        // With only one permitted flow, it runs without a dialog.
        if (actions.size() == 1) {
            actions.get(0).run();
            return;
        }
        // Labels and actions are always added in pairs, so a chosen index maps to its action. Keep
        // the two lists in step when adding flows.
        choices("Bu mesajla ne yapılsın?", labels.toArray(new String[0]),
                index -> actions.get(index).run());
    }

    // Shows the server's reading of the message first; the draft quote is created only after confirmation.
    private void orderFromText(String text) {
        // The first call has no mode and only previews. The same text is sent again with mode
        // "create" only after the user confirms.
        request("order_from_text", with(params(), "text", text), result -> {
            JSONObject customer = result.optJSONObject("customer");
            JSONArray lines = result.optJSONArray("lines");
            JSONArray unmatched = result.optJSONArray("unmatched");
            StringBuilder preview = new StringBuilder();
            preview.append("Müşteri: ").append(customer != null && !customer.optString("name").isEmpty()
                    ? customer.optString("name") : "(bulunamadı)");
            if (customer != null && customer.optBoolean("new") && !customer.optString("name").isEmpty()) {
                preview.append("  · yeni kart açılacak");
            }
            preview.append("\n");
            if (customer != null && !customer.optString("phone").isEmpty()) {
                preview.append("Telefon: ").append(customer.optString("phone")).append("\n");
            }
            preview.append("\nÜrünler:\n");
            if (lines == null || lines.length() == 0) {
                preview.append("  (eşleşen ürün yok — taslakta ekleyebilirsiniz)\n");
            } else {
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    preview.append("  ").append(money.format(line.optDouble("quantity")))
                            .append(" × ").append(line.optString("product")).append("\n");
                }
            }
            if (unmatched != null && unmatched.length() > 0) {
                preview.append("\nEşleşmeyen satırlar:\n");
                for (int i = 0; i < unmatched.length(); i++) {
                    preview.append("  • ").append(unmatched.optString(i)).append("\n");
                }
            }
            preview.append("\nTeklif TASLAK olarak açılır; müşteriye gönderilmez. Asıl mesaj teklifin notlarına eklenir.");
            new AlertDialog.Builder(this).setTitle("Mesajdan sipariş taslağı")
                    .setMessage(preview.toString()).setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Taslağı oluştur", (dialog, which) ->
                            request("order_from_text", with(with(params(), "text", text), "mode", "create"),
                                    created -> {
                                        detailTab = "summary";
                                        renderDetail("sales", created.optInt("record_id"),
                                                created.getJSONObject("record"));
                                        showNotice((created.optBoolean("partner_created") ? "Yeni müşteri kartı açıldı. " : "")
                                                + "Teklif taslağı hazır; satırları kontrol edin.", null);
                                    })).show();
        });
    }

    private LinearLayout chGrid() {
        LinearLayout grid = col();
        content.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        return grid;
    }

    // Two tiles per row: a new row is started once the last one is full.
    private void chTile(LinearLayout grid, String icon, String title, String value, String note, int noteColor,
            int tint, Runnable action) {
        LinearLayout line = null;
        if (grid.getChildCount() > 0) {
            // The cast requires the grid's last child to be a tile row. The spacer from gap() goes
            // in before the new row, so this holds.
            LinearLayout lastLine = (LinearLayout) grid.getChildAt(grid.getChildCount() - 1);
            if (lastLine.getChildCount() < 2) {
                line = lastLine;
            }
        }
        if (line == null) {
            if (grid.getChildCount() > 0) {
                gap(grid, 8);
            }
            line = row();
            // Baseline alignment is turned off so tiles of different content line up by their tops
            // and are not shifted to match text baselines.
            line.setBaselineAligned(false);
            grid.addView(line, new LinearLayout.LayoutParams(-1, -2));
        }
        // The tint must not be negative. Larger values wrap around, so tint 7 uses pair 1.
        int[] tints = TILE_TINTS[tint % TILE_TINTS.length];
        LinearLayout tile = col();
        pad(tile, 12, 10);
        tile.setMinimumHeight(dp(112));
        GradientDrawable tileBg = bg(Color.WHITE, 16);
        tileBg.setStroke(dp(1), LINE);
        tile.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(40, Color.red(tints[1]),
                Color.green(tints[1]), Color.blue(tints[1]))), tileBg, null));
        LinearLayout top = row();
        // Short letter icons (initials) get a filled orange badge.
        boolean letter = icon.length() <= 2 && Character.isLetter(icon.charAt(0));
        TextView badge = text(icon, letter ? 17 : 20, letter ? Color.WHITE : tints[1], true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(bg(letter ? ORANGE : tints[0], 12));
        top.addView(badge, new LinearLayout.LayoutParams(dp(42), dp(42)));
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        if (!value.isEmpty()) {
            top.addView(text(value, 22, tints[1], true));
        }
        tile.addView(top);
        gap(tile, 8);
        TextView titleView = text(title, 15, INK, true);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(titleView);
        if (!note.isEmpty()) {
            // The note is bold unless it uses the muted colour.
            TextView noteView = text(note, 12, noteColor, noteColor != MUTED);
            noteView.setMaxLines(2);
            noteView.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(noteView);
        }
        tile.setContentDescription(title + (value.isEmpty() ? "" : ", " + value)
                + (note.isEmpty() ? "" : ", " + note));
        clickable(tile, action);
        // Zero width with weight 1 splits a row evenly between two tiles. A lone tile in the last
        // row takes the full width. Full height makes tiles in one row match heights.
        LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, -1, 1);
        if (line.getChildCount() > 0) {
            tileLp.setMarginStart(dp(8));
        }
        line.addView(tile, tileLp);
    }

    private void chStat(LinearLayout strip, int count, String label, int color, Runnable action) {
        LinearLayout stat = col();
        pad(stat, 10, 8);
        GradientDrawable statBg = bg(Color.WHITE, 12);
        statBg.setStroke(dp(1), LINE);
        stat.setBackground(statBg);
        // Zero and negative counts are drawn muted regardless of the colour passed in.
        stat.addView(text(String.valueOf(count), 20, count <= 0 ? MUTED : color, true));
        stat.addView(text(label, 11, MUTED, false));
        clickable(stat, action);
        LinearLayout.LayoutParams statLp = new LinearLayout.LayoutParams(0, -2, 1);
        if (strip.getChildCount() > 0) {
            statLp.setMarginStart(dp(6));
        }
        strip.addView(stat, statLp);
    }

    // ---- Mesajdan giriş ----

    private JSONObject intakeInfo() {
        JSONObject kargo = sectionInfo("kargo");
        if (kargo == null) {
            return null;
        }
        return kargo.optJSONObject("intake");
    }

    private boolean intakeAvailable() {
        // Intake needs the kargo section to expose "intake" and create permission for either sales
        // or kargo.
        return intakeInfo() != null && (canCreate("sales") || canCreate("kargo"));
    }

    private String curLabel(String currency) {
        // Only "TRY" is relabelled. Any other code, including null, is returned unchanged.
        return "TRY".equals(currency) ? "TL" : currency;
    }

    private String fmtQty(double quantity) {
        // Whole numbers print without decimals, so 3.0 gives "3". Others use the Turkish format,
        // so 2.5 gives "2,5".
        if (quantity == Math.rint(quantity)) {
            return String.valueOf((long) quantity);
        }
        return money.format(quantity);
    }

    private double parseQty(String value) {
        try {
            return Double.parseDouble(plainNumber(value));
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    // Turkish input uses '.' for thousands and ',' for decimals; a plain "1.5" is left as is.
    private String plainNumber(String value) {
        String cleaned = value == null ? "" : value.trim().replace(" ", "");
        // A comma marks Turkish format. For example, "1.250,5" becomes "1250.5" and "1 250"
        // becomes "1250". Without a comma, "1.250" stays as 1.25.
        return cleaned.contains(",") ? cleaned.replace(".", "").replace(',', '.') : cleaned;
    }

    private void messageDialog() {
        // Without intake, the plain kargo dialog is shown instead.
        if (!intakeAvailable()) {
            kargoMessageDialog();
            return;
        }
        LinearLayout form = col();
        pad(form, 20, 8);
        form.addView(text("Müşterinin mesajını yapıştırın. Müşteri, ürünler, adres ve kapıda ödeme okunur; kayıtlı müşteri ve ürünler için yeni kart açılmaz. Kaydetmeden önce kontrol edersiniz.",
                13, MUTED, false));
        gap(form, 8);
        EditText message = new EditText(this);
        message.setMinLines(5);
        message.setGravity(Gravity.TOP | Gravity.START);
        message.setTextSize(15);
        message.setHint("Ayşe Yılmaz\n0532 123 45 67\nModa Cad. No:12 Kadıköy/İstanbul\n2 adet zeytinyağı\nKapıda ödeme 450 TL");
        // This 4000 limit matches the clipboard prefill limit below. Keep the two equal, or
        // setText could receive more than the field accepts.
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
            if (clipboard != null && clipboard.hasPrimaryClip()
                    && clipboard.getPrimaryClip().getItemCount() > 0) {
                CharSequence clip = clipboard.getPrimaryClip().getItemAt(0).coerceToText(this);
                // Clips of 8 characters or fewer are not prefilled.
                if (clip != null && clip.length() > 8 && clip.length() <= 4000) {
                    message.setText(clip);
                }
            }
        } catch (RuntimeException e) {
            // Clipboard unreadable: the field simply starts empty.
        }
        form.addView(message, new LinearLayout.LayoutParams(-1, -2));
        new AlertDialog.Builder(this).setTitle("Mesajdan giriş").setView(form)
                .setNegativeButton("Vazgeç", null)
                .setNeutralButton("Görselden oku", (dialog, which) -> pickKargoImage())
                .setPositiveButton("Devam", (dialog, which) -> {
                    String text = message.getText().toString().trim();
                    if (text.isEmpty()) {
                        error("Mesajı yapıştırın.");
                        return;
                    }
                    intakeStart(text);
                }).show();
    }

    private void intakeStart(String text) {
        request("kargo_intake_preview", with(params(), "text", text), preview -> {
            // Each preview replaces the intake state and drops any order draft in progress.
            draft = null;
            intakeText = text;
            intake = preview;
            JSONObject kargo = preview.optJSONObject("kargo");
            JSONObject can = preview.optJSONObject("can");
            // An address counts as present if it has a street or a positive state id. Kargo starts
            // switched on only if it is also allowed.
            boolean hasAddress = kargo != null
                    && (!kargo.optString("street").isEmpty() || kargo.optInt("state_id") > 0);
            with(preview, "kargo_on", can != null && can.optBoolean("kargo") && hasAddress);
            // Confirmation is always reset for a fresh preview.
            with(preview, "confirm", false);
            // A missing "lines" array is replaced with an empty one, because intakeAddProduct
            // reads it without a null check.
            if (preview.optJSONArray("lines") == null) {
                with(preview, "lines", new JSONArray());
            }
            JSONArray unmatched = preview.optJSONArray("unmatched");
            for (int i = 0; unmatched != null && i < unmatched.length(); i++) {
                JSONObject entry = unmatched.optJSONObject(i);
                // Unmatched lines start in "ask" mode with an empty price until the user decides.
                with(entry, "mode", "ask");
                with(entry, "price", "");
            }
            intakeScreen();
        });
    }

    // Adds to an existing line of the same product instead of duplicating it.
    private void intakeAddProduct(JSONObject product, double quantity) {
        JSONArray lines = intake.optJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // Lines are matched by product id, so adding the same product raises its quantity
            // instead of adding a row.
            if (line.optInt("product_id") == product.optInt("id")) {
                with(line, "quantity", line.optDouble("quantity", 0.0) + quantity);
                return;
            }
        }
        JSONObject line = new JSONObject();
        with(line, "product_id", product.optInt("id"));
        with(line, "product", product.optString("title", product.optString("name")));
        with(line, "quantity", quantity);
        // A price is copied only when the product carries one.
        if (product.has("price")) {
            with(line, "price", product.optDouble("price"));
        }
        lines.put(line);
    }

    private void intakePickPartner() {
        JSONObject customer = intake.optJSONObject("customer");
        options("partners", "Müşteri seç", partner -> {
            // Choosing a partner overwrites the parsed customer and marks it as existing, so no
            // new card is created.
            with(customer, "partner_id", partner.optInt("id"));
            with(customer, "name", partner.optString("name"));
            with(customer, "new", false);
            intakeScreen();
        });
    }

    private EditText intakeField(LinearLayout form, JSONObject target, String key, String label, String hint,
            int inputType) {
        EditText field = input(form, label, hint, inputType);
        String value = target.optString(key);
        if (key.equals("cod_amount")) {
            double amount = target.optDouble(key, 0.0);
            // A zero or missing amount shows an empty field. Whole amounts drop their decimals, so
            // 450.0 shows as "450".
            value = amount > 0.0 ? fmtQty(amount) : "";
        }
        field.setText(value);
        // Every edit writes the typed string back into the target, so after an edit cod_amount
        // holds text such as "450,5" rather than a number.
        observe(field, changed -> with(target, key, changed));
        return field;
    }

    // A labelled row of segment buttons built from the server's "choices" for the key.
    private void intakeSegments(LinearLayout form, JSONObject target, String key, String label) {
        JSONObject choices = intake.optJSONObject("choices");
        JSONArray values = choices == null ? null : choices.optJSONArray(key);
        // With no choices for the key, nothing is added, not even the spacer.
        if (values != null && values.length() != 0) {
            LinearLayout segments = row();
            segments.addView(text(label, 12, MUTED, true), new LinearLayout.LayoutParams(dp(64), -2));
            List<TextView> items = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject choice = values.optJSONObject(i);
                TextView item = text(choice.optString("label"), 13, INK, true);
                item.setGravity(Gravity.CENTER);
                item.setMinHeight(dp(40));
                pad(item, 6, 4);
                item.setTag(choice.optString("value"));
                items.add(item);
                LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0, -2, 1);
                if (i > 0) {
                    itemLp.setMarginStart(dp(4));
                }
                segments.addView(item, itemLp);
            }
            Runnable refresh = () -> {
                for (TextView item : items) {
                    // Selection is by string equality with the stored value. If the value matches
                    // no choice, no segment is highlighted.
                    boolean on = item.getTag().equals(target.optString(key));
                    GradientDrawable itemBg = bg(on ? sectionColor() : Color.WHITE, 10);
                    itemBg.setStroke(dp(1), on ? sectionColor() : LINE);
                    item.setBackground(itemBg);
                    item.setTextColor(on ? Color.WHITE : INK);
                }
            };
            for (TextView item : items) {
                clickable(item, () -> {
                    with(target, key, (String) item.getTag());
                    refresh.run();
                });
            }
            // This paints the initial selection before any tap.
            refresh.run();
            form.addView(segments, new LinearLayout.LayoutParams(-1, -2));
            gap(form, 6);
        }
    }

    private Switch intakeSwitch(LinearLayout form, String label, boolean checked, boolean enabled,
            Consumer<Boolean> changed) {
        LinearLayout line = row();
        line.setMinimumHeight(dp(48));
        line.addView(text(label, 14, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        Switch toggle = new Switch(this);
        toggle.setChecked(checked);
        toggle.setEnabled(enabled);
        toggle.setContentDescription(label);
        // The listener is attached after setChecked, so setting the initial state does not fire
        // the callback. Only real toggles reach it.
        toggle.setOnCheckedChangeListener((button, isChecked) -> changed.accept(isChecked));
        line.addView(toggle);
        form.addView(line);
        return toggle;
    }
}
