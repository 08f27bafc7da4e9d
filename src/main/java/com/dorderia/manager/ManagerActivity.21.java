package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int MUTED = Color.rgb(91, 102, 112);

    private JSONObject overview;
    private String screen = "home";
    private String section = "";
    private String detailTab = "summary";
    private LinearLayout content;
    private LinearLayout actionBar;
    private Draft draft;

    interface Choice { void accept(JSONObject option); }

    /**
     * Holds the editable state of one create or edit flow. Once submitted is non-null, the form is
     * read-only and saving resends that payload.
     */
    static final class Draft {
        String key;
        String workflow = "";
        String invoiceKind = "out_invoice";
        int editId;
        JSONObject cardMeta;
        JSONObject values;
        String name = "";
        String partnerName = "";
        String projectName = "";
        int partnerId;
        int projectId;
        /**
         * Generated once per Draft; openPaymentForm builds a new Draft, so changing the journal or
         * date also yields a new key.
         */
        String requestKey = UUID.randomUUID().toString();
        JSONArray lines = new JSONArray();
        JSONObject submitted;
        JSONObject labels;
        JSONObject initial;
        String cardTab = "basic";
        String picture = "";
        String originalPicture = "";
        boolean pictureChanged;
        String maskOriginal = "";
        int photoId;
        String photoSource = "";
        String galleryStamp = "";
        String returnOption = "";
        Draft parent;
        boolean originalChanged;
        boolean photoOnly;

        Draft(String nextKey) {
            key = nextKey;
        }
    }


    private void openPaymentForm(int invoice, int journalId, String date) {
        request("payment_form", with(with(with(params(), "record_id", invoice), "journal_id", journalId), "payment_date", date), form -> {
            Draft next = new Draft("invoices");
            next.workflow = "payment";
            next.editId = invoice;
            next.cardMeta = form;
            next.values = new JSONObject();
            with(next.values, "amount", form.optString("amount"));
            with(next.values, "method_id", form.optInt("method_id"));
            with(next.values, "bank_id", form.optInt("bank_id"));
            draft = next;
            workflowForm();
        });
    }

    private void workflowForm() {
        // Taken as a local so the callbacks below keep acting on this draft even after the field
        // is replaced or cleared.
        Draft current = draft;
        if (current == null) return;
        section = current.key;
        screen = "draft";
        base(true);
        boolean locked = current.submitted != null;
        title(current.workflow.equals("order") ? "Teklif düzenle" : "Tahsilat / ödeme", current.cardMeta.optString("name") + " · " + current.cardMeta.optString("partner"));
        if (locked) content.addView(text("İstek gönderildi. Aynı isteği yeniden denemek ikinci bir işlem oluşturmaz.", 12, MUTED, false));
        if (current.workflow.equals("order")) {
            for (int index = 0; index < current.lines.length(); index++) {
                JSONObject line = current.lines.optJSONObject(index);
                LinearLayout card = card(content);
                card.addView(text(line.optString("name"), 14, sectionColor(), true));
                boolean remove = line.optBoolean("remove");
                int removeIndex = index;
                TextView removeButton = quiet(remove ? "Geri al" : "Satırı kaldır", () -> {
                    // Saved lines (id > 0) are only flagged, so the save can tell the server to
                    // delete them and the flag can be undone. Unsaved lines are dropped from the
                    // array outright, using the index captured for this render.
                    if (line.optInt("id") > 0) with(line, "remove", !remove); else current.lines.remove(removeIndex);
                    workflowForm();
                });
                removeButton.setEnabled(!locked);
                card.addView(removeButton);
                // A line flagged for removal shows only its undo button, with no editable fields.
                if (remove) continue;
                for (String field : new String[]{"quantity", "price", "discount"}) {
                    String label = field.equals("quantity") ? "Miktar" + (line.optString("unit").isEmpty() ? "" : " · " + line.optString("unit")) : field.equals("price") ? "Birim fiyat · " + current.cardMeta.optString("currency") : "İndirim %";
                    // Only price accepts a sign; quantity and discount are unsigned decimals.
                    EditText value = input(card, label, field.equals("quantity") ? "1" : "Boşsa yerleşik değer", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | (field.equals("price") ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
                    value.setText(line.optString(field, field.equals("quantity") ? "1" : ""));
                    value.setEnabled(!locked);
                    observe(value, changed -> with(line, field, changed));
                }
                if (!line.optString("taxes").isEmpty()) card.addView(text(line.optString("taxes"), 11, MUTED, false));
            }
            // Sales and outgoing invoices choose from sale products; every other key uses purchase
            // products.
            TextView add = button("+ Ürün ekle", false, () -> options((current.key.equals("sales") || (current.key.equals("invoices") && current.invoiceKind.equals("out_invoice"))) ? "sale_products" : "purchase_products", "Ürün seçin", product -> {
                JSONObject line = with(with(with(new JSONObject(), "id", 0), "product_id", product.optInt("id")), "name", product.optString("name"));
                with(line, "quantity", "1");
                current.lines.put(line);
                workflowForm();
            }));
            // New lines can be added only while unlocked and while fewer than 200 lines exist.
            add.setEnabled(!locked && current.lines.length() < 200);
            content.addView(add);
        } else {
            LinearLayout card = card(content);
            card.addView(text(current.cardMeta.optString("notice"), 12, MUTED, false));
            // Picking a journal fetches the form again and replaces the whole draft, so a typed
            // amount is overwritten by the server's amount.
            TextView journal = button("Günlük: " + workflowChoiceName(current.cardMeta.optJSONArray("journals"), current.cardMeta.optInt("journal_id")), false, () -> workflowChoices("Günlük seç", current.cardMeta.optJSONArray("journals"), selected -> openPaymentForm(current.editId, selected.optInt("id"), current.cardMeta.optString("date"))));
            journal.setEnabled(!locked);
            card.addView(journal);
            TextView date = quiet("Ödeme tarihi: " + reportDate(current.cardMeta.optString("date")), () -> {
                Calendar calendar = reportCalendar(current.cardMeta.optString("date"));
                // Calendar.MONTH and the picker's month are both zero-based, so the month passed
                // to reportIso uses the same numbering.
                new DatePickerDialog(this, (picker, year, month, day) -> openPaymentForm(current.editId, current.cardMeta.optInt("journal_id"), reportIso(year, month, day)), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            });
            date.setEnabled(!locked);
            card.addView(date);
            EditText amount = input(card, "Tutar · " + current.cardMeta.optString("currency"), "0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            amount.setText(current.values.optString("amount"));
            amount.setEnabled(!locked);
            observe(amount, value -> with(current.values, "amount", value));
            TextView method = button("Yöntem: " + workflowChoiceName(current.cardMeta.optJSONArray("methods"), current.values.optInt("method_id")), false, () -> workflowChoices("Manuel yöntem", current.cardMeta.optJSONArray("methods"), selected -> {
                with(current.values, "method_id", selected.optInt("id"));
                workflowForm();
            }));
            method.setEnabled(!locked);
            card.addView(method);
            JSONArray banks = current.cardMeta.optJSONArray("banks");
            if (banks != null && banks.length() > 0) {
                TextView bank = quiet("Alıcı hesabı: " + workflowChoiceName(banks, current.values.optInt("bank_id")), () -> workflowChoices("Alıcı hesabı", banks, selected -> {
                    with(current.values, "bank_id", selected.optInt("id"));
                    workflowForm();
                }));
                bank.setEnabled(!locked);
                card.addView(bank);
            }
            if (current.values.optInt("method_id") == 0) card.addView(text("Bu günlükte manuel ödeme yöntemi tanımlı değil.", 13, MUTED, false));
        }
        actionBar.setVisibility(View.VISIBLE);
        actionBar.addView(button(locked ? "Aynı isteği yeniden dene" : "Kontrol et ve kaydet", true, () -> saveWorkflow(current)));
    }

    private String workflowChoiceName(JSONArray items, int id) {
        if (items != null) for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Bank items with a last4 field get it appended, so accounts with the same name can be
            // told apart.
            if (item.optInt("id") == id) return item.optString("name") + (item.has("last4") ? " · …" + item.optString("last4") : "");
        }
        return "Seçin";
    }

    private void workflowChoices(String heading, JSONArray items, Choice accept) {
        // An empty or missing list opens no dialog and shows an error instead.
        if (items == null || items.length() == 0) { error("Uygun seçenek bulunamadı."); return; }
        int count = items.length();
        String[] names = new String[count];
        // Labels are looked up by id, so two items with the same id both show the first one's
        // name. The chosen index still maps to the item at that position.
        for (int index = 0; index < count; index++) names[index] = workflowChoiceName(items, items.optJSONObject(index).optInt("id"));
        choices(heading, names, index -> accept.accept(items.optJSONObject(index)));
    }

    private void saveWorkflow(Draft current) {
        // A retry reuses the payload stored at the first confirmed save, with the same
        // request_key, so the server can recognise a repeat instead of creating a second record;
        // the form values are not read again once submitted is set.
        JSONObject payload = current.submitted;
        String endpoint = current.workflow.equals("order") ? "order_save" : "payment_save";
        if (payload == null) {
            payload = with(with(with(params(), "record_id", current.editId), "updated", current.cardMeta.optString("updated")), "request_key", current.requestKey);
            try {
                if (current.workflow.equals("order")) {
                    JSONArray changed = new JSONArray();
                    for (int index = 0; index < current.lines.length(); index++) {
                        JSONObject source = current.lines.optJSONObject(index);
                        JSONObject line = new JSONObject();
                        with(line, "id", source.optInt("id"));
                        if (source.optBoolean("remove")) with(line, "remove", true);
                        else {
                            if (source.optInt("id") == 0) with(line, "product_id", source.optInt("product_id"));
                            for (String field : new String[]{"quantity", "price", "discount"}) {
                                String raw = source.optString(field, field.equals("quantity") ? "1" : "");
                                // A blank price or discount is left out so the server applies its
                                // built-in value. A cleared quantity is an empty string, not a
                                // missing key, so it is also left out instead of defaulting to 1.
                                if (raw.trim().isEmpty()) continue;
                                double value = Double.parseDouble(raw.replace(',', '.'));
                                // parseDouble accepts "NaN" and "Infinity", so those are rejected
                                // here; unparseable text throws on its own, and both reach the
                                // single error message below.
                                if (!Double.isFinite(value)) throw new NumberFormatException();
                                // Existing lines send price and discount only when they differ from the loaded values.
                                boolean send = field.equals("quantity") || source.optInt("id") == 0;
                                if (!send) {
                                    JSONArray original = current.cardMeta.optJSONArray("lines");
                                    if (original != null) for (int oldIndex = 0; oldIndex < original.length(); oldIndex++) {
                                        JSONObject oldLine = original.optJSONObject(oldIndex);
                                        // A missing loaded value gives NaN, which never compares
                                        // equal, so the field is sent; if no loaded line has this
                                        // id, send stays false. For example, a loaded price of
                                        // 10.0 and typed "10,00" are equal and not sent, while
                                        // "12" is sent.
                                        if (oldLine.optInt("id") == source.optInt("id")) send = Double.compare(value, oldLine.optDouble(field)) != 0;
                                    }
                                }
                                if (send) with(line, field, value);
                            }
                        }
                        changed.put(line);
                    }
                    with(with(payload, "key", current.key), "lines", changed);
                } else {
                    double amount = Double.parseDouble(current.values.optString("amount").replace(',', '.'));
                    // An empty amount also fails to parse. Zero, negative or non-finite amounts
                    // and a missing manual method are all turned into the same exception to share
                    // one message.
                    if (!Double.isFinite(amount) || amount <= 0 || current.values.optInt("method_id") == 0) throw new NumberFormatException();
                    with(payload, "amount", amount);
                    // Currency and journal come from the form the server returned, not from user
                    // input.
                    for (String field : new String[]{"currency_id", "journal_id"}) with(payload, field, current.cardMeta.optInt(field));
                    with(with(with(payload, "method_id", current.values.optInt("method_id")), "bank_id", current.values.optInt("bank_id")), "payment_date", current.cardMeta.optString("date"));
                }
            } catch (Exception ex) {
                error("Miktar, fiyat, indirim ve ödeme alanlarını kontrol edin.");
                return;
            }
        }
        AlertDialog.Builder confirm = new AlertDialog.Builder(this).setTitle(current.workflow.equals("order") ? "Teklif güncellensin mi?" : "Ödeme kaydı oluşturulsun mu?");
        String detail = current.workflow.equals("order")
                ? "Vergiler ve toplamlar mevcut Odoo kurallarınca yeniden hesaplanacak."
                : current.cardMeta.optString("name") + " · " + current.values.optString("amount") + " " + current.cardMeta.optString("currency") + "\nGerçekleşen ödemeyi kaydeder. Bankadan para göndermez; kalan tutar ve durum yerleşik işlemlere bağlıdır.";
        // payload is reassigned above, so the lambda needs this effectively final copy.
        JSONObject finalPayload = payload;
        String finalEndpoint = endpoint;
        confirm.setMessage(detail).setNegativeButton("Düzenlemeye dön", null).setPositiveButton("Kaydet", (dialog, choice) -> {
            // Stored before the request is sent, so the form locks at once and any later retry,
            // even after a lost response, sends exactly this payload.
            current.submitted = finalPayload;
            workflowForm();
            request(finalEndpoint, finalPayload, result -> {
                // Clearing the draft on success ends the lock; the record returned by the server
                // is shown in place of the form.
                draft = null;
                detailTab = "summary";
                renderDetail(current.key, current.editId, result.getJSONObject("record"));
                error(current.workflow.equals("order") ? "Teklif güncellendi." : "Ödeme kaydı oluşturuldu. Faturanın güncel durumunu kontrol edin.");
            });
        }).show();
    }

    private void newDraft(String key) {
        // Kargo always opens the card form, and so do products and contacts whenever the overview
        // reports catalog cards; only the other keys get a plain draft.
        if (key.equals("kargo") || ((key.equals("products") || key.equals("contacts")) && overview.optInt("catalog_cards") > 0)) openCardForm(key, 0, null, ""); else {
        draft = new Draft(key);
        section = key;
        draftForm();
        }
    }

    private void draftForm() {
        Draft current = draft;
        if (current == null) return;
        // The workflow checks must come before the cardMeta check, because payment and order
        // drafts also carry cardMeta and would otherwise open the card form.
        if (current.workflow.equals("money")) { moneyForm(); return; }
        if (current.workflow.equals("partner_message")) { partnerMessageForm(); return; }
        if (current.workflow.equals("vendor") || current.workflow.equals("web_info") || current.workflow.equals("website")) { cardForm(); return; }
        if (!current.workflow.isEmpty()) { workflowForm(); return; }
        if (current.cardMeta != null) { cardForm(); return; }
        section = current.key;
        screen = "draft";
        base(true);
        String heading = draftTitle(current.key);
        if (isCommercialDraft(current)) {
            LinearLayout head = row();
            head.addView(headingText(heading, 20), new LinearLayout.LayoutParams(0, -2, 1));
            head.addView(iconButton(2, "Fiyat ve taslak bilgisi", false, () -> help("Fiyat ve taslak bilgisi", "Fiyat, vergi ve birim bilgileri DORDERIA’deki ürün ve müşteri ayarlarından hesaplanır. Oluşan taslağı onaylamadan önce inceleyin.")), new LinearLayout.LayoutParams(dp(48), dp(48)));
            content.addView(head);
            gap(content, 8);
        } else title(heading, "");
        boolean locked = current.submitted != null;
        LinearLayout card = card(content);
        if (locked) {
            card.addView(text("Bu istek daha önce gönderildi. Bağlantı kesildiyse aynı isteği yeniden denemek ikinci bir kayıt oluşturmaz. Bilgileri değiştirmek için önce mevcut kayıtları kontrol edin.", 13, MUTED, false));
            gap(card, 12);
        }
        if (current.key.equals("contacts")) {
            EditText name = input(card, "Ad / şirket unvanı", "Ad veya unvan", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            // Contacts reuse partnerName for the e-mail and projectName for the phone.
            name.setText(current.name); name.setEnabled(!locked); observe(name, value -> current.name = value);
            EditText email = input(card, "E-posta", "İsteğe bağlı", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            email.setText(current.partnerName); email.setEnabled(!locked); observe(email, value -> current.partnerName = value);
            EditText phone = input(card, "Telefon", "İsteğe bağlı", InputType.TYPE_CLASS_PHONE);
            phone.setText(current.projectName); phone.setEnabled(!locked); observe(phone, value -> current.projectName = value);
        } else if (isCommercialDraft(current)) { commercialForm(current, card, locked); 
        } else {
            EditText name = input(card, current.key.equals("crm") ? "Fırsat başlığı" : "Görev başlığı", "Kısa ve açık bir başlık", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            name.setText(current.name); name.setEnabled(!locked); observe(name, value -> current.name = value);
            if (current.key.equals("project_tasks")) {
                TextView project = button(current.projectId > 0 ? current.projectName : "Proje seçin  ▾", false, () -> options("projects", "Proje seçin", selected -> { current.projectId = selected.optInt("id"); current.projectName = selected.optString("name"); draftForm(); }));
                project.setEnabled(!locked); card.addView(project);
            }
            if (current.key.equals("crm")) {
                TextView contact = button(current.partnerId > 0 ? current.partnerName : "Kişi ekle (isteğe bağlı)  ▾", false, () -> options("partners", "Kişi seçin", selected -> { current.partnerId = selected.optInt("id"); current.partnerName = selected.optString("name"); draftForm(); }));
                contact.setEnabled(!locked); card.addView(contact);
            }
        }
        actionBar.setVisibility(View.VISIBLE);
        actionBar.addView(button(locked ? "Aynı isteği yeniden dene" : current.key.equals("sales") ? "Taslak teklifi oluştur" : current.key.equals("purchase") ? "Taslak siparişi oluştur" : current.key.equals("invoices") ? "Taslak faturayı oluştur" : "Kontrol et ve oluştur", true, () -> submitDraft(current)));
    }

}
