/*
 * Stand-in for GPUImage 1.x's GPUImageView (a renderer; the served 1.4.0 needs OpenGL ES 2.0 and
 * lacks the saveToPictures forms that hand back a Bitmap): draws the latest camera frame
 * unfiltered, centre-cropped, or black before the first frame; saving writes what is shown.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends View {

    public interface OnPictureSavedListener {
        void onPictureSaved(Bitmap bitmap);
    }

    private final GPUImage gpuImage = new GPUImage(this);
    private GPUImageFilter filter;
    private volatile Bitmap frame;
    private volatile boolean paused;

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** Stops showing new frames. */
    public void onPause() {
        paused = true;
    }

    void showFrame(Bitmap frame) {
        if (paused) return;
        this.frame = frame;
        GPUImageFilter f = filter;
        if (f != null) f.onFrame(frame);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawFrame(canvas, frame, getWidth(), getHeight());
    }

    public void saveToPictures(String folderName, String fileName, int degree, OnPictureSavedListener listener) {
        saveToPictures(folderName, fileName, degree, 1, listener);
    }

    /**
     * Writes the shown picture, divided in size by sampleSize (1 keeps it whole) and rotated by
     * degree, as a JPEG to Pictures/folderName/fileName, then hands it to the listener on the
     * main thread.
     */
    public void saveToPictures(String folderName, String fileName, int degree, int sampleSize, final OnPictureSavedListener listener) {
        Bitmap current = frame;
        int w = getWidth() > 0 ? getWidth() : current != null ? current.getWidth() : 1;
        int h = getHeight() > 0 ? getHeight() : current != null ? current.getHeight() : 1;
        int divisor = Math.max(1, sampleSize);
        final Bitmap picture = rotate(shown(current, Math.max(1, w / divisor), Math.max(1, h / divisor)), degree);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName + "/" + fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.w("GPUImageView", "could not write " + file, e);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPictureSaved(picture));
        }
    }

    /** The latest frame as this view shows it at a size of width x height. */
    static Bitmap shown(Bitmap frame, int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawFrame(new Canvas(out), frame, width, height);
        return out;
    }

    static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static void drawFrame(Canvas canvas, Bitmap frame, int width, int height) {
        canvas.drawColor(Color.BLACK);
        if (frame == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) return;
        float scale = Math.max((float) width / frame.getWidth(), (float) height / frame.getHeight());
        float w = frame.getWidth() * scale, h = frame.getHeight() * scale;
        RectF dst = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        canvas.drawBitmap(frame, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
