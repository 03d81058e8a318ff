/*
 * Runs the direction camera screen and wires the camera, sensors, location and map into one view
 * tree. That tree is built once and kept for the fragment's whole life. onResume creates the
 * location provider, compass and camera loader only once. On every resume it attaches a new
 * preview view, opens the camera, reapplies zoom, and starts the sensors and the clock; onPause
 * stops these in turn. Each location update becomes seven coordinate strings sent through the host
 * activity, and also updates the stamp text and the map. A capture first saves the filtered
 * preview, then overwrites it with a stamped copy of the capture layout.
 */
package com.obvevia.militarygps.direction_camera.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.obvevia.militarygps.NVApplication;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.direction_camera.DirectionCameraCompassMagnetic;
import com.obvevia.militarygps.direction_camera.DirectionCameraLocationProvider;
import com.obvevia.militarygps.direction_camera.DirectionCameraPrepareActivity;
import com.obvevia.militarygps.direction_camera.model.Enums;
import com.obvevia.militarygps.direction_camera.utils.CameraLoader;
import com.obvevia.militarygps.direction_camera.widgets.RollerView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * The camera screen: preview, heading, bubble leveler, a small map with the looking direction,
 * the seven coordinate pages, zoom roller, capture, share and SMS of the shown coordinate.
 */
