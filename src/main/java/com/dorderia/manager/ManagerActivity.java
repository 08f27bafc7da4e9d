package com.dorderia.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import javax.net.ssl.SSLException;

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
    private static final int[][] TILE_TINTS = {{0xFFE3EDF3, TEAL}, {0xFFFCE9DF, ORANGE}, {0xFFE2F2E8, 0xFF25684A},
            {0xFFECE8F7, 0xFF5B3FA0}, {0xFFFBF1D9, 0xFF8A5A00}, {0xFFDDF1EF, 0xFF0F766E}};
    private static final Set<String> QUIET_PRODUCT = new HashSet<>(Arrays.asList("Satış fiyatı",
            "Kart genişliği", "Kart yüksekliği", "Mağaza sırası",
            "İsteğe bağlı ürün önerilerini güncelle",
            "Tamamlayıcı önerilerini güncelle", "Alternatif önerilerini güncelle",
            "Gideri yeniden faturalama", "Hizmet takibi", "Satın alma fatura kontrolü",
            "Faturalama politikası", "Favori ürün", "Karşılaştırma fiyatı",
            "Asgari sipariş miktarı", "Teslimat süresi (gün)"));
    private static final Set<String> REMOVABLE = new HashSet<>(Arrays.asList("sales", "purchase",
            "invoices", "stock", "contacts", "products", "tasks", "project_tasks", "crm"));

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
    private final IdentityHashMap<View, Boolean> enabledBeforeRequest = new IdentityHashMap<>();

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
            if (api != null && overview != null && busy) whenIdle(this::offerHeldShare, 25);
            return;
        }
        String fragment = sharedText(intent);
        if (fragment == null) return;
        // Text is held the same way in `pendingShare`; only the latest fragment is kept.
        if (api == null || overview == null || busy) pendingShare = fragment;
        else shareChooser(fragment);
        // Signed in and only busy: the held share is offered once the running request has ended.
        if (api != null && overview != null && busy) whenIdle(this::offerHeldShare, 25);
    }

    /** Offers a share held while a request ran; images take precedence, as in signedIn(). */
    private void offerHeldShare() {
        ArrayList<Uri> images = pendingImages; String url = pendingShare;
        pendingImages = null; pendingShare = null;
        if (images != null) runImages(images); else if (url != null) shareChooser(url);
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
            TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            recognizer.process(image)
                    .addOnSuccessListener(text -> {
                        recognizer.close();
                        String raw = ocrLines(text).trim();
                        // Each text is capped at 4000 characters. A 5000-character read keeps its
                        // first 4000.
                        collected.put(raw.length() > 4000 ? raw.substring(0, 4000) : raw);
                        ocrNext(uris, index + 1, collected);
                    }).addOnFailureListener(error -> {
                        recognizer.close();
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

    // Shared-photo OCR chain.
    private void ocrImage(Uri uri){
        // Re-entry is refused while any request runs, so a second share or pick during OCR is
        // dropped, not queued.
        if(busy)return;
        setBusy(true);
        try{
            InputImage input=InputImage.fromFilePath(this,uri);
            TextRecognizer recognizer=TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            recognizer.process(input)
                    .addOnSuccessListener(result->{
                        recognizer.close();
                        // Busy is cleared before the alive check so the flag never stays set after
                        // the activity has gone.
                        setBusy(false);
                        if(!alive)return;
                        String text=ocrLines(result).trim();
                        // With no readable text, a user allowed to create kargo still gets the
                        // form with the image attached and empty text; others get an error.
                        if(text.isEmpty()){
                            if(sectionInfo("kargo")!=null&&canCreate("kargo"))kargoChosen("",uri);
                            else error("Görselde okunabilir yazı bulunamadı.");
                            return;
                        }
                        kargoImage=uri;
                        // The 4000-character cut matches the LengthFilter on the paste dialog, so
                        // both entry paths hand over at most the same amount of text.
                        shareChooser(text.length()>4000?text.substring(0,4000):text);
                    })
                    .addOnFailureListener(failure->{
                        recognizer.close();
                        setBusy(false);
                        if(!alive)return;
                        // The failure path uses the same kargo fallback as the empty-text case.
                        if(sectionInfo("kargo")!=null&&canCreate("kargo"))kargoChosen("",uri);
                        else error("Görsel okunamadı.");
                    });
        }catch(IOException|RuntimeException exception){
            setBusy(false);
            if(sectionInfo("kargo")!=null&&canCreate("kargo"))kargoChosen("",uri);
            else error("Görsel açılamadı.");
        }
    }

    // Reading order: rows of 24 px, then left to right within a row.
    private String ocrLines(Text result){
        List<Text.Line> lines=new ArrayList<>();
        for(Text.TextBlock block:result.getTextBlocks())lines.addAll(block.getLines());
        // Lines are grouped by their vertical center in 24 px bands. For example, centers 30 and
        // 46 both fall in band 1 and are ordered by left edge, while 48 starts band 2. A line
        // without a bounding box sorts as band 0, left 0, ahead of everything.
        Collections.sort(lines,(a,b)->{
            Rect first=a.getBoundingBox(),second=b.getBoundingBox();
            int top=first==null?0:first.centerY()/24,other=second==null?0:second.centerY()/24;
            return top!=other?Integer.compare(top,other):
                    Integer.compare(first==null?0:first.left,second==null?0:second.left);
        });
        StringBuilder builder=new StringBuilder();
        for(Text.Line line:lines)builder.append(line.getText()).append('\n');
        return builder.toString();
    }

    // Parses a pasted shipment message into a prefilled kargo form.
    private void kargoFromText(String text){
        // Permission is checked before the server parse, so no kargo_parse request is sent for an
        // account that cannot use its result.
        if(sectionInfo("kargo")==null||!canCreate("kargo")){
            error("Bu hesapta kargo oluşturma yetkisi yok.");return;
        }
        // The parsed fields are stored in presetKargo before the form opens, so the form can
        // prefill from them.
        request("kargo_parse",with(params(),"text",text),response->{presetKargo=response;openCardForm("kargo",0,null,"");});
    }

    private void kargoMessageDialog(){
        LinearLayout box=col();pad(box,20,8);
        box.addView(text("Müşterinin Messenger, WhatsApp veya SMS mesajını yapıştırın. Ad, telefon, adres, il/ilçe ve kapıda ödeme okunur; kontrol edip kaydedersiniz.",13,MUTED,false));
        gap(box,8);
        EditText input=new EditText(this);input.setMinLines(5);input.setGravity(Gravity.TOP|Gravity.START);
        input.setTextSize(15);input.setHint("Ayşe Yılmaz\n0532 123 45 67\nModa Cad. No:12 Kadıköy/İstanbul\nKapıda ödeme 450 TL");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        box.addView(input,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        new AlertDialog.Builder(this).setTitle("Mesajdan kargo").setView(box).setNegativeButton("Vazgeç",null)
                .setNeutralButton("Görselden oku",(a,b)->pickKargoImage())
                .setPositiveButton("Kargoyu hazırla",(a,b)->{
                    // The dialog has already closed when this runs, so empty input only shows an
                    // error and the user must reopen the dialog.
                    String value=input.getText().toString().trim();if(value.isEmpty()){error("Mesajı yapıştırın.");return;}kargoFromText(value);})
                .show();
    }

    @Override public void onCreate(Bundle saved) {
        // The pair link, shared text and shared images are read from the launching intent before
        // configuration loads, so they are still held if setup stops early.
        super.onCreate(saved); appLock=new AppLock(this); pendingPair=pairLink(getIntent()); pendingShare=sharedText(getIntent()); pendingImages=sharedImages(getIntent()); getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(Color.WHITE);
        // FLAG_SECURE keeps screenshots and recent-apps previews from showing business data.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        sessions=SessionStore.get(this);
        rememberSession=getSharedPreferences("manager-preferences",MODE_PRIVATE).getBoolean("rememberSession",true);
        // With two fixed fraction digits in the Turkish locale, 1234.5 formats as "1.234,50".
        money.setMaximumFractionDigits(2); money.setMinimumFractionDigits(2);
        try (InputStream input=getAssets().open("deployment.properties")) {
            Properties properties=new Properties(); properties.load(input);
            domain=properties.getProperty("managerDomain");
            defaultOrigin=OriginPolicy.origin(properties.getProperty("managerOrigin"),domain);
        } catch (Exception e) { new AlertDialog.Builder(this).setMessage("Uygulama bağlantı ayarları eksik.").setPositiveButton("Kapat",(x,y)->finish()).show(); return; }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::back);
        CameraPhotoProvider.prune(this);
        Retained retained=(Retained)getLastNonConfigurationInstance();
        // Scan and camera state is taken over on every configuration change, even when the session
        // itself is not.
        if(retained!=null){scanMode=retained.scanMode;scanCompany=retained.scanCompany;scanRecord=retained.scanRecord;stockDraft=retained.stockDraft;cameraPhoto=retained.cameraPhoto;photoDraft=retained.photoDraft;sessionExpires=retained.sessionExpires;}
        else if(saved!=null){String pending=saved.getString("cameraPhoto");if(pending!=null)CameraPhotoProvider.discard(this,Uri.parse(pending));}
        // A full screen restore needs both the API client and the overview. Otherwise the session
        // is resumed from scratch.
        if(retained!=null&&retained.api!=null&&retained.overview!=null){
            api=retained.api;origin=retained.origin;screen=retained.screen;section=retained.section;query=retained.query;
            sort=retained.sort;filter=retained.filter;detailTab=retained.detailTab;company=retained.company;
            offset=retained.offset;detailId=retained.id;
            overview=retained.overview;record=retained.record;draft=retained.draft;teamQuery=retained.teamQuery;
            teamOffset=retained.teamOffset;reportPeriod=retained.reportPeriod;reportFrom=retained.reportFrom;
            reportTo=retained.reportTo;analysisKey=retained.analysisKey;analysisTitle=retained.analysisTitle;
            ledgerPartner=retained.ledgerPartner;ledgerOffset=retained.ledgerOffset;ledgerDetail=retained.ledgerDetail;
            ecoWebsite=retained.ecoWebsite;ecoOffset=retained.ecoOffset;ecoKind=retained.ecoKind;ecoQuery=retained.ecoQuery;
            ecoDetail=retained.ecoDetail;webParentId=retained.webParentId;
            partnerKind=retained.partnerKind;partnerParent=retained.partnerParent;partnerSourceTab=retained.partnerSourceTab;
            partnerPage=retained.partnerPage;
            pendingCsv=retained.pendingCsv;pendingDocument=retained.pendingDocument;
            restoreScreen();return;
        }
        resumeSession();
    }

    private void restoreScreen(){
        if(screen.equals("channels")){channels();return;}
        if(screen.equals("stockhub")){stockHub();return;}
        if(screen.equals("people")){cariHub();return;}
        if(screen.equals("commerce")){ecommerce(ecoOffset);return;}
        if(screen.equals("ledger")){ledger(ledgerOffset);return;}
        if(screen.equals("reports")){reports();return;}
        if(screen.equals("draft")&&draft!=null){draftForm();return;}
        if(screen.equals("account")){account();return;}
        if(screen.equals("work")){work();return;}
        // A detail screen without a record falls through to home, not to the list.
        if(screen.equals("detail")){
            JSONObject current=record;
            if(current!=null){renderDetail(section,detailId,current);return;}
        }
        if(screen.equals("list")){base(true);list(section,query,offset);return;}
        if(screen.equals("team")){base(true);team(teamQuery,teamOffset);return;}
        home();
    }

    private int dp(float value){
        // Rounds to whole pixels. For example, 6 dp at density 2.625 is 15.75, which becomes 16
        // px.
        return Math.round(value*getResources().getDisplayMetrics().density);
    }

    private GradientDrawable bg(int color,int radius){
        GradientDrawable shape=new GradientDrawable();
        shape.setColor(color);shape.setCornerRadius(dp(radius));
        return shape;
    }

    private LinearLayout col(){
        LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row(){
        LinearLayout layout=new LinearLayout(this);layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private void pad(View view,int horizontal,int vertical){
        view.setPadding(dp(horizontal),dp(vertical),dp(horizontal),dp(vertical));
    }

    private void gap(LinearLayout layout,int height){
        layout.addView(new View(this),new LinearLayout.LayoutParams(1,dp(height)));
    }

    private TextView text(String value,int size,int color,boolean bold){
        TextView view=new TextView(this);
        view.setText(value);view.setTextSize(size);view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        view.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));
        view.setLineSpacing(dp(1f),1f);
        return view;
    }

    private int sectionColor(){
        return sectionColorFor(section);
    }

    private int sectionColorFor(String name){
        // The name is ignored, so every section gets the same color.
        return TEAL;
    }

    private String appVersion(){
        String version="";
        // Any failure, including a missing versionName, leaves the version as an empty string.
        try{version=getPackageManager().getPackageInfo(getPackageName(),0).versionName.replace("-native-preview","");}catch(Exception e){}
        return version;
    }

    private TextView headingText(String value,int size){
        // Sizes of 20 and above are capped at 22.652475, which rounds to 23. For example, 28
        // becomes 23 while 18 stays 18.
        TextView view=text(value,size>=20?Math.round(22.652475f):size,sectionColor(),true);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)view.setAccessibilityHeading(true);
        return view;
    }

    // Controls are disabled while a request is running; clicks are ignored then as well.
    private void clickable(View view,Runnable action){
        view.setFocusable(true);
        // Enabled state and alpha reflect busy only when the control is created. The listener
        // checks busy again at click time.
        view.setEnabled(!busy);
        view.setAlpha(busy?0.55f:1f);
        view.setOnClickListener(v->{if(!busy)action.run();});
        controls.add(view);
    }

    // Blends a color toward white by the given amount.
    private int pale(int color,float amount){
        // Each channel becomes c·(1−a)+255·a. For example, channel 28 at amount 0.84 becomes
        // 4.48+214.2, which rounds to 219. Amount 0 keeps the color and 1 gives white.
        float keep=1f-amount,white=amount*255f;
        return Color.rgb(Math.round(Color.red(color)*keep+white),Math.round(Color.green(color)*keep+white),
                Math.round(Color.blue(color)*keep+white));
    }

    private void buttonTone(TextView view,boolean primary,int color){
        view.setTextColor(primary?color:INK);
        GradientDrawable shape=bg(primary?pale(color,0.84f):Color.rgb(245,247,250),7);
        shape.setStroke(dp(1f),primary?pale(color,0.62f):LINE);
        InsetDrawable content=new InsetDrawable(shape,dp(2f),dp(6f),dp(2f),dp(6f));
        // The mask uses the same insets and radius as the content, so the ripple stays inside the
        // visible button shape.
        InsetDrawable mask=new InsetDrawable(bg(Color.WHITE,7),dp(2f),dp(6f),dp(2f),dp(6f));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(pale(color,0.72f)),content,mask));
    }

    private TextView button(String label,boolean primary,Runnable action){
        TextView view=text(label,14,INK,true);
        view.setGravity(Gravity.CENTER);view.setIncludeFontPadding(false);view.setMinHeight(dp(48f));
        buttonTone(view,primary,sectionColor());
        pad(view,8,4);
        clickable(view,action);
        return view;
    }

    private TextView quiet(String label,Runnable action){
        TextView view=button(label,false,action);
        // Color 0 is fully transparent. Replacing the background also drops the ripple and the
        // border set by buttonTone.
        view.setBackground(bg(Color.TRANSPARENT,10));
        return view;
    }

    private LinearLayout card(LinearLayout parent){
        LinearLayout box=col();pad(box,10,6);
        GradientDrawable shape=bg(Color.WHITE,12);shape.setStroke(dp(1f),LINE);
        box.setBackground(shape);
        parent.addView(box,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Every card is followed by a 4 dp spacer in the parent.
        gap(parent,4);
        return box;
    }

    private void divider(LinearLayout parent){
        View line=new View(this);line.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,dp(1f));
        params.topMargin=dp(3f);params.bottomMargin=dp(3f);
        parent.addView(line,params);
    }

  private void base(boolean primary) {
    // Views are rebuilt from scratch, so references to the previous screen's controls are dropped.
    controls.clear(); enabledBeforeRequest.clear();
    root = col(); root.setBackgroundColor(BG); nav = null; navDock = null; navLabels.clear(); navLabelLines = 1;
    navKeyboardVisible = false; insetTop = insetBottom = insetLeft = insetRight = 0;
    root.setOnApplyWindowInsetsListener((v, ins) -> {
      // Only the root's own insets are tracked.
      if (v != root) return ins;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Including the IME type means the bottom inset grows to the keyboard height on API 30 and
        // later.
        Insets i = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        insetLeft = i.left; insetTop = i.top; insetRight = i.right; insetBottom = i.bottom;
        navKeyboardVisible = ins.isVisible(WindowInsets.Type.ime());
      } else {
        // Keyboard visibility is not available here; the global layout listener below sets it
        // instead.
        insetLeft = ins.getSystemWindowInsetLeft(); insetTop = ins.getSystemWindowInsetTop(); insetRight = ins.getSystemWindowInsetRight();
        insetBottom = ins.getSystemWindowInsetBottom();
      }
      applyNavigationInsets();
      return ins;
    });
    setContentView(root); root.requestApplyInsets();
    // Captures the root built by this call, so a layout listener left over from an earlier rebuild
    // takes itself off the window's observer once root has been replaced.
    LinearLayout rootAt = root;
    // Older platforms: detect the soft keyboard from the visible display frame
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { @Override public void onGlobalLayout() {
      if (rootAt != root) { getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this); return; }
      // Only primary screens have a dock to hide, so other screens skip keyboard tracking.
      if (navDock == null) return;
      Rect r = new Rect(); rootAt.getWindowVisibleDisplayFrame(r);
      View w = rootAt.getRootView(); int[] loc = new int[2]; w.getLocationOnScreen(loc);
      // Keyboard height is the gap between the window's bottom on screen and the bottom of the
      // visible frame. It counts as open only above max(120dp, a fifth of the height); for
      // example, a 2000px window at density 3 gives max(360, 400) = 400px.
      int kb = Math.max(0, loc[1] + w.getHeight() - r.bottom), threshold = Math.max(dp(120), w.getHeight() / 5);
      boolean open = kb > threshold;
      if (open != navKeyboardVisible) { navKeyboardVisible = open; applyNavigationInsets(); }
    }});

    LinearLayout top = row(); pad(top, 10, 2);
    if (primary && (screen.equals("list") || screen.equals("detail") || screen.equals("draft")
        || screen.equals("team") || screen.equals("ledger") || screen.equals("commerce")
        || screen.equals("intake") || screen.equals("intake_report") || screen.equals("form_settings"))) {
      TextView back = quiet("‹", this::back); back.setTextSize(28);
      back.setContentDescription("Geri dön");
      top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
    } else {
      ImageView app = new ImageView(this); app.setImageResource(R.drawable.ic_manager);
      top.addView(app, new LinearLayout.LayoutParams(dp(26), dp(26)));
    }
    LinearLayout headings = col(); pad(headings, 10, 0);
    // The company name is shown only on primary screens once the overview has loaded.
    String title = primary && overview != null ? overview.optString("company") : "DORDERIA Yönetim · " + appVersion();
    TextView company = text(title, 16, INK, true);
    company.setMaxLines(1); company.setEllipsize(TextUtils.TruncateAt.END); headings.addView(company);
    TextView tag = text(primary && overview != null ? "DORDERIA Yönetim" : "İşletme hesabı", 11, MUTED, false);
    tag.setMaxLines(1); tag.setEllipsize(TextUtils.TruncateAt.END); headings.addView(tag);
    top.addView(headings, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    if (primary) {
      TextView refresh = quiet("↻", this::refresh); refresh.setTextSize(22);
      refresh.setContentDescription("Güncel verileri getir");
      top.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
      if (overview != null) {
        TextView more = quiet("☰", this::moreMenu); more.setTextSize(22);
        more.setContentDescription("Menü: tüm bölümler, raporlar, hesap ve ayarlar");
        top.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
      }
    }
    root.addView(top);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true);
    // Restoring from busy keeps the indicator during a rebuild mid-request. INVISIBLE rather than
    // GONE keeps its 2dp so content does not shift.
    progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
    feedback = text("", 13, INK, false); pad(feedback, 12, 8);
    feedback.setBackground(bg(Color.rgb(255, 242, 216), 0)); feedback.setVisibility(View.GONE);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(feedback);

    scroll = new ScrollView(this); scroll.setFillViewport(true);
    content = col(); pad(content, 12, 6); scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    actionBar = col(); pad(actionBar, 12, 6); actionBar.setBackgroundColor(Color.WHITE);
    actionBar.setVisibility(View.GONE); root.addView(actionBar);

    if (primary) {
      navDock = col(); navDock.setBackgroundColor(Color.WHITE);
      View navLine = new View(this); navLine.setBackgroundColor(LINE);
      navDock.addView(navLine, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
      nav = row(); nav.setGravity(Gravity.CENTER); nav.setBaselineAligned(false); pad(nav, 8, 4);
      nav.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
        if (v == nav) alignNavigationLabels();
      });
      nav.setAccessibilityDelegate(new View.AccessibilityDelegate() {
        @Override public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
          super.onInitializeAccessibilityNodeInfo(v, info);
          int tabs = 4 + (overview != null && overview.optInt("business_reports") > 0 ? 1 : 0);
          info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(1, tabs, false,
              AccessibilityNodeInfo.CollectionInfo.SELECTION_MODE_SINGLE));
        }
      });
      tab("home", "Bugün", 5, this::home);
      if (hasSalesHub()) tab("channels", "Satış", 6, this::channels);
      quickTab();
      if (hasStockHub()) tab("stockhub", "Stok", 7, this::stockHub);
      tab("people", "Cari", 8, this::cariHub);
      navDock.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      // The insets listener may have run before the dock existed, so the insets are applied again
      // and re-requested once the dock is attached.
      root.addView(navDock, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); applyNavigationInsets();
      root.requestApplyInsets();
    }
  }

  private void applyNavigationInsets() {
    boolean visible = navDock != null && !navKeyboardVisible;
    // The bottom inset goes either to the dock padding or to the root padding, never both. While
    // the keyboard is open, the dock is gone and the root absorbs the inset.
    if (navDock != null) { navDock.setVisibility(visible ? View.VISIBLE : View.GONE); navDock.setPadding(0, 0, 0, visible ? insetBottom : 0); }
    root.setPadding(insetLeft, insetTop, insetRight, visible ? 0 : insetBottom);
  }

  private void alignNavigationLabels() {
    int lines = 1;
    for (TextView label : navLabels) {
      int width = label.getWidth() - label.getCompoundPaddingLeft() - label.getCompoundPaddingRight();
      // If any label has not been measured yet, the current line count is kept until a later
      // layout.
      if (width <= 0) return;
      if (Math.ceil(label.getPaint().measureText(label.getText().toString())) > width) lines = 2;
    }
    // All labels share one minimum line count so the tabs stay aligned. It is set only on change,
    // because setMinLines relayouts the row and fires the layout listener again.
    if (lines != navLabelLines) { navLabelLines = lines; for (TextView label : navLabels) label.setMinLines(lines); }
  }

  private void tab(String name, String label, int icon, Runnable action) {
    boolean analysisAsHome = filter.equals("analysis");
    // Taken before adding, so this is the tab's position in the row, counting the quick-action
    // item.
    final int navIndex = nav.getChildCount();
    final boolean listPage = Arrays.asList("list", "detail", "draft").contains(screen);
    final String screenHub = hubFor(section);
    // List pages highlight the hub of their section, unless the analysis filter or ledger detail
    // is active. Channels also covers the commerce and intake screens, People covers ledger, and
    // Home covers work, account, team, reports, list pages of home sections and analysis lists.
    boolean selected = (screen.equals(name)
        || (listPage && !analysisAsHome && !ledgerDetail && screenHub.equals(name))
        || (name.equals("channels") && Arrays.asList(
            "commerce", "intake", "intake_report", "form_settings").contains(screen))
        || (name.equals("people") && screen.equals("ledger")))
        || (name.equals("home") && (screen.equals("work") || screen.equals("account")
            || screen.equals("team") || screen.equals("reports")
            || (listPage && (analysisAsHome || screenHub.equals("home")))));
    LinearLayout item = col(); item.setGravity(Gravity.CENTER); pad(item, 2, 4);
    item.setMinimumHeight(dp(64)); item.setSelected(selected);
    FrameLayout iconWell = new FrameLayout(this);
    iconWell.setBackground(bg(selected ? SOFT : Color.TRANSPARENT, 16));
    iconWell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    iconWell.addView(new Glyph(this, icon, selected ? TEAL : MUTED), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
    item.addView(iconWell, new LinearLayout.LayoutParams(dp(52), dp(32)));
    gap(item, 3);
    TextView nameLabel = text(label, 12, selected ? INK : MUTED, selected); nameLabel.setGravity(Gravity.CENTER);
    nameLabel.setIncludeFontPadding(false); nameLabel.setLineSpacing(0f, 1f);
    nameLabel.setMaxLines(2); nameLabel.setMinLines(1);
    // The item's content description already announces the label.
    nameLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    item.addView(nameLabel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    navLabels.add(nameLabel);
    boolean navSelected = selected;
    item.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 16, 112, 112)),
        bg(Color.TRANSPARENT, 12), bg(Color.WHITE, 12)));
    item.setContentDescription(label);
    item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    item.setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(v, info); info.setClassName("android.widget.Button");
      // Reports the tab as column navIndex of a single row, with selection matching the visual
      // state.
      info.setSelected(navSelected); info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(0, 1, navIndex, 1, false, navSelected)); } });
    // Tab changes go through leaveDraft before running the action.
    clickable(item, () -> leaveDraft(action)); nav.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
  }

  /** The bottom tab the current section belongs to. */
  private String hubFor(String s) {
    // A null section falls back to the home hub.
    switch (s == null ? "" : s) {
      case "mp_channels": case "crm": case "sales":
      case "invoices": case "kargo": case "mp_orders": return "channels";
      case "stock": case "products": case "inventory": case "purchase":
      case "mp_listings": return "stockhub";
      case "contacts": case "entries": case "payments": return "people";
      default: return "home";
    }
  }

  private void goHub(String currentSection) {
    // The home hub opens work(), not home().
    String hub = hubFor(currentSection);
    if (hub.equals("channels")) channels();
    else if (hub.equals("stockhub")) stockHub();
    else if (hub.equals("people")) cariHub();
    else work();
  }

  private void quickTab() {
    LinearLayout item = col(); item.setGravity(Gravity.CENTER); item.setMinimumHeight(dp(64));
    FrameLayout button = new FrameLayout(this);
    button.setBackground(bg(ORANGE, 18)); button.setElevation(dp(3));
    button.addView(new Glyph(this, 9, Color.WHITE), new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
    item.addView(button, new LinearLayout.LayoutParams(dp(54), dp(54)));
    item.setContentDescription("Hızlı işlem: barkod okut veya yeni kayıt");
    item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // The quick action also goes through leaveDraft before the sheet opens.
    clickable(item, () -> leaveDraft(this::quickSheet)); nav.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
  }

    private void quickSheet() {
        ArrayList<String[]> tiles = new ArrayList<>();
        ArrayList<Runnable> tileActions = new ArrayList<>();
        // Built-in tiles, used only when the server sends no quick_tiles. Server tiles
        // name their actions, which tileAction() resolves; unknown names are dropped.
        tiles.add(new String[]{"📷", "Barkod okut", "Ürünü kameradan bul"});
        tileActions.add(() -> scanBarcode("product", 0));
        if (canCreate("sales") || canCreate("kargo")) {
            tiles.add(new String[]{"💬", "Mesajdan aktar", "Mesajı yapıştır"});
            tileActions.add(this::pasteMessage);
        }
        for (String key : createKeys()) {
            String[] tile;
            switch (key) {
                case "sales":
                    tile = new String[]{"🧾", "Satış teklifi", "Müşteriye teklif hazırla"};
                    break;
                case "purchase":
                    tile = new String[]{"🛒", "Satın alma", "Tedarikçiye sipariş"};
                    break;
                case "kargo":
                    tile = new String[]{"📦", "Kargo", "DHL gönderisi oluştur"};
                    break;
                case "crm":
                    tile = new String[]{"🎯", "Fırsat", "Satış fırsatı ekle"};
                    break;
                case "contacts":
                    tile = new String[]{"👤", "Müşteri / kişi", "Yeni kart aç"};
                    break;
                case "products":
                    tile = new String[]{"🏷️", "Ürün", "Yeni ürün kartı"};
                    break;
                case "project_tasks":
                    tile = new String[]{"📋", "Proje görevi", "Projeye iş ekle"};
                    break;
                default:
                    tile = new String[]{"✅", "Görev", "Kendine iş notu"};
                    break;
            }
            tiles.add(tile);
            tileActions.add(() -> { if (!busy) leaveDraft(() -> newDraft(key)); });
        }
        if (overview != null && overview.optBoolean("ecommerce_available")) {
            tiles.add(new String[]{"🌐", "Web siparişleri", "Siteden gelenler"});
            tileActions.add(() -> ecommerce(0));
        }
        // Tint index per tile: the position by default, or the server's "tint" when given.
        ArrayList<Integer> tintOf = new ArrayList<>();
        // tiles, tileActions and tintOf are parallel lists. The same index must describe one tile
        // in all three, or a card would run another tile's action.
        for (int i = 0; i < tiles.size(); i++) tintOf.add(i);
        JSONArray sent = overview == null ? null : overview.optJSONArray("quick_tiles");
        // Server tiles replace the built-in ones entirely, but only when the list is non-empty. If
        // every sent entry is null or has an unknown action, the sheet ends up with no tiles.
        if (sent != null && sent.length() > 0) {
            tiles.clear();
            tileActions.clear();
            tintOf.clear();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject s = sent.optJSONObject(i);
                if (s == null) continue;
                Runnable act = tileAction(s.optString("action"));
                if (act == null) continue; // unknown action name -> skipped, never run
                tiles.add(new String[]{s.optString("icon", "•"), s.optString("title"), s.optString("sub")});
                tileActions.add(act);
                int tint = s.optInt("tint", -1);
                // A missing or negative tint falls back to the tile's position among the kept
                // tiles. For example, the third kept tile gets tint 2 even if earlier entries were
                // skipped.
                tintOf.add(tint < 0 ? tiles.size() - 1 : tint);
            }
        }

        LinearLayout body = col(); pad(body, 14, 4);
        body.addView(text("Bir işe dokunun", 13, MUTED, false));
        gap(body, 10);
        // The sheet is created before the cards so their click listeners can dismiss it. Views
        // added to body afterwards still appear in it.
        Dialog sheet = fullScreenWindow("Ne yapalım?", body);

        // Two tiles per row, inside a scroll view.
        LinearLayout list = col();
        for (int row = 0; row < tiles.size(); row += 2) {
            LinearLayout tileRow = row();
            tileRow.setBaselineAligned(false);
            for (int c = row; c < Math.min(row + 2, tiles.size()); c++) {
                String[] t = tiles.get(c);
                // The modulo wraps large tints onto the palette. With six entries, tint 7 uses
                // entry 1. Negative values never reach here because they were replaced by a
                // position.
                int[] tint = TILE_TINTS[tintOf.get(c) % TILE_TINTS.length];
                LinearLayout card = row();
                pad(card, 10, 8);
                GradientDrawable g = new GradientDrawable();
                g.setColor(Color.WHITE); g.setCornerRadius(dp(14));
                g.setStroke(dp(1), Color.rgb(228, 231, 235));
                int accent = tint[1];
                // The ripple uses the accent's red, green and blue at alpha 40 of 255, about 16
                // percent, so the press tint matches the title colour.
                card.setBackground(new RippleDrawable(
                        ColorStateList.valueOf(Color.argb(40, (accent >> 16) & 255, (accent >> 8) & 255, accent & 255)),
                        g, null));
                TextView icon = text(t[0], 18, INK, false);
                icon.setGravity(Gravity.CENTER); icon.setBackground(bg(tint[0], 10));
                card.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(38)));
                LinearLayout labels = col(); pad(labels, 10, 0);
                TextView title = text(t[1], 14, tint[1], true); title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(title);
                TextView sub = text(t[2], 11, MUTED, false); sub.setMaxLines(1);
                sub.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(sub);
                card.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // The whole card is the tap target.
                card.setMinimumHeight(dp(62));
                // The lambda needs a final copy, because c changes on every pass of the loop.
                final int idx = c;
                // The sheet is dismissed before the action runs, so any screen or dialog the
                // action opens is not left underneath the sheet.
                card.setOnClickListener(v -> { sheet.dismiss(); tileActions.get(idx).run(); });
                card.setContentDescription(t[1] + ". " + t[2]);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // Only the second card of a row gets a start margin, so the 8 dp gap sits between
                // the two cards.
                if ((c - row) % 2 == 1) cp.setMarginStart(dp(8));
                tileRow.addView(card, cp);
            }
            // A leftover odd card would otherwise stretch full width.
            if (row + 1 >= tiles.size()) {
                View filler = new View(this);
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, 1, 1f);
                fp.setMarginStart(dp(8));
                tileRow.addView(filler, fp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            if (row > 0) lp.topMargin = dp(8);
            list.addView(tileRow, lp);
        }
        ScrollView sc = new ScrollView(this);
        sc.addView(list);
        // A height of 0 with weight 1 makes the scroll view fill whatever height the caption
        // leaves, so long tile lists scroll instead of growing the window.
        body.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    }
    private Runnable tileAction(String id) {
        if (id == null) return null;
        if (id.startsWith("new:")) {
            // The offset 4 is the length of "new:", and 5 below is the length of "open:". Text
            // after the prefix is used as the module key unchanged.
            String key = id.substring(4);
            // Permission is checked when the tile is built, not when it is tapped. The busy check
            // still runs at tap time.
            return canCreate(key) ? () -> { if (!busy) leaveDraft(() -> newDraft(key)); } : null;
        }
        if (id.startsWith("open:")) {
            String key = id.substring(5);
            return sectionInfo(key) != null ? () -> openList(key) : null;
        }
        switch (id) {
            case "barcode": return () -> scanBarcode("product", 0);
            case "paste": return (canCreate("sales") || canCreate("kargo")) ? this::pasteMessage : null;
            case "search": return () -> searchScreen("");
            case "web_orders": return overview != null && overview.optBoolean("ecommerce_available") ? () -> ecommerce(0) : null;
            case "team": return overview != null && overview.optBoolean("can_manage_team") ? () -> team("", 0) : null;
            // These three pass the raw action name through to quickAction.
            case "kargo_send_all": case "reminders": case "reorder": return () -> quickAction(id);
            default: return null; // never run a name we don't recognize
        }
    }

    private void checkUpdate() {
        if (api == null || !AppUpdater.supported(this)) return;
        long now = System.currentTimeMillis();
        // Check in the background at most once every six hours.
        if (now - updateChecked < 6 * 60 * 60 * 1000L) return;
        // The timestamp is set before the request, so a failed or silent check also waits the full
        // six hours (21,600,000 ms). The field starts at 0, so the first call always checks.
        updateChecked = now;
        // The background task uses this local copy, not the field, which may change before the
        // task runs.
        ManagerApi a = api;
        io.execute(() -> {
            try {
                JSONObject latest = a.call("app_version", new JSONObject());
                if (latest.optBoolean("available")
                        && latest.optLong("version_code") > AppUpdater.currentCode(this)) {
                    runOnUiThread(() -> {
                        // The activity may be gone by the time the reply arrives, so nothing is
                        // touched unless it is still alive.
                        if (alive) {
                            updateInfo = latest;
                            // Only the home screen shows the banner, so only home is redrawn.
                            // Other screens pick up updateInfo the next time home is built.
                            if (screen.equals("home")) home();
                        }
                    });
                }
            } catch (Exception ignored) { /* silent: an update check must never break the app */ }
        });
    }
    private void updateBanner() {
        LinearLayout box = col();
        pad(box, 16, 12);
        box.setBackground(bg(TEAL, 16));
        LinearLayout head = row();
        head.addView(text("✨ Yeni sürüm hazır · " + updateInfo.optString("version_name"), 15, Color.WHITE, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        box.addView(head);
        String notes = updateInfo.optString("notes");
        if (!notes.isEmpty()) {
            gap(box, 4);
            box.addView(text(notes, 12, Color.argb(220, 255, 255, 255), false));
        }
        gap(box, 10);
        TextView go = button("Güncelle", true, this::startUpdate);
        go.setBackground(bg(ORANGE, 12));
        go.setTextColor(Color.WHITE);
        box.addView(go, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
        content.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        gap(content, 10);
    }
    private void startUpdate() {
        // The offer is captured once, so the download uses the values that were on screen at the
        // moment of the tap.
        JSONObject info = updateInfo;
        if (info == null || busy) return;
        // Without the install permission, tell the user what to do on the settings screen.
        if (!AppUpdater.ensurePermission(this)) {
            showNotice("Açılan ekranda \"Bu kaynaktan izin ver\"i açıp geri dönün, sonra yine Güncelle'ye basın.", null);
            return;
        }
        // origin is read here on the UI thread, not inside the background task.
        String server = origin;
        // busy is set before the download starts, so the check above ignores further presses until
        // one of the callbacks clears it.
        setBusy(true);
        showNotice("Güncelleme indiriliyor…", null);
        io.execute(() -> {
            try {
                AppUpdater.download(this, server, info.optString("url"), info.optString("sha256"), info.optLong("size"));
                runOnUiThread(() -> { if (alive) setBusy(false); });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!alive) return;
                    setBusy(false);
                    // Some exceptions carry no message, so a fixed text is shown in that case.
                    error(e.getMessage() == null ? "Güncelleme indirilemedi." : e.getMessage());
                });
            }
        });
    }

    private void pasteMessage() {
        LinearLayout b = col(); pad(b, 20, 8);
        b.addView(text("Müşterinin mesajını yapıştırın: ad, telefon, adres ve ürün satırları okunur.", 13, MUTED, false));
        gap(b, 8);
        EditText box = new EditText(this); box.setMinLines(5); box.setGravity(Gravity.TOP | Gravity.START); box.setTextSize(15);
        box.setHint("Ayşe Yılmaz\n0532 123 45 67\nModa Cad. No:12 Kadıköy\n2 adet zeytinyağı");
        box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        // Prefill with the clipboard text when it looks like a message.
        try {
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cb != null && cb.hasPrimaryClip() && cb.getPrimaryClip().getItemCount() > 0) {
                CharSequence copied = cb.getPrimaryClip().getItemAt(0).coerceToText(this);
                // Clipboard text is only taken when it has 9 to 4000 characters. Anything shorter
                // is unlikely to be a message, and the upper bound matches the 4000-character
                // input filter.
                if (copied != null && copied.length() > 8 && copied.length() <= 4000) box.setText(copied);
            }
        } catch (RuntimeException ignored) { /* clipboard unavailable: just start empty */ }
        b.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        new AlertDialog.Builder(this).setTitle("Mesajdan aktar").setView(b)
                .setNegativeButton("Vazgeç", null)
                .setNeutralButton("Görselden oku", (d, w) -> pickKargoImage())
                .setPositiveButton("Devam", (d, w) -> {
            String msg = box.getText().toString().trim();
            if (msg.isEmpty()) { error("Mesajı yapıştırın."); return; }
            shareChooser(msg);
        }).show();
    }
    private void hubCard(String key, String emoji) {
        JSONObject m = sectionInfo(key);
        if (m == null) return;
        LinearLayout rows = card(content); pad(rows, 12, 0);
        moduleRow(rows, m);
    }
    private void hubTitle(String title, String subtitle) {
        content.addView(headingText(title, 24));
        if (!subtitle.isEmpty()) { gap(content, 2); content.addView(text(subtitle, 13, MUTED, false)); }
        gap(content, 12);
    }

    /** A labelled group; endGroup() removes it again if it stays empty. */
    private LinearLayout group(String label) {
        // Small upper-case caption above the box.
        TextView caption = text(label.toUpperCase(new Locale("tr", "TR")), 11, MUTED, true);
        caption.setLetterSpacing(0.06f);
        pad(caption, 6, 0);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.bottomMargin = dp(6);
        content.addView(caption, cp);
        LinearLayout box = col(); pad(box, 4, 2);
        GradientDrawable g = bg(Color.WHITE, 16);
        g.setStroke(dp(1), LINE); box.setBackground(g);
        // The caption is kept as the box's tag so endGroup can remove both together.
        box.setTag(caption);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.bottomMargin = dp(14);
        content.addView(box, bp);
        return box;
    }
    /** Removes a group that ended up empty, along with its caption. */
    private boolean endGroup(LinearLayout box) {
        // Returns true when the group has rows and is kept, and false when it was removed.
        if (box.getChildCount() > 0) return true;
        Object caption = box.getTag();
        if (caption instanceof View) content.removeView((View) caption);
        content.removeView(box);
        return false;
    }
    /** One settings line: label on the left, an optional value on the right. */
    private void hubRow(LinearLayout box, String emoji, String title, String sub, int subColor, String value, Runnable open) {
        // Hairline divider between rows, not around them.
        if (box.getChildCount() > 0) {
            View hairline = new View(this); hairline.setBackgroundColor(LINE);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
            // The 62 dp start indent lines the divider up with the text column: 10 dp row padding
            // plus the 40 dp icon plus 12 dp text padding.
            hp.setMarginStart(dp(62));
            box.addView(hairline, hp);
        }
        LinearLayout r = row(); r.setGravity(Gravity.CENTER_VERTICAL); r.setMinimumHeight(dp(64)); pad(r, 10, 8);
        // A short letter icon gets a bold badge; an emoji sits on the soft surface.
        boolean glyph = emoji.length() <= 2 && Character.isLetter(emoji.charAt(0));
        TextView icon = text(emoji, glyph ? 16 : 18, glyph ? Color.WHITE : INK, glyph); icon.setGravity(Gravity.CENTER);
        icon.setBackground(bg(glyph ? ORANGE : SOFT, 12));
        r.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout txt = col(); pad(txt, 12, 0);
        TextView name = text(title, 15, INK, false); medium(name); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(name);
        if (!sub.isEmpty()) {
            TextView hint = text(sub, 12, subColor, false); hint.setMaxLines(2);
            hint.setEllipsize(TextUtils.TruncateAt.END);
            txt.addView(hint);
        }
        r.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Optional value, e.g. a count, shown before the chevron.
        if (!value.isEmpty()) {
            TextView state = text(value, 15, TEAL, false);
            medium(state); pad(state, 8, 0);
            r.addView(state);
        }
        r.addView(text("›", 22, MUTED, false));
        // Screen readers get title, value and sub line in one go.
        r.setContentDescription(title + (value.isEmpty() ? "" : ", " + value) + (sub.isEmpty() ? "" : ", " + sub));
        clickable(r, open);
        box.addView(r, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }
    /** A row for a module, with its real count as the value. */
    private boolean sectionRow(LinearLayout box, String key, String emoji, String sub) {
        JSONObject s = sectionInfo(key);
        // When the module is not available, nothing is added and false is returned, so an empty
        // group can be dropped by endGroup.
        if (s == null) return false;
        hubRow(box, emoji, s.optString("title"), sub, MUTED, countLabel(s), () -> openList(key));
        return true;
    }

    /** One metric out of the home_report payload, or null when the server didn't send it. */
    private JSONObject metricFor(String id) {
        JSONObject report = overview == null ? null : overview.optJSONObject("home_report");
        JSONArray met = report == null ? null : report.optJSONArray("metrics");
        if (met != null) {
            for (int n = 0; n < met.length(); n++) {
                JSONObject m = met.optJSONObject(n);
                // The first metric whose key matches is returned, and any duplicates after it are
                // ignored.
                if (m != null && id.equals(m.optString("key"))) return m;
            }
        }
        return null;
    }

    /** A figure on the stat strip: the number, what it counts, and where a tap goes. */
    private void statTile(LinearLayout line, String value, String caption, int valueColor, Runnable open) {
        LinearLayout cell = col(); pad(cell, 12, 10);
        GradientDrawable outline = bg(Color.WHITE, 14);
        outline.setStroke(dp(1), LINE); cell.setBackground(outline);
        TextView num = text(value, 19, valueColor, true);
        num.setMaxLines(1); cell.addView(num);
        TextView label = text(caption, 11, MUTED, false);
        label.setMaxLines(2); cell.addView(label);
        cell.setContentDescription(caption + ", " + value);
        if (open != null) clickable(cell, open);
        // Zero width with weight 1 gives every tile an equal share of the row. Full height keeps
        // the tiles the same height when a caption wraps to two lines.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        if (line.getChildCount() > 0) lp.setMarginStart(dp(8));
        line.addView(cell, lp);
    }
    private void statStrip(LinearLayout line) {
        // No figures at all means nothing to say -- no frame around an empty space.
        if (line.getChildCount() == 0) return;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(14);
        content.addView(line, lp);
    }
    /** A horizontal row for stat tiles, not baseline-aligned. */
    private LinearLayout strip() {
        // Without baseline alignment, tiles whose captions take a different number of lines are
        // not shifted to line up their text, and their tops stay aligned.
        LinearLayout line = row(); line.setBaselineAligned(false); return line;
    }

  // ─── Shared button pair ───
  private void actionPair(String secondary, Runnable secondaryAction, String primary, Runnable primaryAction) {
    LinearLayout bar = row();
    if (secondary != null) {
      // Zero width with weight 1 splits a pair into equal halves and lets a lone button fill the
      // row.
      LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, dp(48), 1);
      bar.addView(button(secondary, true, secondaryAction), sp);
    }
    if (primary != null) {
      LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, dp(48), 1);
      // The gap is added only when a button already sits to the left.
      if (bar.getChildCount() > 0) pp.setMarginStart(dp(8));
      // The primary button gets the true flag only when it stands alone. In a pair, only the
      // secondary passes true.
      bar.addView(button(primary, secondary == null, primaryAction), pp);
    }
    // When both labels are null, nothing is added, so no empty bar takes up margin.
    if (bar.getChildCount() > 0) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.bottomMargin = dp(14); content.addView(bar, lp);
    }
  }

  // ─── Hub detection + capability helpers ───
  private boolean anySection(String... keys) { for (String k : keys) if (sectionInfo(k) != null) return true; return false; }
  /**
   * Without overview, both hub checks return false before any section lookup.
   */
  private boolean hasSalesHub() { return overview != null && (anySection("sales", "invoices", "crm", "kargo", "mp_orders", "mp_channels") || overview.optBoolean("ecommerce_available")); }
  private boolean hasStockHub() { return overview != null && anySection("products", "inventory", "stock", "purchase", "mp_listings"); }

  /**
   * Unknown keys get a plain bullet.
   */
  private String iconFor(String key) {
    switch (key) {
      case "sales": return "\uD83E\uDDFE"; case "invoices": return "\uD83D\uDCC4"; case "stock": return "\uD83D\uDE9A";
      case "products": return "\uD83C\uDFF7\uFE0F"; case "inventory": return "\uD83D\uDCCA"; case "kargo": return "\uD83D\uDCE6";
      case "contacts": return "\uD83D\uDCC7"; case "entries": return "\uD83D\uDCD2"; case "crm": return "\uD83C\uDFAF";
      case "tasks": return "\u2705"; case "mp_channels": return "\uD83C\uDFEA"; case "mp_orders": return "\uD83D\uDED2";
      case "mp_listings": return "\uD83D\uDECD\uFE0F"; case "projects": return "\uD83D\uDCC1"; case "project_tasks": return "\uD83D\uDCCB";
      case "payments": return "\uD83D\uDCB3"; case "purchase": return "\uD83E\uDDFA"; default: return "\u2022";
    }
  }

  // ─── Satış: belgeler, satış kanalları ve kargo ───
  private void channels() {
    intakeReturn = false; fromSearch = false; partnerParent = 0; ecoDetail = false; webParentId = 0; ledgerDetail = false; filter = "all"; analysisKey = "";
    screen = "channels"; section = ""; base(true);
    hubTitle("Satış", "Teklif, sipariş, fatura, satış kanalları ve kargo");
    JSONObject kargo = sectionInfo("kargo");
    JSONObject kargoStats = kargo == null ? null : kargo.optJSONObject("stats");
    JSONObject intake = kargo == null ? null : kargo.optJSONObject("intake");

    // The secondary slot is hidden only when there is no kargo section and sales cannot be
    // created. A tap goes to the message dialog when kargo exists, otherwise to plain paste. While
    // busy is set, taps do nothing.
    actionPair(canCreate("sales") ? "+ Yeni teklif" : null, () -> { if (!busy) leaveDraft(() -> newDraft("sales")); },
      kargo == null && !canCreate("sales") ? null : intakeAvailable() ? "Mesajdan giriş" : "Mesajdan aktar",
      () -> { if (busy) return; if (kargo != null) messageDialog(); else pasteMessage(); });

    // ── İş durumu: tıklanabilir kutular ──
    LinearLayout st = strip();
    JSONObject sales = metricFor("sales");
    // A zero count is drawn muted; any pending item uses the alert color.
    if (sales != null) statTile(st, String.valueOf(sales.optInt("count")), "Bekleyen teklif", sales.optInt("count") > 0 ? TEAL : MUTED, () -> openReport("sales"));
    JSONObject orders = metricFor("mp_orders");
    if (orders != null) statTile(st, String.valueOf(orders.optInt("count")), "Pazaryeri işlenecek", orders.optInt("count") > 0 ? ORANGE : MUTED, () -> openReport("mp_orders"));
    JSONObject inv = metricFor("invoices");
    if (inv != null) statTile(st, String.valueOf(inv.optInt("count")), "Geciken fatura", inv.optInt("count") > 0 ? RED : MUTED, () -> openReport("invoices"));
    statStrip(st);
    // Bekleyen onay uyarı çubuğu → giriş raporunu açar.
    if (intake != null && intake.optInt("pending") > 0) {
      LinearLayout warn = row(); pad(warn, 12, 10);
      GradientDrawable wbg = bg(Color.rgb(255,247,237), 14); wbg.setStroke(dp(1), Color.rgb(253,186,116)); warn.setBackground(wbg);
      warn.addView(text("⏳", 22, ORANGE, false));
      LinearLayout wb = col(); pad(wb, 10, 0);
      wb.addView(text(intake.optInt("pending") + " form siparişi onay bekliyor", 15, INK, true));
      wb.addView(text("Dokunun, onaylayın veya reddedin", 12, MUTED, false));
      // The text column takes the remaining width, which pushes the chevron to the right edge.
      warn.addView(wb, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      warn.addView(text("›", 22, MUTED, false));
      // Resets both source and offset, so the report opens on its first page across all sources.
      clickable(warn, () -> { irSource = "all"; irOffset = 0; intakeReport(); });
      LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); wp.bottomMargin = dp(14); content.addView(warn, wp);
    }
    if (kargoStats != null && kargoStats.optInt("error") > 0) {
      TextView err = text("⚠ " + kargoStats.optInt("error") + " kargoda DHL hatası var. Kargoya girip düzeltin.", 13, RED, true);
      pad(err, 4, 0); LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); ep.bottomMargin = dp(12); content.addView(err, ep);
    }

    // ── Belgeler ──
    LinearLayout docs = group("Belgeler");
    sectionRow(docs, "sales", "\uD83E\uDDFE", "Teklifler ve onaylı siparişler");
    sectionRow(docs, "invoices", "\uD83D\uDCC4", "Satış ve alış faturaları");
    sectionRow(docs, "crm", "\uD83C\uDFAF", "Satış fırsatları");
    endGroup(docs);

    // ── Satış kanalları ──
    LinearLayout sellGroup = group("Satış kanalları");
    LinearLayout stores = null;
    // The empty container is placed first in the group, so store cards land above the marketplace
    // orders row even though they are filled in later.
    if (sectionInfo("mp_channels") != null) { stores = col(); sellGroup.addView(stores, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
    sectionRow(sellGroup, "mp_orders", "\uD83D\uDED2", "Pazaryerinden gelen siparişler");
    if (overview.optBoolean("ecommerce_available")) hubRow(sellGroup, "\uD83C\uDF10", "Web sitesi", "Web siparişleri, ürünler ve site", MUTED, "", () -> ecommerce(0));
    endGroup(sellGroup);

    // ── Kargo ──
    if (kargo != null) {
      LinearLayout kg = group("Kargo");
      hubRow(kg, "\uD83D\uDCE6", "Kargolar", "Taslak, kargoda, transferde, ulaştı", MUTED, countLabel(kargo), () -> openList("kargo"));
      if (canCreate("kargo")) hubRow(kg, "\u2795", "Yeni kargo", "Bilgileri elle girin", MUTED, "", () -> { if (!busy) newDraft("kargo"); });
      // optString returns "" for a missing key, so the row is hidden when there is no form URL.
      if (!kargo.optString("address_form_url").isEmpty()) hubRow(kg, "\uD83D\uDCE8", "Adres formu gönder", intake != null && intake.optBoolean("form_products") ? "Müşteri adresini yazar, isterse ürün seçer" : "Müşteri adresini kendisi yazar", MUTED, "", () -> {
        // Shares address_form_text when present, otherwise the bare form URL.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, kargo.optString("address_form_text", kargo.optString("address_form_url")));
        // Without a sharing app the chooser cannot start, so an error is shown instead of
        // crashing.
        try { startActivity(Intent.createChooser(share, "Adres formunu gönder")); } catch (ActivityNotFoundException e) { error("Paylaşılamadı."); }
      });
      if (intake != null) {
        // Only the offset is reset here; the last chosen source is kept.
        hubRow(kg, "\uD83D\uDCCA", "Giriş raporu", (kargoStats != null ? "Son 30 gün: " + kargoStats.optInt("forms_30") + " form · " + kargoStats.optInt("messages_30") + " mesaj" : "Form ve mesaj girişleri, PDF"), MUTED, "", () -> { irOffset = 0; intakeReport(); });
        // Form settings need both the permission flag and an existing form URL.
        if (intake.optBoolean("can_settings") && !kargo.optString("address_form_url").isEmpty()) hubRow(kg, "\u2699\uFE0F", "Form ayarları", intake.optBoolean("form_products") ? "Ürün seçimi açık" : "Ürün seçimi kapalı", intake.optBoolean("form_products") ? GREEN : MUTED, "", this::formSettings);
      }
      if (kargoStats != null) {
        LinearLayout ks = strip();
        statTile(ks, String.valueOf(kargoStats.optInt("draft")), "Gönderilmedi", kargoStats.optInt("draft") > 0 ? ORANGE : MUTED, () -> openReport("kargo"));
        statTile(ks, String.valueOf(kargoStats.optInt("sent")), "Kargoda", TEAL, () -> openList("kargo"));
        statTile(ks, String.valueOf(kargoStats.optInt("shipped")), "Transferde", GREEN, () -> openList("kargo"));
        // Kargo kutuları Kargo grubunun hemen önüne yerleşir
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); sp.bottomMargin = dp(8); content.addView(ks, content.indexOfChild(kg), sp);
      }
    }

    // The empty notice is appended below whatever groups were built.
    if (!hasSalesHub()) empty("Satış bölümü yok", "Hesabınızda satış, fatura, pazaryeri veya kargo yetkisi görünmüyor.");
    // stores is reassigned above, so a lambda cannot capture it; the final copy in slot can be.
    // Only the first page (offset 0, empty query) is requested.
    if (stores != null) { LinearLayout slot = stores; request("list", with(with(with(params(), "key", "mp_channels"), "query", ""), "offset", 0), response -> storeCards(slot, response)); }
  }

  private void storeCards(LinearLayout slot, JSONObject response) {
    // The store list arrives asynchronously. If the user has left the channels screen, or the slot
    // is no longer attached, the response is dropped so no cards are added to a view that is not
    // shown.
    if (!screen.equals("channels") || slot.getParent() == null) return;
    JSONArray data = response.optJSONArray("items");
    if (data == null || data.length() == 0) {
      TextView empty = text("Henüz bağlı mağaza yok. Mağazayı bilgisayarda Pazaryeri Merkezi'nden bağlayın.", 13, MUTED, false);
      pad(empty, 12, 10); slot.addView(empty); return;
    }
    for (int i = 0; i < data.length(); i++) {
      JSONObject item = data.optJSONObject(i);
      String sub = item.optString("subtitle");
      // The Turkish locale matters for uppercasing: "i" becomes "İ", not "I". An empty subtitle
      // shows "?".
      String initial = sub.isEmpty() ? "?" : sub.substring(0, 1).toUpperCase(new Locale("tr", "TR"));
      int id = item.optInt("id");
      boolean alert = item.optString("state").equals("alert");
      // id is a fresh local on each pass, so every row opens its own channel.
      hubRow(slot, initial, item.optString("name"), (alert ? "⚠ " : "● ") + item.optString("status"), alert ? RED : GREEN, "", () -> detail("mp_channels", id));
    }
  }

  // ─── Stok ───
  private void stockHub() {
    fromSearch = false; partnerParent = 0; ecoDetail = false; webParentId = 0; ledgerDetail = false; filter = "all"; analysisKey = "";
    screen = "stockhub"; section = ""; base(true);
    hubTitle("Stok", "Ürün, stok, sevkiyat ve satın alma");
    TextView scan = button("Barkod okut", true, () -> scanBarcode("product", 0));
    // -1 is opaque white as an ARGB int.
    scan.setBackground(bg(INK, 14)); scan.setTextColor(Color.WHITE);
    LinearLayout.LayoutParams sq = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); sq.bottomMargin = dp(14); content.addView(scan, sq);
    LinearLayout st = strip();
    JSONObject products = metricFor("products");
    if (products != null) statTile(st, String.valueOf(products.optInt("count")), "Stokta kalmadı", products.optInt("count") > 0 ? RED : MUTED, () -> openReport("products"));
    JSONObject stock = metricFor("stock");
    if (stock != null) statTile(st, String.valueOf(stock.optInt("count")), "Sevk bekliyor", stock.optInt("count") > 0 ? ORANGE : MUTED, () -> openReport("stock"));
    statStrip(st);
    LinearLayout ug = group("Ürün ve stok");
    sectionRow(ug, "products", "\uD83C\uDFF7\uFE0F", "Ürün kartları, fiyat ve görseller");
    sectionRow(ug, "inventory", "\uD83D\uDCCA", "Depodaki miktarlar");
    if (sectionInfo("inventory") != null) hubRow(ug, "\uD83D\uDD22", "Barkodla sayım", "Rafta sayın, farkı kaydedin", MUTED, "", () -> scanBarcode("count", 0));
    sectionRow(ug, "mp_listings", "\uD83D\uDECD\uFE0F", "Pazaryerinde satıştaki ürünler");
    endGroup(ug);
    LinearLayout mg = group("Hareketler");
    sectionRow(mg, "stock", "\uD83D\uDE9A", "Giden ve gelen sevkiyatlar, irsaliye");
    sectionRow(mg, "purchase", "\uD83E\uDDFA", "Tedarikçi siparişleri");
    endGroup(mg);
    if (!hasStockHub()) empty("Stok bölümü yok", "Bu hesapta ürün ve stok bölümleri görünmüyor. Yetkileri şirket yöneticinizle kontrol edin.");
  }

  // ─── Cari: kişiler ve para ───
  private void cariHub() {
    // partnerKind is reset too, so the partner list reopens unfiltered.
    fromSearch = false; partnerParent = 0; partnerKind = "all"; ecoDetail = false; webParentId = 0; ledgerDetail = false; filter = "all"; analysisKey = "";
    screen = "people"; section = ""; base(true);
    hubTitle("Cari", "Müşteriler, tedarikçiler, borç ve alacak");
    // Birincil eylem tek satıra düşer.
    if (canCreate("contacts")) actionPair("+ Yeni kişi", () -> { if (!busy) leaveDraft(() -> newDraft("contacts")); }, null, null);
    // Açık alacak ve kasa özet kutuları
    JSONObject today = overview.optJSONObject("today");
    JSONArray kpis = today == null ? null : today.optJSONArray("kpis");
    // Falls back to "₺" when today or its currency symbol is missing.
    String curSym = today != null ? today.optString("currency_symbol", "₺") : "₺";
    LinearLayout st = strip();
    // Tiles follow the order of the kpis array. Keys other than receivable and cash are ignored.
    if (kpis != null) for (int i = 0; i < kpis.length(); i++) {
      JSONObject k = kpis.optJSONObject(i);
      String key = k.optString("key");
      // The receivable tile gets an action only when an invoices section exists; otherwise it
      // passes null.
      if (key.equals("receivable")) statTile(st, reportMoney(k.optDouble("value"), 0) + " " + curSym, "Açık alacak", k.optString("tone").equals("red") ? RED : INK,
        sectionInfo("invoices") != null ? () -> openReport("invoices") : null);
      else if (key.equals("cash")) statTile(st, reportMoney(k.optDouble("value"), 0) + " " + curSym, "Kasa + banka", INK, null);
    }
    statStrip(st);
    LinearLayout peopleGroup = group("Kişiler");
    JSONObject ptc = overview.optJSONObject("partner_types");
    if (ptc != null) {
      hubRow(peopleGroup, "\uD83D\uDC64", "Müşteriler", "Satış yaptığınız kişi ve firmalar", MUTED, String.valueOf(ptc.optInt("customers")), () -> partnerList("customers"));
      hubRow(peopleGroup, "\uD83C\uDFED", "Tedarikçiler", "Alış yaptığınız firmalar", MUTED, String.valueOf(ptc.optInt("suppliers")), () -> partnerList("suppliers"));
    }
    sectionRow(peopleGroup, "contacts", "\uD83D\uDCC7", ptc != null ? "Tüm kişi ve firma kartları" : "Kişi ve firma kartları");
    endGroup(peopleGroup);
    LinearLayout moneyGroup = group("Para");
    if (overview.optBoolean("ledger_available")) hubRow(moneyGroup, "\u2696\uFE0F", "Borç · Alacak · Bakiye", "Cari hesap ekstresi", MUTED, "", () -> openLedger(0));
    JSONObject overdue = metricFor("invoices");
    // The reminder row needs a quick object and a positive overdue count.
    if (overdue != null && overdue.optJSONObject("quick") != null && overdue.optInt("count") > 0) hubRow(moneyGroup, "\u23F0", "Vadesi geçenler", "WhatsApp'tan hatırlatma hazırla", MUTED, String.valueOf(overdue.optInt("count")), () -> quickAction("reminders"));
    sectionRow(moneyGroup, "payments", "\uD83D\uDCB3", "Müşteriden tahsilat, tedarikçiye ödeme");
    sectionRow(moneyGroup, "entries", "\uD83D\uDCD2", "Yevmiye ve düzeltme kayıtları");
    endGroup(moneyGroup);
    // The empty notice appears only when there is neither a contacts section nor partner type
    // counts.
    if (sectionInfo("contacts") == null && ptc == null) empty("Cari bölümü yok", "Hesabınızda kişi kartlarına erişim görünmüyor.");
  }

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
            LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            groupLp.bottomMargin = dp(14);
            content.addView(feedGroup, groupLp);
        }
        // A divider goes only between cards, never above the first. It is inset so it starts past
        // the count chip.
        if (feedGroup.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(LINE);
            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
            divLp.setMarginStart(dp(62));
            feedGroup.addView(divider, divLp);
        }
        LinearLayout cardRow = row();
        cardRow.setGravity(Gravity.CENTER_VERTICAL);
        cardRow.setMinimumHeight(dp(64));
        pad(cardRow, 10, 8);
        // Counts longer than three characters, including "10B+", use the smaller 13sp size. For
        // example, 1234 is drawn at 13sp and 250 at 17sp.
        String countText = card.optBoolean("capped") ? "10B+" : Integer.toString(card.optInt("count"));
        TextView count = text(countText, countText.length() > 3 ? 13 : 17, color, true);
        count.setGravity(Gravity.CENTER);
        // The chip uses the card colour at alpha 28 of 255 as a faint tint.
        count.setBackground(bg(Color.argb(28, Color.red(color), Color.green(color), Color.blue(color)), 12));
        cardRow.addView(count, new LinearLayout.LayoutParams(dp(40), dp(40)));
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
        cardRow.addView(body, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        cardRow.addView(text("›", 22, MUTED, false));
        cardRow.setContentDescription(card.optString("label") + ", " + countText);
        // The whole card opens the report for its key. The quick action is its own tap target
        // inside it.
        clickable(cardRow, () -> openReport(key));
        feedGroup.addView(cardRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        content.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
            grid.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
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
        LinearLayout.LayoutParams statLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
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
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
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
        form.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
                with(line, "quantity", line.optDouble("quantity", 1) + quantity);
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
        // Every edit writes the typed string back into the target. cod_amount goes through
        // plainNumber, so "450,5" is kept as "450.5" and still reads as a number on a redraw.
        observe(field, changed -> with(target, key, key.equals("cod_amount") ? plainNumber(changed) : changed));
        return field;
    }

    // A labelled row of segment buttons built from the server's "choices" for the key.
    private void intakeSegments(LinearLayout form, JSONObject target, String key, String label) {
        JSONObject choices = intake.optJSONObject("choices");
        JSONArray values = choices == null ? null : choices.optJSONArray(key);
        // With no choices for the key, nothing is added, not even the spacer.
        if (values != null && values.length() != 0) {
            LinearLayout segments = row();
            segments.addView(text(label, 12, MUTED, true), new LinearLayout.LayoutParams(dp(64), WRAP_CONTENT));
            List<TextView> items = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject choice = values.optJSONObject(i);
                TextView item = text(choice.optString("label"), 13, INK, true);
                item.setGravity(Gravity.CENTER);
                item.setMinHeight(dp(40));
                pad(item, 6, 4);
                item.setTag(choice.optString("value"));
                items.add(item);
                LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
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
            form.addView(segments, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            gap(form, 6);
        }
    }

    private Switch intakeSwitch(LinearLayout form, String label, boolean checked, boolean enabled,
            Consumer<Boolean> changed) {
        LinearLayout line = row();
        line.setMinimumHeight(dp(48));
        line.addView(text(label, 14, INK, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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

    /**
     * Rebuilds the whole intake screen from the intake object, which holds all edits; every
     * structural change calls this again instead of patching views. Without an intake it falls
     * back to the channel list.
     */
    private void intakeScreen() {
        if (intake == null) { channels(); return; }
        // Read before screen is reassigned, so only a redraw of this same screen keeps its scroll
        // offset; coming from any other screen starts at the top.
        int y = screen.equals("intake") && scroll != null ? scroll.getScrollY() : 0;
        screen = "intake";
        section = "kargo";
        base(true);
        title("Mesajdan giriş", "Okunanları kontrol edin, gerekirse düzeltin ve kaydedin.");
        // A missing "can" object becomes empty, so every permission below reads false and its
        // option stays hidden.
        JSONObject can = intake.optJSONObject("can") != null ? intake.optJSONObject("can") : new JSONObject();
        // The intake must carry "customer" and "lines"; both are used below without a null check.
        JSONObject cust = intake.optJSONObject("customer");
        // — Müşteri —
        LinearLayout c = card(content);
        c.addView(text("Müşteri", 13, sectionColor(), true));
        gap(c, 4);
        // A partner_id above 0 marks a registered customer; 0 means a new card is built from the
        // name and phone fields.
        if (cust.optInt("partner_id") > 0) {
            c.addView(text("✓ Kayıtlı müşteri: " + cust.optString("name"), 15, GREEN, true));
            if (!cust.optString("phone").isEmpty())
                c.addView(text(cust.optString("phone"), 13, MUTED, false));
            c.addView(text("Yeni kart açılmaz; sipariş ve kargo bu karta bağlanır.", 12, MUTED, false));
            LinearLayout r1 = row();
            TextView pick = quiet("Başka müşteri seç", this::intakePickPartner);
            pick.setTextSize(13);
            r1.addView(pick, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (can.optBoolean("new_customer")) {
                TextView fresh = quiet("Yeni kart aç", () -> {
                    // Zeroing partner_id switches the next render and the save to the new-card
                    // path.
                    with(cust, "partner_id", 0);
                    with(cust, "new", true);
                    intakeScreen();
                });
                fresh.setTextSize(13);
                r1.addView(fresh, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            c.addView(r1);
        } else {
            c.addView(text(can.optBoolean("new_customer")
                            ? "● Yeni müşteri kartı açılacak" : "Kayıtlı müşteri seçin (yeni kart açma yetkiniz yok)",
                    13, ORANGE, true));
            gap(c, 6);
            intakeField(c, cust, "name", "Ad soyad", "Örnek: Ayşe Yılmaz",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            intakeField(c, cust, "phone", "Telefon", "0532 123 45 67", InputType.TYPE_CLASS_PHONE);
            TextView pick = quiet("Kayıtlı müşteri seç", this::intakePickPartner);
            pick.setTextSize(13);
            c.addView(pick);
        }
        // — Satırlar —
        JSONArray lines = intake.optJSONArray("lines");
        LinearLayout l = card(content);
        l.addView(text("Ürünler", 13, sectionColor(), true));
        gap(l, 4);
        if (lines.length() == 0) l.addView(text("Mesajda kayıtlı ürün bulunamadı. Listeden ekleyebilirsiniz.", 12, MUTED, false));
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            LinearLayout lrow = row();
            lrow.setMinimumHeight(dp(52));
            LinearLayout txt = col();
            txt.addView(text(line.optString("product"), 14, INK, true));
            // The price part appears only when the line has a price.
            txt.addView(text("Kayıtlı ürün"
                    + (line.has("price") ? " · " + money.format(line.optDouble("price")) + " " + curLabel(intake.optString("currency")) : "")
                    + " · yeni kart açılmaz", 11, MUTED, false));
            lrow.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            EditText qty = editField("0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // A line without a quantity shows 1.
            qty.setText(fmtQty(line.optDouble("quantity", 1)));
            qty.setGravity(Gravity.CENTER);
            qty.setContentDescription("Adet");
            // Each edit writes straight into the line object, so typed quantities survive the
            // redraws.
            observe(qty, t -> with(line, "quantity", parseQty(t)));
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(dp(70), WRAP_CONTENT);
            qp.setMarginStart(dp(6));
            lrow.addView(qty, qp);
            // Index captured at render time; it stays valid only because each removal triggers a
            // full redraw.
            int idx = i;
            // JSONArray.remove shifts later rows down, so the screen is redrawn at once and every
            // remaining button gets a fresh index.
            TextView rm = quiet("✕", () -> { lines.remove(idx); intakeScreen(); });
            rm.setContentDescription("Satırı kaldır");
            lrow.addView(rm, new LinearLayout.LayoutParams(dp(44), dp(48)));
            l.addView(lrow);
            // Separators go between rows only, never after the last.
            if (i < lines.length() - 1) line(l);
        }
        gap(l, 4);
        l.addView(button("+ Ürün ekle", false, () ->
                options("sale_products", "Ürün seç", p -> {
                    intakeAddProduct(p, 1);
                    intakeScreen();
                })));
        // — Bulunamayan satırlar —
        JSONArray unmatched = intake.optJSONArray("unmatched");
        if (unmatched != null && unmatched.length() > 0) {
            gap(l, 8);
            l.addView(text("Sistemde bulunamayan satırlar", 13, ORANGE, true));
            l.addView(text("Her biri için seçin: listeden ürün, yeni ürün kartı ya da atla.", 12, MUTED, false));
            for (int i = 0; i < unmatched.length(); i++) {
                JSONObject u = unmatched.optJSONObject(i);
                gap(l, 6);
                LinearLayout box = col();
                pad(box, 8, 6);
                GradientDrawable b = bg(Color.rgb(255, 247, 237), 10);
                b.setStroke(dp(1), Color.rgb(253, 186, 116));
                box.setBackground(b);
                l.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                box.addView(text("“" + u.optString("text") + "”", 13, INK, false));
                // "new" and "skip" have their own views; any other value, including "ask", shows
                // the three choices.
                String mode = u.optString("mode");
                if (mode.equals("new")) {
                    gap(box, 6);
                    intakeField(box, u, "name", "Yeni ürün adı", "", InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    LinearLayout pr = row();
                    pr.setGravity(Gravity.TOP);
                    LinearLayout pc = col();
                    intakeField(pc, u, "price", "Satış fiyatı (KDV hariç)", "0,00", InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    LinearLayout qc = col();
                    EditText uq = input(qc, "Adet", "1", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    uq.setText(fmtQty(u.optDouble("quantity", 1)));
                    observe(uq, t -> with(u, "quantity", parseQty(t)));
                    pr.addView(pc, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    LinearLayout.LayoutParams qp2 = new LinearLayout.LayoutParams(dp(84), WRAP_CONTENT);
                    qp2.setMarginStart(dp(8));
                    pr.addView(qc, qp2);
                    box.addView(pr);
                    box.addView(text("Stoklu ürün kartı açılır; barkod ve diğer bilgileri sonra ürün kartından tamamlayın.",
                            11, MUTED, false));
                    TextView cancel = quiet("Vazgeç", () -> { with(u, "mode", "ask"); intakeScreen(); });
                    cancel.setTextSize(13);
                    box.addView(cancel);
                } else if (mode.equals("skip")) {
                    LinearLayout sr = row();
                    sr.addView(text("Atlandı — siparişe eklenmeyecek", 12, MUTED, true),
                            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    TextView undo = quiet("Geri al", () -> { with(u, "mode", "ask"); intakeScreen(); });
                    undo.setTextSize(13);
                    sr.addView(undo);
                    box.addView(sr);
                } else {
                    LinearLayout seg = row();
                    int idx = i;
                    TextView pick = quiet("Listeden seç", () -> options("sale_products", "Ürün seç", p -> {
                        intakeAddProduct(p, u.optDouble("quantity", 1));
                        // The chosen product takes this row's quantity (default 1), then the row
                        // is dropped; the same redraw rule as for product lines keeps the indexes
                        // right.
                        unmatched.remove(idx);
                        intakeScreen();
                    }));
                    pick.setTextSize(13);
                    seg.addView(pick, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    if (can.optBoolean("new_product")) {
                        TextView fresh = quiet("Yeni ürün", () -> { with(u, "mode", "new"); intakeScreen(); });
                        fresh.setTextSize(13);
                        seg.addView(fresh, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    }
                    TextView skip = quiet("Atla", () -> { with(u, "mode", "skip"); intakeScreen(); });
                    skip.setTextSize(13);
                    seg.addView(skip, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    box.addView(seg);
                }
            }
        }
        // — Kargo —
        JSONObject kargo = intake.optJSONObject("kargo");
        // The shipment card needs both the permission and a shipment object from the server.
        if (can.optBoolean("kargo") && kargo != null) {
            LinearLayout d = card(content);
            d.addView(text("Kargo", 13, sectionColor(), true));
            intakeSwitch(d, "Taslak kargo da açılsın", intake.optBoolean("kargo_on"), true, on -> {
                with(intake, "kargo_on", on);
                intakeScreen();
            });
            // Switched off, the address fields are not built at all, but their values stay in the
            // shipment object.
            if (!intake.optBoolean("kargo_on"))
                d.addView(text("Kargo açılmayacak. Açmak için anahtarı çevirin.", 12, MUTED, false));
            else {
                JSONArray missing = intake.optJSONArray("missing");
                if (missing != null && missing.length() > 0) {
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < missing.length(); i++)
                        names.append(i > 0 ? ", " : "").append(missing.optString(i));
                    d.addView(text("Mesajda okunamayan: " + names + ". DHL'e göndermeden önce tamamlayın.",
                            12, ORANGE, true));
                    gap(d, 4);
                }
                intakeField(d, kargo, "recipient_name", "Alıcı (boşsa müşteri adı)", "",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                intakeField(d, kargo, "phone", "Telefon", "", InputType.TYPE_CLASS_PHONE);
                EditText street = intakeField(d, kargo, "street", "Adres", "Mahalle, cadde, no, daire",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                street.setSingleLine(false);
                street.setMaxLines(4);
                LinearLayout cs = row();
                cs.setGravity(Gravity.BOTTOM);
                LinearLayout ilce = col();
                intakeField(ilce, kargo, "district", "İlçe", "", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                cs.addView(ilce, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                LinearLayout ilC = col();
                ilC.addView(text("İl", 12, sectionColor(), true));
                gap(ilC, 3);
                String ilAd = kargo.optString("state_name");
                ilC.addView(kargoSelect(ilAd.isEmpty() ? "İl seç" : ilAd, !ilAd.isEmpty(),
                        () -> options("kargo_states", "İl seç", s -> {
                            with(kargo, "state_id", s.optInt("id"));
                            with(kargo, "state_name", s.optString("name"));
                            intakeScreen();
                        })), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                gap(ilC, 6);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                ip.setMarginStart(dp(8));
                cs.addView(ilC, ip);
                d.addView(cs);
                LinearLayout cr = row();
                cr.setGravity(Gravity.TOP);
                LinearLayout ic = col();
                EditText cod = input(ic, "Kapıda ödeme (TL)", "Yoksa boş", InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Zero or a missing amount shows an empty field, so the "none" hint stays visible.
                double payValue = kargo.optDouble("cod_amount", 0);
                cod.setText(payValue > 0 ? fmtQty(payValue) : "");
                observe(cod, t -> with(kargo, "cod_amount", plainNumber(t)));
                cr.addView(ic, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                LinearLayout ic2 = col();
                intakeField(ic2, kargo, "content", "İçerik", "Boşsa ürünlerden",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                LinearLayout.LayoutParams ip2 = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                ip2.setMarginStart(dp(8));
                cr.addView(ic2, ip2);
                d.addView(cr);
                intakeSegments(d, kargo, "packaging_type", "Tür");
                intakeSegments(d, kargo, "payment_type", "Ödeme");
                intakeSegments(d, kargo, "delivery_type", "Teslim");
                intakeField(d, kargo, "note", "Açıklama (DHL'e yazılır)", "", InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                d.addView(text("Kargo TASLAK açılır; DHL'e siz gönderirsiniz.", 12, MUTED, false));
            }
        }
        // — Sipariş —
        if (can.optBoolean("order")) {
            LinearLayout o = card(content);
            o.addView(text("Satış siparişi", 13, sectionColor(), true));
            intakeSwitch(o, "Siparişi hemen onayla", intake.optBoolean("confirm"), true, on -> {
                with(intake, "confirm", on);
                intakeScreen();
            });
            o.addView(text(intake.optBoolean("confirm")
                    ? "Onaylı satış siparişi açılır." : "Taslak teklif açılır; onayı sonra siparişten verirsiniz.",
                    12, MUTED, false));
        }
        gap(content, 6);
        TextView kaydet = button("Kaydet", true, this::intakeSave);
        content.addView(kaydet);
        gap(content, 16);
        // Posted rather than applied directly, so the scroll runs after the views added in this
        // pass; an offset of 0 needs no restore.
        if (y > 0) scroll.post(() -> scroll.scrollTo(0, y));
    }


    private void intakeSave() {
        JSONObject in = intake;
        if (in == null) return;
        JSONObject cust = in.optJSONObject("customer");
        JSONArray unmatched = in.optJSONArray("unmatched");
        // Her bulunamayan satır için karar zorunlu: bilinmeyen ürün sessizce düşmez.
        JSONArray np = new JSONArray();
        // The null check sits in the loop condition, so a missing unmatched list just skips the
        // loop.
        for (int i = 0; unmatched != null && i < unmatched.length(); i++) {
            JSONObject u = unmatched.optJSONObject(i);
            String mode = u.optString("mode");
            // The first row that is neither "new" nor "skip" stops the whole save, as the screen
            // shows it undecided, so nothing is sent until every unmatched row is decided.
            if (!mode.equals("new") && !mode.equals("skip")) { error("Bulunamayan satırlar için seçim yapın: listeden ürün, yeni ürün ya da atla."); return; }
            if (mode.equals("new")) {
                // A new product name must be at least 2 characters after trimming.
                if (u.optString("name").trim().length() < 2) { error("Yeni ürünün adını yazın."); return; }
                JSONObject negotiation = new JSONObject();
                with(negotiation, "name", u.optString("name").trim());
                // The price text is converted with plainNumber; the quantity defaults to 1 when it
                // was never edited.
                with(negotiation, "price", plainNumber(u.optString("price")));
                with(negotiation, "quantity", u.optDouble("quantity", 1));
                np.put(negotiation);
            }
        }
        JSONArray pk = new JSONArray();
        JSONArray lines = in.optJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject row = lines.optJSONObject(i);
            // Lines with a zero or negative quantity are left out silently, not rejected. A missing
            // quantity counts as the 1 the screen shows.
            if (row.optDouble("quantity", 1) <= 0) continue;
            JSONObject item = new JSONObject();
            // Only product_id and quantity are sent; a price shown on the line is not part of the
            // payload.
            with(item, "product_id", row.optInt("product_id"));
            with(item, "quantity", row.optDouble("quantity", 1));
            pk.put(item);
        }
        // Checked after the product loops, so an undecided unmatched row is reported before a
        // missing customer name.
        if (cust.optInt("partner_id") == 0 && cust.optString("name").trim().length() < 2) { error("Müşterinin adını yazın veya kayıtlı müşteri seçin."); return; }
        boolean withKargo = in.optBoolean("kargo_on");
        // A save needs at least one product line, one new product or the shipment switch on.
        if (pk.length() == 0 && np.length() == 0 && !withKargo) { error("Kaydedilecek bir şey yok: ürün ekleyin veya kargoyu açın."); return; }
        JSONObject c = new JSONObject();
        with(c, "partner_id", cust.optInt("partner_id"));
        with(c, "name", cust.optString("name").trim());
        with(c, "phone", cust.optString("phone").trim());
        JSONObject pr = new JSONObject();
        with(pr, "text", intakeText);
        with(pr, "customer", c);
        with(pr, "lines", pk);
        with(pr, "new_products", np);
        with(pr, "confirm", in.optBoolean("confirm"));
        // The shipment block is sent only when switched on, so fields filled and then switched off
        // are left out.
        if (withKargo) with(pr, "kargo", in.optJSONObject("kargo"));
        request("kargo_intake_create", with(params(), "payload", pr), r -> {
            // The intake is cleared inside the response handler, so the edited form stays in
            // memory until the server answers.
            intake = null;
            detailTab = "summary";
            // getJSONObject throws when "record" is absent, unlike the opt calls around it.
            renderDetail(r.optString("key"), r.optInt("record_id"), r.getJSONObject("record"));
            showNotice(r.optString("message"), null);
        });
    }

    /** Giriş raporu ve form ayarları düğmeleri; onay bekleyen form siparişi varsa uyarı düğmesi. */
    private void intakeCardButtons(LinearLayout card, JSONObject data) {
        JSONObject ix = data.optJSONObject("intake");
        if (ix == null) return;
        gap(card, 6);
        int pending = ix.optInt("pending");
        if (pending > 0) {
            TextView alert = button("⏳ " + pending + " form siparişi onay bekliyor", false, () -> {
                // The pending alert resets the source filter to "all" so pending form orders are
                // not hidden by an earlier filter; the plain report button keeps the current
                // filter.
                irSource = "all";
                irOffset = 0;
                intakeReport();
            });
            alert.setTextColor(ORANGE);
            card.addView(alert);
            gap(card, 6);
        }
        LinearLayout r = row();
        r.addView(button("Giriş raporu", false, () -> {
            irOffset = 0;
            intakeReport();
        }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The settings button needs both the permission and a non-empty form address.
        if (ix.optBoolean("can_settings") && !data.optString("address_form_url").isEmpty()) {
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            hp.setMarginStart(dp(6));
            r.addView(button("Form ayarları", false, this::formSettings), hp);
        }
        card.addView(r);
    }

    // Varsayılan aralık: ayın ilk günü – bugün.
    private void intakeReport() {
        // Defaults are set only while irFrom is empty, so a range chosen earlier survives later
        // visits. On the 17th of a month, irTo is the 17th and irFrom the 1st.
        if (irFrom.isEmpty()) {
            Calendar now = Calendar.getInstance();
            // irTo is taken before the day is moved to 1. Calendar.MONTH is zero-based, so
            // reportIso receives 0 for January.
            irTo = reportIso(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            now.set(Calendar.DAY_OF_MONTH, 1);
            irFrom = reportIso(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        }
        request("kargo_intake_report",
                with(with(with(with(params(), "date_from", irFrom), "date_to", irTo), "source", irSource), "offset",
                        irOffset), this::renderIntakeReport);
    }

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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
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
                line.addView(text(dayRow.optString("day").substring(0, 5), 11, MUTED, false), new LinearLayout.LayoutParams(dp(44), WRAP_CONTENT));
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
                line.addView(bar, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                line.addView(text("  " + (forms + messages), 11, INK, true), new LinearLayout.LayoutParams(dp(30), WRAP_CONTENT));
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
                    buttons.addView(button("Onayla", true, () -> intakeDecide(intakeId, "approve")), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    TextView reject = button("Reddet", false, () -> new AlertDialog.Builder(this).setMessage("Sipariş iptal edilecek. Reddedilsin mi?")
                            .setNegativeButton("Vazgeç", null).setPositiveButton("Reddet", (dialog, which) -> intakeDecide(intakeId, "reject")).show());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                    params.setMarginStart(dp(6));
                    buttons.addView(reject, params);
                }
                TextView detail = quiet("Siparişi aç", () -> {
                    intakeReturn = true;
                    detail("sales", orderId);
                });
                detail.setTextSize(13);
                LinearLayout.LayoutParams open = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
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
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
                }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (data.optBoolean("has_more")) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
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
            onay.addView(sec, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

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
                            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
                        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
        satir.addView(q, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams tarayPar = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48));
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
                        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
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

    private void kargoReview() {
        // First page only (offset 0) of drafts, newest first.
        request("list", with(with(with(with(with(params(), "key", "kargo"), "query", ""), "offset", 0), "sort", "recent"), "filter", "k_draft"), data -> {
            JSONArray items = data.optJSONArray("items");
            if (items == null || items.length() == 0) { showNotice("Gönderilmeyi bekleyen taslak kargo yok.", null); return; }
            LinearLayout panel = col(); pad(panel, 14, 4);
            panel.addView(text("Göndermek istediklerinizi işaretli bırakın. Kargonun ayrıntısı için satıra dokunun.", 13, MUTED, false)); gap(panel, 8);
            ScrollView scroll = new ScrollView(this); LinearLayout list = col(); GradientDrawable listBackground = bg(-1, 16); listBackground.setStroke(dp(1), LINE); list.setBackground(listBackground); pad(list, 4, 2); scroll.addView(list);
            panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            // Insertion order matches the list, so the summary and the sent ids follow the
            // on-screen order.
            LinkedHashMap<Integer, String> chosen = new LinkedHashMap<>();
            // Assigned below, once the send button and the rows exist.
            Runnable[] sendRef = new Runnable[1]; Runnable[] countRef = new Runnable[1];
            // Goes through sendRef because the send action is built after the rows, once chosen is
            // filled.
            TextView send = button("", true, () -> sendRef[0].run());
            // Created before the rows because tapping a row dismisses this sheet.
            Dialog sheet = fullScreenWindow("DHL'e gönderilecekler", panel);
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index); int id = item.optInt("id"); String name = item.optString("name"); String subtitle = item.optString("subtitle");
                // Every draft starts selected, matching the boxes checked below.
                chosen.put(id, name + (subtitle.isEmpty() ? "" : " · " + subtitle));
                if (index > 0) { View divider = new View(this); divider.setBackgroundColor(LINE); LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)); dividerParams.setMarginStart(dp(52)); list.addView(divider, dividerParams); }
                LinearLayout itemRow = row(); itemRow.setGravity(Gravity.CENTER_VERTICAL); itemRow.setMinimumHeight(dp(64)); pad(itemRow, 4, 6);
                CheckBox box = new CheckBox(this); box.setChecked(true); box.setContentDescription(name + " gönderilsin");
                String label = chosen.get(id);
                // This listener is attached after setChecked(true), so it fires only on user taps,
                // and countRef is assigned by then.
                box.setOnCheckedChangeListener((compound, checked) -> { if (checked) chosen.put(id, label); else chosen.remove(id); countRef[0].run(); });
                itemRow.addView(box, new LinearLayout.LayoutParams(dp(48), dp(48)));
                LinearLayout texts = col(); pad(texts, 6, 0);
                TextView itemTitle = text(subtitle.isEmpty() ? name : subtitle, 15, INK, false); medium(itemTitle); itemTitle.setMaxLines(1); itemTitle.setEllipsize(TextUtils.TruncateAt.END); texts.addView(itemTitle);
                // The cash-on-delivery part appears only when amount is present and not null.
                String cashOnDelivery = !item.isNull("amount") && item.has("amount") ? " · Kapıda ödeme " + money.format(item.optDouble("amount")) + " " + curSym(item.optString("currency")) : "";
                texts.addView(text(name + cashOnDelivery, 12, MUTED, false));
                itemRow.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); itemRow.addView(text("›", 22, MUTED, false));
                // The sheet closes before the detail screen opens.
                clickable(texts, () -> { sheet.dismiss(); detail("kargo", id); });
                list.addView(itemRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            // Must run before the send button is added: at this point the last child is the
            // scroll, so the notice lands just above the list.
            if (data.optBoolean("has_more")) { TextView more = text("İlk 30 taslak gösteriliyor. Kalanlar bu gönderimden sonra listelenir.", 12, MUTED, false); pad(more, 4, 8); panel.addView(more, panel.getChildCount() - 1); }
            // Sending is disabled and dimmed while nothing is chosen.
            countRef[0] = () -> { send.setText(chosen.isEmpty() ? "Göndermek için kargo seçin" : "Seçilenleri DHL'e gönder (" + chosen.size() + ")"); send.setEnabled(!chosen.isEmpty()); send.setAlpha(chosen.isEmpty() ? .5f : 1f); };
            countRef[0].run();
            sendRef[0] = () -> {
                if (chosen.isEmpty()) return;
                // At most 12 names are listed in the confirmation.
                StringBuilder summary = new StringBuilder(); int shown = 0;
                // With 13 or more chosen, 12 names are listed and then "…".
                for (String entry : chosen.values()) { if (shown++ == 12) { summary.append("…\n"); break; } summary.append("• ").append(entry).append('\n'); }
                // The ids are taken when the dialog opens; later checkbox changes don't alter this
                // request.
                JSONArray ids = new JSONArray(); for (Integer id : chosen.keySet()) ids.put(id);
                new AlertDialog.Builder(this).setTitle(chosen.size() + " kargo DHL'e gönderilsin mi?").setMessage(summary + "\nSeçilen kargolar DHL'e sipariş olarak iletilir. Yanlış giden olursa kargo kartından iptal edebilirsiniz; kargo taslağa döner.")
                        .setNegativeButton("Vazgeç", null).setPositiveButton("Evet, gönder", (confirm, which) -> { sheet.dismiss(); request("today_kargo_send_all", with(params(), "ids", ids), done -> { showNotice(done.optString("message"), null); refresh(); }); }).show();
            };
            LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); sendParams.topMargin = dp(8); sendParams.bottomMargin = dp(6); panel.addView(send, sendParams);
        });
    }

    /**
     * Both failures to open the link end in the same message. The WhatsApp button appears only
     * when a URL is given.
     */
    private void reminders(JSONObject data) { screen = "today_reminders"; section = ""; base(true); title("Vadesi geçen alacaklar", "WhatsApp mesajı hazır gelir; siz gönderirsiniz."); JSONArray rows = data.optJSONArray("items"); String currency = data.optString("currency_symbol"); if (rows == null || rows.length() == 0) { empty("Vadesi geçen alacak yok", ""); return; } for (int index = 0; index < rows.length(); index++) { JSONObject value = rows.optJSONObject(index); LinearLayout current = card(content); LinearLayout top = row(); top.addView(text(value.optString("name"), 15, INK, true), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1f)); top.addView(text(money.format(value.optDouble("total")) + " " + currency, 15, RED, true)); current.addView(top); current.addView(text(value.optInt("count") + " fatura · en eskisi " + value.optInt("days") + " gün geçti" + (value.optString("phone").isEmpty() ? " · telefon yok" : ""), 12, MUTED, false)); gap(current,8); LinearLayout actions=row(); if(!value.optString("whatsapp_url").isEmpty()) { TextView whatsapp=button("WhatsApp'tan hatırlat", true, () -> { try { ContactActions.open(this,"website",value.optString("whatsapp_url")); } catch (ActivityNotFoundException exception) { error("WhatsApp açılamadı."); } catch (IllegalArgumentException exception) { error("WhatsApp açılamadı."); } }); whatsapp.setBackground(bg(Color.rgb(37,150,90),12)); whatsapp.setTextColor(Color.WHITE); actions.addView(whatsapp,new LinearLayout.LayoutParams(0,dp(44),1f)); } LinearLayout.LayoutParams partnerParams=new LinearLayout.LayoutParams(0,dp(44),1f); partnerParams.setMarginStart(dp(8)); actions.addView(button("Cari kart", false, () -> detail("contacts",value.optInt("partner_id"))),partnerParams); current.addView(actions); } }

    private void title(String heading, String subtitle) { content.addView(headingText(heading, 20)); if (!subtitle.isEmpty()) { gap(content, 3); content.addView(text(subtitle, 13, MUTED, false)); } gap(content, 4); }

    // Large fonts or narrow screens put labels above their values.
    private boolean stackedText() { return getResources().getConfiguration().fontScale > 1.3f || getResources().getConfiguration().screenWidthDp < 320; }

    private void line(LinearLayout parent) { View divider = new View(this); divider.setBackgroundColor(LINE); parent.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1))); }

    private void help(String heading, String message) { new AlertDialog.Builder(this).setTitle(heading).setMessage(message).setPositiveButton("Tamam", null).show(); }

    private View iconButton(int glyph, String description, boolean active, Runnable action) {
        // A minimum of 48 dp keeps the touch target usable even though the glyph is 22 dp.
        FrameLayout frame = new FrameLayout(this); frame.setMinimumWidth(dp(48)); frame.setMinimumHeight(dp(48)); frame.setContentDescription(description);
        frame.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 16, 112, 112)), bg(active ? SOFT : 0, 10), bg(-1, 10)));
        frame.addView(new ControlGlyph(this, glyph, active ? TEAL : MUTED), new FrameLayout.LayoutParams(dp(22), dp(22), 17));
        clickable(frame, action); return frame;
    }

    private EditText editField(String hint, int inputType) {
        EditText field = new EditText(this); field.setTextSize(15f); field.setTextColor(INK); field.setHintTextColor(MUTED); field.setHint(hint); field.setInputType(inputType); field.setSingleLine(true); pad(field, 10, 8); field.setMinHeight(dp(48));
        // The framework does not restore the field's text when the activity is recreated.
        GradientDrawable fieldBackground = bg(-1, 10); fieldBackground.setStroke(dp(1), LINE); field.setBackground(fieldBackground); field.setSaveEnabled(false); return field;
    }

    private EditText input(LinearLayout parent, String label, String hint, int inputType) {
        if (!label.isEmpty()) { parent.addView(text(label, 12, sectionColor(), true)); gap(parent, 3); }
        EditText field = editField(hint, inputType); parent.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(parent, 6); return field;
    }

    private void heading(String heading, String actionLabel, Runnable action) {
        LinearLayout top = row(); top.addView(headingText(heading, 20), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        if (action != null) { LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); actionParams.setMarginStart(dp(8)); top.addView(button(actionLabel, true, action), actionParams); } else top.setMinimumHeight(dp(36));
        content.addView(top); gap(content, 4);
    }

    private void fieldRow(LinearLayout parent, String label, String value) {
        // Stacked layout drops the 40/60 split and shows the label above a bold value.
        if (stackedText()) { parent.addView(text(label, 12, MUTED, false)); gap(parent, 2); parent.addView(text(value, 14, INK, true)); return; }
        // Gravity 48 is TOP, so multi-line labels and values start level.
        LinearLayout pair = row(); pair.setGravity(Gravity.TOP); pair.addView(text(label, 12, sectionColor(), true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.4f));
        // Gravity 8388613 is END, so values align to the trailing edge in both text directions.
        TextView valueText = text(value, 14, INK, false); valueText.setGravity(Gravity.END); LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.6f); valueParams.setMarginStart(dp(10)); pair.addView(valueText, valueParams); parent.addView(pair);
    }

    private void menuRow(LinearLayout parent, String label, Runnable action) { LinearLayout entry = row(); entry.setMinimumHeight(dp(48)); entry.addView(text(label, 14, INK, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); entry.addView(text("›", 22, MUTED, false)); clickable(entry, action); parent.addView(entry); }

    private void observe(EditText field, Consumer<String> changed) {
        field.addTextChangedListener(new TextWatcher() {
            // Reports the full text after every change, including programmatic ones.
            @Override public void onTextChanged(CharSequence current, int start, int before, int count) { changed.accept(current.toString()); }
            @Override public void afterTextChanged(Editable editable) {}
            @Override public void beforeTextChanged(CharSequence current, int start, int count, int after) {}
        });
    }

    /**
     * company_id is sent only when a company is selected (greater than 0).
     */
    private JSONObject params() { JSONObject request = new JSONObject(); int company = this.company; if (company > 0) with(request, "company_id", company); return request; }

    /**
     * JSONException is rethrown unchecked so callers can chain with() without try blocks.
     */
    private JSONObject with(JSONObject target, String key, Object value) { try { target.put(key, value); return target; } catch (JSONException exception) { throw new IllegalArgumentException(exception); } }

    private void setBusy(boolean busy) {
        this.busy = busy;
        ProgressBar progress = this.progress; if (progress != null) progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        ProgressBar selectionProgress = this.selectionProgress; if (selectionProgress != null) selectionProgress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        if (busy) { TextView selectionFeedback = this.selectionFeedback; if (selectionFeedback != null) selectionFeedback.setVisibility(View.GONE); }
        // Controls get back the enabled state they had before the request.
        for (View control : controls) {
            // Record each control's state before disabling it, so controls that were already
            // disabled stay disabled afterwards.
            if (busy) enabledBeforeRequest.put(control, control.isEnabled());
            // A control missing from the map, for example one added during the request, keeps its
            // current state.
            boolean enabled = busy ? false : enabledBeforeRequest.containsKey(control) ? enabledBeforeRequest.get(control) : control.isEnabled();
            control.setEnabled(enabled); control.setAlpha(enabled ? 1f : .55f);
        }
        // Cleared after restoring so the next request records fresh states.
        if (!busy) enabledBeforeRequest.clear();
    }

    private boolean persistSession(ManagerApi api, int companyId, boolean renew, long version) {
        // With remembering off, nothing is stored and the call counts as success.
        if (!rememberSession) return true;
        String token = api.sessionToken(); if (token.isEmpty()) return false;
        try {
            long now = System.currentTimeMillis();
            // Saved sessions last 30 days unless the server gives a shorter lifetime (in seconds).
            if (renew || sessionExpires == 0L) sessionExpires = 2592000000L + now;
            long lifetime = api.sessionLifetime();
            // The server lifetime is in seconds and only counts when it is under 30 days (2592000
            // s); it can only shorten the expiry. For example, 3600 returns now + 3,600,000 ms
            // when that is earlier.
            if (lifetime > 0L && lifetime < 2592000L) sessionExpires = Math.min(sessionExpires, now + lifetime * 1000L);
            sessions.save(api.origin(), token, companyId, sessionExpires, version);
            ManagerPush.bind(this, domain);
            return true;
        } catch (Exception exception) { return false; }
    }

    private void setRememberSession(boolean rememberSession) {
        this.rememberSession = rememberSession;
        getSharedPreferences("manager-preferences", MODE_PRIVATE).edit().putBoolean("rememberSession", rememberSession).apply();
        // Turning remembering off removes the push binding and stored session at once.
        if (!rememberSession) { ManagerPush.clear(this); sessions.clear(); return; }
        ManagerApi api = this.api;
        // Only a signed-in session, one that already has an overview, is stored.
        if (api != null && overview != null) {
            // Read on the UI thread so the io task sees the values from the moment of the change.
            int company = this.company; long version = sessions.version();
            io.execute(() -> { if (!persistSession(api, company, false, version)) runOnUiThread(() -> { if (alive) error("Oturum bu cihazda güvenli saklanamadı. Bu kullanımda giriş açık kalacak."); }); });
        }
    }

    private void resumeSession() {
        String pendingPair = this.pendingPair;
        // A pending pairing code takes precedence over restoring: the login screen is shown and
        // the code is processed.
        if (pendingPair != null) { this.pendingPair = null; login(false); pairScanned(pendingPair); return; }
        screen = "resume"; base(false); title("DORDERIA Yönetim", ""); content.addView(text("Oturumunuz kontrol ediliyor…", 15, MUTED, false)); setBusy(true);
        // Generation and store version are read on the UI thread before handing off to io.
        int generation = this.generation; long version = sessions.version();
        io.execute(() -> loadSavedSession(generation, version));
    }

    // Runs on the io thread; requestGeneration drops results of a screen that was left meanwhile.
    private void loadSavedSession(int requestGeneration, long version) {
        // With remembering off, the saved session is ignored and login is shown.
        SessionStore.Saved saved = rememberSession ? sessions.load(domain) : null;
        if (saved == null) { runOnUiThread(() -> { if (alive && requestGeneration == generation) { setBusy(false); login(false); } }); return; }
        ManagerApi restoredApi = new ManagerApi(saved.origin);
        // A token the API refuses clears the stored session.
        try { restoredApi.restoreSession(saved.token); } catch (IllegalArgumentException exception) { sessions.clear(); runOnUiThread(() -> { if (alive && requestGeneration == generation) { setBusy(false); login(false); } }); return; }
        try {
            JSONObject restored;
            // A rejected saved company falls back to the default one.
            try { restored = restoredApi.call("overview", with(new JSONObject(), "company_id", saved.company)); } catch (ManagerApi.Rejected rejected) { restored = restoredApi.call("overview", new JSONObject()); }
            // Keeps the saved expiry so a restore doesn't extend the 30-day window, since renew is
            // false.
            sessionExpires = saved.expires;
            // Saves the company the server actually answered with, which may be the default after
            // a rejection.
            boolean stored = persistSession(restoredApi, restored.optInt("company_id"), false, version);
            JSONObject restoredOverview = restored;
            runOnUiThread(() -> {
                if (alive && requestGeneration == generation) { setBusy(false); this.api = restoredApi; origin = saved.origin; signedIn(restoredOverview); if (!stored) error("Oturum bu cihazda güvenli saklanamadı."); return; }
                // The screen changed meanwhile, so the restored session is dropped instead of
                // adopted.
                restoredApi.clear();
            });
        } catch (Exception exception) {
            restoredApi.clear();
            boolean expired = exception instanceof ManagerApi.Expired;
            // Only an expired session is removed from storage; other failures keep it for a later
            // attempt.
            if (expired) sessions.clear();
            runOnUiThread(() -> resumeFailed(requestGeneration, saved, expired));
        }
    }

    // A failed restore leads to the sign-in form of the saved workspace; only an expired session was removed.
    private void resumeFailed(int requestGeneration, SessionStore.Saved saved, boolean expired) {
        if (!alive || requestGeneration != generation) return;
        setBusy(false); origin = saved.origin; login(false);
        error(expired ? "Oturumunuz sona erdi. Yeniden giriş yapın." : "Sunucuya ulaşılamadı. Bağlantınızı kontrol edip yeniden deneyin.");
    }

    interface Result { void accept(JSONObject response) throws Exception; }

    // Runs one API call off the UI thread; the reply is dropped if the screen changed meanwhile.
    private void request(String action, JSONObject body, Result result) {
        // Only one call runs at a time. A tap while a call is in flight is ignored rather than
        // queued.
        if (busy) return;
        setBusy(true);
        feedback.setVisibility(View.GONE);
        // Everything the worker needs is captured here on the UI thread, so a later sign-out,
        // company switch or new client cannot change what this call uses or how it stores its
        // session.
        int requestGeneration = generation;
        ManagerApi client = api;
        boolean signedIn = overview != null;
        int requestCompany = company;
        long version = sessions.version();
        io.execute(() -> {
            try {
                JSONObject response = client.call(action, body);
                // The password is stripped from the request body once the call returns, on both
                // the success and the failure path.
                body.remove("password");
                // A completed sign-in opens a new session that has to be stored.
                boolean fresh = (action.equals("login") || action.equals("totp") || action.equals("pair_login"))
                        && !response.optBoolean("mfa") && response.optInt("company_id") > 0;
                // Persisting is skipped, and counts as stored, when the call neither opened a
                // session nor ran signed in, and also for logout. Otherwise the session is saved
                // under the company from the reply, else from the body, else the one active when
                // the call started.
                boolean stored = !fresh && !signedIn || action.equals("logout") || persistSession(client,
                        response.optInt("company_id", body.optInt("company_id", requestCompany)), fresh, version);
                runOnUiThread(() -> {
                    // The reply is dropped if the activity has died or the screen generation moved
                    // on while the call ran.
                    if (alive && requestGeneration == generation) {
                        setBusy(false);
                        try {
                            result.accept(response);
                            // The storage warning is shown after the reply is applied, so it is
                            // not overwritten by the screen the reply draws.
                            if (!stored && rememberSession) {
                                error("Oturum bu cihazda güvenli saklanamadı.");
                            }
                        } catch (Exception ex) {
                            // A failing result handler only produces a message. Any partial screen
                            // it drew stays as it is.
                            error("Yanıt görüntülenemedi. Kaydı yenileyerek tekrar deneyin.");
                        }
                    }
                });
            } catch (Exception e) {
                body.remove("password");
                // An expired session is wiped on the worker thread, before the UI hop, so it is
                // gone even if the reply is later dropped.
                if (e instanceof ManagerApi.Expired) {
                    sessions.clear();
                }
                runOnUiThread(() -> {
                    if (alive && requestGeneration == generation) {
                        setBusy(false);
                        if (e instanceof ManagerApi.Expired) {
                            forget();
                            error(e.getMessage());
                            return;
                        }
                        // If the server rejects a submitted card draft, the submitted mark is
                        // cleared and the form is redrawn so it can be edited and sent again.
                        if (e instanceof ManagerApi.Rejected) {
                            Draft current = draft;
                            if (current != null && current.cardMeta != null && draft.submitted != null) {
                                draft.submitted = null;
                                draftForm();
                            }
                        }
                        // The three specific exceptions are all IOExceptions, so they must be
                        // tested before the generic IOException branch, which shows the
                        // exception's own message.
                        error(e instanceof UnknownHostException
                                ? "Sunucu bulunamadı. Çalışma alanı adresini ve internet bağlantınızı kontrol edin."
                                : e instanceof SSLException
                                ? "Sunucunun güvenlik sertifikası doğrulanamadı. Adres https ile ve geçerli sertifikalı olmalı."
                                : e instanceof SocketTimeoutException
                                ? "Bağlantı zaman aşımına uğradı. İşlem yaptıysanız yeniden göndermeden önce kaydı yenileyin."
                                : e instanceof IOException ? e.getMessage()
                                : "Bağlantı kurulamadı. İnternetinizi kontrol edin.");
                    }
                });
            }
        });
    }

    private void error(String value) {
        // A null message falls back to a generic text.
        String message = value == null ? "İşlem tamamlanamadı." : value;
        feedback.setText(message);
        feedback.setVisibility(View.VISIBLE);
        // When a selection window is open it covers the main feedback line, so the message is
        // repeated inside the window.
        if (selectionWindow != null && selectionWindow.isShowing() && selectionFeedback != null) {
            selectionFeedback.setText(message);
            selectionFeedback.setVisibility(View.VISIBLE);
        }
    }

    // Sign-in form, or the one-time code step when verify is set.
    private void login(boolean verify) {
        screen = "login";
        section = "";
        base(false);
        title(verify ? "Hesabınızı doğrulayın" : "Giriş yap",
                verify ? "Doğrulama uygulamanızdaki 6 haneli kodu girin." : "");
        LinearLayout form = card(content);
        if (verify) {
            EditText code = input(form, "Doğrulama kodu", "6 haneli kod", InputType.TYPE_CLASS_NUMBER);
            // The code field accepts at most 6 characters.
            code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            form.addView(button("Doğrula", true,
                    () -> request("totp", with(new JSONObject(), "code", code.getText().toString()), this::signedIn)));
            gap(form, 8);
            form.addView(quiet("Girişe dön", () -> {
                // The pending verification state is cleared on the client before the form goes
                // back to the first step.
                ManagerApi client = api;
                if (client != null) client.clear();
                login(false);
            }));
            return;
        }
        EditText workspace = input(form, "Çalışma alanı (firma adınız veya sunucu adresi)",
                "örnek: firmaadi  ·  erp.firmaniz.com", 17);
        workspace.setText(!origin.isEmpty() ? workspaceLabel(origin) : "");
        EditText email = input(form, "E-posta", "İşletme hesabınız", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input(form, "Parola", "Parolanız", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Runnable submit = () -> {
            try {
                // The origin is resolved first. An invalid workspace throws
                // IllegalArgumentException, and its message is shown on the workspace field.
                origin = OriginPolicy.resolve(workspaceInput(workspace.getText().toString()), domain);
                if (!email.getText().toString().trim().isEmpty() && password.length() != 0) {
                    // The old session, its expiry and the client are reset before sign-in, so
                    // nothing from the previous workspace rides along.
                    sessions.clear();
                    sessionExpires = 0L;
                    api = new ManagerApi(origin);
                    JSONObject body = with(with(new JSONObject(), "login", email.getText().toString().trim()),
                            "password", password.getText().toString());
                    // The field is cleared before the call starts, so the password stays only in
                    // the request body, which is stripped after the call.
                    password.setText("");
                    request("login", body, response -> {
                        if (response.optBoolean("mfa")) {
                            login(true);
                            return;
                        }
                        signedIn(response);
                    });
                    return;
                }
                error("E-posta ve parolanızı girin.");
            } catch (IllegalArgumentException ex) {
                workspace.setError(ex.getMessage());
            }
        };
        // The Go action is set here and matched in the listener below. The busy check stops a
        // second submit while a call runs.
        password.setImeOptions(EditorInfo.IME_ACTION_GO);
        password.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_GO && !busy) {
                submit.run();
                return true;
            }
            return false;
        });
        CheckBox box = new CheckBox(this);
        box.setText("Oturumumu açık tut");
        box.setChecked(rememberSession);
        box.setMinHeight(dp(48));
        box.setOnCheckedChangeListener((view, checked) -> setRememberSession(checked));
        controls.add(box);
        form.addView(box);
        form.addView(button("Giriş yap", true, submit));
        gap(form, 8);
        form.addView(button("QR ile bağlan", false, this::scanPair));
        gap(content, 10);
        content.addView(button("Örnek işletmeyle dene · hesap gerekmez", false, this::tryDemo));
        gap(content, 8);
        content.addView(text("Parolanız saklanmaz. Açık tutulan oturum cihazda şifrelenir.", 12, MUTED, false));
        gap(content, 12);
        content.addView(quiet("Hesabım yok", this::noAccount));
    }

    private String workspaceInput(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(new Locale("tr", "TR")).replace('ı', 'i');
        // Empty input falls back to the default origin.
        if (clean.isEmpty()) return defaultOrigin;
        // Input that already has a scheme is passed through unchanged.
        if (clean.contains("://")) return clean;
        if (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        if (!clean.contains(".")) clean = clean + "." + domain;
        return "https://" + clean;
    }

    private String workspaceLabel(String url) {
        String clean = url.replaceFirst("^https://", "");
        String wrapped = "www." + domain;
        if (clean.endsWith("." + domain) && !clean.equals(wrapped)) {
            return clean.substring(0, clean.length() - domain.length() - 1);
        }
        return clean;
    }

    private void noAccount() {
        new AlertDialog.Builder(this)
            .setTitle("DORDERIA hesabı")
            .setMessage("DORDERIA Yönetim, işletmenizin DORDERIA çalışma alanına bağlanır. Hesap işletme adına açılır.\n\n"
                + "Hesabınız yoksa workspace-provider.example adresinden 14 günlük ücretsiz deneme başvurusu yapabilir "
                + "ya da bizi arayabilirsiniz.\n\n"
                + "Hesabınız varsa yöneticinizden çalışma alanı adını (ör. firmaadi) ve giriş e-postanızı isteyin.\n\n"
                + "Önce bakmak isterseniz örnek işletmeyle deneyin.")
            .setNegativeButton("Kapat", null)
            .setNeutralButton("Örnek işletme", (d, w) -> tryDemo())
            .setPositiveButton("Ara", (d, w) -> {
                try {
                    ContactActions.open(this, "phone", "+905550000000");
                } catch (ActivityNotFoundException | IllegalArgumentException ex) {
                    // When no dialer can open, the number is shown in the message instead.
                    error("Arama açılamadı: +90 555 000 00 00");
                }
            })
            .show();
    }

    private void signedIn(JSONObject value) {
        overview = value;
        // The active company comes from the sign-in reply. When the reply has no company_id this
        // sets 0.
        company = value.optInt("company_id");
        home();
        checkUpdate();
        // Trial expiry warning once a week or less remains.
        JSONObject license = value.optJSONObject("lisans");
        if (license != null && "deneme".equals(license.optString("durum"))
                && license.optInt("kalan_gun", 99) <= 7) {
            showNotice(license.optString("mesaj"), null);
        }
        // A share queued before sign-in is opened once navigation has settled.
        ArrayList<Uri> images = pendingImages;
        // Queued images take precedence over a queued link, and both are cleared. Posting lets
        // home() finish drawing first, and the alive check skips the share if the activity has
        // died by then.
        if (images != null) {
            pendingImages = null;
            pendingShare = null;
            new Handler(getMainLooper()).post(() -> { if (alive) runImages(images); });
            return;
        }
        String url = pendingShare;
        if (url == null) return;
        pendingShare = null;
        new Handler(getMainLooper()).post(() -> { if (alive) shareChooser(url); });
    }

    private JSONObject sectionInfo(String key) {
        JSONArray sections = overview == null ? null : overview.optJSONArray("sections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                if (sections.optJSONObject(i).optString("key").equals(key)) {
                    return sections.optJSONObject(i);
                }
            }
        }
        return null;
    }

    private boolean canCreate(String key) {
        JSONObject info = sectionInfo(key);
        if (info == null) return false;
        if (key.equals("products")) {
            // Products need at least one catalog card and the card-specific create right, not the
            // general can_create.
            return overview.optInt("catalog_cards") > 0 && info.optBoolean("can_create_card");
        }
        return info.optBoolean("can_create");
    }

    private String sectionTitle(String key) {
        JSONObject info = sectionInfo(key);
        // The server title wins. The built-in names are only a fallback, and unknown keys fall
        // back to "Kişiler".
        if (info != null) return info.optString("title", key);
        switch (key) {
            case "crm": return "Fırsatlar";
            case "tasks": return "Görevlerim";
            case "projects": return "Projeler";
            case "project_tasks": return "Proje görevleri";
            case "sales": return "Satışlar";
            case "invoices": return "Faturalar";
            case "stock": return "Sevkiyatlar";
            case "purchase": return "Satın alma";
            case "products": return "Ürünler";
            case "inventory": return "Stok durumu";
            default: return "Kişiler";
        }
    }

    private String countLabel(JSONObject section) {
        int count = section.optInt("count");
        // Counts of 10000 or more get a plus sign, for example "10000+".
        return count + (count >= 10000 ? "+" : "");
    }

    private String draftTitle(String type) {
        switch (type) {
            case "products": return "Yeni ürün";
            case "sales": return "Yeni satış teklifi";
            case "purchase": return "Yeni satın alma";
            case "kargo": return "Yeni kargo";
            case "contacts": return "Yeni kişi";
            case "crm": return "Yeni fırsat";
            case "project_tasks": return "Yeni proje görevi";
            case "invoices": return "Yeni taslak fatura";
            default: return "Yeni görev";
        }
    }

    private ArrayList<String> createKeys() {
        ArrayList<String> keys = new ArrayList<>();
        // This order is the order of the quick-create menu. Invoices and inventory are never
        // offered here.
        for (String key : new String[]{"products", "contacts", "sales", "purchase", "kargo", "crm", "tasks", "project_tasks"}) {
            if (canCreate(key)) keys.add(key);
        }
        return keys;
    }

    // Lists the record types the user may create; picking one opens its draft.
    private void quickCreate() {
        ArrayList<String> keys = createKeys();
        if (keys.isEmpty()) return;
        String[] labels = new String[keys.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = draftTitle(keys.get(i));
        choices("Yeni kayıt", labels, which -> {
            // The chosen index maps straight into keys, which is built in the same order as
            // labels.
            if (!busy) leaveDraft(() -> newDraft(keys.get(which)));
        });
    }

    private void sectionHeading(String title) {
        TextView heading = headingText(title, 14);
        pad(heading, 0, 2);
        content.addView(heading);
    }

    // ───────────────────────── menu and general screens ─────────────────────────

    private void moreMenu() {
        // The menu reads user and company data from the overview, so it does nothing before
        // sign-in.
        if (overview == null) return;
        LinearLayout sheet = col();
        pad(sheet, 14, 6);
        ScrollView sv = new ScrollView(this);
        LinearLayout scrolled = col();
        sv.addView(scrolled);
        sheet.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        Dialog target = fullScreenWindow("Menü", sheet);

        // User header.
        LinearLayout header = row();
        pad(header, 4, 10);
        String user = overview.optString("user");
        // The avatar shows the upper-cased first letter of the user name, or "?" when there is no
        // name.
        TextView avatar = text(user.isEmpty() ? "?" : user.substring(0, 1).toUpperCase(new Locale("tr", "TR")), 16, Color.WHITE, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(bg(TEAL, 20));
        header.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout who = col();
        pad(who, 10, 0);
        TextView name = text(user, 15, INK, false);
        medium(name);
        who.addView(name);
        who.addView(text(overview.optString("company"), 12, MUTED, false));
        header.addView(who, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        scrolled.addView(header);

        gap(scrolled, 6);
        LinearLayout toolsCard = card(scrolled);
        pad(toolsCard, 6, 2);
        // first is passed along the rows so that only the first visible row in the card has no
        // divider.
        boolean first = true;
        if (overview.optInt("business_reports") > 0) {
            first = menuSheetRow(toolsCard, first, "📊", "Raporlar", "Dönem karşılaştırmalı özetler, kargo durumları", () -> { target.dismiss(); reports(); });
        }
        first = menuSheetRow(toolsCard, first, "🗂\ufe0f", "Tüm bölümler", "Bütün listeler, sekmelerle aynı gruplarda", () -> { target.dismiss(); work(); });
        if (sectionInfo("tasks") != null) {
            first = menuSheetRow(toolsCard, first, "✅", "Görevlerim", "Size atanmış işler", () -> { target.dismiss(); openList("tasks"); });
        }
        if (overview.optBoolean("can_manage_team")) {
            menuSheetRow(toolsCard, first, "👥", "Ekip ve roller", "Kullanıcı davet et, rol ve cihazlar", () -> { target.dismiss(); team("", 0); });
        }

        gap(scrolled, 8);
        LinearLayout accountCard = card(scrolled);
        pad(accountCard, 6, 2);
        // The account card starts its own divider chain, so it passes true.
        menuSheetRow(accountCard, true, "⚙\ufe0f", "Hesap ve ayarlar", "Uygulama kilidi, yazı boyutu, bildirimler, çıkış", () -> { target.dismiss(); account(); });
    }

    // One grouped menu row (icon in a soft tile, title + one muted line, disclosure chevron).
    // Returns false so the following row draws a divider above itself.
    private boolean menuSheetRow(LinearLayout card, boolean first, String icon, String title, String subtitle, Runnable targetAction) {
        if (!first) line(card);
        LinearLayout item = row();
        item.setMinimumHeight(dp(60));
        pad(item, 6, 6);
        TextView tile = text(icon, 18, INK, false);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(bg(SOFT, 12));
        item.addView(tile, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout labels = col();
        pad(labels, 12, 0);
        TextView main = text(title, 15, INK, false);
        medium(main);
        labels.addView(main);
        labels.addView(text(subtitle, 12, MUTED, false));
        item.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        item.addView(text("›", 22, MUTED, false));
        clickable(item, targetAction);
        card.addView(item);
        return false;
    }

    // First word of the signed-in user's name.
    private String firstName() {
        // The name is trimmed first, so a space found here is always inside the name. A name
        // without a space is returned whole.
        String raw = overview == null ? "" : overview.optString("user").trim();
        int space = raw.indexOf(' ');
        return space > 0 ? raw.substring(0, space) : raw;
    }

    private void medium(TextView view) { view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); }

    // Line quantity, tolerant of "2,5" and junk (→0).
    private double qtyOf(JSONObject line) {
        try {
            // A missing quantity counts as 1 and a comma is read as a decimal point. For example,
            // "2,5" gives 2.5.
            return Double.parseDouble(line.optString("quantity", "1").trim().replace(',', '.'));
        } catch (Exception ex) { return 0; }
    }

    // Whole numbers without a trailing ".0".
    private String qtyText(double value) {
        // Whole values below one billion are printed as integers, so 3.0 becomes "3". Other values
        // use three decimals with trailing zeros removed and no thousands dots, so 1000.5 becomes
        // "1000,5", which qtyOf reads back unchanged.
        if (value == Math.rint(value) && Math.abs(value) < 1_000_000_000) return String.valueOf((long) value);
        return reportMoney(value, 3).replace(".", "").replaceAll("0+$", "");
    }

    private String curSym(String code) {
        // Null, empty or "TRY" show as "₺". Any other code is shown as it is, for example "EUR".
        if (code == null || code.isEmpty() || code.equals("TRY")) return "₺";
        return code;
    }

    /**
     * Builds the partner picker, product lines and indicative subtotal. When locked, the picker,
     * steppers, quantity fields and add/remove buttons are still shown but do nothing.
     */
    private void commercialForm(Draft draft, LinearLayout wrap, boolean locked) {
        // Product and quantity lines with a live indicative subtotal.
        boolean sale = draft.key.equals("sales") || (draft.key.equals("invoices") && draft.invoiceKind.equals("out_invoice"));
        // Partner header: initials avatar + picker row.
        wrap.addView(text(sale?"MÜŞTERİ":"TEDARİKÇİ",11,MUTED,true)); gap(wrap,6);
        LinearLayout partner=row(); partner.setMinimumHeight(dp(52));
        if(draft.partnerId>0) {
            // Upper-cased with the Turkish locale, so a leading "i" becomes "İ".
            TextView avatar=text(draft.partnerName.isEmpty()?"?":draft.partnerName.substring(0,1).toUpperCase(new Locale("tr","TR")),16,Color.WHITE,true);
            avatar.setGravity(Gravity.CENTER); avatar.setBackground(bg(TEAL,20)); partner.addView(avatar,new LinearLayout.LayoutParams(dp(40),dp(40)));
            LinearLayout pt=col(); pad(pt,10,0);
            TextView nm=text(draft.partnerName,15,INK,false); medium(nm); nm.setMaxLines(2); nm.setEllipsize(TextUtils.TruncateAt.END); pt.addView(nm);
            partner.addView(pt,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            if(!locked) partner.addView(text("Değiştir",13,TEAL,true));
        } else {
            TextView plus=text("+",22,TEAL,true); plus.setGravity(Gravity.CENTER); plus.setBackground(bg(SOFT,20)); partner.addView(plus,new LinearLayout.LayoutParams(dp(40),dp(40)));
            LinearLayout pt=col(); pad(pt,10,0);
            pt.addView(text(sale?"Müşteri seçin":"Tedarikçi seçin",15,TEAL,true));
            pt.addView(text("Ad veya telefonla arayın",12,MUTED,false));
            partner.addView(pt,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            partner.addView(text("›",22,MUTED,false));
        }
        partner.setContentDescription(draft.partnerId>0 ? (sale?"Müşteri: ":"Tedarikçi: ")+draft.partnerName+". Değiştirmek için dokunun." : (sale?"Müşteri seçin":"Tedarikçi seçin"));
        // The picked partner's id and name go into the draft, then the form is rebuilt to show
        // them.
        if(!locked) clickable(partner,()->options("partners",sale?"Müşteri seçin":"Tedarikçi seçin",o->{draft.partnerId=o.optInt("id");draft.partnerName=o.optString("name");draftForm();}));
        wrap.addView(partner); gap(content,6);

        // Products section: card container + per-line rows.
        LinearLayout head=row(); pad(head,4,0); head.addView(text("ÜRÜNLER",11,MUTED,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        if(draft.lines.length()>0) head.addView(text(draft.lines.length()+" kalem",11,MUTED,false)); content.addView(head); gap(content,4);
        LinearLayout list=card(content);
        TextView totalView=text("",20,INK,true); totalView.setGravity(Gravity.END);
        ArrayList<TextView> lineTotals=new ArrayList<>();
        Runnable refreshTotals=()->{
            double sum=0; boolean costBasis=false;
            // Lines without a price add nothing to the sum and mark the total as approximate with
            // a "≈ " prefix. Example: 3 × 10.5 plus one unpriced line shows "≈ " and 31.5.
            // lineTotals is filled in the same order as draft.lines, so index i matches; the
            // i<size check covers lines added after the rows were built.
            for(int i=0;i<draft.lines.length();i++){JSONObject ln=draft.lines.optJSONObject(i); double qty=qtyOf(ln); if(ln.has("price")){sum+=qty*ln.optDouble("price"); if(i<lineTotals.size()) lineTotals.get(i).setText(reportMoney(qty*ln.optDouble("price"),2)+" "+curSym(ln.optString("currency")));} else costBasis=true;}
            // The currency symbol comes from the first line only; with no lines the total shows
            // "—".
            totalView.setText(draft.lines.length()==0?"—":((costBasis?"≈ ":"")+reportMoney(sum,2)+" "+(draft.lines.length()>0?curSym(draft.lines.optJSONObject(0).optString("currency")):"₺")));
        };
        if(draft.lines.length()==0){ TextView e=text("Henüz ürün eklenmedi. Aşağıdan ürün seçin.",13,MUTED,false); pad(e,4,10); list.addView(e); }
        for(int i=0;i<draft.lines.length();i++){
            JSONObject ln=draft.lines.optJSONObject(i); if(i>0) divider(list);
            LinearLayout block=col(); pad(block,2,6);
            LinearLayout top=row(); top.setGravity(Gravity.TOP);
            LinearLayout nameCol=col();
            TextView nm=text(ln.optString("name"),14,INK,false); medium(nm); nm.setMaxLines(2); nm.setEllipsize(TextUtils.TruncateAt.END); nameCol.addView(nm);
            ArrayList<String> bits=new ArrayList<>(); if(!ln.optString("code").isEmpty()) bits.add(ln.optString("code")); if(ln.has("price")) bits.add(reportMoney(ln.optDouble("price"),2)+" "+curSym(ln.optString("currency"))+(ln.optString("uom").isEmpty()?"":" / "+ln.optString("uom")));
            if(!bits.isEmpty()){gap(nameCol,2);nameCol.addView(text(TextUtils.join(" · ",bits),12,MUTED,false));}
            top.addView(nameCol,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            // index is captured per row; removing a line rebuilds the whole form, so the other
            // rows never hold stale indices.
            int index=i; View del=iconButton(3,"Ürünü kaldır: "+ln.optString("name"),false,()->{draft.lines.remove(index);draftForm();});
            del.setEnabled(!locked); top.addView(del,new LinearLayout.LayoutParams(dp(40),dp(40))); block.addView(top);
            gap(block,6);
            LinearLayout qr=row();
            LinearLayout stepper=row(); GradientDrawable sb=bg(Color.WHITE,10); sb.setStroke(dp(1),LINE); stepper.setBackground(sb);
            // Saved view state is off so each rebuild shows the quantity held in the draft line.
            EditText qty=new EditText(this); qty.setTextSize(15); qty.setTextColor(INK); qty.setGravity(Gravity.CENTER); qty.setBackground(null); qty.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); qty.setSingleLine(true); qty.setSaveEnabled(false); qty.setText(qtyText(qtyOf(ln))); qty.setContentDescription("Miktar, "+ln.optString("name")); qty.setEnabled(!locked);
            observe(qty,v->{with(ln,"quantity",v);refreshTotals.run();});
            TextView minus=text("−",20,TEAL,true); minus.setGravity(Gravity.CENTER); minus.setContentDescription("Miktarı azalt");
            TextView plus=text("+",20,TEAL,true); plus.setGravity(Gravity.CENTER); plus.setContentDescription("Miktarı artır");
            if(!locked){
                // Decrements only while the value is above 1. Example: 2 → 1, 1 stays 1, 1.5 →
                // 0.5. The stepper writes into the field, so the observer below is the one path
                // that stores the quantity and refreshes totals.
                clickable(minus,()->{double value=qtyOf(ln); if(value>1) qty.setText(qtyText(value-1));});
                clickable(plus,()->qty.setText(qtyText(qtyOf(ln)+1)));
            }
            stepper.addView(minus,new LinearLayout.LayoutParams(dp(44),dp(44)));
            stepper.addView(qty,new LinearLayout.LayoutParams(dp(64),dp(44)));
            stepper.addView(plus,new LinearLayout.LayoutParams(dp(44),dp(44)));
            qr.addView(stepper);
            if(!ln.optString("uom").isEmpty()){TextView u=text(ln.optString("uom"),12,MUTED,false);pad(u,8,0);qr.addView(u);}
            TextView lt=text("",14,INK,true); lt.setGravity(Gravity.CENTER_VERTICAL|Gravity.END); lineTotals.add(lt); qr.addView(lt,new LinearLayout.LayoutParams(0,dp(44),1));
            block.addView(qr); list.addView(block);
        }
        // The add button shows only while there are fewer than 30 lines. Picking a product already
        // listed raises its quantity by one instead of adding a duplicate. Quantity is stored as
        // text ("1"). Price, uom, code and currency are copied only when the option has a price,
        // so other products count toward an approximate total.
        if(draft.lines.length()<30){ gap(list,4); View add=button("+ Ürün ekle",false,()->options(sale?"sale_products":"purchase_products","Ürün seçin",o->{int id=o.optInt("id"); boolean exists=false; for(int i=0;i<draft.lines.length();i++) if(draft.lines.optJSONObject(i).optInt("product_id")==id){exists=true;with(draft.lines.optJSONObject(i),"quantity",qtyText(qtyOf(draft.lines.optJSONObject(i))+1)); break;} if(!exists){JSONObject ln=with(with(with(new JSONObject(),"product_id",id),"name",o.optString("title",o.optString("name"))),"quantity","1"); if(o.has("price")){with(ln,"price",o.optDouble("price"));with(ln,"uom",o.optString("uom"));with(ln,"code",o.optString("code"));with(ln,"currency",o.optString("currency"));} draft.lines.put(ln);} draftForm();}));add.setEnabled(!locked);list.addView(add); }
        if(draft.lines.length()>0){ gap(content,6); LinearLayout sum=card(content); LinearLayout srow=row(); srow.addView(text("Tahmini ara toplam",14,INK,false),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); srow.addView(totalView); sum.addView(srow); gap(sum,2); sum.addView(text(sale?"Vergi hariç liste fiyatlarıyla. Müşteriye özel fiyat, indirim ve vergiler taslakta kesinleşir.":"Vergi hariç maliyet fiyatlarıyla. Tedarikçi fiyatı ve vergiler taslakta kesinleşir.",11,MUTED,false)); }
        // Runs after all rows exist so every line total is filled on first display.
        refreshTotals.run();
    }

    private void optionRow(LinearLayout list, JSONObject item, Runnable action) {
        LinearLayout wrap=col();pad(wrap,4,8);wrap.setMinimumHeight(dp(52));TextView t=text(item.optString("title",item.optString("name")),15,INK,false);medium(t);t.setMaxLines(2);wrap.addView(t);
        ArrayList<String> parts=new ArrayList<>(); if(!item.optString("code").isEmpty()) parts.add(item.optString("code")); parts.add(reportMoney(item.optDouble("price"),2)+" "+curSym(item.optString("currency"))+(item.optString("uom").isEmpty()?"":" / "+item.optString("uom")));
        // Stock appears only when present and non-null, and turns red at zero or below.
        if(!item.isNull("stock")&&item.has("stock")) parts.add("Stok "+qtyText(item.optDouble("stock"))); TextView m=text(TextUtils.join(" · ",parts),12,(!item.isNull("stock")&&item.has("stock")&&item.optDouble("stock")<=0)?RED:MUTED,false);wrap.addView(m);
        clickable(wrap,action);list.addView(wrap,new LinearLayout.LayoutParams(MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The active tab is not clickable. Tapping another one sets filter and reloads the list with
     * the current query.
     */
    private void listTabs(String source, JSONArray metrics, String active) {
        // Horizontally scrolling filter tabs; 40 dp touch height.
        HorizontalScrollView scroll=new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs=row();pad(tabs,0,2);
        for(int i=0;i<metrics.length();i++){
            JSONObject metric=metrics.optJSONObject(i); boolean on=metric.optString("key").equals(active);
            LinearLayout chip=row();pad(chip,14,0);chip.setMinimumHeight(dp(40));chip.setGravity(Gravity.CENTER_VERTICAL);GradientDrawable tb=bg(on?TEAL:Color.WHITE,20);if(!on)tb.setStroke(dp(1),LINE);chip.setBackground(tb);
            TextView tl=text(metric.optString("label"),13,on?Color.WHITE:INK,false);medium(tl);chip.addView(tl);
            // A zero count hides the badge, except on "k_all", which always shows it.
            int value=metric.optInt("count");if(value>0||metric.optString("key").equals("k_all")){TextView badge=text(String.valueOf(value),12,on?Color.WHITE:MUTED,true);pad(badge,6,0);chip.addView(badge);}
            chip.setContentDescription(metric.optString("label")+", "+value+" kayıt"+(on?", seçili":""));
            String metricKey=metric.optString("key"); if(!on) clickable(chip,()->{filter=metricKey;list(source,query,0);});
            // The start margin goes only between chips, not before the first one.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(40));if(i>0)lp.setMarginStart(dp(6));tabs.addView(chip,lp);
        }
        scroll.addView(tabs); content.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); gap(content,8);
    }

    /**
     * "orange" and "amber" share one color; unknown tones fall back to INK. tone must not be null:
     * switching on a null String throws NullPointerException.
     */
    private int toneColor(String tone){switch(tone){case"orange":case"amber":return ORANGE;case"green":return GREEN;case"red":return RED;case"blue":return TEAL;default:return INK;}}

    private void home() {
        intakeReturn=false;
        // Resets every navigation field, so returning home drops any filter, detail, analysis or
        // search context.
        partnerParent=0; ecoDetail=false; webParentId=0; ledgerDetail=false; filter="all"; analysisKey=""; screen="home"; section=""; base(true);
        if(updateInfo!=null) updateBanner();
        // Top-level hub: search, today's panel, pending work.
        fromSearch=false;
        // Search box opens the search screen.
        LinearLayout search=row(); pad(search,16,0); search.setBackground(bg(Color.WHITE,14));
        search.addView(text("🔍  Müşteri, ürün, barkod, sipariş ara…",15,MUTED,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        clickable(search,()->searchScreen(""));
        content.addView(search,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52))); gap(content,10);
        todayPanel(true);
        // Pending work: metrics with open items, sorted by rank.
        JSONArray metrics=null; feedGroup=null;
        content.addView(headingText("Sizi bekleyenler",18)); gap(content,6);
        // overview must already be loaded. A missing home_report leaves metrics null and shows the
        // empty state.
        JSONObject report=overview.optJSONObject("home_report"); if(report!=null) metrics=report.optJSONArray("metrics");
        ArrayList<JSONObject> pending=new ArrayList<>();
        // Only metrics with open items and a known section become cards.
        if(metrics!=null) for(int i=0;i<metrics.length();i++){JSONObject item=metrics.optJSONObject(i); if(item!=null&&item.optInt("count")>0&&sectionInfo(item.optString("key"))!=null) pending.add(item);}
        // Collections.sort is stable, so metrics of equal rank keep their order from the report.
        Collections.sort(pending,(a,b)->Integer.compare(rank(a),rank(b)));
        if(pending.isEmpty()) empty("Bekleyen iş yok","Yeni sipariş, sevkiyat veya geciken fatura olduğunda burada görünür.");
        // Only the first card gets the true flag.
        for(int i=0;i<pending.size();i++) feedCard(pending.get(i),i==0);
        gap(content,6); todayPanel(false);
        if(report!=null){gap(content,2);content.addView(text("Son güncelleme: "+localDate(report.optString("as_of"))+" · yenilemek için ↻",11,MUTED,false));}
    }

    /**
     * With title true this draws the top block (date and KPI cards). With false it draws the
     * bottom block (7-day chart and channel boxes). Nothing is drawn if the overview has no
     * "today" object.
     */
    private void todayPanel(boolean title) {
        JSONObject today = overview.optJSONObject("today");
        if (today == null) return;
        String symbol = today.optString("currency_symbol", "₺");
        boolean selfScope = "own".equals(today.optString("finance_scope"));
        if (title) {
            TextView date = headingText(today.optString("date_label"), 22);
            date.setMaxLines(2); content.addView(date, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(content, 6);
            JSONArray cards = today.optJSONArray("kpis");
            if (cards != null && cards.length() > 0) {
                boolean narrow = stackedText(); int per = narrow ? 1 : 2;
                for (int i = 0; i < cards.length(); i += per) {
                    LinearLayout row = row(); row.setBaselineAligned(false);
                    for (int j = i; j < Math.min(i + per, cards.length()); j++) {
                        JSONObject card = cards.optJSONObject(j);
                        LinearLayout item = col(); pad(item, 12, 10); item.setBackground(bg(Color.WHITE, 16));
                        item.addView(text(card.optString("label"), 12, MUTED, true)); gap(item, 2);
                        int color = toneColor(card.optString("tone"));
                        // Only green and red tones colour the value. Any other tone leaves it in
                        // the main text colour.
                        TextView value = text(reportMoney(card.optDouble("value"), 0)+" "+symbol, 22, card.optString("tone").equals("green")||card.optString("tone").equals("red") ? color : INK, true);
                        value.setMaxLines(1); item.addView(value); gap(item, 2);
                        TextView sub = text(card.optString("sub"), 11, card.optString("tone").equals("red")?RED:MUTED, card.optString("tone").equals("red"));
                        sub.setMaxLines(2); item.addView(sub);
                        String target = card.optString("target");
                        // Kırmızı fatura kartı özet filtresiyle fatura raporunu, diğerleri kendi listesini açar.
                        if (target.equals("invoices") && card.optString("tone").equals("red") && sectionInfo("invoices") != null)
                            clickable(item, () -> openReport("invoices"));
                        else if (!target.isEmpty() && sectionInfo(target) != null) clickable(item, () -> openList(target));
                        item.setContentDescription(card.optString("label")+", "+reportMoney(card.optDouble("value"),0)+" "+symbol+", "+card.optString("sub"));
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f); if (j>i) p.setMarginStart(dp(8)); row.addView(item, p);
                    }
                    // If the last row has only one card, an invisible weighted spacer keeps that
                    // card at half width instead of stretching it across the row.
                    if (per == 2 && i + 1 == cards.length()) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,1,1f); p.setMarginStart(dp(8)); row.addView(new View(this), p); }
                    content.addView(row); gap(content, 8);
                }
            } else if (cards == null || cards.length() == 0) {
                // Shown in place of the KPI grid when the server sends no cards.
                content.addView(text("Merhaba "+firstName()+". Bugün yapılacaklar aşağıda.", 13, MUTED, false)); gap(content, 10);
            }
        } else {
            // ALT: 7 günlük satış grafiği + kanal dağılımı.
            JSONArray week = today.optJSONArray("week");
            if (week != null && week.length() > 0) {
                double max = 0, sum = 0;
                for (int i = 0; i < week.length(); i++) {
                    double value = week.optJSONObject(i).optDouble("value");
                    max = Math.max(max, value); sum += value;
                }
                LinearLayout chart = col(); pad(chart, 12, 10); chart.setBackground(bg(Color.WHITE, 16));
                LinearLayout head = row();
                head.addView(text(selfScope ? "Son 7 gün satışlarım" : "Son 7 gün satış", 13, INK, true), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
                TextView total = text(reportMoney(sum,0)+" "+symbol, 13, TEAL, true); total.setMaxLines(1); head.addView(total, new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); chart.addView(head); gap(chart, 8);
                LinearLayout bars = row(); bars.setGravity(Gravity.BOTTOM); bars.setBaselineAligned(false);
                int maxHeight = dp(84);
                for (int i = 0; i < week.length(); i++) {
                    JSONObject day = week.optJSONObject(i); double value = day.optDouble("value");
                    boolean latest = i == week.length()-1;   // son çubuk vurgulanır
                    LinearLayout barColumn = col(); barColumn.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    View bar = new View(this); bar.setBackground(bg(latest ? ORANGE : Color.rgb(170, 193, 209), 5));
                    // Bar height scales against the week's largest value, with a 4dp floor so
                    // small or zero days stay visible. For example, a maximum of 1000 and a value
                    // of 250 give 84 * 250 / 1000 = 21dp. When the maximum is 0 or lower, every
                    // bar gets the 4dp floor.
                    int height = max > 0 ? Math.max(dp(4), (int)Math.round(maxHeight*value/max)) : dp(4);
                    barColumn.addView(bar, new LinearLayout.LayoutParams(dp(18), height)); gap(barColumn, 4);
                    barColumn.addView(text(day.optString("label"), 10, latest ? INK : MUTED, latest));
                    barColumn.setContentDescription(day.optString("label")+" "+reportMoney(value,0)+" "+symbol);
                    // Each column has a fixed height (label room plus the tallest bar). With
                    // bottom gravity this keeps all bars on one baseline whatever the label
                    // height.
                    bars.addView(barColumn, new LinearLayout.LayoutParams(0, dp(22)+maxHeight, 1));
                }
                chart.addView(bars); if (sectionInfo("sales") != null) clickable(chart,()->openList("sales"));
                content.addView(chart,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); gap(content,8);
            }
            JSONArray channels = today.optJSONArray("channels");
            if (channels != null && channels.length() > 0) {
                LinearLayout row = row(); row.setBaselineAligned(false);
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject c = channels.optJSONObject(i);
                    LinearLayout b = col(); pad(b, 10, 8); b.setBackground(bg(Color.WHITE, 14));
                    b.addView(text(c.optString("label"), 11, MUTED, true)); b.addView(text(c.optString("value"), 13, INK, true));
                    if (!c.optString("sub").isEmpty()) b.addView(text(c.optString("sub"), 11, toneColor(c.optString("tone")), true));
                    String key = c.optString("key");
                    // The web channel opens e-commerce only when that module is available.
                    // Otherwise it falls through to the normal section check like any other key.
                    if (key.equals("web") && overview.optBoolean("ecommerce_available")) clickable(b,()->ecommerce(0));
                    else if (sectionInfo(key) != null) clickable(b,()->openList(key));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,MATCH_PARENT,1); if(i>0)p.setMarginStart(dp(6)); row.addView(b,p);
                }
                content.addView(row); gap(content, 12);
            }
        }
    }

    // Sıralama önceliği: kırmızı ton → mp_/kargo → stok → diğerleri.
    private int rank(JSONObject item) {
        String key = item.optString("key");
        if (item.optString("tone").equals("red")) return 0;
        if (key.startsWith("mp_") || key.equals("kargo")) return 1;
        if (key.equals("stock")) return 2;
        return 3;
    }

    private void legacyHome() {
        // Every detail and filter flag is cleared here, so returning home never carries list,
        // ledger, e-commerce or analysis state into the next screen.
        partnerParent=0; ecoDetail=false; webParentId=0; ledgerDetail=false; filter="all"; analysisKey=""; screen="home"; section=""; base(true);
        // The index must be read before removeView, so the split layout takes the scroll view's
        // exact slot in root.
        LinearLayout summary = col(); pad(summary,12,2); int index = root.indexOfChild(scroll); root.removeView(scroll);
        HomeSplitLayout split = new HomeSplitLayout(this, summary, scroll);
        root.addView(split,index,new LinearLayout.LayoutParams(MATCH_PARENT,0,1f));

        homeReport(summary);
        if (overview.optBoolean("ecommerce_available")) menuRow(card(content),"E-ticaret · Web siparişleri",()->ecommerce(0));
        JSONArray visible = overview.optJSONArray("sections");
        // With no visible sections the method returns here, so the team row below is not added
        // either.
        if (visible == null || visible.length() == 0) { empty("Görüntülenebilen bölüm yok", "Bu hesap için uygulama yetkilerini şirket yöneticinizle kontrol edin."); return; }
        boolean narrowPortrait = stackedText();
        int per = narrowPortrait ? 1 : 2;
        for (int i=0;i<visible.length();i+=per) {
            LinearLayout row=row(); row.setBaselineAligned(false);
            for(int j=i;j<Math.min(i+per,visible.length());j++){
                JSONObject item=visible.optJSONObject(j);
                LinearLayout button=row(); pad(button,8,4);button.setMinimumHeight(dp(56));GradientDrawable surface=bg(Color.WHITE,10);surface.setStroke(dp(1),LINE);button.setBackground(surface);
                int accent = sectionColorFor(item.optString("key"));
                View strip = new View(this); strip.setBackground(bg(accent,2)); button.addView(strip,new LinearLayout.LayoutParams(dp(3),dp(32)));
                LinearLayout labels=col();pad(labels,6,0);labels.addView(text(item.optString("title"),14,accent,true));labels.addView(text(countLabel(item)+" kayıt",12,MUTED,false));button.addView(labels,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));button.addView(text("›",18,MUTED,false));
                clickable(button,()->openList(item.optString("key")));button.setContentDescription(item.optString("title")+", "+countLabel(item)+" kayıt");LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,MATCH_PARENT,1f);if(j>i)p.setMarginStart(dp(4));row.addView(button,p);
            }
            if(per==2&&i+1==visible.length()){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,1,1f);p.setMarginStart(dp(4));row.addView(new View(this),p);}content.addView(row);gap(content,4);
        }
        if(overview.optBoolean("can_manage_team"))menuRow(card(content),"Ekip ve roller",()->team("",0));
    }
    
    private void homeReport(LinearLayout target) {
        JSONObject report = overview.optJSONObject("home_report");
        JSONArray metrics = report == null ? null : report.optJSONArray("metrics");
        LinearLayout ops = card(target); LinearLayout head = row();
        head.addView(headingText("Güncel durum",14), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // Hızlı Yaratma Menüsü Butonu
        if (!createKeys().isEmpty()) head.addView(button("+ Yeni",true, this::quickCreate));
        else head.setMinimumHeight(dp(28));
        ops.addView(head);
        // The header card, including the create button, is still shown when there are no metrics.
        // Only the tiles and the "as of" line are skipped.
        if (metrics == null || metrics.length() == 0) return;
        gap(ops,4);boolean wide = !stackedText();int per=wide?2:1;
        for(int i=0;i<metrics.length();i+=per){
            LinearLayout row=row();row.setBaselineAligned(false);
            for(int j=i;j<Math.min(i+per,metrics.length());j++){
                // The red tone overrides the section colour only when the count is above zero. A
                // red metric with count 0 keeps its normal colour.
                JSONObject item=metrics.optJSONObject(j);LinearLayout b=row();pad(b,6,2);int tone=sectionColorFor(item.optString("key"));if(item.optString("tone").equals("red")&&item.optInt("count")>0)tone=Color.rgb(169,53,47);b.setBackground(bg(Color.rgb(245,248,251),6));
                // Capped counts show "10.000+". Any value longer than 4 characters drops from size
                // 23 to 16 so it fits the tile.
                String value=item.optBoolean("capped")?"10.000+":Integer.toString(item.optInt("count"));TextView number=text(value,value.length()>4?16:23,tone,true);number.setMinWidth(dp(20));b.addView(number);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);lp.setMarginStart(dp(6));b.addView(text(item.optString("label"),12,INK,true),lp);b.setMinimumHeight(dp(48));b.setContentDescription(item.optString("label")+", "+value);clickable(b,()->openReport(item.optString("key")));
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);if(j>i)p.setMarginStart(dp(4));row.addView(b,p);
            }
            // A gap is added only between rows, never after the last row.
            if(per==2&&i+1==metrics.length()){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,1,1);p.setMarginStart(dp(4));row.addView(new View(this),p);}ops.addView(row);if(i+per<metrics.length())gap(ops,4);
        }
        // report is non-null here, because metrics could only be non-empty if report existed.
        gap(ops,2);ops.addView(text(localDate(report.optString("as_of")),10,MUTED,false));
    }

    private void openReport(String key) {
        if (sectionInfo(key) == null) return;
        // Navigation state is reset and filter is set to "report", so the list opens on the
        // summary filter with fresh paging and no search text.
        sort="recent"; filter="report"; query=""; offset=0; list(key,"",0);
    }


    /**
     * Returns the label of the home_report metric with the matching key. Falls back to a generic
     * label when there is no report or no match.
     */
    private String reportLabel(String key) { JSONObject r=overview.optJSONObject("home_report"); JSONArray m=r==null?null:r.optJSONArray("metrics"); if(m!=null)for(int i=0;i<m.length();i++)if(m.optJSONObject(i).optString("key").equals(key))return m.optJSONObject(i).optString("label"); return "Özet filtresi"; }

    private JSONObject reportParams() { return with(with(with(params(),"period",reportPeriod),"date_from",reportFrom),"date_to",reportTo); }

    /**
     * Loads the reports screen for the current period. The response decides the date range that is
     * shown.
     */
    private void reports() { request("reports", reportParams(), report -> {
        // The dates resolved by the server overwrite the local range, so the next reportParams()
        // call sends concrete dates rather than only the period name.
        reportFrom=report.optString("date_from"); reportTo=report.optString("date_to"); screen="reports"; ecoDetail=false; webParentId=0; ledgerDetail=false; section=""; analysisKey=""; filter="all"; base(true); heading("Raporlar","Dönem seç",this::reportPeriods);
        if(report.optBoolean("ledger_available"))menuRow(card(content),"Borç · Alacak · Bakiye",()->openLedger(0));
        LinearLayout dateRow = row(); dateRow.addView(text(reportDate(reportFrom)+" – "+reportDate(reportTo),13,INK,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        dateRow.addView(quiet("ⓘ",()->{JSONArray notes=report.optJSONArray("notes");StringBuilder message=new StringBuilder();if(notes!=null)for(int i=0;i<notes.length();i++)message.append(notes.optString(i)).append("\n\n");message.append("Saat dilimi: ").append(report.optString("timezone"));help("Rapor kapsamı",message.toString());}));
        content.addView(dateRow);
        content.addView(text("Önceki dönem: "+reportDate(report.optString("previous_from"))+" – "+reportDate(report.optString("previous_to")),11,MUTED,false));
        JSONArray cards=report.optJSONArray("cards"); if(cards==null||cards.length()==0){empty("Görüntülenebilen rapor yok","Kurulu uygulamalar ve hesabınızın okuma yetkileri esas alınır.");return;}
        String currentGroup="";
        // A group heading is printed each time the group value changes, so cards of one group are
        // expected to arrive next to each other. Previous amounts are matched by currency_id, and
        // a currency missing from the previous period counts as 0. For example, current 1500
        // against previous 1200 shows "fark +300". The "+" is added only for a positive change.
        for(int i=0;i<cards.length();i++){JSONObject item=cards.optJSONObject(i);if(!currentGroup.equals(item.optString("group"))){currentGroup=item.optString("group");sectionHeading(currentGroup);}LinearLayout card=card(content);LinearLayout head=row();head.addView(text(item.optString("title"),14,sectionColorFor(item.optString("section")),true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));head.addView(text(item.optString("scope").equals("current")?"Anlık ›":"Dönem ›",11,MUTED,false));card.addView(head);JSONObject previous=item.optJSONObject("previous");String line=item.optInt("count")+" kayıt";if(previous!=null)line+=" · önceki "+previous.optInt("count");card.addView(text(line,12,MUTED,false));JSONArray amounts=item.optJSONArray("amounts");if(amounts!=null)for(int a=0;a<amounts.length();a++){JSONObject amount=amounts.optJSONObject(a);card.addView(text(reportMoney(amount.optDouble("value"),amount.optInt("digits",2))+" "+amount.optString("currency"),18,INK,true));if(previous!=null){JSONArray oldAmounts=previous.optJSONArray("amounts");double old=0;if(oldAmounts!=null)for(int b=0;b<oldAmounts.length();b++)if(oldAmounts.optJSONObject(b).optInt("currency_id")==amount.optInt("currency_id"))old=oldAmounts.optJSONObject(b).optDouble("value");double change=amount.optDouble("value")-old;card.addView(text("Önceki "+reportMoney(old,amount.optInt("digits",2))+" · fark "+(change>0?"+":"")+reportMoney(change,amount.optInt("digits",2))+" "+amount.optString("currency"),11,MUTED,false));}}
        // When this period has an empty amounts array but the previous period had amounts, each
        // previous amount is shown against 0. A null amounts array skips this entirely.
        if(amounts!=null&&amounts.length()==0&&previous!=null){JSONArray old=previous.optJSONArray("amounts");if(old!=null)for(int b=0;b<old.length();b++){JSONObject amount=old.optJSONObject(b);card.addView(text("Bu dönem 0 · önceki "+reportMoney(amount.optDouble("value"),amount.optInt("digits",2))+" "+amount.optString("currency"),12,MUTED,false));}}
        // Tapping a card opens its section list in analysis mode, using the card id as analysisKey
        // and starting from offset 0 with no search text.
        card.addView(text(item.optString("basis"),10,MUTED,false));card.setMinimumHeight(dp(64));clickable(card,()->{analysisKey=item.optString("id");analysisTitle=item.optString("title");filter="analysis";sort="recent";query="";list(item.optString("section"),"",0);});}
        content.addView(text("Son kontrol: "+localDate(report.optString("as_of")),10,MUTED,false));
    }); }

    /**
     * Fraction digits are clamped to 0..6, so a digits value of 8 formats with 6. The Turkish
     * locale groups with '.' and uses ',' for decimals, so 1234.5 with 2 digits becomes
     * "1.234,50".
     */
    private String reportMoney(double value, int digits) {
        NumberFormat format = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
        format.setMinimumFractionDigits(Math.max(0, Math.min(6, digits)));
        format.setMaximumFractionDigits(Math.max(0, Math.min(6, digits)));
        return format.format(value);
    }

    private String reportDate(String value) {
        // Only a 10-character yyyy-MM-dd value is reordered to dd.MM.yyyy. Any other length is
        // returned unchanged, and null becomes "".
        if (value == null || value.length() != 10) return value == null ? "" : value;
        return value.substring(8) + "." + value.substring(5, 7) + "." + value.substring(0, 4);
    }

    private void reportPeriods() {
        // Choice 4 opens the date pickers. Choices 0..3 index the key array below, so the labels
        // and the keys must stay in the same order.
        choices("Rapor dönemi", new String[]{"Bu ay (bugüne kadar)", "Geçen ay", "Son 30 gün", "Bugün", "Tarih aralığı seç"}, index -> {
            if (index == 4) { pickReportDates(); return; }
            reportPeriod = new String[]{"month", "last_month", "last30", "today"}[index];
            reloadReportScreen();
        });
    }

    /**
     * All three fields are parsed before set() runs, so an empty or malformed value leaves the
     * calendar on the current date rather than half-set.
     */
    private Calendar reportCalendar(String value) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(5, 7)) - 1, Integer.parseInt(value.substring(8, 10)));
        } catch (Exception ignored) {}
        return calendar;
    }

    /**
     * DatePickerDialog months are 0-based, hence the +1. Zero padding keeps these strings in
     * chronological order under plain string comparison.
     */
    private String reportIso(int year, int month, int day) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day);
    }

    /**
     * The end picker opens only from the start picker's callback. Cancelling either dialog leaves
     * the current period untouched.
     */
    private void pickReportDates() {
        Calendar starting = reportCalendar(reportFrom);
        DatePickerDialog first = new DatePickerDialog(this, (view, year, month, day) -> {
            String start = reportIso(year, month, day);
            Calendar ending = reportCalendar(reportTo);
            DatePickerDialog second = new DatePickerDialog(this, (secondView, endYear, endMonth, endDay) -> {
                String finish = reportIso(endYear, endMonth, endDay);
                // Equal dates are allowed. A start after the end keeps the previous period and
                // shows an error.
                if (start.compareTo(finish) > 0) { error("Başlangıç bitiş tarihinden sonra olamaz."); return; }
                reportPeriod = "custom"; reportFrom = start; reportTo = finish; reloadReportScreen();
            }, ending.get(Calendar.YEAR), ending.get(Calendar.MONTH), ending.get(Calendar.DAY_OF_MONTH));
            second.setTitle("Bitiş tarihi"); second.show();
        }, starting.get(Calendar.YEAR), starting.get(Calendar.MONTH), starting.get(Calendar.DAY_OF_MONTH));
        first.setTitle("Başlangıç tarihi"); first.show();
    }

    /**
     * Re-renders whichever report-driven screen is open, so a new period applies in place. The
     * partner detail restarts at its first page.
     */
    private void reloadReportScreen() {
        if (screen.equals("detail") && section.equals("contacts") && record != null) { partnerPage = 0; renderPartner(detailId, record); }
        else if (screen.equals("commerce")) ecommerce(0);
        else if (screen.equals("ledger")) ledger(0);
        else reports();
    }

    /**
     * A partnerId of 0 means all partners. In that case each statement line also shows its partner
     * name.
     */
    private void openLedger(int partnerId) { ledgerPartner = partnerId; ledgerOffset = 0; ledgerDetail = false; ledger(0); }

    private void ledger(int offset) {
        request("ledger", with(with(reportParams(), "partner_id", ledgerPartner), "offset", offset), result -> {
            // Partner and dates are taken from the response rather than the request, so later
            // reloads reuse the period the server resolved.
            ledgerPartner = result.optInt("partner_id"); ledgerOffset = offset; reportFrom = result.optString("date_from");
            reportTo = result.optString("date_to"); screen = "ledger"; section = "invoices"; filter = "all"; ledgerDetail = false;
            base(true); heading("Cari hesap", "Dönem seç", this::reportPeriods);
            LinearLayout search = row(); search.addView(text(result.optString("partner"), 15, INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); search.addView(quiet("Cari seç", () -> options("partners", "Cari hesap seç", value -> openLedger(value.optInt("id")))));
            if (ledgerPartner > 0) search.addView(quiet("Tümü", () -> openLedger(0))); content.addView(search);
            String currency = result.optString("currency"); int digits = result.optInt("digits", 2); JSONObject current = result.optJSONObject("current");
            LinearLayout currentCard = card(content); LinearLayout heading = row(); heading.addView(headingText("Anlık durum · " + currency, 14), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            heading.addView(quiet("ⓘ", () -> { StringBuilder notes = new StringBuilder(); JSONArray items = result.optJSONArray("notes"); if (items != null) for (int i = 0; i < items.length(); i++) notes.append(items.optString(i)).append("\n\n"); help("Cari hesap kapsamı", notes.toString()); })); currentCard.addView(heading);
            // Negative receivable or payable values switch to the advance labels and are shown as
            // absolute amounts. A "balanced" position takes precedence over the sign of net.
            double receivable = current.optDouble("receivable"), payable = current.optDouble("payable"), net = current.optDouble("net"); fieldRow(currentCard, receivable < 0 ? "Müşteriye avans / iade borcu" : "Müşteri alacağı", reportMoney(Math.abs(receivable), digits)); divider(currentCard); fieldRow(currentCard, payable < 0 ? "Tedarikçide avans / alacak" : "Tedarikçi borcu", reportMoney(Math.abs(payable), digits)); divider(currentCard); fieldRow(currentCard, current.optString("position").equals("balanced") ? "Net bakiye · Dengede" : net > 0 ? "Net bakiye · Alacaklıyız" : "Net bakiye · Borçluyuz", reportMoney(Math.abs(net), digits));
            sectionHeading("Ekstre · " + reportDate(reportFrom) + " – " + reportDate(reportTo)); LinearLayout opening = card(content); fieldRow(opening, "Devir bakiyesi", ledgerBalance(result.optDouble("opening"), digits)); JSONObject period = result.optJSONObject("period"); divider(opening); fieldRow(opening, "Dönem borç", reportMoney(period.optDouble("debit"), digits)); fieldRow(opening, "Dönem alacak", reportMoney(period.optDouble("credit"), digits)); divider(opening); fieldRow(opening, "Kapanış bakiyesi", ledgerBalance(result.optDouble("closing"), digits));
            // Only lines with an invoice_id above 0 get a link and a tap handler. The document
            // amount is shown in 6 digits, and only when its currency differs from the ledger
            // currency.
            JSONArray rows = result.optJSONArray("items"); if (rows == null || rows.length() == 0) content.addView(text("Bu dönemde muhasebeleşmiş cari hareket yok.", 13, MUTED, false)); else for (int i = 0; i < rows.length(); i++) { JSONObject line = rows.optJSONObject(i); LinearLayout card = card(content); LinearLayout titleRow = row(); titleRow.addView(text(line.optString("name"), 14, sectionColor(), true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); titleRow.addView(text(reportDate(line.optString("date")), 11, MUTED, false)); card.addView(titleRow); if (ledgerPartner == 0) card.addView(text(line.optString("partner"), 12, INK, true)); card.addView(text(line.optString("account_side"), 11, MUTED, false)); if (!line.optString("description").isEmpty()) card.addView(text(line.optString("description"), 12, MUTED, false)); LinearLayout amounts = row(); amounts.addView(text("Borç " + reportMoney(line.optDouble("debit"), digits), 12, INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); amounts.addView(text("Alacak " + reportMoney(line.optDouble("credit"), digits), 12, INK, true)); card.addView(amounts); card.addView(text("Bakiye " + ledgerBalance(line.optDouble("balance"), digits) + " " + currency, 12, TEAL, true)); String originalCurrency = line.optString("original_currency"); if (!originalCurrency.isEmpty() && !originalCurrency.equals(currency)) card.addView(text("Belge tutarı: " + reportMoney(line.optDouble("original_amount"), 6) + " " + originalCurrency, 11, MUTED, false)); if (line.optInt("invoice_id") > 0) { card.addView(text("Belgeyi aç ›", 11, sectionColor(), true)); card.setMinimumHeight(dp(64)); clickable(card, () -> { ledgerDetail = true; detailTab = "summary"; detail("invoices", line.optInt("invoice_id")); }); } }
            // Pages step by 30. The previous page is clamped at offset 0.
            pagination(content, offset, rows == null ? 0 : rows.length(), result.optBoolean("has_more"), () -> ledger(Math.max(0, offset - 30)), () -> ledger(offset + 30)); content.addView(text("Son kontrol: " + localDate(result.optString("as_of")), 10, MUTED, false));
        });
    }

    /**
     * The sign carries the direction and the amount is shown unsigned. For example, -1250.5 with 2
     * digits gives "1.250,50 · Borçluyuz", and 0 gives "Dengede".
     */
    private String ledgerBalance(double value, int digits) { return reportMoney(Math.abs(value), digits) + (value > 0 ? " · Alacaklıyız" : value < 0 ? " · Borçluyuz" : " · Dengede"); }

    private String webPaymentLabel(JSONObject order) { String operation = order.optString("payment_operation"); String label = operation.equals("refund") ? "Web iade" : operation.equals("validation") ? "Doğrulama" : "Web ödeme"; return label + " girişimi: " + webStatus(order.optString("payment_state")); }

    /**
     * Any unlisted or empty state falls back to "Görünür girişim yok".
     */
    private String webStatus(String value) { return switch (value) { case "authorized" -> "Yetkilendirildi"; case "done" -> "Tamamlandı"; case "pending" -> "Bekliyor"; case "cancel" -> "İptal"; case "error" -> "Hata"; case "draft" -> "Taslak"; default -> "Görünür girişim yok"; }; }

    private void ecommerce(int offset) {
        request("ecommerce", with(with(with(with(reportParams(), "website_id", ecoWebsite), "kind", ecoKind), "query", ecoQuery), "offset", offset), result -> {
            // Entering the list clears the order-detail and web-parent state and records the
            // offset for returning.
            screen = "commerce"; section = "sales"; ecoDetail = false; webParentId = 0; ecoOffset = offset; reportFrom = result.optString("date_from"); reportTo = result.optString("date_to");
            // An ecoWebsite of 0 lists every site of the company.
            base(true); heading("E-ticaret", "Dönem seç", this::reportPeriods); content.addView(text(overview.optString("company"), 12, MUTED, true)); LinearLayout siteRow = row(); siteRow.addView(text(reportDate(reportFrom) + " – " + reportDate(reportTo), 12, MUTED, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); siteRow.addView(quiet(ecoWebsite == 0 ? "Bu şirketin siteleri" : workflowChoiceName(result.optJSONArray("websites"), ecoWebsite), this::websitePicker)); content.addView(siteRow);
            // Settings appear only for one chosen site that the response marks editable.
            if (ecoWebsite > 0 && result.optBoolean("website_editable")) content.addView(quiet("Web sitesi ayarları", () -> openWebsiteForm(ecoWebsite)));
            // kinds and labels are parallel arrays. A tile is built only for the kinds present in
            // counts.
            JSONObject counts = result.optJSONObject("counts"); LinearLayout countCard = card(content); String[] kinds = {"all", "quotes", "confirmed", "cancelled", "abandoned", "awaiting", "delivered"}; String[] labels = {"Tüm kayıtlar", "Sepet / teklif", "Onaylı siparişler", "İptal kayıtları", "Terk edilmiş sepetler", "Teslimat bekleyen", "Tam teslim edilen"};
            // Counter tiles laid out one or two per row, depending on text stacking
            ArrayList<Integer> available = new ArrayList<>(); for (int i = 0; i < kinds.length; i++) if (counts.has(kinds[i])) available.add(i); int columns = stackedText() ? 1 : 2;
            // With 2 columns, 5 tiles fall into rows of 2, 2 and 1, and a lone last tile spans the
            // full width through its weight. The start margin separates tiles within a row, and
            // gaps go only between rows. Tapping a tile reloads from offset 0 with that kind,
            // which is then highlighted.
            for (int start = 0; start < available.size(); start += columns) { LinearLayout line = row(); for (int i = start; i < Math.min(start + columns, available.size()); i++) { int index = available.get(i); String kind = kinds[index]; LinearLayout counter = col(); pad(counter, 6, 3); counter.setMinimumHeight(dp(58)); counter.setBackground(bg(ecoKind.equals(kind) ? SOFT : Color.rgb(245, 248, 251), 6)); counter.addView(text(Integer.toString(counts.optInt(kind)), 18, ecoKind.equals(kind) ? TEAL : INK, true)); counter.addView(text(labels[index], 12, INK, true)); clickable(counter, () -> { ecoKind = kind; ecommerce(0); }); LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); if (i > start) parameters.setMarginStart(dp(4)); line.addView(counter, parameters); } countCard.addView(line); if (start + columns < available.size()) gap(countCard, 4); }
            JSONArray sales = result.optJSONArray("sales_amounts"); if (sales != null && sales.length() > 0) { sectionHeading("Onaylı satış · Vergi hariç"); for (int i = 0; i < sales.length(); i++) { JSONObject line = sales.optJSONObject(i); content.addView(text(reportMoney(line.optDouble("value"), line.optInt("digits", 2)) + " " + line.optString("currency"), 18, INK, true)); } }
            // Submitting always restarts at offset 0. The keyboard search action is ignored while
            // a request is busy.
            LinearLayout searchRow = row(); EditText search = editField("Web siparişi ara", InputType.TYPE_CLASS_TEXT); search.setText(ecoQuery); searchRow.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); Runnable submit = () -> { ecoQuery = search.getText().toString(); ecommerce(0); }; searchRow.addView(iconButton(0, "Ara", false, submit), new LinearLayout.LayoutParams(dp(48), dp(48))); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH && !busy) { submit.run(); return true; } return false; }); content.addView(searchRow);
            // Payment details appear only when the response marks them visible.
            JSONArray orders = result.optJSONArray("items"); if (orders == null || orders.length() == 0) content.addView(text("Bu filtrede web siparişi bulunamadı.", 13, MUTED, false)); else for (int i = 0; i < orders.length(); i++) { JSONObject order = orders.optJSONObject(i); LinearLayout card = card(content); card.addView(text(order.optString("name") + " · " + order.optString("status"), 14, sectionColor(), true)); card.addView(text(order.optString("partner"), 13, INK, true)); card.addView(text(order.optString("website") + " · " + localDate(order.optString("date")), 11, MUTED, false)); card.addView(text(reportMoney(order.optDouble("amount"), order.optInt("currency_digits", 2)) + " " + order.optString("currency"), 16, INK, true)); card.addView(text("Teslimat: " + deliveryLabel(order.optString("delivery_status")) + " · Fatura: " + invoiceLabel(order.optString("invoice_status")), 12, MUTED, false)); card.addView(text(order.optBoolean("payment_visible") ? webPaymentLabel(order) : "Ödeme detayı için okuma yetkisi gerekli", 12, MUTED, false)); clickable(card, () -> { ecoDetail = true; detailTab = "summary"; detail("sales", order.optInt("id")); }); }
            // Same 30-item paging as the ledger, with the current filters kept in state.
            pagination(content, offset, orders == null ? 0 : orders.length(), result.optBoolean("has_more"), () -> ecommerce(Math.max(0, offset - 30)), () -> ecommerce(offset + 30)); content.addView(text(result.optString("notes"), 11, MUTED, false));
        });
    }

    private void websitePicker() {
        LinearLayout panel = col(); pad(panel, 12, 4);
        EditText searchBox = editField("Site adı veya alan adı ara", InputType.TYPE_CLASS_TEXT);
        LinearLayout searchLine = row();
        searchLine.addView(searchBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(searchLine);
        LinearLayout listBox = col();
        ScrollView listScroll = new ScrollView(this); listScroll.addView(listBox);
        panel.addView(listScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        Dialog popup = fullScreenWindow("Web siteleri", panel);
        int[] page = {0};
        // The one-element arrays give the lambdas a mutable page offset and let load refer to
        // itself, so the pagination buttons and search can re-run it.
        Runnable[] load = new Runnable[1];
        load[0] = () -> request("website_index",
                with(with(params(), "query", searchBox.getText().toString()), "offset", page[0]), response -> {
            // A response can arrive after the dialog was closed; it is dropped then, so nothing is
            // drawn into a closed window.
            if (!popup.isShowing()) return;
            listBox.removeAllViews();
            menuRow(listBox, "Bu şirketin tüm siteleri", () -> {
                popup.dismiss();
                ecoWebsite = 0;
                ecommerce(0);
            });
            JSONArray data = response.optJSONArray("items");
            if (data == null || data.length() == 0) {
                listBox.addView(text("Web sitesi bulunamadı.", 13, MUTED, false));
            } else {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    divider(listBox);
                    LinearLayout linkRow = col(); pad(linkRow, 8, 6);
                    linkRow.setMinimumHeight(dp(58));
                    linkRow.addView(text(item.optString("name"), 14, TEAL, true));
                    linkRow.addView(text(item.optString("company") + " · " + item.optString("domain"), 12, MUTED, false));
                    clickable(linkRow, () -> {
                        popup.dismiss();
                        int targetCompany = item.optInt("company_id"), siteId = item.optInt("id");
                        // If the site belongs to the current company, no overview request is made
                        // and only the site filter changes.
                        if (targetCompany == company) {
                            ecoWebsite = siteId;
                            ecommerce(0);
                            return;
                        }
                        // Switching company loads the new overview first. All company-bound state
                        // (list query, offset, filters, open draft and record) is reset only when
                        // that response arrives.
                        request("overview", with(new JSONObject(), "company_id", targetCompany), brand -> {
                            overview = brand;
                            company = targetCompany;
                            ecoWebsite = siteId;
                            ecoKind = "all";
                            ecoQuery = "";
                            ecoOffset = 0;
                            draft = null;
                            record = null;
                            query = "";
                            offset = 0;
                            ecommerce(0);
                        });
                    });
                    listBox.addView(linkRow);
                }
            }
            // Pages step by 30 and never go below 0. From offset 30, "previous" gives 0; from 0 it
            // stays at 0.
            pagination(listBox, page[0], data == null ? 0 : data.length(), response.optBoolean("has_more"),
                    () -> { page[0] = Math.max(0, page[0] - 30); load[0].run(); },
                    () -> { page[0] += 30; load[0].run(); });
        });
        // A new search always restarts from the first page.
        Runnable search = () -> { page[0] = 0; load[0].run(); };
        searchLine.addView(iconButton(0, "Ara", false, search), new LinearLayout.LayoutParams(dp(48), dp(48)));
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.setOnEditorActionListener((view, actionId, event) -> {
            // Returns false for other IME actions and while busy, so those presses are not
            // consumed.
            if (actionId != EditorInfo.IME_ACTION_SEARCH || busy) return false;
            search.run(); return true;
        });
        load[0].run();
    }

    private void openWebsiteForm(int websiteId) {
        request("website_form", with(params(), "record_id", websiteId), data -> {
            // The local draft hides the field. It replaces this.draft only after it is fully
            // filled, just before cardForm runs.
            Draft draft = new Draft("websites");
            draft.workflow = "website";
            draft.editId = websiteId;
            draft.cardMeta = data;
            // The values are parsed from text into a new object, and initial is parsed from values
            // again. Edits to values therefore never reach initial or cardMeta.
            draft.values = new JSONObject(data.getJSONObject("values").toString());
            draft.initial = new JSONObject(draft.values.toString());
            // The website form gets an empty labels object. The vendor and web-order forms take
            // labels from the response, which may be null.
            draft.labels = new JSONObject();
            this.draft = draft;
            cardForm();
        });
    }

    /**
     * Expects detail to carry a web_order object.
     */
    private void webOrderDetails(JSONObject detail) {
        JSONObject web = detail.optJSONObject("web_order");
        LinearLayout panel = card(content);
        panel.addView(headingText("Web siparişi takibi", 14));
        panel.addView(text("Teslimat: " + deliveryLabel(web.optString("delivery_status"))
                + " · Fatura: " + invoiceLabel(web.optString("invoice_status")), 13, INK, true));
        panel.addView(text(web.optString("website"), 12, MUTED, false));
        panel.addView(text(web.optBoolean("payment_visible") ? webPaymentLabel(web)
                : "Web ödeme ayrıntısı yetki gerektiriyor", 13, INK, true));
        JSONArray links = detail.optJSONArray("web_links");
        if (links != null) for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            // Any link whose key is not "stock" is labelled as an invoice.
            menuRow(panel, (link.optString("key").equals("stock") ? "Teslimat: " : "Fatura: ")
                    + link.optString("name"), () -> {
                // Stores the order id and resets the tab before the linked document opens.
                webParentId = detail.optInt("id");
                detailTab = "summary";
                detail(link.optString("key"), link.optInt("id"));
            });
        }
        if (links == null || links.length() == 0)
            panel.addView(text("Görünür fatura veya teslimat belgesi henüz yok.", 12, MUTED, false));
    }

    /**
     * Unknown or empty states fall back to "Fatura yok".
     */
    private String invoiceLabel(String value) {
        switch (value) {
            case "invoiced": return "Faturalandı";
            case "to invoice": return "Fatura bekliyor";
            case "upselling": return "Ek satış olanağı";
            default: return "Fatura yok";
        }
    }
    /**
     * Turkish grouping and decimal marks with 2 to 6 fraction digits: 1234.5 gives "1.234,50" and
     * 0.1234567 gives "0,123457".
     */
    private String productMoney(double value) {
        NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
        money.setMinimumFractionDigits(2);
        money.setMaximumFractionDigits(6);
        return money.format(value);
    }
    /**
     * Unknown or empty states fall back to "Belirtilmedi".
     */
    private String deliveryLabel(String value) {
        switch (value) {
            case "partial": return "Kısmi teslim";
            case "full": return "Tam teslim";
            case "started": return "Başladı";
            case "pending": return "Bekliyor";
            default: return "Belirtilmedi";
        }
    }

    private void vendorRows(JSONObject detail, int productId) {
        LinearLayout panel = card(content);
        LinearLayout top = row();
        top.addView(headingText("Tedarikçi fiyatları", 14), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (detail.optBoolean("vendor_create")) top.addView(quiet("+ Ekle", () -> openVendorForm(productId, 0)));
        panel.addView(top);
        JSONArray vendors = detail.optJSONArray("vendors");
        if (vendors == null || vendors.length() == 0) { panel.addView(text("Tedarikçi fiyatı yok.", 12, MUTED, false)); }
        else for (int i=0; i<vendors.length(); i++) {
            JSONObject item = vendors.optJSONObject(i); if (i>0) divider(panel);
            LinearLayout line = row(); LinearLayout labels = col();
            labels.addView(text(item.optString("name"), 13, INK, true));
            // min_qty is joined as a raw double, so it shows as e.g. "5.0" rather than in the
            // Turkish format used for the price.
            labels.addView(text(productMoney(item.optDouble("price")) + " " + item.optString("currency") + " · en az " + item.optDouble("min_qty") + " · " + item.optInt("delay") + " gün", 11, MUTED, false));
            line.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (item.optBoolean("editable")) line.addView(quiet("Düzenle", () -> openVendorForm(productId, item.optInt("id"))));
            panel.addView(line);
        }
        if (detail.optBoolean("vendors_more")) panel.addView(text("İlk 30 tedarikçi satırı gösteriliyor.", 11, MUTED, false));
    }

    private void openVendorForm(int productId, int vendorId) {
        request("vendor_form", with(with(params(), "record_id", productId), "vendor_id", vendorId), data -> {
            Draft draft = new Draft("products"); draft.workflow = "vendor"; draft.editId = productId;
            draft.cardMeta = data; draft.values = new JSONObject(data.getJSONObject("values").toString());
            draft.initial = new JSONObject(draft.values.toString()); draft.labels = data.optJSONObject("labels");
            this.draft = draft; cardForm();
        });
    }

    private void openWebOrderForm(int saleId) {
        request("web_order_form", with(params(), "record_id", saleId), data -> {
            Draft draft = new Draft("sales");
            draft.workflow = "web_info";
            draft.editId = saleId;
            draft.cardMeta = data;
            draft.values = new JSONObject(data.getJSONObject("values").toString());
            draft.initial = new JSONObject(draft.values.toString());
            draft.labels = data.optJSONObject("labels");
            this.draft = draft;
            cardForm();
        });
    }

    /**
     * Only these three draft keys count as commercial.
     */
    private boolean isCommercialDraft(Draft item) {
        return item.key.equals("sales") || item.key.equals("purchase") || item.key.equals("invoices");
    }

    /**
     * Opens contacts at top level with default sort, no filter and an empty query.
     */
    private void partnerList(String kind) {
        partnerKind = kind;
        partnerParent = 0;
        sort = "recent";
        filter = "all";
        query = "";
        list("contacts", "", 0);
    }

    private void communication(String kind, String value) {
        try {
            ContactActions.open(this, kind, value);
        } catch (ActivityNotFoundException error) {
            // A missing handler app and a rejected or malformed target get separate messages.
            error("Bu işlem için telefonda uygun uygulama bulunamadı.");
        } catch (IllegalArgumentException | SecurityException error) {
            error("Bağlantı açılamadı. Karttaki adresi kontrol edin.");
        }
    }

    private void partnerCreate(JSONObject detail, JSONObject action) {
        String key = action.optString("key");
        // Records the partner and its current tab before the draft form replaces the screen.
        partnerParent = detail.optInt("id");
        partnerSourceTab = detailTab;
        // A "bills" action becomes an invoices draft of kind in_invoice. Any other key becomes the
        // draft key as is, with out_invoice.
        Draft draft = new Draft(key.equals("bills") ? "invoices" : key);
        draft.invoiceKind = key.equals("bills") ? "in_invoice" : "out_invoice";
        draft.partnerId = detail.optInt("id");
        draft.partnerName = detail.optString("name");
        this.draft = draft;
        draftForm();
    }

    private void partnerTab(int id, JSONObject detail, String key) {
        detailTab = key;
        partnerPage = 0;
        renderPartner(id, detail);
    }

    /**
     * Maps the Turkish tab labels to detailTab values. Sales and purchase tabs match any detailTab
     * with their prefix.
     */
    private boolean partnerTabActive(String label) {
        switch (label) {
            case "Bilgiler": return detailTab.equals("summary");
            case "Satış": return detailTab.startsWith("sales_");
            case "Faturalar": return detailTab.equals("invoices") || detailTab.equals("bills");
            case "Sevkiyat": return detailTab.equals("stock");
            case "Ödemeler": return detailTab.equals("payments");
            case "Rapor": return detailTab.equals("reports");
            case "Mesajlar": return detailTab.equals("messages");
            case "Satın alma": return detailTab.startsWith("purchase_");
            default: return false;
        }
    }

    private int partnerQuickColor(String label) {
        switch (label) {
            case "WhatsApp": return Color.rgb(18, 140, 74);
            case "Tahsilat": return GREEN;
            case "Pazaryeri":
            case "Kargo": return ORANGE;
            case "Düzenle":
            case "Barkod": return INK;
            default: return TEAL;
        }
    }

    /**
     * A field is quiet when its label is listed, or its value is null, blank, or one of the exact
     * zero spellings below. Other forms such as "0.00" still count as filled.
     */
    private boolean quietProductField(String label, String value) {
        String text = value == null ? "" : value.trim();
        return QUIET_PRODUCT.contains(label) || text.isEmpty() || text.equals("0")
                || text.equals("0.0") || text.equals("0,0") || text.equals("0,00");
    }

    private void productQuick(int id, JSONObject detail) {
        // Insertion order fixes the button order: Düzenle, Stok, Pazaryeri, Barkod.
        LinkedHashMap<String, Runnable> tools = new LinkedHashMap<>();
        if (detail.optBoolean("editable_card")) {
            tools.put("Düzenle", () -> openCardForm("products", id, null, ""));
        }
        if (sectionInfo("inventory") != null) tools.put("Stok", () -> countProduct(id));

        JSONObject mpCreate = null; JSONArray actions = detail.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            // If several mp_sell actions exist, the last one wins.
            if (actions.optJSONObject(i).optString("key").equals("mp_sell")) mpCreate = actions.optJSONObject(i);
        }
        ArrayList<JSONObject> listings = new ArrayList<>();
        JSONArray links = detail.optJSONArray("business_links");
        for (int i = 0; links != null && i < links.length(); i++) {
            if (links.optJSONObject(i).optString("key").equals("mp_listings")) listings.add(links.optJSONObject(i));
        }
        // A marketplace create action takes priority over existing listings. With a single listing
        // it opens directly; with several, a chooser is shown.
        if (mpCreate != null) {
            JSONObject create = mpCreate;
            tools.put("Pazaryeri", () -> confirm("products", id, detail, create));
        } else if (!listings.isEmpty()) {
            tools.put("Pazaryeri", () -> {
                if (listings.size() == 1) {
                    detail("mp_listings", listings.get(0).optInt("id"));
                    return;
                }
                String[] labels = new String[listings.size()];
                for (int i = 0; i < labels.length; i++) labels[i] = listings.get(i).optString("name").replace("Pazaryeri · ", "");
                // The choice index maps straight back to listings, because labels was built in the
                // same order.
                choices("Pazaryeri ilanları", labels, choice -> detail("mp_listings", listings.get(choice).optInt("id")));
            });
        }
        tools.put("Barkod", () -> scanBarcode("product", 0));
        // Uses at least 3 columns and never fewer than the tool count, so all tools share one row.
        // With 2 tools there are 3 columns and one blank cell; with 4 tools there are 4 columns.
        partnerGrid(tools, true, Math.max(3, tools.size()));
    }

    private void partnerGrid(LinkedHashMap<String, Runnable> tools, boolean prominent, int columns) {
        ArrayList<String> labels = new ArrayList<>(tools.keySet());
        for (int start = 0; start < labels.size(); start += columns) {
            LinearLayout line = row();
            for (int column = 0; column < columns; column++) {
                int index = start + column;
                LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                if (column > 0) cell.setMarginStart(dp(6));
                // Blank filler views keep every cell the same width in a short last row. With 5
                // labels and 3 columns, the second row holds 2 buttons and 1 filler.
                if (index >= labels.size()) {
                    line.addView(new View(this), cell);
                    continue;
                }
                String label = labels.get(index);
                // Only the non-prominent tab grid highlights the active tab; prominent quick
                // buttons never do.
                TextView button = button(label, !prominent && partnerTabActive(label), tools.get(label));
                button.setTextSize(prominent ? 13 : 12);
                button.setMinHeight(dp(prominent ? 52 : 48));
                button.setMaxLines(1);
                if (prominent) {
                    button.setBackground(bg(partnerQuickColor(label), 14));
                    button.setTextColor(Color.WHITE);
                }
                line.addView(button, cell);
            }
            content.addView(line);
            gap(content, 6);
        }
    }

    private void partnerSale(int id, JSONObject detail) {
        // Ignored while a request is busy.
        if (busy) return;
        partnerParent = id;
        partnerSourceTab = detailTab;
        Draft draft = new Draft("sales");
        draft.partnerId = id;
        draft.partnerName = detail.optString("name");
        this.draft = draft;
        // Also switches the section to sales, which partnerCreate does not do.
        section = "sales";
        draftForm();
    }

    private void partnerKargo(int id, JSONObject detail) {
        if (busy) return;
        partnerParent = id;
        partnerSourceTab = detailTab;
        // The preset partner fields are set before the kargo card form opens with no record id.
        presetPartner = id;
        presetPartnerName = detail.optString("name");
        openCardForm("kargo", 0, null, "");
    }

    private void renderPartner(int id, JSONObject data) {
        // The screen state is set before the frame is built, so the stale-response check in the
        // callback matches this partner.
        section = "contacts"; detailId = id; record = data; screen = "detail"; base(true);
        LinearLayout header = row(); TextView title = headingText(data.optString("name"), 21);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (data.optBoolean("editable_card")) header.addView(quiet("✎", () -> openCardForm("contacts", id, null, "")), new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(iconButton(1, "Dönem seç", false, this::reportPeriods), new LinearLayout.LayoutParams(dp(48), dp(48)));
        content.addView(header);
        JSONArray roles = data.optJSONArray("partner_roles");
        if (roles != null) { ArrayList<String> labels = new ArrayList<>(); for (int i = 0; i < roles.length(); i++) labels.add(roles.optString(i)); content.addView(text(TextUtils.join(" · ", labels), 11, MUTED, true)); }
        JSONObject summary = data.optJSONObject("financial_summary");
        if (summary != null) {
            LinearLayout strip = row(); String[] labels = {"Alacağımız", "Borcumuz", "Net"}; String[] keys = {"receivable", "payable", "net"};
            // Only the payable figure (index 1) is drawn in amber, and the others are green.
            // Decimal digits default to 2.
            for (int i = 0; i < 3; i++) { LinearLayout box = col(); pad(box, 6, 4); box.addView(text(labels[i], 11, MUTED, true)); box.addView(text(reportMoney(summary.optDouble(keys[i]), data.optInt("financial_digits", 2)), 16, i == 1 ? Color.rgb(137,79,0) : Color.rgb(37,104,72), true)); box.addView(text(data.optString("financial_currency"), 10, MUTED, false)); strip.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
            card(content).addView(strip);
        }
        LinearLayout facts = card(content); facts.addView(headingText("Bilgiler", 14));
        // Channels are listed in a fixed order: phone, then email, then website. Empty values get
        // no row.
        JSONObject channels = data.optJSONObject("channels"); if (channels != null) for (String key : new String[]{"phone", "email", "website"}) { String target = channels.optString(key); if (!target.isEmpty()) { menuRow(facts, (key.equals("phone")?"Telefon · ":key.equals("email")?"E-posta · ":"Web · ") + target, () -> communication(key, target)); } }
        if (detailTab.equals("summary")) {
            if (data.optBoolean("shared_card")) facts.addView(text("Ortak kart · Düzenlemeler diğer şirketlerde de geçerlidir.", 11, MUTED, false));
            // Contact channels and roles are shown above, so their fields are skipped here.
            JSONArray fields = data.optJSONArray("fields"); if (fields != null) for (int i = 0; i < fields.length(); i++) { JSONObject item = fields.optJSONObject(i); String label = item.optString("label"); if (!Arrays.asList("Telefon", "E-posta", "Web sitesi", "Müşteri", "Tedarikçi").contains(label)) fieldRow(facts, label, item.optString("value")); }
        }
        LinkedHashMap<String, Runnable> actions = new LinkedHashMap<>();
        if (data.optBoolean("money_available")) actions.put("Tahsilat", () -> moneyChoices(id, false, false));
        if (canCreate("sales")) actions.put("Teklif", () -> partnerSale(id, data));
        if (canCreate("kargo")) actions.put("Kargo", () -> partnerKargo(id, data));
        actions.put("WhatsApp", () -> whatsapp(data));
        LinkedHashMap<String, Runnable> tabs = new LinkedHashMap<>();
        tabs.put("Bilgiler", () -> partnerTab(id, data, "summary"));
        // The Hesap tab opens the ledger directly instead of going through partnerTab, and records
        // where it was opened from first.
        if (data.optBoolean("ledger_available")) tabs.put("Hesap", () -> { partnerParent = id; partnerSourceTab = "summary"; openLedger(id); });
        tabs.put("Satış", () -> partnerTab(id, data, "sales_orders"));
        tabs.put("Faturalar", () -> partnerTab(id, data, "invoices"));
        if (data.optBoolean("money_available")) tabs.put("Ödemeler", () -> partnerTab(id, data, "payments"));
        tabs.put("Sevkiyat", () -> partnerTab(id, data, "stock"));
        tabs.put("Satın alma", () -> partnerTab(id, data, "purchase_orders"));
        tabs.put("Rapor", () -> partnerTab(id, data, "reports"));
        tabs.put("Mesajlar", () -> partnerTab(id, data, "messages"));
        LinkedHashMap<String, Runnable> moreActions = new LinkedHashMap<>();
        if (data.optBoolean("ledger_available")) moreActions.put("Ekstre PDF", () -> document("ledger", id));
        if (data.optBoolean("money_available")) moreActions.put("Ödeme yap", () -> moneyChoices(id, true, false));
        if (data.optBoolean("adjust_available")) moreActions.put("Borç / Alacak", () -> moneyChoices(id, false, true));
        moreActions.put("Kaldır…", () -> removeFlow("contacts", id));
        // Action buttons use as many columns as there are actions, but at least 3: one action
        // gives 3 columns, four give 4, and five or more fall back to 3.
        partnerGrid(actions, true, actions.size() <= 4 ? Math.max(actions.size(), 3) : 3); gap(content, 6);
        partnerGrid(tabs, false, 3); if (!moreActions.isEmpty()) { gap(content, 2); partnerGrid(moreActions, false, 3); } gap(content, 4);
        // The summary tab is built only from data already loaded, so it makes no server request.
        if (detailTab.equals("summary")) return;
        // Messages also come from the loaded record, with no request.
        if (detailTab.equals("messages")) {
            gap(content, 8); LinearLayout box = card(content); box.addView(headingText("Mesajlar", 16));
            JSONArray msgs = data.optJSONArray("messages");
            // Messages are listed from the last array entry back to the first, and internal notes
            // get a warm background.
            if (msgs == null || msgs.length() == 0) box.addView(text("Henüz mesaj yok.", 13, MUTED, false));
            else for (int i = msgs.length() - 1; i >= 0; i--) { JSONObject item = msgs.optJSONObject(i); LinearLayout note = col(); pad(note, 8, 5); note.setBackground(bg(item.optBoolean("internal") ? Color.rgb(255,244,220) : SOFT, 8)); note.addView(text(item.optString("author") + " · " + localDate(item.optString("date")) + (item.optBoolean("internal") ? " · İç not" : ""), 11, TEAL, true)); note.addView(text(item.optString("text"), 14, INK, false)); box.addView(note); gap(box, 4); }
            if (data.optBoolean("editable_card")) box.addView(button("+ Mesaj yaz", false, () -> openPartnerMessage(id)));
            return;
        }
        // The tab is copied here because detailTab is a field that later clicks can change before
        // the response arrives; the stale check compares against this copy.
        String detailTabName = detailTab;
        // The reports tab asks the server for the "summary" tab, and offset passes the current
        // page start.
        request("partner_workspace", with(with(with(reportParams(), "record_id", id), "tab", detailTab.equals("reports") ? "summary" : detailTab), "offset", partnerPage), payload -> {
            // Ignore stale responses once the user has moved to another screen or tab.
            if (!screen.equals("detail") || detailId != id || !detailTab.equals(detailTabName)) return; gap(content, 8); LinearLayout box = card(content);
            GradientDrawable panelSurface = bg(Color.rgb(250, 252, 255), 8); panelSurface.setStroke(dp(1), Color.rgb(199, 211, 224)); box.setBackground(panelSurface); box.addView(headingText(partnerPanelTitle(detailTabName), 16)); box.addView(text(payload.optString("company") + " · " + reportDate(payload.optString("date_from")) + " – " + reportDate(payload.optString("date_to")), 12, MUTED, true));
            JSONArray groups = payload.optJSONArray("groups"); JSONArray creates = payload.optJSONArray("create");
            // Only create buttons matching the current tab are shown; the report tab shows all of them.
            if (creates != null) { LinearLayout createRow = row(); for (int i = 0; i < creates.length(); i++) { JSONObject create = creates.optJSONObject(i); String kind = create.optString("key"); if (detailTabName.equals("reports") || (detailTabName.startsWith("sales_") && kind.equals("sales")) || (detailTabName.startsWith("purchase_") && kind.equals("purchase")) || ((detailTabName.equals("invoices") || detailTabName.equals("bills")) && (kind.equals("invoices") || kind.equals("bills")))) { TextView add = button("+ " + create.optString("label"), true, () -> partnerCreate(with(data, "id", id), create)); add.setTextSize(13); if (kind.equals("bills")) kind = "invoices"; buttonTone(add, true, sectionColorFor(kind)); pad(add, 8, 4); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMarginEnd(dp(6)); createRow.addView(add, params); } }
                HorizontalScrollView creationScroll = new HorizontalScrollView(this); creationScroll.addView(createRow); box.addView(creationScroll); }
            if (detailTabName.equals("reports")) {
                // The source tab "reports" tells this ledger entry apart from the one in the tab
                // row, which records "summary".
                if (payload.optBoolean("ledger_available")) box.addView(button("Hesap hareketleri · Cari ekstre", true, () -> { partnerParent = id; partnerSourceTab = "reports"; openLedger(id); }));
                // Choosing a group switches detailTab and resets the page, so an old offset never
                // carries over to another tab.
                if (groups != null) for (int i = 0; i < groups.length(); i++) { JSONObject group = groups.optJSONObject(i); LinearLayout panel = card(box); menuRow(panel, group.optString("label") + " · " + group.optInt("count"), () -> { detailTab = group.optString("tab"); partnerPage = 0; renderPartner(id, data); }); JSONArray totals = group.optJSONArray("amounts"); if (totals != null) for (int j = 0; j < totals.length(); j++) { JSONObject amount = totals.optJSONObject(j); panel.addView(text(reportMoney(amount.optDouble("value"), amount.optInt("digits", 2)) + " " + amount.optString("currency"), 16, INK, true)); } }
                // The CSV is kept until the save location picked by the user comes back (request code 96).
                box.addView(button("Özet raporu CSV olarak kaydet", false, () -> request("partner_export", with(reportParams(), "record_id", id), exported -> { pendingCsv = exported.optString("csv"); Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT); create.addCategory(Intent.CATEGORY_OPENABLE); create.setType("text/csv"); create.putExtra(Intent.EXTRA_TITLE, exported.optString("filename")); try { startActivityForResult(create, 96); } catch (ActivityNotFoundException error) { pendingCsv = ""; error("Telefonda dosya kaydetme uygulaması bulunamadı."); } }))); }
            else {
                // Paired tabs show both halves as sub-tabs. Any other tab gets a single key, and
                // anything that is not payments or entries is treated as stock.
                LinearLayout subTabs = row(); String[] keys = detailTabName.startsWith("sales_") ? new String[]{"sales_quotes", "sales_orders"} : detailTabName.startsWith("purchase_") ? new String[]{"purchase_quotes", "purchase_orders"} : detailTabName.equals("invoices") || detailTabName.equals("bills") ? new String[]{"invoices", "bills"} : new String[]{detailTabName.equals("payments") ? "payments" : detailTabName.equals("entries") ? "entries" : "stock"};
                // The outer loop over keys keeps the sub-tabs in the fixed order of keys, whatever
                // order the groups arrive in. Groups whose tab is not in keys are left out.
                if (groups != null) for (String key : keys) for (int i = 0; i < groups.length(); i++) { JSONObject group = groups.optJSONObject(i); if (key.equals(group.optString("tab"))) subTabs.addView(quiet(group.optString("label") + " · " + group.optInt("count"), () -> { detailTab = key; partnerPage = 0; renderPartner(id, data); })); }
                // Pages move in steps of 30 rows, and the back step never goes below zero, so an
                // offset of 30 goes to 0 and 0 stays at 0.
                HorizontalScrollView tabScroll = new HorizontalScrollView(this); tabScroll.addView(subTabs); box.addView(tabScroll); JSONArray items = payload.optJSONArray("items"); partnerTable(box, items, id, detailTabName); pagination(box, partnerPage, items == null ? 0 : items.length(), payload.optBoolean("has_more"), () -> { partnerPage = Math.max(0, partnerPage - 30); renderPartner(id, data); }, () -> { partnerPage += 30; renderPartner(id, data); });
            }
            // The notes line is added even when the payload has no notes.
            box.addView(text(payload.optString("notes"), 11, MUTED, false));
        });
    }

    /**
     * Any tab not matched above, stock included, gets the shipment title.
     */
    private String partnerPanelTitle(String tab) { return tab.startsWith("sales_") ? "Satış kayıtları" : tab.startsWith("purchase_") ? "Satın alma kayıtları" : tab.equals("invoices") || tab.equals("bills") ? "Fatura kayıtları" : tab.equals("payments") ? "Tahsilat / Ödemeler" : tab.equals("entries") ? "Yevmiye kayıtları" : tab.equals("reports") ? "Cari raporu" : "Sevkiyat kayıtları"; }

    private void partnerTable(LinearLayout parent, JSONArray items, int partnerId, String sourceTab) {
        if (items == null || items.length() == 0) { TextView empty = text("Bu dönemde görünür kayıt bulunamadı.", 13, MUTED, false); pad(empty, 6, 10); parent.addView(empty); return; }
        LinearLayout table = col(); pad(table, 0, 4); table.setBackground(bg(Color.WHITE, 6));
        // These header weights must match the row weights in the non-stacked layout, or the
        // columns will not line up.
        LinearLayout head = row(); pad(head, 6, 6); head.setBackground(bg(Color.rgb(230, 237, 245), 6)); String[] labels = {"Belge", "Durum", "Tutar"}; float[] weights = {PHI, 1f, 1f};
        for (int i = 0; i < labels.length; i++) { TextView cell = text(labels[i], 11, INK, true); if (i == 2) cell.setGravity(Gravity.END); head.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i])); }
        table.addView(head);
        for (int i = 0; i < items.length(); i++) {
            // In stacked mode each row becomes a vertical column, so the weights are not used and
            // the amount is aligned to the start.
            JSONObject item = items.optJSONObject(i); if (i > 0) divider(table); LinearLayout line = stackedText() ? col() : row(); pad(line, 6, 7); line.setMinimumHeight(dp(58));
            TextView name = text(item.optString("name"), 13, sectionColorFor(item.optString("key")), true);
            // A missing or JSON-null amount shows "—" instead of going through optDouble, which
            // would give NaN.
            TextView status = text(item.optString("status"), 11, MUTED, false); String amount = item.has("amount") && !item.isNull("amount") ? reportMoney(item.optDouble("amount"), item.optInt("digits", 2)) + " " + item.optString("currency") : "—"; TextView amountView = text(amount, 12, INK, true); amountView.setGravity(stackedText() ? Gravity.START : Gravity.END);
            if (stackedText()) { line.addView(name); line.addView(status); line.addView(amountView); }
            else { line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, PHI)); line.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); line.addView(amountView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
            // One spoken description covers all three columns of the row.
            line.setContentDescription(item.optString("name") + ", " + item.optString("status") + ", " + amount);
            // The partner and source tab are stored, and detailTab is reset to "summary", before
            // detail() opens the record.
            clickable(line, () -> { partnerParent = partnerId; partnerSourceTab = sourceTab; detailTab = "summary"; detail(item.optString("key"), item.optInt("id")); });
            table.addView(line);
        }
        parent.addView(table);
    }

    private void whatsapp(JSONObject data) {
        try {
            // Normalises the number to international form; strips the "tel:" prefix of the phone link.
            JSONObject channels = data.optJSONObject("channels"); String value = ContactLinks.uri("phone", channels == null ? "" : channels.optString("phone")); String digits = value.substring(4); if (digits.startsWith("00")) digits = "+" + digits.substring(2);
            // A number without an international prefix needs phone_code, where 0 means it is not
            // set. With code 90, "05321234567" becomes "+905321234567", because only one leading
            // zero is removed.
            if (!digits.startsWith("+")) { int code = data.optInt("phone_code"); if (code == 0) { error("WhatsApp için uluslararası kodlu telefon numarası girin."); return; } digits = "+" + code + digits.replaceFirst("^0", ""); }
            // The wa.me link takes the digits without the leading "+".
            ContactActions.open(this, "website", "https://wa.me/" + digits.substring(1));
        } catch (IllegalArgumentException | ActivityNotFoundException error) { error("WhatsApp bağlantısı açılamadı. Telefon numarasını kontrol edin."); }
    }

    /**
     * Kargo documents go straight to the PDF viewer, and every other key goes through a choice
     * list.
     */
    private void document(String key, int id) { request("document", with(with(reportParams(), "key", key), "record_id", id), data -> { if (key.equals("kargo")) openPdf(data); else documentChoices(data); }); }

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
                // Kept for the result of request PDF_SAVE, where the chosen file receives the document.
                // It is cleared if no app can handle the save intent.
                pendingDocument = document;
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                create.addCategory(Intent.CATEGORY_OPENABLE);
                create.setType("application/pdf");
                create.putExtra(Intent.EXTRA_TITLE, document.optString("filename"));
                try {
                    startActivityForResult(create, PDF_SAVE);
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
                                 CancellationSignal signal,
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
                                CancellationSignal signal,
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
        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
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
        // editField made it single-line; like the card's text fields it takes several lines.
        message.setSingleLine(false);
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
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

    /**
     * Drill-down state from contacts, the web store and the ledger is cleared before the hub is
     * drawn, so a section opened from here starts fresh.
     */
    private void work() {
        fromSearch = false;
        partnerParent = 0;
        partnerKind = "all";
        ecoDetail = false;
        webParentId = 0;
        ledgerDetail = false;
        filter = "all";
        analysisKey = "";
        screen = "work";
        section = "";
        base(true);
        hubTitle("Tüm bölümler", "Uygulamadaki bütün listeler, tek yerde");
        // First entry of each row is the group title, the rest are section keys
        String[][] groups = {{"Satış", "sales", "invoices", "crm", "mp_orders", "mp_channels", "kargo"},
                {"Stok", "products", "inventory", "stock", "purchase", "mp_listings"},
                {"Cari", "contacts", "payments", "entries"},
                {"Görev ve planlama", "tasks", "projects", "project_tasks"}};
        // Only keys that sectionRow reports as drawn are recorded here. A grouped key it declines
        // is offered again under "Diğer".
        Set<String> shown = new HashSet<>();
        for (String[] keys : groups) {
            LinearLayout box = group(keys[0]);
            // The web store row appears only in the sales group, and only when the account reports
            // e-commerce as available.
            if (keys[0].equals("Satış") && overview.optBoolean("ecommerce_available")) {
                hubRow(box, "\ud83c\udf10", "Web sitesi", "Web siparişleri, ürünler ve site", MUTED, "", () -> ecommerce(0));
            }
            for (int i = 1; i < keys.length; i++) {
                if (sectionRow(box, keys[i], iconFor(keys[i]), "")) shown.add(keys[i]);
            }
            endGroup(box);
        }
        // Sections not placed in a named group above
        LinearLayout other = group("Diğer");
        JSONArray sections = overview.optJSONArray("sections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                // Every entry of "sections" must be an object, because a missing one gives a null
                // here.
                String key = sections.optJSONObject(i).optString("key");
                if (!shown.contains(key)) sectionRow(other, key, iconFor(key), "");
            }
        }
        endGroup(other);
        if (overview.optBoolean("can_manage_team")) {
            LinearLayout admin = group("Yönetim");
            hubRow(admin, "\ud83d\udc65", "Ekip ve roller", "Kullanıcı davet et, rol ve cihazlar", MUTED, "", () -> team("", 0));
            endGroup(admin);
        }
    }

    /**
     * Partner and web drill-down state is reset before the check, so it is cleared even when the
     * section is refused.
     */
    private void openList(String key) {
        fromSearch = false;
        partnerKind = "all";
        partnerParent = 0;
        ecoDetail = false;
        webParentId = 0;
        if (sectionInfo(key) == null) {
            error("Bu bölüm hesabınızda etkin değil.");
            return;
        }
        // A section opened from a menu always starts unsorted, unfiltered and on the first page.
        sort = "recent";
        filter = "all";
        query = "";
        offset = 0;
        list(key, "", 0);
    }

    private boolean hasOpenFilter(String key) {
        JSONObject info = sectionInfo(key);
        // A "supports_open_filter" flag from the server wins even when it is false. The fixed list
        // applies only when the flag or the section info is absent.
        if (info != null && info.has("supports_open_filter")) return info.optBoolean("supports_open_filter");
        return Arrays.asList("sales", "purchase", "invoices", "stock", "tasks", "project_tasks", "crm").contains(key);
    }

    private void list(String key, String query, int from) {
        ledgerDetail = false;
        JSONObject params = with(with(with(with(with(params(), "key", key), "query", query), "offset", from), "sort", sort), "filter", filter);
        // Analysis lists also send the report key and date range, which may be empty strings.
        if (filter.equals("analysis")) {
            with(params, "report_key", analysisKey);
            with(params, "date_from", reportFrom);
            with(params, "date_to", reportTo);
        }
        if (key.equals("contacts")) with(params, "partner_kind", partnerKind);
        request("list", params, response -> {
            // Tabbed sections reload once with the tab the server picks
            if (filter.equals("report") && response.has("tabs")) {
                // A tabbed section opened with the "report" filter reloads once on the "k_draft"
                // tab. Returning here keeps this response from being drawn, and the second pass
                // cannot loop because the filter is no longer "report".
                filter = "k_draft";
                list(key, query, 0);
                return;
            }
            // The tab the server suggests applies only to an unfiltered load, and only when it
            // names a tab other than "k_all". The reload then runs with that tab as the filter, so
            // this branch cannot fire twice.
            if (filter.equals("all") && response.has("tabs") && !response.optString("default_tab").isEmpty() && !response.optString("default_tab").equals("k_all")) {
                filter = response.optString("default_tab");
                list(key, query, 0);
                return;
            }
            // Screen state changes only once a response arrives, so a failed request leaves the
            // previous screen's section, query and offset as they were.
            listHasTabs = response.has("tabs");
            section = key;
            this.query = query;
            this.offset = from;
            screen = "list";
            base(true);
            String title = key.equals("contacts") ? (partnerKind.equals("customers") ? "Müşteriler" : partnerKind.equals("suppliers") ? "Tedarikçiler" : sectionTitle(key)) : sectionTitle(key);
            heading(title, "+ Yeni", canCreate(key) ? () -> newDraft(key) : null);
            LinearLayout search = row();
            EditText input = editField("Ara", InputType.TYPE_CLASS_TEXT);
            input.setText(this.query);
            input.setContentDescription("Ad veya belge numarası ara");
            search.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            search.addView(iconButton(0, "Ara", false, () -> list(key, input.getText().toString(), 0)), new LinearLayout.LayoutParams(dp(48), dp(48)));
            // The open filter counts as applied only when the server confirms it with
            // "filter_applied". Otherwise the filter icon stays unhighlighted even though "open"
            // was requested.
            boolean openApplied = filter.equals("open") && response.optBoolean("filter_applied");
            boolean activeFilter = openApplied || filter.equals("report") || filter.equals("analysis") || sort.equals("name");
            search.addView(iconButton(1, "Filtrele ve sırala", activeFilter, () -> filters(key, input.getText().toString())), new LinearLayout.LayoutParams(dp(48), dp(48)));
            content.addView(search);
            if (filter.equals("analysis")) {
                LinearLayout active = row();
                active.addView(text(analysisTitle, 12, sectionColor(), true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                active.addView(quiet("Raporlara dön", this::reports));
                content.addView(active);
            }
            if (filter.equals("report") && response.optBoolean("filter_applied")) {
                LinearLayout active = row();
                active.addView(text(reportLabel(key), 12, sectionColor(), true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // Clearing keeps the search text and returns to the first page. A tabbed section
                // may then switch again to its default tab.
                active.addView(quiet("Temizle ×", () -> {
                    filter = "all";
                    list(key, this.query, 0);
                }));
                content.addView(active);
            }
            input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            input.setOnEditorActionListener((view, action, event) -> {
                // A search key press is ignored while busy is set, so one search cannot start over
                // another.
                if (action == EditorInfo.IME_ACTION_SEARCH && !busy) {
                    list(key, input.getText().toString(), 0);
                    return true;
                }
                return false;
            });
            gap(content, 8);
            JSONArray tabs = response.optJSONArray("tabs");
            // Tabs are not drawn while an analysis or report view owns the filter.
            if (tabs != null && tabs.length() > 0 && !filter.equals("analysis") && !filter.equals("report")) listTabs(key, tabs, response.optString("tab"));
            // With both open-only and name sorting the label reads "Devam eden kayıtlar · Ada
            // göre". With only name sorting it reads "Ada göre".
            String activeLabel = (openApplied ? "Devam eden kayıtlar" : "") + ((openApplied && sort.equals("name")) ? " · " : "") + (sort.equals("name") ? "Ada göre" : "");
            if (activeFilter) {
                content.addView(text(activeLabel, 12, TEAL, true));
                gap(content, 6);
            }
            if (key.equals("products") || key.equals("inventory")) {
                content.addView(button(key.equals("inventory") ? "Barkodla sayım" : "Barkod okut", false, () -> scanBarcode(key.equals("inventory") ? "count" : "product", 0)));
            }
            JSONArray items = response.optJSONArray("items");
            int count = items == null ? 0 : items.length();
            if (count == 0) empty("Kayıt bulunamadı", "Aramanızı veya filtrelerinizi değiştirin.");
            if (count > 0) {
                LinearLayout group = card(content);
                for (int i = 0; i < count; i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (i > 0) divider(group);
                    LinearLayout main = col();
                    main.setMinimumHeight(dp(48));
                    LinearLayout top = row();
                    TextView name = text(item.optString("name"), 15, INK, false);
                    medium(name);
                    name.setMaxLines(2);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    // With a balance column, the name takes 1.618 of 2.618 weight units, about 62%
                    // of the row, and the balance takes the rest.
                    top.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, item.has("balance") ? PHI : 1));
                    JSONObject balance = item.optJSONObject("balance");
                    if (balance != null) {
                        LinearLayout stack = col();
                        pad(stack, 6, 0);
                        double net = balance.optDouble("net");
                        // The amount is shown without sign; the sign is carried by colour and
                        // label. A net of -250 shows "250" in brown with "Borç", a positive net
                        // shows green with "Alacak", and zero shows green with "Net sıfır".
                        TextView amount = text(reportMoney(Math.abs(net), balance.optInt("digits", 2)) + " " + balance.optString("currency"), 14, net < 0 ? Color.rgb(137, 79, 0) : Color.rgb(37, 104, 72), true);
                        amount.setGravity(Gravity.END);
                        stack.addView(amount);
                        TextView role = text((balance.optBoolean("commercial") ? "Firma · " : "") + (net > 0 ? "Alacak" : net < 0 ? "Borç" : "Net sıfır"), 11, MUTED, false);
                        role.setGravity(Gravity.END);
                        stack.addView(role);
                        top.addView(stack, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    }
                    top.addView(text("›", 20, MUTED, false));
                    main.addView(top);
                    if (!item.optString("subtitle").isEmpty()) {
                        gap(main, 2);
                        TextView subtitle = text(item.optString("subtitle"), 13, MUTED, false);
                        subtitle.setMaxLines(1);
                        subtitle.setEllipsize(TextUtils.TruncateAt.END);
                        main.addView(subtitle);
                    }
                    gap(main, 3);
                    LinearLayout bottom = stackedText() ? col() : row();
                    bottom.addView(badge(item.optString("status")), stackedText() ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    // A JSON null amount is skipped the same way as a missing one.
                    if (!item.isNull("amount") && item.has("amount")) {
                        TextView amount = text(money.format(item.optDouble("amount")) + " " + curSym(item.optString("currency")), 14, INK, false);
                        medium(amount);
                        bottom.addView(amount);
                    }
                    main.addView(bottom);
                    LinearLayout itemRow = row();
                    if (key.equals("products") || key.equals("contacts")) {
                        FrameLayout photo = photoFrame(item.optString("image_preview"), key);
                        LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(dp(48), dp(48));
                        photoParams.setMarginEnd(dp(8));
                        itemRow.addView(photo, photoParams);
                    }
                    itemRow.addView(main, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    clickable(itemRow, () -> {
                        detailTab = "summary";
                        detail(key, item.optInt("id"));
                    });
                    group.addView(itemRow);
                }
            }
            // Pages are 30 records. From offset 30, the previous page loads offset 0 and the next
            // loads 60. Going back never drops below 0.
            pagination(content, from, count, response.optBoolean("has_more"), () -> list(key, this.query, Math.max(0, from - 30)), () -> list(key, this.query, from + 30));
        });
    }

    private void filters(String key, String query) {
        LinearLayout sheet = col();
        pad(sheet, 12, 4);
        LinearLayout body = col();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        sheet.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        body.addView(headingText("Sıralama", 14));
        RadioGroup order = new RadioGroup(this);
        String[] labels = {"Son güncellenen", "Ada göre"};
        // Button ids: 1 = recent, 2 = by name
        for (int i = 0; i < 2; i++) {
            RadioButton option = new RadioButton(this);
            option.setText(labels[i]);
            option.setId(i + 1);
            option.setMinHeight(dp(48));
            order.addView(option);
        }
        order.check(sort.equals("name") ? 2 : 1);
        body.addView(order);
        CheckBox openOnly = new CheckBox(this);
        openOnly.setText("Yalnız devam eden kayıtlar");
        openOnly.setChecked(filter.equals("open"));
        openOnly.setMinHeight(dp(48));
        // Analysis and report views and tabbed lists keep their filter, because the filter field
        // already holds a report key or tab. There the open-only option is hidden.
        boolean keepsFilter = filter.equals("analysis") || filter.equals("report") || listHasTabs;
        if (hasOpenFilter(key) && !keepsFilter) body.addView(openOnly);
        Dialog dialog = fullScreenWindow("Filtrele ve sırala", sheet);
        LinearLayout actions = row();
        actions.addView(quiet("Vazgeç", dialog::dismiss), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        applyParams.setMarginStart(dp(8));
        actions.addView(button("Uygula", true, () -> {
            // The query is the search box text from when the sheet opened, so applying also runs a
            // search that was typed but not submitted.
            dialog.dismiss();
            sort = order.getCheckedRadioButtonId() == 2 ? "name" : "recent";
            // The sheet cannot replace a chosen tab or report with "all" or "open".
            if (!keepsFilter) filter = hasOpenFilter(key) && openOnly.isChecked() ? "open" : "all";
            list(key, query, 0);
        }), applyParams);
        sheet.addView(actions);
    }

    private void pagination(LinearLayout parent, int from, int count, boolean more, Runnable previous, Runnable next) {
        // A first page with nothing after it needs no bar.
        if (from == 0 && !more) return;
        LinearLayout bar = row();
        TextView back = quiet("‹ Önceki", previous);
        // INVISIBLE rather than GONE keeps both side slots at equal weight, so the page label
        // stays centred.
        if (from == 0) {
            back.setVisibility(View.INVISIBLE);
            back.setEnabled(false);
        }
        bar.addView(back, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The label is 1-based. With offset 30 and 30 items it reads "31–60", and an empty page
        // reads "0 kayıt".
        TextView page = text(count == 0 ? "0 kayıt" : (from + 1) + "–" + (from + count), 12, MUTED, false);
        page.setGravity(Gravity.CENTER);
        bar.addView(page);
        TextView forward = quiet("Sonraki ›", next);
        if (!more) {
            forward.setVisibility(View.INVISIBLE);
            forward.setEnabled(false);
        }
        bar.addView(forward, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        parent.addView(bar);
    }

    private TextView badge(String status) {
        TextView view = text(status, 12, TEAL, true);
        // An empty status is GONE so it adds no blank height to the row.
        if (status.isEmpty()) view.setVisibility(View.GONE);
        return view;
    }

    private void detail(String key, int id) {
        request("detail", with(with(params(), "key", key), "record_id", id), response -> renderDetail(key, id, response));
    }

  /**
   * Shows one record's detail screen and its action bar from the payload `item`. detailTab is a
   * field that lasts between calls, so re-rendering keeps the chosen tab. Only the path for a
   * confirmed action with a wrapped record resets it to "summary".
   */
  private void renderDetail(String key, int id, JSONObject item) {
    // Partner-based records open only the partner-centric workspace.
    if (key.equals("contacts") && item.optBoolean("partner_workspace")) {
      renderPartner(id, item);
      return;
    }

    section = key;
    detailId = id;
    record = item;
    screen = "detail";
    base(true);
    LinearLayout statusLine = row();
    statusLine.addView(badge(item.optString("status")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    statusLine.addView(text(sectionTitle(key), 11, MUTED, false));
    content.addView(statusLine);
    gap(content, 3);
    content.addView(headingText(item.optString("name"), 21));
    if (!item.optString("subtitle").isEmpty()) {
      gap(content, 2);
      content.addView(text(item.optString("subtitle"), 13, MUTED, false));
    }
    gap(content, 4);
    // Warehouse (stock) operation: barcode entry and per-line picked quantities.
    if (key.equals("stock") && item.optBoolean("stock_editable")) {
      content.addView(button("Barkod / İşlenen miktarlar", false, () -> openStockEditor(id)));
    }
    // Inventory count entry; Apply validates it.
    if (key.equals("inventory") && item.optBoolean("inventory_countable")) {
      content.addView(button("Sayım gir / Uygula", true, () -> openCount(id, 0, 0)));
    }
    // Product commercial data is editable right here on the product picture.
    if (key.equals("products")) {
      productQuick(id, item);
      gap(content, 4);
    }
    // A partner's commercial ledger.
    if (key.equals("contacts") && item.optBoolean("ledger_available") && detailTab.equals("summary")) {
      content.addView(button("Cari hesap · Borç / Alacak", false, () -> openLedger(id)));
      gap(content, 4);
    }
    // Outbound-cargo actions: open the carrier's tracking page or send the
    // tracking link (WhatsApp deep link) to the customer directly.
    if (key.equals("kargo") && !item.optString("tracking_url").isEmpty()) {
      content.addView(button("Takip sayfasını aç", false, () -> {
        // A missing handler and a rejected link both show the same message.
        try { ContactActions.open(this, "website", item.optString("tracking_url")); }
        catch (ActivityNotFoundException ex) { error("Takip bağlantısı açılamadı."); }
        catch (IllegalArgumentException ignored) { error("Takip bağlantısı açılamadı."); }
      }));
      gap(content, 4);
    }
    if (key.equals("kargo") && item.optString("whatsapp_url").startsWith("https://wa.me/")) {
      content.addView(button("Takip linkini WhatsApp'tan gönder", true, () -> {
        try { ContactActions.open(this, "website", item.optString("whatsapp_url")); }
        catch (ActivityNotFoundException ex) { error("WhatsApp açılamadı."); }
        catch (IllegalArgumentException ignored) { error("WhatsApp açılamadı."); }
      }));
      gap(content, 4);
    }
    if (item.optBoolean("document_available")) {
      content.addView(quiet(key.equals("kargo") ? "Kargo etiketi · Aç / Yazdır" : "PDF · Aç / Kaydet / Paylaş", () -> document(key, id)));
    }
    if (item.has("business_links")) {
      JSONArray links = item.optJSONArray("business_links");
      // The linked-documents card is built only when there is at least one link.
      if (links.length() > 0) {
        LinearLayout ownership = card(content);
        ownership.addView(headingText("Bağlı belgeler", 14));
        for (int index = 0; index < links.length(); index++) {
          JSONObject link = links.optJSONObject(index);
          menuRow(ownership, link.optString("name"), () -> detail(link.optString("key"), link.optInt("id")));
        }
      }
    }
    if (item.has("web_order")) webOrderDetails(item);
    // Edit a web order's locally held information on its picture.
    if (item.optBoolean("web_info_editable"))
      content.addView(button("Web siparişi bilgilerini düzenle", false, () -> openWebOrderForm(id)));
    // A product's known purchase sources (vendors) on its 'Özet' page.
    if (key.equals("products") && item.has("vendors") && detailTab.equals("summary"))
      vendorRows(item, id);
    // Where the payload marks the order's lines as editable, offer inline editing.
    if (item.optBoolean("order_editable")) {
      content.addView(button("Teklif satırlarını düzenle", true, () -> openOrderForm(key, id)));
      gap(content, 4);
    }
    // Records that allow it offer a direct tahsilat/ödeme from the case.
    if (item.optBoolean("payment_available")) {
      content.addView(button("Tahsilat / ödeme kaydı", true, () -> openPaymentForm(id, 0, "")));
      gap(content, 4);
    }
    // Structured edit panels lead directly below the record header; secondary
    // operations stay in the action bar.
    if (item.optBoolean("editable_card") && !key.equals("products")) {
      content.addView(button("Kişiyi düzenle", true, () -> openCardForm(key, id, null, "")));
      gap(content, 6);
    }
    // A product's gallery on its 'Özet' page.
    if (key.equals("products") && item.has("gallery") && detailTab.equals("summary")) {
      productGallery(item);
    }
    // Hero photo for people, and for products that carry no gallery; tappable
    // to the full picture.
    if ((key.equals("contacts") || key.equals("products") && !item.has("gallery")) && !item.optString("image_preview").isEmpty()) {
      // Golden-ratio hero: the height follows the screen width less its margins.
      int screenDp = getResources().getConfiguration().screenWidthDp;
      FrameLayout hero = photoFrame(item.optString("image_preview"), key);
      clickable(hero, () -> viewPhoto(item.optString("image_preview")));
      // Height is (screenWidthDp − 32) / φ, rounded and then turned into px. A 360 dp wide screen
      // gives 328 / 1.618034 ≈ 202.7, so the hero is 203 dp tall.
      content.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(Math.round((screenDp - 32) / PHI))));
      gap(content, 6);
    }
    // Tabs.
    LinearLayout tabs = row();
    // Products and contacts have no lines tab.
    String[] detailTabs = key.equals("products") || key.equals("contacts") ? new String[]{"summary", "messages"} : new String[]{"summary", "lines", "messages"};
    for (String candidate : detailTabs) {
      TextView tabButton = button(candidate.equals("summary") ? "Özet" : candidate.equals("lines") ? "Kalemler" : "Yazışmalar",
          detailTab.equals(candidate), () -> { detailTab = candidate; renderDetail(key, id, item); });
      pad(tabButton, 4, 8);
      LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      if (!candidate.equals("summary")) tabParams.setMarginStart(dp(4));
      tabs.addView(tabButton, tabParams);
    }
    content.addView(tabs);
    gap(content, 8);
    if (detailTab.equals("summary")) {
      // A JSON null amount counts as absent, so it is neither formatted nor counted toward an
      // empty summary.
      boolean hasAmount = item.has("amount") && !item.isNull("amount");
      JSONArray fields = item.optJSONArray("fields");
      if (!hasAmount && (fields == null || fields.length() <= 0)) {
        empty("Kayıt özeti", "Ek özet bilgisi bulunmuyor.");
      } else {
        LinearLayout summary = card(content);
        boolean printedAny = false;
        if (hasAmount) {
          String amountLabel = key.equals("products") ? "Satış fiyatı (KDV hariç)" : "Toplam";
          fieldRow(summary, amountLabel, money.format(item.optDouble("amount")) + " " + item.optString("currency"));
          printedAny = true;
        }
        if (fields != null) {
          for (int index = 0; index < fields.length(); index++) {
            JSONObject row = fields.optJSONObject(index);
            // Some product fields are kept out of the summary.
            if (key.equals("products") && quietProductField(row.optString("label"), row.optString("value"))) continue;
            // Dividers are drawn only between rows that were actually printed. Skipped product
            // fields leave no leading or doubled dividers.
            if (printedAny) divider(summary);
            fieldRow(summary, row.optString("label"), row.optString("value"));
            printedAny = true;
          }
        }
      }
    }
    if (detailTab.equals("lines")) {
      JSONArray lines = item.optJSONArray("lines");
      if (lines == null || lines.length() == 0) empty("Kalem bulunmuyor", "");
      else {
        LinearLayout document = card(content);
        for (int index = 0; index < lines.length(); index++) {
          JSONObject line = lines.optJSONObject(index);
          if (index > 0) divider(document);
          document.addView(text(line.optString("name"), 14, INK, true));
          gap(document, 3);
          // In the row layout the quantity takes the spare width (weight 1), which pushes the
          // total to the end. In the stacked layout each takes the full width.
          LinearLayout amount = stackedText() ? col() : row();
          amount.addView(text("Miktar: " + money.format(line.optDouble("quantity")), 12, MUTED, false),
              stackedText() ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT)
                  : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          if (line.has("total") && !line.isNull("total")) {
            amount.addView(text(money.format(line.optDouble("total")) + " " + item.optString("currency"), 14, INK, true));
          }
          document.addView(amount);
        }
        if (item.optBoolean("lines_truncated")) {
          // The notice is added to `content` after the lines card, not inside it.
          content.addView(text("İlk 100 kalem gösteriliyor.", 12, MUTED, false));
        }
      }
    }
    if (detailTab.equals("messages")) {
      JSONArray messages = item.optJSONArray("messages");
      if (messages == null || messages.length() == 0) empty("Henüz yazışma yok", "");
      else {
        LinearLayout chatter = card(content);
        for (int index = 0; index < messages.length(); index++) {
          JSONObject message = messages.optJSONObject(index);
          if (index > 0) divider(chatter);
          LinearLayout head = stackedText() ? col() : row();
          head.addView(text(message.optString("author") + (message.optBoolean("internal") ? " · İç not" : ""), 12, TEAL, true),
              stackedText() ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT)
                  : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          head.addView(text(localDate(message.optString("date")), 11, MUTED, false));
          chatter.addView(head);
          gap(chatter, 4);
          chatter.addView(text(message.optString("text"), 14, INK, false));
        }
      }
    }
    // Lead with the highest-impact action; keep other actions behind secondary
    // navigation.
    JSONArray actions = item.optJSONArray("actions");
    // Structured card editing stays a primary path above; never mirror it in
    // the secondary action menu.
    if (item.optBoolean("editable_card")) {
      JSONArray safeActions = new JSONArray();
      if (actions != null) for (int index = 0; index < actions.length(); index++) {
        JSONObject candidate = actions.optJSONObject(index);
        if (!candidate.optString("key").equals("edit_card")
            && !candidate.optString("key").equals("edit_contact")) safeActions.put(candidate);
      }
      actions = safeActions;
    } else if (item.optBoolean("editable_contact")) {
      if (actions == null) actions = new JSONArray();
      boolean hasEdit = false;
      for (int index = 0; index < actions.length(); index++)
        if (actions.optJSONObject(index).optString("key").equals("edit_contact")) hasEdit = true;
      if (!hasEdit) actions.put(with(with(new JSONObject(), "key", "edit_contact"), "label", "Kişi bilgilerini düzenle"));
    }
    // Every removable section always gets a trailing "Kaldır…" entry, even when the payload sent
    // no actions.
    if (REMOVABLE.contains(key)) {
      // A copy, so the record's own actions stay as loaded and each redraw adds "Kaldır…" once.
      JSONArray own = new JSONArray();
      for (int index = 0; actions != null && index < actions.length(); index++) own.put(actions.opt(index));
      actions = own;
      actions.put(with(with(new JSONObject(), "key", "remove"), "label", "Kaldır…"));
    }
    if (actions != null) {
      ArrayList<JSONObject> ordered = new ArrayList<>();
      for (int index = 0; index < actions.length(); index++)
        ordered.add(actions.optJSONObject(index));
      // Lower priority values come first. Collections.sort is stable, so actions with equal
      // priority keep their payload order. For example, [note, post, invoice] becomes [post,
      // invoice, note].
      Collections.sort(ordered, (left, right) -> Integer.compare(
          actionPriority(left.optString("key")), actionPriority(right.optString("key"))));
      actions = new JSONArray();
      for (JSONObject orderedAction : ordered) actions.put(orderedAction);
    }
    // Kept as a separate local because the lambdas below capture it.
    JSONArray available = actions;
    if (available != null && available.length() > 0) {
      actionBar.setVisibility(View.VISIBLE);
      // After sorting, the first action is the primary button. "remove" sorts at 9, so it leads
      // only when every other action also ranks 9. It is then drawn without the highlighted style.
      JSONObject primary = available.optJSONObject(0);
      LinearLayout workflow = row();
      workflow.addView(button(primary.optString("label"), !primary.optString("key").equals("remove"),
              () -> confirm(key, id, item, primary)),
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      if (available.length() > 1) {
        TextView more = quiet("Diğer ▾", () -> {
          String[] labels = new String[available.length() - 1];
          for (int index = 1; index < available.length(); index++)
            labels[index - 1] = available.optJSONObject(index).optString("label");
          // The menu leaves out the primary action, so menu index `chosen` maps to action chosen +
          // 1.
          choices("İşlemler", labels, chosen -> confirm(key, id, item, available.optJSONObject(chosen + 1)));
        });
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        moreParams.setMarginStart(dp(8));
        workflow.addView(more, moreParams);
      }
      actionBar.addView(workflow);
    }
  }

  /**
   * Sort key for actions, lowest first. Unknown keys get 5, which places them after mp_sync_off
   * (3) and before note (8) and remove (9).
   */
  private int actionPriority(String action) {
    switch (action) {
      case "edit_contact":
      case "edit_card": return 2;
      case "post": case "validate": case "confirm": case "mp_fetch": return 0;
      case "invoice": case "reserve": case "done": case "won": case "mp_push": case "mp_sync_on": return 1;
      case "mp_sync_off": return 3;
      case "note": return 8;
      case "remove": return 9;
      default: return 5;
    }
  }

  /**
   * Reads "yyyy-MM-dd HH:mm:ss" as UTC and formats it in the device's default time zone with
   * Turkish month names. On a UTC+3 device, 12:00 shows as 15:00. Any parse failure returns the
   * input unchanged.
   */
  private String localDate(String utcDate) {
    try {
      SimpleDateFormat source = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
      source.setTimeZone(TimeZone.getTimeZone("UTC"));
      return new SimpleDateFormat("d MMM yyyy · HH:mm", new Locale("tr", "TR")).format(source.parse(utcDate));
    } catch (Exception ignored) { return utcDate; }
  }

  /**
   * remove, the mobile stock validation, edit_card and edit_contact each leave early. Only the
   * remaining operations reach the generic confirmation dialog below.
   */
  private void confirm(String key, int id, JSONObject item, JSONObject action) {
    String operation = action.optString("key");
    if (operation.equals("remove")) { removeFlow(key, id); return; }
    if (key.equals("stock") && operation.equals("validate") && item.optBoolean("stock_mobile")) {
      new AlertDialog.Builder(this)
          .setTitle("Sevkiyat doğrulansın mı?")
          .setMessage(item.optString("name") + " · İşlenen miktarları kontrol edin. Stok hareketi oluşturulacak.")
          .setNegativeButton("Vazgeç", null)
          .setPositiveButton("Doğrula", (dialog, which) -> validateStock(item, "ask", UUID.randomUUID().toString()))
          .show();
      return;
    }
    // The edit action opens a guided form seeded with current values rather than
    // a confirmation dialog.
    if (operation.equals("edit_card")) {
      openCardForm(key, id, null, "");
      return;
    }
    if (operation.equals("edit_contact")) {
      editContact(item);
      return;
    }
    AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(action.optString("label"));
    // The input is created for every operation but shown only for "note". For all other operations
    // it stays empty and is still sent as "text".
    EditText input = new EditText(this);
    input.setTextSize(15);
    input.setHint("Yalnız işletme ekibinizin göreceği not");
    // Limits the note to 4000 characters.
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4000) });
    if (operation.equals("note")) {
      input.setMinLines(3);
      pad(input, 20, 10);
      dialog.setView(input);
    } else {
      // The first matching condition wins, so the order matters. The kargo-specific confirm text
      // has to come before the general fallback. mp_orders "confirm" and kargo "confirm" are told
      // apart by section key.
      String warning = operation.equals("mp_sell")
          ? "Bağlı her pazaryeri mağazası için bu ürünün taslak ilanı açılır (ad, KDV dahil fiyat hazır). Pazaryerine henüz bir şey gönderilmez; kategori ve özellikleri bilgisayarda Pazaryeri Merkezi > Ürünler ekranında tamamlayıp yayınlayın."
          : (key.equals("mp_orders") && operation.equals("confirm")
            ? "Pazaryeri siparişi Odoo satış siparişine dönüştürülüp onaylanacak ve stok ayrılacak. Fatura oluşturulmaz."
            : (operation.equals("mp_reconcile")
            ? "Paketin depo kayıtları işlendi olarak işaretlenecek. Bu işlem stok hareketi veya fatura oluşturmaz."
            : (operation.equals("mp_sync_on")
            ? "Bu ürünün stok ve fiyatı bundan sonra otomatik olarak pazaryerine gönderilecek (mağazada gerçek gönderim açıksa)."
            : (operation.equals("mp_sync_off")
            ? "Bu ürünün stok ve fiyatı artık otomatik gönderilmeyecek. Siparişler gelmeye devam eder."
            : (operation.equals("mp_push")
            ? "Önce yeni siparişler alınacak, ardından ürünün güncel stok ve fiyatı pazaryerine gönderilecek."
            : (operation.equals("mp_fetch")
            ? "Mağazanın son 30 günlük siparişleri alınacak. Satış veya fatura otomatik oluşturulmaz."
            : (key.equals("kargo") && operation.equals("confirm")
            ? "Kargo DHL'e sipariş olarak iletilecek ve DHL Online Şube'de görünecek. Kargoyu şubeye götürdüğünüzde ölçülüp ücretlendirilir."
            : (key.equals("kargo") && operation.equals("kargo_cancel")
            ? "DHL'e iletilmişse DHL kaydı iptal edilir ve kargo taslağa döner; düzeltip yeniden gönderebilirsiniz. Hiç gönderilmemiş taslak ise kargo iptal edilir."
            : (operation.equals("post")
            ? "Fatura muhasebeleştirilecek. Tutarları ve bilgileri kontrol ettiğinizden emin olun."
            : (operation.equals("validate")
            ? "Stok hareketi doğrulanacak. İşlenen miktarları ve ürünleri kontrol edin."
            : (operation.equals("invoice") || operation.equals("purchase_invoice")
            ? "Siparişin faturalandırılabilir kalemlerinden taslak fatura hazırlanacak."
            : "Seçtiğiniz işlem mevcut iş kurallarıyla uygulanacak.")))))))))));
      dialog.setMessage(item.optString("name") + "\n\n" + warning);
    }
    // The record's "updated" value, as it was when this screen was loaded, is sent along with the
    // operation.
    dialog.setNegativeButton("Vazgeç", null).setPositiveButton("Onayla", (view, which) ->
        request("action", with(with(with(with(with(params(), "key", key), "record_id", id), "operation", operation),
            "updated", item.optString("updated")), "text", input.getText().toString()), response -> {
          String nextKey = key;
          int nextId = id;
          // A response that wraps a "record" may send the screen to another key or id. Each one
          // falls back to the current value when missing. Otherwise the response itself is treated
          // as the refreshed record.
          if (response.has("record")) {
            detailTab = "summary";
            nextKey = response.optString("key", nextKey);
            nextId = response.optInt("record_id", nextId);
            // getJSONObject throws if "record" is not an object.
            response = response.getJSONObject("record");
          }
          renderDetail(nextKey, nextId, response);
          // The success notice is shown through error().
          error("İşlem tamamlandı.");
        }));
    dialog.show();
  }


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
        startActivityForResult(new Intent(this, BarcodeActivity.class), BAR_CODE);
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
        // A save of this shipment that failed is offered again as it was sent, as the save promises.
        if (stockDraft != null && stockDraft.has("submitted") && stockDraft.optInt("record_id") == id) { stockEditor(stockDraft, ""); return; }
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
        box.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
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
        box.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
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
            head.addView(headingText(heading, 20), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
        // Name, project and key are left out. A frozen invoice payload is already that smaller one.
        JSONObject send = current.key.equals("invoices") && current.submitted == null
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
        header.addView(headingText(title, 20), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
        root.addView(indicator, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
        TextView feedback = text("", 13, INK, false); pad(feedback, 12, 8);
        feedback.setBackgroundColor(Color.rgb(255, 242, 216)); feedback.setVisibility(View.GONE);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(feedback);
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);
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
        content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        final Dialog dialog = fullScreenWindow(title, content);
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) line(body);
            int selected = i;
            // The window is dismissed before the callback, so the callback can open another
            // window.
            TextView item = quiet(labels[i], () -> { dialog.dismiss(); choice.accept(selected); });
            item.setGravity(Gravity.CENTER_VERTICAL);
            body.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    private void options(String actionKey, String title, Choice choice) {
        LinearLayout content = col(); pad(content, 12, 4);
        LinearLayout searchBar = row();
        EditText input = editField("İsim ara", InputType.TYPE_CLASS_TEXT);
        input.setContentDescription("Seçeneklerde ara");
        searchBar.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        content.addView(searchBar);
        LinearLayout body = col(); ScrollView scroll = new ScrollView(this); scroll.addView(body);
        gap(content, 4); content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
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
                    body.addView(option, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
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
            photoRow.addView(edit, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
                if (Arrays.asList(
                        "default_code", "barcode", "vat", "zip", "ref").contains(name)) {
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
                    for (int typeface : new int[] {Typeface.BOLD, Typeface.ITALIC}) {
                        TextView styleButton = quiet(typeface == Typeface.BOLD ? "Kalın" : "İtalik", () -> {
                            // Selection offsets can be -1 when there is no cursor. They are
                            // clamped so that start is at least 0 and end is never before start,
                            // and an empty selection is rejected.
                            int start = Math.max(0, text.getSelectionStart());
                            int end = Math.max(start, text.getSelectionEnd());
                            if (end <= start) { error("Biçimlendirmek için metni seçin."); return; }
                            // Adding a span does not fire the TextWatcher below. The HTML is
                            // therefore re-serialized and stored here explicitly.
                            text.getText().setSpan(new StyleSpan(typeface),
                                    start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            with(form.values, name, Html.toHtml(text.getText(),
                                    Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
                        });
                        styleButton.setEnabled(editable);
                        style.addView(styleButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
            formPick.addView(formMsg, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            formPick.addView(formPic, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
            alici.addView(select, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            gap(alici, 6);
        }
        JSONObject carrierItem = items.get("carrier_id");
        if (carrierItem != null) {
            String current = cardValue(form, carrierItem);
            TextView select = kargoSelect(current.isEmpty() ? "Kargo firması seçin"
                            : "Kargo firması: " + current, !current.isEmpty(),
                    () -> cardOptions(form, carrierItem));
            select.setEnabled(!submitted && !carrierItem.optBoolean("readonly"));
            alici.addView(select, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
            state.addView(select, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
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
        LinearLayout shipment = card(content);
        shipment.addView(text("Gönderi", 13, sectionColor(), true));
        gap(shipment, 6);
        // Segments appear in this fixed order, and any that are missing from the schema are
        // skipped.
        for (String name : new String[] {"packaging_type", "payment_type", "delivery_type"}) {
            JSONObject item = items.get(name);
            if (item != null) {
                kargoSegments(shipment, form, item, submitted);
            }
        }
        LinearLayout icerik = row();
        icerik.setGravity(Gravity.TOP);
        kargoInput(null, form, items.get("content"), "İçerik", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, submitted, 1, icerik);
        kargoInput(null, form, items.get("cod_amount"), "Kapıda ödeme (TL)",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                submitted, 1, icerik);
        shipment.addView(icerik);
        kargoInput(shipment, form, items.get("note"), "Açıklama (isteğe bağlı)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                submitted, 1, null);
        actionBar.setVisibility(View.VISIBLE);
        // Existing kargo records get "Kaydet" and new ones get "Kargoyu kaydet". After submission
        // the button retries instead.
        actionBar.addView(button(submitted ? "Aynı isteği yeniden dene"
                : form.editId > 0 ? "Kaydet" : "Kargoyu kaydet", true, () -> saveCard(form)));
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
        column.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (shortParent != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            // The margin is added only between columns that share a row.
            if (shortParent.getChildCount() > 0) params.setMarginStart(dp(6));
            shortParent.addView(column, params);
        } else {
            container.addView(column, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
                new LinearLayout.LayoutParams(dp(64), WRAP_CONTENT));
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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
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
        parent.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        top.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        content.addView(top);
        LinearLayout rows = col();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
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
                        rows.addView(option, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
                // form differs from the loaded value; numbers compare by value, so a loaded 185 and
                // a parsed 185.0 are the same price.
                Object before = draft.initial.opt(name);
                boolean same = value instanceof Double && before instanceof Number
                        ? (Double) value == ((Number) before).doubleValue() : String.valueOf(value).equals(String.valueOf(before));
                if (draft.editId == 0 || !same)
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
                            ecommerce(ecoOffset); showNotice("Web sitesi ayarları kaydedildi.", null); return;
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

    private void productGallery(JSONObject data) {
        JSONObject gallery = data.optJSONObject("gallery");
        if (gallery == null) return;
        JSONArray items = gallery.optJSONArray("items");
        if (items == null) items = new JSONArray();
        LinearLayout box = card(content);
        LinearLayout head = row();
        head.addView(headingText("Fotoğraflar · " + items.length(), 14), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (gallery.optBoolean("can_add")) head.addView(button("+ Fotoğraf", true, () -> newGalleryPhoto(data, null, null)));
        box.addView(head);
        HorizontalScrollView strip = new HorizontalScrollView(this); strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row(); strip.addView(row);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            LinearLayout tile = col();
            tile.addView(photoFrame(item.optString("preview"), "products"), new LinearLayout.LayoutParams(dp(94), dp(58)));
            TextView label = text(item.optBoolean("cover") ? "Ana fotoğraf" : "Fotoğraf " + (i + 1), 11, item.optBoolean("cover") ? sectionColor() : MUTED, item.optBoolean("cover"));
            label.setGravity(Gravity.CENTER); tile.addView(label);
            clickable(tile, () -> galleryChoices(data, item));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); p.setMarginEnd(dp(6)); row.addView(tile, p);
        }
        box.addView(strip);
        // The permission hint appears only when adding is denied, the card is editable, the list
        // is under the limit (default 12) and there are no more items.
        if (!gallery.optBoolean("can_add") && data.optBoolean("editable_card") && items.length() < gallery.optInt("limit", 12) && !gallery.optBoolean("has_more"))
            box.addView(text("Fotoğraf ekleme yetkisini yöneticinizden isteyin.", 12, MUTED, false));
        if (gallery.optBoolean("has_more")) box.addView(text("İlk 12 fotoğraf gösteriliyor.", 12, MUTED, false));
    }
    private void galleryChoices(JSONObject parent, JSONObject item) {
        ArrayList<String> options = new ArrayList<>(), operations = new ArrayList<>();
        options.add("Görüntüle"); operations.add("view");
        if (item.optBoolean("can_edit")) { options.add("Düzenle"); operations.add("edit"); if (!item.optBoolean("cover")) { options.add("Ana fotoğraf yap"); operations.add("cover"); } }
        if (item.optBoolean("can_delete")) { options.add("Fotoğrafı sil"); operations.add("delete"); }
        choices("Ürün fotoğrafı", options.toArray(new String[0]), position -> {
            String operation = operations.get(position);
            // View and edit fetch the full photo first. Delete and cover ask for confirmation,
            // then send the gallery's updated stamp and a fresh request_key.
            if (operation.equals("view") || operation.equals("edit")) request("gallery_photo", with(with(with(params(),"record_id",detailId),"source",item.optString("source")),"photo_id",item.optInt("id")), photo -> { if (operation.equals("view")) viewPhoto(photo.optString("image_preview")); else newGalleryPhoto(parent, item, photo); });
            else new AlertDialog.Builder(this).setTitle(operation.equals("delete") ? "Fotoğraf silinsin mi?" : "Ana fotoğraf değişsin mi?").setNegativeButton("Vazgeç", null).setPositiveButton("Onayla", (d,w) -> request("gallery_save", with(with(with(with(with(with(params(),"record_id",detailId),"operation",operation),"source",item.optString("source")),"photo_id",item.optInt("id")),"updated",parent.optJSONObject("gallery").optString("updated")),"request_key",UUID.randomUUID().toString()), result -> renderDetail("products", result.optInt("record_id"), result.getJSONObject("record")))).show();
        });
    }
    private void newGalleryPhoto(JSONObject parent, JSONObject existing, JSONObject full) {
        // With no existing photo, photoId is 0 and source is empty, so saving sends "create". The
        // gallery stamp comes from the fetched photo when there is one, otherwise from the
        // gallery.
        Draft p = new Draft("products"); p.photoOnly = true; p.editId = detailId; p.photoId = existing == null ? 0 : existing.optInt("id"); p.photoSource = existing == null ? "" : existing.optString("source"); p.galleryStamp = full == null ? parent.optJSONObject("gallery").optString("updated") : full.optString("updated");
        p.cardMeta = with(new JSONObject(), "image_writable", true); p.values = with(new JSONObject(), "name", full == null ? parent.optString("name") : full.optString("name"));
        // originalPicture starts as the loaded image, so "Orijinali geri getir" returns to it.
        p.picture = full == null ? "" : full.optString("image_preview"); p.originalPicture = p.picture; this.draft = p; photoCardForm(p); imageEditor(p);
    }
    private void photoCardForm(Draft p) {
        screen = "draft"; section = "products"; base(true); title(p.photoSource.isEmpty() ? "Yeni ürün fotoğrafı" : "Fotoğrafı düzenle", "");
        boolean busyDraft = p.submitted != null; LinearLayout box = card(content);
        EditText name = input(box, "Fotoğraf adı", "Ön görünüm, yan görünüm…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The stored name is written back right after setText, so it matches the 120-character
        // filtered text.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); name.setText(p.values.optString("name")); with(p.values, "name", name.getText().toString()); name.setEnabled(!busyDraft); observe(name, value -> with(p.values, "name", value));
        FrameLayout photo = photoFrame(p.picture, "products"); clickable(photo, () -> imageEditor(p));
        // Frame height is the content width over the golden ratio. A 360dp screen gives (360 - 64)
        // / 1.618 ≈ 183dp.
        int fit = Math.round((getResources().getConfiguration().screenWidthDp - 64) / PHI);
        box.addView(photo, new LinearLayout.LayoutParams(MATCH_PARENT, dp(fit)));
        box.addView(button("Fotoğrafı düzenle", false, () -> imageEditor(p)));
        actionBar.setVisibility(View.VISIBLE); actionBar.addView(button(busyDraft ? "Kaydı kontrol et / yeniden dene" : "Fotoğrafı kaydet", true, () -> saveGalleryPhoto(p)));
    }
    private void saveGalleryPhoto(Draft p) {
        if (p.picture.isEmpty()) { error("Önce fotoğraf çekin veya galeriden seçin."); return; }
        // A retry resends the stored submitted payload, so request_key stays the same. The key is
        // fixed per Draft when it is created.
        JSONObject saving = p.submitted == null ? with(with(with(with(with(with(with(with(params(),"record_id",p.editId),"operation",p.photoSource.isEmpty() ? "create" : "update"),"source",p.photoSource),"photo_id",p.photoId),"name",p.values.optString("name")),"picture",p.picture),"updated",p.galleryStamp),"request_key",p.requestKey) : p.submitted;
        new AlertDialog.Builder(this).setTitle("Fotoğraf kaydedilsin mi?").setNegativeButton("Düzenlemeye dön", null).setPositiveButton("Kaydet", (d, w) -> {
            // Mark submitted before the request and redraw, so the form shows the retry label with
            // the name field disabled. imageEditor then opens view-only.
            p.submitted = saving; photoCardForm(p); request("gallery_save", saving, result -> { draft = null; detailTab = "summary"; renderDetail("products", result.optInt("record_id"), result.getJSONObject("record")); error("Fotoğraf kaydedildi."); });
        }).show();
    }
    private FrameLayout photoFrame(String picture, String kind) {
        FrameLayout frame = new FrameLayout(this); frame.setBackground(bg(SOFT, 10));
        if (picture == null || picture.isEmpty()) frame.addView(new Glyph(this, kind.equals("contacts")?3:0, MUTED), new FrameLayout.LayoutParams(dp(36),dp(36),Gravity.CENTER));
        else { ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); try{image.setImageBitmap(ImageTools.decode(picture));}catch(Exception ignored){} frame.addView(image,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); }
        frame.setContentDescription(kind.equals("contacts")?"Kişi görseli":"Ürün görseli"); return frame;
    }
    private void viewPhoto(String picture){ LinearLayout photo=col(); photo.addView(photoFrame(picture,section),new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); fullScreenWindow("Görsel",photo); }
    private void imageEditor(Draft p) {
        // A submitted draft, or a card without image_writable, can only be viewed.
        if (p.submitted != null || !p.cardMeta.optBoolean("image_writable")) { viewPhoto(p.picture); return; }
        LinearLayout root=col(); pad(root,12,6);
        FrameLayout stage=photoFrame(p.picture,p.key); root.addView(stage,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        Dialog[] dialogHolder=new Dialog[1];
        dialogHolder[0]=fullScreenWindow("Görseli düzenle",root);
        LinearLayout actions=row(); actions.addView(button("Fotoğraf çek",true,()->{dialogHolder[0].dismiss();takePhoto(p);}),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); gp.setMarginStart(dp(6)); actions.addView(button("Galeriden seç",false,()->{dialogHolder[0].dismiss();pickPhoto(p);}),gp); root.addView(actions);
        // A rotated image no longer lines up with maskOriginal, so it is cleared. The editor is
        // reopened only if it was open when the work finished.
        LinearLayout tools=row(); TextView rotate=quiet("Döndür",()->imageWork(p,()->ImageTools.rotate(p.picture),()->{p.maskOriginal="";boolean wasShown=dialogHolder[0].isShowing();if(wasShown)dialogHolder[0].dismiss();cardForm();if(wasShown)imageEditor(p);})); TextView background=quiet("Arka planı düzelt",()->backgroundOptions(p,dialogHolder[0])); rotate.setEnabled(!p.picture.isEmpty());background.setEnabled(!p.picture.isEmpty());tools.addView(rotate,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));tools.addView(background,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); root.addView(tools);
        // Undo restores pictureChanged from originalChanged as well, so a reverted picture keeps
        // the changed state it was loaded with.
        LinearLayout repair=row(); TextView undo=quiet("Orijinali geri getir",()->{p.picture=p.originalPicture;p.pictureChanged=p.originalChanged;p.maskOriginal="";dialogHolder[0].dismiss();cardForm();imageEditor(p);}); undo.setEnabled(!p.originalPicture.isEmpty());repair.addView(undo,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); TextView remove=quiet("Görseli sil",()->{p.picture="";p.pictureChanged=true;dialogHolder[0].dismiss();cardForm();imageEditor(p);}); remove.setEnabled(!p.picture.isEmpty());repair.addView(remove,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); root.addView(repair);
        if (p.photoOnly) root.addView(button("Fotoğrafı kaydet", true, () -> { dialogHolder[0].dismiss(); saveGalleryPhoto(p); }));
    }
    /**
     * The simple cleaner shows its own dialog over the editor. The brush and the phone editor
     * close the editor first.
     */
    private void backgroundOptions(Draft p,Dialog owner){ new AlertDialog.Builder(this).setTitle("Arka plan ve fotoğraf").setItems(new String[]{"Basit fon temizle","Elle sil / geri boya","Telefonun fotoğraf düzenleyicisi"},(d,w)->{if(w==0)backgroundDialog(p,owner);else{owner.dismiss();if(w==1)brushDialog(p);else editOnPhone(p);}}).show(); }
    private void backgroundDialog(Draft p, Dialog owner) {
        LinearLayout box=col(); pad(box,16,8); box.addView(text("Fon kenarlardan algılanır. Karmaşık fotoğrafları elle düzeltebilir veya telefon düzenleyicisini kullanabilirsiniz.",13,MUTED,false));
        SeekBar tolerance=new SeekBar(this); tolerance.setMax(95); tolerance.setProgress(25); tolerance.setContentDescription("Fon renk toleransı"); box.addView(tolerance);
        // maskOriginal keeps the picture as it was before the first background change; later
        // previews leave it alone. Tolerance is progress plus 5, giving 5 to 100; the default 25
        // sends 30.
        new AlertDialog.Builder(this).setTitle("Basit fon temizle").setView(box).setNegativeButton("Vazgeç",null).setPositiveButton("Önizle",(d,w)->{if(p.maskOriginal.isEmpty())p.maskOriginal=p.picture;imageWork(p,()->ImageTools.background(p.picture,tolerance.getProgress()+5),()->{boolean wasShown=owner.isShowing();if(wasShown)owner.dismiss();cardForm();if(wasShown)imageEditor(p);});}).show();
    }
    /**
     * Brush size is 8 plus progress: 8 to 80 px, default 32. The cutout view is released when its
     * window detaches. The snapshot is recycled in finally even if encoding fails. Out-of-memory
     * errors are caught at open and apply time.
     */
    private void brushDialog(Draft p) { try{if(p.maskOriginal.isEmpty())p.maskOriginal=p.picture;CutoutView view=CutoutView.open(this,p.picture,p.maskOriginal);LinearLayout root=col();pad(root,10,6);root.addView(text("Tek parmak: boya · İki parmak: büyüt / taşı",12,MUTED,false));root.addView(view,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){view.release();}});Dialog dialog=fullScreenWindow("Arka planı elle düzelt",root);LinearLayout mode=row();TextView hide=quiet("Sil ✓",()->view.restoreMode(false));TextView keep=quiet("Geri boya",()->view.restoreMode(true));hide.setOnClickListener(v->{view.restoreMode(false);hide.setText("Sil ✓");keep.setText("Geri boya");});keep.setOnClickListener(v->{view.restoreMode(true);hide.setText("Sil");keep.setText("Geri boya ✓");});mode.addView(hide,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));mode.addView(keep,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));mode.addView(quiet("Geri al",view::undo),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));mode.addView(quiet("Sığdır",view::resetZoom),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));root.addView(mode);SeekBar width=new SeekBar(this);width.setMax(72);width.setProgress(24);width.setContentDescription("Fırça boyutu");width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar bar,int value,boolean fromUser){view.brushSize(8+value);}public void onStartTrackingTouch(SeekBar bar){}public void onStopTrackingTouch(SeekBar bar){}});root.addView(width);LinearLayout apply=row();apply.addView(quiet("Vazgeç",()->dialog.dismiss()),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));apply.addView(button("Uygula",true,()->{ try{Bitmap edited=view.snapshot();dialog.dismiss();imageWork(p,()->{try{return ImageTools.encode(edited);}finally{edited.recycle();}},()->{cardForm();imageEditor(p);});}catch(OutOfMemoryError memory){error("Görsel için yeterli bellek yok. Daha küçük bir fotoğraf seçin.");}}),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));root.addView(apply); }catch(Exception | OutOfMemoryError problem){error("Görsel düzenleyici açılamadı. Daha küçük bir fotoğraf seçin.");} }

    private void editOnPhone(Draft p) {
        // Only the current, unsubmitted draft may go to an external editor. The busy flag keeps a
        // second tap from preparing a second file.
        if (busy || draft != p || p.submitted != null) return;
        // Capture generation now so the callback can tell whether the screen changed meanwhile.
        setBusy(true); int generation=this.generation;
        Context app=getApplicationContext(); String picture=p.picture; io.execute(()->{
            try {
                // Prepare the file on the io thread, not the UI thread. The worker is given the
                // application context.
                Uri maximum=CameraPhotoProvider.editable(app,picture); runOnUiThread(()->{
                    // Drop the result if the activity is gone, a newer screen has bumped
                    // generation, or another draft replaced this one while the worker ran. The
                    // prepared file is discarded so it isn't left behind.
                    if(!alive||generation!=this.generation||draft!=p){CameraPhotoProvider.discard(app,maximum);return;}
                        // Input and EXTRA_OUTPUT are the same uri, so the editor overwrites the
                        // prepared file in place. Read and write grants travel with the ClipData.
                        setBusy(false); Intent edit=new Intent(Intent.ACTION_EDIT); edit.setDataAndType(maximum,"image/png"); edit.putExtra(MediaStore.EXTRA_OUTPUT,maximum); edit.setClipData(ClipData.newRawUri("Düzenlenecek fotoğraf",maximum)); edit.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // With no matching editor the prepared file is discarded at once.
                        if(edit.resolveActivity(getPackageManager())==null){CameraPhotoProvider.discard(app,maximum);error("Telefonda uyumlu fotoğraf düzenleyicisi yok. Elle sil / geri boya aracını kullanabilirsiniz.");return;}
                        // The chooser is the intent actually launched, so it gets the same
                        // ClipData and grant flags. cameraPhoto and photoDraft are set before
                        // launch and cleared again if the launch throws.
                        try{cameraPhoto=maximum;photoDraft=p;Intent chooser=Intent.createChooser(edit,"Fotoğraf düzenleyici seç");chooser.setClipData(edit.getClipData());chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);startActivityForResult(chooser,95);}catch(ActivityNotFoundException | SecurityException problem){CameraPhotoProvider.discard(app,maximum);cameraPhoto=null;photoDraft=null;error("Telefon düzenleyicisi açılamadı. Elle düzeltmeyi kullanabilirsiniz.");}
                    });
                } catch (Exception | OutOfMemoryError ignored) {
                    runOnUiThread(()->{if(alive&&generation==this.generation){setBusy(false);error("Fotoğraf düzenleyici için hazırlanamadı.");}});
                }
});}
    /**
     * This runs on the io thread, and its returned string becomes the draft's picture.
     */
    interface ImageTask { String run() throws Exception; }
    private static final int BAR_CODE = 98;
    private static final int PDF_SAVE = 97;

    private static final int REQUEST_IMAGE = 91;

    private static final int REQUEST_CAPTURE = 94;

    private void imageWork(Draft owner, ImageTask task, Runnable success) {
        // Only one image job runs at a time, and only for the draft on screen that has not been
        // submitted yet.
        if (busy || draft != owner || owner.submitted != null) return;
        setBusy(true);
        // The generation is captured here so that a result arriving after the screen changed is
        // dropped. The picture is written only if the activity is alive, the generation is
        // unchanged and the same draft is still shown.
        int token = generation;
        io.execute(() -> {
            try {
                String result = task.run();
                runOnUiThread(() -> {
                    if (alive && token == generation && draft == owner) {
                        setBusy(false);
                        owner.picture = result;
                        owner.pictureChanged = true;
                        success.run();
                    }
                });
            } catch (Exception | OutOfMemoryError failure) {
                runOnUiThread(() -> {
                    if (alive && token == generation && draft == owner) {
                        setBusy(false);
                        error(failure instanceof IllegalArgumentException ? failure.getMessage()
                                : "Fotoğraf işlenemedi. Daha küçük bir JPEG veya PNG görsel seçin.");
                    }
                });
            }
        });
    }

    private void pickPhoto(Draft owner) {
        if (draft != owner || owner.submitted != null || busy) return;
        try {
            Intent gallery = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? MediaStore.ACTION_PICK_IMAGES : Intent.ACTION_OPEN_DOCUMENT);
            gallery.setType("image/*");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                gallery.addCategory(Intent.CATEGORY_OPENABLE);
            gallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The target draft must be set before the picker starts, because the result callback
            // reads it. It is cleared again if no picker could be opened.
            photoDraft = owner;
            try {
                startActivityForResult(gallery, REQUEST_IMAGE);
            } catch (ActivityNotFoundException missingPicker) {
                gallery.setAction(Intent.ACTION_OPEN_DOCUMENT);
                gallery.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(gallery, REQUEST_IMAGE);
            }
        } catch (ActivityNotFoundException | SecurityException error) {
            photoDraft = null;
            error("Telefonda galeri / fotoğraf seçici açılamadı.");
        }
    }

    private void takePhoto(Draft owner) {
        if (draft != owner || owner.submitted != null || busy) return;
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The owner is remembered across the permission prompt. onRequestPermissionsResult
            // clears it and calls takePhoto again, which sets it anew.
            photoDraft = owner;
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA}, 43);
            return;
        }
        try {
            // Any earlier camera file that was never consumed is removed before a new one is
            // created, so only one pending capture file exists.
            CameraPhotoProvider.discard(this, cameraPhoto);
            cameraPhoto = CameraPhotoProvider.create(this);
            photoDraft = owner;
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhoto);
            camera.setClipData(ClipData.newRawUri("Ürün fotoğrafı", cameraPhoto));
            // The grant flags cover only the intent's data and ClipData URIs, not extras. The
            // ClipData above is what lets the camera app write to the EXTRA_OUTPUT file.
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(camera, REQUEST_CAPTURE);
        } catch (IOException | ActivityNotFoundException | SecurityException error) {
            CameraPhotoProvider.discard(this, cameraPhoto);
            cameraPhoto = null;
            photoDraft = null;
            error("Kamera açılamadı. Galeriden fotoğraf seçebilirsiniz.");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // The camera file URI is kept in the saved state, because the activity can be recreated
        // while the camera app is in front.
        if (cameraPhoto != null) state.putString("cameraPhoto", cameraPhoto.toString());
        super.onSaveInstanceState(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 43) return;
        Draft owner = photoDraft;
        photoDraft = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && owner != null) takePhoto(owner);
        else error("Kamera izni verilmedi. Galeriden fotoğraf seçebilirsiniz.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAIR_SCAN) {
            if (resultCode == RESULT_OK && data != null && data.getStringExtra("barcode") != null)
                pairScanned(data.getStringExtra("barcode"));
            return;
        }
        if (requestCode == AppLock.REQUEST) {
            boolean approved = appLock.result(resultCode);
            // The lock is enabled only if the user confirmed while enabling was pending. The flag
            // is cleared either way, and the account screen is redrawn to show the current state.
            if (lockEnabling) {
                lockEnabling = false;
                if (approved) {
                    appLock.setEnabled(true);
                    showNotice("Uygulama kilidi açıldı.", null);
                }
                if (screen.equals("account") && overview != null) account();
            }
            return;
        }
        if (requestCode == 92) {
            if (resultCode != RESULT_OK || data == null) return;
            ArrayList<Uri> images = new ArrayList<>();
            // A multi-select result arrives as ClipData. A single pick arrives as getData. Items
            // without a URI are skipped.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int index = 0; index < clip.getItemCount(); index++)
                    if (clip.getItemAt(index).getUri() != null)
                        images.add(clip.getItemAt(index).getUri());
            } else if (data.getData() != null) {
                images.add(data.getData());
            }
            if (!images.isEmpty()) runImages(images);
            return;
        }
        if (requestCode == BAR_CODE) {
            if (resultCode == RESULT_OK && data != null)
                barcodeResult(data.getStringExtra("barcode") != null ? data.getStringExtra("barcode") : "");
            return;
        }
        if (requestCode == PDF_SAVE) {
            // The pending document is consumed before the checks, so a cancelled save does not
            // leave it for a later result.
            JSONObject document = pendingDocument;
            pendingDocument = null;
            if (resultCode != RESULT_OK || data == null || data.getData() == null
                    || document == null) return;
            Uri destination = data.getData();
            io.execute(() -> {
                try (OutputStream output = getContentResolver()
                        .openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException();
                    // The document content is Base64 and is decoded before writing. Decoding and
                    // writing run on the io thread.
                    output.write(Base64.decode(document.optString("content"), Base64.DEFAULT));
                    runOnUiThread(() -> { if (alive) error("PDF kaydedildi."); });
                } catch (Exception error) {
                    runOnUiThread(() -> { if (alive) error("PDF kaydedilemedi."); });
                }
            });
            return;
        }
        if (requestCode == 96) {
            String report = pendingCsv;
            pendingCsv = "";
            // An empty report is never written, even if a destination was chosen.
            if (resultCode != RESULT_OK || data == null || data.getData() == null
                    || report.isEmpty()) return;
            Uri destination = data.getData();
            io.execute(() -> {
                try (OutputStream output = getContentResolver()
                        .openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException();
                    output.write(report.getBytes(StandardCharsets.UTF_8));
                    runOnUiThread(() -> { if (alive) error("Rapor kaydedildi."); });
                } catch (Exception error) {
                    runOnUiThread(() -> { if (alive) error("Rapor kaydedilemedi."); });
                }
            });
            return;
        }
        if (requestCode != REQUEST_IMAGE && requestCode != REQUEST_CAPTURE && requestCode != 95) return;
        Draft target = photoDraft;
        photoDraft = null;
        // The camera URI is taken and cleared before any early return, so every exit path below
        // sees it in `pending` and the file is discarded exactly once, either here or in the image
        // task's finally block.
        Uri pending = requestCode == REQUEST_CAPTURE || requestCode == 95 ? cameraPhoto : null;
        if (requestCode == REQUEST_CAPTURE || requestCode == 95) cameraPhoto = null;
        if (resultCode != RESULT_OK || target == null || draft != target
                || target.cardMeta == null || target.submitted != null || busy) {
            CameraPhotoProvider.discard(this, pending);
            return;
        }
        Uri source = data != null ? data.getData() : null;
        // Request 95 prefers the returned URI; otherwise the camera file wins.
        if ((requestCode != 95 || source == null) && pending != null) source = pending;
        // Only content URIs are read. A missing or file/other-scheme result is rejected, and any
        // camera file is discarded.
        if (source == null || !"content".equals(source.getScheme())) {
            CameraPhotoProvider.discard(this, pending);
            error("Fotoğraf alınamadı. Yeniden çekin veya galeriden seçin.");
            return;
        }
        Uri selected = source;
        Uri created = pending;
        // The application context is used for the cleanup because the task may finish after this
        // activity is gone.
        Context app = getApplicationContext();
        imageWork(target, () -> {
            try {
                return ImageTools.read(getContentResolver(), selected);
            } finally {
                CameraPhotoProvider.discard(app, created);
            }
        }, () -> {
            // Only requests other than 95 make the new picture the stored original. Every result
            // resets the mask original.
            if (requestCode != 95) {
                target.originalPicture = target.picture;
                target.originalChanged = true;
            }
            target.maskOriginal = "";
            cardForm();
            imageEditor(target);
        });
    }

    private void team(String query, int offset) {
        // When the overview reports team_v2, the other team screen replaces this one entirely.
        if (overview != null && overview.optBoolean("team_v2")) {
            ekipHome();
            return;
        }
        request("team", with(with(params(), "query", query), "offset", offset), data -> {
            screen = "team";
            section = "";
            teamQuery = query;
            teamOffset = offset;
            base(true);
            title("Ekip ve roller", "");
            LinearLayout searchBar = row();
            EditText search = editField("Ad veya e-posta", InputType.TYPE_CLASS_TEXT);
            search.setText(query);
            search.setContentDescription("Kullanıcı ara");
            searchBar.addView(search, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            searchBar.addView(iconButton(0, "Kullanıcı ara", false,
                    () -> team(search.getText().toString(), 0)), new LinearLayout.LayoutParams(dp(48), dp(48)));
            content.addView(searchBar);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            search.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_SEARCH || busy) return false;
                team(search.getText().toString(), 0);
                return true;
            });
            gap(content, 8);
            JSONArray users = data.optJSONArray("items");
            JSONArray roles = data.optJSONArray("roles");
            if (users == null || users.length() == 0) {
                empty("Kullanıcı bulunamadı", "Arama metnini değiştirerek yeniden deneyin.");
                return;
            }
            LinearLayout list = card(content);
            for (int index = 0; index < users.length(); index++) {
                JSONObject user = users.optJSONObject(index);
                if (index > 0) divider(list);
                LinearLayout rowLayout = row();
                rowLayout.addView(text(user.optString("name"), 15, INK, true),
                        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                if (user.optBoolean("editable")) {
                    TextView edit = quiet("Roller", () -> editRoles(user, roles));
                    edit.setContentDescription(user.optString("name") + " için rolleri düzenle");
                    rowLayout.addView(edit);
                }
                list.addView(rowLayout);
                list.addView(text(user.optString("login"), 12, MUTED, false));
                gap(list, 3);
                JSONArray assigned = user.optJSONArray("roles");
                ArrayList<String> names = new ArrayList<>();
                // Role titles follow the order of the roles list, not the user's assigned order. A
                // key assigned twice adds its title twice.
                if (assigned != null && roles != null)
                    for (int roleIndex = 0; roleIndex < roles.length(); roleIndex++) {
                        JSONObject role = roles.optJSONObject(roleIndex);
                        for (int current = 0; current < assigned.length(); current++)
                            if (role.optString("key").equals(assigned.optString(current)))
                                names.add(role.optString("title"));
                    }
                list.addView(text(names.isEmpty() ? "Tanımlı mobil rol yok" :
                        TextUtils.join(" · ", names), 12, TEAL, true));
                if (!user.optBoolean("editable")) {
                    gap(list, 4);
                    list.addView(text(user.optString("restriction",
                            "Bu kullanıcı mobil ekrandan düzenlenemiyor."), 12, MUTED, false));
                }
            }
            pagination(content, offset, users.length(), data.optBoolean("has_more"),
                    () -> team(query, Math.max(0, offset - 30)), () -> team(query, offset + 30));
        });
    }

    private void editRoles(JSONObject user, JSONArray roles) {
        LinearLayout form = col();
        pad(form, 20, 8);
        form.addView(text("Yalnız seçtiğiniz iş uygulamalarının rolleri değişir. Yönetici yetkisi bu ekrandan verilmez.", 13, MUTED, false));
        gap(form, 10);
        ArrayList<CheckBox> boxes = new ArrayList<>();
        JSONArray assigned = user.optJSONArray("roles");
        // If no role list came with the data, no dialog is shown.
        if (roles == null) return;
        for (int index = 0; index < roles.length(); index++) {
            JSONObject role = roles.optJSONObject(index);
            CheckBox box = new CheckBox(this);
            box.setText(role.optString("title"));
            box.setTextSize(15);
            box.setMinHeight(dp(48));
            if (assigned != null)
                for (int current = 0; current < assigned.length(); current++)
                    if (role.optString("key").equals(assigned.optString(current)))
                        box.setChecked(true);
            boxes.add(box);
            form.addView(box);
            TextView help = text(role.optString("description"), 12, MUTED, false);
            pad(help, 8, 0);
            form.addView(help);
            gap(form, 6);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        new AlertDialog.Builder(this).setTitle(user.optString("name")).setView(scroll)
                .setNegativeButton("Vazgeç", null).setPositiveButton("Değişikliği incele",
                (dialog, which) -> {
                    JSONArray keys = new JSONArray();
                    ArrayList<String> names = new ArrayList<>();
                    // The checkboxes were added in the same order as the roles array, so the same
                    // index selects the role key and title.
                    for (int index = 0; index < boxes.size(); index++)
                        if (boxes.get(index).isChecked()) {
                            keys.put(roles.optJSONObject(index).optString("key"));
                            names.add(roles.optJSONObject(index).optString("title"));
                        }
                    // Changes are only sent after a second confirmation that lists the new roles,
                    // or "Hiçbiri" when none is ticked.
                    new AlertDialog.Builder(this).setTitle("Rol değişikliğini onaylayın")
                            .setMessage(user.optString("name") + "\n\nYeni iş rolleri: "
                                    + (names.isEmpty() ? "Hiçbiri" : TextUtils.join(", ", names))
                                    + "\n\nİşlem bu kullanıcının uygulama erişimini değiştirecek.")
                            .setNegativeButton("Vazgeç", null)
                            .setPositiveButton("Rolleri güncelle", (ignored, result) -> request(
                                    "team_update", with(with(with(params(), "user_id", user.optInt("id")),
                                            "roles", keys), "updated", user.optString("updated")),
                                    saved -> team(teamQuery, teamOffset)))
                            .show();
                }).show();
    }

    /**
     * Resets the navigation fields so that going back from the account screen never resumes an old
     * partner, shop or ledger context. The company switcher only appears when there are two or
     * more companies.
     */
    private void account(){partnerParent=0;ecoDetail=false;webParentId=0;ledgerDetail=false;filter="all";analysisKey="";screen="account";section="";base(true);title("Hesap","");fieldRow(content,"Uygulama sürümü",appVersion());gap(content,6);accountSecurity();menuRow(card(content),"Hesabımı sil",this::deleteAccount);LinearLayout who=card(content);who.addView(text(overview.optString("user"),16,INK,true));gap(who,4);fieldRow(who,"Şirket",overview.optString("company"));divider(who);fieldRow(who,"Sunucu",origin);JSONArray companies=overview.optJSONArray("companies");if(companies!=null&&companies.length()>1){divider(who);menuRow(who,"Şirket değiştir",()->{String[] l=new String[companies.length()];for(int i=0;i<l.length;i++)l[i]=companies.optJSONObject(i).optString("name");choices("Şirket seçin",l,i->{int id=companies.optJSONObject(i).optInt("id");request("overview",with(new JSONObject(),"company_id",id),v->{overview=v;company=id;ecoWebsite=0;ecoKind="all";ecoQuery="";ecoOffset=0;draft=null;record=null;query="";offset=0;home();});});});}
    LinearLayout settings=card(content);pad(settings,12,0);if(overview.optBoolean("can_manage_team")){menuRow(settings,"Ekip ve roller",()->team("",0));line(settings);}
    menuRow(settings,"Gizlilik ve uygulama kapsamı",()->new AlertDialog.Builder(this).setTitle("DORDERIA Yönetim "+appVersion())
            .setMessage("İş ekranları Android üzerinde çalışır. Bildirimden açılan gelen kutusu Odoo’nun yerleşik ekranıdır. İşletme verileri yalnız seçili DORDERIA ortamıyla HTTPS üzerinden paylaşılır. Parola diske kaydedilmez. Oturumumu açık tut seçiliyse oturum Android Keystore anahtarıyla şifrelenerek bu cihazda korunur; sunucu oturum süresi ve iki aşamalı doğrulama kuralları değişmez. Reklam/analiz SDK'sı yoktur. Barkod okuma kamera izni ister; kamera görüntüleri yalnız telefonda işlenir, kaydedilmez veya sunucuya gönderilmez. Okunan ürün kodu, ürünü bulmak için seçili işletmeye iletilir.\n\nEkranda sunulan işlemler hesabınızın yetkileriyle yürütülür. Ek onay penceresi gerektiren iş akışları bu sürümde tamamlanmayabilir; işlem geri alınır ve açıklama gösterilir.\n\nÇektiğiniz veya galeriden seçtiğiniz fotoğraf yalnız kayıt sırasında DORDERIA ortamınıza gönderilir. Kamera geçici dosyası işlenince silinir; fotoğraf kendiliğinden galerinize kaydedilmez. Otomatik fon temizleme ve elle düzeltme telefonda çalışır. Telefonun düzenleyicisini seçerseniz yalnız seçtiğiniz fotoğraf geçici dosyayla o uygulamaya açılır. Arka plan push, barkod tarama, diğer belge ekleri ve banka/kart ödemesi bu sürümde yoktur.")
            .setPositiveButton("Tamam",null).show());line(settings);
    CheckBox session=new CheckBox(this);session.setText("Oturumumu bu cihazda açık tut");session.setChecked(rememberSession);session.setMinHeight(dp(48));session.setOnCheckedChangeListener((b,checked)->setRememberSession(checked));controls.add(session);settings.addView(session);line(settings);
    if(ManagerPush.available()){if(overview.optBoolean("can_manage_team")){menuRow(settings,"Mağaza bildirimleri",()->ManagerPush.announcements(this));line(settings);}menuRow(settings,"Anlık bildirimler",()->ManagerPush.settings(this,domain));line(settings);}
    menuRow(settings,"Güvenli çıkış",()->new AlertDialog.Builder(this).setTitle("Oturum kapatılsın mı?").setNegativeButton("Vazgeç",null).setPositiveButton("Çıkış yap",(d,i)->signOut()).show());line(settings);
    menuRow(settings,"Bu cihazdaki oturumu unut",()->new AlertDialog.Builder(this).setTitle("Yerel oturum silinsin mi?").setMessage("Sunucudaki oturum bağlantı olmadan hemen kapatılamaz. Bu cihazdaki oturum bilgileri silinir.").setNegativeButton("Vazgeç",null).setPositiveButton("Sil",(d,i)->forget()).show());}

    /**
     * A separate ManagerApi copy carries the token because forget() clears api right after. The
     * local sign-out happens first, so the user is logged out even if the server call fails.
     * Errors from that call are ignored, and the copy is always cleared.
     */
    private void signOut(){ ManagerApi old=api==null?null:new ManagerApi(api.origin()); if(old!=null){String token=api.sessionToken();if(!token.isEmpty())old.restoreSession(token);} forget(); if(old!=null) io.execute(()->{try{old.call("logout",new JSONObject());}catch(Exception ignored){}finally{old.clear();}}); }
    /**
     * Clears every piece of server-derived state before showing the login screen. The generation
     * counter is also bumped.
     */
    private void forget(){ ManagerPush.clear(this);pendingDocument=null;ReportProvider.prune(this,true);pendingCsv="";partnerParent=0;partnerPage=0;partnerKind="all";partnerSourceTab="summary";webParentId=0;ecoWebsite=0;ecoDetail=false; sessions.clear();sessionExpires=0; if(api!=null)api.clear(); overview=null;record=null;draft=null;company=0;generation++;login(false); }
    /**
     * Does nothing while a request is running. The draft screen is never reloaded, so unsaved
     * input is kept. Hub screens reload the overview, then redraw the screen named by the screen
     * field and fall back to home.
     */
    private void refresh(){ if(busy)return; if(screen.equals("detail")) detail(section,detailId); else if(screen.equals("list")) list(section,query,offset); else if(screen.equals("team")) team(teamQuery,teamOffset); else if(screen.equals("commerce")) ecommerce(ecoOffset); else if(screen.equals("ledger")) ledger(ledgerOffset);else if(screen.equals("reports")) reports();else if(screen.equals("draft")) error("Taslağınız henüz tamamlanmadı. Alanları kontrol ederek oluşturabilirsiniz.");else request("overview",params(),v->{overview=v;if(screen.equals("work"))work();else if(screen.equals("account"))account();else if(screen.equals("channels"))channels();else if(screen.equals("stockhub"))stockHub();else if(screen.equals("people"))cariHub();else home();}); }

    private void empty(String message, String next){ LinearLayout c=card(content); c.addView(text(message,15,INK,true)); if(!next.isEmpty()){gap(c,3);c.addView(text(next,13,MUTED,false));} }
    /**
     * Asks for confirmation only when a draft screen is open. Confirming drops the draft before
     * running the continuation, so the next screen never sees the old draft.
     */
    private void leaveDraft(Runnable after){if(screen.equals("draft")&&draft!=null)new AlertDialog.Builder(this).setTitle("Taslak ekranından çıkılsın mı?").setMessage(draft.submitted!=null?"Gönderilen kaydın durumunu listeden kontrol edin. Bağlantı kesilmişse sunucu işlemi tamamlamış olabilir.":"Henüz kaydetmediğiniz bilgiler silinecek.").setNegativeButton("Düzenlemeye devam",null).setPositiveButton("Çık",(d,i)->{draft.submitted=null;draft=null;after.run();}).show();else after.run();}
    /**
     * The checks are first-match, so their order sets priority. Intake, search and barcode returns
     * must come before the generic partner, website and ledger returns. Otherwise the user lands
     * on the wrong parent screen.
     */
    private void back(){if(busy)return;if(screen.equals("intake")){new AlertDialog.Builder(this).setMessage("Girişten çıkılsın mı? Kaydedilmemiş bilgiler silinir.").setNegativeButton("Kal",null).setPositiveButton("Çık",(d,i)->{intake=null;channels();}).show();return;}if(screen.equals("intake_report")||screen.equals("form_settings")){channels();return;}if(screen.equals("detail")&&intakeReturn){intakeReturn=false;intakeReport();return;}if(screen.equals("detail")&&fromSearch&&partnerParent==0){fromSearch=false;searchScreen(searchQuery);return;}if(screen.equals("draft")&&draft!=null&&draft.returnOption.equals("barcode_stock")){leaveDraft(this::returnStockDraft);return;}if(screen.equals("detail")&&ledgerDetail){ledgerDetail=false;ledger(ledgerOffset);return;}if(screen.equals("detail")&&!section.equals("contacts")&&partnerParent>0){int parent=partnerParent;partnerParent=0;detailTab=partnerSourceTab;detail("contacts",parent);return;}if(screen.equals("draft")&&partnerParent>0&&draft!=null&&(draft.workflow.isEmpty()||draft.workflow.equals("money")||draft.workflow.equals("partner_message"))){int parent=partnerParent;leaveDraft(()->{draft=null;partnerParent=0;detailTab=partnerSourceTab;detail("contacts",parent);});return;}if(screen.equals("detail")&&webParentId>0){int parent=webParentId;webParentId=0;detail("sales",parent);return;}if(screen.equals("detail")&&ecoDetail){ecommerce(ecoOffset);return;}if(screen.equals("commerce")){channels();return;}if(screen.equals("detail")&&ledgerDetail){ledgerDetail=false;ledger(ledgerOffset);return;}if(screen.equals("ledger")&&partnerParent>0){int parent=partnerParent;partnerParent=0;detailTab=partnerSourceTab;detail("contacts",parent);return;}if(screen.equals("ledger")){reports();return;}if(screen.equals("draft")){String source=section;Draft current=draft;leaveDraft(()->{if(current!=null&&current.workflow.equals("website")){draft=null;ecommerce(ecoOffset);return;}if(current!=null&&!current.workflow.isEmpty()){draft=null;detail(current.key,current.editId);return;}if(current!=null&&current.parent!=null){draft=current.parent;section=draft.key;draftForm();return;}if(current!=null&&current.photoOnly){detail("products",current.editId);return;}openList(source);});return;}if(screen.equals("detail")){list(section,query,offset);return;}if(screen.equals("list")){if(filter.equals("analysis")){reports();return;}if(filter.equals("report")){home();return;}goHub(section);return;}if(screen.equals("team_member")||screen.equals("team_activity")){ekipHome();return;}if(screen.equals("team")){account();return;}if(screen.equals("home")||screen.equals("login")){new AlertDialog.Builder(this).setTitle("Uygulamadan çıkılsın mı?").setNegativeButton("Kal",null).setPositiveButton("Çık",(d,i)->finish()).show();return;}home();}
    @Override public void onBackPressed(){back();}

    @Override protected void attachBaseContext(Context base){
        Configuration config=new Configuration(base.getResources().getConfiguration());
        // Preferences are read through the base context because this activity is not attached yet.
        // The key and file name must match the ones written in textSizeSetting.
        SharedPreferences prefs=base.getSharedPreferences("manager-preferences",MODE_PRIVATE);
        String size=prefs.getString("textSize","auto");
        // "auto": follow the phone's font scale but cap it at 1.15
        config.fontScale=size.equals("buyuk")?1.30f:size.equals("normal")?1.0f:Math.min(config.fontScale,1.15f);
        // Cap density at 110% of the device's stable density, enlarging the dp screen size to match
        int stable=DisplayMetrics.DENSITY_DEVICE_STABLE;
        // Example: a stable density of 420 dpi gives a cap of 462. When stable is 0 the cap is 0,
        // so the stable>0 check keeps the override from applying.
        int cap=Math.round(stable*1.10f);
        if(stable>0&&config.densityDpi>cap){
            // Shrinking the density while scaling the dp sizes up keeps the physical pixel size
            // the same. Example: 560 dpi against a cap of 462 gives a scale of about 1.212, so a
            // 360 dp width becomes 436 dp.
            float scale=config.densityDpi/(float)cap;
            config.densityDpi=cap;
            config.screenWidthDp=Math.round(config.screenWidthDp*scale);
            config.screenHeightDp=Math.round(config.screenHeightDp*scale);
            config.smallestScreenWidthDp=Math.round(config.smallestScreenWidthDp*scale);
        }
        // applyOverrideConfiguration must run after the base context is attached and before
        // resources are first used. Otherwise the platform throws IllegalStateException and the
        // text and density caps are lost.
        super.attachBaseContext(base);
        applyOverrideConfiguration(config);
    }
    private void textSizeSetting(LinearLayout parent){
        parent.addView(headingText("Görünüm",14));
        SharedPreferences prefs=getSharedPreferences("manager-preferences",MODE_PRIVATE);
        String current=prefs.getString("textSize","auto");
        String[][] modes={{"auto","Telefonun ayarı (aşırı büyütme sınırlanır)"},{"normal","Normal yazı"},{"buyuk","Büyük yazı (okuması kolay)"}};
        RadioGroup group=new RadioGroup(this);
        for(int i=0;i<modes.length;i++){
            RadioButton b=new RadioButton(this);
            // Ids start at 1 so that checkedId-1 maps straight back to an index in modes. If the
            // stored value matches no mode, no button starts checked.
            b.setId(i+1);
            b.setText(modes[i][1]);
            b.setMinHeight(dp(48));
            group.addView(b);
            // The initial check is set before the listener is attached. Otherwise it would save
            // the setting and recreate the activity right away.
            if(modes[i][0].equals(current))group.check(i+1);
        }
        group.setOnCheckedChangeListener((g,checkedId)->{
            String value=modes[checkedId-1][0];
            getSharedPreferences("manager-preferences",MODE_PRIVATE).edit().putString("textSize",value).apply();
            // recreate() is needed so attachBaseContext runs again and applies the new font scale.
            recreate();
        });
        parent.addView(group);
    }
    @Override protected void onStart(){ super.onStart(); if(appLock!=null)appLock.onStart(); }
    @Override protected void onStop(){ super.onStop(); if(appLock!=null)appLock.onStop(); }

    /**
     * With no options, the blocked text is shown, or a default message if there is none. The
     * dialog is built before the option cards so each card can dismiss it before moving on to
     * removeConfirm.
     */
    private void removeFlow(String key,int id){request("remove_options",with(with(params(),"key",key),"record_id",id),r->{JSONArray options=r.optJSONArray("options");if(options==null||options.length()==0){new AlertDialog.Builder(this).setTitle("Kaldırılamıyor").setMessage(r.optString("blocked","Bu kayıt için kaldırma işlemi yok.")).setPositiveButton("Tamam",null).show();return;}LinearLayout list=col();pad(list,20,8);if(!r.optString("blocked").isEmpty()){list.addView(text(r.optString("blocked"),13,MUTED,false));gap(list,8);}ScrollView scroll=new ScrollView(this);scroll.addView(list);AlertDialog d=new AlertDialog.Builder(this).setTitle(r.optString("title")).setView(scroll).setNegativeButton("Vazgeç",null).create();for(int i=0;i<options.length();i++){JSONObject option=options.optJSONObject(i);boolean danger=option.optBoolean("danger");LinearLayout c=col();pad(c,14,12);c.setBackground(bg(danger?Color.rgb(253,236,234):Color.rgb(238,243,246),12));c.addView(text(option.optString("label"),15,danger?Color.rgb(176,42,30):INK,true));gap(c,3);c.addView(text(option.optString("description"),12,MUTED,false));clickable(c,()->{d.dismiss();removeConfirm(key,id,r,option);});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.topMargin=dp(i==0?0:8);list.addView(c,p);}d.show();});}                       // the visible, dismissable bar

    /** Asks for confirmation and an optional reason before removing a record. */
    private void removeConfirm(String key, int recordId, JSONObject record, JSONObject choice) {
        LinearLayout body = col(); pad(body, 20, 4);
        body.addView(text(choice.optString("description"), 14, INK, false));
        gap(body, 10);
        EditText reason = new EditText(this);
        reason.setTextSize(14);
        reason.setHint("Sebep (isteğe bağlı) · ör. yanlış giriş");
        reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        body.addView(reason);
        new AlertDialog.Builder(this)
            .setTitle(choice.optString("label") + "?")
            .setView(body)
            .setNegativeButton("Vazgeç", null)
            .setPositiveButton(choice.optBoolean("danger") ? "Evet, kaldır" : "Onayla", (dialog, which) ->
                request("remove", with(with(with(with(with(params(), "key", key),
                    "record_id", recordId), "choice", choice.optString("key")),
                    "updated", record.optString("updated")),
                    "reason", reason.getText().toString().trim()),
                result -> removed(key, recordId, result)))
            .show();
    }

    private void removed(String key, int id, JSONObject result) {
        JSONObject successor = result.optJSONObject("open"), fresh = result.optJSONObject("record");
        // The server opens a successor record, returns the refreshed record, or returns neither.
        // With neither, screen and section are set as if leaving this section's detail screen
        // before back() runs.
        if (successor != null) { detailTab = "summary"; detail(successor.optString("key"), successor.optInt("record_id")); }
        else if (fresh != null) { detailTab = "summary"; renderDetail(key, id, fresh); }
        else { screen = "detail"; section = key; back(); }

        JSONObject undo = result.optJSONObject("undo");
        String message = result.optString("message", "İşlem tamamlandı.");
        if (undo == null) { showNotice(message, null); return; }
        // When the server returns an undo, it is offered on the notice bar itself.
        showNotice(message, () -> request("remove", with(with(with(with(params(), "key", key), "record_id", id),
            "choice", undo.optString("choice")), "updated", undo.optString("updated")), restored -> {
                JSONObject record = restored.optJSONObject("record");
                // Without a restored record, the screen stays where removed() left it and only the
                // message changes.
                if (record != null) { detailTab = "summary"; renderDetail(key, id, record); }
                showNotice(restored.optString("message", "Geri alındı."), null);
            }));
    }

    /** Shows a message bar near the bottom of the screen, optionally with an undo action.
     *  The bar removes itself after a few seconds (longer when it carries an undo). */
    private void showNotice(String message, Runnable undo) {
        ViewGroup host = (ViewGroup) getWindow().getDecorView();
        // Only one bar is shown at a time; a new message replaces the previous bar at once.
        if (notice != null) host.removeView(notice);
        LinearLayout bar = row(); View shown = bar; pad(bar, 16, 8);
        bar.setBackground(bg(Color.rgb(33, 37, 41), 12));
        bar.setMinimumHeight(dp(52)); bar.setElevation(dp(6));
        // The message takes the remaining width so the undo button keeps its place on the right.
        bar.addView(text(message, 14, Color.WHITE, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (undo != null) {
            TextView action = text("GERİ AL", 14, Color.rgb(255, 176, 128), true);
            pad(action, 12, 10); action.setMinHeight(dp(48)); action.setGravity(Gravity.CENTER);
            action.setOnClickListener(v -> {
                // A newer bar may have replaced this one by now, so the field is cleared only when
                // it still points here.
                host.removeView(shown); if (notice == shown) notice = null;
                // The undo must not run on top of a request that is still in flight.
                whenIdle(undo, 25);
            });
            bar.addView(action);
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the bar spans the width, 12 dp from each
        // side and 124 dp above the bottom edge.
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        at.setMargins(dp(12), 0, dp(12), dp(124));
        host.addView(bar, at); notice = bar;
        // The timer only removes the bar if it is still the current one, so an older bar's timer
        // never takes down a newer bar. A bar with undo stays 10 s, a plain one 4 s.
        bar.postDelayed(() -> { if (notice == shown) { host.removeView(shown); notice = null; } }, undo != null ? 10000 : 4000);
    }

    /** Runs an action once no request is in flight, checking again every 300 ms a limited
     *  number of times before giving up with an error message. */
    private void whenIdle(Runnable action, int triesLeft) {
        // Checks run on the main looper. When the activity is no longer alive, the chain stops
        // without running the action or showing an error.
        if (!busy) { action.run(); return; }
        if (triesLeft <= 0) { error("Uygulama meşgul; işlemi yeniden deneyin."); return; }
        new Handler(getMainLooper()).postDelayed(() -> {
            if (alive) whenIdle(action, triesLeft - 1); // check again
        }, 300);
    }

    // ---------- Güvenlik / Hesap ----------
    private void accountSecurity() {
        textSizeSetting(card(content));

        LinearLayout card = card(content);
        card.addView(headingText("Güvenlik", 14));
        CheckBox lock = new CheckBox(this);
        lock.setText("Uygulama kilidi (parmak izi / ekran kilidi)");
        lock.setMinHeight(dp(48));
        // The initial state is set before the listener is attached, so it does not trigger the
        // lock flow.
        lock.setChecked(appLock.enabled());
        lock.setOnCheckedChangeListener((v, checked) -> {
            // Turning the lock off needs no authentication.
            if (!checked) { appLock.setEnabled(false); return; }
            if (!appLock.enabled()) {
                if (!appLock.deviceSecure()) {
                    // Unchecking here calls the listener again with false, which disables a lock
                    // that was already off.
                    v.setChecked(false);
                    error("Önce telefonun ayarlarından ekran kilidi (PIN, desen veya parmak izi) tanımlayın.");
                    return;
                }
                // The user has to authenticate before the lock is switched on.
                lockEnabling = true;
                // When the prompt cannot start, the flag and checkbox are reset at once. Otherwise
                // both stay set while the system flow runs.
                if (!appLock.prompt("Uygulama kilidini açmak için doğrulayın")) {
                    lockEnabling = false; v.setChecked(false);
                }
            }
        });
        card.addView(lock);
        card.addView(text("Açılışta ve uygulama 1 dakikadan uzun arka planda kaldığında telefonunuzun kilidi sorulur.", 12, MUTED, false));

        // The morning summary option is only offered when the server reports it.
        if (overview != null && overview.has("morning")) {
            gap(card, 6);
            CheckBox morning = new CheckBox(this);
            morning.setText("Sabah 09:00 özeti (sesli bildirim)");
            morning.setMinHeight(dp(48));
            morning.setChecked(overview.optBoolean("morning"));
            // 10 tries lets the toggle wait about 3 s for a running request. The stored flag takes
            // the server's answer, while the message follows what the user picked.
            morning.setOnCheckedChangeListener((v, checked) -> whenIdle(() ->
                request("today_morning", with(params(), "enabled", checked), result -> {
                    try { overview.put("morning", result.optBoolean("enabled")); } catch (JSONException ignored) {}
                    showNotice(checked ? "Sabah özeti açık. Her gün 09:00'da." : "Sabah özeti kapatıldı.", null);
                }), 10));
            card.addView(morning);
            card.addView(text("Dünün satışı ve tahsilatı, bugün vadesi gelenler, bekleyen kargolar. Bildirimde rakam görünmez; uygulamada açılır.", 12, MUTED, false));
        }
    }

    // ---------- Giriş (depo / demo) ----------
    /** Whether this session points at the demo workspace. */
    private boolean isDemo() { return origin != null && origin.startsWith("https://demo."); }

    /** Signs out of any current session and signs in to the demo workspace. */
    private void tryDemo() {
        if (busy) return;
        String demo;
        // The current session is cleared only after the demo origin has been accepted. If it is
        // rejected, the user stays signed in where they were.
        try { demo = OriginPolicy.origin("https://demo." + domain, domain); }
        catch (IllegalArgumentException e) { error("Demo şu anda kullanılamıyor."); return; }
        // The old client and stored session are cleared before switching origin, so nothing from
        // the previous workspace reaches the demo server.
        if (api != null) api.clear();
        sessions.clear(); sessionExpires = 0; overview = null;
        origin = demo; api = new ManagerApi(origin);
        request("login", with(with(new JSONObject(), "login", "demo@workspace.example"), "password", "DEMO_PASSWORD"), result -> {
            signedIn(result);
            new AlertDialog.Builder(this)
                .setTitle("Örnek işletmeye hoş geldiniz")
                .setMessage("Bu, uydurma verilerle dolu bir örnek market. Gönül rahatlığıyla her şeyi deneyin: teklif hazırlayın, tahsilat girin, kargo oluşturun, kaydı kaldırın.\n\nVeriler her gece sıfırlanır; e-posta gönderilmez.\n\nKendi işletmeniz için: workspace.example › Ücretsiz deneme.")
                .setPositiveButton("Başla", null).show();
        });
    }

    // ---------- Bağlantı (bilgisayardan telefona) ----------
    /** The link this launch was opened with, if it came from a VIEW intent. */
    private String pairLink(Intent intent) {
        // Only VIEW intents that carry data give a link; anything else yields null.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            return intent.getData().toString();
        return null;
    }

    /** Opens the barcode scanner to read a pairing QR code. */
    private void scanPair() {
        if (busy) return;
        Intent scan = new Intent(this, BarcodeActivity.class).putExtra("mode", "pair");
        // The scan result comes back with request code PAIR_SCAN.
        startActivityForResult(scan, PAIR_SCAN);
    }

    /** Validates a scanned pairing QR and, after confirmation, signs in with its code. */
    private void pairScanned(String raw) {
        String target, code = null;
        try {
            // Any failure here goes to the same "not a pairing code" dialog: a bad URI, a rejected
            // origin, the wrong path, or a missing or malformed code.
            URI u = new URI(raw.trim());
            // Only scheme, host and port are kept for the origin; user info, path, query and
            // fragment are dropped. A port of -1 means none was given.
            String host = u.getScheme() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
            target = OriginPolicy.resolve(host, domain);
            // The path must match exactly, so a trailing slash is rejected.
            if (!"/yonetim/baglan".equals(u.getPath())) throw new IllegalArgumentException();
            String query = u.getRawQuery();
            // The raw query is split on '&'. If "k=" appears more than once, the last one wins.
            // Percent-escapes stay encoded and then fail the character check.
            if (query != null) for (String p : query.split("&")) { if (p.startsWith("k=")) code = p.substring(2); }
            // The code must be 20–64 letters, digits, '_' or '-'; "k=abc" is rejected for length.
            if (code == null || !code.matches("[A-Za-z0-9_-]{20,64}")) throw new IllegalArgumentException();
        } catch (Exception wrong) {
            new AlertDialog.Builder(this).setTitle("Bu bir DORDERIA bağlantı kodu değil")
                .setMessage("Bilgisayarda DORDERIA'ye girin; sağ üstte adınız › Tercihlerim › Mobil uygulama › Telefonu bağla. Çıkan QR'ı okutun.")
                .setPositiveButton("Tamam", null).show(); return;
        }
        // Final copies are kept for use inside the confirm button's lambda.
        final String server = target, connectionCode = code;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Telefon bağlansın mı?");
        StringBuilder message = new StringBuilder().append(workspaceLabel(server))
            .append(" çalışma alanına, QR'ı bilgisayarda oluşturan kişinin hesabıyla girilecek. Şifre gerekmez.")
            .append(server.endsWith("." + domain) ? "" : "\n\nBu adres DORDERIA'e ait değil; yalnız kendi şirketinizin sunucusuysa bağlanın.")
            .append(overview != null ? "\n\nBu telefondaki mevcut oturum kapanır." : "");
        dialog.setMessage(message.toString()).setNegativeButton("Vazgeç", null)
            .setPositiveButton("Bağlan", (d, w) -> {
                // The old session is dropped only after the user confirms, and before the origin
                // changes, so it is never sent to the new server.
                if (api != null) api.clear();
                sessions.clear(); sessionExpires = 0; overview = null; login(false);
                origin = server; api = new ManagerApi(origin);
                request("pair_login", with(new JSONObject(), "code", connectionCode), result -> {
                    signedIn(result);
                    showNotice("Telefon bağlandı. Hoş geldiniz, " + result.optString("user") + ".", null);
                });
            }).show();
    }

    // ---------- Ekip ----------
    /** A readable date for a last-activity stamp, or a note that there was no sign-in yet. */
    private String ekipWhen(String stamp) {
        // optString gives "" for a missing key, so absent and empty stamps both read as no sign-in
        // yet.
        return (stamp == null || stamp.isEmpty()) ? "henüz giriş yok" : localDate(stamp);
    }

    private void ekipHome() {
        request("team_overview", params(), data -> {
            screen = "team"; section = ""; base(true);
            title("Ekip", data.optString("company"));
            JSONArray templates = data.optJSONArray("templates");
            content.addView(button("+ Çalışan davet et", true, () -> ekipInvite(templates)));
            gap(content, 6);
            LinearLayout audit = card(content);
            menuRow(audit, "Kim ne yaptı · son 30 gün", this::ekipActivity);
            gap(content, 6);

            JSONArray members = data.optJSONArray("members");
            // A missing list counts as 0 members.
            sectionHeading("Ekip (" + (members == null ? 0 : members.length()) + ")");
            LinearLayout list = card(content);
            if (members != null) for (int i = 0; i < members.length(); i++) {
                JSONObject person = members.optJSONObject(i);
                // Dividers go between rows only, never before the first.
                if (i > 0) divider(list); ekipRow(list, person);
            }
            JSONArray former = data.optJSONArray("former");
            if (former != null && former.length() > 0) {
                gap(content, 6); sectionHeading("Ayrılanlar");
                LinearLayout gone = card(content);
                for (int i = 0; i < former.length(); i++) { if (i > 0) divider(gone); ekipRow(gone, former.optJSONObject(i)); }
            }
            gap(content, 8);
            content.addView(text("Sistem yöneticisi yetkisi telefondan verilmez. Birden fazla şirkete erişen hesaplar bilgisayardaki Kullanıcılar ekranından yönetilir.", 12, MUTED, false));
        });
    }

    private void ekipRow(LinearLayout parent, JSONObject person) {
        LinearLayout line = col(); pad(line, 4, 8);
        LinearLayout head = row();
        head.addView(text(person.optString("name") + (person.optBoolean("me") ? " (siz)" : ""), 15, INK, true),
            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        head.addView(text(person.optString("template_title"), 12, TEAL, true));
        line.addView(head); gap(line, 2);
        // The device count appears only when it is above zero.
        String devices = person.optInt("devices") > 0 ? person.optInt("devices") + " cihaz · " : "";
        line.addView(text(person.optString("login") + " · " + devices + "son: " + ekipWhen(person.optString("last_activity")), 12, MUTED, false));
        clickable(line, () -> ekipMember(person.optInt("id")));
        parent.addView(line);
    }

    private void ekipMember(int userId) {
        request("team_member", with(params(), "user_id", userId), data -> ekipRender(data));
    }

    private void ekipRender(JSONObject data) {
        int id = data.optInt("id");
        ekipMemberId = id;
        screen = "team_member"; section = ""; base(true);
        title(data.optString("name"), data.optString("login"));
        boolean editable = data.optBoolean("editable"), active = data.optBoolean("active");

        LinearLayout role = card(content);
        role.addView(headingText("Rol", 14));
        fieldRow(role, "Şu an", data.optString("template_title"));
        JSONArray templates = data.optJSONArray("templates");
        if (templates != null) for (int i = 0; i < templates.length(); i++) {
            JSONObject t = templates.optJSONObject(i);
            // Only the current template's description is shown, matched by key.
            if (t.optString("key").equals(data.optString("template")))
                role.addView(text(t.optString("description"), 12, MUTED, false));
        }
        // The restriction note appears only when the member cannot be edited.
        if (!editable && !data.optString("restriction").isEmpty()) {
            gap(role, 6); role.addView(text(data.optString("restriction"), 12, Color.rgb(137, 79, 0), false));
        }
        // Changing the role needs a member who is both editable and active.
        if (editable && active) { gap(role, 6); role.addView(button("Rolü değiştir", false, () -> ekipChooseRole(data))); }

        // Devices are listed only for active members.
        if (active) {
            LinearLayout devices = card(content);
            devices.addView(headingText("Bağlı cihazlar", 14));
            JSONArray list = data.optJSONArray("devices_list");
            if (list == null || list.length() == 0)
                devices.addView(text("Açık oturum yok.", 13, MUTED, false));
            else for (int i = 0; i < list.length(); i++) {
                JSONObject device = list.optJSONObject(i);
                if (i > 0) divider(devices);
                LinearLayout line = row();
                LinearLayout words = col();
                words.addView(text(device.optString("label") + (device.optBoolean("current") ? " · bu cihaz" : ""), 14, INK, true));
                words.addView(text((device.optString("place").isEmpty() ? "" : device.optString("place") + " · ")
                    + "son: " + ekipWhen(device.optString("last_activity")), 12, MUTED, false));
                line.addView(words, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // The current device cannot be signed out from here. Other devices can be, by an
                // editor or by the member themself.
                if (!device.optBoolean("current") && (editable || data.optBoolean("me")))
                    line.addView(quiet("Çıkış yaptır", () -> new AlertDialog.Builder(this)
                        .setTitle("Bu cihazdan çıkış yaptırılsın mı?")
                        .setMessage(device.optString("label") + "\n\nKayıp veya çalınan telefon için kullanın. Yeniden girmek için şifre gerekir.")
                        .setNegativeButton("Vazgeç", null)
                        .setPositiveButton("Çıkış yaptır", (d3, w3) ->
                            request("team_device_revoke", with(with(params(), "user_id", id), "device_id", device.optInt("id")), result -> {
                                // The revoke response carries the updated member, so the screen is
                                // redrawn without another fetch.
                                ekipRender(result.optJSONObject("member")); showNotice(result.optString("message"), null);
                            })).show()));
                devices.addView(line);
            }
        }

        if (editable) {
            LinearLayout actions = card(content);
            // Active members can get a link or be removed; inactive members can only be taken
            // back.
            if (active) {
                menuRow(actions, "Şifre belirleme bağlantısı gönder", () ->
                    request("team_link", with(params(), "user_id", id), this::ekipShare));
                line(actions);
                menuRow(actions, "Ekipten çıkar", () -> new AlertDialog.Builder(this)
                    .setTitle(data.optString("name") + " ekipten çıkarılsın mı?")
                    .setMessage("Girişi kapatılır ve tüm cihazlardaki oturumları sonlanır. Geçmiş kayıtları (satış, fatura, notlar) bozulmaz. İstediğinizde geri alabilirsiniz.")
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Ekipten çıkar", (d2, w2) ->
                        request("team_remove", with(with(params(), "user_id", id), "updated", data.optString("updated")), result -> {
                            showNotice(result.optString("message"), null); ekipHome();
                        })).show());
            } else menuRow(actions, "Ekibe geri al", () ->
                request("team_restore", with(params(), "user_id", id), result -> {
                    // After restoring, the member is fetched again to redraw the screen.
                    showNotice(result.optString("message"), null); ekipMember(id);
                }));
        }
        JSONArray recent = data.optJSONArray("activity");
        sectionHeading("Son işlemleri");
        if (recent == null || recent.length() == 0) empty("Son 30 günde işlem yok", "");
        else ekipItems(recent);
    }

    private void ekipChooseRole(JSONObject data) {
        // Without templates, the role chooser does not open.
        JSONArray templates = data.optJSONArray("templates"); if (templates == null) return;
        String[] labels = new String[templates.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject t = templates.optJSONObject(i);
            labels[i] = t.optString("title") + " — " + t.optString("description");
        }
        choices("Yeni rol", labels, index -> {
            // Labels were built in template order, so the chosen index points at the same
            // template.
            JSONObject template = templates.optJSONObject(index);
            request("team_role", with(with(with(params(), "user_id", data.optInt("id")), "template", template.optString("key")),
                "updated", data.optString("updated")), result -> {
                    // The role response is the member itself and is rendered directly.
                    ekipRender(result); showNotice("Rol güncellendi: " + template.optString("title"), null);
                });
        });
    }

    /**
     * Holds screen, paging, query and draft state, including the api and cameraPhoto that
     * onDestroy keeps across a configuration change.
     */
    static final class Retained{
        String screen,section,detailTab,origin,query,sort,filter,partnerSourceTab,reportPeriod,reportFrom,reportTo,pendingCsv,analysisKey,analysisTitle,scanMode,partnerKind,ecoQuery,teamQuery,ecoKind;
        int id,company,partnerParent,partnerPage,offset,ledgerOffset,ledgerPartner,webParentId,ecoWebsite,ecoOffset,teamOffset,scanRecord,scanCompany;
        JSONObject overview,record,pendingDocument,stockDraft;
        Uri cameraPhoto;
        Draft draft,photoDraft;
        ManagerApi api;
        boolean ledgerDetail,ecoDetail;
        long sessionExpires;
    }

    /**
     * Line-art icon drawn on a 24×24 grid scaled to the view's size. Kinds: 0 four tiles, 1
     * briefcase, 2 checklist, 4 bar chart, 5 house, 6 bag, 7 box, 8 two people, 9 plus. Any other
     * kind, including 3, draws a single person.
     */
    static final class Glyph extends View{
        final int kind;
        final int color;
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        Glyph(Context context,int kind,int color){
            super(context);
            this.kind=kind;
            this.color=color;
            // The icon is pure decoration, so screen readers skip it.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            canvas.save();
            // Coordinates and stroke width are in grid units. On a 48px view, one unit is 2px, so
            // the 1.8 stroke becomes 3.6px.
            canvas.scale(getWidth()/24f,getHeight()/24f);
            // Every paint property is set again on each draw, because kind 9 widens the stroke and
            // that change must not carry over to the next draw.
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if(kind==0){
                canvas.drawRoundRect(3,3,10,10,1.6f,1.6f,paint);
                canvas.drawRoundRect(14,3,21,10,1.6f,1.6f,paint);
                canvas.drawRoundRect(3,14,10,21,1.6f,1.6f,paint);
                canvas.drawRoundRect(14,14,21,21,1.6f,1.6f,paint);
            }else if(kind==1){
                Path p=new Path();
                p.moveTo(8,7);p.lineTo(8,4.5f);p.quadTo(8,3,9.5f,3);p.lineTo(14.5f,3);
                p.quadTo(16,3,16,4.5f);p.lineTo(16,7);
                canvas.drawPath(p,paint);
                canvas.drawRoundRect(3,7,21,21,2.2f,2.2f,paint);
                canvas.drawLine(3,12,21,12,paint);
                canvas.drawLine(10,12,10,14,paint);
                canvas.drawLine(14,12,14,14,paint);
                canvas.drawLine(10,14,14,14,paint);
            }else if(kind==2){
                canvas.drawRoundRect(4,3,20,21,2.2f,2.2f,paint);
                Path p=new Path();
                p.moveTo(7.5f,8);p.lineTo(9,9.5f);p.lineTo(11.5f,6.5f);
                canvas.drawPath(p,paint);
                canvas.drawLine(14,8,16.5f,8,paint);
                canvas.drawLine(8,14,16,14,paint);
                canvas.drawLine(8,17.5f,14,17.5f,paint);
            }else if(kind==4){
                canvas.drawLine(3,21,21,21,paint);
                canvas.drawLine(3,21,3,3,paint);
                canvas.drawRoundRect(6,12,9,18,1f,1f,paint);
                canvas.drawRoundRect(12,8,15,18,1f,1f,paint);
                canvas.drawRoundRect(18,4,21,18,1f,1f,paint);
            }else if(kind==5){
                Path p=new Path();
                p.moveTo(3,10.5f);p.lineTo(12,3);p.lineTo(21,10.5f);p.lineTo(21,20);
                p.lineTo(15,20);p.lineTo(15,14);p.lineTo(9,14);p.lineTo(9,20);p.lineTo(3,20);p.close();
                canvas.drawPath(p,paint);
            }else if(kind==6){
                canvas.drawRoundRect(4,7,20,21,2.4f,2.4f,paint);
                Path p=new Path();
                p.moveTo(9,7);p.lineTo(9,5.5f);p.quadTo(9,3,12,3);p.quadTo(15,3,15,5.5f);p.lineTo(15,7);
                canvas.drawPath(p,paint);
            }else if(kind==7){
                Path p=new Path();
                p.moveTo(21,8);p.lineTo(12,3);p.lineTo(3,8);p.lineTo(3,16);p.lineTo(12,21);p.lineTo(21,16);p.close();
                canvas.drawPath(p,paint);
                canvas.drawLine(3,8,12,13,paint);canvas.drawLine(12,13,21,8,paint);canvas.drawLine(12,13,12,21,paint);
            }else if(kind==8){
                canvas.drawCircle(9,8,3.5f,paint);
                Path urun=new Path();urun.moveTo(2.5f,20);urun.cubicTo(2.5f,13,15.5f,13,15.5f,20);
                canvas.drawPath(urun,paint);
                // İkinci kişinin yandaki yarım silueti.
                Path yan=new Path();
                yan.moveTo(16,4.5f);yan.quadTo(19,5,19,8);yan.quadTo(19,11,16,11.5f);
                yan.moveTo(18,14);yan.quadTo(21.5f,15,21.5f,20);
                canvas.drawPath(yan,paint);
            }else if(kind==9){
                paint.setStrokeWidth(2.6f);
                canvas.drawLine(12,5,12,19,paint);
                canvas.drawLine(5,12,19,12,paint);
            }else{
                canvas.drawCircle(12,7,3.5f,paint);
                Path body=new Path();
                body.moveTo(4.5f,21);body.lineTo(4.5f,19);
                body.cubicTo(4.5f,12,19.5f,12,19.5f,19);body.lineTo(19.5f,21);
                canvas.drawPath(body,paint);
            }
            canvas.restore();
        }

    }

    /**
     * Same 24-unit grid as Glyph. Kinds: 0 magnifier, 1 sliders, 2 info circle, 4 cross. Any other
     * kind draws a trash can.
     */
    static final class ControlGlyph extends View{
        final int kind;
        final int color;
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ControlGlyph(Context context,int kind,int color){
            super(context);
            this.kind=kind;
            this.color=color;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth()/24f,getHeight()/24f);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if(kind==0){
                canvas.drawCircle(10,10,6.5f,paint);
                canvas.drawLine(15,15,21,21,paint);
            }else if(kind==1){
                canvas.drawLine(3,6,7,6,paint);
                canvas.drawLine(11,6,21,6,paint);
                canvas.drawCircle(9,6,2,paint);
                canvas.drawLine(3,12,14,12,paint);
                canvas.drawLine(18,12,21,12,paint);
                canvas.drawCircle(16,12,2,paint);
                canvas.drawLine(3,18,7,18,paint);
                canvas.drawLine(11,18,21,18,paint);
                canvas.drawCircle(9,18,2,paint);
            }else if(kind==2){
                canvas.drawCircle(12,12,9,paint);
                canvas.drawPoint(12,7,paint);
                canvas.drawLine(12,11,12,17,paint);
            }else if(kind==4){
                canvas.drawLine(6,6,18,18,paint);
                canvas.drawLine(18,6,6,18,paint);
            }else{
                canvas.drawLine(4,6,20,6,paint);
                canvas.drawLine(9,3,15,3,paint);
                Path body=new Path();
                body.moveTo(6,6);body.lineTo(7,21);body.lineTo(17,21);body.lineTo(18,6);
                canvas.drawPath(body,paint);
                canvas.drawLine(10,10,10.5f,17,paint);
                canvas.drawLine(14,10,13.5f,17,paint);
            }
            canvas.restore();
        }

    }

    /**
     * Requires a non-empty roles array. Each entry becomes one radio button whose view id is its
     * index plus one.
     */
    private void ekipInvite(JSONArray roles){
        if(roles==null||roles.length()==0){error("Verilebilecek rol yok.");return;}
        LinearLayout form=col();
        pad(form,20,8);
        EditText name=input(form,"Ad soyad","Çalışanın adı",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText login=input(form,"Telefon veya e-posta","Giriş için kullanılır",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(headingText("Rol",14));
        RadioGroup roleGroup=new RadioGroup(this);
        for(int i=0;i<roles.length();i++){
            JSONObject role=roles.optJSONObject(i);
            RadioButton radio=new RadioButton(this);
            // Ids start at 1 so that each button has a positive id. The click handler subtracts 1
            // to get back the array index.
            radio.setId(i+1);
            radio.setText(role.optString("title")+"\n"+role.optString("description"));
            radio.setTextSize(13);
            radio.setMinHeight(dp(52));
            roleGroup.addView(radio);
        }
        // Preselects the second role when there are at least two, otherwise the only one. With
        // three roles, id 2 is checked, which maps to roles[1].
        roleGroup.check(Math.min(2,roles.length()));
        form.addView(roleGroup);
        ScrollView scroll=new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Çalışan davet et").setView(scroll).setNegativeButton("Vazgeç",null).setPositiveButton("Davet et",null).create();
        // The positive button's listener is replaced after the dialog is shown. This keeps the
        // dialog open when validation fails, because the default handler would dismiss it on every
        // click.
        dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button->{
            // The trimmed name must be at least two characters; a one-letter name is rejected.
            if(name.getText().toString().trim().length()<2){name.setError("Adı yazın.");return;}
            if(login.getText().toString().trim().isEmpty()){login.setError("Telefon veya e-posta yazın.");return;}
            // When no button is checked, the id is -1, so the index is -2. optJSONObject then
            // gives null and the click is ignored.
            JSONObject role=roles.optJSONObject(roleGroup.getCheckedRadioButtonId()-1);
            if(role==null)return;
            dialog.dismiss();
            // After a successful invite, the team screen is redrawn first and the share dialog
            // opens over it.
            request("team_invite",with(with(with(params(),"name",name.getText().toString().trim()),"login",login.getText().toString().trim()),"template",role.optString("key")),invited->{ekipHome();ekipShare(invited);});
        }));
        dialog.show();
    }

    private void ekipShare(JSONObject invited){
        String message=invited.optString("message"), phone=invited.optString("phone");
        AlertDialog.Builder share=new AlertDialog.Builder(this).setTitle("Davet bağlantısı hazır").setMessage("Çalışana gönderin; şifresini kendisi belirler, siz görmezsiniz.\n\n"+message).setNegativeButton("Kapat",null).setNeutralButton("Başka uygulama",(dialog,i)->{
            Intent send=new Intent(Intent.ACTION_SEND); send.setType("text/plain"); send.putExtra(Intent.EXTRA_TEXT,message);
            try{startActivity(Intent.createChooser(send,"Davet gönder"));}catch(ActivityNotFoundException erased){error("Paylaşım açılamadı.");}
        });
        share.setPositiveButton("WhatsApp",(dialog,i)->{
            try{ContactActions.open(this,"website","https://wa.me/"+(phone.isEmpty()?"":phone)+"?text="+URLEncoder.encode(message,"UTF-8").replace("+","%20"));}
            catch(Exception erased){error("WhatsApp açılamadı.");}
        });
        share.show();
    }

    /**
     * screen and section change only inside the success callback, so a failed request leaves the
     * current screen as it was. An empty or missing items list shows the empty state instead of a
     * card.
     */
    private void ekipActivity(){request("team_activity",params(),response->{screen="team_activity"; section=""; base(true); title("Kim ne yaptı","Son 30 gün"); JSONArray items=response.optJSONArray("items"); if(items==null||items.length()==0){empty("Henüz işlem yok","");return;} ekipItems(items);});}

    private void ekipItems(JSONArray items){
        LinearLayout panel=card(content);
        // A divider goes before every entry except the first, so none sits above the first entry
        // or below the last.
        for(int i=0;i<items.length();i++){JSONObject e=items.optJSONObject(i); if(i>0)divider(panel);
            LinearLayout head=row(); TextView who=text(e.optString("who"),12,TEAL,true); head.addView(who,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); TextView when=text(localDate(e.optString("when")),11,MUTED,false); head.addView(when); panel.addView(head);
            // The record line is shown only when the entry names one.
            if(!e.optString("record").isEmpty()) panel.addView(text(e.optString("record"),13,INK,true));
            TextView what=text(e.optString("text"),13,INK,false); panel.addView(what);
        }
    }

    private void deleteAccount(){
        LinearLayout layout=col(); pad(layout,20,4);
        layout.addView(text("Hesabınızın kapatılması ve kişisel verilerinizin silinmesi için talep oluşturulur ve işletmenizin yöneticisine iletilir. En geç 30 gün içinde tamamlanır. Fatura gibi yasal olarak saklanması gereken işletme kayıtları korunur.",14,INK,false));
        // The reason is optional and capped at 1000 characters; an empty reason is sent as an
        // empty string.
        gap(layout,10); EditText reason=new EditText(this); reason.setTextSize(14); reason.setHint("Sebep (isteğe bağlı)"); reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)}); layout.addView(reason);
        // Both exceptions from opening the link are caught, and the address is shown in the
        // message so it can still be typed by hand.
        new AlertDialog.Builder(this).setTitle("Hesabımı sil").setView(layout).setNegativeButton("Vazgeç",null).setNeutralButton("Ayrıntılar",(dialog,i)->{try{ContactActions.open(this,"website","https://www."+domain+"/hesap-silme");}catch(ActivityNotFoundException|IllegalArgumentException erased){error("Sayfa açılamadı: www."+domain+"/hesap-silme");}}).setPositiveButton("Talebi gönder",(dialog,i)->request("account_delete",with(new JSONObject(),"reason",reason.getText().toString().trim()),response->new AlertDialog.Builder(this).setTitle("Talebiniz alındı").setMessage(response.optString("message")).setPositiveButton("Tamam",null).show())).show();
    }

    /**
     * Bumping generation marks every earlier generation value as stale, and shutdownNow interrupts
     * queued and running io work. The camera photo, photo draft and api state are dropped only
     * when the activity is really finishing, not when it is recreated for a configuration change.
     */
    @Override protected void onDestroy(){if(selectionWindow!=null)selectionWindow.dismiss();alive=false;generation++;io.shutdownNow();if(!isChangingConfigurations()){CameraPhotoProvider.discard(this,cameraPhoto);cameraPhoto=null;photoDraft=null;}if(api!=null&&!isChangingConfigurations())api.clear();super.onDestroy();}
}
