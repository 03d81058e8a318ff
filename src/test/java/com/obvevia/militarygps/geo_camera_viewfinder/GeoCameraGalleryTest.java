/*
 * Tests the geo camera activity on the base class's fixtures: each test grants permissions, opens
 * the screen and supplies a fix before capturing. The capture helper presses the shutter and fires
 * a successful autofocus unless the camera is in continuous-picture mode. It then answers the
 * description dialog with text, or cancels it when given null. Results are checked in the
 * GPSGeoCamera folder, the activity's file manager, the rows LegacyMediaProvider records, and the
 * photo view and grid through sharing, paging and deletion.
 */
package com.obvevia.militarygps.geo_camera_viewfinder;

import static com.obvevia.militarygps.Screens.find;
import static com.obvevia.militarygps.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.geo_camera_viewfinder.utils.CameraLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Capture writes a stamped JPEG and adds it to the gallery; the gallery and the photo view page,
 * share and delete the photos.
 */
public class GeoCameraGalleryTest extends GeoCameraTestBase {

    /**
     * The app's photo folder under public Pictures; the first test checks that it is empty before
     * any capture.
     */
    File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GPSGeoCamera");
    }

    /** Shutter, then the description dialog answered with text (null: CANCEL). */
    void capture(String description) throws Exception {
        Thread.sleep(5);    // photos are named by the millisecond
        click(R.id.mainCaptureImg);
        Camera camera = ((CameraLoader) ReflectionHelpers.getField(activity.mainFrg, "cameraLoader")).getCamera();
        // Outside continuous-picture focus, a successful autofocus result is fired through the
        // shadow camera before the dialog is looked for.
        if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(camera.getParameters().getFocusMode())) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        idle(500);
        // The dialog shown last is taken to be the description dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (description == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            // Types into the first EditText found in the dialog, then confirms.
            find(dialog.getWindow().getDecorView(), EditText.class).setText(description);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle(500);
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void captureWritesAStampedPhotoAndAddsItToTheGallery() throws Exception {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        // Before any photo exists, the gallery entry is invisible.
        assertEquals(View.INVISIBLE, main().findViewById(R.id.mainGalleryLyt).getVisibility());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);   // first the storage is asked for
        click(R.id.mainCaptureImg);
        // Storage is asked for under request code 100, and no file is written.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(folder().exists() && folder().list().length > 0);
        grantAll();

        capture("North gate");
        File[] photos = folder().listFiles();
        assertEquals(1, photos.length);
        // Decodes the only file; its pixel size equals the main fragment's view.
        Bitmap jpeg = BitmapFactory.decodeByteArray(Files.readAllBytes(photos[0].toPath()), 0, (int) photos[0].length());
        assertEquals(main().getWidth(), jpeg.getWidth());
        assertEquals(main().getHeight(), jpeg.getHeight());
        // Keeps a PNG copy of the photo for inspection.
        try (FileOutputStream out = new FileOutputStream("target/screenshots/geocamera_photo.png")) {
            jpeg.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("North gate", text(R.id.captureDescriptionTxt));
        // The stamp copies the coordinate text shown on the main screen.
        assertEquals(text(R.id.mainCoordinateTxt), text(R.id.captureCoordinateTxt));
        assertEquals(1, activity.fileManager.getFilesCount());
        assertEquals("file:///" + photos[0].getPath(), activity.fileManager.getLastPhotoUri());
        assertEquals(View.VISIBLE, main().findViewById(R.id.mainGalleryLyt).getVisibility());
        // The file is also registered with the media provider, whose first row's _data column
        // holds its path.
        assertEquals(photos[0].getPath(), LegacyMediaProvider.rows.get(0).getAsString("_data"));

        capture(null);        // cancelled: nothing added
        assertEquals(1, activity.fileManager.getFilesCount());

        capture("");          // no description: the line is left out of the photo
        assertEquals(View.GONE, main().findViewById(R.id.captureDescriptionTxt).getVisibility());
        assertEquals(2, activity.fileManager.getFilesCount());
    }

    @Test
    public void galleryListsPhotosAndPhotoViewPagesSharesAndDeletes() throws Exception {
        grantAll();
        open();
        fix(LAT, LNG, 300);
        capture("one");
        capture("two");
        capture("three");
        // Index 0 is the newest photo, and the photo view opens on it.
        String newest = activity.fileManager.getPath(0);

        click(R.id.mainGalleryLyt);      // the gallery, with the newest photo opened over it
        ViewPager pager = find(screen(), ViewPager.class);
        assertEquals("1/3", ((TextView) screen().findViewById(R.id.photoViewTitle)).getText().toString());
        assertEquals(0, pager.getCurrentItem());
        idle(500);
        png("geocamera_photo_view");

        screen().findViewById(R.id.photoViewShareBtn).performClick();
        idle(300);
        // The chooser wraps an ACTION_SEND intent whose stream is a content URI ending with the
        // newest file's name.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.toString(), stream.getPath().endsWith(new File(newest).getName()));

        pager.setCurrentItem(1, false);
        idle(300);
        assertEquals("2/3", ((TextView) screen().findViewById(R.id.photoViewTitle)).getText().toString());
        // The middle photo of three is the one deleted.
        String second = activity.fileManager.getPath(1);
        screen().findViewById(R.id.photoViewDeleteBtn).performClick();
        idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 20; i++) {
            idle(100);
            png("geocamera_photo_view_deleting");     // drawing lets the pager's scroll settle
        }
        assertFalse(new File(second).exists());
        assertEquals(2, activity.fileManager.getFilesCount());
        // Two photos remain, and the pager stands on the second of them, 2/2.
        assertEquals("2/2", ((TextView) screen().findViewById(R.id.photoViewTitle)).getText().toString());

        activity.onBackPressed();        // back to the gallery: a grid of the photos left
        idle(700);
        RecyclerView grid = screen().findViewById(R.id.galleryRecyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        idle(500);
        png("geocamera_gallery");
        // Tapping the photo in the second grid item opens the photo view on it, titled 2/2.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.galleryCellPhoto).performClick();
        idle(700);
        assertEquals("2/2", ((TextView) screen().findViewById(R.id.photoViewTitle)).getText().toString());
    }
}
