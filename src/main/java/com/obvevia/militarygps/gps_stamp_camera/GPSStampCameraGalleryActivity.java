/*
 * Shows every file that GPSStampCameraFileManager reports as a square-celled grid, with a play
 * icon and a duration label on anything that is not a jpg or png. Tapping a cell starts
 * GPSStampCameraPhotoViewActivity with the position as "pos" and a shared-element transition named
 * "photo". When that viewer returns, onActivityReenter reads "newPosition" and scrolls the grid to
 * it. The exit SharedElementCallback then maps "photo" to that cell, so the return animation lands
 * on the item the user paged to. The scroll position survives recreation through
 * onSaveInstanceState and onCreate.
 */
package com.obvevia.militarygps.gps_stamp_camera;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;
import com.obvevia.militarygps.gps_stamp_camera.utils.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GPSStampCameraGalleryActivity extends AppCompatActivity {
    private GridLayoutManager manager;
    /**
     * First completely visible grid position, saved under LASTPOS and restored in onCreate; -1
     * means nothing was saved.
     */
    private int lastFirstVisiblePosition = -1;
    private static String LASTPOS = "lastPos";
    /**
     * Position that the next return transition should animate to, set by onActivityReenter and
     * reset to -1 once the callback has used it.
     */
    private int newSharedPos = -1;
    private GalleryAdapter adapter;
    private int screenWidth;
    /**
     * Column count; it also divides screenWidth to size each square cell, so both must agree.
     */
    private int spanCount = 3;
    /**
     * One retriever is shared by every bind to read video durations, and onDestroy releases it.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gps_stamp_camera_activity_gallery);
        initScreenWidth();
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On first launch there is no saved state, so the position stays -1.
        if (savedInstanceState != null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
        }

        // Reset to 3 because the landscape check below only ever raises it to 5.
        spanCount = 3;
        // Landscape shows more columns
        int displayRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
            spanCount = 5;
        }
        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        manager = new GridLayoutManager(this, spanCount);
        recView.setLayoutManager(manager);
        adapter =  new GalleryAdapter();
        recView.setAdapter(adapter);
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));
        // Restores the saved first-visible item after rotation or process recreation.
        manager.scrollToPosition(lastFirstVisiblePosition);
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String,
                                                  View> sharedElements) {
                // Only remaps when a position came back from the viewer; otherwise the system's
                // default mapping is kept, and the reset stops a stale position from being reused
                // by a later transition.
                if (newSharedPos > -1) {
                    sharedElements.put("photo", manager.findViewByPosition(newSharedPos));
                    newSharedPos = -1;
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag lives on the shared file manager, so it persists across activities; clearing it
        // before the rebind means the full refresh happens once per deletion.
        if (GPSStampCameraFileManager.getInstance().fileDeleted) {
            GPSStampCameraFileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityReenter (int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // The viewer puts its current page here in onBackPressed, which may differ from the tapped
        // cell if the user swiped or deleted items.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    /**
     * Must run before any view holder is built, because RegularViewHolder sizes its image from
     * screenWidth.
     */
    public void initScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img, iconVideo;
            TextView txtLength;
            RegularViewHolder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);
                // Square cells sized to an equal share of the screen width, e.g. 1080 px / 3
                // columns = 360 × 360 px.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gps_stamp_camera_item_gallery, parent, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder hol, int position) {
            RegularViewHolder holder = (RegularViewHolder)hol;
            // Positions map straight onto the file manager's list, so its order and count must
            // match getItemCount.
            final String uri = GPSStampCameraFileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(uri, holder.img);
            // The file type is decided only by the URI suffix: anything not ending in jpg or png
            // is treated as a video.
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                holder.iconVideo.setVisibility(View.GONE);
                holder.txtLength.setVisibility(View.GONE);
            }
            else {
                holder.iconVideo.setVisibility(View.VISIBLE);
                holder.txtLength.setVisibility(View.VISIBLE);
                // Any failure to read or parse the duration leaves the label at the "00:00"
                // placeholder set below.
                try {
                    Uri vdUri = Uri.parse(uri);
                    holder.txtLength.setText("00:00");
                    retriever.setDataSource(NVApplication.getContext(), vdUri);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long timeInMilliSec = Long.parseLong(time );

                    // Splits milliseconds into h/m/s, e.g. 3725000 ms → 3725 s → 1 h, 125 s left →
                    // 2 min, 5 s → "01:02:05"; 75000 ms → 0 h, 1 min, 15 s → "01:15".
                    long retriveredTimeInSeconds = timeInMilliSec / 1000;
                    long hours = retriveredTimeInSeconds / 3600;
                    if (hours > 0) {
                        retriveredTimeInSeconds = retriveredTimeInSeconds - (hours * 3600);
                    }

                    long minutes = retriveredTimeInSeconds / 60;
                    if (hours > 0 || minutes > 0) {
                        retriveredTimeInSeconds = retriveredTimeInSeconds - (minutes * 60);
                    }

                    long seconds = retriveredTimeInSeconds;
                    // Zero-pads single digits so the label always shows two digits per field.
                    String strSeconds = seconds < 10 ? String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds);
                    String strMinutes = minutes < 10 ? String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes);
                    if (hours == 0) {
                        holder.txtLength.setText(strMinutes + ":" + strSeconds);
                    }
                    else {
                        holder.txtLength.setText((hours < 10 ? "0" + hours : String.valueOf(hours)) + ":" + strMinutes + ":" + strSeconds);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The position is stored on the view so the click listener reads the bound position at
            // click time rather than capturing it.
            holder.img.setTag(position);
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GPSStampCameraGalleryActivity.this, GPSStampCameraPhotoViewActivity.class);
                    intent.putExtra("pos", (int) view.getTag());
                    // Starting with a request code is what makes onActivityReenter receive the
                    // viewer's result; the "photo" name must match the key used in
                    // onMapSharedElements.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ActivityOptionsCompat options = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(GPSStampCameraGalleryActivity.this, view, "photo");
                        startActivityForResult(intent, 100, options.toBundle());
                    }
                    else {
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Read live from the file manager, so deletions show up only after a
            // notifyDataSetChanged such as the one in onResume.
            return GPSStampCameraFileManager.getInstance().getFilesCount();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This returns RecyclerView.NO_POSITION (-1) when no item is fully visible, which onCreate
        // then restores as-is.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped in a try block so that a release failure only gets logged and never stops
            // teardown.
            retriever.release();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
