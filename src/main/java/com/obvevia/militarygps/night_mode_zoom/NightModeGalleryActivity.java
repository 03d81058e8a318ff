/*
 * Shows every file that NightModeFileManager lists as a grid of square thumbnails, with 3 columns
 * in portrait and 5 in landscape, and marks videos with an icon and their length. Tapping a tile
 * opens NightModePhotoViewActivity at that index, with a shared element transition on Android M
 * and newer. When the viewer returns, onActivityReenter scrolls the grid to the index it reports,
 * and the exit callback maps the shared element to that tile. The scroll position survives
 * recreation through the saved instance state. The close button and each tile tap send a local
 * SHOW_AD broadcast.
 */
package com.obvevia.militarygps.night_mode_zoom;

import android.content.Context;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.night_mode_zoom.utils.GridSpacingItemDecoration;
import com.obvevia.militarygps.night_mode_zoom.utils.NightModeFileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NightModeGalleryActivity extends AppCompatActivity {

    private GalleryAdapter adapter;
    /**
     * Bundle key under which onSaveInstanceState stores the first fully visible grid position, and
     * under which onCreate reads it back.
     */
    private static String LASTPOS = "lastPos";
    /**
     * When lastFirstVisiblePosition is -1, no position is known yet, so onResume scrolls near the
     * end. newSharedPos holds a value only between onActivityReenter and the next shared element
     * mapping. spanCount is the column count and also sets the tile size.
     */
    private int lastFirstVisiblePosition = -1, screenWidth, newSharedPos = -1, spanCount = 3;
    private GridLayoutManager manager;
    /**
     * One retriever serves every bound video tile, gets a new data source for each bind and is
     * released in onDestroy.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.night_mode_activity_gallery);
        // Must run before any view holder is created, because RegularViewHolder divides this width
        // by spanCount.
        initScreenWidth();



        //for close button at the top
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send order to show an ad
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                finish();
            }
        });

        if (savedInstanceState != null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
        }





        spanCount = 3;
        // Columns follow the current rotation, giving 5 columns at 90 or 270 degrees and 3
        // otherwise. This runs before the layout manager and spacing decoration are built, since
        // both take spanCount.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            spanCount = 5;


        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);

        manager = new GridLayoutManager(this, spanCount);
        recView.setLayoutManager(manager);
        adapter = new GalleryAdapter();
        recView.setAdapter(adapter);

        //Android spacing divider
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));


        // On a fresh start the position is still -1, and onResume supplies the real one.
        manager.scrollToPosition(lastFirstVisiblePosition);

        /**
         * block for make transition
         */
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // Only set after returning from the viewer. Mapping "photo" to the tile where the
                // viewer ended makes the return animation land on that tile rather than on the one
                // first tapped. The reset to -1 stops later transitions from reusing it.
                if (newSharedPos > -1) {
                    sharedElements.put("photo", manager.findViewByPosition(newSharedPos));
                    newSharedPos = -1;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
    @Override
    protected void onResume() {
        super.onResume();

        //remove delete item
        if (NightModeFileManager.getInstance().fileDeleted) {
            // The flag is cleared before refreshing so that the grid redraws only once per
            // deletion.
            NightModeFileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }

        //scroll near the end of the list
        if (lastFirstVisiblePosition == -1) {
            // For example, 20 files give position 17, so a first open shows the end of the list.
            lastFirstVisiblePosition = NightModeFileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // "newPosition" is set by the viewer's onBackPressed, with the last known position as the
        // fallback. The scroll puts that tile on screen so that onMapSharedElements can find its
        // view.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    public void initScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Stored in pixels, so a 1080 px wide screen with 3 columns gives 360 px tiles.
        screenWidth = displayMetrics.widthPixels;
    }
    /**
     * Adapter data
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.night_mode_item_gallery, parent, false);
            return new RegularViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            RegularViewHolder itemViewHolder = (RegularViewHolder) holder;

            //get file from position
            String uri = NightModeFileManager.getInstance().getUriForPosition(position);
            //load image from file
            ImageLoader.getInstance().displayImage(uri, itemViewHolder.img);

            //detect file type (photo or video)
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                itemViewHolder.iconVideo.setVisibility(View.GONE);
                itemViewHolder.txtLength.setVisibility(View.GONE);


            } else {
                itemViewHolder.iconVideo.setVisibility(View.VISIBLE);
                itemViewHolder.txtLength.setVisibility(View.VISIBLE);

                try {
                    // Placeholder kept if anything below throws, for example when the duration is
                    // missing and parseLong fails.
                    itemViewHolder.txtLength.setText("00:00");
                    Uri videoUri = Uri.parse(uri);
                    retriever.setDataSource(NVApplication.getContext(), videoUri);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long timeInmillisec = Long.parseLong( time );
                    // For example, 3725000 ms gives 3725 s, 1 hour, (3725 - 3600) / 60 = 2 minutes
                    // and 5 seconds, shown as "01:02:05". 75000 ms gives "01:15" because hours is
                    // 0.
                    long duration = timeInmillisec / 1000;
                    long hours = duration / 3600;
                    String minutesText;
                    String secondsText;

                    long minutes = (duration - hours * 3600) / 60;
                    long seconds = duration - (hours * 3600 + minutes * 60);
                    // Values below 10 get a leading zero so each field has two digits. Minutes and
                    // seconds stay below 60 because of the subtraction above.
                    minutesText = minutes < 10 ? String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes);
                    secondsText = seconds < 10 ? String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds);

                    if (hours == 0) {
                        itemViewHolder.txtLength.setText( minutesText + ":" +  secondsText);
                    } else {
                        itemViewHolder.txtLength.setText((hours < 10 ? "0" + hours : String.valueOf(hours)) + ":" + minutesText + ":" +  secondsText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }



            }

            //set tag(position), for get position where user open photo
            itemViewHolder.img.setTag(position);

            //open photo view activity
            itemViewHolder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //send order to show an ad
                    LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                    Intent i = new Intent(NightModeGalleryActivity.this, NightModePhotoViewActivity.class);
                    //put position
                    i.putExtra("pos", (int) v.getTag());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The transition name "photo" must match the key put into sharedElements
                        // in onMapSharedElements. Request code 100 lets onActivityReenter fire
                        // when the viewer returns.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(NightModeGalleryActivity.this, v, "photo");
                        startActivityForResult(i, 100, options.toBundle());
                    } else {
                        // Below M there is a plain start with no shared element transition.
                        startActivity(i);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // The count comes straight from the file manager, so after notifyDataSetChanged the
            // grid reflects its current contents.
            return NightModeFileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img, iconVideo;
            TextView txtLength;

            RegularViewHolder(View itemView) {
                super(itemView);

                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);

                //custom layout resize
                img.getLayoutParams().width = (screenWidth / spanCount);
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Can be -1 when no item is fully visible, and then a restored activity again scrolls near
        // the end in onResume.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A failed release is only logged.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
