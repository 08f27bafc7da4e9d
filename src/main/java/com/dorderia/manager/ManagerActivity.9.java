package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);

    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int RED = Color.rgb(180, 35, 24);

    private ManagerApi api;
    private LinearLayout content;
    private JSONObject formSettings;
    private boolean fromSearch;
    private int searchSeq;
    private String screen = "home";
    private String section = "";
    private String detailTab = "summary";
    /**
     * Background callbacks check this before touching any view.
     */
    private boolean alive = true;
    /**
     * A single worker thread, so search requests run one at a time, in the order they were sent.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Turkish grouping and decimal marks: 1234.5 becomes "1.234,5".
     */
    private final NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
    private String searchQuery = "";

    /**
     * Edits here change formSettings in memory only; nothing reaches the server until "Kaydet"
     * calls saveFormSettings.
     */
    private void renderFormSettings() {
        JSONObject s = formSettings;
        // Without loaded settings this screen has nothing to show, so it falls back to the channel
        // screen.
        if (s == null) {
            channels();
            return;
        }
        screen = "form_settings";
        section = "kargo";
        base(true);
        title("Adres formu ayarları", "Müşteriye gönderdiğiniz formda ürün seçimi");
        boolean canEdit = s.optBoolean("can_edit");
        LinearLayout kart = card(content);
        // Turning product selection on or off redraws the screen, because the price, approver,
        // category and product cards below exist only while it is on.
        intakeSwitch(kart, "Formda ürün seçimi", s.optBoolean("ask_products"), canEdit, v -> {
            with(s, "ask_products", v);
            renderFormSettings();
        });
        kart.addView(text("Müşteri isterse ürün ve adet seçer; zorunlu değildir, formda “İsteğe bağlı” yazar. "
                + "Ürün seçerse ayrı bir satış siparişi açılır ve onaya düşer. Kargo her zamanki gibi taslak açılır.",
                12, MUTED, false));
        if (s.optBoolean("ask_products")) {
            gap(kart, 6);
            // Nothing on screen depends on this value, so the screen is not redrawn.
            intakeSwitch(kart, "Fiyatları göster (KDV dahil)", s.optBoolean("show_prices"), canEdit, v -> {
                with(s, "show_prices", v);
            });

            LinearLayout onay = card(content);
            onay.addView(text("Onaylayacak kişi", 13, sectionColor(), true));
            onay.addView(text("Görev ve bildirim bu kişiye düşer; satış yetkisi olan herkes onaylayabilir.",
                    12, MUTED, false));
            gap(onay, 4);
            JSONObject onaylayan = s.optJSONObject("approver");
            TextView sec = kargoSelect(onaylayan == null ? "Seçilmedi (ilk satış yöneticisi)"
                    : onaylayan.optString("name"), onaylayan != null, () ->
                    options("kargo_users", "Onaylayacak kişi", opt -> {
                        with(s, "approver", opt);
                        renderFormSettings();
                    }));
            sec.setEnabled(canEdit);
            onay.addView(sec, new LinearLayout.LayoutParams(-1, -2));

            // A missing list is replaced by an empty one stored under the same key, so the rows
            // and add handlers below always have a list to work on.
            JSONArray cats = s.optJSONArray("categories");
            if (cats == null) {
                cats = new JSONArray();
                with(s, "categories", cats);
            }
            boolean katVar = s.optBoolean("categories_available");
            if (katVar) {
                LinearLayout katKart = card(content);
                katKart.addView(text("E-ticaret kategorileri (" + cats.length() + ")", 13, sectionColor(), true));
                katKart.addView(text(cats.length() == 0
                        ? "Kategori seçilmedi. Kategori seçerseniz o kategorilerdeki (alt kategoriler dahil) ürünler formda kategori başlıkları altında görünür."
                        : "Bu kategorilerdeki ürünler (alt kategoriler dahil) formda kategori başlıkları altında görünür.",
                        12, MUTED, false));
                for (int ci = 0; ci < cats.length(); ci++) {
                    JSONObject kat = cats.optJSONObject(ci);
                    LinearLayout row = row();
                    row.setMinimumHeight(dp(44));
                    row.addView(text("🗂 " + kat.optString("name"), 14, INK, false),
                            new LinearLayout.LayoutParams(0, -2, 1));
                    if (canEdit) {
                        // The index is fixed when the row is drawn. Every removal redraws the
                        // screen right away, so the indices of the remaining rows are rebuilt
                        // before another tap.
                        final JSONArray listeRef = cats;
                        final int indeks = ci;
                        TextView sil = quiet("✕", () -> {
                            listeRef.remove(indeks);
                            renderFormSettings();
                        });
                        sil.setContentDescription("Kategoriyi formdan çıkar");
                        row.addView(sil, new LinearLayout.LayoutParams(dp(44), dp(44)));
                    }
                    katKart.addView(row);
                    if (ci < cats.length() - 1) {
                        line(katKart);
                    }
                }
                if (canEdit) {
                    gap(katKart, 4);
                    final JSONArray listeRef = cats;
                    katKart.addView(button("+ Kategori ekle", false, () ->
                            options("kargo_public_categs", "Kategori seç", opt -> {
                                // An id already in the list is ignored without redrawing, so each
                                // category appears only once.
                                for (int ci = 0; ci < listeRef.length(); ci++) {
                                    if (listeRef.optJSONObject(ci).optInt("id") == opt.optInt("id")) {
                                        return;
                                    }
                                }
                                JSONObject yeni = new JSONObject();
                                with(yeni, "id", opt.optInt("id"));
                                // A category's "title" is preferred for its label, falling back to
                                // "name" when there is none.
                                with(yeni, "name", opt.optString("title", opt.optString("name")));
                                listeRef.put(yeni);
                                renderFormSettings();
                            })));
                }
            }

            JSONArray pickArr = s.optJSONArray("products");
            if (pickArr == null) {
                pickArr = new JSONArray();
                with(s, "products", pickArr);
            }
            LinearLayout urunKart = card(content);
            urunKart.addView(text((katVar ? "Ayrıca tek tek eklenen ürünler (" : "Formdaki ürünler (")
                    + pickArr.length() + ")", 13, sectionColor(), true));
            // With no categories and no products, every product on sale is shown, up to 300.
            urunKart.addView(text(pickArr.length() == 0 && cats.length() == 0
                    ? "Kategori ve ürün seçilmedi: satıştaki tüm ürünler (en çok 300) gösterilir."
                    : (katVar && cats.length() > 0
                    ? "Kategorilere ek olarak bu ürünler de formda görünür."
                    : "Formda yalnız bu ürünler gösterilir."), 12, MUTED, false));
            for (int i = 0; i < pickArr.length(); i++) {
                JSONObject u = pickArr.optJSONObject(i);
                LinearLayout row = row();
                row.setMinimumHeight(dp(44));
                row.addView(text(u.optString("name"), 14, INK, false),
                        new LinearLayout.LayoutParams(0, -2, 1));
                if (canEdit) {
                    final JSONArray listeRef = pickArr;
                    final int indeks = i;
                    TextView sil = quiet("✕", () -> {
                        listeRef.remove(indeks);
                        renderFormSettings();
                    });
                    sil.setContentDescription("Ürünü formdan çıkar");
                    row.addView(sil, new LinearLayout.LayoutParams(dp(44), dp(44)));
                }
                urunKart.addView(row);
                if (i < pickArr.length() - 1) {
                    line(urunKart);
                }
            }
            if (canEdit) {
                gap(urunKart, 4);
                final JSONArray listeRef = pickArr;
                urunKart.addView(button("+ Ürün ekle", false, () ->
                        options("sale_products", "Forma ürün ekle", opt -> {
                            // An id already on the form is ignored without redrawing, so each
                            // product appears only once.
                            for (int i = 0; i < listeRef.length(); i++) {
                                if (listeRef.optJSONObject(i).optInt("id") == opt.optInt("id")) {
                                    return;
                                }
                            }
                            JSONObject yeni = new JSONObject();
                            with(yeni, "id", opt.optInt("id"));
                            with(yeni, "name", opt.optString("name"));
                            listeRef.put(yeni);
                            renderFormSettings();
                        })));
            }
        }
        gap(content, 6);
        String url = s.optString("url");
        // The preview button appears only when the server sends a form URL.
        if (!url.isEmpty()) {
            content.addView(button("Formu önizle", false, () -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    error("Tarayıcı bulunamadı.");
                }
            }));
        }
        if (canEdit) {
            gap(content, 6);
        }
        content.addView(canEdit
                ? button("Kaydet", true, this::saveFormSettings)
                : text("Ayarları yalnız yöneticiler değiştirebilir.", 12, MUTED, false));
        gap(content, 16);
    }

    /**
     * The request is built only from fields the user can edit; the reply replaces formSettings as
     * a whole, so the server's values win.
     */
    private void saveFormSettings() {
        JSONObject s = formSettings;
        JSONObject values = new JSONObject();
        with(values, "ask_products", s.optBoolean("ask_products"));
        with(values, "show_prices", s.optBoolean("show_prices"));
        JSONObject onaylayan = s.optJSONObject("approver");
        // 0 is sent when no approver is chosen.
        with(values, "approver_id", onaylayan == null ? 0 : onaylayan.optInt("id"));
        JSONArray ids = new JSONArray();
        JSONArray r = s.optJSONArray("products");
        for (int i = 0; r != null && i < r.length(); i++) {
            ids.put(r.optJSONObject(i).optInt("id"));
        }
        with(values, "product_ids", ids);
        // Category ids are sent only when categories are available, even if a category list is
        // stored.
        if (s.optBoolean("categories_available")) {
            JSONArray kids = new JSONArray();
            JSONArray kr = s.optJSONArray("categories");
            for (int i = 0; kr != null && i < kr.length(); i++) {
                kids.put(kr.optJSONObject(i).optInt("id"));
            }
            with(values, "public_categ_ids", kids);
        }
        request("kargo_form_settings", with(params(), "values", values), res -> {
            formSettings = res;
            JSONObject card = intakeInfo();
            // The intake card's form_products flag is kept in step with the saved ask_products
            // value.
            if (card != null) {
                with(card, "form_products", res.optBoolean("ask_products"));
            }
            showNotice("Form ayarları kaydedildi.", null);
            renderFormSettings();
        });
    }

    private void searchScreen(String initial) {
        screen = "search";
        section = "";
        base(true);
        title("Ara", "Müşteri, telefon, ürün, barkod, sipariş, fatura, kargo takip no");
        LinearLayout satir = row();
        EditText q = editField("Aramak istediğinizi yazın", InputType.TYPE_CLASS_TEXT);
        q.setText(initial);
        satir.addView(q, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams tarayPar = new LinearLayout.LayoutParams(-2, dp(48));
        tarayPar.setMarginStart(dp(8));
        satir.addView(button("Barkod", false, () -> scanBarcode("search", 0)), tarayPar);
        content.addView(satir);
        gap(content, 8);
        LinearLayout sonuclar = col();
        content.addView(sonuclar);
        final Handler handler = new Handler(getMainLooper());
        // A one-element array lets the anonymous watcher replace the pending runnable, which a
        // plain captured local would not allow.
        final Runnable[] bekleyen = {null};
        q.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each edit cancels the pending search and schedules a new one 450 ms
                // later, so typing "kargo" quickly sends one request instead of five.
                if (bekleyen[0] != null) {
                    handler.removeCallbacks(bekleyen[0]);
                }
                String val = s.toString().trim();
                // The trimmed text is captured now, so the delayed search uses the text as it was
                // at this edit.
                bekleyen[0] = () -> runSearch(val, sonuclar);
                handler.postDelayed(bekleyen[0], 450);
            }
        });
        q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        q.setOnEditorActionListener((v, a, e) -> {
            if (a == EditorInfo.IME_ACTION_SEARCH) {
                // Pressing search on the keyboard searches at once instead of waiting for the
                // debounce.
                runSearch(q.getText().toString().trim(), sonuclar);
                return true;
            }
            return false;
        });
        q.requestFocus();
        q.setSelection(q.length());
        // An empty field opens the keyboard after 150 ms. A prefilled field searches right away
        // instead.
        if (initial.isEmpty()) {
            q.postDelayed(() -> {
                InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (m != null) {
                    m.showSoftInput(q, 0);
                }
            }, 150);
        } else {
            runSearch(initial, sonuclar);
        }
    }

    private void runSearch(String query, LinearLayout sonuclar) {
        // Every call takes a new number, even for queries too short to send, so a reply to an
        // earlier, longer query is dropped once the text changes.
        final int seq = ++searchSeq;
        searchQuery = query;
        sonuclar.removeAllViews();
        if (query.length() < 2) {
            sonuclar.addView(text("En az 2 harf veya rakam yazın.", 13, MUTED, false));
            return;
        }
        sonuclar.addView(text("Aranıyor…", 13, MUTED, false));
        // The API is read into a local on the UI thread, so the background task does not read the
        // field itself.
        ManagerApi api = this.api;
        JSONObject body = with(params(), "query", query);
        io.execute(() -> {
            try {
                JSONObject r = api.call("search_all", body);
                runOnUiThread(() -> {
                    // A reply is drawn only if the activity is alive, no newer search has started
                    // and the user is still on the search screen; otherwise it would overwrite
                    // newer results or another screen.
                    if (alive && seq == searchSeq && screen.equals("search")) {
                        renderSearch(r, sonuclar);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (alive && seq == searchSeq && screen.equals("search")) {
                        sonuclar.removeAllViews();
                        sonuclar.addView(text("Arama yapılamadı. Bağlantıyı kontrol edin.", 13, RED, false));
                    }
                });
            }
        });
    }

    private void renderSearch(JSONObject r, LinearLayout sonuclar) {
        sonuclar.removeAllViews();
        JSONArray gruplar = r.optJSONArray("groups");
        if (gruplar == null || gruplar.length() == 0) {
            sonuclar.addView(text("Sonuç bulunamadı.", 14, MUTED, false));
            return;
        }
        for (int gi = 0; gi < gruplar.length(); gi++) {
            JSONObject g = gruplar.optJSONObject(gi);
            final String key = g.optString("key");
            // When the server reports more matches, the group header notes that only the first 5
            // are listed.
            sonuclar.addView(text(g.optString("title") + (g.optBoolean("more") ? " · ilk 5" : ""),
                    13, TEAL, true));
            gap(sonuclar, 4);
            LinearLayout kart = col();
            kart.setBackground(bg(Color.WHITE, 14));
            pad(kart, 14, 4);
            JSONArray items = g.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (i > 0) {
                    divider(kart);
                }
                LinearLayout satir = col();
                pad(satir, 0, 8);
                LinearLayout ust = row();
                ust.addView(text(it.optString("name"), 15, INK, true),
                        new LinearLayout.LayoutParams(0, -2, 1f));
                // An amount is shown only when the field is present and not JSON null. A zero
                // amount still shows, as "0".
                if (!it.isNull("amount") && it.has("amount")) {
                    ust.addView(text(money.format(it.optDouble("amount")) + " "
                            + it.optString("currency"), 13, INK, false));
                }
                satir.addView(ust);
                String st = it.optString("subtitle");
                String dr = it.optString("status");
                if (!st.isEmpty() || !dr.isEmpty()) {
                    // The separator is added only when both parts exist: "A" and "B" give "A · B",
                    // while "" and "B" give "B".
                    satir.addView(text(st + (st.isEmpty() || dr.isEmpty() ? "" : " · ") + dr,
                            12, MUTED, false));
                }
                final int id = it.optInt("id");
                satir.setOnClickListener(v -> {
                    // Opening a result marks the detail as reached from search and always starts
                    // on its summary tab.
                    fromSearch = true;
                    detailTab = "summary";
                    detail(key, id);
                });
                kart.addView(satir);
            }
            sonuclar.addView(kart);
            gap(sonuclar, 10);
        }
    }

    /* ---------------- Hızlı işlemler ---------------- */

    private void quickAction(String action) {
        switch (action) {
            case "kargo_send_all":
                kargoReview();
                return;
            case "reminders":
                request("today_reminders", params(), this::reminders);
                return;
            case "reorder":
                // The first call only previews drafts by vendor; drafts are created by the second
                // call, which adds apply=true.
                request("today_reorder", params(), r -> {
                    JSONArray vs = r.optJSONArray("vendors");
                    StringBuilder sb = new StringBuilder();
                    if (vs != null) {
                        for (int i = 0; i < vs.length(); i++) {
                            JSONObject v = vs.optJSONObject(i);
                            sb.append("• ").append(v.optString("vendor")).append("\n");
                            JSONArray l = v.optJSONArray("lines");
                            for (int j = 0; l != null && j < l.length(); j++) {
                                JSONObject li = l.optJSONObject(j);
                                // Quantities use the Turkish format, so 2.5 shows as "2,5".
                                sb.append("    ").append(money.format(li.optDouble("quantity")))
                                        .append(" × ").append(li.optString("product")).append("\n");
                            }
                        }
                    }
                    JSONArray miss = r.optJSONArray("missing_vendor");
                    // Products without a vendor are only counted here; no draft is opened for
                    // them.
                    if (miss != null && miss.length() > 0) {
                        sb.append("\nTedarikçisi tanımlı olmayan ").append(miss.length())
                                .append(" ürün için taslak açılmaz; ürün kartına tedarikçi ekleyin.");
                    }
                    // With no vendor lines there is nothing to create, so only an information
                    // dialog is shown, with the missing-vendor note if there is one.
                    if (vs == null || vs.length() == 0) {
                        new AlertDialog.Builder(this)
                                .setTitle("Sipariş taslağı")
                                .setMessage(sb.length() > 0 ? sb.toString() : "Stoku biten ürün yok.")
                                .setPositiveButton("Tamam", null).show();
                        return;
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("Tedarikçilere sipariş taslağı")
                            .setMessage(sb.toString() + "\nTaslaklar onaylanmadan tedarikçiye gönderilmez.")
                            .setNegativeButton("Vazgeç", null)
                            .setPositiveButton("Taslakları oluştur", (d, w) -> request("today_reorder",
                                    with(params(), "apply", true), ap -> {
                                        JSONArray made = ap.optJSONArray("created");
                                        // A missing "created" list is counted as 0 drafts.
                                        showNotice((made == null ? 0 : made.length())
                                                + " satın alma taslağı hazır. Kontrol edip onaylayın.", null);
                                        openList("purchase");
                                    }))
                            .show();
                });
                return;
            default:
                // An action name not listed here gets an "update the app" message instead of being
                // ignored.
                error("Bu işlem bu sürümde yok; uygulamayı güncelleyin.");
        }
    }

}
