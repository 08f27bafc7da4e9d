/*
 * An editor view for erasing image pixels to transparency and painting them back from a reference
 * image, with pinch zoom and two-finger panning. open decodes two base64 images, and the
 * constructor keeps scaled copies of them: a mutable working bitmap that strokes draw into through
 * the pixels canvas, and an immutable original that the restore brush samples. Each touch-down
 * pushes a copy of working onto an undo stack of at most three entries before painting starts.
 * After release() recycles every bitmap, drawing, touch handling and undo do nothing.
 */
package com.dorderia.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayDeque;

final class CutoutView extends View {
    private final ScaleGestureDetector scaling;
    private final Paint draw = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint erase = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint restore = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint();
    private final ArrayDeque<Bitmap> undo = new ArrayDeque<>();
    private Bitmap working;
    private Bitmap original;
    private Canvas pixels;
    private boolean restoring;
    private boolean released;
    private float brush = 32;
    private float zoom = 1;
    private float panX;
    private float panY;
    private float lastX;
    private float lastY;
    private boolean painting;
    private boolean multi;
    private float lastFocusX;
    private float lastFocusY;

    /**
     * When both strings are equal, the image is decoded once and shared. The finally block
     * recycles the decoded bitmaps after the constructor has made its own copies, and the second
     * != first check keeps a shared bitmap from being recycled twice.
     */
    static CutoutView open(Context context, String current, String source) {
        Bitmap first = ImageTools.decode(current);
        Bitmap second = null;
        try {
            if (current.equals(source))
                second = first;
            else
                second = ImageTools.decode(source);
            return new CutoutView(context, first, second);
        } finally {
            first.recycle();
            if (second != null && second != first)
                second.recycle();
        }
    }

