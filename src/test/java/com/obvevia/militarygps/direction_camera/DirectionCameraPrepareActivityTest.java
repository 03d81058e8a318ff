/*
 * Drives DirectionCameraPrepareActivity under Robolectric with native graphics. Each test grants a
 * chosen set of permissions and builds and resumes the activity through open. It then feeds the
 * activity GPS fixes, sensor events, fake preview frames and clicks, and checks the shown
 * fragment, texts, map camera, saved files and started intents. Helpers reach the main fragment's
 * camera by reflection and push data through Robolectric shadows. Every test ends or pauses with
 * noExceptions, which compares the Crashlytics count against the baseline taken in setUp.
 */
package com.obvevia.militarygps.direction_camera;

import static com.obvevia.militarygps.Screens.find;
import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;
import com.obvevia.militarygps.direction_camera.gallery.GalleryFrg;
import com.obvevia.militarygps.direction_camera.main.MainFrg;
import com.obvevia.militarygps.direction_camera.photo_view.PhotoViewFrg;
import com.obvevia.militarygps.direction_camera.utils.CameraLoader;
import com.obvevia.militarygps.direction_camera.widgets.RollerView;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectionCameraPrepareActivityTest {

    /**
     * A latitude and longitude in degrees used as the first fix in several tests; the expected
     * coordinate strings below are the screen's renderings of this point.
     */
    private static final double LAT = 38.959390, LNG = -95.265483;

    private Application app;
    private ActivityController<DirectionCameraPrepareActivity> controller;
    private DirectionCameraPrepareActivity activity;
    /**
     * Number of exceptions Crashlytics had recorded before the test; noExceptions fails if any
     * more have been recorded since.
     */
    private int recorded;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers a single back-facing camera with id 0 and a 90° sensor orientation, so the
        // activity's camera loader has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Robolectric starts no content provider of the manifest by itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // As on a phone, the public Pictures folder lies in the external storage (the FileProvider's root).
        Screens.phonePictures();
        // Taken after the setup above, so only exceptions raised by the test itself change the
        // count.
        recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions().size();
    }

    /**
     * Grants exactly the given permissions, then creates, starts and resumes the activity and
     * idles 300 ms. With no arguments nothing is granted, which the permission test relies on.
     */
    private void open(String... granted) {
        shadowOf(app).grantPermissions(granted);
        controller = Robolectric.buildActivity(DirectionCameraPrepareActivity.class).setup();
        activity = controller.get();
        idle(300);
    }

    private void openGranted() {
        open(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private View main() {
        return activity.mainFrg.getView();
    }

    /**
     * The fragment currently in the main container, or null when none has been added yet, as
     * before permissions are answered.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
    }

    /**
     * Reaches the camera opened by the main fragment through its private cameraLoader field.
     */
    private Camera camera() {
        return ((CameraLoader) ReflectionHelpers.getField(activity.mainFrg, "cameraLoader")).getCamera();
    }

    /** One preview frame: the upper half bright, the lower half dark. */
    private void frame() {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // Sized as NV21: width×height luma bytes, then width×height/2 interleaved chroma bytes.
        // For a 4×2 preview that is 12 bytes: bytes 0–3 get 200, bytes 4–7 get 40 and bytes 8–11
        // get 128, the neutral chroma value, so the frame has no colour.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < size.width * size.height / 2 ? 200 : i < size.width * size.height ? 40 : 128);
        }
        // Hands the buffer to the preview callback the activity registered, then idles 100 ms so
        // the result can be drawn.
        shadowOf(camera()).invokePreviewCallback(nv21);
        idle(100);
    }

    private void screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view, so this must run after layout; createBitmap throws on
        // a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots on first use; the relative path resolves against the test's
        // working directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The screen drawn as a display would, every 16 ms for millis (scrolls advance when drawn). */
    private void drawFrames(long millis) {
        View root = activity.getWindow().getDecorView();
        // One off-screen canvas is reused for every frame because only the act of drawing matters,
        // not the pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // With millis = 1000 the loop draws 63 times, at t = 0, 16, …, 992, and idles 16 ms after
        // each draw.
        for (long t = 0; t < millis; t += 16) {
            root.draw(canvas);
            idle(16);
        }
    }

    /** Picasso decodes on threads of its own: waits (up to 3 s) until the view shows a picture. */
    private static void awaitPicture(ImageView view) throws InterruptedException {
        // Polls at most 60 times. Each poll sleeps 50 ms on the test thread and idles 10 ms. On
        // timeout it returns quietly and leaves the failure to the caller's own assertions, such
        // as a null drawable.
        for (int i = 0; i < 60 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle(10);
        }
    }

    private void noExceptions() {
        assertEquals(recorded, FirebaseCrashlytics.getInstance().getRecordedExceptions().size());
    }

    @Test
    public void grantedPermissionsOpenTheMainScreenWithTheCameraPreview() throws Exception {
        openGranted();
        // With all four permissions granted at start, the main fragment is already in the
        // container when open returns.
        assertTrue(shown() instanceof MainFrg);
        assertNotNull(camera());
        // A frame is pushed before the screenshot so the preview holds a picture.
        frame();
        screenshot("direction_camera_main");
        noExceptions();
    }

    @Test
    public void permissionAnswersCloseOrOpenTheMainScreen() {
        open();
        // With nothing granted, the activity asks for permissions under request code 101 and adds
        // no fragment yet.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shown());
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};

        activity.onRequestPermissionsResult(101, new String[0], new int[0]);   // a cancelled request
        idle(300);
        noExceptions();
        // An empty answer leaves the container empty and records no exception.
        assertNull(shown());

        // Two of the three asked permissions are granted and the camera is denied, and the
        // activity finishes.
        activity.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenKeepsItsMainScreenOnceOnTheBackStack() {
        openGranted();
        // Recreation destroys and rebuilds the activity. The restored fragment manager must not
        // add a second main fragment, so the back stack holds one entry and mainFrg is the shown
        // fragment.
        activity = controller.recreate().get();
        idle(300);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertSame(shown(), activity.mainFrg);
        // With only the main screen left, back shows the exit toast instead of popping it.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        noExceptions();
    }

    private Location fix(double lat, double lng) {
        // Stamps the fix with the current wall clock and elapsed-realtime clock. Delivers it
        // through the shadow LocationManager and idles 500 ms so the pages and map update.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(500);
        return location;
    }

    @Test
    public void aFixFillsTheSevenCoordinatePagesAndCentresTheMap() {
        openGranted();
        fix(LAT, LNG);
        // For 38.959390°, 0.959390 × 60 = 57.5634′, the Dec Mins page, and 0.5634 × 60 = 33.804″,
        // the Deg Min Secs page. The share test finds UTM at pager page 2 and MGRS at page 6,
        // which matches this order.
        assertEquals("Deg Min Secs  38°57'33.804''N    95°15'55.739''W", text(main(), R.id.degMinSecsValue));
        assertEquals("Dec Mins Secs  385733.804N    0951555.739W", text(main(), R.id.decMinsSecsValue));
        assertEquals("UTM  15S 303704E  4314710N", text(main(), R.id.utmValue));
        assertEquals("Dec Degs  38.959390°    -95.265483°", text(main(), R.id.decDegsValue));
        assertEquals("Dec Degs Micro  38.959390N    95.265483W", text(main(), R.id.decDegsMircoValue));
        assertEquals("Dec Mins  3857.5634N    09515.9290W", text(main(), R.id.decMinsValue));
        assertEquals("MGRS,USNG  15S UD 03704 14710", text(main(), R.id.mgrsValue));
        // The map is centred on the fix at zoom 16.
        GoogleMap map = activity.mainFrg.googleMap;
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(16f, map.getCameraPosition().zoom, 0.01);

        idle(3000);                                          // GPS updates come every 3 s
        fix(-33.8688, 151.2093);                             // south and east; the map follows
        // A southern latitude and an eastern longitude switch the hemisphere letters to S and E.
        // For example, 0.8688 × 60 = 52.128′ and 0.128 × 60 = 7.68″.
        assertEquals("Deg Min Secs  33°52'7.680''S    151°12'33.480''E", text(main(), R.id.degMinSecsValue));
        assertEquals("Dec Degs Micro  33.868800S    151.209300E", text(main(), R.id.decDegsMircoValue));
        assertEquals("Dec Mins Secs  335207.680S    1511233.480E", text(main(), R.id.decMinsSecsValue));
        assertEquals(151.2093, map.getCameraPosition().target.longitude, 1e-6);
        noExceptions();
    }

    private void sensor(Sensor sensor, float x, float y, float z, int times) {
        // Sends the same reading the given number of times to every listener registered with the
        // shadow SensorManager, then idles 600 ms.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        for (int i = 0; i < times; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
        }
        idle(600);
    }

    @Test
    public void compassReadingsTurnHeadingLevelAndMap() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before the activity opens, so it can find them and register for
        // their events.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        openGranted();
        fix(LAT, LNG);

        // flat, facing north
        sensor(accelerometer, 0f, 0f, 9.81f, 100);
        // Gravity straight along z and a field whose horizontal part is 22 units along +y read as
        // heading 0°.
        sensor(magnetometer, 0f, 22f, -40f, 100);
        assertEquals("0°\nN", text(main(), R.id.mainCompassValue));

        // facing 120.5°: the heading reads SE; with map rotation on, the map turns with it
        main().findViewById(R.id.mainRotateMapImg).performClick();
        assertTrue(activity.mainFrg.canRotateMap);
        // The same 22-unit horizontal field turned by 120.5°: √(18.956² + 11.166²) ≈ 22, with
        // 22·sin 120.5° ≈ 18.956 and 22·cos 120.5° ≈ 11.166 in size. The readout keeps whole
        // degrees, so it shows 120°.
        sensor(magnetometer, -18.956f, -11.166f, -40f, 400);
        assertEquals("120°\nSE", text(main(), R.id.mainCompassValue));
        // With rotation on, the map bearing follows the heading to within half a degree.
        assertEquals(120.5f, activity.mainFrg.googleMap.getCameraPosition().bearing, 0.5f);
        main().findViewById(R.id.mainRotateMapImg).performClick();   // off again: north up
        idle(300);
        assertEquals(0f, activity.mainFrg.googleMap.getCameraPosition().bearing, 0.01f);
        // One more reading with rotation off must leave the map north up.
        sensor(magnetometer, -18.956f, -11.166f, -40f, 1);
        assertEquals(0f, activity.mainFrg.googleMap.getCameraPosition().bearing, 0.01f);

        // the leveler reads zero where it was zeroed, then follows a tilt to the right
        main().findViewById(R.id.mainZeroImg).performClick();
        idle(300);
        // A 3 m/s² x component after zeroing moves the bubble right and sets the shown X angle
        // negative, while Y stays at zero.
        sensor(accelerometer, 3f, 0f, 9.3f, 400);
        View bubble = main().findViewById(R.id.mainLevelerImg);
        assertEquals(21f, bubble.getTranslationX(), 1f);    // 3 m/s² x 140 px / 20
        assertEquals(0f, bubble.getTranslationY(), 0.5f);
        assertEquals("X -17.9°\nY 0.0°", text(main(), R.id.mainLevelerTxt));
        frame();
        screenshot("direction_camera_main_compass");
        noExceptions();
    }

    private Intent sent(int button) {
        main().findViewById(button).performClick();
        idle(500);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareAndSmsCarryTheShownCoordinatePage() {
        openGranted();
        assertNull(sent(R.id.mainShareImg));              // nothing to share before a fix
        fix(LAT, LNG);
        ViewPager pager = main().findViewById(R.id.mainCoordinateViewPager);
        // Page 2 shows the UTM format, and mainCoordinateTxt mirrors the page that is shown.
        pager.setCurrentItem(2);
        idle(300);
        assertEquals("UTM  15S 303704E  4314710N", text(main(), R.id.mainCoordinateTxt));

        // The share goes through a chooser whose wrapped intent carries the shown page's text as
        // plain text.
        Intent chooser = sent(R.id.mainShareImg);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("UTM  15S 303704E  4314710N", share.getStringExtra(Intent.EXTRA_TEXT));

        pager.setCurrentItem(6);
        idle(300);
        // Page 6 is MGRS. SMS opens an smsto: intent with no recipient and puts the page text in
        // sms_body.
        Intent sms = sent(R.id.mainSmsImg);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("MGRS,USNG  15S UD 03704 14710", sms.getStringExtra("sms_body"));
        noExceptions();
    }

    @Test
    public void captureSavesAStampedPhotoThatTheGalleryShows() throws Exception {
        openGranted();
        fix(LAT, LNG);
        frame();
        // The capture runs with a fix and a preview frame already delivered.
        main().findViewById(R.id.mainCaptureImg).performClick();
        idle(500);
        assertEquals(1, activity.fileManager.getFilesCount());
        File photo = new File(activity.fileManager.getPath(0));
        // Photos land in the DirectionCamera folder under public Pictures, the folder that
        // phonePictures placed in external storage.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DirectionCamera"), photo.getParentFile());
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(photo));
        View stamp = main().findViewById(R.id.mainCaptureLyt);
        // The saved image's pixel size matches the stamp layout mainCaptureLyt.
        assertEquals(stamp.getWidth(), saved.getWidth());
        assertEquals(stamp.getHeight(), saved.getHeight());
        View thumbnail = main().findViewById(R.id.mainGalleryImg);
        // After a capture, the gallery thumbnail on the main screen becomes visible.
        assertEquals(View.VISIBLE, thumbnail.getVisibility());

        thumbnail.performClick();
        idle(500);
        assertTrue(shown() instanceof GalleryFrg);
        RecyclerView grid = shown().getView().findViewById(R.id.galleryRecyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
        ImageView cell = (ImageView) grid.getChildAt(0);
        awaitPicture(cell);
        // The grid cell's drawable is as wide as the saved photo.
        assertEquals(saved.getWidth(), cell.getDrawable().getIntrinsicWidth());
        noExceptions();
    }

    @Test
    public void captureWithoutStorageAsksForItAndSavesNothing() {
        // Storage is left ungranted here.
        open(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        frame();
        main().findViewById(R.id.mainCaptureImg).performClick();
        idle(500);
        // The shutter asks for permission under the activity's CAMERA_REQUEST_CODE and writes no
        // file.
        assertEquals(activity.CAMERA_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, activity.fileManager.getFilesCount());
        noExceptions();
    }

    /** Three photos in the app's folder before the screen opens, coloured red, green and blue. */
    private void threePhotos() throws Exception {
        // Writes 60×80 solid-colour JPEGs named photo0 to photo2 into the app's folder before
        // open, so the file manager finds them when the screen starts.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DirectionCamera");
        folder.mkdirs();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            try (FileOutputStream out = new FileOutputStream(new File(folder, "photo" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    private void click(int id) {
        // Clicks a view in whichever fragment is shown, then idles 500 ms so any fragment change
        // it starts completes.
        shown().getView().findViewById(id).performClick();
        idle(500);
    }

    @Test
    public void photoViewPagesSharesAndDeletesPhotos() throws Exception {
        threePhotos();
        openGranted();
        main().findViewById(R.id.mainGalleryImg).performClick();
        idle(500);
        RecyclerView grid = shown().getView().findViewById(R.id.galleryRecyclerView);
        // All three photos written by threePhotos are listed.
        assertEquals(3, grid.getChildCount());
        awaitPicture((ImageView) grid.getChildAt(2));
        screenshot("direction_camera_gallery");
        // The second cell opens the photo view at that photo, titled 2/3.
        grid.getChildAt(1).performClick();
        idle(500);
        assertTrue(shown() instanceof PhotoViewFrg);
        View photoView = shown().getView();
        assertEquals("2/3", text(photoView, R.id.photoViewTitle));
        // Waits until each of the pager's three child views shows a picture.
        for (int i = 0; i < 3; i++) awaitPicture((ImageView) ((ViewGroup) photoView.findViewById(R.id.photoViewViewPager)).getChildAt(i));
        screenshot("direction_camera_photo_view");

        ViewPager pager = photoView.findViewById(R.id.photoViewViewPager);
        // Jumps to the third photo without animation.
        pager.setCurrentItem(2, false);
        idle(300);
        assertEquals("3/3", text(photoView, R.id.photoViewTitle));
        pager.getChildAt(0).performClick();                  // a tap on a photo hides the bars
        assertEquals(View.GONE, photoView.findViewById(R.id.photoViewTopLyt).getVisibility());
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, photoView.findViewById(R.id.photoViewTopLyt).getVisibility());

        // Path of the photo now shown, read before the deletion removes it from the file manager.
        String third = activity.fileManager.getPath(2);
        click(R.id.photoViewShareBtn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's FileProvider authority, with the file's path
        // below Pictures/DirectionCamera.
        assertEquals("com.obvevia.militarygps.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Pictures/DirectionCamera/" + new File(third).getName()));

        click(R.id.photoViewDeleteBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drawFrames(1000);                                    // the pager scrolls to the next photo first
        assertFalse(new File(third).exists());
        assertEquals(2, activity.fileManager.getFilesCount());
        // The third of three is removed: two remain, and the pager stands on the last of them,
        // 2/2.
        assertEquals("2/2", text(photoView, R.id.photoViewTitle));

        activity.onBackPressed();                            // the gallery shows the photos left
        idle(500);
        assertTrue(shown() instanceof GalleryFrg);
        // Lays the grid out by hand at 320×400 so its child views are rebuilt for the two
        // remaining items before they are counted.
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 400);
        assertEquals(2, grid.getChildCount());
        noExceptions();
    }

    @Test
    public void backReturnsThroughTheFragmentsThenTwiceToLeave() throws Exception {
        threePhotos();
        openGranted();
        main().findViewById(R.id.mainGalleryImg).performClick();
        idle(500);
        ((RecyclerView) shown().getView().findViewById(R.id.galleryRecyclerView)).getChildAt(0).performClick();
        idle(500);
        assertTrue(shown() instanceof PhotoViewFrg);
        click(R.id.photoViewBackBtn);
        assertTrue(shown() instanceof GalleryFrg);
        click(R.id.galleryCloseImg);
        assertTrue(shown() instanceof MainFrg);
        assertNotNull(camera());                             // the camera opens again

        activity.onBackPressed();
        // A first back on the main screen only shows the exit toast.
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        idle(2500);                                          // too late: the first press is forgotten
        // This press counts as a new first press, so the activity stays open; the next press
        // within the window finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        noExceptions();
    }

    private void drag(View view, float fromX, float toX) {
        // Down, move and up events at y = 5, 10 ms apart, so the roller sees the whole distance
        // from fromX to toX in a single move.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    @Test
    public void rollerZoomsTheCameraWithinItsRange() {
        openGranted();
        // Makes the fake camera report zoom support with a maximum index of 4 and the ratios, in
        // hundredths, for indices 0 to 4.
        Camera.Parameters params = camera().getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "4");
        params.set("zoom-ratios", "100,150,200,300,400");
        camera().setParameters(params);
        View roller = main().findViewById(R.id.mainRollerView);

        drag(roller, 10, 30);                                // 20 px: two steps
        assertEquals(2, camera().getParameters().getZoom());
        // Index 2 has ratio 200, which shows as 2.0x.
        assertEquals("2.0x", text(main(), R.id.mainZoomTxt));
        drag(roller, 10, 200);                               // past the end: the last step
        // Index 4 has ratio 400, which shows as 4.0x.
        assertEquals(4, camera().getParameters().getZoom());
        assertEquals("4.0x", text(main(), R.id.mainZoomTxt));
        drag(roller, 10, 30);                                // at the end the roller stands still
        assertEquals(0f, ((RollerView) roller).getStep(), 0f);
        // Dragging 190 px the other way returns to index 0, ratio 100, which shows as 1.0x.
        drag(roller, 200, 10);
        assertEquals(0, camera().getParameters().getZoom());
        assertEquals("1.0x", text(main(), R.id.mainZoomTxt));
        noExceptions();
    }
}
