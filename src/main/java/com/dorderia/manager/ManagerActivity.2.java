package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int INK = Color.rgb(23, 33, 43), MUTED = Color.rgb(91, 102, 112), BG = Color.rgb(245, 243, 238), LINE = Color.rgb(228, 224, 216);
    private ManagerApi api; private String origin=""; private String domain=""; private String defaultOrigin="";
    private SessionStore sessions; private volatile boolean rememberSession=true;
    private final ArrayList<View> controls=new ArrayList<>();
    private String pendingShare, pendingPair;
    private String screen="home", section="", query="", sort="recent", filter="all", detailTab="summary", pendingCsv="", ecoKind="all", ecoQuery="", partnerKind="all", partnerSourceTab="summary", scanMode="", reportPeriod="month", reportFrom="", reportTo="", analysisKey="", analysisTitle="", teamQuery="";
    private int company=0, offset=0, detailId=0, teamOffset=0, ledgerPartner=0, ledgerOffset=0, ecoWebsite=0, ecoOffset=0, scanCompany, scanRecord, webParentId=0, partnerParent=0, partnerPage=0;
    private boolean busy=false, alive=true, ledgerDetail=false, ecoDetail=false;
    private JSONObject overview, record, pendingDocument, stockDraft, presetKargo; private Draft draft, photoDraft; private volatile long sessionExpires; private Uri kargoImage, cameraPhoto; private ArrayList<Uri> pendingImages; private AppLock appLock;
    private final NumberFormat money=NumberFormat.getNumberInstance(new Locale("tr","TR"));

    // Shared-photo OCR chain.
    private void ocrImage(Uri uri){
        // Re-entry is refused while any request runs, so a second share or pick during OCR is
        // dropped, not queued.
        if(busy)return;
        setBusy(true);
        try{
            InputImage input=InputImage.fromFilePath(this,uri);
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                    .process(input)
                    .addOnSuccessListener(result->{
                        // Busy is cleared before the alive check so the flag never stays set after
                        // the activity has gone.
                        setBusy(false);
                        if(!alive)return;
                        String text=ocrLines(result).trim();
                        // With no readable text, a user allowed to create kargo still gets the
                        // form with the image attached and empty text; others get an error.
                        if(text.isEmpty()){
                            if(sectionInfo("kargo")!=null&&canCreate("kargo"))kargoChosen("",uri);
                            else error("Görselde okunabilir yazı bulunamadı.");
                            return;
                        }
                        kargoImage=uri;
                        // The 4000-character cut matches the LengthFilter on the paste dialog, so
                        // both entry paths hand over at most the same amount of text.
                        shareChooser(text.length()>4000?text.substring(0,4000):text);
                    })
                    .addOnFailureListener(failure->{
                        setBusy(false);
                        if(!alive)return;
                        // The failure path uses the same kargo fallback as the empty-text case.
                        if(sectionInfo("kargo")!=null&&canCreate("kargo"))kargoChosen("",uri);
                        else error("Görsel okunamadı.");
                    });
        }catch(IOException|RuntimeException exception){
            setBusy(false);
            if(sectionInfo("kargo")!=null&&canCreate("kargo"))kargoChosen("",uri);
            else error("Görsel açılamadı.");
        }
    }

    // Reading order: rows of 24 px, then left to right within a row.
    private String ocrLines(Text result){
        List<Text.Line> lines=new ArrayList<>();
        for(Text.TextBlock block:result.getTextBlocks())lines.addAll(block.getLines());
        // Lines are grouped by their vertical center in 24 px bands. For example, centers 30 and
        // 46 both fall in band 1 and are ordered by left edge, while 48 starts band 2. A line
        // without a bounding box sorts as band 0, left 0, ahead of everything.
        Collections.sort(lines,(a,b)->{
            Rect first=a.getBoundingBox(),second=b.getBoundingBox();
            int top=first==null?0:first.centerY()/24,other=second==null?0:second.centerY()/24;
            return top!=other?Integer.compare(top,other):
                    Integer.compare(first==null?0:first.left,second==null?0:second.left);
        });
        StringBuilder builder=new StringBuilder();
        for(Text.Line line:lines)builder.append(line.getText()).append('\n');
        return builder.toString();
    }

    // Parses a pasted shipment message into a prefilled kargo form.
    private void kargoFromText(String text){
        // Permission is checked before the server parse, so no kargo_parse request is sent for an
        // account that cannot use its result.
        if(sectionInfo("kargo")==null||!canCreate("kargo")){
            error("Bu hesapta kargo oluşturma yetkisi yok.");return;
        }
        // The parsed fields are stored in presetKargo before the form opens, so the form can
        // prefill from them.
        request("kargo_parse",with(params(),"text",text),response->{presetKargo=response;openCardForm("kargo",0,null,"");});
    }

    private void kargoMessageDialog(){
        LinearLayout box=col();pad(box,20,8);
        box.addView(text("Müşterinin Messenger, WhatsApp veya SMS mesajını yapıştırın. Ad, telefon, adres, il/ilçe ve kapıda ödeme okunur; kontrol edip kaydedersiniz.",13,MUTED,false));
        gap(box,8);
        EditText input=new EditText(this);input.setMinLines(5);input.setGravity(Gravity.TOP|Gravity.START);
        input.setTextSize(15);input.setHint("Ayşe Yılmaz\n0532 123 45 67\nModa Cad. No:12 Kadıköy/İstanbul\nKapıda ödeme 450 TL");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        box.addView(input,new LinearLayout.LayoutParams(-1,-2));
        new AlertDialog.Builder(this).setTitle("Mesajdan kargo").setView(box).setNegativeButton("Vazgeç",null)
                .setNeutralButton("Görselden oku",(a,b)->pickKargoImage())
                .setPositiveButton("Kargoyu hazırla",(a,b)->{
                    // The dialog has already closed when this runs, so empty input only shows an
                    // error and the user must reopen the dialog.
                    String value=input.getText().toString().trim();if(value.isEmpty()){error("Mesajı yapıştırın.");return;}kargoFromText(value);})
                .show();
    }

    @Override public void onCreate(Bundle saved) {
        // The pair link, shared text and shared images are read from the launching intent before
        // configuration loads, so they are still held if setup stops early.
        super.onCreate(saved); appLock=new AppLock(this); pendingPair=pairLink(getIntent()); pendingShare=sharedText(getIntent()); pendingImages=sharedImages(getIntent()); getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(Color.WHITE);
        // FLAG_SECURE keeps screenshots and recent-apps previews from showing business data.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        sessions=SessionStore.get(this);
        rememberSession=getSharedPreferences("manager-preferences",MODE_PRIVATE).getBoolean("rememberSession",true);
        // With two fixed fraction digits in the Turkish locale, 1234.5 formats as "1.234,50".
        money.setMaximumFractionDigits(2); money.setMinimumFractionDigits(2);
        try (InputStream input=getAssets().open("deployment.properties")) {
            Properties properties=new Properties(); properties.load(input);
            domain=properties.getProperty("managerDomain");
            defaultOrigin=OriginPolicy.origin(properties.getProperty("managerOrigin"),domain);
        } catch (Exception e) { new AlertDialog.Builder(this).setMessage("Uygulama bağlantı ayarları eksik.").setPositiveButton("Kapat",(x,y)->finish()).show(); return; }
        if(Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::back);
        CameraPhotoProvider.prune(this);
        Retained retained=(Retained)getLastNonConfigurationInstance();
        // Scan and camera state is taken over on every configuration change, even when the session
        // itself is not.
        if(retained!=null){scanMode=retained.scanMode;scanCompany=retained.scanCompany;scanRecord=retained.scanRecord;stockDraft=retained.stockDraft;cameraPhoto=retained.cameraPhoto;photoDraft=retained.photoDraft;sessionExpires=retained.sessionExpires;}
        else if(saved!=null){String pending=saved.getString("cameraPhoto");if(pending!=null)CameraPhotoProvider.discard(this,Uri.parse(pending));}
        // A full screen restore needs both the API client and the overview. Otherwise the session
        // is resumed from scratch.
        if(retained!=null&&retained.api!=null&&retained.overview!=null){
            api=retained.api;origin=retained.origin;screen=retained.screen;section=retained.section;query=retained.query;
            sort=retained.sort;filter=retained.filter;detailTab=retained.detailTab;company=retained.company;
            offset=retained.offset;detailId=retained.id;
            overview=retained.overview;record=retained.record;draft=retained.draft;teamQuery=retained.teamQuery;
            teamOffset=retained.teamOffset;reportPeriod=retained.reportPeriod;reportFrom=retained.reportFrom;
            reportTo=retained.reportTo;analysisKey=retained.analysisKey;analysisTitle=retained.analysisTitle;
            ledgerPartner=retained.ledgerPartner;ledgerOffset=retained.ledgerOffset;ledgerDetail=retained.ledgerDetail;
            ecoWebsite=retained.ecoWebsite;ecoOffset=retained.ecoOffset;ecoKind=retained.ecoKind;ecoQuery=retained.ecoQuery;
            ecoDetail=retained.ecoDetail;webParentId=retained.webParentId;
            partnerKind=retained.partnerKind;partnerParent=retained.partnerParent;partnerSourceTab=retained.partnerSourceTab;
            partnerPage=retained.partnerPage;
            pendingCsv=retained.pendingCsv;pendingDocument=retained.pendingDocument;
            restoreScreen();return;
        }
        resumeSession();
    }

    private void restoreScreen(){
        if(screen.equals("channels")){channels();return;}
        if(screen.equals("stockhub")){stockHub();return;}
        if(screen.equals("people")){cariHub();return;}
        if(screen.equals("commerce")){ecommerce(ecoOffset);return;}
        if(screen.equals("ledger")){ledger(ledgerOffset);return;}
        if(screen.equals("reports")){reports();return;}
        if(screen.equals("draft")&&draft!=null){draftForm();return;}
        if(screen.equals("account")){account();return;}
        if(screen.equals("work")){work();return;}
        // A detail screen without a record falls through to home, not to the list.
        if(screen.equals("detail")){
            JSONObject current=record;
            if(current!=null){renderDetail(section,detailId,current);return;}
        }
        if(screen.equals("list")){base(true);list(section,query,offset);return;}
        if(screen.equals("team")){base(true);team(teamQuery,teamOffset);return;}
        home();
    }

    private int dp(float value){
        // Rounds to whole pixels. For example, 6 dp at density 2.625 is 15.75, which becomes 16
        // px.
        return Math.round(value*getResources().getDisplayMetrics().density);
    }

    private GradientDrawable bg(int color,int radius){
        GradientDrawable shape=new GradientDrawable();
        shape.setColor(color);shape.setCornerRadius(dp(radius));
        return shape;
    }

    private LinearLayout col(){
        LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row(){
        LinearLayout layout=new LinearLayout(this);layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private void pad(View view,int horizontal,int vertical){
        view.setPadding(dp(horizontal),dp(vertical),dp(horizontal),dp(vertical));
    }

    private void gap(LinearLayout layout,int height){
        layout.addView(new View(this),new LinearLayout.LayoutParams(1,dp(height)));
    }

    private TextView text(String value,int size,int color,boolean bold){
        TextView view=new TextView(this);
        view.setText(value);view.setTextSize(size);view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        view.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));
        view.setLineSpacing(dp(1f),1f);
        return view;
    }

    private int sectionColor(){
        return sectionColorFor(section);
    }

    private int sectionColorFor(String name){
        // The name is ignored, so every section gets the same color.
        return Color.rgb(28,75,104);
    }

    private String appVersion(){
        String version="";
        // Any failure, including a missing versionName, leaves the version as an empty string.
        try{version=getPackageManager().getPackageInfo(getPackageName(),0).versionName.replace("-native-preview","");}catch(Exception e){}
        return version;
    }

    private TextView headingText(String value,int size){
        // Sizes of 20 and above are capped at 22.652475, which rounds to 23. For example, 28
        // becomes 23 while 18 stays 18.
        TextView view=text(value,size>=20?Math.round(22.652475f):size,sectionColor(),true);
        if(Build.VERSION.SDK_INT>=28)view.setAccessibilityHeading(true);
        return view;
    }

    // Controls are disabled while a request is running; clicks are ignored then as well.
    private void clickable(View view,Runnable action){
        view.setFocusable(true);
        // Enabled state and alpha reflect busy only when the control is created. The listener
        // checks busy again at click time.
        view.setEnabled(!busy);
        view.setAlpha(busy?0.55f:1f);
        view.setOnClickListener(v->{if(!busy)action.run();});
        controls.add(view);
    }

    // Blends a color toward white by the given amount.
    private int pale(int color,float amount){
        // Each channel becomes c·(1−a)+255·a. For example, channel 28 at amount 0.84 becomes
        // 4.48+214.2, which rounds to 219. Amount 0 keeps the color and 1 gives white.
        float keep=1f-amount,white=amount*255f;
        return Color.rgb(Math.round(Color.red(color)*keep+white),Math.round(Color.green(color)*keep+white),
                Math.round(Color.blue(color)*keep+white));
    }

    private void buttonTone(TextView view,boolean primary,int color){
        view.setTextColor(primary?color:INK);
        GradientDrawable shape=bg(primary?pale(color,0.84f):Color.rgb(245,247,250),7);
        shape.setStroke(dp(1f),primary?pale(color,0.62f):LINE);
        InsetDrawable content=new InsetDrawable(shape,dp(2f),dp(6f),dp(2f),dp(6f));
        // The mask uses the same insets and radius as the content, so the ripple stays inside the
        // visible button shape.
        InsetDrawable mask=new InsetDrawable(bg(Color.WHITE,7),dp(2f),dp(6f),dp(2f),dp(6f));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(pale(color,0.72f)),content,mask));
    }

    private TextView button(String label,boolean primary,Runnable action){
        TextView view=text(label,14,INK,true);
        view.setGravity(Gravity.CENTER);view.setIncludeFontPadding(false);view.setMinHeight(dp(48f));
        buttonTone(view,primary,sectionColor());
        pad(view,8,4);
        clickable(view,action);
        return view;
    }

    private TextView quiet(String label,Runnable action){
        TextView view=button(label,false,action);
        // Color 0 is fully transparent. Replacing the background also drops the ripple and the
        // border set by buttonTone.
        view.setBackground(bg(0,10));
        return view;
    }

    private LinearLayout card(LinearLayout parent){
        LinearLayout box=col();pad(box,10,6);
        GradientDrawable shape=bg(Color.WHITE,12);shape.setStroke(dp(1f),LINE);
        box.setBackground(shape);
        parent.addView(box,new LinearLayout.LayoutParams(-1,-2));
        // Every card is followed by a 4 dp spacer in the parent.
        gap(parent,4);
        return box;
    }

    private void divider(LinearLayout parent){
        View line=new View(this);line.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(1f));
        params.topMargin=dp(3f);params.bottomMargin=dp(3f);
        parent.addView(line,params);
    }
}
