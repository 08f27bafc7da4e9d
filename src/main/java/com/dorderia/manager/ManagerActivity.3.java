package com.dorderia.manager;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
  private static final int INK = Color.rgb(23, 33, 43), TEAL = Color.rgb(28, 75, 104), MUTED = Color.rgb(91, 102, 112), BG = Color.rgb(245, 243, 238),
      LINE = Color.rgb(228, 224, 216), SOFT = Color.rgb(231, 238, 243), ORANGE = Color.rgb(194, 65, 12);

  private JSONObject overview;
  private LinearLayout root, nav, navDock, content, actionBar;
  private int navLabelLines = 1;
  private final ArrayList<TextView> navLabels = new ArrayList<>();
  private int insetBottom, insetTop, insetLeft, insetRight;
  private boolean navKeyboardVisible;
  private TextView feedback;
  private ProgressBar progress;
  private ScrollView scroll;
  private final ArrayList<View> controls = new ArrayList<>();
  private final IdentityHashMap<View, Boolean> enabledBeforeRequest = new IdentityHashMap<>();
  private String screen = "home", section = "", filter = "all";
  private boolean ledgerDetail = false, busy = false;

  private void base(boolean primary) {
    // Views are rebuilt from scratch, so references to the previous screen's controls are dropped.
    controls.clear(); enabledBeforeRequest.clear();
    root = col(); root.setBackgroundColor(BG); nav = null; navDock = null; navLabels.clear(); navLabelLines = 1;
    navKeyboardVisible = false; insetTop = insetBottom = insetLeft = insetRight = 0;
    root.setOnApplyWindowInsetsListener((v, ins) -> {
      // Only the root's own insets are tracked.
      if (v != root) return ins;
      if (Build.VERSION.SDK_INT >= 30) {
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
    // does nothing once root has been replaced.
    LinearLayout rootAt = root;
    // Older platforms: detect the soft keyboard from the visible display frame
    if (Build.VERSION.SDK_INT < 30) root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      // Only primary screens have a dock to hide, so other screens skip keyboard tracking.
      if (rootAt != root || navDock == null) return;
      Rect r = new Rect(); rootAt.getWindowVisibleDisplayFrame(r);
      View w = rootAt.getRootView(); int[] loc = new int[2]; w.getLocationOnScreen(loc);
      // Keyboard height is the gap between the window's bottom on screen and the bottom of the
      // visible frame. It counts as open only above max(120dp, a fifth of the height); for
      // example, a 2000px window at density 3 gives max(360, 400) = 400px.
      int kb = Math.max(0, loc[1] + w.getHeight() - r.bottom), threshold = Math.max(dp(120), w.getHeight() / 5);
      boolean open = kb > threshold;
      if (open != navKeyboardVisible) { navKeyboardVisible = open; applyNavigationInsets(); }
    });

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
    top.addView(headings, new LinearLayout.LayoutParams(0, -2, 1f));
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
    root.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));
    feedback = text("", 13, INK, false); pad(feedback, 12, 8);
    feedback.setBackground(bg(Color.rgb(255, 242, 216), 0)); feedback.setVisibility(View.GONE);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(feedback);

    scroll = new ScrollView(this); scroll.setFillViewport(true);
    content = col(); pad(content, 12, 6); scroll.addView(content);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
    actionBar = col(); pad(actionBar, 12, 6); actionBar.setBackgroundColor(Color.WHITE);
    actionBar.setVisibility(View.GONE); root.addView(actionBar);

    if (primary) {
      navDock = col(); navDock.setBackgroundColor(Color.WHITE);
      View navLine = new View(this); navLine.setBackgroundColor(LINE);
      navDock.addView(navLine, new LinearLayout.LayoutParams(-1, dp(1)));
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
      navDock.addView(nav, new LinearLayout.LayoutParams(-1, -2));
      // The insets listener may have run before the dock existed, so the insets are applied again
      // and re-requested once the dock is attached.
      root.addView(navDock, new LinearLayout.LayoutParams(-1, -2)); applyNavigationInsets();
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
    // Home covers work, account, team, reports and list pages of home sections.
    boolean selected = (screen.equals(name)
        || (listPage && !analysisAsHome && !ledgerDetail && screenHub.equals(name))
        || (name.equals("channels") && Arrays.asList(
            "commerce", "intake", "intake_report", "form_settings").contains(screen))
        || (name.equals("people") && screen.equals("ledger")))
        || (name.equals("home") && (screen.equals("work") || screen.equals("account")
            || screen.equals("team") || screen.equals("reports")
            || (listPage && screenHub.equals("home"))));
    LinearLayout item = col(); item.setGravity(Gravity.CENTER); pad(item, 2, 4);
    item.setMinimumHeight(dp(64)); item.setSelected(selected);
    FrameLayout iconWell = new FrameLayout(this);
    iconWell.setBackground(bg(selected ? SOFT : Color.TRANSPARENT, 16));
    iconWell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    iconWell.addView(new Glyph(this, icon, selected ? TEAL : MUTED), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
    item.addView(iconWell, new LinearLayout.LayoutParams(dp(52), dp(32)));
    gap(item, 3);
    TextView name_label = text(label, 12, selected ? INK : MUTED, selected); name_label.setGravity(Gravity.CENTER);
    name_label.setIncludeFontPadding(false); name_label.setLineSpacing(0f, 1f);
    name_label.setMaxLines(2); name_label.setMinLines(1);
    // The item's content description already announces the label.
    name_label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    item.addView(name_label, new LinearLayout.LayoutParams(-1, -2));
    navLabels.add(name_label);
    boolean navSelected = selected;
    item.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 16, 112, 112)),
        bg(0, 12), bg(Color.WHITE, 12)));
    item.setContentDescription(label);
    item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    item.setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(v, info); info.setClassName("android.widget.Button");
      // Reports the tab as column navIndex of a single row, with selection matching the visual
      // state.
      info.setSelected(navSelected); info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(0, 1, navIndex, 1, false, navSelected)); } });
    // Tab changes go through leaveDraft before running the action.
    clickable(item, () -> leaveDraft(action)); nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1f));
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
    clickable(item, () -> leaveDraft(this::quickSheet)); nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1f));
  }
}
