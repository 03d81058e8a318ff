/*
 * Full-screen pager over the files that NightModeFileManager lists, opened at the "pos" extra,
 * with a title showing "index/total". Photos are shown in zoomable PhotoViews. Videos show a
 * thumbnail with a play icon that hands the file to an external player through FileProvider. Share
 * and delete act on the current page. Delete first slides the pager to a neighbouring page and
 * removes the file only once scrolling stops, then rebuilds every page. Back returns the current
 * index as "newPosition" so the gallery can aim its return transition. Taps on a page toggle the
 * top and bottom bars.
 */
package com.obvevia.militarygps.night_mode_zoom;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

import com.github.chrisbanes.photoview.PhotoView;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.night_mode_zoom.utils.NightModeFileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class NightModePhotoViewActivity extends AppCompatActivity {

    private ViewPager pager;
    private SamplePagerAdapter adapter;
    private View layBar, bottomBar;
    /**
     * Set by the delete confirmation and consumed in onPageScrollStateChanged, together with
     * deletePos, once the pager comes to rest.
     */
    private boolean needReload = false;
    private int deletePos = 0;
    private TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.night_mode_activity_photo_view);

        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);
        //for back button with picture of back arrow
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send order to show an ad
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                onBackPressed();
            }
        });

        pager = findViewById(R.id.viewPager);
        //scroll gallery
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitleText(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {
                // For example, deleting index 2 of 5 slides to 3. Once idle, index 2 is removed,
                // the old index 3 becomes 2, and setCurrentItem(2) keeps that file on screen
                // without animation.
                if (state == ViewPager.SCROLL_STATE_IDLE && needReload) {
                    needReload = false;
                    deleteFile(deletePos);

                    pager.setCurrentItem(deletePos, false);
                    updateTitleText(pager.getCurrentItem());
                }
            }
        });
        adapter = new SamplePagerAdapter();
        pager.setAdapter(adapter);

        int selectedIndex = 0;
        //get parameter from previous activity

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Without extras the pager opens at the first file.
            selectedIndex = getIntent().getIntExtra("pos", 0);
        }

        //for ©(long pressed)
        txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NightModePhotoViewActivity.this);
                builder.setTitle("©");
                // The message text is built at run time by hexToText.
                builder.setMessage(hexToText("546869732070726f64756374206f776e657220697320224c6f6f726a222e"));
                builder.setPositiveButton("OK", null);
                builder.show();

                return true;
            }
        });

        // Set once here so the title is correct before any page change is reported.
        updateTitleText(selectedIndex);

        pager.setCurrentItem(selectedIndex);
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send order to show an ad
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                share();
            }
        });


        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send order to show an ad
                LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                delete();
            }
        });
    }

    private void updateTitleText(int pos) {
        // Shows a 1-based index over the total, for example index 0 of 12 as "1/12". The total is
        // read fresh each time, so it drops after a deletion.
        txtTitle.setText(String.format(Locale.US, "%d/%d", pos + 1, NightModeFileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bars are shown on every resume, for example after share() hid them before opening
        // the chooser.
        showBars();
    }

    //share photo
    private void share() {

        hideBars();

        //get uri file to the share
        String path = NightModeFileManager.getInstance().getPath(pager.getCurrentItem());
        File f = new File(path);
        // The authority is the package name plus ".provider". The play handler builds the same
        // authority, so both must match the provider the app declares.
        Uri fileUri = FileProvider.getUriForFile(this, NVApplication.getContext().getPackageName() + ".provider", f);

        //send photo or video from here based upon file type
        if (path.endsWith("jpg") || path.endsWith("png")) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(i, "Share Image"));
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(shareIntent, "Share Video"));
        }
    }
    /**
     * Reads the string two characters at a time, parses each pair as a base-16 number and appends
     * it as one char. The loop stops before a trailing odd digit, and a pair that is not hex makes
     * parseInt throw NumberFormatException.
     */
    public String hexToText(String str) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < str.length() - 1; i += 2) {
            String output = str.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    //remove file
    private void delete() {

        final String path = NightModeFileManager.getInstance().getPath(pager.getCurrentItem());
        // With no path, no dialog is shown.
        if (path == null)
            return;

        final String fileTypeText = path.endsWith("jpg") || path.endsWith("png") ? "photo" : "video";

        new AlertDialog.Builder(this)
                .setTitle("Delete " + fileTypeText)
                .setMessage("Are you sure you want to delete this " + fileTypeText + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int current = pager.getCurrentItem();

                        /* delete if one file or detect appropriate position and open appropriate */
                        if (NightModeFileManager.getInstance().getFilesCount() == 1) {
                            deleteFile(current);
                            finish();
                        } else {
                            // Otherwise nothing is removed yet: the pager moves to a neighbour,
                            // and the deletion runs when the scroll state becomes idle.
                            needReload = true;
                            deletePos = current;

                            // The last page has no right-hand neighbour, so the pager moves left
                            // instead.
                            if (current == NightModeFileManager.getInstance().getFilesCount() - 1) {
                                pager.setCurrentItem(current - 1);
                            } else {
                                pager.setCurrentItem(current + 1);
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }

    //delete file
    private void deleteFile(int current) {
        String path = NightModeFileManager.getInstance().getPath(current);
        File f = new File(path);
        // The MediaStore entry is removed first because deleteFromGallery looks up the path by
        // this same index, and the index points at another file once the manager drops the entry.
        deleteFromGallery(current);
        f.delete();
        NightModeFileManager.getInstance().deleteFile(current);

        adapter.notifyDataSetChanged();
        // Setting the adapter again makes the pager rebuild every page against the shifted
        // indexes.
        pager.setAdapter(adapter);
    }

    //the logic for transit animation, etc
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // Read by the gallery's onActivityReenter to scroll to this index and map the return
        // transition.
        i.putExtra("newPosition", pager.getCurrentItem());
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    private void toggleViewVisible() {
        // The top bar's visibility decides the toggle, and the bottom bar always follows it.
        if (layBar.getVisibility() == View.VISIBLE)
            hideBars();
        else
            showBars();
    }

    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // Bars visible go with a white background, and hidden bars with a black one.
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return NightModeFileManager.getInstance().getFilesCount();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            String uri = NightModeFileManager.getInstance().getUriForPosition(position);

            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(uri, photoView);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //send order to show an ad
                        LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                        toggleViewVisible();
                    }
                });
                // The view must be added to the container here, as the pager does not add returned
                // pages itself.
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photoView;
            } else {
                FrameLayout fl = new FrameLayout(container.getContext());
                final ImageView iv = new ImageView(container.getContext());
                final ImageView playIcon = new ImageView(container.getContext());
                playIcon.setImageResource(R.drawable.night_mode_ic_play);
                //add image to frame layout
                fl.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                //display video thumbnail into iv
                ImageLoader.getInstance().displayImage(uri, iv);
                // The play icon keeps its own size and is centred over the full-size thumbnail.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                playIcon.setLayoutParams(layoutParams);
                fl.addView(playIcon);
                //set tag for receive filename to open(play) by default player
                playIcon.setTag(NightModeFileManager.getInstance().getPath(position));
                playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            //send order to show an ad
                            LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                            //get uri
                            File file = new File((String) v.getTag());
                            Uri contentUri = FileProvider.getUriForFile(NightModePhotoViewActivity.this, NVApplication.getContext().getPackageName() + ".provider", file);

                            //get intent
                            Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
                            //set data and type
                            intent.setDataAndType(contentUri, "video/*");
                            // Grants the chosen player read access to the content URI. Any
                            // failure, such as no app being able to handle the intent, ends in the
                            // toast below.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(NightModePhotoViewActivity.this, "Unable to play this video", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                //when the mouse down on the surface of the frameLayout will show/hide navBar at the top and bottom
                fl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //send order to show an ad
                        LocalBroadcastManager.getInstance(NVApplication.getContext()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
                        toggleViewVisible();
                    }
                });
                container.addView(fl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return fl;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged discard every page, so pages after a
            // deleted index do not keep showing old files.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
    private void deleteFromGallery(int current) {

        String path = NightModeFileManager.getInstance().getPath(current);
        if (path == null)
            return;

        File file = new File(path);
        // The table is chosen by extension: jpg and png go to Images, and everything else to
        // Video.
        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        if (path.endsWith("jpg") || path.endsWith("png"))
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String canonicalPath;
        try {
            // The canonical form resolves symlinks and relative segments. If it cannot be
            // computed, the absolute path is used for the first query.
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }

        // Deletes index rows whose DATA column equals the path exactly and returns how many were
        // removed.
        int code = getContentResolver().delete(contentUri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});

        //nothing matched the canonical path: retry with the absolute path
        if (code == 0) {
            String absPath = file.getAbsolutePath();
            // The second query is skipped when both forms are the same string, since it would
            // match nothing new.
            if (!absPath.equals(canonicalPath)) {
                getContentResolver().delete(contentUri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absPath});
            }
        }
    }
}
