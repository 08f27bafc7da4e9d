package com.dorderia.manager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Screens for intake from a message: the customer, product lines, unmatched rows, shipping,
// sales order, saving, and the intake report.
public class ManagerActivity extends Activity {

    private static final int INK = Color.rgb(23, 33, 43), MUTED = Color.rgb(91, 102, 112);
    private static final int ORANGE = Color.rgb(194, 65, 12), GREEN = Color.rgb(30, 107, 69);
    private String screen = "home";
    private String section = "";
    private String detailTab = "summary";
    private ScrollView scroll;
    private LinearLayout content;
    private JSONObject formSettings;
    /**
     * Turkish grouping and decimal marks, so 1234.5 is shown as "1.234,5".
     */
    private final NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
    // — Mesajdan giriş —
    private JSONObject intake;       // sunucunun hazırladığı çıkarım
    private String intakeText = "";
    // — Giriş raporu —
    private String irFrom = "", irTo = "", irSource = "all";
    /**
     * Paging offset for the report; reset to 0 whenever a new report is opened.
     */
    private int irOffset = 0;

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
            r1.addView(pick, new LinearLayout.LayoutParams(0, -2, 1));
            if (can.optBoolean("new_customer")) {
                TextView fresh = quiet("Yeni kart aç", () -> {
                    // Zeroing partner_id switches the next render and the save to the new-card
                    // path.
                    with(cust, "partner_id", 0);
                    with(cust, "new", true);
                    intakeScreen();
                });
                fresh.setTextSize(13);
                r1.addView(fresh, new LinearLayout.LayoutParams(0, -2, 1));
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
            lrow.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
            EditText qty = editField("0", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // A line without a quantity shows 1.
            qty.setText(fmtQty(line.optDouble("quantity", 1)));
            qty.setGravity(Gravity.CENTER);
            qty.setContentDescription("Adet");
            // Each edit writes straight into the line object, so typed quantities survive the
            // redraws.
            observe(qty, t -> with(line, "quantity", parseQty(t)));
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(dp(70), -2);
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
                l.addView(box, new LinearLayout.LayoutParams(-1, -2));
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
                    pr.addView(pc, new LinearLayout.LayoutParams(0, -2, 1));
                    LinearLayout.LayoutParams qp2 = new LinearLayout.LayoutParams(dp(84), -2);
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
                            new LinearLayout.LayoutParams(0, -2, 1));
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
                    seg.addView(pick, new LinearLayout.LayoutParams(0, -2, 1));
                    if (can.optBoolean("new_product")) {
                        TextView fresh = quiet("Yeni ürün", () -> { with(u, "mode", "new"); intakeScreen(); });
                        fresh.setTextSize(13);
                        seg.addView(fresh, new LinearLayout.LayoutParams(0, -2, 1));
                    }
                    TextView skip = quiet("Atla", () -> { with(u, "mode", "skip"); intakeScreen(); });
                    skip.setTextSize(13);
                    seg.addView(skip, new LinearLayout.LayoutParams(0, -2, 1));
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
                cs.addView(ilce, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout ilC = col();
                ilC.addView(text("İl", 12, sectionColor(), true));
                gap(ilC, 3);
                String ilAd = kargo.optString("state_name");
                ilC.addView(kargoSelect(ilAd.isEmpty() ? "İl seç" : ilAd, !ilAd.isEmpty(),
                        () -> options("kargo_states", "İl seç", s -> {
                            with(kargo, "state_id", s.optInt("id"));
                            with(kargo, "state_name", s.optString("name"));
                            intakeScreen();
                        })), new LinearLayout.LayoutParams(-1, -2));
                gap(ilC, 6);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1);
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
                cr.addView(ic, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout ic2 = col();
                intakeField(ic2, kargo, "content", "İçerik", "Boşsa ürünlerden",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                LinearLayout.LayoutParams ip2 = new LinearLayout.LayoutParams(0, -2, 1);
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
            // The first row still on "ask" stops the whole save, so nothing is sent until every
            // unmatched row is decided.
            if (mode.equals("ask")) { error("Bulunamayan satırlar için seçim yapın: listeden ürün, yeni ürün ya da atla."); return; }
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
            // Lines with a missing, zero or negative quantity are left out silently, not rejected.
            if (row.optDouble("quantity", 0) <= 0) continue;
            JSONObject item = new JSONObject();
            // Only product_id and quantity are sent; a price shown on the line is not part of the
            // payload.
            with(item, "product_id", row.optInt("product_id"));
            with(item, "quantity", row.optDouble("quantity"));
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
        }), new LinearLayout.LayoutParams(0, -2, 1));
        // The settings button needs both the permission and a non-empty form address.
        if (ix.optBoolean("can_settings") && !data.optString("address_form_url").isEmpty()) {
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, -2, 1);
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

}
