/*
 * Shows a rear-camera preview with an aiming frame, passes preview frames one at a time to a
 * background decoder, and returns the first acceptable text as the "barcode" extra with RESULT_OK.
 * A dialog offers typed entry instead, except when the intent's "mode" extra is "pair", where the
 * dialog button is hidden. The camera opens only when the activity is resumed, the surface exists,
 * camera permission is held and no result is finished. onResume, surfaceCreated and the permission
 * callback all call open, and the last of them to run succeeds. onPause and surfaceDestroyed
 * release the camera and bump generation, so a decode result from an older camera session is
 * dropped on the UI thread.
 */
package com.dorderia.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * A single thread, so at most one decode runs at a time. onDestroy shuts it down, and frame
     * checks isShutdown before submitting work.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SurfaceView view;
    private Camera camera;
    private TextView status;
    /**
     * surfaceReady and visible gate open. finished stops further decoding and reopening once a
     * result is set. decoding keeps a second frame from being queued while one is in flight. torch
     * mirrors the flash state set by the button; release resets it, so the next press asks for
     * torch mode.
     */
    private boolean surfaceReady, visible, finished, decoding, torch;
    /**
     * Set once the camera permission has been asked for. The permission dialog pauses and resumes
     * the activity, so onResume asks only once and a denial leaves manual entry usable.
     */
    private boolean asked;
    /**
     * release increments this, and frame captures it for each decode. Example: a decode starts at
     * generation 3, the activity pauses and the value becomes 4, and the late result is then
     * ignored.
     */
    private int generation;

    /**
     * Converts dp to whole pixels at the screen density. At density 2.0, dp(12) is 24 px; at 1.5,
     * dp(2) is 3 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the preview out of screenshots and the recent-apps thumbnail.
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping while scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(8));
        root.setBackgroundColor(Color.rgb(241, 245, 249));
        // Adds the system bar insets to the base padding so content clears the bars, and returns
        // the insets unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft() + dp(12),
                    insets.getSystemWindowInsetTop() + dp(12),
                    insets.getSystemWindowInsetRight() + dp(12),
                    insets.getSystemWindowInsetBottom() + dp(8));
            return insets;
        });
        TextView title = new TextView(this);
        title.setText("Ürün barkodunu okutun");
        title.setTextSize(21);
        title.setTextColor(Color.rgb(16, 101, 101));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);

        status = new TextView(this);
        status.setText("Barkodu çerçeveye alın. Görüntü telefonda işlenir.");
        status.setTextColor(Color.rgb(50, 65, 80));
        root.addView(status);

        view = new SurfaceView(this);
        // The holder callbacks set surfaceReady and drive open and release.
        view.getHolder().addCallback(this);
        FrameLayout previewFrame = new FrameLayout(this);
        previewFrame.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        View aimFrame = new View(this);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(dp(2), Color.rgb(255, 185, 65));
        border.setCornerRadius(dp(8));
        aimFrame.setBackground(border);
        FrameLayout.LayoutParams aimParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(150), Gravity.CENTER);
        aimParams.setMargins(dp(16), 0, dp(16), 0);
        previewFrame.addView(aimFrame, aimParams);
        // A height of 0 with weight 1 lets the preview area take all vertical space left after the
        // text and the buttons.
        root.addView(previewFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actions = new LinearLayout(this);
        Button flash = new Button(this);
        flash.setText("Flaş");
        // Picks the opposite of the tracked torch state and applies it only if the camera lists
        // that flash mode. torch flips only after setParameters succeeds, so the flag stays in
        // step when the call throws.
        flash.setOnClickListener(v -> {
            if (camera == null)
                return;
            try {
                Camera.Parameters p = camera.getParameters();
                String mode = torch ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
                if (p.getSupportedFlashModes() == null ||
                        !p.getSupportedFlashModes().contains(mode)) {
                    status.setText("Bu kamerada flaş kullanılamıyor.");
                    return;
                }
                p.setFlashMode(mode);
                camera.setParameters(p);
                torch = !torch;
            } catch (RuntimeException e) {
                status.setText("Flaş açılamadı.");
            }
        });
        actions.addView(flash, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button cancel = new Button(this);
        cancel.setText("Vazgeç");
        cancel.setOnClickListener(v -> finish());
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(actions);

        Button manual = new Button(this);
        manual.setText("Barkodu elle gir");
        manual.setOnClickListener(v -> {
            EditText input = new EditText(this);
            input.setHint("Ürün barkodu");
            input.setSingleLine(true);
            input.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(120)
            });
            // A blank or whitespace-only entry sets nothing. finished is set before finish so that
            // a scan result arriving in the meantime is discarded.
            new AlertDialog.Builder(this)
                    .setTitle("Ürün barkodu")
                    .setView(input)
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Ürünü bul", (dialog, item) -> {
                        String barcode = input.getText().toString().trim();
                        if (!barcode.isEmpty()) {
                            finished = true;
                            setResult(RESULT_OK, new Intent().putExtra("barcode", barcode));
                            finish();
                        }
                    }).show();
        });
        root.addView(manual, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        // In pairing mode the aim frame grows to 260 dp. Layout params changed after addView take
        // effect only through setLayoutParams.
        if ("pair".equals(getIntent().getStringExtra("mode"))) {
            title.setText("Bilgisayardaki QR'ı okutun");
            status.setText("DORDERIA'de: adınız › Tercihlerim › Mobil uygulama › Telefonu bağla. QR'ı çerçeveye alın.");
            manual.setVisibility(View.GONE);
            aimParams.height = dp(260);
            aimFrame.setLayoutParams(aimParams);
        }
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Opens at once if permission is granted; otherwise asks only once. After a denial, later
        // resumes do not prompt again.
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED)
            open();
        else if (!asked) {
            asked = true;
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 41);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 41) {
            // An empty results array counts as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                open();
            else
                status.setText("Kamera izni verilmedi. Barkodu ürün aramasına elle girebilirsiniz.");
        }
    }

    @Override
    protected void onPause() {
        // visible is cleared before release so that any frame or pending decode result sees it.
        visible = false;
        release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running decode and drops queued ones. Later frames see
        // isShutdown and return early.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        open();
    }

    /**
     * Nothing to do here, because open sizes the preview view once from the chosen preview size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        release();
    }

    /**
     * Called on pause, on surface loss and after a failed open. When camera is null it only resets
     * the flags.
     */
    private void release() {
        // Bumping first makes in-flight results stale. Those stale results return without clearing
        // decoding, so decoding is reset here; otherwise the next camera would never decode a
        // frame.
        generation++;
        decoding = false;
        torch = false;
        if (camera != null) {
            try {
                // The preview callback is cleared before stopping, so no more frames reach frame.
                // Stop errors are ignored so that the camera is still released and nulled.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void open() {
        // camera != null makes repeated calls from the three entry points harmless. Each condition
        // is rechecked because any caller may run first.
        if (!visible || !surfaceReady || camera != null || finished || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int id = -1;
            // Uses the first back-facing camera. If none exists, the thrown exception reaches the
            // catch below and shows the failure message.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            if (id < 0)
                throw new IllegalStateException();
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            Camera.Size bestSize = null;
            // Picks the largest area with both sides at most 1280. Example: among 1920x1080,
            // 1280x720 and 640x480 it picks 1280x720. If no size fits, the camera's default
            // preview size stays.
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (size.width <= 1280 && size.height <= 1280 &&
                        (bestSize == null || size.width * size.height > bestSize.width * bestSize.height))
                    bestSize = size;
            }
            if (bestSize != null)
                params.setPreviewSize(bestSize.width, bestSize.height);
            // NV21 stores the full-resolution Y plane first, so frame can copy the first w*h bytes
            // as grayscale.
            params.setPreviewFormat(ImageFormat.NV21);
            if (params.getSupportedFocusModes() != null &&
                    params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation ==
                    Surface.ROTATION_270 ? 270 : 0;
            // Example: sensor orientation 90 with the display unrotated gives 90; with the display
            // at 90 it gives 0.
            final int displayOrientation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(displayOrientation);
            final Camera.Size previewSize = camera.getParameters().getPreviewSize();
            // Posted so the parent has been measured first. The camera is rechecked because
            // release may run before this does.
            view.post(() -> {
                Camera active = camera;
                if (active == null)
                    return;
                View parent = (View) view.getParent();
                // At 90 or 270 the preview appears turned, so width and height swap. Example:
                // 1280x720 at 90 gives a ratio of 0.5625, and a 1080 px wide parent gives a height
                // of 1920. If the parent is only 1500 tall, the height becomes 1500 and the width
                // 844.
                float ratio = (displayOrientation == 90 || displayOrientation ==
                        270) ? previewSize.height / (float) previewSize.width :
                                previewSize.width / (float) previewSize.height;
                int availableWidth = parent.getWidth();
                int availableHeight = parent.getHeight();
                int width = availableWidth;
                int height = Math.round(width / ratio);
                if (height > availableHeight) {
                    height = availableHeight;
                    width = Math.round(height * ratio);
                }
                view.setLayoutParams(new FrameLayout.LayoutParams(
                        width, height, Gravity.CENTER));
            });
            camera.setPreviewDisplay(view.getHolder());
            // Every preview frame goes to frame, which throttles the frames itself.
            camera.setPreviewCallback((data, cam) -> frame(data, cam));
            camera.startPreview();
        } catch (Exception e) {
            release();
            status.setText("Kamera açılamadı. Diğer kamera uygulamalarını kapatıp tekrar deneyin.");
        }
    }

    private void frame(byte[] data, Camera cam) {
        // Drops the frame while a decode is in flight, after a result, while hidden, or after
        // shutdown.
        if (decoding || finished || !visible || worker.isShutdown())
            return;
        decoding = true;
        int activeGeneration = generation;
        Camera.Size size = cam.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // Copies only the Y plane into an array the worker owns. A 1280x720 frame yields 921,600
        // of its 1,382,400 NV21 bytes.
        byte[] y = Arrays.copyOf(data, w * h);
        worker.execute(() -> {
            String value = BarcodeDecoder.decode(y, w, h);
            runOnUiThread(() -> {
                // Stale results return here; release has already reset decoding for the new
                // camera.
                if (activeGeneration != generation)
                    return;
                // Clearing decoding lets the next frame be tried when nothing was found. The 120
                // limit matches the manual-entry filter.
                decoding = false;
                if (visible && !finished && value != null && !value.isEmpty() &&
                        value.length() <= 120) {
                    finished = true;
                    setResult(RESULT_OK, new Intent().putExtra("barcode", value));
                    finish();
                }
            });
        });
    }
}
