package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private ManagerApi api;
    private JSONObject overview;
    private Draft draft;
    private JSONObject stockDraft;
    private String scanMode = "", detailTab = "summary";
    private int scanCompany, scanRecord, company = 0;
    private boolean busy = false;
    /**
     * Turkish grouping and decimal marks, so a difference of 1234.5 shows as "1.234,5".
     */
    private final NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));


    interface Choice { void accept(JSONObject value); }

    private void editContact(JSONObject record) {
        JSONObject values = record.optJSONObject("contact_values");
        if (values == null) return;
        LinearLayout box = col(); pad(box, 14, 8);
        EditText name = input(box, "Ad / şirket unvanı", "Ad veya unvan", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(values.optString("name"));
        EditText email = input(box, "E-posta", "İsteğe bağlı", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(values.optString("email"));
        EditText phone = input(box, "Telefon", "İsteğe bağlı", InputType.TYPE_CLASS_PHONE);
        phone.setText(values.optString("phone"));
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Kişi bilgilerini düzenle").setView(scroll)
                .setNegativeButton("Vazgeç", null).setPositiveButton("Kaydet", null).create();
        // The positive button is rewired after show so a failed name check keeps the dialog open.
        // The stock AlertDialog handler would dismiss it on any click.
        dialog.setOnShowListener(ignore -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            if (name.getText().toString().trim().isEmpty()) { name.setError("Ad veya unvan zorunlu."); return; }
            // A fresh request key is made on each accepted click, so two separate saves are never
            // merged.
            JSONObject payload = with(with(with(with(with(with(params(), "name", name.getText().toString().trim()),
                    "email", email.getText().toString().trim()), "phone", phone.getText().toString().trim()),
                    "record_id", record.optInt("id")), "updated", record.optString("updated")),
                    "request_key", UUID.randomUUID().toString());
            // The dialog closes before the request, so the form's values are not kept if the save
            // fails.
            dialog.dismiss();
            request("contact_save", payload, result -> { renderDetail("contacts", result.optInt("record_id"), result.getJSONObject("record")); error("Kişi bilgileri güncellendi."); });
        }));
        dialog.show();
    }

    private void scanBarcode(String mode, int stockRecord) {
        if (busy) return;
        // Company and record are captured at scan start so that barcodeResult can reject a result
        // that arrives after either has changed.
        scanMode = mode; scanCompany = company; scanRecord = stockRecord;
        startActivityForResult(new Intent(this, BarcodeActivity.class), 98);
    }

    private void barcodeResult(String value) {
        // The mode is cleared before any check, so a rejected or stale result cannot be replayed
        // under the old mode.
        String mode = scanMode; scanMode = "";
        if (api == null || overview == null || company != scanCompany || value.isEmpty()) {
            error("Barkodu geçerli şirket oturumunda yeniden okutun.");
            return;
        }
        if (mode.equals("search")) searchScreen(value);
        else if (mode.equals("field")) {
            if (draft != null && draft.key.equals("products") && draft.submitted == null) {
                with(draft.values, "barcode", value); cardForm();
            }
        } else if (mode.equals("stock")) {
            // The open stock draft must still be the shipment the scan was started for. Otherwise
            // the barcode would focus lines of a different record.
            if (stockDraft == null || stockDraft.optInt("record_id") != scanRecord) {
                error("Sevkiyatı yeniden açıp barkodu okutun."); return;
            }
            stockEditor(stockDraft, value);
        } else lookupBarcode(value, mode);
    }

    private void lookupBarcode(String value, String mode) {
        request("barcode_lookup", with(params(), "barcode", value), result -> {
            JSONArray items = result.optJSONArray("items");
            if (items == null || items.length() == 0) {
                if (!canCreate("products")) {
                    error("Bu barkod kayıtlı değil. Yeni ürün oluşturma yetkiniz yok.");
                    if (mode.equals("stock") && stockDraft != null) stockEditor(stockDraft, "");
                } else openCardForm("products", 0, null, mode.equals("stock") ? "barcode_stock" : mode.equals("count") ? "barcode_count" : "", value);
                return;
            }
            // A barcode shared by several products is refused rather than guessed.
            if (result.optBoolean("has_more")) {
                error("Barkod birden fazla üründe kayıtlı. Ürün kartlarını kontrol edin.");
                return;
            }
            // In stock mode this lookup only runs after stockEditor found no matching line. So a
            // known product here means it is not on this shipment. The editor is reopened without
            // focus, which cannot loop back into a lookup.
            if (mode.equals("stock")) {
                if (stockDraft != null) stockEditor(stockDraft, "");
                error("Ürün kayıtlı ancak bu sevkiyatta yok. Sevkiyat satırlarını kontrol edin.");
                return;
            }
            Choice open = product -> {
                if (mode.equals("count")) countProduct(product.optInt("id"));
                else { detailTab = "summary"; detail("products", product.optInt("id")); }
            };
            if (items.length() == 1) open.accept(items.optJSONObject(0));
            else {
                String[] labels = new String[items.length()];
                for (int i = 0; i < items.length(); i++) labels[i] = items.optJSONObject(i).optString("name");
                choices("Barkod eşleşmesi seçin", labels, index -> open.accept(items.optJSONObject(index)));
            }
        });
    }

    private void returnStockDraft() {
        if (stockDraft == null) { home(); return; }
        int id = stockDraft.optInt("record_id");
        request("detail", with(with(params(), "key", "stock"), "record_id", id), result -> {
            renderDetail("stock", id, result); stockEditor(stockDraft, "");
        });
    }

    private void openStockEditor(int id) {
        request("stock_form", with(params(), "record_id", id), record -> {
            // The request key is fixed once per opened stock form. It travels inside the stored
            // "submitted" payload, so a retry after a failed save resends the same key.
            stockDraft = record; with(record, "request_key", UUID.randomUUID().toString()); stockEditor(record, "");
        });
    }

    private void stockEditor(JSONObject record, String focusBarcode) {
        LinearLayout box = col(); pad(box, 10, 2);
        box.addView(headingText(record.optString("name"), 16));
        box.addView(text("İşlenen miktarlar · Kaydetmek sevkiyatı doğrulamaz", 12, MUTED, false));
        if (record.optBoolean("truncated"))
            box.addView(text("İlk100 satır gösteriliyor. Diğer satırları masaüstünden kontrol edin.", 12, MUTED, true));
        LinearLayout rows = col(); ScrollView scroll = new ScrollView(this); scroll.addView(rows);
        // Zero height with weight 1 makes the line list take only the space left. The buttons
        // added after it stay on screen.
        box.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Dialog dialog = fullScreenWindow("Sevkiyat miktarları", box);
        JSONArray lines = record.optJSONArray("lines");
        if (lines == null) lines = new JSONArray();
        ArrayList<JSONObject> focused = new ArrayList<>();
        ArrayList<EditText> focusedInputs = new ArrayList<>();
        // Once a payload has been submitted, quantities and scanning are locked. Only a resend of
        // that exact payload is offered.
        boolean submitted = record.has("submitted");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            LinearLayout card = card(rows); card.addView(headingText(line.optString("name"), 14));
            card.addView(text("Talep: " + line.optString("demand") + " " + line.optString("uom")
                    + (line.optString("lot").isEmpty() ? "" : " · Lot/seri: " + line.optString("lot")), 12, MUTED, false));
            EditText quantity = input(card, "İşlenen miktar", "0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            quantity.setText(line.optString("quantity"));
            quantity.setEnabled(record.optBoolean("editable") && line.optBoolean("editable") && !submitted);
            observe(quantity, value -> with(line, "quantity", value));
            // Only an exact barcode match highlights a line. Several matches happen when one
            // product appears on lines with different lots or locations.
            if (!focusBarcode.isEmpty() && focusBarcode.equals(line.optString("barcode"))) {
                focused.add(line); focusedInputs.add(quantity); card.setBackground(bg(Color.rgb(255, 245, 220), 8));
            }
        }
        if (!focusBarcode.isEmpty()) {
            if (focused.size() == 1) {
                EditText quantity = focusedInputs.get(0); quantity.requestFocus(); quantity.selectAll();
                error("Ürün bulundu. İşlenen miktarı girin.");
            } else if (focused.size() > 1) error("Aynı ürün birden fazla satırda. Lot/konuma göre vurgulanan satırı seçin.");
            else { dialog.dismiss(); lookupBarcode(focusBarcode, "stock"); return; }
        }
        if (record.optBoolean("editable")) {
            TextView scan = button("Barkod okut", false, () -> { dialog.dismiss(); scanBarcode("stock", record.optInt("record_id")); });
            scan.setEnabled(!submitted); box.addView(scan);
            box.addView(button(submitted ? "Aynı kaydı yeniden dene" : "Miktarları kaydet", true, () -> {
                // On retry the stored payload is reused as-is, rather than rebuilt from the
                // possibly edited line values.
                JSONObject payload = record.optJSONObject("submitted");
                if (payload == null) {
                    JSONArray edited = new JSONArray();
                    JSONArray source = record.optJSONArray("lines");
                    for (int i = 0; source != null && i < source.length(); i++) {
                        JSONObject line = source.optJSONObject(i);
                        // Lines the server marks as not editable are never sent.
                        if (!line.optBoolean("editable")) continue;
                        // One invalid quantity aborts the whole save. stockQuantity has already
                        // shown the message.
                        Double quantity = stockQuantity(line.optString("quantity")); if (quantity == null) return;
                        edited.put(with(with(with(new JSONObject(), "id", line.optInt("id")),
                                "kind", line.optString("kind")), "quantity", quantity));
                    }
                    if (edited.length() == 0) { error("Düzenlenebilir satır yok."); return; }
                    payload = with(with(with(with(params(), "record_id", record.optInt("record_id")),
                            "updated", record.optString("updated")), "lines", edited),
                            "request_key", record.optString("request_key"));
                }
                JSONObject finalPayload = payload;
                new AlertDialog.Builder(this).setTitle("İşlenen miktarlar kaydedilsin mi?")
                        .setMessage(record.optString("name") + " · Stok miktarları ve rezervasyonlar Odoo kurallarıyla güncellenecek. Sevkiyat ayrıca doğrulanmalıdır.")
                        .setNegativeButton("Vazgeç", null).setPositiveButton("Kaydet", (ignore, button) -> {
                    // The payload is stored on the record before the request. If the save fails
                    // and the editor is reopened, it offers the same payload again.
                    with(record, "submitted", finalPayload); dialog.dismiss();
                    // The draft is dropped only on success, so returnStockDraft can still reopen
                    // it after a failure.
                    request("stock_save", finalPayload, result -> { stockDraft = null; renderDetail("stock", record.optInt("record_id"), result.getJSONObject("record")); error("İşlenen miktarlar kaydedildi."); });
                }).show();
            }));
        }
    }

    private Double stockQuantity(String value) {
        try {
            // A comma is taken as the decimal mark: "12,5" gives 12.5. A value with both marks,
            // such as "1.000,5", becomes "1.000.5" and fails. The accepted range is 0 to 100000000
            // inclusive. NaN and infinity are rejected, and any parse failure lands in the catch.
            double quantity = Double.parseDouble(value.trim().replace(',', '.'));
            if (!Double.isFinite(quantity) || quantity < 0 || quantity > 100000000) throw new IllegalArgumentException();
            return quantity;
        } catch (Exception ignored) {
            error("0–100000000 aralığında geçerli miktar girin."); return null;
        }
    }

    private void validateStock(JSONObject record, String choice, String requestKey) {
        request("stock_validate", with(with(with(with(params(), "record_id", record.optInt("id")),
                "updated", record.optString("stock_stamp")), "choice", choice), "request_key", requestKey), result -> {
            // A backorder reply carries no saved record. The user must choose how to handle the
            // shortfall, and that choice is sent as a new request with its own key.
            if (result.optString("confirmation").equals("backorder")) {
                new AlertDialog.Builder(this).setTitle("Kalan miktar ne olsun?")
                        .setMessage("İşlenen miktar talebin altında. Kalan ürünler için yeni sevkiyat oluşturulsun mu?")
                        .setNeutralButton("Vazgeç", null)
                        .setPositiveButton("Kalanı beklet", (inner, button) -> validateStock(record, "backorder", UUID.randomUUID().toString()))
                        .setNegativeButton("Kalanı iptal et", (inner, button) -> new AlertDialog.Builder(this)
                                .setTitle("Kalan miktar iptal edilsin mi?")
                                .setMessage("İşlenen miktar teslim edilecek; bu sevkiyattaki eksik miktar için bekleyen sevkiyat oluşturulmayacak.")
                                .setNegativeButton("Vazgeç", null).setPositiveButton("İptali onayla",
                                        (ignore, ok) -> validateStock(record, "cancel_remainder", UUID.randomUUID().toString())).show()).show();
                return;
            }
            renderDetail("stock", record.optInt("id"), result.getJSONObject("record"));
            error(result.optBoolean("print_available_on_desktop") ? "Sevkiyat tamamlandı. Otomatik çıktı masaüstünden alınabilir." : "Sevkiyat tamamlandı.");
        });
    }

    private void countProduct(int productId) {
        request("stock_quants", with(params(), "product_id", productId), result -> {
            JSONArray items = result.optJSONArray("items");
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                labels.add(item.optString("name") + " · " + item.optString("quantity")
                        + (item.optString("lot").isEmpty() ? "" : " · " + item.optString("lot"))
                        + (item.optString("package").isEmpty() ? "" : " · " + item.optString("package"))
                        + (item.optString("owner").isEmpty() ? "" : " · " + item.optString("owner")));
            }
            // The real stock line count is taken before the optional "new count" entry is
            // appended. Any index at or past it therefore means counting at a chosen location.
            int existing = labels.size();
            if (result.optBoolean("new_count_allowed")) labels.add("+ Konum seçerek sayım");
            // This is empty only when there are no stock lines and a new count is not allowed.
            if (labels.isEmpty()) {
                error("Sayılabilir stok satırı yok. Ürün kartındaki envanter takibi ve lot/seri ayarlarını kontrol edin.");
                return;
            }
            if (result.optBoolean("has_more")) error("İlk100 stok satırı gösteriliyor. Konumu kontrol edin.");
            choices("Sayılacak stok satırı", labels.toArray(new String[0]), index -> {
                // Here items is non-null, because existing is above zero only when items had
                // entries.
                if (index < existing) { openCount(items.optJSONObject(index).optInt("id"), 0, 0); return; }
                request("stock_locations", params(), locations -> {
                    JSONArray list = locations.optJSONArray("items");
                    if (list == null || list.length() == 0) {
                        error("İç depo konumu bulunamadı.");
                        return;
                    }
                    String[] names = new String[list.length()];
                    for (int i = 0; i < names.length; i++) names[i] = list.optJSONObject(i).optString("name");
                    choices("Depo konumu", names, location -> openCount(0, productId, list.optJSONObject(location).optInt("id")));
                });
            });
        });
    }

    private void openCount(int recordId, int productId, int locationId) {
        // An existing count passes its record id with zeros for product and location. A new count
        // passes zero for the record plus a product and location.
        request("inventory_form", with(with(with(params(), "record_id", recordId), "product_id", productId), "location_id", locationId), this::countEditor);
    }

    private void countEditor(JSONObject record) {
        LinearLayout box = col(); pad(box, 10, 4);
        LinearLayout rows = col(); ScrollView scroll = new ScrollView(this); scroll.addView(rows);
        box.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        rows.addView(headingText(record.optString("name"), 16));
        rows.addView(text(record.optString("location") + (record.optString("lot").isEmpty() ? "" : " · " + record.optString("lot")), 13, INK, true));
        rows.addView(text("Sistemde: " + record.optString("quantity") + " " + record.optString("uom"), 14, MUTED, false));
        EditText counted = input(rows, "Fiilen sayılan miktar", "Sayılan toplam", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The counted field is prefilled only for a pending count. Otherwise it starts empty
        // rather than copying the system quantity.
        if (record.optBoolean("pending_count")) counted.setText(record.optString("counted"));
        TextView difference = text("", 13, TEAL, true); rows.addView(difference);
        observe(counted, value -> {
            Double quantity = null;
            // The live difference skips the range check and simply blanks on unparsable input. The
            // full validation happens at save.
            try { quantity = Double.parseDouble(value.replace(',', '.')); } catch (Exception ignored) {}
            // Example: system 10, typed "7,5" shows a difference of -2,5.
            difference.setText(quantity == null ? "" : "Fark: " + money.format(quantity - record.optDouble("quantity")) + " " + record.optString("uom"));
        });
        Dialog dialog = fullScreenWindow("Depo / ürün sayımı", box);
        // The apply flag is carried in a small JSONObject so one Choice serves both buttons.
        Choice save = choice -> {
            Double quantity = stockQuantity(counted.getText().toString()); if (quantity == null) return;
            boolean apply = choice.optBoolean("apply");
            new AlertDialog.Builder(this).setTitle(apply ? "Sayım farkı stoklara işlensin mi?" : "Sayım kaydedilsin mi?")
                    .setMessage(record.optString("name") + "\n" + record.optString("location")
                            + "\nSayılan: " + quantity + " " + record.optString("uom")
                            + (apply ? "\nOdoo sayım farkı için stok hareketi oluşturacak." : "\nStok farkı henüz uygulanmayacak."))
                    .setNegativeButton("Vazgeç", null).setPositiveButton("Onayla", (ignore, button) -> {
                JSONObject payload = with(with(with(with(with(with(with(params(), "record_id", record.optInt("record_id")),
                        "product_id", record.optInt("product_id")), "location_id", record.optInt("location_id")),
                        "updated", record.optString("updated")), "quantity", quantity), "apply", apply),
                        "request_key", UUID.randomUUID().toString());
                dialog.dismiss();
                request("inventory_save", payload, result -> { renderDetail("inventory", result.optInt("record_id"), result.getJSONObject("record")); error(apply ? "Sayım uygulandı." : "Sayım kaydedildi; stok farkı uygulanmadı."); });
            }).show();
        };
        box.addView(button("Sayımı kaydet", false, () -> save.accept(with(new JSONObject(), "apply", false))));
        if (record.optBoolean("can_apply"))
            box.addView(button("Sayımı uygula", true, () -> save.accept(with(new JSONObject(), "apply", true))));
    }

    private void openOrderForm(String key, int recordId) {
        request("order_form", with(with(params(), "key", key), "record_id", recordId), meta -> {
            Draft order = new Draft(key); order.workflow = "order"; order.editId = recordId; order.cardMeta = meta;
            // The lines are copied through a string round-trip, so edits to the draft do not
            // change the form metadata.
            order.lines = new JSONArray(meta.getJSONArray("lines").toString());
            draft = order; workflowForm();
        });
    }

    /**
     * Holds an in-progress form. requestKey is made once per draft, so resubmitting the same draft
     * reuses it.
     */
    static final class Draft {
        String workflow = "";
        String key, name = "", partnerName = "", projectName = "";
        int partnerId, projectId, editId;
        JSONObject values, initial, submitted, labels, cardMeta;
        JSONArray lines = new JSONArray();
        String invoiceKind = "out_invoice";
        boolean originalChanged;
        /**
         * Created with the draft, not per submit.
         */
        String requestKey = UUID.randomUUID().toString();
        String cardTab = "basic", picture = "", originalPicture = "";
        String maskOriginal = "", photoSource = "", galleryStamp = "", returnOption = "";
        Draft parent; int photoId; boolean photoOnly, pictureChanged;
        Draft(String value) { key = value; }
    }
}
