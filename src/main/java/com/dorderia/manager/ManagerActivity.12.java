package com.dorderia.manager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23,33,43), TEAL=Color.rgb(28,75,104), MUTED=Color.rgb(91,102,112), LINE=Color.rgb(228,224,216), SOFT=Color.rgb(231,238,243);
    private static final int ORANGE=Color.rgb(194,65,12), GREEN=Color.rgb(30,107,69), RED=Color.rgb(180,35,24);

    /**
     * Mutable state of one form being edited. requestKey is a fresh random UUID per Draft.
     * invoiceKind defaults to out_invoice, which the commercial form treats as a sale.
     */
    static final class Draft {
        String key;
        String workflow="";
        int editId;
        JSONObject submitted;
        JSONObject initial;
        boolean photoOnly;
        boolean originalChanged;
        Draft parent;
        String invoiceKind="out_invoice";
        int partnerId;
        String partnerName="";
        int projectId;
        String projectName="";
        String requestKey=UUID.randomUUID().toString();
        JSONArray lines=new JSONArray();
        JSONObject values;
        JSONObject labels;
        String cardTab="basic";
        String name="";
        int photoId;
        String picture="";
        boolean pictureChanged;
        String originalPicture="";
        JSONObject cardMeta;
        String maskOriginal="";
        String photoSource="";
        String galleryStamp="";
        String returnOption="";
        Draft(String key) { this.key = key; }
    }

    private LinearLayout content; private JSONObject overview; private String screen="home", section="", query="", filter="all"; private int webParentId=0;
    private String analysisKey=""; private boolean ecoDetail=false; private int partnerParent=0; private boolean ledgerDetail=false; private boolean fromSearch, intakeReturn; private LinearLayout feedGroup;
    private JSONObject updateInfo;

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
        clickable(wrap,action);list.addView(wrap,new LinearLayout.LayoutParams(-1,ViewGroup.LayoutParams.WRAP_CONTENT));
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
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(40));if(i>0)lp.setMarginStart(dp(6));tabs.addView(chip,lp);
        }
        scroll.addView(tabs); content.addView(scroll,new LinearLayout.LayoutParams(-1,-2)); gap(content,8);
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
        search.addView(text("🔍  Müşteri, ürün, barkod, sipariş ara…",15,MUTED,false),new LinearLayout.LayoutParams(0,-2,1));
        clickable(search,()->searchScreen(""));
        content.addView(search,new LinearLayout.LayoutParams(-1,dp(52))); gap(content,10);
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

}