public class MainFrg extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    /**
     * Kept across onDestroyView, so onCreateView hands back this same tree and every view field
     * below stays valid.
     */
    private View rootView;
    /**
     * Set in onAttach, and the cast means the host must be DirectionCameraPrepareActivity, whose
     * methods, fileManager, scheduleTask and commitFragment are used throughout.
     */
    private DirectionCameraPrepareActivity context;
    /**
     * Null until onMapReady delivers the map; each use in this class checks for that first.
     */
    public GoogleMap googleMap;
    private MapView mapView;
    private GPUImageView mGPUImageView;

    private RelativeLayout cameraLyt;
    private RelativeLayout captureLyt;
    private ImageView cameraShotImg;
    private TextView dateTxt;
    private TextView timeTxt;
    private TextView compassValue;
    private TextView coordinateTxt;
    private FrameLayout levelerLyt;
    private ImageView levelerImg;
    private View levelerInfoLyt;
    private TextView levelerTxt;
    private ImageView mapCompassImg;
    public View blueLookingEye;
    private ImageView rotateMapImg;
    private ViewPager coordinateViewPager;
    private RollerView rollerView;
    private TextView zoomTxt;
    private ImageView galleryImg;

    private DirectionCameraCompassMagnetic compassMagnetic;
    private DirectionCameraLocationProvider locationProvider;
    private CameraLoader cameraLoader;

    /**
     * Zoom level applied each time the map is recentred on a location.
     */
    public float mapViewCurrentZoom = 16f;
    /**
     * The last location received, or null before the first; while it is null, share, SMS, the
     * stamp text and map recentring do nothing.
     */
    public Location savedLocation;
    /**
     * When true, updateLocation leaves the map camera alone and map scrolling is switched off.
     */
    public boolean canRotateMap = false;
    /**
     * Hardware zoom step of the open camera, moved by the roller; 0 is no zoom.
     */
    private float currentZoom = 0;
    /**
     * X of the previous roller touch event, so each move zooms by the distance since the last
     * event rather than since the press.
     */
    private float startX;

    private Picasso picasso = Picasso.get();

    @Override
    public void onAttach(@NonNull Context context_) {
        try {
            super.onAttach(context_);
            context = (DirectionCameraPrepareActivity) context_;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// Life Cycle //////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        try {
            super.onResume();
            // MapView needs each fragment lifecycle call forwarded to it.
            mapView.onResume();
            // The provider, compass and loader are made once and kept; onPause only stops them.
            if (locationProvider == null) {
                locationProvider = new DirectionCameraLocationProvider(context);
                locationProvider.setListener(this::updateLocation);
            }

            if (compassMagnetic == null) {
                compassMagnetic = new DirectionCameraCompassMagnetic(context);
                compassMagnetic.setAzimuthTextView(compassValue);
                compassMagnetic.setArrowImageView(mapCompassImg);
                setLeveler();
            }

            if (cameraLoader == null) {
                cameraLoader = new CameraLoader(context);
                // The state restored here is what onPause saved with saveState.
                cameraLoader.restoreState(context);
            }

            // onPause removes the GPUImageView, so each resume hands a new one to the loader
            // before the camera opens.
            initGpuImageView();
            cameraLoader.openCamera();
            // With a zero change, this only reapplies the kept zoom step to the camera just opened
            // and refreshes the zoom label.
            zoomCamera(0);
            // Refreshes the gallery thumbnail from the file manager's latest photo.
            displayImage();
            locationProvider.start();
            compassMagnetic.start();
            // Starts the once-a-second clock; onPause removes it so it does not run while the
            // screen is hidden.
            currentTimeHandler.post(currentTimeRunnable);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            mapView.onPause();
            currentTimeHandler.removeCallbacks(currentTimeRunnable);
            locationProvider.stop();
            compassMagnetic.stop();
            // State is saved while the camera is still open, and only then released.
            cameraLoader.saveState(context);
            cameraLoader.releaseCamera();
            if (mGPUImageView != null) {
                mGPUImageView.onPause();
                // Removed so the next onResume can insert a fresh preview view at index 0 without
                // stacking previews.
                cameraLyt.removeView(mGPUImageView);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            // The views are reused across view recreation, so MapView.onCreate and getMapAsync are
            // skipped once a map has been delivered.
            if (googleMap == null) {
                mapView.onCreate(savedInstanceState);
                mapView.getMapAsync(this);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The MapView is torn down with the fragment rather than in onDestroyView, because the
            // view tree outlives the fragment's view.
            mapView.onDestroy();
            super.onDestroy();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            // The pages keep their views for the next visit, so those views must leave the pager
            // that this fragment keeps too.
            coordinateViewPager.removeAllViews();
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated once; coming back from the gallery reuses the same views and pages.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.direction_camera_fragment_main, container, false);

                cameraLyt = rootView.findViewById(R.id.mainCameraLyt);
                captureLyt = rootView.findViewById(R.id.mainCaptureLyt);
                cameraShotImg = rootView.findViewById(R.id.mainCameraShotImg);
                dateTxt = rootView.findViewById(R.id.mainDateTxt);
                timeTxt = rootView.findViewById(R.id.mainTimeTxt);
                compassValue = rootView.findViewById(R.id.mainCompassValue);
                coordinateTxt = rootView.findViewById(R.id.mainCoordinateTxt);
                levelerLyt = rootView.findViewById(R.id.mainLevelerLyt);
                levelerImg = rootView.findViewById(R.id.mainLevelerImg);
                levelerInfoLyt = rootView.findViewById(R.id.mainLevelerInfoLyt);
                levelerTxt = rootView.findViewById(R.id.mainLevelerTxt);
                mapView = rootView.findViewById(R.id.mainMapView);
                mapCompassImg = rootView.findViewById(R.id.mainMapCompassImg);
                blueLookingEye = rootView.findViewById(R.id.mainBlueLookingEye);
                rotateMapImg = rootView.findViewById(R.id.mainRotateMapImg);
                coordinateViewPager = rootView.findViewById(R.id.mainCoordinateViewPager);
                rollerView = rootView.findViewById(R.id.mainRollerView);
                zoomTxt = rootView.findViewById(R.id.mainZoomTxt);
                galleryImg = rootView.findViewById(R.id.mainGalleryImg);

                rootView.findViewById(R.id.mainZeroImg).setOnClickListener(this);
                rootView.findViewById(R.id.mainShareImg).setOnClickListener(this);
                rootView.findViewById(R.id.mainSmsImg).setOnClickListener(this);
                rootView.findViewById(R.id.mainCaptureImg).setOnClickListener(this);
                rotateMapImg.setOnClickListener(this);
                galleryImg.setOnClickListener(this);

                // All seven pages stay alive, so each one holds the latest fix.
                coordinateViewPager.setOffscreenPageLimit(6);
                // A child fragment manager is used because the pages are fragments nested inside
                // this one.
                coordinateViewPager.setAdapter(new CoordinateAdapter(getChildFragmentManager()));
                coordinateViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Switches the stamp text to the format of the page now on screen.
                        updateCoordinateTxt();
                    }
                });

                // A sideways drag on the roller zooms the camera by one step per 10 px. The roller
                // turns only while the zoom moves, so it stops at either end.
                rollerView.setOnTouchListener((v, event) -> {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            startX = event.getX();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            float dx = event.getX() - startX;
                            startX = event.getX();
                            // A move under 1 px is reported as not handled, and since startX has
                            // already moved, the next move is measured from here.
                            if (Math.abs(dx) < 1) return false;
                            // Example: dx 25 adds 2.5 zoom steps, and the roller turns by 25 px
                            // only if the whole-number step changed; otherwise it is set to 0 and
                            // stays still.
                            rollerView.setStep(zoomCamera(dx) ? dx : 0);
                            rollerView.invalidate();
                        }
                    } catch (Exception e) {
                        NVApplication.firebaseCrashlytics.recordException(e);
                    }
                    // Returning true for ACTION_DOWN keeps the following move events of this
                    // gesture coming to this listener.
                    return true;
                });
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// Camera //////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    private void initGpuImageView() {
        try {
            mGPUImageView = new GPUImageView(context);
            // Index 0 keeps the preview beneath the captured shot.
            cameraLyt.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            cameraLoader.setGpuImageView(mGPUImageView);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Moves the hardware zoom by dx / 10 steps within 0..max zoom, applies it and shows its ratio.
     * Returns whether the zoom step changed.
     */
    private boolean zoomCamera(float dx) {
        try {
            Camera camera = cameraLoader.getCamera();
            // With no open camera or no zoom support, nothing changes and false keeps the roller
            // still.
            if (camera == null) return false;
            Camera.Parameters params = camera.getParameters();
            if (!params.isZoomSupported()) return false;
            // Example: currentZoom 3.4, dx 15 and max 30 give 4.9; clamping to 0..max makes a drag
            // past either end stay there.
            float zoom = Math.max(0, Math.min(params.getMaxZoom(), currentZoom + dx / 10));
            // Compares whole steps: 3.4 to 4.9 counts as a change (3 to 4), while 3.4 to 3.9 does
            // not, though the fraction is still kept.
            boolean changed = (int) zoom != (int) currentZoom;
            currentZoom = zoom;
            // The camera takes whole steps only, and the fraction carries over in currentZoom for
            // the next drag.
            params.setZoom((int) zoom);
            camera.setParameters(params);
            // Zoom ratios are in hundredths: 250 reads "2.5x".
            zoomTxt.setText(String.format(Locale.US, "%.1fx", params.getZoomRatios().get((int) zoom) / 100f));
            return changed;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return false;
    }

    /**
     * Asks for storage once and returns false, so the tap that asked captures nothing.
     */
    private boolean checkPermissionsForCapture() {
        boolean canCapture = true;
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The permission result is delivered to the host activity, and the user must tap
                // capture again once it is granted.
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, context.CAMERA_REQUEST_CODE);
                canCapture = false;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return canCapture;
    }

    private void capturePhoto() {
        try {
            // Capture also needs an open camera; without one the tap does nothing.
            if (checkPermissionsForCapture() && cameraLoader.getCamera() != null) {
                String directoryName = getString(R.string.direction_camera_folder_name);
                // The current time in milliseconds names the shot, and makeSnap later rewrites
                // this same file.
                String fileName = System.currentTimeMillis() + ".jpg";
                // The filtered preview frame is saved first into the named folder, and the lambda
                // receives its bitmap to stamp.
                mGPUImageView.saveToPictures(directoryName, fileName, 0, bitmap -> makeSnap(directoryName, fileName, bitmap));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Lays the shot under the date, heading and coordinate texts and writes that picture over the
     * saved shot, then adds it to the gallery.
     */
    private void makeSnap(String directoryName, String fileName, Bitmap shot) {
        try {
            // The shot is visible only long enough to render captureLyt with it, then hidden again
            // so the live preview shows through.
            cameraShotImg.setImageBitmap(shot);
            cameraShotImg.setVisibility(View.VISIBLE);
            Bitmap stamped = context.methods.loadBitmapFromView(captureLyt);
            cameraShotImg.setVisibility(View.INVISIBLE);

            // Same folder and file name as the saveToPictures call, under the public Pictures
            // directory, so the stamped JPEG replaces the plain one.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), directoryName + "/" + fileName);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // JPEG quality is 100, and try-with-resources closes the stream even if compress
                // throws.
                stamped.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            }
            // Registered with the file manager before the thumbnail is refreshed, so displayImage
            // can pick up this photo, and then the gallery is told to update.
            context.fileManager.addPhoto(file);
            displayImage();
            context.scheduleTask(Enums.LiveDataMsg.GalleryUpdated, null);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The gallery button shows the last photo, and is hidden while there is none.
     */
    private void displayImage() {
        try {
            String lastUri = context.fileManager.getLastPhotoUri();
            if (lastUri != null) {
                galleryImg.setVisibility(View.VISIBLE);
                // Picasso loads the image in the background and sets it on the button when it is
                // ready.
                picasso.load(lastUri).into(galleryImg);
            } else {
                galleryImg.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// Compass & Leveler ///////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * The bubble rests centred in the square leveler, so its rest position is known only once the
     * square is laid out.
     */
    private void setLeveler() {
        try {
            levelerLyt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes before the square has a width are skipped, and the listener
                    // stays attached until one has.
                    if (levelerLyt.getWidth() == 0) return;
                    // Removed before handing over, so later layouts never report a moved bubble's
                    // position as its rest position.
                    levelerLyt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The square's width and the bubble's current left and top, its centred rest
                    // offsets, are handed to the compass.
                    compassMagnetic.setLeveler(levelerImg, levelerInfoLyt, levelerTxt, levelerLyt.getWidth(), levelerImg.getLeft(), levelerImg.getTop());
                }
            });
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// Location & Map //////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    private void updateLocation(Location location) {
        try {
            // Stored first so that updateCoordinateTxt and the map below both use this location.
            savedLocation = location;
            // The seven pages take their entries in CoordinateAdapter's page order.
            ArrayList<String> coordinates = new ArrayList<>();
            // Index i is the coordinate format, so page i shows getCurrentCoordinate(i, location).
            for (int i = 0; i < 7; i++) {
                coordinates.add(context.methods.getCurrentCoordinate(i, location));
            }
            // Posted as one list through the host activity's scheduleTask.
            context.scheduleTask(Enums.LiveDataMsg.UpdateCoordinates, coordinates);
            updateCoordinateTxt();
            // The looking eye marks the map's centre, so the map follows each fix.
            if (googleMap != null && !canRotateMap) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), mapViewCurrentZoom));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The photo's stamp shows the coordinate of the page on screen.
     */
    private void updateCoordinateTxt() {
        try {
            if (savedLocation != null) {
                coordinateTxt.setText(context.methods.getCurrentCoordinate(coordinateViewPager.getCurrentItem(), savedLocation));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.googleMap = googleMap;
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            // A location that arrived before the map is applied now; later ones move the map in
            // updateLocation.
            if (savedLocation != null) {
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()), mapViewCurrentZoom));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * While the map turns with the heading it cannot be scrolled. Turning it off points the map
     * north again.
     */
    private void setMapRotation() {
        try {
            // The toggle flips even before the map loads, so the button's selected state always
            // matches canRotateMap.
            canRotateMap = !canRotateMap;
            rotateMapImg.setSelected(canRotateMap);
            if (googleMap == null) return;
            googleMap.getUiSettings().setScrollGesturesEnabled(!canRotateMap);
            // Example: switching off while the map faces 40 degrees moves it to the last location
            // at bearing 0 and the kept zoom.
            if (!canRotateMap && savedLocation != null) {
                CameraPosition camera = new CameraPosition.Builder()
                        .target(new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude()))
                        .bearing(0)
                        .zoom(mapViewCurrentZoom)
                        .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// Clicks //////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(final View view) {
        try {
            // Disabled for 200 ms to drop repeated taps.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.mainZeroImg:
                    compassMagnetic.setZeroForAccelerometer();
                    break;
                case R.id.mainShareImg:
                    if (savedLocation != null) {
                        // Share and SMS send the coordinate in the format of the page now on
                        // screen, and only once a location is known.
                        context.scheduleTask(Enums.LiveDataMsg.Share, context.methods.getCurrentCoordinate(coordinateViewPager.getCurrentItem(), savedLocation));
                    }
                    break;
                case R.id.mainSmsImg:
                    if (savedLocation != null) {
                        context.scheduleTask(Enums.LiveDataMsg.SMS, context.methods.getCurrentCoordinate(coordinateViewPager.getCurrentItem(), savedLocation));
                    }
                    break;
                case R.id.mainRotateMapImg:
                    setMapRotation();
                    break;
                case R.id.mainGalleryImg:
                    context.commitFragment("gallery_frg");
                    break;
                case R.id.mainCaptureImg:
                    capturePhoto();
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        } finally {
            // Posted in finally, so the button is enabled again even if its action threw.
            new Handler().postDelayed(() -> view.setEnabled(true), 200);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// Clock ///////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////
    private Handler currentTimeHandler = new Handler();
    /**
     * Reposts itself every second, and an exception ends the loop until the next onResume posts it
     * again.
     */
    private Runnable currentTimeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                dateTxt.setText(context.methods.getWeekDay() + " " + context.methods.getDayInfo());
                timeTxt.setText(context.methods.getTimeInfo());
                currentTimeHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
    };
}
