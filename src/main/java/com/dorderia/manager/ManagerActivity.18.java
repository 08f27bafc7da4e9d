package com.dorderia.manager;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private LinearLayout content;
    private JSONObject overview;
    private String screen = "home";

    private String section = "";
    private String query = "";
    private String sort = "recent";

    private String filter = "all";
    private String detailTab = "summary";
    private int offset = 0;
    private int webParentId = 0;
    private boolean ecoDetail = false;
    private String partnerKind = "all";
    private int partnerParent = 0;
    private boolean ledgerDetail = false;
    private String reportFrom = "";
    private String reportTo = "";
    private String analysisKey = "";
    private String analysisTitle = "";
    private boolean busy = false;
    /**
     * Turkish grouping and decimal marks, so 1234.5 formats as "1.234,5".
     */
    private final NumberFormat money = NumberFormat.getNumberInstance(new Locale("tr", "TR"));
    private boolean listHasTabs = false;

    /**
     * Drill-down state from contacts, the web store and the ledger is cleared before the hub is
     * drawn, so a section opened from here starts fresh.
     */
    private void work() {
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
                    top.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, item.has("balance") ? 1.618034f : 1));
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
                    bottom.addView(badge(item.optString("status")), stackedText() ? new LinearLayout.LayoutParams(-1, WRAP_CONTENT) : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    // A JSON null amount is skipped the same way as a missing one.
                    if (!item.isNull("amount") && item.has("amount")) {
                        TextView amount = text(money.format(item.optDouble("amount")) + " " + curSym(item.optString("currency")), 14, INK, false);
                        medium(amount);
                        bottom.addView(amount);
                    }
                    main.addView(bottom);
                    LinearLayout item_row = row();
                    if (key.equals("products") || key.equals("contacts")) {
                        FrameLayout photo = photoFrame(item.optString("image_preview"), key);
                        LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(dp(48), dp(48));
                        photoParams.setMarginEnd(dp(8));
                        item_row.addView(photo, photoParams);
                    }
                    item_row.addView(main, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    clickable(item_row, () -> {
                        detailTab = "summary";
                        detail(key, item.optInt("id"));
                    });
                    group.addView(item_row);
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
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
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
        // The open-only option is hidden in analysis views and tabbed lists, where the filter
        // field already holds a report key or tab.
        if (hasOpenFilter(key) && !filter.equals("analysis") && !listHasTabs) body.addView(openOnly);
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
            // Analysis views and tabbed lists keep their current filter, so the sheet cannot
            // replace a chosen tab or report with "all" or "open".
            if (!filter.equals("analysis") && !listHasTabs) filter = hasOpenFilter(key) && openOnly.isChecked() ? "open" : "all";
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
}
