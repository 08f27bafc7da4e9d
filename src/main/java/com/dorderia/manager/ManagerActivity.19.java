package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// This file is one section of the ManagerActivity class. It covers rendering the detail screen
// for a record, building its action bar, and the confirmation dialog for actions. The members
// below are declared in other sections and are used here:
//   private int dp(float f)
//   private LinearLayout col()
//   private LinearLayout row()
//   private void pad(View view, int i, int i1)
//   private void gap(LinearLayout layout, int i)
//   private TextView text(String s, int i, int i1, boolean z)
//   private TextView headingText(String s, int i)
//   private void clickable(View view, Runnable runnable)
//   private TextView button(String s, boolean z, Runnable runnable)
//   private TextView quiet(String s, Runnable runnable)
//   private LinearLayout card(LinearLayout layout)
//   private void divider(LinearLayout layout)
//   private void base(boolean z)
//   private boolean stackedText()
//   private void fieldRow(LinearLayout layout, String s, String s1)
//   private void menuRow(LinearLayout layout, String s, Runnable runnable)
//   private JSONObject params()
//   private JSONObject with(JSONObject object, String s, Object o)
//   private void request(String s, JSONObject object, Result result)
//   private void error(String s)
//   private String sectionTitle(String s)
//   private void openLedger(int ledgerPartner)
//   private void webOrderDetails(JSONObject object)
//   private void vendorRows(JSONObject object, int i)
//   private void openWebOrderForm(int i)
//   private boolean quietProductField(String s, String s1)
//   private void productQuick(int i, JSONObject object)
//   private void renderPartner(int detailId, JSONObject record)
//   private void document(String s, int i)
//   private TextView badge(String s)
//   private void detail(String s, int i)
//   private void editContact(JSONObject object)
//   private void openStockEditor(int i)
//   private void validateStock(JSONObject object, String s, String s1)
//   private void openCount(int i, int i1, int i2)
//   private void openOrderForm(String s, int i)
//   private void openPaymentForm(int i, int i1, String s)
//   private void choices(String s, String[] ss, IntConsumer consumer)
//   private void openCardForm(String s, int i, Draft draft, String s1)
//   private void openCardForm(String s, int i, Draft draft, String s1, String s2)
//   private void productGallery(JSONObject object)
//   private FrameLayout photoFrame(String s, String s1)
//   private void viewPhoto(String s)
//   private void empty(String s, String s1)
//   private void removeFlow(String s, int i)
public class ManagerActivity extends Activity {
  private static final int INK = Color.rgb(23, 33, 43);
  private static final int TEAL = Color.rgb(28, 75, 104);
  private static final int MUTED = Color.rgb(91, 102, 112);
  /**
   * Sections in this set always get a "Kaldır…" action added to their action list.
   */
  private static final Set<String> REMOVABLE = new HashSet<>(Arrays.asList("sales", "purchase", "invoices", "stock", "contacts", "products", "tasks", "project_tasks", "crm"));

  private LinearLayout actionBar;
  private LinearLayout content;
  private JSONObject record;
  private String screen = "home";
  private String section = "";
  private String detailTab = "summary";
  private int detailId = 0;
  /**
   * Amounts use Turkish number grouping and decimal separators.
   */
  private final NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));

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
      content.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(Math.round((screenDp - 32) / 1.618034f))));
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
      if (actions == null) actions = new JSONArray();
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
      for (JSONObject ordered_action : ordered) actions.put(ordered_action);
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
}
