package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int MUTED = Color.rgb(91, 102, 112);

    private final ArrayList<View> controls = new ArrayList<>();
    private LinearLayout content;
    private LinearLayout actionBar;
    private JSONObject overview;
    private String screen = "home";
    private String section = "";
    private Draft draft;
    private boolean busy;

    /**
     * Editing state for one card. A fresh requestKey is generated for each new Draft.
     */
    static final class Draft {
        String workflow = "";
        String invoiceKind = "out_invoice";
        String name = "";
        int partnerId;
        String partnerName = "";
        int projectId;
        String projectName = "";
        String requestKey = UUID.randomUUID().toString();
        JSONObject submitted;
        JSONObject cardMeta;
        Draft parent;
        boolean originalChanged;
        String key;
        int editId;
        JSONObject values;
        JSONObject initial;
        JSONObject labels;
        JSONArray lines = new JSONArray();
        boolean photoOnly;
        int photoId;
        String cardTab = "basic";
        String picture = "";
        String originalPicture = "";
        String maskOriginal = "";
        String photoSource = "";
        boolean pictureChanged;
        String galleryStamp = "";
        String returnOption = "";
        Draft(String key) { this.key = key; }
    }

    /**
     * Rebuilds the whole card screen from the draft. Tab clicks, date picks and date clearing call
     * it again, so every field must read its value from form.values rather than from the old
     * views.
     */
    private void cardForm() {
        // The lambdas capture this draft, so they keep working on it even if the draft field is
        // replaced later.
        final Draft form = draft;
        if (form == null || form.cardMeta == null) return;
        if (form.photoOnly) { photoCardForm(form); return; }
        screen = "draft";
        section = form.key;
        base(true);
        // Once a request has been sent, every field is locked and the main button turns into a
        // retry of the same request.
        boolean submitted = form.submitted != null;
        title(form.workflow.equals("website") ? "Web sitesi ayarları"
                : form.workflow.equals("web_info") ? "Web siparişi bilgileri"
                : form.workflow.equals("vendor") ? "Tedarikçi fiyatı"
                : form.editId > 0 ? (form.key.equals("products") ? "Ürünü düzenle"
                : form.key.equals("kargo") ? "Kargoyu düzenle"
                : form.key.equals("mp_listings") ? "Fiyat ve stok ayarı" : "Kişiyi düzenle")
                : (form.key.equals("products") ? "Yeni ürün"
                : form.key.equals("kargo") ? "Yeni kargo" : "Yeni kişi"),
                form.workflow.equals("vendor") ? form.cardMeta.optString("product") : "");
        // Kargo cards use their own layout and skip the tab strip. The title is set above, so it
        // still applies to them.
        if (form.key.equals("kargo")) {
            kargoCardForm(form);
            return;
        }
        JSONArray schema = form.cardMeta.optJSONArray("schema");
        if (schema == null || schema.length() == 0) {
            error("Bu kartın alanları alınamadı. Yeniden açın.");
            return;
        }
        // A LinkedHashSet keeps tabs in the order their groups first appear in the schema and
        // collapses repeated groups into one tab. A field with no group ends up under an
        // empty-named tab.
        LinkedHashSet<String> tabs = new LinkedHashSet<>();
        for (int i = 0; i < schema.length(); i++) tabs.add(schema.optJSONObject(i).optString("group"));
        // This falls back to the first tab when the remembered tab is not in this schema. There is
        // always at least one tab, because an empty schema returned above.
        if (!tabs.contains(form.cardTab)) form.cardTab = tabs.iterator().next();
        LinearLayout tabStrip = row();
        for (String tab : tabs) {
            TextView item = button(cardGroupTitle(tab), form.cardTab.equals(tab),
                    () -> { form.cardTab = tab; cardForm(); });
            pad(item, 8, 4);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // The margin is added only between tabs, never before the first one.
            if (tabStrip.getChildCount() > 0) params.setMarginStart(dp(4));
            tabStrip.addView(item, params);
        }
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.addView(tabStrip);
        content.addView(tabScroll);
        gap(content, 4);
        // The draft is cleared only through leaveDraft, before switching to the website picker.
        if (form.key.equals("products") && form.cardTab.equals("web") && !submitted) {
            content.addView(quiet("Tüm web sitelerini yönet", () -> leaveDraft(() -> {
                draft = null;
                websitePicker();
            })));
            content.addView(text("Ürünün yayın sitesi kendi şirketinden seçilir: "
                    + overview.optString("company"), 11, MUTED, false));
        }
        if (submitted) {
            TextView notice = text("İstek gönderildi. Sonuç belirsizse aynı isteği yeniden deneyin. Bilgileri değiştirmeden önce kaydın oluşup oluşmadığını kontrol edin.", 13, INK, false);
            pad(notice, 10, 8);
            notice.setBackground(bg(Color.rgb(255, 242, 216), 8));
            content.addView(notice);
            gap(content, 6);
        }
        if (form.key.equals("kargo") && form.cardTab.equals("basic") && !submitted) {
            content.addView(text("Müşteri seçerseniz alıcı, adres, ilçe, il ve telefon "
                    + "müşteri kartından alınır. Farklı bir alıcı için Adres sekmesini doldurun.",
                    12, MUTED, false));
            gap(content, 4);
        }
        if (form.key.equals("mp_listings") && !submitted) {
            content.addView(text("Fiyatlar KDV dahildir. Otomatik eşitleme açıksa yeni "
                    + "fiyat ve stok birkaç dakika içinde pazaryerine gönderilir.",
                    12, MUTED, false));
            gap(content, 4);
        }

        // Fotoğraf önizlemesi: dokunulduğunda fotoğraf düzenleyicisi açılır.
        if (form.cardTab.equals("basic") && form.workflow.isEmpty() && !form.key.equals("kargo")
                && !form.key.equals("mp_listings")) {
            LinearLayout photoCard = card(content);
            FrameLayout photo = photoFrame(form.picture, form.key);
            clickable(photo, () -> imageEditor(form));
            LinearLayout photoRow = row();
            LinearLayout.LayoutParams photoSize = new LinearLayout.LayoutParams(dp(80), dp(80));
            photoSize.setMarginEnd(dp(10));
            photoRow.addView(photo, photoSize);
            TextView edit = button(form.picture.isEmpty() ? "Fotoğraf ekle" : "Fotoğrafı düzenle",
                    false, () -> imageEditor(form));
            // The edit button needs image_writable from the card metadata and is off after
            // submission.
            edit.setEnabled(!submitted && form.cardMeta.optBoolean("image_writable"));
            photoRow.addView(edit, new LinearLayout.LayoutParams(0, -2, 1));
            photoCard.addView(photoRow);
        }

        LinearLayout formCard = card(content);
        for (int i = 0; i < schema.length(); i++) {
            JSONObject item = schema.optJSONObject(i);
            if (!item.optString("group").equals(form.cardTab)) continue;
            String name = item.optString("name");
            String type = item.optString("type");
            String label = item.optString("label") + (item.optBoolean("required") ? " *" : "");
            boolean editable = !submitted && !item.optBoolean("readonly");
            // Read-only fields are shown as plain label/value rows and skip the editor code below.
            if (item.optBoolean("readonly")) {
                fieldRow(formCard, label, cardValue(form, item));
                gap(formCard, 6);
                continue;
            }
            // The barcode scan button is offered only for products, and only while the barcode
            // field is editable.
            if (form.key.equals("products") && name.equals("barcode") && editable) {
                formCard.addView(button("Kameradan barkod oku", false,
                        () -> scanBarcode("field", 0)));
            }
            if (type.equals("boolean")) {
                CheckBox box = new CheckBox(this);
                box.setText(label);
                box.setTextColor(INK);
                box.setTextSize(14);
                box.setMinHeight(dp(48));
                box.setChecked(form.values.optBoolean(name));
                // Storable cannot be toggled while the product type is service.
                box.setEnabled(editable && !(name.equals("is_storable")
                        && form.values.optString("type").equals("service")));
                // While busy is set, checkbox changes are not written back. The listener is
                // attached after setChecked, so the initial state does not trigger a write.
                box.setOnCheckedChangeListener((ignored, checked) -> { if (!busy) with(form.values, name, checked); });
                controls.add(box);
                formCard.addView(box);
            } else if (type.equals("date")) {
                // Tarih, ham metin kutusu yerine tarih seçiciyle girilir.
                formCard.addView(text(label, 12, INK, true));
                TextView dateButton = button(form.values.optString(name).isEmpty()
                        ? "Tarih seç" : reportDate(form.values.optString(name)), false, () -> {
                    Calendar current = reportCalendar(form.values.optString(name));
                    // DatePickerDialog uses zero-based months, the same as Calendar, so the
                    // current value can be passed straight in.
                    new DatePickerDialog(this, (picker, year, month, day) -> {
                        with(form.values, name, reportIso(year, month, day));
                        cardForm();
                    }, current.get(Calendar.YEAR),
                            current.get(Calendar.MONTH),
                            current.get(Calendar.DAY_OF_MONTH)).show();
                });
                dateButton.setEnabled(editable);
                formCard.addView(dateButton);
                // Only optional dates can be cleared. Clearing stores an empty string rather than
                // removing the key.
                if (editable && !item.optBoolean("required")) {
                    formCard.addView(quiet("Tarihi temizle", () -> {
                        with(form.values, name, "");
                        cardForm();
                    }));
                }
            } else if (type.equals("many2one") || type.equals("many2many") || type.equals("selection")) {
                formCard.addView(text(label, 12, INK, true));
                gap(formCard, 3);
                // An empty value shows the "Seçin" placeholder. The picker itself is opened by
                // cardOptions.
                TextView select = button(cardValue(form, item).isEmpty() ? "Seçin  ▾"
                                : cardValue(form, item) + "  ▾",
                        false, () -> cardOptions(form, item));
                select.setEnabled(editable);
                formCard.addView(select);
                gap(formCard, 6);
            } else {
                int input = type.equals("float") || type.equals("integer")
                        || type.equals("monetary") ? InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        : name.equals("email") ? InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        : name.equals("phone") ? InputType.TYPE_CLASS_PHONE
                        : InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                // Prices can be negative, so the signed flag is added only to these two numeric
                // fields.
                if (name.equals("list_price") || name.equals("standard_price")) {
                    input |= InputType.TYPE_NUMBER_FLAG_SIGNED;
                }
                // These overrides replace the whole input type, including any numeric type chosen
                // above.
                if (name.equals("website")) input = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                if (Arrays.asList(new String[] {
                        "default_code", "barcode", "vat", "zip", "ref"}).contains(name)) {
                    input = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }
                String suffix = name.equals("list_price") || name.equals("standard_price")
                        ? " (" + form.cardMeta.optString("currency") + ")"
                        : name.equals("weight") ? " (" + form.cardMeta.optString("weight_unit") + ")"
                        : name.equals("volume") ? " (" + form.cardMeta.optString("volume_unit") + ")" : "";
                EditText text = input(formCard, label + suffix, "", input);
                String stored = form.values.optString(name, "");
                // Ondalık sayılar virgülle gösterilir.
                if (type.equals("float") || type.equals("monetary")) {
                    stored = stored.replace('.', ',');
                }
                // Zengin metin alanları HTML olarak saklanır.
                boolean rich = item.optBoolean("rich_html");
                // Rich fields are parsed from HTML for display. After any edit the stored value is
                // regenerated by Html.toHtml, so the original markup is not kept.
                text.setText(rich ? Html.fromHtml(stored,
                        Html.FROM_HTML_MODE_LEGACY) : stored);
                text.setEnabled(editable);
                if (type.equals("text") || type.equals("html")) {
                    text.setSingleLine(false);
                    text.setMinLines(2);
                    text.setMaxLines(6);
                    // This runs after input() and replaces the input type chosen above. Text and
                    // html fields are always multi-line sentence-case text.
                    text.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
                // Limits are 20000 characters for rich fields, 4000 for multi-line text or html,
                // and 254 for everything else. The filter only applies to later edits, so text
                // that was already loaded and is longer is not cut.
                text.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(rich ? 20000
                                : (type.equals("text") || type.equals("html")) ? 4000 : 254)});
                if (rich) {
                    LinearLayout style = row();
                    for (int styleStyle : new int[] {Typeface.BOLD, Typeface.ITALIC}) {
                        TextView bold = quiet(styleStyle == Typeface.BOLD ? "Kalın" : "İtalik", () -> {
                            // Selection offsets can be -1 when there is no cursor. They are
                            // clamped so that start is at least 0 and end is never before start,
                            // and an empty selection is rejected.
                            int start = Math.max(0, text.getSelectionStart());
                            int end = Math.max(start, text.getSelectionEnd());
                            if (end <= start) { error("Biçimlendirmek için metni seçin."); return; }
                            // Adding a span does not fire the TextWatcher below. The HTML is
                            // therefore re-serialized and stored here explicitly.
                            text.getText().setSpan(new StyleSpan(styleStyle),
                                    start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            with(form.values, name, Html.toHtml(text.getText(),
                                    Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
                        });
                        bold.setEnabled(editable);
                        style.addView(bold, new LinearLayout.LayoutParams(0, -2, 1));
                    }
                    formCard.addView(style);
                    text.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                        public void onTextChanged(CharSequence s, int a, int b, int c) {}
                        // Every keystroke re-serializes the whole field to HTML.
                        public void afterTextChanged(Editable value) {
                            with(form.values, name, Html.toHtml(value,
                                    Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
                        }
                    });
                } else {
                    observe(text, value -> with(form.values, name, value));
                }
            }
        }
        actionBar.setVisibility(View.VISIBLE);
        actionBar.addView(button(submitted ? "Aynı isteği yeniden dene" : "Kaydet", true,
                () -> saveCard(form)));
        // Removal is offered only for an existing vendor line that has not been submitted yet. It
        // uses its own new request key, separate from the draft's key.
        if (form.workflow.equals("vendor") && form.cardMeta.optInt("vendor_id") > 0 && !submitted) {
            actionBar.addView(quiet("Tedarikçi fiyatını kaldır", () -> {
                new AlertDialog.Builder(this).setTitle("Tedarikçi fiyatı kaldırılsın mı?")
                        .setMessage("Bu ürünün seçili tedarikçi fiyat satırı kaldırılacak.")
                        .setNegativeButton("Vazgeç", null).setPositiveButton("Kaldır", (dialog, which) ->
                                request("vendor_save", with(with(with(with(with(with(with(params(),
                                        "key", "products"), "record_id", form.editId),
                                        "vendor_id", form.cardMeta.optInt("vendor_id")),
                                        "operation", "delete"), "values", new JSONObject()),
                                        "updated", form.cardMeta.optString("updated")),
                                        "request_key", UUID.randomUUID().toString()), result -> {
                                    // After a successful delete the draft is dropped and the
                                    // product detail is shown from the returned record.
                                    draft = null;
                                    renderDetail("products", form.editId, result.getJSONObject("record"));
                                })).show();
            }));
        }
    }

    /**
     * Lays out kargo cards from schema entries looked up by name. Null entries are ignored, and a
     * repeated name keeps the last entry.
     */
    private void kargoCardForm(Draft form) {
        boolean submitted = form.submitted != null;
        JSONArray schema = form.cardMeta.optJSONArray("schema");
        if (schema == null || schema.length() == 0) {
            error("Bu kartın alanları alınamadı. Yeniden açın.");
            return;
        }
        Map<String, JSONObject> items = new HashMap<>();
        for (int i = 0; i < schema.length(); i++) {
            JSONObject item = schema.optJSONObject(i);
            if (item != null) items.put(item.optString("name"), item);
        }
        if (submitted) {
            TextView notice = text("İstek gönderildi. Sonuç belirsizse aynı isteği yeniden deneyin.",
                    13, INK, false);
            pad(notice, 10, 8);
            notice.setBackground(bg(Color.rgb(255, 242, 216), 8));
            content.addView(notice);
            gap(content, 6);
        }
        // Filling from a message or from images is offered only for a new kargo that has not been
        // sent. The current draft is left through leaveDraft and then cleared.
        if (form.editId == 0 && !submitted) {
            // Mesajdan ve görsellerden doldurma yalnız yeni kargo kartında sunulur.
            LinearLayout formPick = row();
            TextView formMsg = quiet("Mesajdan doldur", () -> leaveDraft(() -> {
                draft = null;
                kargoMessageDialog();
            }));
            TextView formPic = quiet("Görsellerden doldur", () -> leaveDraft(() -> {
                draft = null;
                pickKargoImage();
            }));
            formMsg.setTextSize(13);
            formPic.setTextSize(13);
            formPick.addView(formMsg, new LinearLayout.LayoutParams(0, -2, 1));
            formPick.addView(formPic, new LinearLayout.LayoutParams(0, -2, 1));
            content.addView(formPick);
        }
        LinearLayout alici = card(content);
        alici.addView(text("Alıcı", 13, sectionColor(), true));
        gap(alici, 6);
        JSONObject partnerItem = items.get("partner_id");
        if (partnerItem != null) {
            String current = cardValue(form, partnerItem);
            TextView select = kargoSelect(current.isEmpty() ? "Kayıtlı müşteri seç (isteğe bağlı)"
                    : "Müşteri: " + current, !current.isEmpty(), () -> cardOptions(form, partnerItem));
            // The partner and carrier pickers respect readonly. The state picker below only checks
            // submission.
            select.setEnabled(!submitted && !partnerItem.optBoolean("readonly"));
            alici.addView(select, new LinearLayout.LayoutParams(-1, -2));
            gap(alici, 6);
        }
        JSONObject carrierItem = items.get("carrier_id");
        if (carrierItem != null) {
            String current = cardValue(form, carrierItem);
            TextView select = kargoSelect(current.isEmpty() ? "Kargo firması seçin"
                            : "Kargo firması: " + current, !current.isEmpty(),
                    () -> cardOptions(form, carrierItem));
            select.setEnabled(!submitted && !carrierItem.optBoolean("readonly"));
            alici.addView(select, new LinearLayout.LayoutParams(-1, -2));
            gap(alici, 6);
        }
        kargoInput(alici, form, items.get("recipient_name"), "Ad soyad", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS, submitted, 1, null);
        kargoInput(alici, form, items.get("phone"), "Cep telefonu",
                InputType.TYPE_CLASS_PHONE, submitted, 1, null);
        kargoInput(alici, form, items.get("street"),
                "Açık adres (mahalle, cadde/sokak, no, daire)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, submitted, 2, null);
        // District and state share one row. The state column takes weight 1 with a start margin
        // next to the district input.
        LinearLayout adresSatiri = row();
        adresSatiri.setGravity(Gravity.TOP);
        kargoInput(null, form, items.get("district"), "İlçe", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS, submitted, 1, adresSatiri);
        JSONObject stateItem = items.get("state_id");
        if (stateItem != null) {
            String current = cardValue(form, stateItem);
            // The " (TR)" suffix is stripped for display only. The stored value is unchanged.
            final TextView select = kargoSelect(current.isEmpty() ? "Seçin"
                            : current.replace(" (TR)", ""), !current.isEmpty(),
                    () -> cardOptions(form, stateItem));
            select.setEnabled(!submitted);
            LinearLayout state = col();
            state.addView(text("İl", 11, MUTED, true));
            gap(state, 2);
            state.addView(select, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMarginStart(dp(6));
            adresSatiri.addView(state, params);
        }
        alici.addView(adresSatiri);
        // The hint is shown only for a new, unsent kargo with no saved customer chosen.
        if (form.editId == 0 && !submitted && partnerItem != null
                && cardValue(form, partnerItem).isEmpty()) {
            gap(alici, 4);
            alici.addView(text("Kayıtlı müşteri seçmezseniz kaydedince bu bilgilerle "
                    + "müşteri kartı açılır.", 11, MUTED, false));
        }
        LinearLayout package0 = card(content);
        package0.addView(text("Gönderi", 13, sectionColor(), true));
        gap(package0, 6);
        // Segments appear in this fixed order, and any that are missing from the schema are
        // skipped.
        for (String name : new String[] {"packaging_type", "payment_type", "delivery_type"}) {
            JSONObject item = items.get(name);
            if (item != null) {
                kargoSegments(package0, form, item, submitted);
            }
        }
        LinearLayout icerik = row();
        icerik.setGravity(Gravity.TOP);
        kargoInput(null, form, items.get("content"), "İçerik", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, submitted, 1, icerik);
        kargoInput(null, form, items.get("cod_amount"), "Kapıda ödeme (TL)",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                submitted, 1, icerik);
        package0.addView(icerik);
        kargoInput(package0, form, items.get("note"), "Açıklama (isteğe bağlı)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                submitted, 1, null);
        actionBar.setVisibility(View.VISIBLE);
        // Existing kargo records get "Kaydet" and new ones get "Kargoyu kaydet". After submission
        // the button retries instead.
        actionBar.addView(button(submitted ? "Aynı isteği yeniden dene"
                : form.editId > 0 ? "Kaydet" : "Kargoyu kaydet", true, () -> saveCard(form)));
    }

}
