/*
 * Shows the gallery's photos in a swipeable pager, with an "n/total" title, top and bottom bars,
 * and back, share and delete buttons. The host activity supplies the photo list through its
 * fileManager, and the adapter is refreshed whenever the activity's task LiveData posts
 * GalleryUpdated. Deleting a photo takes two steps: the pager first scrolls to a neighbouring
 * page, and only once scrolling settles does onPageScrollStateChanged remove the file, refresh the
 * adapter and broadcast GalleryUpdated. setSelectedPhotoPosition must be called before onResume,
 * because onResume opens the pager at that position. Most methods catch their own exceptions and
 * report them to the crash reporter instead of propagating them.
 */
package com.obvevia.militarygps.geo_camera_viewfinder.photo_view;

import android.content.Context;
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
import androidx.viewpager.widget.ViewPager;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.GeoCameraPrepareActivity;
import com.obvevia.militarygps.geo_camera_viewfinder.model.Enums;
import com.obvevia.militarygps.geo_camera_viewfinder.model.TaskInfo;

import java.io.File;
import java.util.Locale;

public class PhotoViewFrg extends Fragment implements View.OnClickListener
{
    /**
     * needReload and deletePos form a pending deletion: delete() sets them while scrolling away
     * from the doomed photo, and onPageScrollStateChanged consumes them once the pager is idle.
     */
    private boolean              needReload = false;
    private int                  deletePos  = 0;
    /**
     * Set in onAttach by a cast, so attaching to any other activity type throws inside the try, is
     * recorded, and leaves this null.
     */
    private GeoCameraPrepareActivity         context;
    private View                 rootView;
    private ViewPager            viewPager;
    private TextView             title;
    private RelativeLayout       topLyt, bottomLyt;
    private ImageView            backBtn, shareBtn, deleteBtn;
    private SamplePagerAdapter   samplePagerAdapter;

