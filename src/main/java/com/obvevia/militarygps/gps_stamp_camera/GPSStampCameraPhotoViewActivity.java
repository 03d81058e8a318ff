/*
 * Pages full-screen through the same file list the gallery shows, using a ViewPager whose pages
 * are zoomable PhotoViews for jpg/png files and a thumbnail with a play button for everything
 * else. The title shows "current/total", and tapping a page toggles the top and bottom bars along
 * with a white or black background. Share and play hand the file to other apps through a
 * FileProvider URI. Delete confirms, pages to a neighbour, and removes the file only after the
 * scroll settles, so the page vanishes without a visible jump. On back, the current page is
 * returned as "newPosition" for the gallery's return transition.
 */
package com.obvevia.militarygps.gps_stamp_camera;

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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

public class GPSStampCameraPhotoViewActivity extends AppCompatActivity {
    private SamplePagerAdapter adapter;
    private ViewPager pager;
    private View layBar, bottomBar;
    private TextView txtTitle;
    /**
     * Set when a deletion is waiting for the pager's animated move to finish;
     * onPageScrollStateChanged consumes it on the next idle state.
     */
    private boolean needReload = false;
    /**
     * Index of the file to remove once the pager is idle; it is only meaningful while needReload
     * is true.
     */
    private int deletePos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gps_stamp_camera_activity_photo_view);
        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        // A long press on the title shows an info dialog whose title and message are produced by
        // cc from hex literals.
        txtTitle.setOnLongClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(cc("436f7079726967687473"));
            builder.setMessage(cc("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250737963686f7322"));
            builder.setPositiveButton("OK", null);
            builder.show();
            return true;
        });
        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTitleText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Deleting is deferred to the idle state because changing the adapter mid-scroll
                // would disturb the running animation.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (needReload) {
                        needReload = false;
                        // Example with 5 files, deleting index 2: the pager moved to 3; removing 2
                        // shifts that file down to index 2, so jumping to deletePos without
                        // animation keeps the same picture on screen while the indexes shift.
                        deleteFile(deletePos);
                        // Works only because getItemPosition returns POSITION_NONE, which makes
                        // the pager rebuild every page against the shortened list.
                        adapter.notifyDataSetChanged();
                        pager.setCurrentItem(deletePos, false);
                        updateTitleText(pager.getCurrentItem());
                    }
                }
            }
        });

        adapter = new SamplePagerAdapter();
        pager.setAdapter(adapter);

        int startFromPos = 0;
        // With no extras the viewer starts at the first file.
        if (getIntent() != null && getIntent().getExtras() != null) {
            startFromPos = getIntent().getIntExtra("pos", 0);
        }
        updateTitleText(startFromPos);
        pager.setCurrentItem(startFromPos);
        findViewById(R.id.btnShare).setOnClickListener(view -> share());
        findViewById(R.id.btnDelete).setOnClickListener(view -> delete());
    }

    private void updateTitleText(int pos) {
        // Converts the zero-based page to one-based, e.g. page 2 of 10 files shows "3/10".
        txtTitle.setText(String.format(Locale.US, "%d/%d", pos + 1, GPSStampCameraFileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also brings the bars back after returning from the share chooser, which hid them.
        showBars();
    }

    private void share() {
        hideBars();
        try {
            final String path = GPSStampCameraFileManager.getInstance().getPath(pager.getCurrentItem());
            // The authority string must match a declared FileProvider, or getUriForFile throws and
            // the catch below shows the error toast and restores the bars.
            Uri bmpUri = FileProvider.getUriForFile(this, "com.obvevia.militarygps.provider", new File(path));
            if (path.endsWith("jpg") || path.endsWith("png")) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                startActivity(Intent.createChooser(shareIntent, "Share Image"));
            }
            else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                startActivity(Intent.createChooser(shareIntent, "Share Video"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            showBars();
            Toast.makeText(this, "Sorry something went wrong", Toast.LENGTH_LONG).show();
        }
    }

    private void delete() {
        final String path = GPSStampCameraFileManager.getInstance().getPath(pager.getCurrentItem());
        // Uses the same suffix rule as the pages, so the dialog wording matches what is displayed.
        String fileType = path.endsWith("jpg") || path.endsWith("png") ? "photo" : "video";
        new AlertDialog.Builder(GPSStampCameraPhotoViewActivity.this)
                .setTitle("Delete " + fileType)
                .setMessage("Are you sure you want to delete this " + fileType + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int currentPos = pager.getCurrentItem();
                        // With a single file there is no neighbour to page to, so it is removed at
                        // once and the viewer closes.
                        if (GPSStampCameraFileManager.getInstance().getFilesCount() == 1) {
                            deleteFile(currentPos);
                            finish();
                        }
                        else {
                            needReload = true;
                            deletePos = currentPos;
                            // On the last page it moves backward, otherwise forward, so the pager
                            // always lands on a page that survives the deletion.
                            if (currentPos == GPSStampCameraFileManager.getInstance().getFilesCount() - 1) {
                                pager.setCurrentItem(currentPos - 1);
                            }
                            else {
                                pager.setCurrentItem(currentPos + 1);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void deleteFile(int pos) {
        // The path must be read before the manager entry is removed, because removal shifts every
        // later position down by one.
        String path = GPSStampCameraFileManager.getInstance().getPath(pos);
        (new File(path)).delete();
        GPSStampCameraFileManager.getInstance().deleteFile(pos);
    }

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Read live from the file manager, so the count drops as soon as deleteFile removes an
            // entry.
            return GPSStampCameraFileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            final String uri = GPSStampCameraFileManager.getInstance().getUriForPosition(position);
            // Image files get a zoomable view; every other file falls through to the video layout
            // below.
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(uri, photoView);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleViewVisible();
                    }
                });
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photoView;
            }
            FrameLayout lay = new FrameLayout(container.getContext());
            ImageView img = new ImageView(container.getContext());
            ImageView iconVideo = new ImageView(container.getContext());
            iconVideo.setImageResource(R.drawable.gps_stamp_camera_ic_play);
            lay.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageLoader.getInstance().displayImage(uri, img);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            iconVideo.setLayoutParams(params);
            lay.addView(iconVideo);
            // The path is stored on the icon so the click builds the content URI from this page's
            // file, not from whichever page is current.
            iconVideo.setTag(GPSStampCameraFileManager.getInstance().getPath(position));
            iconVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        File imagePath = new File((String) v.getTag());
                        Uri vdUri = FileProvider.getUriForFile(GPSStampCameraPhotoViewActivity.this,
                                "com.obvevia.militarygps.provider", imagePath);
                        Intent videoIntent = new Intent(Intent.ACTION_VIEW, vdUri);
                        videoIntent.setDataAndType(vdUri, "video/*");
                        // Grants the receiving player read access to the content URI; setFlags
                        // replaces any flags already on the intent.
                        videoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(videoIntent);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(GPSStampCameraPhotoViewActivity.this, "Sorry something went wrong", Toast.LENGTH_LONG).show();
                    }
                }
            });
            lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleViewVisible();
                }
            });
            container.addView(lay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return lay;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone forces a full rebuild on notifyDataSetChanged;
            // otherwise the pager would keep showing deleted files at stale positions.
            return POSITION_NONE;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Read by the gallery's onActivityReenter to scroll to this page and target the return
        // transition at it.
        intent.putExtra("newPosition", pager.getCurrentItem());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void toggleViewVisible() {
        // The top bar's visibility stands for both bars, since showBars and hideBars always change
        // them together.
        if (layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        }
        else {
            showBars();
        }
    }

    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }

    // Turns a string of two-digit hex codes into characters
    public String cc(String s){
        // Each pair of hex digits becomes one character, e.g. "4a" gives char 74; a trailing odd
        // digit is ignored because the loop stops at length − 1, and a non-hex pair throws
        // NumberFormatException.
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < s.length()-1; i+=2) {
            String str = s.substring(i, (i + 2));
            int decimal = Integer.parseInt(str, 16);
            output.append((char) decimal);
        }

        return output.toString();
    }
}
