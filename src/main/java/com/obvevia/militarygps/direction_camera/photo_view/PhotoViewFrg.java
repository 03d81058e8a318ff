/*
 * Runs a photo browser over the activity's fileManager. A ViewPager backed by SamplePagerAdapter
 * pages through the stored photos, top and bottom bars hold back, share and delete buttons, and
 * the title shows position/total. onResume subscribes once to the activity's TaskInfo LiveData so
 * that GalleryUpdated refreshes the adapter, then shows the bars and moves to
 * selectedPhotoPosition, or to the last photo when none was set. Deleting is a two-step handoff:
 * the confirm dialog scrolls the pager to a neighbour and records deletePos, and the scroll
 * listener removes the file once scrolling settles. Most methods record exceptions to Crashlytics
 * instead of throwing.
 */
package com.obvevia.militarygps.direction_camera.photo_view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.obvevia.militarygps.direction_camera.model.TaskInfo;

import java.io.File;
import java.util.Locale;

public class PhotoViewFrg extends Fragment implements View.OnClickListener {
    private View rootView;
    private DirectionCameraPrepareActivity context;

    private ImageView backBtn;
    private ImageView shareBtn;
    private ImageView deleteBtn;
    private TextView title;

    private RelativeLayout topLyt;
    private RelativeLayout bottomLyt;

    private ViewPager viewPager;
    private SamplePagerAdapter samplePagerAdapter;

