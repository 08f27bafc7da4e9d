package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    interface Choice{void accept(JSONObject option);}

    interface Result{void accept(JSONObject j)throws Exception;}
    interface ImageTask{String run()throws Exception;}
    private static final int INK=0xff17212b, TEAL=0xff1c4b68, MUTED=0xff5b6670;

    private ManagerApi api;
    private Uri cameraPhoto;
    private LinearLayout content;
    private Draft photoDraft;
    private Dialog selectionWindow;
    private String domain="";
    private String screen="home";
    private String section="";
    private boolean alive=true;
    private int generation=0;
    /**
     * A single thread, so background tasks run one at a time in submission order.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor();

    static final class Draft{
        String key;
        String workflow="";
        String invoiceKind="out_invoice";
        int editId,partnerId,projectId,photoId;
        String name="", partnerName="", projectName="";
        boolean photoOnly;
        String returnOption="";
        /**
         * Generated once when the Draft is created, so it stays the same for the whole life of
         * that draft.
         */
        String requestKey=UUID.randomUUID().toString();
        JSONArray lines=new JSONArray();JSONObject values;
        String cardTab="basic", picture="", originalPicture="", maskOriginal="", photoSource="", galleryStamp="";
        boolean pictureChanged, originalChanged;
        JSONObject cardMeta, initial;
        Draft parent;
        JSONObject labels;
        JSONObject submitted;
        Draft(String key){this.key=key;}
    }

    /**
     * Holds screen, paging, query and draft state, including the api and cameraPhoto that
     * onDestroy keeps across a configuration change.
     */
    static final class Retained{
        String screen,section,detailTab,origin,query,sort,filter,partnerSourceTab,reportPeriod,reportFrom,reportTo,pendingCsv,analysisKey,analysisTitle,scanMode,partnerKind,ecoQuery,teamQuery,ecoKind;
        int id,company,partnerParent,partnerPage,offset,ledgerOffset,ledgerPartner,webParentId,ecoWebsite,ecoOffset,teamOffset,scanRecord,scanCompany;
        JSONObject overview,record,pendingDocument,stockDraft;
        Uri cameraPhoto;
        Draft draft,photoDraft;
        ManagerApi api;
        boolean ledgerDetail,ecoDetail;
        long sessionExpires;
    }

    /**
     * Line-art icon drawn on a 24×24 grid scaled to the view's size. Kinds: 0 four tiles, 1
     * briefcase, 2 checklist, 4 bar chart, 5 house, 6 bag, 7 box, 8 two people, 9 plus. Any other
     * kind, including 3, draws a single person.
     */
    static final class Glyph extends View{
        final int kind;
        final int color;
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        Glyph(Context context,int kind,int color){
            super(context);
            this.kind=kind;
            this.color=color;
            // The icon is pure decoration, so screen readers skip it.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            canvas.save();
            // Coordinates and stroke width are in grid units. On a 48px view, one unit is 2px, so
            // the 1.8 stroke becomes 3.6px.
            canvas.scale(getWidth()/24f,getHeight()/24f);
            // Every paint property is set again on each draw, because kind 9 widens the stroke and
            // that change must not carry over to the next draw.
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if(kind==0){
                canvas.drawRoundRect(3,3,10,10,1.6f,1.6f,paint);
                canvas.drawRoundRect(14,3,21,10,1.6f,1.6f,paint);
                canvas.drawRoundRect(3,14,10,21,1.6f,1.6f,paint);
                canvas.drawRoundRect(14,14,21,21,1.6f,1.6f,paint);
            }else if(kind==1){
                Path p=new Path();
                p.moveTo(8,7);p.lineTo(8,4.5f);p.quadTo(8,3,9.5f,3);p.lineTo(14.5f,3);
                p.quadTo(16,3,16,4.5f);p.lineTo(16,7);
                canvas.drawPath(p,paint);
                canvas.drawRoundRect(3,7,21,21,2.2f,2.2f,paint);
                canvas.drawLine(3,12,21,12,paint);
                canvas.drawLine(10,12,10,14,paint);
                canvas.drawLine(14,12,14,14,paint);
                canvas.drawLine(10,14,14,14,paint);
            }else if(kind==2){
                canvas.drawRoundRect(4,3,20,21,2.2f,2.2f,paint);
                Path p=new Path();
                p.moveTo(7.5f,8);p.lineTo(9,9.5f);p.lineTo(11.5f,6.5f);
                canvas.drawPath(p,paint);
                canvas.drawLine(14,8,16.5f,8,paint);
                canvas.drawLine(8,14,16,14,paint);
                canvas.drawLine(8,17.5f,14,17.5f,paint);
            }else if(kind==4){
                canvas.drawLine(3,21,21,21,paint);
                canvas.drawLine(3,21,3,3,paint);
                canvas.drawRoundRect(6,12,9,18,1f,1f,paint);
                canvas.drawRoundRect(12,8,15,18,1f,1f,paint);
                canvas.drawRoundRect(18,4,21,18,1f,1f,paint);
            }else if(kind==5){
                Path p=new Path();
                p.moveTo(3,10.5f);p.lineTo(12,3);p.lineTo(21,10.5f);p.lineTo(21,20);
                p.lineTo(15,20);p.lineTo(15,14);p.lineTo(9,14);p.lineTo(9,20);p.lineTo(3,20);p.close();
                canvas.drawPath(p,paint);
            }else if(kind==6){
                canvas.drawRoundRect(4,7,20,21,2.4f,2.4f,paint);
                Path p=new Path();
                p.moveTo(9,7);p.lineTo(9,5.5f);p.quadTo(9,3,12,3);p.quadTo(15,3,15,5.5f);p.lineTo(15,7);
                canvas.drawPath(p,paint);
            }else if(kind==7){
                Path p=new Path();
                p.moveTo(21,8);p.lineTo(12,3);p.lineTo(3,8);p.lineTo(3,16);p.lineTo(12,21);p.lineTo(21,16);p.close();
                canvas.drawPath(p,paint);
                canvas.drawLine(3,8,12,13,paint);canvas.drawLine(12,13,21,8,paint);canvas.drawLine(12,13,12,21,paint);
            }else if(kind==8){
                canvas.drawCircle(9,8,3.5f,paint);
                Path urun=new Path();urun.moveTo(2.5f,20);urun.cubicTo(2.5f,13,15.5f,13,15.5f,20);
                canvas.drawPath(urun,paint);
                // İkinci kişinin yandaki yarım silueti.
                Path yan=new Path();
                yan.moveTo(16,4.5f);yan.quadTo(19,5,19,8);yan.quadTo(19,11,16,11.5f);
                yan.moveTo(18,14);yan.quadTo(21.5f,15,21.5f,20);
                canvas.drawPath(yan,paint);
            }else if(kind==9){
                paint.setStrokeWidth(2.6f);
                canvas.drawLine(12,5,12,19,paint);
                canvas.drawLine(5,12,19,12,paint);
            }else{
                canvas.drawCircle(12,7,3.5f,paint);
                Path body=new Path();
                body.moveTo(4.5f,21);body.lineTo(4.5f,19);
                body.cubicTo(4.5f,12,19.5f,12,19.5f,19);body.lineTo(19.5f,21);
                canvas.drawPath(body,paint);
            }
            canvas.restore();
        }

    }

    /**
     * Same 24-unit grid as Glyph. Kinds: 0 magnifier, 1 sliders, 2 info circle, 4 cross. Any other
     * kind draws a trash can.
     */
    static final class ControlGlyph extends View{
        final int kind;
        final int color;
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ControlGlyph(Context context,int kind,int color){
            super(context);
            this.kind=kind;
            this.color=color;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth()/24f,getHeight()/24f);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if(kind==0){
                canvas.drawCircle(10,10,6.5f,paint);
                canvas.drawLine(15,15,21,21,paint);
            }else if(kind==1){
                canvas.drawLine(3,6,7,6,paint);
                canvas.drawLine(11,6,21,6,paint);
                canvas.drawCircle(9,6,2,paint);
                canvas.drawLine(3,12,14,12,paint);
                canvas.drawLine(18,12,21,12,paint);
                canvas.drawCircle(16,12,2,paint);
                canvas.drawLine(3,18,7,18,paint);
                canvas.drawLine(11,18,21,18,paint);
                canvas.drawCircle(9,18,2,paint);
            }else if(kind==2){
                canvas.drawCircle(12,12,9,paint);
                canvas.drawPoint(12,7,paint);
                canvas.drawLine(12,11,12,17,paint);
            }else if(kind==4){
                canvas.drawLine(6,6,18,18,paint);
                canvas.drawLine(18,6,6,18,paint);
            }else{
                canvas.drawLine(4,6,20,6,paint);
                canvas.drawLine(9,3,15,3,paint);
                Path body=new Path();
                body.moveTo(6,6);body.lineTo(7,21);body.lineTo(17,21);body.lineTo(18,6);
                canvas.drawPath(body,paint);
                canvas.drawLine(10,10,10.5f,17,paint);
                canvas.drawLine(14,10,13.5f,17,paint);
            }
            canvas.restore();
        }

    }

    /**
     * Requires a non-empty roles array. Each entry becomes one radio button whose view id is its
     * index plus one.
     */
    private void ekipInvite(JSONArray roles){
        if(roles==null||roles.length()==0){error("Verilebilecek rol yok.");return;}
        LinearLayout form=col();
        pad(form,20,8);
        EditText name=input(form,"Ad soyad","Çalışanın adı",android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText login=input(form,"Telefon veya e-posta","Giriş için kullanılır",android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(headingText("Rol",14));
        RadioGroup roleGroup=new RadioGroup(this);
        for(int i=0;i<roles.length();i++){
            JSONObject role=roles.optJSONObject(i);
            RadioButton radio=new RadioButton(this);
            // Ids start at 1 so that each button has a positive id. The click handler subtracts 1
            // to get back the array index.
            radio.setId(i+1);
            radio.setText(role.optString("title")+"\n"+role.optString("description"));
            radio.setTextSize(13);
            radio.setMinHeight(dp(52));
            roleGroup.addView(radio);
        }
        // Preselects the second role when there are at least two, otherwise the only one. With
        // three roles, id 2 is checked, which maps to roles[1].
        roleGroup.check(Math.min(2,roles.length()));
        form.addView(roleGroup);
        ScrollView scroll=new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Çalışan davet et").setView(scroll).setNegativeButton("Vazgeç",null).setPositiveButton("Davet et",null).create();
        // The positive button's listener is replaced after the dialog is shown. This keeps the
        // dialog open when validation fails, because the default handler would dismiss it on every
        // click.
        dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button->{
            // The trimmed name must be at least two characters; a one-letter name is rejected.
            if(name.getText().toString().trim().length()<2){name.setError("Adı yazın.");return;}
            if(login.getText().toString().trim().isEmpty()){login.setError("Telefon veya e-posta yazın.");return;}
            // When no button is checked, the id is -1, so the index is -2. optJSONObject then
            // gives null and the click is ignored.
            JSONObject role=roles.optJSONObject(roleGroup.getCheckedRadioButtonId()-1);
            if(role==null)return;
            dialog.dismiss();
            // After a successful invite, the team screen is redrawn first and the share dialog
            // opens over it.
            request("team_invite",with(with(with(params(),"name",name.getText().toString().trim()),"login",login.getText().toString().trim()),"template",role.optString("key")),invited->{ekipHome();ekipShare(invited);});
        }));
        dialog.show();
    }

    private void ekipShare(JSONObject invited){
        String message=invited.optString("message"), phone=invited.optString("phone");
        AlertDialog.Builder share=new AlertDialog.Builder(this).setTitle("Davet bağlantısı hazır").setMessage("Çalışana gönderin; şifresini kendisi belirler, siz görmezsiniz.\n\n"+message).setNegativeButton("Kapat",null).setNeutralButton("Başka uygulama",(dialog,i)->{
            Intent send=new Intent(Intent.ACTION_SEND); send.setType("text/plain"); send.putExtra(Intent.EXTRA_TEXT,message);
            try{startActivity(Intent.createChooser(send,"Davet gönder"));}catch(ActivityNotFoundException erased){error("Paylaşım açılamadı.");}
        });
        share.setPositiveButton("WhatsApp",(dialog,i)->{
            try{ContactActions.open(this,"website","https://wa.me/"+(phone.isEmpty()?"":phone)+"?text="+URLEncoder.encode(message,"UTF-8").replace("+","%20"));}
            catch(Exception erased){error("WhatsApp açılamadı.");}
        });
        share.show();
    }

    /**
     * screen and section change only inside the success callback, so a failed request leaves the
     * current screen as it was. An empty or missing items list shows the empty state instead of a
     * card.
     */
    private void ekipActivity(){request("team_activity",params(),response->{screen="team_activity"; section=""; base(true); title("Kim ne yaptı","Son 30 gün"); JSONArray items=response.optJSONArray("items"); if(items==null||items.length()==0){empty("Henüz işlem yok","");return;} ekipItems(items);});}

    private void ekipItems(JSONArray items){
        LinearLayout panel=card(content);
        // A divider goes before every entry except the first, so none sits above the first entry
        // or below the last.
        for(int i=0;i<items.length();i++){JSONObject e=items.optJSONObject(i); if(i>0)divider(panel);
            LinearLayout head=row(); TextView who=text(e.optString("who"),12,TEAL,true); head.addView(who,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); TextView when=text(localDate(e.optString("when")),11,MUTED,false); head.addView(when); panel.addView(head);
            // The record line is shown only when the entry names one.
            if(!e.optString("record").isEmpty()) panel.addView(text(e.optString("record"),13,INK,true));
            TextView what=text(e.optString("text"),13,INK,false); panel.addView(what);
        }
    }

    private void deleteAccount(){
        LinearLayout layout=col(); pad(layout,20,4);
        layout.addView(text("Hesabınızın kapatılması ve kişisel verilerinizin silinmesi için talep oluşturulur ve işletmenizin yöneticisine iletilir. En geç 30 gün içinde tamamlanır. Fatura gibi yasal olarak saklanması gereken işletme kayıtları korunur.",14,INK,false));
        // The reason is optional and capped at 1000 characters; an empty reason is sent as an
        // empty string.
        gap(layout,10); EditText reason=new EditText(this); reason.setTextSize(14); reason.setHint("Sebep (isteğe bağlı)"); reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)}); layout.addView(reason);
        // Both exceptions from opening the link are caught, and the address is shown in the
        // message so it can still be typed by hand.
        new AlertDialog.Builder(this).setTitle("Hesabımı sil").setView(layout).setNegativeButton("Vazgeç",null).setNeutralButton("Ayrıntılar",(dialog,i)->{try{ContactActions.open(this,"website","https://www."+domain+"/hesap-silme");}catch(ActivityNotFoundException|IllegalArgumentException erased){error("Sayfa açılamadı: www."+domain+"/hesap-silme");}}).setPositiveButton("Talebi gönder",(dialog,i)->request("account_delete",with(new JSONObject(),"reason",reason.getText().toString().trim()),response->new AlertDialog.Builder(this).setTitle("Talebiniz alındı").setMessage(response.optString("message")).setPositiveButton("Tamam",null).show())).show();
    }

    /**
     * Bumping generation marks every earlier generation value as stale, and shutdownNow interrupts
     * queued and running io work. The camera photo, photo draft and api state are dropped only
     * when the activity is really finishing, not when it is recreated for a configuration change.
     */
    @Override protected void onDestroy(){if(selectionWindow!=null)selectionWindow.dismiss();alive=false;generation++;io.shutdownNow();if(!isChangingConfigurations()){CameraPhotoProvider.discard(this,cameraPhoto);cameraPhoto=null;photoDraft=null;}if(api!=null&&!isChangingConfigurations())api.clear();super.onDestroy();}
}
