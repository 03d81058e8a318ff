/*
 * Hosts the direction camera screens: it asks for location and camera permissions, then swaps the
 * main, gallery and photo view fragments in one container that keeps a back stack. onCreate sets
 * up edge-to-edge window styling. initUtilities then creates the task scheduler, the Methods
 * helper and the FileManager photo list before any fragment is committed. Tasks given to
 * scheduleTask go to the scheduler, and this activity observes the scheduler's LiveData to open an
 * SMS composer or a share chooser for a text. On the last screen, a second back press within two
 * seconds is needed to close it.
 */
package com.obvevia.militarygps.direction_camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.direction_camera.common.FileManager;
import com.obvevia.militarygps.direction_camera.common.Methods;
import com.obvevia.militarygps.direction_camera.gallery.GalleryFrg;
import com.obvevia.militarygps.direction_camera.main.MainFrg;
import com.obvevia.militarygps.direction_camera.model.Enums;
import com.obvevia.militarygps.direction_camera.model.TaskInfo;
import com.obvevia.militarygps.direction_camera.observer.TaskScheduler;
import com.obvevia.militarygps.direction_camera.photo_view.PhotoViewFrg;

public class DirectionCameraPrepareActivity extends AppCompatActivity {
    public int CAMERA_REQUEST_CODE = 100;
    public MainFrg mainFrg;
    public FileManager fileManager;
    public Methods methods;
    public PhotoViewFrg photoViewFrg;

    private GalleryFrg galleryFrg;
    /**
     * Photo position handed to the photo view fragment; it stays at -1 until commitFragment with a
     * position is called, and later calls without a position keep the last value.
     */
    private int selectedPhotoPosition = -1;


    private TaskScheduler taskScheduler;
    private LiveData<TaskInfo> taskInfoChanged;



