package com.dorderia.manager;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
    /**
     * This runs on the io thread, and its returned string becomes the draft's picture.
     */
    interface ImageTask { String run() throws Exception; }

    private static final int INK = Color.rgb(23, 33, 43);
    private static final int TEAL = Color.rgb(28, 75, 104);
    private static final int MUTED = Color.rgb(91, 102, 112);
    private static final int BAR_CODE = 98;
    private static final int PDF_SAVE = 97;
    private AppLock appLock;
    private Uri cameraPhoto;
    private LinearLayout content;
    private Draft draft;
    private boolean lockEnabling;
    private JSONObject overview;
    private JSONObject pendingDocument;
    private Draft photoDraft;
    private String screen = "home";
    private String section = "";

    private static final int REQUEST_IMAGE = 93;

    private static final int REQUEST_CAPTURE = 94;

    private int teamOffset = 0;
    private String pendingCsv = "";
    private String teamQuery = "";
    private boolean busy = false;
    private boolean alive = true;
    private int generation = 0;
    /**
     * A single thread runs image reads and file writes one at a time, in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    static final class Draft {
        String key;
        int editId;
        int partnerId;
        int projectId;
        String workflow = "";
        String invoiceKind = "out_invoice";
        String name = "";
        String partnerName = "";
        String projectName = "";
        /**
         * Each draft gets its own random request key when it is created.
         */
        String requestKey = UUID.randomUUID().toString();
        JSONArray lines = new JSONArray();
        JSONObject initial;
        JSONObject submitted;
        JSONObject values;
        JSONObject labels;
        JSONObject cardMeta;
        Draft parent;
        String cardTab = "basic";
        int photoId;
        String picture = "";
        String originalPicture = "";
        boolean originalChanged;
        String maskOriginal = "";
        String photoSource = "";
        String galleryStamp = "";
        boolean pictureChanged;
        String returnOption = "";
        boolean photoOnly;

        Draft(String key) { this.key = key; }
    }

    private void imageWork(Draft owner, ImageTask task, Runnable success) {
        // Only one image job runs at a time, and only for the draft on screen that has not been
        // submitted yet.
        if (busy || draft != owner || owner.submitted != null) return;
        setBusy(true);
        // The generation is captured here so that a result arriving after the screen changed is
        // dropped. The picture is written only if the activity is alive, the generation is
        // unchanged and the same draft is still shown.
        int token = generation;
        io.execute(() -> {
            try {
                String result = task.run();
                runOnUiThread(() -> {
                    if (alive && token == generation && draft == owner) {
                        setBusy(false);
                        owner.picture = result;
                        owner.pictureChanged = true;
                        success.run();
                    }
                });
            } catch (Exception | OutOfMemoryError failure) {
                runOnUiThread(() -> {
                    if (alive && token == generation && draft == owner) {
                        setBusy(false);
                        error(failure instanceof IllegalArgumentException ? failure.getMessage()
                                : "Fotoğraf işlenemedi. Daha küçük bir JPEG veya PNG görsel seçin.");
                    }
                });
            }
        });
    }

    private void pickPhoto(Draft owner) {
        if (draft != owner || owner.submitted != null || busy) return;
        try {
            Intent gallery = new Intent(Build.VERSION.SDK_INT >= 33
                    ? MediaStore.ACTION_PICK_IMAGES : Intent.ACTION_OPEN_DOCUMENT);
            gallery.setType("image/*");
            if (Build.VERSION.SDK_INT < 33)
                gallery.addCategory(Intent.CATEGORY_OPENABLE);
            gallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The target draft must be set before the picker starts, because the result callback
            // reads it. It is cleared again if no picker could be opened.
            photoDraft = owner;
            try {
                startActivityForResult(gallery, REQUEST_IMAGE);
            } catch (ActivityNotFoundException missingPicker) {
                gallery.setAction(Intent.ACTION_OPEN_DOCUMENT);
                gallery.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(gallery, REQUEST_IMAGE);
            }
        } catch (ActivityNotFoundException | SecurityException error) {
            photoDraft = null;
            error("Telefonda galeri / fotoğraf seçici açılamadı.");
        }
    }

    private void takePhoto(Draft owner) {
        if (draft != owner || owner.submitted != null || busy) return;
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The owner is remembered across the permission prompt. onRequestPermissionsResult
            // clears it and calls takePhoto again, which sets it anew.
            photoDraft = owner;
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA}, 43);
            return;
        }
        try {
            // Any earlier camera file that was never consumed is removed before a new one is
            // created, so only one pending capture file exists.
            CameraPhotoProvider.discard(this, cameraPhoto);
            cameraPhoto = CameraPhotoProvider.create(this);
            photoDraft = owner;
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhoto);
            camera.setClipData(ClipData.newRawUri("Ürün fotoğrafı", cameraPhoto));
            // The grant flags cover only the intent's data and ClipData URIs, not extras. The
            // ClipData above is what lets the camera app write to the EXTRA_OUTPUT file.
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(camera, REQUEST_CAPTURE);
        } catch (IOException | ActivityNotFoundException | SecurityException error) {
            CameraPhotoProvider.discard(this, cameraPhoto);
            cameraPhoto = null;
            photoDraft = null;
            error("Kamera açılamadı. Galeriden fotoğraf seçebilirsiniz.");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // The camera file URI is kept in the saved state, because the activity can be recreated
        // while the camera app is in front.
        if (cameraPhoto != null) state.putString("cameraPhoto", cameraPhoto.toString());
        super.onSaveInstanceState(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 43) return;
        Draft owner = photoDraft;
        photoDraft = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && owner != null) takePhoto(owner);
        else error("Kamera izni verilmedi. Galeriden fotoğraf seçebilirsiniz.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 89) {
            if (resultCode == RESULT_OK && data != null && data.getStringExtra("barcode") != null)
                pairScanned(data.getStringExtra("barcode"));
            return;
        }
        if (requestCode == 93) {
            boolean approved = appLock.result(resultCode);
            // The lock is enabled only if the user confirmed while enabling was pending. The flag
            // is cleared either way, and the account screen is redrawn to show the current state.
            if (lockEnabling) {
                lockEnabling = false;
                if (approved) {
                    appLock.setEnabled(true);
                    showNotice("Uygulama kilidi açıldı.", null);
                }
                if (screen.equals("account") && overview != null) account();
            }
            return;
        }
        if (requestCode == 92) {
            if (resultCode != RESULT_OK || data == null) return;
            ArrayList<Uri> images = new ArrayList<>();
            // A multi-select result arrives as ClipData. A single pick arrives as getData. Items
            // without a URI are skipped.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int index = 0; index < clip.getItemCount(); index++)
                    if (clip.getItemAt(index).getUri() != null)
                        images.add(clip.getItemAt(index).getUri());
            } else if (data.getData() != null) {
                images.add(data.getData());
            }
            if (!images.isEmpty()) runImages(images);
            return;
        }
        if (requestCode == BAR_CODE) {
            if (resultCode == RESULT_OK && data != null)
                barcodeResult(data.getStringExtra("barcode") != null ? data.getStringExtra("barcode") : "");
            return;
        }
        if (requestCode == PDF_SAVE) {
            // The pending document is consumed before the checks, so a cancelled save does not
            // leave it for a later result.
            JSONObject document = pendingDocument;
            pendingDocument = null;
            if (resultCode != RESULT_OK || data == null || data.getData() == null
                    || document == null) return;
            Uri destination = data.getData();
            io.execute(() -> {
                try (OutputStream output = getContentResolver()
                        .openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException();
                    // The document content is Base64 and is decoded before writing. Decoding and
                    // writing run on the io thread.
                    output.write(Base64.decode(document.optString("content"), Base64.DEFAULT));
                    runOnUiThread(() -> { if (alive) error("PDF kaydedildi."); });
                } catch (Exception error) {
                    runOnUiThread(() -> { if (alive) error("PDF kaydedilemedi."); });
                }
            });
            return;
        }
        if (requestCode == 96) {
            String report = pendingCsv;
            pendingCsv = "";
            // An empty report is never written, even if a destination was chosen.
            if (resultCode != RESULT_OK || data == null || data.getData() == null
                    || report.isEmpty()) return;
            Uri destination = data.getData();
            io.execute(() -> {
                try (OutputStream output = getContentResolver()
                        .openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException();
                    output.write(report.getBytes(StandardCharsets.UTF_8));
                    runOnUiThread(() -> { if (alive) error("Rapor kaydedildi."); });
                } catch (Exception error) {
                    runOnUiThread(() -> { if (alive) error("Rapor kaydedilemedi."); });
                }
            });
            return;
        }
        if (requestCode != REQUEST_IMAGE && requestCode != REQUEST_CAPTURE && requestCode != 95) return;
        Draft target = photoDraft;
        photoDraft = null;
        // The camera URI is taken and cleared before any early return, so every exit path below
        // sees it in `pending` and the file is discarded exactly once, either here or in the image
        // task's finally block.
        Uri pending = requestCode == REQUEST_CAPTURE || requestCode == 95 ? cameraPhoto : null;
        if (requestCode == REQUEST_CAPTURE || requestCode == 95) cameraPhoto = null;
        if (resultCode != RESULT_OK || target == null || draft != target
                || target.cardMeta == null || target.submitted != null || busy) {
            CameraPhotoProvider.discard(this, pending);
            return;
        }
        Uri source = data != null ? data.getData() : null;
        // Request 95 prefers the returned URI; otherwise the camera file wins.
        if ((requestCode != 95 || source == null) && pending != null) source = pending;
        // Only content URIs are read. A missing or file/other-scheme result is rejected, and any
        // camera file is discarded.
        if (source == null || !"content".equals(source.getScheme())) {
            CameraPhotoProvider.discard(this, pending);
            error("Fotoğraf alınamadı. Yeniden çekin veya galeriden seçin.");
            return;
        }
        Uri selected = source;
        Uri created = pending;
        // The application context is used for the cleanup because the task may finish after this
        // activity is gone.
        Context app = getApplicationContext();
        imageWork(target, () -> {
            try {
                return ImageTools.read(getContentResolver(), selected);
            } finally {
                CameraPhotoProvider.discard(app, created);
            }
        }, () -> {
            // Only requests other than 95 make the new picture the stored original. Every result
            // resets the mask original.
            if (requestCode != 95) {
                target.originalPicture = target.picture;
                target.originalChanged = true;
            }
            target.maskOriginal = "";
            cardForm();
            imageEditor(target);
        });
    }

    private void team(String query, int offset) {
        // When the overview reports team_v2, the other team screen replaces this one entirely.
        if (overview != null && overview.optBoolean("team_v2")) {
            ekipHome();
            return;
        }
        request("team", with(with(params(), "query", query), "offset", offset), data -> {
            screen = "team";
            section = "";
            teamQuery = query;
            teamOffset = offset;
            base(true);
            title("Ekip ve roller", "");
            LinearLayout searchBar = row();
            EditText search = editField("Ad veya e-posta", InputType.TYPE_CLASS_TEXT);
            search.setText(query);
            search.setContentDescription("Kullanıcı ara");
            searchBar.addView(search, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            searchBar.addView(iconButton(0, "Kullanıcı ara", false,
                    () -> team(search.getText().toString(), 0)), new LinearLayout.LayoutParams(dp(48), dp(48)));
            content.addView(searchBar);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            search.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_SEARCH || busy) return false;
                team(search.getText().toString(), 0);
                return true;
            });
            gap(content, 8);
            JSONArray users = data.optJSONArray("items");
            JSONArray roles = data.optJSONArray("roles");
            if (users == null || users.length() == 0) {
                empty("Kullanıcı bulunamadı", "Arama metnini değiştirerek yeniden deneyin.");
                return;
            }
            LinearLayout list = card(content);
            for (int index = 0; index < users.length(); index++) {
                JSONObject user = users.optJSONObject(index);
                if (index > 0) divider(list);
                LinearLayout rowLayout = row();
                rowLayout.addView(text(user.optString("name"), 15, INK, true),
                        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                if (user.optBoolean("editable")) {
                    TextView edit = quiet("Roller", () -> editRoles(user, roles));
                    edit.setContentDescription(user.optString("name") + " için rolleri düzenle");
                    rowLayout.addView(edit);
                }
                list.addView(rowLayout);
                list.addView(text(user.optString("login"), 12, MUTED, false));
                gap(list, 3);
                JSONArray assigned = user.optJSONArray("roles");
                ArrayList<String> names = new ArrayList<>();
                // Role titles follow the order of the roles list, not the user's assigned order. A
                // key assigned twice adds its title twice.
                if (assigned != null && roles != null)
                    for (int roleIndex = 0; roleIndex < roles.length(); roleIndex++) {
                        JSONObject role = roles.optJSONObject(roleIndex);
                        for (int current = 0; current < assigned.length(); current++)
                            if (role.optString("key").equals(assigned.optString(current)))
                                names.add(role.optString("title"));
                    }
                list.addView(text(names.isEmpty() ? "Tanımlı mobil rol yok" :
                        TextUtils.join(" · ", names), 12, TEAL, true));
                if (!user.optBoolean("editable")) {
                    gap(list, 4);
                    list.addView(text(user.optString("restriction",
                            "Bu kullanıcı mobil ekrandan düzenlenemiyor."), 12, MUTED, false));
                }
            }
            pagination(content, offset, users.length(), data.optBoolean("has_more"),
                    () -> team(query, Math.max(0, offset - 30)), () -> team(query, offset + 30));
        });
    }

    private void editRoles(JSONObject user, JSONArray roles) {
        LinearLayout form = col();
        pad(form, 20, 8);
        form.addView(text("Yalnız seçtiğiniz iş uygulamalarının rolleri değişir. Yönetici yetkisi bu ekrandan verilmez.", 13, MUTED, false));
        gap(form, 10);
        ArrayList<CheckBox> boxes = new ArrayList<>();
        JSONArray assigned = user.optJSONArray("roles");
        // If no role list came with the data, no dialog is shown.
        if (roles == null) return;
        for (int index = 0; index < roles.length(); index++) {
            JSONObject role = roles.optJSONObject(index);
            CheckBox box = new CheckBox(this);
            box.setText(role.optString("title"));
            box.setTextSize(15);
            box.setMinHeight(dp(48));
            if (assigned != null)
                for (int current = 0; current < assigned.length(); current++)
                    if (role.optString("key").equals(assigned.optString(current)))
                        box.setChecked(true);
            boxes.add(box);
            form.addView(box);
            TextView help = text(role.optString("description"), 12, MUTED, false);
            pad(help, 8, 0);
            form.addView(help);
            gap(form, 6);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        new AlertDialog.Builder(this).setTitle(user.optString("name")).setView(scroll)
                .setNegativeButton("Vazgeç", null).setPositiveButton("Değişikliği incele",
                (dialog, which) -> {
                    JSONArray keys = new JSONArray();
                    ArrayList<String> names = new ArrayList<>();
                    // The checkboxes were added in the same order as the roles array, so the same
                    // index selects the role key and title.
                    for (int index = 0; index < boxes.size(); index++)
                        if (boxes.get(index).isChecked()) {
                            keys.put(roles.optJSONObject(index).optString("key"));
                            names.add(roles.optJSONObject(index).optString("title"));
                        }
                    // Changes are only sent after a second confirmation that lists the new roles,
                    // or "Hiçbiri" when none is ticked.
                    new AlertDialog.Builder(this).setTitle("Rol değişikliğini onaylayın")
                            .setMessage(user.optString("name") + "\n\nYeni iş rolleri: "
                                    + (names.isEmpty() ? "Hiçbiri" : TextUtils.join(", ", names))
                                    + "\n\nİşlem bu kullanıcının uygulama erişimini değiştirecek.")
                            .setNegativeButton("Vazgeç", null)
                            .setPositiveButton("Rolleri güncelle", (ignored, result) -> request(
                                    "team_update", with(with(with(params(), "user_id", user.optInt("id")),
                                            "roles", keys), "updated", user.optString("updated")),
                                    saved -> team(teamQuery, teamOffset)))
                            .show();
                }).show();
    }

}
