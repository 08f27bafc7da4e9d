package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43), MUTED = Color.rgb(91, 102, 112);
    private AppLock appLock; private final ArrayList<View> controls=new ArrayList<>();
    private SessionStore sessions; private ManagerApi api;
    private String origin = "", domain = "", screen = "home", section = "", query = "", filter = "all", detailTab = "summary";
    private String analysisKey = "";
    private int company = 0, offset = 0, detailId = 0, teamOffset = 0, webParentId = 0;
    private String ecoKind = "all", ecoQuery = "";
    private int ecoOffset = 0, ecoWebsite = 0;
    private boolean ecoDetail = false;
    private String partnerKind = "all", partnerSourceTab = "summary", pendingCsv = "";
    private int partnerParent = 0, partnerPage = 0;
    private int ledgerOffset = 0;
    private boolean ledgerDetail = false, fromSearch = false;
    private String teamQuery = "";
    private JSONObject overview, record, pendingDocument;
    private boolean intakeReturn = false;
    private JSONObject intake;
    private Draft draft;
    private LinearLayout content; private boolean busy = false; private int generation = 0;
    /**
     * A single thread runs background calls one at a time, in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Holds the state of one form being edited. parent points to the draft to reopen when going
     * back from a nested form.
     */
    static final class Draft {
        JSONObject submitted;
        String key, workflow = "", invoiceKind = "out_invoice"; int editId, partnerId, projectId, photoId;
        String name = "", partnerName="", projectName="";
        /**
         * Each Draft gets its own random request key when it is created.
         */
        String requestKey = UUID.randomUUID().toString();
        JSONArray lines = new JSONArray();
        JSONObject values, initial, cardMeta, labels;
        Draft parent;
        boolean photoOnly, originalChanged, pictureChanged;
        String cardTab = "basic", picture = "", originalPicture = "", maskOriginal = "";
        String photoSource = "", galleryStamp = "", returnOption = "";
        Draft(String key) { this.key = key; }
    }
    private String searchQuery = "";
    /**
     * volatile so that changes made on one thread are seen on others.
     */
    private volatile long sessionExpires; private volatile boolean rememberSession = true;

    /**
     * Resets the navigation fields so that going back from the account screen never resumes an old
     * partner, shop or ledger context. The company switcher only appears when there are two or
     * more companies.
     */
    private void account(){partnerParent=0;ecoDetail=false;webParentId=0;ledgerDetail=false;filter="all";analysisKey="";screen="account";section="";base(true);title("Hesap","");fieldRow(content,"Uygulama sürümü",appVersion());gap(content,6);accountSecurity();menuRow(card(content),"Hesabımı sil",this::deleteAccount);LinearLayout who=card(content);who.addView(text(overview.optString("user"),16,INK,true));gap(who,4);fieldRow(who,"Şirket",overview.optString("company"));divider(who);fieldRow(who,"Sunucu",origin);JSONArray companies=overview.optJSONArray("companies");if(companies!=null&&companies.length()>1){divider(who);menuRow(who,"Şirket değiştir",()->{String[] l=new String[companies.length()];for(int i=0;i<l.length;i++)l[i]=companies.optJSONObject(i).optString("name");choices("Şirket seçin",l,i->{int id=companies.optJSONObject(i).optInt("id");request("overview",with(new JSONObject(),"company_id",id),v->{overview=v;company=id;ecoWebsite=0;ecoKind="all";ecoQuery="";ecoOffset=0;draft=null;record=null;query="";offset=0;home();});});});}
    LinearLayout settings=card(content);pad(settings,12,0);if(overview.optBoolean("can_manage_team")){menuRow(settings,"Ekip ve roller",()->team("",0));line(settings);}
    menuRow(settings,"Gizlilik ve uygulama kapsamı",()->new AlertDialog.Builder(this).setTitle("DORDERIA Yönetim "+appVersion())
            .setMessage("İş ekranları Android üzerinde çalışır. Bildirimden açılan gelen kutusu Odoo’nun yerleşik ekranıdır. İşletme verileri yalnız seçili DORDERIA ortamıyla HTTPS üzerinden paylaşılır. Parola diske kaydedilmez. Oturumumu açık tut seçiliyse oturum Android Keystore anahtarıyla şifrelenerek bu cihazda korunur; sunucu oturum süresi ve iki aşamalı doğrulama kuralları değişmez. Reklam/analiz SDK'sı yoktur. Barkod okuma kamera izni ister; kamera görüntüleri yalnız telefonda işlenir, kaydedilmez veya sunucuya gönderilmez. Okunan ürün kodu, ürünü bulmak için seçili işletmeye iletilir.\n\nEkranda sunulan işlemler hesabınızın yetkileriyle yürütülür. Ek onay penceresi gerektiren iş akışları bu sürümde tamamlanmayabilir; işlem geri alınır ve açıklama gösterilir.\n\nÇektiğiniz veya galeriden seçtiğiniz fotoğraf yalnız kayıt sırasında DORDERIA ortamınıza gönderilir. Kamera geçici dosyası işlenince silinir; fotoğraf kendiliğinden galerinize kaydedilmez. Otomatik fon temizleme ve elle düzeltme telefonda çalışır. Telefonun düzenleyicisini seçerseniz yalnız seçtiğiniz fotoğraf geçici dosyayla o uygulamaya açılır. Arka plan push, barkod tarama, diğer belge ekleri ve banka/kart ödemesi bu sürümde yoktur.")
            .setPositiveButton("Tamam",null).show());line(settings);
    CheckBox session=new CheckBox(this);session.setText("Oturumumu bu cihazda açık tut");session.setChecked(rememberSession);session.setMinHeight(dp(48));session.setOnCheckedChangeListener((b,checked)->setRememberSession(checked));controls.add(session);settings.addView(session);line(settings);
    if(ManagerPush.available()){if(overview.optBoolean("can_manage_team")){menuRow(settings,"Mağaza bildirimleri",()->ManagerPush.announcements(this));line(settings);}menuRow(settings,"Anlık bildirimler",()->ManagerPush.settings(this,domain));line(settings);}
    menuRow(settings,"Güvenli çıkış",()->new AlertDialog.Builder(this).setTitle("Oturum kapatılsın mı?").setNegativeButton("Vazgeç",null).setPositiveButton("Çıkış yap",(d,i)->signOut()).show());line(settings);
    menuRow(settings,"Bu cihazdaki oturumu unut",()->new AlertDialog.Builder(this).setTitle("Yerel oturum silinsin mi?").setMessage("Sunucudaki oturum bağlantı olmadan hemen kapatılamaz. Bu cihazdaki oturum bilgileri silinir.").setNegativeButton("Vazgeç",null).setPositiveButton("Sil",(d,i)->forget()).show());}

    /**
     * A separate ManagerApi copy carries the token because forget() clears api right after. The
     * local sign-out happens first, so the user is logged out even if the server call fails.
     * Errors from that call are ignored, and the copy is always cleared.
     */
    private void signOut(){ ManagerApi old=api==null?null:new ManagerApi(api.origin()); if(old!=null){String token=api.sessionToken();if(!token.isEmpty())old.restoreSession(token);} forget(); if(old!=null) io.execute(()->{try{old.call("logout",new JSONObject());}catch(Exception ignored){}finally{old.clear();}}); }
    /**
     * Clears every piece of server-derived state before showing the login screen. The generation
     * counter is also bumped.
     */
    private void forget(){ ManagerPush.clear(this);pendingDocument=null;ReportProvider.prune(this,true);pendingCsv="";partnerParent=0;partnerPage=0;partnerKind="all";partnerSourceTab="summary";webParentId=0;ecoWebsite=0;ecoDetail=false; sessions.clear();sessionExpires=0; if(api!=null)api.clear(); overview=null;record=null;draft=null;company=0;generation++;login(false); }
    /**
     * Does nothing while a request is running. The draft screen is never reloaded, so unsaved
     * input is kept. Hub screens reload the overview, then redraw the screen named by the screen
     * field and fall back to home.
     */
    private void refresh(){ if(busy)return; if(screen.equals("detail")) detail(section,detailId); else if(screen.equals("list")) list(section,query,offset); else if(screen.equals("team")) team(teamQuery,teamOffset); else if(screen.equals("commerce")) ecommerce(ecoOffset); else if(screen.equals("ledger")) ledger(ledgerOffset);else if(screen.equals("reports")) reports();else if(screen.equals("draft")) error("Taslağınız henüz tamamlanmadı. Alanları kontrol ederek oluşturabilirsiniz.");else request("overview",params(),v->{overview=v;if(screen.equals("work"))work();else if(screen.equals("account"))account();else if(screen.equals("channels"))channels();else if(screen.equals("stockhub"))stockHub();else if(screen.equals("people"))cariHub();else home();}); }

    private void empty(String message, String next){ LinearLayout c=card(content); c.addView(text(message,15,INK,true)); if(!next.isEmpty()){gap(c,3);c.addView(text(next,13,MUTED,false));} }
    /**
     * Asks for confirmation only when a draft screen is open. Confirming drops the draft before
     * running the continuation, so the next screen never sees the old draft.
     */
    private void leaveDraft(Runnable after){if(screen.equals("draft")&&draft!=null)new AlertDialog.Builder(this).setTitle("Taslak ekranından çıkılsın mı?").setMessage(draft.submitted!=null?"Gönderilen kaydın durumunu listeden kontrol edin. Bağlantı kesilmişse sunucu işlemi tamamlamış olabilir.":"Henüz kaydetmediğiniz bilgiler silinecek.").setNegativeButton("Düzenlemeye devam",null).setPositiveButton("Çık",(d,i)->{draft.submitted=null;draft=null;after.run();}).show();else after.run();}
    /**
     * The checks are first-match, so their order sets priority. Intake, search and barcode returns
     * must come before the generic partner, website and ledger returns. Otherwise the user lands
     * on the wrong parent screen.
     */
    private void back(){if(busy)return;if(screen.equals("intake")){new AlertDialog.Builder(this).setMessage("Girişten çıkılsın mı? Kaydedilmemiş bilgiler silinir.").setNegativeButton("Kal",null).setPositiveButton("Çık",(d,i)->{intake=null;channels();}).show();return;}if(screen.equals("intake_report")||screen.equals("form_settings")){channels();return;}if(screen.equals("detail")&&intakeReturn){intakeReturn=false;intakeReport();return;}if(screen.equals("detail")&&fromSearch&&partnerParent==0){fromSearch=false;searchScreen(searchQuery);return;}if(screen.equals("draft")&&draft!=null&&draft.returnOption.equals("barcode_stock")){leaveDraft(this::returnStockDraft);return;}if(screen.equals("detail")&&ledgerDetail){ledgerDetail=false;ledger(ledgerOffset);return;}if(screen.equals("detail")&&!section.equals("contacts")&&partnerParent>0){int parent=partnerParent;partnerParent=0;detailTab=partnerSourceTab;detail("contacts",parent);return;}if(screen.equals("draft")&&partnerParent>0&&draft!=null&&(draft.workflow.isEmpty()||draft.workflow.equals("money")||draft.workflow.equals("partner_message"))){int parent=partnerParent;leaveDraft(()->{draft=null;partnerParent=0;detailTab=partnerSourceTab;detail("contacts",parent);});return;}if(screen.equals("detail")&&webParentId>0){int parent=webParentId;webParentId=0;detail("sales",parent);return;}if(screen.equals("detail")&&ecoDetail){ecommerce(ecoOffset);return;}if(screen.equals("commerce")){channels();return;}if(screen.equals("detail")&&ledgerDetail){ledgerDetail=false;ledger(ledgerOffset);return;}if(screen.equals("ledger")&&partnerParent>0){int parent=partnerParent;partnerParent=0;detailTab="reports";detail("contacts",parent);return;}if(screen.equals("ledger")){reports();return;}if(screen.equals("draft")){String source=section;Draft current=draft;leaveDraft(()->{if(current!=null&&current.workflow.equals("website")){draft=null;ecommerce(ecoOffset);return;}if(current!=null&&!current.workflow.isEmpty()){draft=null;detail(current.key,current.editId);return;}if(current!=null&&current.parent!=null){draft=current.parent;section=draft.key;draftForm();return;}if(current!=null&&current.photoOnly){detail("products",current.editId);return;}openList(source);});return;}if(screen.equals("detail")){list(section,query,offset);return;}if(screen.equals("list")){if(filter.equals("analysis")){reports();return;}if(filter.equals("report")){home();return;}goHub(section);return;}if(screen.equals("team_member")||screen.equals("team_activity")){ekipHome();return;}if(screen.equals("team")){account();return;}if(screen.equals("home")||screen.equals("login")){new AlertDialog.Builder(this).setTitle("Uygulamadan çıkılsın mı?").setNegativeButton("Kal",null).setPositiveButton("Çık",(d,i)->finish()).show();return;}home();}
    @Override public void onBackPressed(){back();}

    @Override protected void attachBaseContext(Context base){
        Configuration config=new Configuration(base.getResources().getConfiguration());
        // Preferences are read through the base context because this activity is not attached yet.
        // The key and file name must match the ones written in textSizeSetting.
        SharedPreferences prefs=base.getSharedPreferences("manager-preferences",MODE_PRIVATE);
        String size=prefs.getString("textSize","auto");
        // "auto": follow the phone's font scale but cap it at 1.15
        config.fontScale=size.equals("buyuk")?1.30f:size.equals("normal")?1.0f:Math.min(config.fontScale,1.15f);
        // Cap density at 110% of the device's stable density, enlarging the dp screen size to match
        int stable=DisplayMetrics.DENSITY_DEVICE_STABLE;
        // Example: a stable density of 420 dpi gives a cap of 462. When stable is 0 the cap is 0,
        // so the stable>0 check keeps the override from applying.
        int cap=Math.round(stable*1.10f);
        if(stable>0&&config.densityDpi>cap){
            // Shrinking the density while scaling the dp sizes up keeps the physical pixel size
            // the same. Example: 560 dpi against a cap of 462 gives a scale of about 1.212, so a
            // 360 dp width becomes 436 dp.
            float scale=config.densityDpi/(float)cap;
            config.densityDpi=cap;
            config.screenWidthDp=Math.round(config.screenWidthDp*scale);
            config.screenHeightDp=Math.round(config.screenHeightDp*scale);
            config.smallestScreenWidthDp=Math.round(config.smallestScreenWidthDp*scale);
        }
        // applyOverrideConfiguration must run after the base context is attached and before
        // resources are first used. Otherwise the platform throws IllegalStateException and the
        // text and density caps are lost.
        super.attachBaseContext(base);
        applyOverrideConfiguration(config);
    }
    private void textSizeSetting(LinearLayout parent){
        parent.addView(headingText("Görünüm",14));
        SharedPreferences prefs=getSharedPreferences("manager-preferences",MODE_PRIVATE);
        String current=prefs.getString("textSize","auto");
        String[][] modes={{"auto","Telefonun ayarı (aşırı büyütme sınırlanır)"},{"normal","Normal yazı"},{"buyuk","Büyük yazı (okuması kolay)"}};
        RadioGroup group=new RadioGroup(this);
        for(int i=0;i<modes.length;i++){
            RadioButton b=new RadioButton(this);
            // Ids start at 1 so that checkedId-1 maps straight back to an index in modes. If the
            // stored value matches no mode, no button starts checked.
            b.setId(i+1);
            b.setText(modes[i][1]);
            b.setMinHeight(dp(48));
            group.addView(b);
            // The initial check is set before the listener is attached. Otherwise it would save
            // the setting and recreate the activity right away.
            if(modes[i][0].equals(current))group.check(i+1);
        }
        group.setOnCheckedChangeListener((g,checkedId)->{
            String value=modes[checkedId-1][0];
            getSharedPreferences("manager-preferences",MODE_PRIVATE).edit().putString("textSize",value).apply();
            // recreate() is needed so attachBaseContext runs again and applies the new font scale.
            recreate();
        });
        parent.addView(group);
    }
    @Override protected void onStart(){ super.onStart(); if(appLock!=null)appLock.onStart(); }
    @Override protected void onStop(){ super.onStop(); if(appLock!=null)appLock.onStop(); }

    /**
     * With no options, the blocked text is shown, or a default message if there is none. The
     * dialog is built before the option cards so each card can dismiss it before moving on to
     * removeConfirm.
     */
    private void removeFlow(String key,int id){request("remove_options",with(with(params(),"key",key),"record_id",id),r->{JSONArray options=r.optJSONArray("options");if(options==null||options.length()==0){new AlertDialog.Builder(this).setTitle("Kaldırılamıyor").setMessage(r.optString("blocked","Bu kayıt için kaldırma işlemi yok.")).setPositiveButton("Tamam",null).show();return;}LinearLayout list=col();pad(list,20,8);if(!r.optString("blocked").isEmpty()){list.addView(text(r.optString("blocked"),13,MUTED,false));gap(list,8);}ScrollView scroll=new ScrollView(this);scroll.addView(list);AlertDialog d=new AlertDialog.Builder(this).setTitle(r.optString("title")).setView(scroll).setNegativeButton("Vazgeç",null).create();for(int i=0;i<options.length();i++){JSONObject option=options.optJSONObject(i);boolean danger=option.optBoolean("danger");LinearLayout c=col();pad(c,14,12);c.setBackground(bg(danger?Color.rgb(253,236,234):Color.rgb(238,243,246),12));c.addView(text(option.optString("label"),15,danger?Color.rgb(176,42,30):INK,true));gap(c,3);c.addView(text(option.optString("description"),12,MUTED,false));clickable(c,()->{d.dismiss();removeConfirm(key,id,r,option);});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(i==0?0:8);list.addView(c,p);}d.show();});}
}
