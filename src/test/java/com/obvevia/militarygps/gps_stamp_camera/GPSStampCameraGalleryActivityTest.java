/*
 * Checks the stamp camera's gallery grid and its full-screen photo viewer against three small JPEG
 * files written into the app's Pictures folder before each test. Native graphics mode makes bitmap
 * encoding and drawing real, so the files decode and the screenshots hold actual pixels. The file
 * manager singleton is rescanned whenever the files change, and both screens take their photo list
 * from it. The viewer gets its starting photo from a "pos" extra and hands back "newPosition" when
 * it closes.
 */
package com.obvevia.militarygps.gps_stamp_camera;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;
import com.obvevia.militarygps.gps_stamp_camera.utils.GPSStampCameraFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPSStampCameraGalleryActivityTest {

    private File dir;

    /** Three photos, 1000.jpg the oldest. */
    @Before
    public void photos() throws Exception {
        // This folder must match the one the capture test expects saved photos to land in.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GPSStampCamera");
        dir.mkdirs();
        Screens.phonePictures();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The files only need to decode; each holds the same solid-colour 40×30 bitmap.
        bitmap.eraseColor(0xFFC87828);
        for (String name : new String[]{"1000.jpg", "2000.jpg", "3000.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
        // The rescan after writing is what lets the singleton see the three new files. Tests that
        // delete files rescan again.
        GPSStampCameraFileManager.getInstance().initPhotosPaths();
    }

    @Test
    public void galleryShowsEveryPhotoAndOpensTheTappedOne() throws Exception {
        Activity gallery = Robolectric.buildActivity(GPSStampCameraGalleryActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recView);
        // The grid is measured and laid out by hand at 480×760 so the RecyclerView binds its rows.
        // Three child views means all three photos are on screen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 760);
        assertEquals(3, grid.getChildCount());
        // The real sleep lets the loader's background threads finish; idle then runs the work they
        // posted to the main thread.
        Thread.sleep(500);   // the image loader's thumbnails
        idle(500);
        GPSStampCameraMainActivityTest.screenshot(gallery, "gps_stamp_camera_gallery");
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GPSStampCameraPhotoViewActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped adapter position reaches the viewer as the "pos" extra.
        assertEquals(1, intent.getIntExtra("pos", -1));
    }

    private GPSStampCameraPhotoViewActivity viewer(int pos) {
        return Robolectric.buildActivity(GPSStampCameraPhotoViewActivity.class, new Intent().putExtra("pos", pos)).setup().get();
    }

    @Test
    public void photoViewPagesSharesAndDeletes() throws Exception {
        GPSStampCameraPhotoViewActivity viewer = viewer(1);
        // The title counts from one, so position 1 of three shows "2/3".
        assertEquals("2/3", text(viewer.findViewById(android.R.id.content), R.id.txtTitle));
        GPSStampCameraMainActivityTest.screenshot(viewer, "gps_stamp_camera_photo_view");

        viewer.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the pager slides to the next photo; the deletion waits for it to settle
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // Forty rounds of 50 idle milliseconds plus computeScroll step the pager's scroll to its
        // end, after which the deletion runs.
        for (int i = 0; i < 40; i++) {
            idle(50);
            pager.computeScroll();
        }
        idle(100);
        assertFalse(new File(dir, "2000.jpg").exists());
        assertEquals(2, GPSStampCameraFileManager.getInstance().getFilesCount());
        // Once 2000.jpg is gone, the viewer shows the photo that followed it, now the last of two.
        assertEquals("2/2", text(viewer.findViewById(android.R.id.content), R.id.txtTitle));

        // back hands the gallery the page the viewer ended on
        viewer.onBackPressed();
        assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("newPosition", -1));
    }

    @Test
    public void deletingTheLastPhotoClosesTheViewer() {
        // After the rescan only 3000.jpg is left, so position 0 is the only photo.
        new File(dir, "1000.jpg").delete();
        new File(dir, "2000.jpg").delete();
        GPSStampCameraFileManager.getInstance().initPhotosPaths();
        GPSStampCameraPhotoViewActivity viewer = viewer(0);
        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main looper tasks run one at a time, at most 20, until the viewer finishes. Deleting its
        // only photo must close it.
        for (int i = 0; i < 20 && !viewer.isFinishing(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(viewer.isFinishing());
        assertEquals(0, GPSStampCameraFileManager.getInstance().getFilesCount());
    }
}
