package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    // Palette shared by the screens.
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int SOFT = Color.rgb(231, 238, 243);

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ManagerApi api;
    private String origin = "";
    // The domain workspaces are addressed under.
    private String domain = "";
    private String defaultOrigin = "";
    private SessionStore sessions;
    private volatile long sessionExpires;
    private volatile boolean rememberSession = true;
    private JSONObject overview;
    private LinearLayout content;
    private TextView feedback;
    private Draft draft;
    private final ArrayList<View> controls = new ArrayList<>();
    private String screen = "home";
    private String section = "";
    private int company = 0;
    private String pendingShare;
    private ArrayList<Uri> pendingImages;
    private Dialog selectionWindow;
    private TextView selectionFeedback;
    private boolean busy = false;
    private boolean alive = true;
    private int generation = 0;

    interface Result { void accept(JSONObject response) throws Exception; }

    static final class Draft {
        JSONObject cardMeta;
        int editId;
        JSONObject initial;
        JSONObject labels;
        boolean originalChanged;
        Draft parent;
        int partnerId;
        int photoId;
        boolean photoOnly;
        boolean pictureChanged;
        int projectId;
        JSONObject submitted;
        JSONObject values;
        String workflow = "";
        String invoiceKind = "out_invoice";
        String name = "";
        String partnerName = "";
        String projectName = "";
        String requestKey = UUID.randomUUID().toString();
        JSONArray lines = new JSONArray();
        String cardTab = "basic";
        String picture = "";
        String originalPicture = "";
        String maskOriginal = "";
        String photoSource = "";
        String galleryStamp = "";
        String returnOption = "";
        String key;

        Draft(String key) {
            this.key = key;
        }
    }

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
            EditText code = input(form, "Doğrulama kodu", "6 haneli kod", 2);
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
        EditText email = input(form, "E-posta", "İşletme hesabınız", 33);
        EditText password = input(form, "Parola", "Parolanız", 129);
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
        // Action 2 is the IME action set here and matched in the listener below. The busy check
        // stops a second submit while a call runs.
        password.setImeOptions(2);
        password.setOnEditorActionListener((view, action, event) -> {
            if (action == 2 && !busy) {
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
        sheet.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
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
        header.addView(who, new LinearLayout.LayoutParams(0, -2, 1));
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
        item.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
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
        // use three decimals with trailing zeros removed.
        if (value == Math.rint(value) && Math.abs(value) < 1_000_000_000) return String.valueOf((long) value);
        return reportMoney(value, 3).replaceAll("0+$", "");
    }

    private String curSym(String code) {
        // Null, empty or "TRY" show as "₺". Any other code is shown as it is, for example "EUR".
        if (code == null || code.isEmpty() || code.equals("TRY")) return "₺";
        return code;
    }
}
