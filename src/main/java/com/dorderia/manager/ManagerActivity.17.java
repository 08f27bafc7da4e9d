package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout content;
    private LinearLayout actionBar;
    private String screen = "home";
    private String section = "";
    private JSONObject record;
    private String detailTab = "summary";
    private int partnerParent = 0;
    private String partnerSourceTab = "summary";
    private JSONObject pendingDocument;
    private Draft draft;
    private boolean alive = true;

    /**
     * Holds one form's state across redraws. requestKey is fixed per draft, and submitted, once
     * set, is the exact payload to resend.
     */
    static final class Draft {
        String key;
        String workflow = "";
        int editId;
        JSONObject cardMeta;
        int photoId;
        int projectId;
        JSONObject initial;
        JSONObject labels;
        boolean photoOnly;
        String invoiceKind = "out_invoice";
        String name = "";
        String partnerName = "";
        String projectName = "";
        String requestKey = UUID.randomUUID().toString();
        JSONArray lines = new JSONArray();
        int partnerId;
        String cardTab = "basic";
        String picture = "";
        String originalPicture = "";
        String maskOriginal = "";
        boolean pictureChanged;
        boolean originalChanged;
        String photoSource = "";
        String galleryStamp = "";
        String returnOption = "";
        Draft parent;
        JSONObject submitted;
        JSONObject values;

        Draft(String key) {
            this.key = key;
        }
    }

    private void documentChoices(JSONObject document) {
        choices("PDF belge", new String[]{
                "Ekranda aç / yazdır",
                "Telefona kaydet",
                "E-posta / WhatsApp ile paylaş"
        }, choice -> {
            if (choice == 0) {
                openPdf(document);
                return;
            }
            if (choice == 1) {
                // Kept for the result of request 97, where the chosen file receives the document.
                // It is cleared if no app can handle the save intent.
                pendingDocument = document;
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                create.addCategory(Intent.CATEGORY_OPENABLE);
                create.setType("application/pdf");
                create.putExtra(Intent.EXTRA_TITLE, document.optString("filename"));
                try {
                    startActivityForResult(create, 97);
                } catch (ActivityNotFoundException missing) {
                    pendingDocument = null;
                    error("Dosya kaydetme uygulaması bulunamadı.");
                }
                return;
            }
            io.execute(() -> {
                try {
                    // Decoding and file creation run on the io thread. A malformed Base64 string
                    // lands in the catch below as an IllegalArgumentException.
                    byte[] decoded = Base64.decode(document.optString("content"), Base64.DEFAULT);
                    Uri uri = ReportProvider.create(getApplicationContext(), decoded, document.optString("mime"));
                    runOnUiThread(() -> {
                        // The activity may be finished by the time the file is ready, so UI work
                        // is skipped when it is no longer alive.
                        if (!alive) return;
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType(document.optString("mime"));
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant covers URIs in the intent's data and ClipData, so the
                        // stream URI is also put in ClipData for the receiving app to open it.
                        share.setClipData(ClipData.newRawUri("DORDERIA belge", uri));
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(Intent.createChooser(share, "Belgeyi paylaş"));
                        } catch (ActivityNotFoundException missing) {
                            error("Paylaşım uygulaması bulunamadı.");
                        }
                    });
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        if (alive) error("Belge paylaşılamadı.");
                    });
                }
            });
        });
    }

    private void openPdf(JSONObject document) {
        final byte[] decoded;
        try {
            // Decoding happens on the UI thread first, so a malformed document is reported at once
            // and never reaches the print fallback.
            decoded = Base64.decode(document.optString("content"), Base64.DEFAULT);
        } catch (IllegalArgumentException ignored) {
            error("Belge okunamadı.");
            return;
        }
        String filename = document.optString("filename", "DORDERIA-belge.pdf");
        io.execute(() -> {
            try {
                Uri uri = ReportProvider.create(getApplicationContext(), decoded, "application/pdf");
                runOnUiThread(() -> {
                    if (!alive) return;
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.setDataAndType(uri, "application/pdf");
                    open.setClipData(ClipData.newRawUri("DORDERIA belge", uri));
                    open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(open);
                    } catch (ActivityNotFoundException missing) {
                        // Without a PDF viewer, or when the file cannot be created, the bytes go
                        // to the system print dialog instead.
                        printPdf(decoded, filename);
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (alive) printPdf(decoded, filename);
                });
            }
        });
    }

    private void printPdf(byte[] document, String name) {
        PrintManager print = (PrintManager) getSystemService(PRINT_SERVICE);
        if (print == null) {
            error("Bu telefonda PDF açılamıyor. Belgeyi kaydedip açın.");
            return;
        }
        print.print(name, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attributes,
                                 android.os.CancellationSignal signal,
                                 LayoutResultCallback callback, Bundle extras) {
                if (signal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // No page count is set, so the print framework works it out from the written PDF.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                                android.os.CancellationSignal signal,
                                WriteResultCallback callback) {
                // The whole PDF is written whatever ranges were asked for, and ALL_PAGES is
                // reported to match.
                try (FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                    output.write(document);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException failure) {
                    callback.onWriteFailed("Belge yazdırılamadı.");
                }
            }
        }, null);
    }

    private void moneyChoices(int partnerId, boolean payment, boolean opening) {
        // kinds and names are parallel arrays, and the chosen index selects from both. Keep their
        // order and length in step.
        String[] kinds = opening
                ? new String[]{"customer_debit", "customer_credit", "supplier_credit", "supplier_debit"}
                : payment ? new String[]{"supplier_pay", "customer_pay"} : new String[]{"customer_receive", "supplier_receive"};
        String[] names = opening
                ? new String[]{"Müşteriyi borçlandır", "Müşteriyi alacaklandır",
                "Tedarikçiye borç kaydı", "Tedarikçiden alacak kaydı"}
                : payment ? new String[]{"Tedarikçiye ödeme", "Müşteriye ödeme / iade"}
                : new String[]{"Müşteriden tahsilat", "Tedarikçiden tahsilat / iade"};
        choices(opening ? "Cari düzeltme / açılış" : payment ? "Ödeme" : "Tahsilat", names, choice -> {
            partnerParent = partnerId;
            partnerSourceTab = "summary";
            openMoneyForm(partnerId, kinds[choice], 0, "", null);
        });
    }

    /**
     * A journal or date change asks the server for a new card. Amount, memo and counterpart are
     * carried over from the parent draft. Method and bank are always reset to the new card's
     * defaults.
     */
    private void openMoneyForm(int partnerId, String kind, int journalId,
                               String date, Draft parent) {
        request("money_form", with(with(with(with(params(), "record_id", partnerId),
                "kind", kind), "journal_id", journalId), "date", date), card -> {
            Draft money = new Draft("contacts");
            money.workflow = "money";
            money.editId = partnerId;
            money.cardMeta = card;
            money.values = new JSONObject();
            // parent.values is never null here, because every draft passed in as parent was built
            // by this method with values set.
            with(money.values, "amount", parent == null ? "" : parent.values.optString("amount"));
            with(money.values, "memo", parent == null ? "" : parent.values.optString("memo"));
            with(money.values, "counterpart_id", parent == null ? 0 : parent.values.optInt("counterpart_id"));
            with(money.values, "counterpart_name", parent == null ? "" : parent.values.optString("counterpart_name"));
            with(money.values, "method_id", card.optInt("method_id"));
            with(money.values, "bank_id", card.optInt("bank_id"));
            // Keeping the parent's requestKey lets the server recognise a rebuilt form as the same
            // operation.
            if (parent != null) money.requestKey = parent.requestKey;
            draft = money;
            moneyForm();
        });
    }

    private void moneyForm() {
        Draft money = draft;
        if (money == null) return;
        section = "contacts";
        screen = "draft";
        base(true);
        title(money.cardMeta.optString("title"), money.cardMeta.optString("name"));
        // Once a payload has been submitted, every input is disabled so the screen always matches
        // what was sent.
        boolean confirm = money.submitted != null;
        LinearLayout fields = card(content);
        TextView journal = button(workflowChoiceName(money.cardMeta.optJSONArray("journals"),
                money.cardMeta.optInt("journal_id")), false, () -> workflowChoices(
                "Kasa / Banka / Günlük", money.cardMeta.optJSONArray("journals"),
                value -> openMoneyForm(money.editId, money.cardMeta.optString("kind"),
                        value.optInt("id"), money.cardMeta.optString("date"), money)));
        journal.setEnabled(!confirm);
        fields.addView(journal);
        TextView date = quiet("Tarih · " + reportDate(money.cardMeta.optString("date")), () -> {
            Calendar selected = reportCalendar(money.cardMeta.optString("date"));
            new DatePickerDialog(this, (picker, year, month, day) ->
                    openMoneyForm(money.editId, money.cardMeta.optString("kind"),
                            money.cardMeta.optInt("journal_id"),
                            reportIso(year, month, day), money),
                    selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
                    selected.get(Calendar.DAY_OF_MONTH)).show();
        });
        date.setEnabled(!confirm);
        fields.addView(date);
        EditText amount = input(fields, "Tutar · " + money.cardMeta.optString("currency"),
                "0,00", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setText(money.values.optString("amount"));
        amount.setEnabled(!confirm);
        observe(amount, value -> with(money.values, "amount", value));
        EditText memo = input(fields, "Açıklama", "İşlem açıklaması", InputType.TYPE_CLASS_TEXT);
        memo.setText(money.values.optString("memo"));
        memo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});
        memo.setEnabled(!confirm);
        observe(memo, value -> with(money.values, "memo", value));
        // Adjustment kinds pick a counterpart account instead of a method and bank. The bank row
        // appears only when the card lists at least one bank.
        if (money.cardMeta.optBoolean("adjustment")) {
            TextView account = button(money.values.optInt("counterpart_id") > 0
                    ? money.values.optString("counterpart_name") : "Karşı hesap seçin",
                    false, () -> moneyAccount(money));
            account.setEnabled(!confirm);
            fields.addView(account);
        } else {
            TextView method = quiet("Yöntem · " + workflowChoiceName(money.cardMeta.optJSONArray("methods"),
                    money.values.optInt("method_id")), () -> workflowChoices("Manuel yöntem",
                    money.cardMeta.optJSONArray("methods"), value -> {
                with(money.values, "method_id", value.optInt("id"));
                moneyForm();
            }));
            method.setEnabled(!confirm);
            fields.addView(method);
            JSONArray banks = money.cardMeta.optJSONArray("banks");
            if (banks != null && banks.length() > 0) {
                TextView bank = quiet("Alıcı banka · " + workflowChoiceName(banks,
                        money.values.optInt("bank_id")), () -> workflowChoices(
                        "Alıcı banka hesabı", banks, value -> {
                    with(money.values, "bank_id", value.optInt("id"));
                    moneyForm();
                }));
                bank.setEnabled(!confirm);
                fields.addView(bank);
            }
        }
        fields.addView(text(money.cardMeta.optString("notice"), 11, MUTED, false));
        actionBar.setVisibility(View.VISIBLE);
        actionBar.addView(button(confirm ? "Aynı isteği yeniden dene" : "Kontrol et ve kaydet",
                true, () -> saveMoney(money)));
    }

    private void moneyAccount(Draft money) {
        LinearLayout body = col();
        pad(body, 12, 6);
        LinearLayout search = row();
        EditText query = editField("Hesap adı veya kodu", InputType.TYPE_CLASS_TEXT);
        search.addView(query, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(search);
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = col();
        scroll.addView(list);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Dialog form = fullScreenWindow("Karşı hesap", body);
        // offset and load sit in one-element arrays so the lambdas below can change the offset and
        // call load again.
        int[] offset = {0};
        Runnable[] load = new Runnable[1];
        load[0] = () -> request("money_options", with(with(with(params(), "kind",
                money.cardMeta.optString("kind")), "query",
                query.getText().toString()), "offset", offset[0]), data -> {
            // A reply that arrives after the dialog is closed is dropped instead of filling a
            // dismissed list.
            if (!form.isShowing()) return;
            list.removeAllViews();
            JSONArray items = data.optJSONArray("items");
            if (items != null) for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                menuRow(list, item.optString("name"), () -> {
                    with(money.values, "counterpart_id", item.optInt("id"));
                    with(money.values, "counterpart_name", item.optString("name"));
                    form.dismiss();
                    moneyForm();
                });
            }
            pagination(list, offset[0], items == null ? 0 : items.length(),
                    data.optBoolean("has_more"), () -> {
                // Pages are 30 items. Going back is clamped at 0, so offset 20 returns to 0, not
                // -10.
                offset[0] = Math.max(0, offset[0] - 30);
                load[0].run();
            }, () -> {
                offset[0] += 30;
                load[0].run();
            });
        });
        search.addView(iconButton(0, "Ara", false, () -> {
            // A new search always starts from the first page.
            offset[0] = 0;
            load[0].run();
        }), new LinearLayout.LayoutParams(dp(48), dp(48)));
        load[0].run();
    }

    /**
     * A stored payload is sent again unchanged, with the same request_key, so a retry after a
     * failed or unanswered save cannot build a second, different request. Validation runs only
     * when nothing has been submitted yet.
     */
    private void saveMoney(Draft money) {
        JSONObject submitted = money.submitted;
        if (submitted == null) {
            double amount;
            try {
                // A decimal comma is accepted, so "12,50" parses as 12.5. "1.234,50" becomes
                // "1.234.50", fails to parse and is rejected. Zero, negative, NaN and infinite
                // amounts are rejected too.
                amount = Double.parseDouble(money.values.optString("amount").replace(',', '.'));
                if (!Double.isFinite(amount) || amount <= 0.0) {
                    throw new NumberFormatException();
                }
            } catch (Exception ignored) {
                error("Geçerli bir tutar girin.");
                return;
            }
            submitted = with(with(with(with(with(with(with(with(with(with(with(with(params(),
                    "record_id", money.editId), "kind", money.cardMeta.optString("kind")),
                    "amount", amount),
                    "currency_id", money.cardMeta.optInt("currency_id")),
                    "journal_id", money.cardMeta.optInt("journal_id")),
                    "date", money.cardMeta.optString("date")),
                    "updated", money.cardMeta.optString("updated")),
                    "request_key", money.requestKey),
                    "method_id", money.values.optInt("method_id")),
                    "bank_id", money.values.optInt("bank_id")),
                    "counterpart_id", money.values.optInt("counterpart_id")),
                    "memo", money.values.optString("memo"));
        }
        JSONObject payload = submitted;
        new AlertDialog.Builder(this)
                .setTitle(money.cardMeta.optString("title") + " kaydedilsin mi?")
                .setMessage(money.cardMeta.optString("name") + "\n"
                        + money.values.optString("amount") + " "
                        + money.cardMeta.optString("currency") + "\n"
                        + workflowChoiceName(money.cardMeta.optJSONArray("journals"),
                        money.cardMeta.optInt("journal_id")))
                .setNegativeButton("Düzenle", null)
                .setPositiveButton("Kaydet", (dialog, choice) -> {
                    // The payload is stored before the request, so the redraw locks every field.
                    // If the call never completes, the button offers the same request again
                    // instead of a fresh one.
                    money.submitted = payload;
                    moneyForm();
                    request("money_save", payload, data -> {
                        // The draft is cleared only on success, so a failed save keeps the locked
                        // form and its payload.
                        draft = null;
                        detailTab = "summary";
                        renderDetail(data.optString("key"), data.optInt("record_id"),
                                data.getJSONObject("record"));
                        error("Muhasebe kaydı oluşturuldu.");
                    });
                }).show();
    }

    private void openPartnerMessage(int partnerId) {
        Draft form = new Draft("contacts");
        form.workflow = "partner_message";
        form.editId = partnerId;
        form.values = with(with(new JSONObject(), "text", ""), "external", false);
        // The recipient is the e-mail of the currently shown record's channels, or empty when the
        // record or its channels are absent.
        form.cardMeta = with(new JSONObject(), "recipient", record == null
                || record.optJSONObject("channels") == null
                ? "" : record.optJSONObject("channels").optString("email"));
        partnerParent = partnerId;
        // Marks the messages tab as the place to return to from this form.
        partnerSourceTab = "messages";
        draft = form;
        partnerMessageForm();
    }

    private void partnerMessageForm() {
        Draft form = draft;
        section = "contacts";
        screen = "draft";
        base(true);
        title("Mesaj yaz", form.cardMeta.optString("recipient"));
        boolean confirm = form.submitted != null;
        LinearLayout body = card(content);
        CheckBox external = new CheckBox(this);
        external.setText("Müşteriye / tedarikçiye e-posta olarak gönder");
        external.setChecked(form.values.optBoolean("external"));
        external.setMinHeight(dp(48));
        external.setEnabled(!confirm);
        external.setOnCheckedChangeListener((buttonView, checked) ->
                with(form.values, "external", checked));
        body.addView(external);
        EditText message = input(body, "Mesaj", "Mesajınızı yazın",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        message.setMinLines(5);
        message.setText(form.values.optString("text"));
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        message.setEnabled(!confirm);
        observe(message, value -> with(form.values, "text", value));
        body.addView(text("Seçim kapalıysa yalnız iç not kaydedilir. E-posta yanıtlarının görünmesi gelen posta bağlantısına bağlıdır.", 11, MUTED, false));
        actionBar.setVisibility(View.VISIBLE);
        actionBar.addView(button(confirm ? "Aynı isteği yeniden dene" : "Mesajı kaydet / gönder",
                true, () -> {
                    JSONObject submitted = form.submitted;
                    if (submitted == null) {
                        // Surrounding whitespace is trimmed, and a message that is empty after
                        // trimming is refused.
                        String value = form.values.optString("text").trim();
                        if (value.isEmpty()) {
                            error("Mesaj yazın.");
                            return;
                        }
                        submitted = with(with(with(with(params(), "record_id", form.editId),
                                "text", value), "external", form.values.optBoolean("external")),
                                "request_key", form.requestKey);
                        // The recipient is sent only for external messages. Internal notes carry
                        // an empty recipient.
                        with(submitted, "recipient", form.values.optBoolean("external")
                                ? form.cardMeta.optString("recipient") : "");
                    }
                    JSONObject payload = submitted;
                    new AlertDialog.Builder(this)
                            .setTitle(form.values.optBoolean("external")
                                    ? "E-posta mesajı gönderilsin mi?" : "İç not kaydedilsin mi?")
                            .setMessage((form.values.optBoolean("external")
                                    ? form.cardMeta.optString("recipient") + "\n\n" : "")
                                    + form.values.optString("text"))
                            .setNegativeButton("Düzenle", null)
                            .setPositiveButton("Gönder", (dialog, choice) -> {
                                // As with money saves, the payload is stored first so the form
                                // locks and a retry resends the identical request.
                                form.submitted = payload;
                                partnerMessageForm();
                                request("partner_message", payload, data -> {
                                    draft = null;
                                    partnerParent = 0;
                                    detailTab = "messages";
                                    renderPartner(form.editId, data.getJSONObject("record"));
                                });
                            }).show();
                }));
    }

    private void moduleRow(LinearLayout body, JSONObject item) {
        LinearLayout line = row();
        // A minimum height of 48dp keeps the whole row an adequate touch target.
        line.setMinimumHeight(dp(48));
        TextView title = text(item.optString("title"), 14, sectionColorFor(item.optString("key")), true);
        line.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView count = text(countLabel(item), 13, TEAL, true);
        pad(count, 10, 0);
        line.addView(count);
        line.addView(text("›", 20, MUTED, false));
        clickable(line, () -> openList(item.optString("key")));
        body.addView(line);
    }

}