    /**
     * -1 means no photo was chosen, so showPicture opens the first one.
     */
    private int                            selectedPhotoPosition = -1;
    /**
     * Kept so onResume subscribes only on the first resume; later resumes would otherwise add
     * duplicate observers.
     */
    private LiveData<TaskInfo>             taskInfoChanged;

    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>()
    {
        @Override
        public void onChanged(TaskInfo taskInfo)
        {
            try
            {
                // Only GalleryUpdated is handled and other messages are ignored. A null taskInfo
                // or message throws here and is only recorded.
                switch (taskInfo.liveDataMsg)
                {
                    case GalleryUpdated:
                        if (samplePagerAdapter != null)
                        {
                            samplePagerAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    public PhotoViewFrg()
    {
    }

    @Override
    public void onAttach(Context context)
    {
        try
        {
            super.onAttach(context);
            this.context = (GeoCameraPrepareActivity) context;
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            if(taskInfoChanged == null)
            {
                // The activity is the lifecycle owner, so the subscription follows the activity's
                // lifetime rather than this fragment's view.
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
            // Bars are restored on every resume, undoing the hideBars() that share() performs
            // before opening the chooser.
            showBars();
            showPicture();
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // The inflated tree is cached, so when the view is recreated the same views come back
            // and the listeners are not attached twice.
            if (rootView == null)
            {
                rootView = inflater.inflate(R.layout.geocamera_fragment_photo_view, container, false);

                title = rootView.findViewById(R.id.photoViewTitle);
                topLyt = rootView.findViewById(R.id.photoViewTopLyt);
                bottomLyt = rootView.findViewById(R.id.photoViewBottomLyt);
                backBtn = rootView.findViewById(R.id.photoViewBackBtn);
                shareBtn = rootView.findViewById(R.id.photoViewShareBtn);
                deleteBtn = rootView.findViewById(R.id.photoViewDeleteBtn);

                backBtn.setOnClickListener(this);
                shareBtn.setOnClickListener(this);
                deleteBtn.setOnClickListener(this);

                // A long press on the title opens a dialog whose title and message are hex-encoded
                // and decoded by cc at runtime.
                title.setOnLongClickListener(view ->
                {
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
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                    {

                    }

                    @Override
                    public void onPageSelected(int position)
                    {
                        updateTitle(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state)
                    {
                        // Removal waits until the pager is idle so the deleted page is already off
                        // screen when the adapter drops it. Example: with 5 photos, deleting index
                        // 2 scrolls to 3. Once idle, file 2 is removed, 4 remain, and the pager
                        // jumps without animation to index 2, which now holds the former index 3,
                        // so the title reads "3/4".
                        if (state == ViewPager.SCROLL_STATE_IDLE && needReload)
                        {
                            needReload = false;
                            deleteFile(deletePos); //Delete the current item from the list
                            samplePagerAdapter.notifyDataSetChanged();
                            // When the deleted photo was last, deletePos equals the new count, and
                            // ViewPager clamps it to the final page.
                            viewPager.setCurrentItem(deletePos, false);
                            updateTitle(viewPager.getCurrentItem());
                            // Broadcasts the change so other observers, including this fragment's
                            // own, refresh their view of the gallery.
                            context.scheduleTask(Enums.LiveDataMsg.GalleryUpdated, null);
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

        return rootView;
    }

    /**
     * Only records the position; it takes effect the next time onResume calls showPicture.
     */
    public void setSelectedPhotoPosition(int position)
    {
        try
        {
            selectedPhotoPosition = position;
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void showPicture()
    {
        try
        {
            // Any negative value, including the default -1, means "no selection".
            if (selectedPhotoPosition < 0)
            {
                //Set the first picture
                updateTitle(0);
                viewPager.setCurrentItem(0);
            }
            else
            {
                updateTitle(selectedPhotoPosition);
                viewPager.setCurrentItem(selectedPhotoPosition);
            }
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Turns each pair of hex digits into one char with a code from 0 to 255; for example "41"
     * becomes 'A'. An odd trailing digit is ignored because the loop stops at length-1, and a
     * non-hex pair throws NumberFormatException to the caller.
     */
    public String cc(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length() - 1; i += 2)
        {
            String output = s.substring(i, i + 2);
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    /**
     * The path is looked up before the entry is removed from fileManager, so the disk file and the
     * list entry refer to the same position.
     */
    private void deleteFile(int position)
    {
        try
        {
            String path = context.fileManager.getPath(position);
            File file = new File(path);
            file.delete();
            context.fileManager.deleteFile(position);
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    /**
     * White background with bars for normal viewing; hideBars switches to a black, bar-free
     * full-screen look.
     */
    private void showBars()
    {
        try
        {
            topLyt.setVisibility(View.VISIBLE);
            bottomLyt.setVisibility(View.VISIBLE);
            viewPager.setBackgroundColor(Color.WHITE);
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void hideBars()
    {
        try
        {
            topLyt.setVisibility(View.GONE);
            bottomLyt.setVisibility(View.GONE);
            viewPager.setBackgroundColor(Color.BLACK);
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    private void updateTitle(int position)
    {
        try
        {
            // Set the top title according to the current shown item position
            title.setText(String.format(Locale.US, "%d/%d", position + 1, context.fileManager.getFilesCount()));
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public void toggleViewVisibility()
    {
        try
        {
            //hide everything
            if (topLyt.getVisibility() == View.VISIBLE)
            {
                hideBars();
            }
            else //show everything
            {
                showBars();
            }
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View view)
    {
        try
        {
            // Disabling the button and re-enabling it 200 ms later in finally ignores rapid double
            // taps. The no-argument Handler posts to the calling thread's looper, which for a
            // click is the main thread.
            view.setEnabled(false);
            switch (view.getId())
            {
                case R.id.photoViewBackBtn:
                    context.onBackPressed();
                    break;
                case R.id.photoViewShareBtn:
                    share();
                    break;
                case R.id.photoViewDeleteBtn:
                    delete();
                    break;
            }
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        finally
        {
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    private void share()
    {
        try
        {
            hideBars();
            // Shares the page currently shown. The authority must match a FileProvider declared as
            // the package name plus ".provider", otherwise getUriForFile throws and the catch
            // restores the bars.
            final String path = context.fileManager.getPath(viewPager.getCurrentItem());
            final File file = new File(path);
            Uri imgUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
        catch (Exception e)
        {
            NVApplication.firebaseCrashlytics.recordException(e);
            Toast.makeText(context, "Sorry something went wrong", Toast.LENGTH_LONG).show();
            showBars();
        }
    }

    /**
     * Unlike the other actions this is not wrapped in try/catch; the real removal happens either
     * in the dialog callback or later in onPageScrollStateChanged.
     */
    private void delete()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle("Delete photo");
        builder.setMessage("Are you sure you want to delete this photo?");
        builder.setPositiveButton(android.R.string.yes, (dialog, which) ->
        {
            int position = viewPager.getCurrentItem();
            // With only one photo there is no neighbour to scroll to, so it is deleted at once and
            // the screen closes.
            if (context.fileManager.getFilesCount() == 1) {
                deleteFile(position);
                context.onBackPressed();
            } else {
                needReload = true;
                deletePos = position;
                // The last page scrolls back and any other page scrolls forward, so a neighbour is
                // always visible before removal.
                if (position == context.fileManager.getFilesCount() - 1) {
                    viewPager.setCurrentItem(position - 1);
                } else {
                    viewPager.setCurrentItem(position + 1);
                }
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }
}
