package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final String DEMO_LOGIN = "demo@mail.example";
    private static final String DEMO_PASSWORD = "DEMO_PASSWORD_PLACEHOLDER";
    private static final int PAIR_SCAN = 89;
    /** Altın oran. */
    private static final float PHI = 1.618034f;
    // Platform renkleri.
    private static final int INK = 0xFF17212B, TEAL = 0xFF1C4B68, MUTED = 0xFF5B6670, BG = 0xFFF5F3EE,
            LINE = 0xFFE4E0D8, SOFT = 0xFFE7EEF3, AMBER = 0xFFFFB12B;
    private static final int ORANGE = 0xFFC2410C, GREEN = 0xFF1E6B45, RED = 0xFFB42318;
    private static final int[][] TILE_TINTS = {{-1839629, -14922904}, {-202273, -4046580}, {-1903896, -14325686},
            {-1251081, -10797152}, {-265767, -7710208}, {-2231825, -15763858}};
    private static final Set<String> QUIET_PRODUCT = new HashSet<>(Arrays.asList(new String[]{"Satış fiyatı",
            "Kart genişliği", "Kart yüksekliği", "Mağaza sırası",
            "İsteğe bağlı ürün önerilerini güncelle",
            "Tamamlayıcı önerilerini güncelle", "Alternatif önerilerini güncelle",
            "Gideri yeniden faturalama", "Hizmet takibi", "Satın alma fatura kontrolü",
            "Faturalama politikası", "Favori ürün", "Karşılaştırma fiyatı",
            "Asgari sipariş miktarı", "Teslimat süresi (gün)"}));
    private static final Set<String> REMOVABLE = new HashSet<>(Arrays.asList(new String[]{"sales", "purchase",
            "invoices", "stock", "contacts", "products", "tasks", "project_tasks", "crm"}));

    private int insetTop, insetLeft, insetRight, insetBottom; // pencere kenar boşlukları

    private SessionStore sessions;
    private ManagerApi api;
    private LinearLayout root, content, nav;
    private LinearLayout navDock;
    private LinearLayout actionBar;
    private LinearLayout feedGroup;
    private boolean navKeyboardVisible;
    private boolean lockEnabling;
    private AppLock appLock;
    private volatile boolean rememberSession = true;
    private int navLabelLines = 1;
    private final ArrayList<TextView> navLabels = new ArrayList<>();
    private View notice;
    private TextView feedback;
    private ProgressBar progress;
    private ScrollView scroll;
    private JSONObject formSettings;
    private String presetPartnerName = "";
    private boolean intakeReturn, fromSearch;
    private JSONObject intake;
    private int searchSeq;
    private int irOffset;
    private String irFrom = "", irTo = "", irSource = "all", searchQuery = "";
    private boolean listHasTabs = false;
    private JSONObject updateInfo;
    private long updateChecked;

    private int presetPartner;
    /** Görselden okunmuş kargo ön taslağı. */
    private JSONObject presetKargo;
    private Uri kargoImage;
    private Uri cameraPhoto;
    private int ekipMemberId;
    private JSONObject pendingDocument;
    private String pendingPair;
    private JSONObject stockDraft;
    private int scanCompany, scanRecord;
    private String scanMode = "";
    private TextView selectionFeedback;
    private ProgressBar selectionProgress;
    private Dialog selectionWindow;
    private final ArrayList<View> controls = new ArrayList<>();
    /**
     * Keyed by identity, so each view is matched by reference, not by equals.
     */
    private final java.util.IdentityHashMap<View, Boolean> enabledBeforeRequest = new java.util.IdentityHashMap<>();

    // Ekran durumu.
    private String origin = "", domain = "", defaultOrigin = "", screen = "home", section = "", query = "",
            sort = "recent", filter = "all", detailTab = "summary";
    private int company = 0, offset = 0, detailId;
    private int teamOffset = 0, ecoWebsite = 0, ecoOffset = 0, webParentId = 0;
    private String ecoKind = "all", ecoQuery = "";
    private boolean ecoDetail = false;
    private String partnerKind = "all", partnerSourceTab = "summary", pendingCsv = "";
    private int partnerParent = 0, partnerPage = 0, ledgerPartner = 0, ledgerOffset = 0;
    private boolean ledgerDetail = false;
    private String reportPeriod = "month", reportFrom = "", reportTo = "", analysisKey = "", analysisTitle = "",
            teamQuery = "";
    private JSONObject overview, record;
    private Draft draft, photoDraft;
    private ArrayList<Uri> pendingImages;
    private volatile long sessionExpires;
    private boolean busy, alive = true;
    private int generation;
    /**
     * A single thread, so background tasks run one after another in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
    static final class Draft {
        String key;
        String workflow = "", invoiceKind = "out_invoice", name = "", partnerName = "",
                projectName = "", requestKey = UUID.randomUUID().toString();
        int editId, partnerId, projectId, photoId;
        JSONArray lines = new JSONArray();
        JSONObject initial, cardMeta, labels, submitted, values;
        Draft parent;
        String cardTab = "basic";
        boolean photoOnly, pictureChanged, originalChanged;
        String picture = "", originalPicture = "", maskOriginal = "", photoSource = "", galleryStamp = "",
                returnOption = "";
        Draft(String key) { this.key = key; }
    }
    private String intakeText = "";

    /**
     * Carries screen and session state across a configuration change. Fields not copied here, such
     * as pending images, preset kargo and the kargo image, start over in the new instance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Retained retained = new Retained();
        retained.scanMode = scanMode;
        retained.scanCompany = scanCompany;
        retained.scanRecord = scanRecord;
        retained.stockDraft = stockDraft;
        retained.api = api;
        retained.origin = origin;
        retained.screen = screen;
        retained.section = section;
        retained.query = query;
        retained.sort = sort;
        retained.filter = filter;
        retained.detailTab = detailTab;
        retained.company = company;
        retained.offset = offset;
        retained.id = detailId;
        retained.overview = overview;
        retained.record = record;
        retained.draft = draft;
        retained.teamQuery = teamQuery;
        retained.teamOffset = teamOffset;
        retained.photoDraft = photoDraft;
        retained.cameraPhoto = cameraPhoto;
        retained.sessionExpires = sessionExpires;
        retained.reportPeriod = reportPeriod;
        retained.reportFrom = reportFrom;
        retained.reportTo = reportTo;
        retained.analysisKey = analysisKey;
        retained.analysisTitle = analysisTitle;
        retained.ledgerPartner = ledgerPartner;
        retained.ledgerOffset = ledgerOffset;
        retained.ledgerDetail = ledgerDetail;
        retained.ecoWebsite = ecoWebsite;
        retained.ecoOffset = ecoOffset;
        retained.ecoKind = ecoKind;
        retained.ecoQuery = ecoQuery;
        retained.ecoDetail = ecoDetail;
        retained.webParentId = webParentId;
        retained.partnerKind = partnerKind;
        retained.partnerParent = partnerParent;
        retained.partnerSourceTab = partnerSourceTab;
        retained.partnerPage = partnerPage;
        retained.pendingCsv = pendingCsv;
        retained.pendingDocument = pendingDocument;
        return retained;
    }

    private String pendingShare;

    /** Paylaşılan metin. */
    private String sharedText(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return null;
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text == null) return null;
        String value = text.toString().trim();
        if (value.isEmpty()) return null;
        // Blank text returns null. Longer text is cut to 4000 characters.
        return value.length() > 4000 ? value.substring(0, 4000) : value;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The order matters: update status first, then pairing links, then images, then plain
        // text. An image share with a text extra is therefore handled as images only.
        if ("com.dorderia.manager.UPDATE_STATUS".equals(intent.getAction())) {
            String status = AppUpdater.handle(this, intent);
            if (status != null) error(status);
            return;
        }
        String pairing = pairLink(intent);
        if (pairing != null) {
            // A pairing link that arrives while busy is dropped, not queued.
            if (!busy) pairScanned(pairing);
            return;
        }
        ArrayList<Uri> images = sharedImages(intent);
        if (images != null) {
            // Images are held in `pendingImages` until a session and overview exist and nothing is
            // running. A later share replaces an earlier held one.
            if (api == null || overview == null || busy) pendingImages = images;
            else runImages(images);
            return;
        }
        String fragment = sharedText(intent);
        if (fragment == null) return;
        // Text is held the same way in `pendingShare`; only the latest fragment is kept.
        if (api == null || overview == null || busy) pendingShare = fragment;
        else shareChooser(fragment);
    }

    /** Paylaşılan görseller. */
    private ArrayList<Uri> sharedImages(Intent intent) {
        if (intent == null || intent.getType() == null
                || !intent.getType().startsWith("image/")) return null;
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        }
        return uris.isEmpty() ? null : uris;
    }

    private void runImages(List<Uri> uris) {
        // One image goes to the single OCR path, and two or more go to the bulk path.
        if (uris.size() == 1) ocrImage(uris.get(0));
        else aiBulk(uris);
    }

    /** Bağlantı hatasında bir kez yeniden dener; ret ve oturum sonu olduğu gibi iletilir. */
    private static JSONObject kargoImageCall(ManagerApi api, String action, JSONObject params)
            throws Exception {
        // Tries the call at most twice. Rejection and session expiry are caught first and
        // rethrown, so they are never retried; only an IOException leads to the second attempt
        // after 1.5 s. A failure on the second attempt propagates.
        try {
            return api.call(action, params);
        } catch (ManagerApi.Rejected | ManagerApi.Expired error) {
            throw error;
        } catch (java.io.IOException error) {
            Thread.sleep(1500);
            return api.call(action, params);
        }
    }

    /**
     * Kargo yakalama: görsel önce yapay zekâ ile okunur; olmazsa gelen
     * metne düşülür.
     */
    private void kargoChosen(String text, Uri image) {
        if (image == null) { kargoFromText(text); return; }
        if (sectionInfo("kargo") == null || !canCreate("kargo")) {
            error("Bu hesapta kargo oluşturma yetkisi yok.");
            return;
        }
        if (busy) return;
        setBusy(true); error("Görsel yapay zekâ ile okunuyor…");
        // The api, generation and params are captured on the UI thread before the background task
        // starts; the worker only uses these copies.
        ManagerApi current = api; int requestGeneration = generation; JSONObject params = params();
        io.execute(() -> {
            JSONObject result = null;
            try {
                // Reading the image and the server call both run on the io thread. Any exception
                // here leaves `result` null, which sends the UI side to the text fallback.
                params.put("image", KargoImage.read(getContentResolver(), image));
                result = kargoImageCall(current, "kargo_image", params);
            } catch (Exception error) {
                Log.w("MgrKargo", "görsel okuma yedek yola düştü: "
                        + error.getClass().getSimpleName() + " " + error.getMessage());
            }
            final JSONObject shared = result;
            runOnUiThread(() -> {
                // A result is dropped if the activity is gone or `generation` has moved on since
                // the request started, so a late reply cannot open a form over a newer screen.
                if (!alive || requestGeneration != generation) return;
                setBusy(false); feedback.setVisibility(View.GONE);
                // The fallback needs text. An image shared without text ends with an error message
                // instead.
                if (shared == null) {
                    if (text.isEmpty()) {
                        error("Görsel okunamadı. Mesajı metin olarak yapıştırmayı deneyin.");
                        return;
                    }
                    kargoFromText(text);
                    return;
                }
                JSONObject values = shared.optJSONObject("values");
                Log.i("MgrKargo", "görsel okundu, alanlar: "
                        + (values == null ? "-" : values.names()) + " eksik: "
                        + shared.optJSONArray("missing"));
                presetKargo = shared; openCardForm("kargo", 0, null, "");
            });
        });
    }

    /** Toplu kargo: her görsel yapay zekâ ile okunup taslak kargo olur; ilk görsel okunamazsa OCR yoluna düşülür. */
    private void aiBulk(List<Uri> uris) {
        if (busy) return;
        if (sectionInfo("kargo") == null || !canCreate("kargo")) { error("Bu hesapta kargo oluşturma yetkisi yok."); return; }
        // A batch holds at most 30 images. `ocrBulk` repeats the permission and size checks
        // because it can also be entered on its own.
        if (uris.size() > 30) { error("Tek seferde en çok 30 görsel seçin."); return; }
        setBusy(true);
        ManagerApi current = api; int requestGeneration = generation; int total = uris.size();
        io.execute(() -> {
            JSONArray drafts = new JSONArray(); boolean fallback = false;
            for (int index = 0; index < total; index++) {
                int position = index;
                runOnUiThread(() -> { if (alive) error("Görseller yapay zekâ ile okunuyor: " + (position + 1) + " / " + total); });
                try {
                    JSONObject params = params();
                    params.put("image", KargoImage.read(getContentResolver(), uris.get(index)));
                    drafts.put(current.call("kargo_image_draft", params));
                } catch (ManagerApi.Rejected error) {
                    // Only the first image can switch the whole batch to the ML Kit path, and only
                    // when the rejection message mentions "yapay zekâ". A rejection on any later
                    // image becomes a failed entry, and the loop goes on.
                    if (index == 0 && String.valueOf(error.getMessage()).contains("yapay zekâ")) { fallback = true; break; }
                    try { drafts.put(new JSONObject().put("ok", false).put("error", error.getMessage())); }
                    catch (JSONException ignored) { }
                } catch (Exception error) {
                    // Any other failure on the first image also falls back. On later images it is
                    // recorded with a fixed message, so `drafts` keeps one entry per image, in
                    // image order.
                    if (index == 0) { fallback = true; break; }
                    try { drafts.put(new JSONObject().put("ok", false).put("error", "Görsel okunamadı ya da bağlantı kesildi.")); }
                    catch (JSONException ignored) { }
                }
            }
            final boolean shouldFallback = fallback; final JSONArray results = drafts;
            runOnUiThread(() -> {
                if (!alive || requestGeneration != generation) return;
                // Busy is cleared before `ocrBulk`, because `ocrBulk` returns at once while busy
                // is set.
                setBusy(false); feedback.setVisibility(View.GONE);
                if (shouldFallback) {
                    ocrBulk(uris);
                    return;
                }
                try { bulkResult(new JSONObject().put("results", results)); }
                catch (Exception ignored) { error("Sonuç gösterilemedi."); }
            });
        });
    }

    /** Yedek yol: her görsel ML Kit ile okunur, sonra tek seferde işlenir. */
    private void ocrBulk(List<Uri> uris) {
        if (busy) return;
        if (sectionInfo("kargo") == null || !canCreate("kargo")) {
            error("Bu hesapta kargo oluşturma yetkisi yok.");
            return;
        }
        if (uris.size() > 30) {
            error("Tek seferde en çok 30 görsel seçin.");
            return;
        }
        setBusy(true);
        ocrNext(uris, 0, new JSONArray());
    }

    /**
     * Images are read one at a time by recursing from the success or failure callbacks. Each image
     * adds exactly one entry (an empty string on failure), so entry n of `texts` always belongs to
     * image n.
     */
    private void ocrNext(List<Uri> uris, int index, JSONArray collected) {
        // Stops the chain once the activity is gone. Busy is not cleared on this path.
        if (!alive) return;
        if (index >= uris.size()) {
            setBusy(false);
            request("kargo_bulk", with(params(), "texts", collected), this::bulkResult);
            return;
        }
        error("Görseller okunuyor: " + (index + 1) + " / " + uris.size());
        try {
            InputImage image = InputImage.fromFilePath(this, uris.get(index));
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                    .addOnSuccessListener(text -> {
                        String raw = ocrLines(text).trim();
                        // Each text is capped at 4000 characters. A 5000-character read keeps its
                        // first 4000.
                        collected.put(raw.length() > 4000 ? raw.substring(0, 4000) : raw);
                        ocrNext(uris, index + 1, collected);
                    }).addOnFailureListener(error -> {
                        collected.put("");
                        ocrNext(uris, index + 1, collected);
                    });
        } catch (java.io.IOException | RuntimeException error) {
            collected.put("");
            ocrNext(uris, index + 1, collected);
        }
    }

    private void bulkResult(JSONObject response) {
        JSONArray results = response.optJSONArray("results");
        int ok = 0, newPartners = 0, needsData = 0;
        StringBuilder detail = new StringBuilder();
        // A failed entry is numbered by its position, which matches the image order because every
        // image adds one entry. Example: 3 ok, 1 new partner, 2 with missing fields gives "3
        // taslak kargo açıldı, 1 yeni müşteri kartı. 2 kargoda eksik bilgi var."
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i);
            if (item.optBoolean("ok")) {
                ok++;
                if (item.optBoolean("new_partner")) newPartners++;
                JSONArray missing = item.optJSONArray("missing");
                // An ok entry counts as incomplete only when `missing` is present and non-empty;
                // its field names are joined with commas.
                boolean incomplete = missing != null && missing.length() > 0;
                if (incomplete) needsData++;
                StringBuilder fields = new StringBuilder();
                for (int j = 0; incomplete && j < missing.length(); j++)
                    fields.append(j > 0 ? ", " : "").append(missing.optString(j));
                detail.append(incomplete ? "• " : "✓ ").append(item.optString("name"))
                        .append(" · ").append(item.optString("recipient").isEmpty()
                                ? "alıcı okunamadı" : item.optString("recipient"))
                        .append(incomplete ? "  (eksik: " + fields + ")" : "");
            } else {
                detail.append("✕ ").append(i + 1).append(". görsel: ").append(item.optString("error"));
            }
            detail.append('\n');
        }
        String summary = ok + " taslak kargo açıldı"
                + (newPartners > 0 ? ", " + newPartners + " yeni müşteri kartı" : "")
                + (needsData > 0 ? ". " + needsData + " kargoda eksik bilgi var" : "") + ".";
        feedback.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
                .setTitle("Toplu kargo")
                .setMessage(summary + "\n\n" + detail.toString().trim()
                        + "\n\nHiçbiri DHL'e gönderilmedi; kontrol edip gönderin.")
                .setNegativeButton("Kapat", null)
                .setPositiveButton("Gönderilecekleri aç", (dialog, which) -> openReport("kargo"))
                .show();
    }

    /** Birden çok ekran görüntüsü seçilebilir. */
    private void pickKargoImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            // Request code 92 marks this pick when the result comes back. Multiple selection is
            // allowed.
            startActivityForResult(Intent.createChooser(intent, "Ekran görüntüsü seçin"), 92);
        } catch (ActivityNotFoundException error) {
            error("Görsel seçilemiyor.");
        }
    }

}
