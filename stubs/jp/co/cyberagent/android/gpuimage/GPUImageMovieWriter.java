/*
 * Stand-in for the GPUImage fork's GPUImageMovieWriter (not in any served GPUImage; a real one
 * encodes the GL output with MediaCodec): between startRecording and stopRecording it appends
 * every frame the view shows, at the asked size and rotation, as a JPEG to the file (a Motion
 * JPEG stream). Recording starts with the picture shown at that moment.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GPUImageMovieWriter extends GPUImageFilter {

    private Bitmap lastFrame;
    private OutputStream out;
    private int width, height, degree;

    public synchronized void startRecording(String path, int width, int height, int degree) {
        stopRecording();
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.degree = degree;
        try {
            File file = new File(path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(file));
            write(lastFrame);
        } catch (IOException e) {
            Log.w("GPUImageMovieWriter", "could not record to " + path, e);
            out = null;
        }
    }

    public synchronized void stopRecording() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException e) {
            Log.w("GPUImageMovieWriter", "could not finish the recording", e);
        }
        out = null;
    }

    @Override
    synchronized void onFrame(Bitmap frame) {
        lastFrame = frame;
        if (out == null) return;
        try {
            write(frame);
        } catch (IOException e) {
            Log.w("GPUImageMovieWriter", "could not write a frame", e);
        }
    }

    private void write(Bitmap frame) throws IOException {
        Bitmap picture = GPUImageView.rotate(GPUImageView.shown(frame, width, height), degree);
        picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.flush();
    }
}
