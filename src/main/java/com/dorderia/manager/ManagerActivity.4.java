package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int LINE = Color.rgb(228, 224, 216);
    private static final int SOFT = Color.rgb(231, 238, 243);
    private static final int ORANGE = Color.rgb(194, 65, 12);
    /** Quick-sheet tint palette. Each pair is {icon-plate bg, accent text}. */
    private static final int[][] TILE_TINTS = {
            {-1839629, -14922904}, {-202273, -4046580}, {-1903896, -14325686},
            {-1251081, -10797152}, {-265767, -7710208}, {-2231825, -15763858}
    };
    private ManagerApi api;
    private LinearLayout content;
    private JSONObject overview;
    private String origin = "";
    private String screen = "home";
    private boolean busy = false;
    private long updateChecked;
    private JSONObject updateInfo;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private boolean alive = true;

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
            LinearLayout rowRow = row();
            rowRow.setBaselineAligned(false);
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
                rowRow.addView(card, cp);
            }
            // A leftover odd card would otherwise stretch full width.
            if (row + 1 >= tiles.size()) {
                View filler = new View(this);
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, 1, 1f);
                fp.setMarginStart(dp(8));
                rowRow.addView(filler, fp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            if (row > 0) lp.topMargin = dp(8);
            list.addView(rowRow, lp);
        }
        ScrollView sc = new ScrollView(this);
        sc.addView(list);
        // A height of 0 with weight 1 makes the scroll view fill whatever height the caption
        // leaves, so long tile lists scroll instead of growing the window.
        body.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));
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
                new LinearLayout.LayoutParams(0, -2, 1));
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
        box.addView(go, new LinearLayout.LayoutParams(-1, dp(44)));
        content.addView(box, new LinearLayout.LayoutParams(-1, -2));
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
        b.addView(box, new LinearLayout.LayoutParams(-1, -2));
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
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.bottomMargin = dp(6);
        content.addView(caption, cp);
        LinearLayout box = col(); pad(box, 4, 2);
        GradientDrawable g = bg(Color.WHITE, 16);
        g.setStroke(dp(1), LINE); box.setBackground(g);
        // The caption is kept as the box's tag so endGroup can remove both together.
        box.setTag(caption);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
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
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, dp(1));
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
        r.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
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
        box.addView(r, new LinearLayout.LayoutParams(-1, -2));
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
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        if (line.getChildCount() > 0) lp.setMarginStart(dp(8));
        line.addView(cell, lp);
    }
    private void statStrip(LinearLayout line) {
        // No figures at all means nothing to say -- no frame around an empty space.
        if (line.getChildCount() == 0) return;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(14);
        content.addView(line, lp);
    }
    /** A horizontal row for stat tiles, not baseline-aligned. */
    private LinearLayout strip() {
        // Without baseline alignment, tiles whose captions take a different number of lines are
        // not shifted to line up their text, and their tops stay aligned.
        LinearLayout line = row(); line.setBaselineAligned(false); return line;
    }

}
