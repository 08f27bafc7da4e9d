package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private JSONObject overview;
    private final ArrayList<View> controls = new ArrayList<>();
    private Draft draft;
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int LINE = Color.rgb(228, 224, 216);
    private String section = "";
    private String query = "";
    private String detailTab = "summary";
    private int offset = 0;
    private int ecoOffset = 0;
    private boolean busy = false;

    /**
     * State of one open form. requestKey is fixed when the draft is made, and parent links back to
     * the form to return to after saving.
     */
    static final class Draft {
        String key;
        String workflow = "";
        String invoiceKind = "out_invoice";
        String name = "";
        String partnerName = "";
        String projectName = "";
        String requestKey = UUID.randomUUID().toString();
        JSONObject values; JSONObject labels; JSONObject cardMeta; JSONObject submitted;
        JSONArray lines = new JSONArray();
        int partnerId; int projectId; int editId; boolean photoOnly;
        String cardTab = "basic"; String picture = ""; String originalPicture = "";
        String maskOriginal = ""; boolean pictureChanged; String photoSource = "";
        int photoId; String galleryStamp = "";
        String returnOption = ""; Draft parent;
        boolean originalChanged;
        JSONObject initial;
        Draft(String draftKey) { key = draftKey; }
    }

    private TextView kargoSelect(String value, boolean enabled, Runnable action) {
        // A disabled select is drawn in the muted color.
        TextView select = text(value + "  ▾", 14, enabled ? INK : MUTED, enabled);
        select.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        select.setMinHeight(dp(44));
        pad(select, 10, 6);
        GradientDrawable tone = bg(Color.WHITE, 10);
        tone.setStroke(dp(1), LINE);
        select.setBackground(tone);
        clickable(select, action);
        return select;
    }
    private EditText kargoInput(LinearLayout container, Draft draft, JSONObject field,
                                String help, int type, boolean shortField,
                                int lines, LinearLayout shortParent) {
        if (field == null) return null;
        String valueName = field.optString("name"), kind = field.optString("type");
        LinearLayout column = col();
        column.addView(text(help + (field.optBoolean("required") ? " *" : ""), 11, MUTED, true));
        gap(column, 2);
        EditText input = editField("", type);
        input.setMinHeight(dp(44));
        pad(input, 10, 6);
        if (lines > 1) {
            input.setSingleLine(false);
            input.setMinLines(lines);
            input.setMaxLines(4);
            input.setGravity(Gravity.TOP | Gravity.START);
        }
        // Float and monetary values are shown with a comma, and zero is shown as blank. For
        // example, "12.5" shows "12,5" and "0.0" shows empty.
        String current = draft.values.optString(valueName, "");
        if (kind.equals("float") || kind.equals("monetary")) {
            current = current.replace('.', ',');
            if (current.equals("0,0") || current.equals("0")) current = "";
        }
        input.setText(current);
        // Short fields are display only, like readonly ones.
        input.setEnabled(!shortField && !field.optBoolean("readonly"));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});
        // A blank number field is stored as "0", never as an empty string.
        observe(input, value -> with(draft.values, valueName,
                (kind.equals("float") || kind.equals("monetary")) && value.trim().isEmpty() ? "0" : value));
        column.addView(input, new LinearLayout.LayoutParams(-1, -2));
        if (shortParent != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            // The margin is added only between columns that share a row.
            if (shortParent.getChildCount() > 0) params.setMarginStart(dp(6));
            shortParent.addView(column, params);
        } else {
            container.addView(column, new LinearLayout.LayoutParams(-1, -2));
            gap(container, 6);
        }
        return input;
    }

    private void kargoSegments(LinearLayout parent, Draft draft, JSONObject field, boolean shortField) {
        JSONArray choices = field.optJSONArray("choices");
        if (choices == null || choices.length() == 0) return;
        String valueName = field.optString("name");
        LinearLayout line = row();
        line.addView(text(field.optString("label"), 12, MUTED, true),
                new LinearLayout.LayoutParams(dp(64), -2));
        List<TextView> buttons = new ArrayList<>();
        for (int index = 0; index < choices.length(); index++) {
            JSONObject choice = choices.optJSONObject(index);
            String choiceKey = choice.optString("key");
            TextView segment = text(choice.optString("label"), 13, INK, true);
            segment.setGravity(Gravity.CENTER);
            segment.setMinHeight(dp(40));
            pad(segment, 6, 4);
            segment.setTag(choiceKey);
            buttons.add(segment);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (index > 0) params.setMarginStart(dp(4));
            line.addView(segment, params);
        }
        Runnable refresh = () -> {
            for (TextView segment : buttons) {
                // A segment is highlighted when its tag equals the stored value. The refresh runs
                // again after every click.
                boolean selected = segment.getTag().equals(draft.values.optString(valueName));
                GradientDrawable tone = bg(selected ? sectionColor() : Color.WHITE, 10);
                tone.setStroke(dp(1), selected ? sectionColor() : LINE);
                segment.setBackground(tone);
                segment.setTextColor(selected ? Color.WHITE : INK);
            }
        };
        for (TextView segment : buttons) {
            // Short fields show the choice but cannot change it.
            segment.setEnabled(!shortField);
            clickable(segment, () -> { with(draft.values, valueName, (String) segment.getTag()); refresh.run(); });
        }
        refresh.run();
        parent.addView(line, new LinearLayout.LayoutParams(-1, -2));
        gap(parent, 6);
    }

    private String cardGroupTitle(String key) {
        switch (key) {
            case "basic": return "Temel";
            case "inventory": return "Stok";
            case "address": return "Adres";
            case "pricing": return "Fiyat / vergi";
            case "accounting": return "Muhasebe";
            case "purchase": return "Satın alma";
            case "sales": return "Satış";
            case "seo": return "SEO";
            case "web": return "E-ticaret";
            default: return "Diğer";
        }
    }

    private String cardSaveSummary(Draft draft) {
        // The first line depends on the workflow first and the card key second. Otherwise it falls
        // back to the name value.
        String action = draft.workflow.equals("vendor") ?
                "Tedarikçi fiyatı · " + draft.cardMeta.optString("product") :
                draft.workflow.equals("web_info") ? draft.cardMeta.optString("name") :
                draft.key.equals("kargo") ? kargoSummary(draft) :
                draft.key.equals("mp_listings") ? "Pazaryeri ürünü · fiyat ve stok ayarı" :
                draft.values.optString("name");
        String message = action + "\n" + overview.optString("company");
        if (draft.cardMeta.optBoolean("shared_card"))
            message += "\nBu ortak kişi kartındaki değişiklik diğer şirketlerde de geçerlidir.";
        // The publish line appears only on a plain products card whose is_published differs from
        // its loaded value.
        if (draft.workflow.isEmpty() && draft.key.equals("products") && draft.values.has("is_published") &&
                draft.values.optBoolean("is_published") != draft.initial.optBoolean("is_published"))
            message += "\nYayın durumu: " + (draft.values.optBoolean("is_published") ?
                    "Mağazada yayında" : "Mağazada kapalı");
        return message;
    }

    private String kargoSummary(Draft draft) {
        JSONArray partners = draft.labels.optJSONArray("partner_id");
        String name = draft.values.optString("recipient_name").trim();
        // With no typed recipient, the first linked partner's name is used.
        if (name.isEmpty() && partners != null && partners.length() > 0)
            name = partners.optJSONObject(0).optString("name");
        return (draft.editId > 0 ? "Kargo" : "Yeni kargo") + (name.isEmpty() ? "" : " · " + name);
    }

    private String cardValue(Draft draft, JSONObject field) {
        String name = field.optString("name");
        String type = field.optString("type");
        // Relation fields show their label names joined with commas.
        if (type.equals("many2one") || type.equals("many2many")) {
            JSONArray values = draft.labels.optJSONArray(name);
            ArrayList<String> names = new ArrayList<>();
            if (values != null) for (int i = 0; i < values.length(); i++)
                names.add(values.optJSONObject(i).optString("name"));
            return TextUtils.join(", ", names);
        }
        // A selection shows its label. An unmatched key falls through to the raw value.
        if (type.equals("selection")) {
            JSONArray choices = field.optJSONArray("choices");
            if (choices != null) for (int i = 0; i < choices.length(); i++)
                if (choices.optJSONObject(i).optString("key").equals(draft.values.optString(name)))
                    return choices.optJSONObject(i).optString("label");
        }
        return draft.values.optString(name, "");
    }

    private void cardOptions(Draft draft, JSONObject field) {
        // Once submitted, the draft's choices are frozen.
        if (draft.submitted != null) return;
        String name = field.optString("name");
        String type = field.optString("type");
        if (type.equals("selection")) {
            JSONArray choices = field.optJSONArray("choices");
            // Selection fields are expected to carry a choices array.
            String[] names = new String[choices.length()];
            for (int i = 0; i < names.length; i++) names[i] = choices.optJSONObject(i).optString("label");
            choices(field.optString("label"), names, selected -> {
                with(draft.values, name, choices.optJSONObject(selected).optString("key"));
                // Choosing the service type also turns is_storable off.
                if (name.equals("type") && draft.values.optString(name).equals("service"))
                    with(draft.values, "is_storable", false);
                cardForm();
            });
            return;
        }
        // State options depend on the chosen country, so a country must be picked first.
        if (field.optString("options").equals("states") && draft.values.optInt("country_id") == 0) {
            error("Önce ülke seçin."); return;
        }
        boolean multi = type.equals("many2many");
        // Kept in insertion order and keyed by id, so an item selected twice appears once. It is
        // seeded from the current labels, so picks that are not in the latest search results are
        // kept.
        LinkedHashMap<Integer, String> selected = new LinkedHashMap<>();
        JSONArray labels = draft.labels.optJSONArray(name);
        if (labels != null) for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.optJSONObject(i);
            selected.put(label.optInt("id"), label.optString("name"));
        }
        LinearLayout content = col();
        pad(content, 12, 4);
        LinearLayout top = row();
        EditText input = editField("Ara", InputType.TYPE_CLASS_TEXT);
        top.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(top);
        LinearLayout rows = col();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Dialog dialog = fullScreenWindow(field.optString("label"), content);
        Runnable load = () -> request("catalog_options", with(with(with(params(), "key",
                field.optString("options")), "query", input.getText().toString()),
                "country_id", draft.values.optInt("country_id")), result -> {
            // A response that arrives after the dialog was closed is dropped.
            if (!dialog.isShowing()) return;
            rows.removeAllViews();
            JSONArray items = result.optJSONArray("items");
            if (items == null || items.length() == 0) rows.addView(text(
                    "Sonuç bulunamadı.", 14, MUTED, false));
            else {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (i > 0) line(rows);
                    if (multi) {
                        CheckBox check = new CheckBox(this);
                        check.setText(item.optString("name"));
                        check.setMinHeight(dp(48));
                        // Each reload rebuilds the checkboxes from the selected map, so ticks
                        // survive new searches.
                        check.setChecked(selected.containsKey(item.optInt("id")));
                        check.setOnCheckedChangeListener((view, checked) -> {
                            if (checked) selected.put(item.optInt("id"), item.optString("name"));
                            else selected.remove(item.optInt("id"));
                        });
                        controls.add(check);
                        rows.addView(check);
                    } else {
                        TextView option = quiet(item.optString("name"), () -> {
                            with(draft.values, name, item.optInt("id"));
                            with(draft.labels, name, new JSONArray().put(item));
                            // A new country makes the old state invalid, so the state is reset.
                            if (name.equals("country_id")) {
                                with(draft.values, "state_id", 0);
                                with(draft.labels, "state_id", new JSONArray());
                            }
                            dialog.dismiss(); cardForm();
                        });
                        option.setGravity(Gravity.CENTER_VERTICAL);
                        rows.addView(option, new LinearLayout.LayoutParams(-1, -2));
                    }
                }
            }
            if (result.optBoolean("has_more")) rows.addView(text(
                    "İlk 30 sonuç. Aramayı daraltabilirsiniz.", 12, MUTED, false));
        });
        top.addView(iconButton(0, "Ara", false, load),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((view, action, event) -> {
            // The keyboard search key is ignored while a request is running.
            if (action == EditorInfo.IME_ACTION_SEARCH && !busy) { load.run(); return true; }
            return false;
        });
        if (multi) content.addView(button("Seçimi uygula", true, () -> {
            JSONArray ids = new JSONArray(), labels2 = new JSONArray();
            for (Map.Entry<Integer, String> entry : selected.entrySet()) {
                ids.put(entry.getKey());
                labels2.put(with(with(new JSONObject(), "id", entry.getKey()),
                        "name", entry.getValue()));
            }
            with(draft.values, name, ids);
            with(draft.labels, name, labels2);
            dialog.dismiss(); cardForm();
        }));
        // Only optional fields can be cleared. Multi fields clear to an empty array and single
        // fields to 0.
        if (!field.optBoolean("required")) content.addView(quiet("Seçimi temizle", () -> {
            with(draft.values, name, multi ? new JSONArray() : 0);
            with(draft.labels, name, new JSONArray());
            if (name.equals("country_id")) {
                with(draft.values, "state_id", 0);
                with(draft.labels, "state_id", new JSONArray());
            }
            dialog.dismiss(); cardForm();
        }));
        // The first load runs with an empty query.
        load.run();
    }

    /**
     * Builds the save payload once and then asks for confirmation. A draft that already has a
     * payload skips validation and reuses it unchanged, including its request_key.
     */
    private void saveCard(Draft draft) {
        // An already submitted draft is sent again with the same payload
        JSONObject prepared = draft.submitted;
        if (prepared == null) {
            // When the card was opened from a quote or purchase, the product must be sellable or
            // purchasable to return to it. && binds tighter than ||, so each returnOption is
            // paired with its own flag.
            if (draft.parent != null && (draft.returnOption.equals("sale_products") &&
                    !draft.values.optBoolean("sale_ok") ||
                    draft.returnOption.equals("purchase_products") &&
                            !draft.values.optBoolean("purchase_ok"))) {
                draft.cardTab = "basic";
                cardForm();
                error(draft.returnOption.equals("sale_products") ?
                        "Teklifte kullanmak için Satılabilir seçimini açın." :
                        "Satın almada kullanmak için Satın alınabilir seçimini açın.");
                return;
            }
            JSONObject values = new JSONObject();
            JSONArray fields = draft.cardMeta.optJSONArray("schema");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field.optBoolean("readonly")) continue;
                String name = field.optString("name");
                String type = field.optString("type");
                Object value = draft.values.opt(name);
                if (type.equals("float") || type.equals("monetary") || type.equals("integer")) {
                    try {
                        // A comma is accepted as the decimal mark, so "12,5" becomes 12.5. A
                        // missing value becomes the text "null" and fails parsing like any other
                        // non-number.
                        double number = Double.parseDouble(String.valueOf(value).replace(',', '.'));
                        // Values that are non-finite or beyond ±1e9 are rejected. Negatives are
                        // rejected except for list_price and standard_price.
                        if (!Double.isFinite(number) || Math.abs(number) > 1e9 ||
                                (number < 0 && !name.equals("list_price") && !name.equals("standard_price")))
                            throw new NumberFormatException();
                        value = number;
                    } catch (Exception bad) {
                        // The form is switched to the field's group and redrawn before the error,
                        // so the bad field is on screen.
                        draft.cardTab = field.optString("group");
                        cardForm();
                        error(field.optString("label") + " için geçerli bir sayı girin.");
                        return;
                    }
                }
                // A many2one with id 0 counts as empty, because clearing a single choice stores 0.
                if (field.optBoolean("required") && (value == null || value == JSONObject.NULL ||
                        String.valueOf(value).trim().isEmpty() ||
                        (type.equals("many2one") && draft.values.optInt(name) == 0))) {
                    draft.cardTab = field.optString("group");
                    cardForm();
                    error(field.optString("label") + " zorunludur.");
                    return;
                }
                // New records send every non-readonly field. Edits send only fields whose text
                // form differs from the loaded value.
                if (draft.editId == 0 || !String.valueOf(value).equals(String.valueOf(draft.initial.opt(name))))
                    with(values, name, value);
            }
            // A removed picture is sent as false, not as an empty string.
            if (draft.pictureChanged)
                with(values, "image_1920", draft.picture.isEmpty() ? false : draft.picture);
            // An edit with no changed fields stops here. A new card is sent even if values is
            // empty.
            if (draft.editId > 0 && values.length() == 0) {
                error("Kaydedilecek değişiklik yok."); return;
            }
            prepared = with(with(with(with(with(params(), "key", draft.key),
                    "record_id", draft.editId), "updated", draft.cardMeta.optString("updated")),
                    "request_key", draft.requestKey), "values", values);
        }
        JSONObject payload = prepared;
        new AlertDialog.Builder(this).setTitle(draft.editId > 0 ?
                "Değişiklikler kaydedilsin mi?" : "Kart oluşturulsun mu?")
                .setMessage(cardSaveSummary(draft)).setNegativeButton("Düzenlemeye dön", null)
                .setPositiveButton("Kaydet", (dialogView, choice) -> {
                    // The payload is stored before the request is sent. From then on cardOptions
                    // ignores option picks, and a repeated save reuses the same object.
                    draft.submitted = payload; cardForm();
                    if (draft.workflow.equals("vendor")) {
                        // These keys are added to the object already held in draft.submitted, so a
                        // repeated vendor save carries them too.
                        with(payload, "vendor_id", draft.cardMeta.optInt("vendor_id"));
                        with(payload, "operation", "save");
                    }
                    request(draft.workflow.equals("website") ? "website_save" :
                                    draft.workflow.equals("web_info") ? "web_order_save" :
                                    draft.workflow.equals("vendor") ? "vendor_save" : "catalog_save", payload, result -> {
                        // this.draft is cleared, but the draft parameter still holds the saved
                        // card for the routing below.
                        JSONObject saved = result.getJSONObject("record"); this.draft = null;
                        // Check order matters: website, the two barcode returns, then a parent
                        // draft, and only then the card's own detail view.
                        if (draft.workflow.equals("website")) {
                            ecommerce(ecoOffset); error("Web sitesi ayarları kaydedildi."); return;
                        }
                        if (draft.returnOption.equals("barcode_stock")) {
                            returnStockDraft();
                            error("Ürün kaydedildi. Sevkiyata eklemek için sevkiyat satırlarını düzenleyin.");
                            return;
                        }
                        if (draft.returnOption.equals("barcode_count")) {
                            detailTab = "summary";
                            renderDetail("products", result.optInt("record_id"), saved);
                            countProduct(result.optInt("record_id")); return;
                        }
                        if (draft.parent != null) {
                            Draft parent = draft.parent;
                            // A partners return sets the parent's partner. Any other return with a
                            // parent adds a product line with quantity "1".
                            if (draft.returnOption.equals("partners")) {
                                parent.partnerId = result.optInt("record_id");
                                parent.partnerName = saved.optString("name");
                            } else parent.lines.put(with(with(with(new JSONObject(),
                                    "product_id", result.optInt("record_id")), "name",
                                    saved.optString("name")), "quantity", "1"));
                            // The parent draft becomes the current draft again, and its key
                            // becomes the section.
                            this.draft = parent; section = parent.key; draftForm();
                            error("Kart oluşturuldu ve seçildi."); return;
                        }
                        detailTab = "summary"; query = ""; offset = 0;
                        renderDetail(draft.key, result.optInt("record_id"), saved);
                        error("Kart kaydedildi.");
                    });
                }).show();
    }

}