    public void scheduleTask(Enums.LiveDataMsg liveDataMsg, Object data) {
        try {
            // Before initUtilities has created the scheduler, the task is silently dropped.
            if (taskScheduler != null) {
                taskScheduler.scheduleTask(new TaskInfo(liveDataMsg, data));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    public LiveData<TaskInfo> getTaskInfoForObserve() {

        // Returns null when no scheduler exists yet, so callers must check before observing.
        if (taskScheduler != null) return taskScheduler.getAppTask();
        else return null;
    }

    /**
     * Handles each TaskInfo from the scheduler's LiveData, which initUtilities registers with this
     * activity as lifecycle owner. A message whose data is not a String does nothing, and a null
     * message makes the enum switch throw, which the catch records.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case SMS:
                        if (taskInfo.data instanceof String) {
                            String mgrsCoord = (String) taskInfo.data;
                            // The "smsto:" URI has no recipient, so the SMS app opens with only
                            // the body filled in from the coordinate text.
                            Uri uri = Uri.parse("smsto:");
                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            it.putExtra("sms_body", mgrsCoord);
                            startActivity(it);
                        }
                        break;
                    case Share:
                        if (taskInfo.data instanceof String) {
                            String mgrsCoord = (String) taskInfo.data;
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, mgrsCoord);
                            // A chooser is always shown instead of a default app, titled "Share
                            // via".
                            startActivity(Intent.createChooser(intent, "Share via"));

                        }
                }
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };

    //region ******* Life Cycle Events *******


    public void onPhotoSelected(View view) {
        try {
            // The cast unboxes the view's tag, so the view must carry an Integer tag. A missing
            // tag, or a gallery fragment that has not been created, throws into the catch.
            int index = (int) view.getTag();
            galleryFrg.photoSelected(index);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.direction_camera_activity_prepare);
            // On KitKat only, the status bar is made translucent through a window flag, because
            // setStatusBarColor does not exist before Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window w = getWindow();
                // These flags let the layout draw behind the status bar, so the content fills the
                // screen under a translucent or transparent bar.
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop the translucent flag is cleared again, because a transparent
                // status bar color only takes effect without it.
                setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
            }

            // Runs before any fragment is committed, so methods and fileManager are set by the
            // time a fragment is shown.
            initUtilities();
            // After a recreation the fragment manager has brought the fragments back: the fields
            // point at them again and no second main fragment is committed.
            FragmentManager fragmentManager = getSupportFragmentManager();
            mainFrg = (MainFrg) fragmentManager.findFragmentByTag("main_frg");
            galleryFrg = (GalleryFrg) fragmentManager.findFragmentByTag("gallery_frg");
            photoViewFrg = (PhotoViewFrg) fragmentManager.findFragmentByTag("photo_view_frg");
            // Only a fresh start, with no restored main fragment, goes through the permission
            // check, which either commits the main fragment or asks for permissions.
            if (mainFrg == null) {
                checkLocationPermissions();
            }



        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Sets or clears the given bits in the window's layout flags, then writes the attributes back,
     * because changing the copy alone does not update the window.
     */
    private void setWindowFlag(Activity activity, final int bits, boolean on) {
        try {
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    private void initUtilities() {

        try {
            // Each helper is created only when its field is null, so a repeated call adds no
            // second scheduler, observer or photo list.
            if (taskScheduler == null) {
                taskScheduler = new TaskScheduler(this);
                // Registering the scheduler as a lifecycle observer lets it follow this activity's
                // start, stop and destroy events.
                getLifecycle().addObserver(taskScheduler);
            }

            if (taskInfoChanged == null) {
                taskInfoChanged = taskScheduler.getAppTask();
                // With the activity as owner, LiveData delivers only while the activity is started
                // and removes the observer on destroy.
                taskInfoChanged.observe(this, taskInfoObserver);
            }


            if (methods == null) {
                methods = new Methods(this);
            }

            if (fileManager == null) {
                fileManager = new FileManager(this);
                fileManager.initPhotosPaths();
            }


        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    //endregion

    //region ******* Permissions *******
    private void checkLocationPermissions() {
        try {
            // Asks again if either location permission is not granted or the camera is denied. The
            // request code 101 is the one onRequestPermissionsResult handles.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                                , Manifest.permission.ACCESS_COARSE_LOCATION
                                , Manifest.permission.CAMERA}, 101);

            } else {
                commitFragment("main_frg");
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case 101: {
                    // grantResults follows the order of the requested array: fine location, coarse
                    // location, camera. If any of them is refused, finishAffinity closes this
                    // activity and those below it in the task. An empty array, as for a cancelled
                    // request, does nothing.
                    if (grantResults.length > 0
                            && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED)) {
                        finishAffinity();
                    } else if (grantResults.length > 0) {
                        commitFragment("main_frg");
                    }
                    return;
                }
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }
    //endregion

    //region ******* Fragments Handling & OnBackPressed *******
    public void commitFragment(String fragType, int adapterPosition) {
        try {
            // Stores the position before delegating, because the photo_view_frg case reads it. For
            // example, ("photo_view_frg", 3) shows the photo view at position 3.
            selectedPhotoPosition = adapterPosition;
            commitFragment(fragType);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }

    public void commitFragment(String fragType) {
        try {
            // Each type reuses its existing instance, or creates one on first use. An unknown type
            // commits nothing.
            switch (fragType) {
                case "main_frg":
                    if (mainFrg == null) {
                        mainFrg = new MainFrg();
                    }
                    commitFragment(mainFrg, "main_frg");
                    break;
                case "gallery_frg":
                    if (galleryFrg == null) {
                        galleryFrg = new GalleryFrg();
                    }
                    commitFragment(galleryFrg, "gallery_frg");
                    break;
                case "photo_view_frg":
                    if (photoViewFrg == null) {
                        photoViewFrg = new PhotoViewFrg();
                    }

                    photoViewFrg.setSelectedPhotoPosition(selectedPhotoPosition);
                    commitFragment(photoViewFrg, "photo_view_frg");

                    break;

            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }


    private void commitFragment(Fragment fragment, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            // The tag passed here is the one onCreate uses with findFragmentByTag to find the
            // fragments again after recreation.
            fragmentTransaction.replace(R.id.mainFragmentContainer, fragment, tag);
            // The back stack entry is named by the fragment's toString, which onBackPressed
            // parses. Allowing state loss lets this run after state is saved, for example from the
            // permission callback, without an exception, although such a transaction can be lost
            // on restore.
            fragmentTransaction.addToBackStack(fragment.toString()).commitAllowingStateLoss();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Double-press exit state: the first back press on the last screen sets the flag, and the
     * runnable clears it.
     */
    private boolean isBackClicked = false;
    private Handler handler = new Handler();
    private Runnable runnable = () -> {
        isBackClicked = false;
    };

    @Override
    public void onBackPressed() {
        try {
            int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
            // One or zero back stack entries means the last screen is showing. A press sets the
            // flag, and a second press within 2000 ms finishes, for example at 1.5 s; after the
            // runnable has cleared the flag, the next press only shows the toast again.
            if (backStackEntryCount <= 1) {
                if (!isBackClicked) {
                    isBackClicked = true;
                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    handler.postDelayed(runnable, 2000);  // preparing for possible second back
                } else finish();               // was previous back click, finish
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                String fragName = fragmentManager.getBackStackEntryAt(backStackEntryCount - 2).getName();
                // Fragment toString begins with the class name followed by "{", so cutting at "{"
                // leaves the class name of the entry below the top.
                fragName = fragName.substring(0, fragName.indexOf("{"));
                // Pops the top transaction, so the replaced fragment comes back with the pop
                // animations.
                super.onBackPressed();
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }

    }
    //endregion
}
