package com.dorderia.manager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manager screen that builds its views in code from the overview JSON. Fields such as screen,
 * section, filter, sort, query and offset hold the current navigation state, and each entry method
 * resets them before rebuilding.
 */
public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43);                    // Ana metin
    private static final int TEAL = Color.rgb(28, 75, 104);                  // İkincil vurgu
    private static final int MUTED = Color.rgb(91, 102, 112);                // Yardımcı metin
    private static final int LINE = Color.rgb(228, 224, 216);                // Sınır
    private static final int ORANGE = Color.rgb(194, 65, 12);                // Vurgu
    private static final int RED = Color.rgb(180, 35, 24);                   // Uyarı

    private ScrollView scroll;
    private LinearLayout root, content;
    private JSONObject overview;
    private String screen = "home";
    private String section = "";
    private String query = "";
    private String sort = "recent";
    private String filter = "all";
    private int offset = 0;

    private int webParentId = 0;
    private boolean ecoDetail = false;
    private int partnerParent = 0;
    private boolean ledgerDetail = false;
    private String reportPeriod = "month";
    private String reportFrom = "";
    private String reportTo = "";
    private String analysisKey = "", analysisTitle = "";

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
            date.setMaxLines(2); content.addView(date, new LinearLayout.LayoutParams(-1, -2)); gap(content, 6);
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
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f); if (j>i) p.setMarginStart(dp(8)); row.addView(item, p);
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
                head.addView(text(selfScope ? "Son 7 gün satışlarım" : "Son 7 gün satış", 13, INK, true), new LinearLayout.LayoutParams(0,-2,1));
                TextView total = text(reportMoney(sum,0)+" "+symbol, 13, TEAL, true); total.setMaxLines(1); head.addView(total, new LinearLayout.LayoutParams(-2,-2)); chart.addView(head); gap(chart, 8);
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
                content.addView(chart,new LinearLayout.LayoutParams(-1,-2)); gap(content,8);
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
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,-1,1); if(i>0)p.setMarginStart(dp(6)); row.addView(b,p);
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
        root.addView(split,index,new LinearLayout.LayoutParams(-1,0,1f));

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
                LinearLayout labels=col();pad(labels,6,0);labels.addView(text(item.optString("title"),14,accent,true));labels.addView(text(countLabel(item)+" kayıt",12,MUTED,false));button.addView(labels,new LinearLayout.LayoutParams(0,-2,1));button.addView(text("›",18,MUTED,false));
                clickable(button,()->openList(item.optString("key")));button.setContentDescription(item.optString("title")+", "+countLabel(item)+" kayıt");LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1f);if(j>i)p.setMarginStart(dp(4));row.addView(button,p);
            }
            if(per==2&&i+1==visible.length()){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,1,1f);p.setMarginStart(dp(4));row.addView(new View(this),p);}content.addView(row);gap(content,4);
        }
        if(overview.optBoolean("can_manage_team"))menuRow(card(content),"Ekip ve roller",()->team("",0));
    }
    
    private void homeReport(LinearLayout target) {
        JSONObject report = overview.optJSONObject("home_report");
        JSONArray metrics = report == null ? null : report.optJSONArray("metrics");
        LinearLayout ops = card(target); LinearLayout head = row();
        head.addView(headingText("Güncel durum",14), new LinearLayout.LayoutParams(0,-2,1));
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
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMarginStart(dp(6));b.addView(text(item.optString("label"),12,INK,true),lp);b.setMinimumHeight(dp(48));b.setContentDescription(item.optString("label")+", "+value);clickable(b,()->openReport(item.optString("key")));
                LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1);if(j>i)p.setMarginStart(dp(4));row.addView(b,p);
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
        LinearLayout dateRow = row(); dateRow.addView(text(reportDate(reportFrom)+" – "+reportDate(reportTo),13,INK,true),new LinearLayout.LayoutParams(0,-2,1));
        dateRow.addView(quiet("ⓘ",()->{JSONArray notes=report.optJSONArray("notes");StringBuilder message=new StringBuilder();if(notes!=null)for(int i=0;i<notes.length();i++)message.append(notes.optString(i)).append("\n\n");message.append("Saat dilimi: ").append(report.optString("timezone"));help("Rapor kapsamı",message.toString());}));
        content.addView(dateRow);
        content.addView(text("Önceki dönem: "+reportDate(report.optString("previous_from"))+" – "+reportDate(report.optString("previous_to")),11,MUTED,false));
        JSONArray cards=report.optJSONArray("cards"); if(cards==null||cards.length()==0){empty("Görüntülenebilen rapor yok","Kurulu uygulamalar ve hesabınızın okuma yetkileri esas alınır.");return;}
        String currentGroup="";
        // A group heading is printed each time the group value changes, so cards of one group are
        // expected to arrive next to each other. Previous amounts are matched by currency_id, and
        // a currency missing from the previous period counts as 0. For example, current 1500
        // against previous 1200 shows "fark +300". The "+" is added only for a positive change.
        for(int i=0;i<cards.length();i++){JSONObject item=cards.optJSONObject(i);if(!currentGroup.equals(item.optString("group"))){currentGroup=item.optString("group");sectionHeading(currentGroup);}LinearLayout card=card(content);LinearLayout head=row();head.addView(text(item.optString("title"),14,sectionColorFor(item.optString("section")),true),new LinearLayout.LayoutParams(0,-2,1));head.addView(text(item.optString("scope").equals("current")?"Anlık ›":"Dönem ›",11,MUTED,false));card.addView(head);JSONObject previous=item.optJSONObject("previous");String line=item.optInt("count")+" kayıt";if(previous!=null)line+=" · önceki "+previous.optInt("count");card.addView(text(line,12,MUTED,false));JSONArray amounts=item.optJSONArray("amounts");if(amounts!=null)for(int a=0;a<amounts.length();a++){JSONObject amount=amounts.optJSONObject(a);card.addView(text(reportMoney(amount.optDouble("value"),amount.optInt("digits",2))+" "+amount.optString("currency"),18,INK,true));if(previous!=null){JSONArray oldAmounts=previous.optJSONArray("amounts");double old=0;if(oldAmounts!=null)for(int b=0;b<oldAmounts.length();b++)if(oldAmounts.optJSONObject(b).optInt("currency_id")==amount.optInt("currency_id"))old=oldAmounts.optJSONObject(b).optDouble("value");double change=amount.optDouble("value")-old;card.addView(text("Önceki "+reportMoney(old,amount.optInt("digits",2))+" · fark "+(change>0?"+":"")+reportMoney(change,amount.optInt("digits",2))+" "+amount.optString("currency"),11,MUTED,false));}}
        // When this period has an empty amounts array but the previous period had amounts, each
        // previous amount is shown against 0. A null amounts array skips this entirely.
        if(amounts!=null&&amounts.length()==0&&previous!=null){JSONArray old=previous.optJSONArray("amounts");if(old!=null)for(int b=0;b<old.length();b++){JSONObject amount=old.optJSONObject(b);card.addView(text("Bu dönem 0 · önceki "+reportMoney(amount.optDouble("value"),amount.optInt("digits",2))+" "+amount.optString("currency"),12,MUTED,false));}}
        // Tapping a card opens its section list in analysis mode, using the card id as analysisKey
        // and starting from offset 0 with no search text.
        card.addView(text(item.optString("basis"),10,MUTED,false));card.setMinimumHeight(dp(64));clickable(card,()->{analysisKey=item.optString("id");analysisTitle=item.optString("title");filter="analysis";sort="recent";query="";list(item.optString("section"),"",0);});}
        content.addView(text("Son kontrol: "+localDate(report.optString("as_of")),10,MUTED,false));
    }); }

}
