package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int MUTED = Color.rgb(91, 102, 112);

    private JSONObject overview;

    private String presetPartnerName = "";
    private int presetPartner;
    private JSONObject presetKargo;
    private final ArrayList<View> controls = new ArrayList<>();
    private final IdentityHashMap<View, Boolean> enabledBeforeRequest = new IdentityHashMap<>();
    private String partnerKind = "all";
    private boolean busy;
    private Dialog selectionWindow;
    private ProgressBar selectionProgress;
    private TextView selectionFeedback;
    private String query = "";
    private String detailTab = "summary";
    private int offset = 0;

    static final class Draft {
        String key;
        String workflow = "";
        JSONObject cardMeta;
        String invoiceKind = "out_invoice";
        int partnerId;
        int projectId;
        String name = "";
        String partnerName = "";
        String projectName = "";
        String requestKey = UUID.randomUUID().toString();
        JSONArray lines = new JSONArray();
        JSONObject values;
        JSONObject initial;
        JSONObject labels;
        JSONObject submitted;
        boolean originalChanged;
        boolean pictureChanged;
        boolean photoOnly;
        int photoId;
        int editId;
        String cardTab = "basic";
        Draft parent;
        String returnOption = "";
        String picture = "";
        String originalPicture = "";
        String maskOriginal = "";
        String photoSource = "";
        String galleryStamp = "";
        Draft(String key) { this.key = key; }
    }

    interface Choice { void accept(JSONObject item); }
    private Draft draft;

    private void submitDraft(Draft current) {
        // A payload frozen by an earlier confirmed submit is reused as is, keeping its
        // request_key, so a resend after a failed request ignores later edits until the request
        // succeeds and clears it.
        JSONObject payload = current.submitted;
        if (payload == null) {
            payload = with(with(params(), "request_key", current.requestKey), "name", current.name.trim());
            if (current.key.equals("contacts")) {
                if (current.name.trim().isEmpty()) { error("Ad veya şirket unvanını girin."); return; }
                // Contact drafts keep the e-mail in partnerName and the phone in projectName.
                with(payload, "email", current.partnerName.trim());
                with(payload, "phone", current.projectName.trim());
            } else {
                with(payload, "key", current.key);
                with(payload, "partner_id", current.partnerId);
                with(payload, "project_id", current.projectId);
                JSONArray lines = new JSONArray();
                if (isCommercialDraft(current)) {
                    if (current.partnerId < 1 || current.lines.length() < 1) { error("Bir kişi ve en az bir ürün seçin."); return; }
                    for (int i = 0; i < current.lines.length(); i++) {
                        JSONObject row = current.lines.optJSONObject(i);
                        double quantity;
                        // A decimal comma is accepted, so "1,5" becomes 1.5. An empty or
                        // non-numeric quantity throws here and stops the submit.
                        try { quantity = Double.parseDouble(row.optString("quantity").replace(',', '.')); }
                        catch (Exception error) { error("Ürün miktarını kontrol edin."); return; }
                        // parseDouble accepts "NaN" and "Infinity", so non-finite values are
                        // rejected here along with zero and negatives.
                        if (!Double.isFinite(quantity) || quantity <= 0) { error("Miktar sıfırdan büyük olmalı."); return; }
                        lines.put(with(with(new JSONObject(), "product_id", row.optInt("product_id")), "quantity", quantity));
                    }
                } else if (current.name.trim().isEmpty()) { error("Bir başlık girin."); return; }
                if (current.key.equals("project_tasks") && current.projectId < 1) { error("Bir proje seçin."); return; }
                with(payload, "lines", lines);
            }
        }
        // Invoices send a smaller payload: only partner, lines, invoice kind and request key.
        // Name, project and key are left out.
        JSONObject send = current.key.equals("invoices")
                ? with(with(with(with(params(), "partner_id", current.partnerId), "lines", payload.optJSONArray("lines")), "invoice_kind", current.invoiceKind), "request_key", current.requestKey)
                : payload;
        // Commercial drafts are summarized by partner and line count, for example "Acme · 3 ürün
        // satırı". Contacts and other drafts show their name.
        String summary = current.key.equals("contacts") || !isCommercialDraft(current)
                ? current.name : current.partnerName + " · " + current.lines.length() + " ürün satırı";
        final JSONObject finalPayload = send;
        new AlertDialog.Builder(this).setTitle("Kayıt oluşturulsun mu?")
            .setMessage(summary + "\n\n" + (isCommercialDraft(current)
                    ? "Taslak oluşturulacak. Belge henüz onaylanmayacak veya resmî e-belge gönderilmeyecek."
                    : "Kayıt seçili şirketinizde oluşturulacak."))
            .setNegativeButton("Düzenlemeye dön", null)
            .setPositiveButton("Oluştur", (dialog, which) -> {
                // Stored before the request is sent, so a retry after failure resends the same
                // payload and request key.
                current.submitted = finalPayload;
                draftForm();
                String operation = current.key.equals("invoices") ? "partner_invoice" : current.key.equals("contacts") ? "contact_save" : "draft";
                request(operation, finalPayload, value -> {
                    // Cleared only on success. On failure the draft and its frozen payload are
                    // kept for a retry.
                    draft = null;
                    current.submitted = null;
                    detailTab = "summary";
                    query = "";
                    offset = 0;
                    renderDetail(value.optString("key", current.key), value.optInt("record_id"), value.getJSONObject("record"));
                    error("Kayıt oluşturuldu. Ayrıntıları kontrol edebilirsiniz.");
                });
            }).show();
    }

    /**
     * Walks up the parent chain. A view counts as inside itself, and the walk stops at the first
     * parent that is not a View.
     */
    private boolean inside(View view, View parent) {
        while (view != null) {
            if (view == parent) return true;
            ViewParent next = view.getParent();
            view = next instanceof View ? (View) next : null;
        }
        return false;
    }

    private Dialog fullScreenWindow(String title, LinearLayout content) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setTitle(title);
        final LinearLayout root = col();
        root.setBackgroundColor(Color.WHITE);
        // Pads the root by the system bars, the cutout and, from API 30, the keyboard, so content
        // stays clear of them. Insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        LinearLayout header = row(); pad(header, 8, 2);
        header.addView(headingText(title, 20), new LinearLayout.LayoutParams(0, -2, 1));
        View close = iconButton(4, "Pencereyi kapat", false, dialog::dismiss);
        // Keeps the close button out of the tracked controls list, and sets its click listener
        // again to dismiss directly.
        controls.remove(close); close.setOnClickListener(view -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(header); line(root);
        ProgressBar indicator = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // INVISIBLE rather than GONE keeps the 2dp row, so showing progress does not shift the
        // layout.
        indicator.setIndeterminate(true); indicator.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        root.addView(indicator, new LinearLayout.LayoutParams(-1, dp(2)));
        TextView feedback = text("", 13, INK, false); pad(feedback, 12, 8);
        feedback.setBackgroundColor(Color.rgb(255, 242, 216)); feedback.setVisibility(View.GONE);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(feedback);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // FLAG_SECURE blocks screenshots and display on non-secure screens for everything in this
        // window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_SECURE);
        window.setBackgroundDrawable(bg(Color.WHITE, 0));
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // From API 30 the window draws edge to edge and relies on the insets listener for padding.
        // Older versions use the layout flags below.
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // These fields always point at the most recently opened window. A window opened later
        // overwrites them.
        selectionWindow = dialog; selectionProgress = indicator; selectionFeedback = feedback;
        // Drops this window's controls from both tracking collections, so dismissed views are not
        // kept. The shared fields are cleared only if no newer window has replaced them.
        dialog.setOnDismissListener(ignored -> {
            ArrayList<View> removed = new ArrayList<>();
            for (View control : controls) if (inside(control, root)) removed.add(control);
            controls.removeAll(removed);
            for (View control : removed) enabledBeforeRequest.remove(control);
            if (selectionWindow == dialog) {
                selectionWindow = null; selectionProgress = null; selectionFeedback = null;
            }
        });
        // The full-screen size is applied after show(). Requesting insets then triggers the
        // padding listener.
        dialog.show(); window.setLayout(-1, -1); root.requestApplyInsets();
        return dialog;
    }

    private void choices(String title, String[] labels, IntConsumer choice) {
        LinearLayout content = col(); pad(content, 12, 4);
        LinearLayout body = col(); ScrollView scroll = new ScrollView(this); scroll.addView(body);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        final Dialog dialog = fullScreenWindow(title, content);
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) line(body);
            int selected = i;
            // The window is dismissed before the callback, so the callback can open another
            // window.
            TextView item = quiet(labels[i], () -> { dialog.dismiss(); choice.accept(selected); });
            item.setGravity(Gravity.CENTER_VERTICAL);
            body.addView(item, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    private void options(String actionKey, String title, Choice choice) {
        LinearLayout content = col(); pad(content, 12, 4);
        LinearLayout searchBar = row();
        EditText input = editField("İsim ara", InputType.TYPE_CLASS_TEXT);
        input.setContentDescription("Seçeneklerde ara");
        searchBar.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(searchBar);
        LinearLayout body = col(); ScrollView scroll = new ScrollView(this); scroll.addView(body);
        gap(content, 4); content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        final Dialog dialog = fullScreenWindow(title, content);
        String catalogKey = actionKey.equals("partners") ? "contacts"
                : actionKey.equals("sale_products") || actionKey.equals("purchase_products") ? "products" : "";
        // The create-new button appears only while a draft is open, the action maps to a catalog,
        // the overview reports catalog cards, and creation is allowed.
        if (draft != null && !catalogKey.isEmpty() && overview.optInt("catalog_cards") > 0 && canCreate(catalogKey)) {
            // Captures the draft now. The field may change before the button is tapped.
            Draft current = draft;
            String buttonLabel = catalogKey.equals("products") ? "+ Yeni ürün" : "+ Yeni kişi";
            content.addView(button(buttonLabel, false, () -> { dialog.dismiss(); openCardForm(catalogKey, 0, current, actionKey); }));
        }
        Runnable search = () -> request("options", with(with(params(), "key", actionKey), "query", input.getText().toString()), value -> {
            // A response that arrives after the window closed is dropped.
            if (!dialog.isShowing()) return;
            body.removeAllViews();
            JSONArray rows = value.optJSONArray("items");
            if (rows == null || rows.length() == 0) body.addView(text("Sonuç bulunamadı.", 14, MUTED, false));
            else for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                if (i > 0) line(body);
                // Items carrying a price get the richer option row. Others get a plain name row.
                if (item.has("price")) optionRow(body, item, () -> { dialog.dismiss(); choice.accept(item); });
                else {
                    TextView option = quiet(item.optString("name"), () -> { dialog.dismiss(); choice.accept(item); });
                    option.setGravity(Gravity.CENTER_VERTICAL);
                    body.addView(option, new LinearLayout.LayoutParams(-1, -2));
                }
            }
            if (value.optBoolean("has_more")) {
                // The server reports has_more, and this text assumes its limit is 30 rows.
                TextView more = text("İlk 30 sonuç gösteriliyor. Daha belirgin bir adla arayın.", 12, MUTED, false);
                pad(more, 4, 6); body.addView(more);
            }
        });
        View searchButton = iconButton(0, "Ara", false, search);
        searchBar.addView(searchButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((view, action, event) -> {
            // Keyboard searches are ignored while a request is running.
            if (action == EditorInfo.IME_ACTION_SEARCH && !busy) { search.run(); return true; }
            return false;
        });
        // Loads the first results with an empty query as soon as the window opens.
        search.run();
    }

    private void openCardForm(String catalogKey, int id, Draft parent, String returnOption) {
        openCardForm(catalogKey, id, parent, returnOption, "");
    }
    private void openCardForm(String catalogKey, int id, Draft parent, String returnOption, String scannedBarcode) {
        request("catalog_form", with(with(params(), "key", catalogKey), "record_id", id), meta -> {
            Draft current = new Draft(catalogKey);
            current.cardMeta = meta;
            // Round-tripping through a string gives separate copies, so edits to values leave
            // initial intact for change detection.
            current.values = new JSONObject(meta.getJSONObject("values").toString());
            current.initial = new JSONObject(current.values.toString());
            // A scanned barcode is applied only if the schema has a non-readonly barcode field.
            // Otherwise no form opens.
            if (!scannedBarcode.isEmpty()) {
                JSONArray definitions = meta.optJSONArray("schema");
                boolean editable = false;
                for (int i = 0; definitions != null && i < definitions.length(); i++) {
                    JSONObject field = definitions.optJSONObject(i);
                    // && binds tighter than ||, so this means: already found, or this field is an
                    // editable barcode.
                    editable = editable || field.optString("name").equals("barcode") && !field.optBoolean("readonly");
                }
                if (!editable) { error("Bu hesap ürün barkodunu düzenleyemiyor."); return; }
                with(current.values, "barcode", scannedBarcode);
            }
            current.labels = meta.optJSONObject("labels");
            if (current.labels == null) current.labels = new JSONObject();
            current.editId = id;
            // A new contact opened under a customer or supplier filter starts with that rank set.
            if (catalogKey.equals("contacts") && id == 0 && !partnerKind.equals("all")) {
                with(current.values, partnerKind.equals("customers") ? "customer_rank" : "supplier_rank", true);
            }
            // The preset partner goes into both values and initial, so it does not count as a user
            // change. Its label is a one-element [{id, name}] list.
            if (catalogKey.equals("kargo") && id == 0 && presetPartner > 0) {
                with(current.values, "partner_id", presetPartner);
                with(current.initial, "partner_id", presetPartner);
                try {
                    JSONObject label = new JSONObject(); label.put("id", presetPartner); label.put("name", presetPartnerName);
                    current.labels.put("partner_id", new JSONArray().put(label));
                } catch (JSONException ignored) {}
            }
            // The partner preset is used by only one form load, whatever the catalog key.
            presetPartner = 0;
            String automation = "";
            // Parsed message values overwrite the form values but not initial, so they count as
            // unsaved changes.
            if (catalogKey.equals("kargo") && id == 0 && presetKargo != null) {
                JSONObject source = presetKargo.optJSONObject("values");
                JSONObject sourceLabels = presetKargo.optJSONObject("labels");
                try {
                    if (source != null) for (Iterator<String> keys = source.keys(); keys.hasNext();) {
                        String key = keys.next(); current.values.put(key, source.get(key));
                    }
                    if (sourceLabels != null) for (Iterator<String> keys = sourceLabels.keys(); keys.hasNext();) {
                        String key = keys.next(); current.labels.put(key, sourceLabels.get(key));
                    }
                } catch (JSONException ignored) {}
                JSONArray missing = presetKargo.optJSONArray("missing");
                StringBuilder names = new StringBuilder();
                // Joins the missing field names, for example "phone, city".
                for (int i = 0; missing != null && i < missing.length(); i++) names.append(i > 0 ? ", " : "").append(missing.optString(i));
                automation = (presetKargo.optBoolean("partner_found") ? "Kayıtlı müşteri bulundu. " : "")
                        + (names.length() > 0 ? "Eksik: " + names + ". Formda tamamlayın." : "Bilgiler mesajdan dolduruldu; kontrol edip kaydedin.");
            }
            presetKargo = null;
            current.parent = parent;
            current.returnOption = returnOption;
            current.picture = meta.optString("image_preview");
            current.originalPicture = current.picture;
            // The draft is replaced only after the form data is fully prepared.
            draft = current;
            cardForm();
            if (!automation.isEmpty()) Toast.makeText(this, automation, Toast.LENGTH_LONG).show();
        });
    }

}