    CutoutView(Context context, Bitmap source, Bitmap reference) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription("Arka plan silme ve geri boyama alanı");
        // The longer edge is capped at 960 px. For example, a 1920x1080 source gives scale 0.5 and
        // 960x540, while a 600x400 source keeps scale 1.
        float scale = Math.min(1f, 960f / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaledWorking = Bitmap.createScaledBitmap(source, width, height, true);
        // createScaledBitmap can return its input unchanged, so the identity check stops the
        // caller's bitmap from being recycled here. The copy gives a mutable ARGB_8888 bitmap that
        // a Canvas can draw into.
        working = scaledWorking.copy(Bitmap.Config.ARGB_8888, true);
        if (scaledWorking != source)
            scaledWorking.recycle();
        working.setHasAlpha(true);
        // The reference is scaled to exactly the working size, so the restore shader puts each
        // original pixel at the same coordinates it is drawn at.
        Bitmap scaledReference = Bitmap.createScaledBitmap(reference, width, height, true);
        original = scaledReference.copy(Bitmap.Config.ARGB_8888, false);
        if (scaledReference != reference)
            scaledReference.recycle();
        pixels = new Canvas(working);
        // CLEAR wipes the pixels to fully transparent. The restore paint uses SRC with a shader
        // over original, so its strokes copy the reference pixels back, alpha included.
        erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erase.setStrokeCap(Paint.Cap.ROUND);
        erase.setStrokeJoin(Paint.Join.ROUND);
        restore.setShader(new BitmapShader(original, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        restore.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        restore.setStrokeCap(Paint.Cap.ROUND);
        restore.setStrokeJoin(Paint.Join.ROUND);
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float before = zoom;
                // Zoom is clamped to the range 1 to 8.
                zoom = Math.max(1f, Math.min(8f, zoom * detector.getScaleFactor()));
                float ratio = zoom / before;
                // keep the point under the gesture focus fixed while zooming
                panX = detector.getFocusX() - getWidth() / 2f
                        - ((detector.getFocusX() - getWidth() / 2f - panX) * ratio);
                panY = detector.getFocusY() - getHeight() / 2f
                        - ((detector.getFocusY() - getHeight() / 2f - panY) * ratio);
                invalidate();
                return true;
            }
        });
    }

    void restoreMode(boolean enabled) {
        restoring = enabled;
    }

    /**
     * The value is in dp. point converts it to bitmap pixels, so the stroke keeps the same
     * on-screen width at any zoom.
     */
    void brushSize(int diameterDp) {
        brush = diameterDp;
    }

    void resetZoom() {
        zoom = 1;
        panX = panY = 0;
        invalidate();
    }

    void undo() {
        if (released || undo.isEmpty())
            return;
        // The old canvas targets the recycled bitmap, so a new Canvas is built for the restored
        // snapshot.
        working.recycle();
        working = undo.removeLast();
        pixels = new Canvas(working);
        invalidate();
    }

    Bitmap snapshot() {
        // Returns an immutable copy that the caller owns, so it stays valid after undo or release
        // recycles working.
        return working.copy(Bitmap.Config.ARGB_8888, false);
    }

    void release() {
        if (released)
            return;
        released = true;
        working.recycle();
        original.recycle();
        for (Bitmap item : undo)
            item.recycle();
        undo.clear();
    }

    private float scale() {
        // The fit-inside factor is multiplied by zoom. For example, a 1080x1920 view with a
        // 960x540 bitmap gives min(1.125, 3.556) = 1.125 at zoom 1.
        return Math.min(getWidth() / (float) working.getWidth(), getHeight() / (float) working.getHeight())
                * zoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (released)
            return;
        canvas.drawColor(Color.rgb(232, 237, 241));
        float scale = scale();
        // The image is centred in the view and then shifted by the pan offsets. point inverts this
        // same mapping.
        float left = (getWidth() - working.getWidth() * scale) / 2f + panX;
        float top = (getHeight() - working.getHeight() * scale) / 2f + panY;
        canvas.save();
        // The clip limits the checkerboard to the image rectangle, even though the loop covers the
        // whole view.
        canvas.clipRect(left, top, left + working.getWidth() * scale, top + working.getHeight() * scale);
        // checkerboard behind the image to show transparent areas
        int tile = Math.max(8, (int) (12 * getResources().getDisplayMetrics().density));
        for (int y = 0; y < getHeight(); y += tile)
            for (int x = 0; x < getWidth(); x += tile) {
                // The parity of column plus row alternates the two tile colours.
                grid.setColor(((x / tile + y / tile) & 1) == 0 ? Color.WHITE
                        : Color.rgb(210, 218, 224));
                canvas.drawRect(x, y, x + tile, y + tile, grid);
            }
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(working, 0, 0, draw);
        canvas.restore();
    }

    private void point(float screenX, float screenY, boolean stamp) {
        float scale = scale();
        if (scale <= 0)
            return;
        // This maps screen coordinates to bitmap coordinates by undoing the centring, the pan and
        // the scale used in onDraw.
        float x = (screenX - ((getWidth() - working.getWidth() * scale) / 2f) - panX) / scale;
        float y = (screenY - ((getHeight() - working.getHeight() * scale) / 2f) - panY) / scale;
        Paint paint = restoring ? restore : erase;
        // Example: brush 32 dp at density 2 with scale 1.125 gives a width of about 56.9 bitmap
        // pixels, which shows as 64 screen pixels.
        float width = brush * getResources().getDisplayMetrics().density / scale;
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        // The touch-down stamp paints a dot even when the finger never moves, and it sets lastX
        // and lastY so the first move draws its line from there.
        if (stamp) {
            paint.setStyle(Paint.Style.FILL);
            pixels.drawCircle(x, y, width / 2f, paint);
        } else
            pixels.drawLine(lastX, lastY, x, y, paint);
        lastX = x;
        lastY = y;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (released)
            return false;
        // Keeps an enclosing scroll container from taking over strokes and gestures.
        getParent().requestDisallowInterceptTouchEvent(true);
        scaling.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            multi = false;
            painting = true;
            try {
                // The pre-stroke state is saved before any paint. Past three entries the oldest is
                // recycled, and if memory runs out the stroke is skipped.
                Bitmap snapshot = working.copy(Bitmap.Config.ARGB_8888, true);
                if (undo.size() >= 3)
                    undo.removeFirst().recycle();
                undo.add(snapshot);
            } catch (OutOfMemoryError error) {
                painting = false;
                return true;
            }
            point(event.getX(), event.getY(), true);
            return true;
        }
        if (event.getPointerCount() > 1) {
            // a second finger turns the stroke into a pan gesture; drop what the first finger painted
            if (!multi && painting)
                undo();
            // The midpoint of the first two pointers serves as the pan focus.
            float x = (event.getX(0) + event.getX(1)) / 2f;
            float y = (event.getY(0) + event.getY(1)) / 2f;
            // The first multi-finger event only records the focus, so panning starts without a
            // jump.
            if (multi && action == MotionEvent.ACTION_MOVE) {
                panX += x - lastFocusX;
                panY += y - lastFocusY;
                invalidate();
            }
            lastFocusX = x;
            lastFocusY = y;
            multi = true;
            painting = false;
            return true;
        }
        // multi stays set until the next ACTION_DOWN, so lifting back to one finger after a pan
        // does not resume painting.
        if (action == MotionEvent.ACTION_MOVE && painting && !multi)
            point(event.getX(), event.getY(), false);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            painting = false;
            // Reporting a click when the gesture ends keeps the view usable by accessibility
            // services.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
