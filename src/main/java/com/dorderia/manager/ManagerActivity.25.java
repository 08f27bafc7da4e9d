package com.dorderia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int SOFT = Color.rgb(231, 238, 243);

    private LinearLayout content;
    private LinearLayout actionBar;
    private String screen = "home";
    private String section = "";
    private String detailTab = "summary";
    private int detailId = 0;
    private boolean busy = false;
    private boolean alive = true;
    private int generation = 0;
    private Uri cameraPhoto;
    private Draft draft;
    /**
     * One worker thread, so image jobs run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Editing state for one form. submitted is non-null once a save was sent and marks the draft
     * read-only until it succeeds.
     */
    static final class Draft {
        String key;
        String workflow = "", invoiceKind = "out_invoice", name = "", partnerName = "", projectName = "";
        int partnerId, projectId, editId;
        JSONObject values, initial, labels, submitted, cardMeta;
        JSONArray lines = new JSONArray();
        String requestKey = UUID.randomUUID().toString(), cardTab = "basic";
        String picture = "", originalPicture = "", maskOriginal = "", photoSource = "", galleryStamp = "";
        boolean pictureChanged, originalChanged, photoOnly;
        int photoId;
        String returnOption = "";
        Draft parent;

        Draft(String key) { this.key = key; }
    }
    private Draft photoDraft;

    private void productGallery(JSONObject data) {
        JSONObject gallery = data.optJSONObject("gallery");
        if (gallery == null) return;
        JSONArray items = gallery.optJSONArray("items");
        if (items == null) items = new JSONArray();
        LinearLayout box = card(content);
        LinearLayout head = row();
        head.addView(headingText("Fotoğraflar · " + items.length(), 14), new LinearLayout.LayoutParams(0, -2, 1));
        if (gallery.optBoolean("can_add")) head.addView(button("+ Fotoğraf", true, () -> newGalleryPhoto(data, null, null)));
        box.addView(head);
        HorizontalScrollView strip = new HorizontalScrollView(this); strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row(); strip.addView(row);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            LinearLayout tile = col();
            tile.addView(photoFrame(item.optString("preview"), "products"), new LinearLayout.LayoutParams(dp(94), dp(58)));
            TextView label = text(item.optBoolean("cover") ? "Ana fotoğraf" : "Fotoğraf " + (i + 1), 11, item.optBoolean("cover") ? sectionColor() : MUTED, item.optBoolean("cover"));
            label.setGravity(Gravity.CENTER); tile.addView(label);
            clickable(tile, () -> galleryChoices(data, item));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2); p.setMarginEnd(dp(6)); row.addView(tile, p);
        }
        box.addView(strip);
        // The permission hint appears only when adding is denied, the card is editable, the list
        // is under the limit (default 12) and there are no more items.
        if (!gallery.optBoolean("can_add") && data.optBoolean("editable_card") && items.length() < gallery.optInt("limit", 12) && !gallery.optBoolean("has_more"))
            box.addView(text("Fotoğraf ekleme yetkisini yöneticinizden isteyin.", 12, MUTED, false));
        if (gallery.optBoolean("has_more")) box.addView(text("İlk 12 fotoğraf gösteriliyor.", 12, MUTED, false));
    }
    private void galleryChoices(JSONObject parent, JSONObject item) {
        ArrayList<String> options = new ArrayList<>(), operations = new ArrayList<>();
        options.add("Görüntüle"); operations.add("view");
        if (item.optBoolean("can_edit")) { options.add("Düzenle"); operations.add("edit"); if (!item.optBoolean("cover")) { options.add("Ana fotoğraf yap"); operations.add("cover"); } }
        if (item.optBoolean("can_delete")) { options.add("Fotoğrafı sil"); operations.add("delete"); }
        choices("Ürün fotoğrafı", options.toArray(new String[0]), position -> {
            String operation = operations.get(position);
            // View and edit fetch the full photo first. Delete and cover ask for confirmation,
            // then send the gallery's updated stamp and a fresh request_key.
            if (operation.equals("view") || operation.equals("edit")) request("gallery_photo", with(with(with(params(),"record_id",detailId),"source",item.optString("source")),"photo_id",item.optInt("id")), photo -> { if (operation.equals("view")) viewPhoto(photo.optString("image_preview")); else newGalleryPhoto(parent, item, photo); });
            else new AlertDialog.Builder(this).setTitle(operation.equals("delete") ? "Fotoğraf silinsin mi?" : "Ana fotoğraf değişsin mi?").setNegativeButton("Vazgeç", null).setPositiveButton("Onayla", (d,w) -> request("gallery_save", with(with(with(with(with(with(params(),"record_id",detailId),"operation",operation),"source",item.optString("source")),"photo_id",item.optInt("id")),"updated",parent.optJSONObject("gallery").optString("updated")),"request_key",UUID.randomUUID().toString()), result -> renderDetail("products", result.optInt("record_id"), result.getJSONObject("record")))).show();
        });
    }
    private void newGalleryPhoto(JSONObject parent, JSONObject existing, JSONObject full) {
        // With no existing photo, photoId is 0 and source is empty, so saving sends "create". The
        // gallery stamp comes from the fetched photo when there is one, otherwise from the
        // gallery.
        Draft p = new Draft("products"); p.photoOnly = true; p.editId = detailId; p.photoId = existing == null ? 0 : existing.optInt("id"); p.photoSource = existing == null ? "" : existing.optString("source"); p.galleryStamp = full == null ? parent.optJSONObject("gallery").optString("updated") : full.optString("updated");
        p.cardMeta = with(new JSONObject(), "image_writable", true); p.values = with(new JSONObject(), "name", full == null ? parent.optString("name") : full.optString("name"));
        // originalPicture starts as the loaded image, so "Orijinali geri getir" returns to it.
        p.picture = full == null ? "" : full.optString("image_preview"); p.originalPicture = p.picture; this.draft = p; photoCardForm(p); imageEditor(p);
    }
    private void photoCardForm(Draft p) {
        screen = "draft"; section = "products"; base(true); title(p.photoSource.isEmpty() ? "Yeni ürün fotoğrafı" : "Fotoğrafı düzenle", "");
        boolean busyDraft = p.submitted != null; LinearLayout box = card(content);
        EditText name = input(box, "Fotoğraf adı", "Ön görünüm, yan görünüm…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The stored name is written back right after setText, so it matches the 120-character
        // filtered text.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); name.setText(p.values.optString("name")); with(p.values, "name", name.getText().toString()); name.setEnabled(!busyDraft); observe(name, value -> with(p.values, "name", value));
        FrameLayout photo = photoFrame(p.picture, "products"); clickable(photo, () -> imageEditor(p));
        // Frame height is the content width over the golden ratio. A 360dp screen gives (360 - 64)
        // / 1.618 ≈ 183dp.
        int fit = Math.round((getResources().getConfiguration().screenWidthDp - 64) / 1.618034f);
        box.addView(photo, new LinearLayout.LayoutParams(-1, dp(fit)));
        box.addView(button("Fotoğrafı düzenle", false, () -> imageEditor(p)));
        actionBar.setVisibility(View.VISIBLE); actionBar.addView(button(busyDraft ? "Kaydı kontrol et / yeniden dene" : "Fotoğrafı kaydet", true, () -> saveGalleryPhoto(p)));
    }
    private void saveGalleryPhoto(Draft p) {
        if (p.picture.isEmpty()) { error("Önce fotoğraf çekin veya galeriden seçin."); return; }
        // A retry resends the stored submitted payload, so request_key stays the same. The key is
        // fixed per Draft when it is created.
        JSONObject saving = p.submitted == null ? with(with(with(with(with(with(with(with(params(),"record_id",p.editId),"operation",p.photoSource.isEmpty() ? "create" : "update"),"source",p.photoSource),"photo_id",p.photoId),"name",p.values.optString("name")),"picture",p.picture),"updated",p.galleryStamp),"request_key",p.requestKey) : p.submitted;
        new AlertDialog.Builder(this).setTitle("Fotoğraf kaydedilsin mi?").setNegativeButton("Düzenlemeye dön", null).setPositiveButton("Kaydet", (d, w) -> {
            // Mark submitted before the request and redraw, so the form shows the retry label with
            // the name field disabled. imageEditor then opens view-only.
            p.submitted = saving; photoCardForm(p); request("gallery_save", saving, result -> { draft = null; detailTab = "summary"; renderDetail("products", result.optInt("record_id"), result.getJSONObject("record")); error("Fotoğraf kaydedildi."); });
        }).show();
    }
    private FrameLayout photoFrame(String picture, String kind) {
        FrameLayout frame = new FrameLayout(this); frame.setBackground(bg(SOFT, 10));
        if (picture == null || picture.isEmpty()) frame.addView(new Glyph(this, kind.equals("contacts")?3:0, MUTED), new FrameLayout.LayoutParams(dp(36),dp(36),Gravity.CENTER));
        else { ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); try{image.setImageBitmap(ImageTools.decode(picture));}catch(Exception ignored){} frame.addView(image,new FrameLayout.LayoutParams(-1,-1)); }
        frame.setContentDescription(kind.equals("contacts")?"Kişi görseli":"Ürün görseli"); return frame;
    }
    private void viewPhoto(String picture){ LinearLayout photo=col(); photo.addView(photoFrame(picture,section),new LinearLayout.LayoutParams(-1,0,1)); fullScreenWindow("Görsel",photo); }
    private void imageEditor(Draft p) {
        // A submitted draft, or a card without image_writable, can only be viewed.
        if (p.submitted != null || !p.cardMeta.optBoolean("image_writable")) { viewPhoto(p.picture); return; }
        LinearLayout root=col(); pad(root,12,6);
        FrameLayout stage=photoFrame(p.picture,p.key); root.addView(stage,new LinearLayout.LayoutParams(-1,0,1));
        Dialog[] dialogHolder=new Dialog[1];
        dialogHolder[0]=fullScreenWindow("Görseli düzenle",root);
        LinearLayout actions=row(); actions.addView(button("Fotoğraf çek",true,()->{dialogHolder[0].dismiss();takePhoto(p);}),new LinearLayout.LayoutParams(0,-2,1)); LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(0,-2,1); gp.setMarginStart(dp(6)); actions.addView(button("Galeriden seç",false,()->{dialogHolder[0].dismiss();pickPhoto(p);}),gp); root.addView(actions);
        // A rotated image no longer lines up with maskOriginal, so it is cleared. The editor is
        // reopened only if it was open when the work finished.
        LinearLayout tools=row(); TextView rotate=quiet("Döndür",()->imageWork(p,()->ImageTools.rotate(p.picture),()->{p.maskOriginal="";boolean wasShown=dialogHolder[0].isShowing();if(wasShown)dialogHolder[0].dismiss();cardForm();if(wasShown)imageEditor(p);})); TextView background=quiet("Arka planı düzelt",()->backgroundOptions(p,dialogHolder[0])); rotate.setEnabled(!p.picture.isEmpty());background.setEnabled(!p.picture.isEmpty());tools.addView(rotate,new LinearLayout.LayoutParams(0,-2,1));tools.addView(background,new LinearLayout.LayoutParams(0,-2,1)); root.addView(tools);
        // Undo restores pictureChanged from originalChanged as well, so a reverted picture keeps
        // the changed state it was loaded with.
        LinearLayout repair=row(); TextView undo=quiet("Orijinali geri getir",()->{p.picture=p.originalPicture;p.pictureChanged=p.originalChanged;p.maskOriginal="";dialogHolder[0].dismiss();cardForm();imageEditor(p);}); undo.setEnabled(!p.originalPicture.isEmpty());repair.addView(undo,new LinearLayout.LayoutParams(0,-2,1)); TextView remove=quiet("Görseli sil",()->{p.picture="";p.pictureChanged=true;dialogHolder[0].dismiss();cardForm();imageEditor(p);}); remove.setEnabled(!p.picture.isEmpty());repair.addView(remove,new LinearLayout.LayoutParams(0,-2,1)); root.addView(repair);
        if (p.photoOnly) root.addView(button("Fotoğrafı kaydet", true, () -> { dialogHolder[0].dismiss(); saveGalleryPhoto(p); }));
    }
    /**
     * The simple cleaner shows its own dialog over the editor. The brush and the phone editor
     * close the editor first.
     */
    private void backgroundOptions(Draft p,Dialog owner){ new AlertDialog.Builder(this).setTitle("Arka plan ve fotoğraf").setItems(new String[]{"Basit fon temizle","Elle sil / geri boya","Telefonun fotoğraf düzenleyicisi"},(d,w)->{if(w==0)backgroundDialog(p,owner);else{owner.dismiss();if(w==1)brushDialog(p);else editOnPhone(p);}}).show(); }
    private void backgroundDialog(Draft p, Dialog owner) {
        LinearLayout box=col(); pad(box,16,8); box.addView(text("Fon kenarlardan algılanır. Karmaşık fotoğrafları elle düzeltebilir veya telefon düzenleyicisini kullanabilirsiniz.",13,MUTED,false));
        SeekBar tolerance=new SeekBar(this); tolerance.setMax(95); tolerance.setProgress(25); tolerance.setContentDescription("Fon renk toleransı"); box.addView(tolerance);
        // maskOriginal keeps the picture as it was before the first background change; later
        // previews leave it alone. Tolerance is progress plus 5, giving 5 to 100; the default 25
        // sends 30.
        new AlertDialog.Builder(this).setTitle("Basit fon temizle").setView(box).setNegativeButton("Vazgeç",null).setPositiveButton("Önizle",(d,w)->{if(p.maskOriginal.isEmpty())p.maskOriginal=p.picture;imageWork(p,()->ImageTools.background(p.picture,tolerance.getProgress()+5),()->{boolean wasShown=owner.isShowing();if(wasShown)owner.dismiss();cardForm();if(wasShown)imageEditor(p);});}).show();
    }
    /**
     * Brush size is 8 plus progress: 8 to 80 px, default 32. The cutout view is released when its
     * window detaches. The snapshot is recycled in finally even if encoding fails. Out-of-memory
     * errors are caught at open and apply time.
     */
    private void brushDialog(Draft p) { try{if(p.maskOriginal.isEmpty())p.maskOriginal=p.picture;CutoutView view=CutoutView.open(this,p.picture,p.maskOriginal);LinearLayout root=col();pad(root,10,6);root.addView(text("Tek parmak: boya · İki parmak: büyüt / taşı",12,MUTED,false));root.addView(view,new LinearLayout.LayoutParams(-1,0,1));root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){view.release();}});Dialog dialog=fullScreenWindow("Arka planı elle düzelt",root);LinearLayout mode=row();TextView hide=quiet("Sil ✓",()->view.restoreMode(false));TextView keep=quiet("Geri boya",()->view.restoreMode(true));hide.setOnClickListener(v->{view.restoreMode(false);hide.setText("Sil ✓");keep.setText("Geri boya");});keep.setOnClickListener(v->{view.restoreMode(true);hide.setText("Sil");keep.setText("Geri boya ✓");});mode.addView(hide,new LinearLayout.LayoutParams(0,-2,1));mode.addView(keep,new LinearLayout.LayoutParams(0,-2,1));mode.addView(quiet("Geri al",view::undo),new LinearLayout.LayoutParams(0,-2,1));mode.addView(quiet("Sığdır",view::resetZoom),new LinearLayout.LayoutParams(0,-2,1));root.addView(mode);SeekBar width=new SeekBar(this);width.setMax(72);width.setProgress(24);width.setContentDescription("Fırça boyutu");width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar bar,int value,boolean fromUser){view.brushSize(8+value);}public void onStartTrackingTouch(SeekBar bar){}public void onStopTrackingTouch(SeekBar bar){}});root.addView(width);LinearLayout apply=row();apply.addView(quiet("Vazgeç",()->dialog.dismiss()),new LinearLayout.LayoutParams(0,-2,1));apply.addView(button("Uygula",true,()->{ try{Bitmap edited=view.snapshot();dialog.dismiss();imageWork(p,()->{try{return ImageTools.encode(edited);}finally{edited.recycle();}},()->{cardForm();imageEditor(p);});}catch(OutOfMemoryError memory){error("Görsel için yeterli bellek yok. Daha küçük bir fotoğraf seçin.");}}),new LinearLayout.LayoutParams(0,-2,1));root.addView(apply); }catch(Exception | OutOfMemoryError problem){error("Görsel düzenleyici açılamadı. Daha küçük bir fotoğraf seçin.");} }

    private void editOnPhone(Draft p) {
        // Only the current, unsubmitted draft may go to an external editor. The busy flag keeps a
        // second tap from preparing a second file.
        if (busy || draft != p || p.submitted != null) return;
        // Capture generation now so the callback can tell whether the screen changed meanwhile.
        setBusy(true); int generation=this.generation;
        Context app=getApplicationContext(); String picture=p.picture; io.execute(()->{
            try {
                // Prepare the file on the io thread, not the UI thread. The worker is given the
                // application context.
                Uri maximum=CameraPhotoProvider.editable(app,picture); runOnUiThread(()->{
                    // Drop the result if the activity is gone, a newer screen has bumped
                    // generation, or another draft replaced this one while the worker ran. The
                    // prepared file is discarded so it isn't left behind.
                    if(!alive||generation!=this.generation||draft!=p){CameraPhotoProvider.discard(app,maximum);return;}
                        // Input and EXTRA_OUTPUT are the same uri, so the editor overwrites the
                        // prepared file in place. Read and write grants travel with the ClipData.
                        setBusy(false); Intent edit=new Intent(Intent.ACTION_EDIT); edit.setDataAndType(maximum,"image/png"); edit.putExtra(MediaStore.EXTRA_OUTPUT,maximum); edit.setClipData(ClipData.newRawUri("Düzenlenecek fotoğraf",maximum)); edit.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // With no matching editor the prepared file is discarded at once.
                        if(edit.resolveActivity(getPackageManager())==null){CameraPhotoProvider.discard(app,maximum);error("Telefonda uyumlu fotoğraf düzenleyicisi yok. Elle sil / geri boya aracını kullanabilirsiniz.");return;}
                        // The chooser is the intent actually launched, so it gets the same
                        // ClipData and grant flags. cameraPhoto and photoDraft are set before
                        // launch and cleared again if the launch throws.
                        try{cameraPhoto=maximum;photoDraft=p;Intent chooser=Intent.createChooser(edit,"Fotoğraf düzenleyici seç");chooser.setClipData(edit.getClipData());chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);startActivityForResult(chooser,95);}catch(ActivityNotFoundException | SecurityException problem){CameraPhotoProvider.discard(app,maximum);cameraPhoto=null;photoDraft=null;error("Telefon düzenleyicisi açılamadı. Elle düzeltmeyi kullanabilirsiniz.");}
                    });
                } catch (Exception | OutOfMemoryError ignored) {
                    runOnUiThread(()->{if(alive&&generation==this.generation){setBusy(false);error("Fotoğraf düzenleyici için hazırlanamadı.");}});
                }
});}
}
