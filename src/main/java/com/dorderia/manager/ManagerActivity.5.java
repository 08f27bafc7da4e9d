package com.dorderia.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
  private static final int INK = Color.rgb(23, 33, 43), TEAL = Color.rgb(28, 75, 104), MUTED = Color.rgb(91,102,112);
  private static final int ORANGE = Color.rgb(194,65,12), GREEN = Color.rgb(30,107,69), RED = Color.rgb(180,35,24);

  private String screen = "home", section = "", filter = "all";
  private JSONObject overview; private LinearLayout content;
  private JSONObject formSettings;
  private int webParentId = 0;
  private boolean ecoDetail = false;
  private String partnerKind = "all";
  private int partnerParent = 0;
  private boolean ledgerDetail = false;
  private String analysisKey = "";
  private boolean busy = false;

  private boolean intakeReturn = false;

  private int irOffset = 0;
  private String irSource = "all";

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
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(14); content.addView(bar, lp);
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
    intakeReturn = false; partnerParent = 0; ecoDetail = false; webParentId = 0; ledgerDetail = false; filter = "all"; analysisKey = "";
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
      warn.addView(wb, new LinearLayout.LayoutParams(0, -2, 1));
      warn.addView(text("›", 22, MUTED, false));
      // Resets both source and offset, so the report opens on its first page across all sources.
      clickable(warn, () -> { irSource = "all"; irOffset = 0; intakeReport(); });
      LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-1, -2); wp.bottomMargin = dp(14); content.addView(warn, wp);
    }
    if (kargoStats != null && kargoStats.optInt("error") > 0) {
      TextView err = text("⚠ " + kargoStats.optInt("error") + " kargoda DHL hatası var. Kargoya girip düzeltin.", 13, RED, true);
      pad(err, 4, 0); LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2); ep.bottomMargin = dp(12); content.addView(err, ep);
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
    if (sectionInfo("mp_channels") != null) { stores = col(); sellGroup.addView(stores, new LinearLayout.LayoutParams(-1, -2)); }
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
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.bottomMargin = dp(8); content.addView(ks, content.indexOfChild(kg), sp);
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
    partnerParent = 0; ecoDetail = false; webParentId = 0; ledgerDetail = false; filter = "all"; analysisKey = "";
    screen = "stockhub"; section = ""; base(true);
    hubTitle("Stok", "Ürün, stok, sevkiyat ve satın alma");
    TextView scan = button("Barkod okut", true, () -> scanBarcode("product", 0));
    // -1 is opaque white as an ARGB int.
    scan.setBackground(bg(INK, 14)); scan.setTextColor(-1);
    LinearLayout.LayoutParams sq = new LinearLayout.LayoutParams(-1, dp(52)); sq.bottomMargin = dp(14); content.addView(scan, sq);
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
    partnerParent = 0; partnerKind = "all"; ecoDetail = false; webParentId = 0; ledgerDetail = false; filter = "all"; analysisKey = "";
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

}
