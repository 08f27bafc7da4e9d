package com.dorderia.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {

    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int ORANGE = Color.rgb(194, 65, 12);
    private static final int GREEN = Color.rgb(30, 107, 69);

    private String presetPartnerName = "";
    private int presetPartner = 0;

    private LinearLayout content;
    private JSONObject overview, record;
    private Draft draft;
    private String section = "";
    private String query = "";
    private String sort = "recent";
    private String filter = "all";
    private String detailTab = "summary";
    private int company = 0, offset = 0;
    private int ecoWebsite = 0, ecoOffset = 0, webParentId = 0;
    private String ecoKind = "all", ecoQuery = "";
    private String partnerKind = "all", partnerSourceTab = "summary";
    private int partnerParent = 0, partnerPage = 0;
    private boolean busy = false;

    static final class Draft {
        final String key;
        String workflow = "";
        int editId, partnerId, projectId, photoId;
        String invoiceKind = "out_invoice";
        String name = "", partnerName = "", projectName = "";
        /**
         * Each new Draft gets its own random requestKey.
         */
        String requestKey = UUID.randomUUID().toString();
        JSONArray lines = new JSONArray();
        JSONObject cardMeta, values, initial, submitted, labels;
        boolean originalChanged, pictureChanged, photoOnly;
        String cardTab = "basic", picture = "", originalPicture = "", maskOriginal = "";
        String photoSource = "", galleryStamp = "", returnOption = "";
        Draft parent;

        Draft(String key) { this.key = key; }
    }

    private void websitePicker() {
        LinearLayout panel = col(); pad(panel, 12, 4);
        EditText searchBox = editField("Site adı veya alan adı ara", InputType.TYPE_CLASS_TEXT);
        LinearLayout searchLine = row();
        searchLine.addView(searchBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(searchLine);
        LinearLayout listBox = col();
        ScrollView listScroll = new ScrollView(this); listScroll.addView(listBox);
        panel.addView(listScroll, new LinearLayout.LayoutParams(-1, 0, 1));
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
        top.addView(headingText("Tedarikçi fiyatları", 14), new LinearLayout.LayoutParams(0, -2, 1));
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
            line.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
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
                LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, -2, 1);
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

}
