/*
 * Tests the night-mode gallery and photo viewer against real files under Robolectric's native
 * graphics. Setup writes two small JPEGs and a three-byte mp4 into the app's pictures folder. It
 * gives the video a known duration through ShadowMediaMetadataRetriever and rescans the folder
 * with the NightModeFileManager instance. It also registers a fake media store under the "media"
 * authority that already lists both photos. The file names sort by their time stamps, so newest
 * first is the video, then photo2, then photo1. Views are measured and laid out at 480×800 by hand
 * before lookups, and some tests write PNG screenshots under target/screenshots.
 */
package com.obvevia.militarygps.night_mode_zoom;

import static com.obvevia.militarygps.Screens.idle;
import static com.obvevia.militarygps.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obvevia.militarygps.R;
import com.obvevia.militarygps.Screens;
import com.obvevia.militarygps.night_mode_zoom.utils.NightModeFileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NightModeGalleryActivityTest {

    /** The phone's media store: a row for each file path put in. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Paths are kept in insert order, and a path may appear more than once.
         */
        final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Only insert and delete keep state; every other call returns null or 0.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString("_data"));
            // The new row's id is the list size after adding, so the third insert returns an id of
            // 3.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes a row only for the exact selection "_data=?" and only when the path is
            // listed. It then returns 1; any other selection or an unlisted path returns 0.
            return "_data=?".equals(selection) && paths.remove(args[0]) ? 1 : 0;
        }
    }

    private Application app;
    private MediaStoreProvider mediaStore;
    private File photo1, photo2, video;

    @Before
    public void files() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The folder's name comes from a string resource, so it matches the folder the app itself
        // writes to.
        File folder = new File(Screens.phonePictures(),
                app.getString(R.string.night_mode_folder_name));
        folder.mkdirs();
        photo1 = photo(new File(folder, "20260101_080000.jpg"), Color.RED);
        photo2 = photo(new File(folder, "20260102_080000.jpg"), Color.BLUE);
        video = new File(folder, "20260103_080000.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        // 3725000 ms is 1 h 2 min 5 s, which the gallery shows as "01:02:05". The key is the file
        // URI of the video, so the duration is found only if the app opens the video by that same
        // URI.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse("file:///" + video.getAbsolutePath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        // The rescan must come after the files are written, or the manager would list none of
        // them.
        NightModeFileManager.getInstance().initPhotosPaths();
        // "media" is the MediaStore authority, so the app's MediaStore inserts and deletes land in
        // this fake.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Canonical paths are stored because the delete test checks the list with canonical paths.
        mediaStore.paths.add(photo1.getCanonicalPath());
        mediaStore.paths.add(photo2.getCanonicalPath());
    }

    private static File photo(File file, int color) throws Exception {
        // Each photo is a 60×40 solid-colour JPEG, so the two photos differ only in colour.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static View layout(View root) {
        // Exact measure specs and a layout give every view a size, which
        // findViewHolderForAdapterPosition and drawing both need.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    private static void screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the screenshot lands under the working directory of the test
        // run.
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void galleryListsTheFilesNewestFirstAndOpensOne() throws Exception {
        NightModeGalleryActivity gallery = Robolectric.buildActivity(NightModeGalleryActivity.class).setup().get();
        RecyclerView list = gallery.findViewById(R.id.recView);
        View root = layout(gallery.getWindow().getDecorView());
        // Two photos and one video make three items.
        assertEquals(3, list.getAdapter().getItemCount());

        // Position 0 holds the newest file, the video, so it shows the video icon and the
        // duration.
        View videoCell = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.iconVideo).getVisibility());
        assertEquals("01:02:05", text(videoCell, R.id.txtLength));
        View photoCell = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.GONE, photoCell.findViewById(R.id.iconVideo).getVisibility());

        photoCell.findViewById(R.id.img).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(NightModePhotoViewActivity.class.getName(), open.getComponent().getClassName());
        // The opened photo's adapter position is passed to the viewer as "pos".
        assertEquals(2, open.getIntExtra("pos", -1));

        // About 2 s of sleeps and idles give work that finishes later time to complete before the
        // screen is laid out again and captured.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            idle(50);
        }
        layout(root);
        screenshot(root, "night_mode_gallery");
        gallery.findViewById(R.id.btnClose).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void photoViewPagesSharesAndDeletes() throws Exception {
        // pos 1 opens photo2, and the title is the one-based page over the count, "2/3".
        Intent open = new Intent(app, NightModePhotoViewActivity.class).putExtra("pos", 1);
        NightModePhotoViewActivity viewer = Robolectric.buildActivity(NightModePhotoViewActivity.class, open).setup().get();
        View root = layout(viewer.getWindow().getDecorView());
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", text(root, R.id.txtTitle));
        // Without smooth scrolling the page change and the title update happen at once.
        pager.setCurrentItem(2, false);
        assertEquals("3/3", text(root, R.id.txtTitle));
        screenshot(root, "night_mode_photo_view");

        viewer.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.obvevia.militarygps.provider", stream.getAuthority());
        // Page 2 is photo1, the oldest file, and it is shared as a content URI from the app's file
        // provider and not as a file path.
        assertTrue(stream.getPath().endsWith(photo1.getName()));

        // the video's share says so
        pager.setCurrentItem(0, false);
        viewer.findViewById(R.id.btnShare).performClick();
        share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());

        // deleting the last page moves back to the one before, then removes the file
        pager.setCurrentItem(2, false);
        viewer.findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete photo", ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // Keeps laying out and drawing, for up to 20 rounds, until the file is gone, so work tied
        // to the pager's redraw gets to run.
        for (int i = 0; i < 20 && photo1.exists(); i++) {
            layout(root);
            root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            idle(100);
        }
        assertFalse(photo1.exists());
        // The media-store row goes through delete with "_data=?", which the fake answers only for
        // the exact canonical path.
        assertFalse(mediaStore.paths.contains(photo1.getCanonicalPath()));
        assertTrue(photo2.exists());
        assertEquals(2, NightModeFileManager.getInstance().getFilesCount());
        // After the delete two files remain and the pager shows the last of them, "2/2".
        assertEquals("2/2", text(root, R.id.txtTitle));
        assertTrue(NightModeFileManager.getInstance().fileDeleted);
    }

    @Test
    public void deletingTheOnlyFileClosesTheViewer() throws Exception {
        // Leaves photo1 as the only file and rescans so the manager agrees.
        assertTrue(video.delete() && photo2.delete());
        NightModeFileManager.getInstance().initPhotosPaths();
        // No "pos" extra is given; with one file, the one page is photo1.
        NightModePhotoViewActivity viewer = Robolectric.buildActivity(NightModePhotoViewActivity.class).setup().get();
        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(photo1.exists());
        // photo2 was removed with File.delete, not through the provider, so its path is still
        // listed; photo1's row is the one removed, which leaves a size of 1.
        assertEquals(1, mediaStore.paths.size());
        assertEquals(0, NightModeFileManager.getInstance().getFilesCount());
        assertTrue(viewer.isFinishing());
    }
}
