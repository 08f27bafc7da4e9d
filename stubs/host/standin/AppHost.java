/*
 * The host's part, as Robolectric plays it: waits for the app's background work, reads what the
 * screen shows and takes its picture. Used by the start and by the tests.
 */
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the user and the phone's other apps through Robolectric shadows, in ways a phone does not:
 * taps run click handlers directly, fields are filled whole, permissions are granted unasked, and
 * the camera, photo picker and picture editor are replaced by results handed straight back to the
 * calling activity.
 */
public final class AppHost {
    private AppHost() { }

    /** The phone's record of who installed the app: a file the user opened, unless the test says otherwise. */
    public static void installedFrom(android.content.Context context, String installer) {
        shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), installer, installer);
    }

    /** Runs the main looper until the condition holds, giving background threads time; false after the timeout. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
    }

    /** The showing windows, topmost first: open dialogs, then the activity. */
    public static List<View> windows(Activity activity) {
        List<View> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) out.add(0, dialog.getWindow().getDecorView());
        out.add(activity.getWindow().getDecorView());
        return out;
    }

    /** What the user sees: the texts of every showing window, topmost first. */
    public static List<String> screen(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View window : windows(activity)) out.addAll(texts(window));
        return out;
    }

    /** Taps the topmost control that shows {@code label} (its text or its description); false when there is none. */
    public static boolean tap(Activity activity, String label) {
        View target = control(activity, label);
        if (target == null) return false;
        click(target);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The topmost enabled control that shows {@code label} as its text or description, or null. */
    public static View control(Activity activity, String label) {
        for (View window : windows(activity)) {
            View target = find(window, label);
            if (target != null) return target;
        }
        return null;
    }

    /** Every enabled control that shows {@code label}, topmost window first, in screen order. */
    public static List<View> controls(Activity activity, String label) {
        List<View> out = new ArrayList<>();
        for (View window : windows(activity))
            for (View view : views(window)) {
                View target = named(view, label) ? clickable(view) : null;
                if (target != null && !out.contains(target)) out.add(target);
            }
        return out;
    }

    private static boolean named(View view, String label) {
        return view instanceof TextView && label.equals(((TextView) view).getText().toString())
                || label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription());
    }

    /** The view itself or the nearest ancestor a tap on it reaches, or null; a list row stands for its item. */
    private static View clickable(View view) {
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof android.widget.AdapterView) return at;
            if (at.isClickable() && at.isEnabled()) return at;
        }
        return null;
    }

    /**
     * performClick and performItemClick call the listeners without any touch events, so touch
     * listeners, hit-testing and views covering the target play no part, unlike a finger on the
     * screen.
     */
    private static void click(View target) {
        if (target.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else target.performClick();
    }

    private static View find(View window, String label) {
        for (View view : views(window)) {
            View target = named(view, label) ? clickable(view) : null;
            if (target != null) return target;
        }
        return null;
    }

    /** Types into the field labelled (or hinted) {@code label} in the topmost window that has it; false when there is none. */
    public static boolean type(Activity activity, String label, String value) {
        for (View window : windows(activity)) {
            List<View> views = views(window);
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                boolean hinted = view instanceof EditText && (((EditText) view).getHint() != null && label.equals(((EditText) view).getHint().toString())
                        || label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()));
                boolean labelled = view instanceof TextView && !(view instanceof EditText) && label.equals(((TextView) view).getText().toString());
                if (!hinted && !labelled) continue;
                // The field gets its whole text through setText in one step, with no key events or
                // input method, unlike typing on a phone.
                for (int j = i; j < views.size(); j++)
                    if (views.get(j) instanceof EditText) { ((EditText) views.get(j)).setText(value); return true; }
            }
        }
        return false;
    }

    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        flatten(root, out);
        return out;
    }

    private static void flatten(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) flatten(((ViewGroup) view).getChildAt(i), out);
    }

    /** Lets the app's work finish: runs the main looper, its clock keeping pace, until nothing is loading and the screen stops changing. */
    public static void settle(Activity activity) {
        List<String> last = null;
        int still = 0;
        long end = System.currentTimeMillis() + 30_000;
        while (still < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            List<String> now = screen(activity);
            boolean loading = false;
            for (View window : windows(activity))
                for (View view : views(window)) loading |= view instanceof android.widget.ProgressBar && ((android.widget.ProgressBar) view).isIndeterminate();
            still = now.equals(last) && !loading ? still + 1 : 0;
            last = now;
            try { Thread.sleep(40); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** The texts and hints of the visible views under {@code view}, in screen order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean secret = (text.getInputType() & android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
            if (text.getText().length() > 0) out.add(secret ? "•".repeat(text.getText().length()) : text.getText().toString());
            else if (text.getHint() != null) out.add(text.getHint().toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The phone's part of a scan: the scanner the caller started opens with camera permission and a back camera. */
    public static Activity openScanner(Activity caller) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Camera permission is granted outright, where a phone would ask the user, who could
        // refuse.
        shadowOf(caller.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        Activity scanner = Robolectric.buildActivity(type, started.intent).setup().get();
        for (View view : views(scanner.getWindow().getDecorView()))
            if (view instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
            }
        scanners.put(scanner, started.intent);
        return scanner;
    }

    private static final java.util.Map<Activity, android.content.Intent> scanners = new java.util.WeakHashMap<>();

    /** The camera the scanner opened. */
    public static Camera camera(Activity scanner) throws Exception {
        java.lang.reflect.Field field = scanner.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner);
    }

    /** The next camera frame shows {@code text} as a QR code (or, for 13 digits, an EAN-13 barcode). */
    public static void show(Activity scanner, String text) throws Exception {
        Camera camera = camera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
    }

    /** Waits for the scanner to finish and hands its result back to the caller. */
    public static void finish(Activity caller, Activity scanner) {
        if (!await(scanner::isFinishing, 10_000)) throw new AssertionError("The scanner read nothing");
        shadowOf(caller).receiveResult(scanners.get(scanner), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle(caller);
    }

    /** A whole scan: the scanner opens, its camera sees {@code text}, and the result goes back. */
    public static void scan(Activity caller, String text) throws Exception {
        Activity scanner = openScanner(caller);
        show(scanner, text);
        finish(caller, scanner);
    }

    /** The camera app's part: camera permission granted if asked, the photo written into the file the app named, then OK. */
    public static void camera(Activity caller, byte[] photo) throws Exception {
        if (shadowOf(caller).getLastRequestedPermission() != null) {
            // Whatever permission was asked for last, camera permission is granted and reported
            // back as granted, with no prompt the user could turn down.
            shadowOf(caller.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            caller.onRequestPermissionsResult(shadowOf(caller).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.CAMERA}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        }
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        android.net.Uri output = started.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = caller.getContentResolver().openOutputStream(output)) { out.write(photo); }
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    /** The phone's media store: a picture it serves under a content link. */
    public static android.net.Uri media(android.content.Context context, byte[] photo) {
        android.net.Uri uri = android.net.Uri.parse("content://media/picker/0/" + System.nanoTime());
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(photo));
        return uri;
    }

    /** The photo picker's part: the chosen picture handed back as a content link. */
    public static void pick(Activity caller, byte[] photo) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, new android.content.Intent().setData(media(caller, photo)));
    }

    /** The picker's part when several pictures are chosen at once: they come back as ClipData. */
    public static void pickMany(Activity caller, byte[]... photos) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        android.content.ClipData clip = android.content.ClipData.newRawUri("", media(caller, photos[0]));
        for (int i = 1; i < photos.length; i++) clip.addItem(new android.content.ClipData.Item(media(caller, photos[i])));
        android.content.Intent result = new android.content.Intent();
        result.setClipData(clip);
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /** Makes an editor app known to the phone for pictures (ACTION_EDIT, image/*). */
    public static void installEditor(Activity caller) {
        android.content.ComponentName editor = new android.content.ComponentName("com.example.editor", "com.example.editor.Edit");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_EDIT);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        try { filter.addDataType("image/*"); } catch (android.content.IntentFilter.MalformedMimeTypeException e) { throw new IllegalStateException(e); }
        shadowOf(caller.getPackageManager()).addActivityIfNotPresent(editor);
        shadowOf(caller.getPackageManager()).addIntentFilterForActivity(editor, filter);
    }

    /** The editor app's part: it reads the picture handed to it, changes it and writes it back in place, then OK. */
    public static void edit(Activity caller, java.util.function.UnaryOperator<byte[]> change) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        android.content.Intent edit = started.intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        byte[] picture;
        try (java.io.InputStream in = caller.getContentResolver().openInputStream(edit.getData())) { picture = in.readAllBytes(); }
        android.net.Uri output = edit.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = caller.getContentResolver().openOutputStream(output, "wt")) { out.write(change.apply(picture)); }
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, new android.content.Intent().setData(output));
    }

    /** An NV21 camera frame: white, with the code drawn black in its middle. */
    static byte[] frame(String text, int width, int height) throws Exception {
        boolean digits = text.matches("\\d{13}");
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new MultiFormatWriter().encode(text, digits ? BarcodeFormat.EAN_13 : BarcodeFormat.QR_CODE, digits ? width * 3 / 4 : side, digits ? height / 3 : side);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
        return frame;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