    /**
     * needReload and deletePos carry a pending deletion from the confirm dialog to the scroll
     * listener. needReload is set only in delete() and cleared when that deletion runs.
     */
    private boolean needReload = false;
    private int deletePos = 0;
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * The value -1 means no photo was chosen, which makes showPicture jump to the last one.
     */
    private int selectedPhotoPosition = -1;
    /**
     * Only GalleryUpdated is acted on. notifyDataSetChanged makes the pager read the adapter's
     * count again, so added or removed files appear.
     */
    Observer taskInfoObserver = (Observer<TaskInfo>) taskInfo -> {
        try {
            switch (taskInfo.liveDataMsg) {
                case GalleryUpdated:
                {
                    if (samplePagerAdapter != null) {
                        samplePagerAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    };

    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (DirectionCameraPrepareActivity) context;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void onResume() {
        try {
            super.onResume();
            // The observer is subscribed only on the first resume, with the activity as lifecycle
            // owner, so later resumes add no duplicates.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
            // Every resume brings the bars back, so bars hidden for sharing return once the
            // chooser closes. It also moves the pager back to selectedPhotoPosition, or to the
            // last photo, each time.
            showBars();
            showPicture();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The hierarchy is inflated and wired once and then reused, so listeners and the
            // adapter are not rebuilt on later calls.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.direction_camera_fragment_photo_view, container, false);

                title = rootView.findViewById(R.id.photoViewTitle);

                topLyt = rootView.findViewById(R.id.photoViewTopLyt);
                bottomLyt = rootView.findViewById(R.id.photoViewBottomLyt);

                backBtn = rootView.findViewById(R.id.photoViewBackBtn);
                shareBtn = rootView.findViewById(R.id.photoViewShareBtn);
                deleteBtn = rootView.findViewById(R.id.photoViewDeleteBtn);

                backBtn.setOnClickListener(this);
                shareBtn.setOnClickListener(this);
                deleteBtn.setOnClickListener(this);

                // A long press on the title opens a dialog whose title and message text come from
                // cc. Returning true consumes the press so no click follows.
                title.setOnLongClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(cc("436f7079726967687473"));
                    builder.setMessage(cc("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250737963686f7322"));
                    builder.setPositiveButton("OK", null);
                    builder.show();
                    return true;
                });

                samplePagerAdapter = new SamplePagerAdapter(context);

                viewPager = rootView.findViewById(R.id.photoViewViewPager);
                viewPager.setAdapter(samplePagerAdapter);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        updateTitle(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // State 0 is ViewPager.SCROLL_STATE_IDLE, so the deletion waits until the
                        // scroll started by the dialog has settled on the neighbour page.
                        if (state == 0) {
                            if (needReload) {
                                needReload = false;
                                // Example, deleting index 1 of 5: the pager first scrolls to index
                                // 2. Then index 1 is removed, and the pager is set without
                                // animation to index 1, which now holds that same photo, titled
                                // 2/4. When the last page was deleted, deletePos lies past the new
                                // end and the pager clamps to the final item.
                                deleteFile(deletePos);
                                samplePagerAdapter.notifyDataSetChanged();
                                viewPager.setCurrentItem(deletePos, false);
                                updateTitle(viewPager.getCurrentItem());
                            }
                        }
                    }
                });

            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    /**
     * This only stores the index. It takes effect through showPicture at the next onResume, so it
     * has to be set before the fragment resumes.
     */
    public void setSelectedPhotoPosition(int position) {
        try {
            this.selectedPhotoPosition = position;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    private void showPicture() {
        try {
            // With no selection the last photo is shown: 7 files give index 6 and the title 7/7.
            // With no files, index -1 gives the title 0/0.
            if (selectedPhotoPosition < 0) {
                int lastIndex = context.fileManager.getFilesCount() - 1;
                updateTitle(lastIndex);
                viewPager.setCurrentItem(lastIndex);
            } else {
                updateTitle(selectedPhotoPosition);
                viewPager.setCurrentItem(selectedPhotoPosition);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    // Turns a string of hex byte pairs into characters
    public String cc(String hex) {
        StringBuilder stringBuilder = new StringBuilder();
        // Two characters are read at a time and parsed as a base-16 value. The length - 1 bound
        // skips a trailing odd character, and a non-hex pair throws NumberFormatException to the
        // caller, since cc has no catch.
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            stringBuilder.append((char) decimal);
        }
        return stringBuilder.toString();
    }

    private void deleteFile(int position) {
        try {
            String path = context.fileManager.getPath(position);
            // The path has to be looked up before the fileManager entry is dropped. The entry at
            // that index is removed whether or not File.delete succeeded.
            new File(path).delete();
            context.fileManager.deleteFile(position);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void showBars() {
        try {
            topLyt.setVisibility(View.VISIBLE);
            bottomLyt.setVisibility(View.VISIBLE);
            // Visible bars go with a white pager background and hidden bars with black.
            viewPager.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void hideBars() {
        try {
            topLyt.setVisibility(View.GONE);
            bottomLyt.setVisibility(View.GONE);
            viewPager.setBackgroundColor(Color.BLACK);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void updateTitle(int position) {
        try {
            // Locale.US keeps ASCII digits whatever the device locale. The position is zero-based,
            // so index 0 of 3 reads 1/3.
            title.setText(String.format(Locale.US, "%d/%d", position + 1, context.fileManager.getFilesCount()));

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void toggleViewVisibility() {
        try {
            // The top bar's visibility alone decides the direction, which holds because showBars
            // and hideBars always change both bars together.
            if (topLyt.getVisibility() == View.VISIBLE) {
                hideBars();
            } else {
                showBars();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            // Buttons are disabled while the click is handled and re-enabled 200 ms later from
            // finally, so fast repeat taps are ignored even if the action throws.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.photoViewBackBtn: {
                    context.onBackPressed();
                    break;
                }
                case R.id.photoViewShareBtn: {
                    share();
                    break;
                }
                case R.id.photoViewDeleteBtn: {
                    delete();
                    break;
                }
            }
            // Any click handled without an exception, including back, ends with a SHOW_AD
            // broadcast sent inside the app through LocalBroadcastManager.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    private void share() {
        try {
            // Bars are hidden before the chooser opens and restored here only on failure.
            // Otherwise onResume shows them again when the user returns.
            hideBars();

            String path = context.fileManager.getPath(viewPager.getCurrentItem());
            File file = new File(path);
            // The authority must match a FileProvider declared for the package with the suffix
            // .provider. If it does not, getUriForFile throws and the catch shows the toast.
            Uri uri = FileProvider.getUriForFile(context, NVApplication.getContext().getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Share Image"));

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
            Toast.makeText(context, "Sorry something went wrong", Toast.LENGTH_LONG).show();
            showBars();
        }
    }

    private void delete() {
        new AlertDialog.Builder(context)
                .setTitle("Delete " + "photo")
                .setMessage("Are you sure you want to delete this " + "photo" + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With one photo left, the file is deleted at once and the screen closes.
                        // Otherwise the pager scrolls to the next photo, or to the previous one
                        // when the current photo is last, and the scroll listener deletes
                        // deletePos once the pager is idle.
                        int currentItem = viewPager.getCurrentItem();
                        if (context.fileManager.getFilesCount() == 1) {
                            deleteFile(currentItem);
                            context.onBackPressed();
                        } else {
                            needReload = true;
                            deletePos = currentItem;
                            if (currentItem == context.fileManager.getFilesCount() - 1) {
                                viewPager.setCurrentItem(currentItem - 1);
                            } else {
                                viewPager.setCurrentItem(currentItem + 1);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

}
