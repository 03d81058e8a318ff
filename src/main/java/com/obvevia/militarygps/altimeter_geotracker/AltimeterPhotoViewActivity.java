/*
 * Shows the files listed by AltimeterFileManager as a swipeable full-screen gallery with one page
 * per position. Photos appear as zoomable views, and any other file appears as a thumbnail with a
 * play button. The launching intent's "pos" extra picks the first page, and the page on screen
 * goes back to the caller as "newPosition". Deleting takes two steps: the confirm dialog scrolls
 * to a neighbour and records needReload and deletePos, and the scroll listener removes the file
 * once scrolling stops, then rebuilds the pages. Sharing and playing hand files out through a
 * FileProvider URI, and tapping a page shows or hides the top and bottom bars.
 */
package com.obvevia.militarygps.altimeter_geotracker;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.altimeter_geotracker.utils.AltimeterFileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

public class AltimeterPhotoViewActivity extends AppCompatActivity {
    private ViewPager pager;
    private TextView txtTitle;
    private View bottomBar;
    private View layBar;
    private SamplePagerAdapter adapter;
    /**
     * Set by the delete dialog when more than one file remains; while true, the next idle scroll
     * state removes the file at deletePos and clears this flag.
     */
    private boolean needReload = false;
    /**
     * Position of the file waiting to be deleted; it only has meaning while needReload is true.
     */
    private int deletePos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.altimeter_activity_photo_view);

        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action button sends NVApplication.SHOW_AD on the app's local broadcast
                // manager before doing its own work.
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                onBackPressed();
            }
        });
        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                updateTitleText(pos);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The pending deletion is applied once the pager has settled on the neighbouring page
                if (state == 0 && needReload) {
                    // State 0 is ViewPager.SCROLL_STATE_IDLE. The flag is cleared first, so each
                    // confirmed delete removes exactly one file.
                    needReload = false;
                    deleteFile(deletePos);
                    // Because getItemPosition returns POSITION_NONE, this rebuilds every page and
                    // none keeps showing the removed file.
                    adapter.notifyDataSetChanged();
                    // Keeps the neighbour on screen. Deleting item 1 of 5 scrolled to 2, and after
                    // removal that file sits at index 1. Deleting item 4 of 5 scrolled to 3, and
                    // if the count is now 4, ViewPager clamps index 4 to 3.
                    pager.setCurrentItem(deletePos, false);
                    // Reads the item back rather than using deletePos, because the pager may have
                    // clamped it.
                    updateTitleText(pager.getCurrentItem());
                }
            }
        });
        pager.setAdapter(adapter = new SamplePagerAdapter());
        // Falls back to the first page when the intent has no extras or no "pos" key.
        int pos = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            pos = getIntent().getIntExtra("pos", 0);
        }
        // Set here so the title is right for pos 0 too, where setCurrentItem changes nothing and
        // no page-selected event fires.
        updateTitleText(pos);
        pager.setCurrentItem(pos);

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));

                share();
            }
        });
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                delete();
            }
        });
    }

    /**
     * Shows a 1-based counter against the current file count: pos 0 with 3 files gives "1/3".
     * Locale.US keeps ASCII digits whatever the device language.
     */
    private void updateTitleText(int pos) {
        txtTitle.setText(String.format(Locale.US,
                "%d/%d",
                pos + 1,
                AltimeterFileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the bars back on return, for example from the share chooser that share() hid them
        // for.
        showBars();
    }

    private void share() {
        hideBars();
        try {
            String path = AltimeterFileManager.getInstance().getPath(pager.getCurrentItem());
            File file = new File(path);
            // The authority is the package name plus ".provider" and must match the app's declared
            // FileProvider; otherwise getUriForFile throws and the catch shows the toast.
            Uri uri = FileProvider.getUriForFile(this, NVApplication.getContext().getPackageName() + ".provider", file);

            if (path.endsWith("jpg") || path.endsWith("png")) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, "Share Image"));
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, "Share Video"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showBars();
            Toast.makeText(this, "Sorry something went wrong", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation and calls the file a photo or a video by the same suffix test share()
     * uses. A null path for the current item ends the action with no dialog.
     */
    private void delete() {
        String path = AltimeterFileManager.getInstance().getPath(pager.getCurrentItem());
        if (path == null) return;
        String type;
        if (path.endsWith("jpg") || path.endsWith("png")) {
            type = "photo";
        } else {
            type = "video";
        }
        new AlertDialog.Builder(this)
                .setTitle("Delete " + type)
                .setMessage("Are you sure you want to delete this " + type + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int pos = pager.getCurrentItem();

                        // With a single file left there is no neighbour to scroll to, so the file
                        // is removed at once and the screen closes.
                        if (AltimeterFileManager.getInstance().getFilesCount() == 1) {
                            deleteFile(pos);
                            finish();
                        } else {
                            // Otherwise removal waits for the scroll-idle callback, so the doomed
                            // page is off screen before the adapter changes.
                            needReload = true;
                            deletePos = pos;
                            // The last item moves back one page and any other item moves forward
                            // one: with 5 files, deleting 4 goes to 3 and deleting 1 goes to 2.
                            if (pos == AltimeterFileManager.getInstance().getFilesCount() - 1) {
                                pager.setCurrentItem(pos - 1);
                            } else {
                                pager.setCurrentItem(pos + 1);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Removes the file on disk at the manager's path for pos, then hands the same position to the
     * manager's deleteFile. The path is read before that call, while pos still names this file.
     */
    private void deleteFile(int pos) {
        String path = AltimeterFileManager.getInstance().getPath(pos);
        File file = new File(path);
        file.delete();

        AltimeterFileManager.getInstance().deleteFile(pos);
    }

    /**
     * Builds pages from AltimeterFileManager on demand, so the count and contents follow the
     * manager and no copy is kept here.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return AltimeterFileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // The URI decides both what is displayed and the photo-or-video choice; video pages
            // also keep getPath(position) for playback.
            String uri = AltimeterFileManager.getInstance().getUriForPosition(position);
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                // PhotoView supplies pinch zoom, and a tap on the photo toggles the bars.
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(uri, photoView);

                photoView.setOnPhotoTapListener(new OnPhotoTapListener() {

                    @Override
                    public void onPhotoTap(ImageView view, float x, float y) {
                        toggleViewVisible();
                    }
                });
                container.addView(photoView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                return photoView;
            } else {
                // Video pages stack the thumbnail loaded from the same URI and a centred play icon
                // in one FrameLayout.
                final FrameLayout layout = new FrameLayout(container.getContext());

                ImageView imageView = new ImageView(container.getContext());
                final ImageView imgPlay = new ImageView(container.getContext());
                imgPlay.setImageResource(R.drawable.altimeter_ic_play);
                layout.addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(uri, imageView);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                imgPlay.setLayoutParams(params);
                layout.addView(imgPlay);

                // The path rides on the play button's tag, so the click handler opens the file
                // this page was built for.
                imgPlay.setTag(AltimeterFileManager.getInstance().getPath(position));
                imgPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));

                            File file = new File((String) v.getTag());
                            Uri uri = FileProvider.getUriForFile(AltimeterPhotoViewActivity.this, NVApplication.getContext().getPackageName() + ".provider", file);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setDataAndType(uri, "video/*");
                            // Grants read access so the receiving player can open the content URI.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(AltimeterPhotoViewActivity.this, "Sorry something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Tapping outside the play icon toggles the bars instead of playing.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));

                        toggleViewVisible();
                    }
                });
                container.addView(layout, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                return layout;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each page object is its own view, so removing the object removes the page.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces every page to be destroyed and rebuilt on notifyDataSetChanged, so pages
            // after a deleted index do not show stale files.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // True only for the exact view that instantiateItem returned.
            return view == o;
        }

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Reports the page on screen so the caller can scroll to it; the back button also goes
        // through here because it calls onBackPressed.
        intent.putExtra("newPosition", pager.getCurrentItem());
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    private void toggleViewVisible() {
        // layBar's visibility is the single toggle state, and bottomBar always follows it.
        if (layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // White behind the pager while the bars show, black while they are hidden.
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }
}
