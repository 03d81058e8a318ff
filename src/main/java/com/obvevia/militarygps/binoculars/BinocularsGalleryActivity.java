/*
 * Fills a grid with thumbnails from BinocularsFileManager, reading the count and each path
 * straight from it, and marks non-photos with a video icon. The column count and cell size are
 * fixed in onCreate from the screen width and rotation. Tapping a cell or the close button first
 * broadcasts NVApplication.SHOW_AD within the process; a tap then hands the file to another app
 * through the FileProvider, and close finishes the screen.
 */
package com.obvevia.militarygps.binoculars;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.binoculars.utils.BinocularsFileManager;

import java.io.File;

/**
 * Grid of the photos and videos held by BinocularsFileManager, newest first. A tap opens the file
 * in the phone's viewer or player.
 */
public class BinocularsGalleryActivity extends AppCompatActivity {

    /**
     * Read by each ViewHolder to size its cells; spanCount becomes 5 when the display is turned.
     */
    private int screenWidth, spanCount = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.binoculars_activity_gallery);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixel width at creation, divided among the columns in ViewHolder.
        screenWidth = displayMetrics.widthPixels;

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send order to show an ad
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                finish();
            }
        });

        // 3 columns in portrait, 5 when the display is turned
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            spanCount = 5;

        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        recView.setLayoutManager(new GridLayoutManager(this, spanCount));
        // The adapter reads the file manager live and is never notified, so rows show the list as
        // it stands when they bind.
        recView.setAdapter(new GalleryAdapter());
    }

    /**
     * Photos (jpg, png) open as image/*, anything else as video/*, through the app's FileProvider.
     */
    private void openFile(int position) {
        String path = BinocularsFileManager.getInstance().getPath(position);
        // A null path opens nothing.
        if (path == null) return;
        try {
            // The authority must match the provider declared for this package; a file outside its
            // configured paths makes getUriForFile throw, which the generic catch logs.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, isPhoto(path) ? "image/*" : "video/*");
            // Lets the receiving app read the content URI without a storage permission of its own.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app for the type gives a short toast and nothing is logged.
            Toast.makeText(this, "No app can open this file", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private static boolean isPhoto(String path) {
        // Case-sensitive suffix check with no dot: "a.JPG" or a .jpeg file counts as a video here.
        return path.endsWith("jpg") || path.endsWith("png");
    }

    private class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.binoculars_item_gallery, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The same string drives both the thumbnail load and the photo check.
            String uri = BinocularsFileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(uri, holder.img);
            holder.iconVideo.setVisibility(isPhoto(uri) ? View.GONE : View.VISIBLE);
            // The position is stored on the view at bind time and read back on click, so a
            // recycled cell opens its current file.
            holder.img.setTag(position);
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //send order to show an ad
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                    openFile((int) v.getTag());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Read from the singleton on every layout pass.
            return BinocularsFileManager.getInstance().getFilesCount();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView img, iconVideo;

            ViewHolder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                // square cells, a third (or a fifth) of the screen wide
                img.getLayoutParams().width = screenWidth / spanCount;
                // With a 1080-pixel width in portrait each cell is 1080 / 3 = 360 by 360 pixels.
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }
}
