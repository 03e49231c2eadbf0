/*
 * Tests the gallery against its bundled Gallery97732 assets. Before each test, AsyncTask work runs
 * inline, and the gallery is built and idled so that its thumbnails already come from ImageCache.
 * Helpers long-press a thumbnail, click a menu row and unwrap chooser intents. The tests cover the
 * grid, the tag check in ThumbnailLoadTask, the tap to the photo screen and up navigation, the
 * context menu, saving and setting a wallpaper, permission requests, and sharing through
 * FileAssetProvider.
 */
package com.galbetra.BuenasNochesConFlores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies the application, the main looper and the shadows used
 * throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The asset folder holds both the thumbnails and the photos; the trailing slash lets file
     * names be appended directly.
     */
    private static final String FOLDER = "Gallery97732/gallery_647202_528969_97732/";

    private final Application application = RuntimeEnvironment.getApplication();
    private Gallery97732 gallery;
    private RecyclerView recycler;

    @Before
    public void openGallery() {
        // Image loads run at once; their results reach the views when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // setup() takes the gallery from create to visible; the idle then delivers the thumbnails
        // loaded during layout.
        gallery = Robolectric.buildActivity(Gallery97732.class).setup().get();
        idle();
        recycler = gallery.findViewById(R.id.recycler);
    }

    /**
     * The place where the app is expected to save wallpapers: a folder named after the app inside
     * the public Pictures directory.
     */
    private static File saved(final String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Buenas Noches con Flores/" + name);
    }

    private static void idle() {
        // Runs only the messages due now; delayed ones, such as the 2 s ad reload, wait for
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * There is one cache for the whole process, so the test sees the same drawables that the views
     * were given.
     */
    private ImageCache cache() {
        return ImageCache.getInstance(application);
    }

    /**
     * Raw bytes of an asset, to compare with what was saved or shared.
     */
    private byte[] asset(final String name) throws IOException {
        try (InputStream in = application.getAssets().open(FOLDER + name)) {
            return in.readAllBytes();
        }
    }

    /** Long-presses the thumbnail at the position and returns the context menu's list. */
    private ListView longPress(final int position) {
        // performLongClick returns true only when the long-press was handled, which here means the
        // menu opened.
        assertTrue(recycler.getChildAt(position).performLongClick());
        // The context menu is a platform AlertDialog, unlike the support dialog used for the
        // rationale.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void choose(final ListView menu, final int index) {
        // The clicked view is null and the row id equals its position; idle then runs whatever the
        // item posted.
        menu.performItemClick(null, index, index);
        idle();
    }

    private Intent chosen(final Intent chooser) {
        // Fails unless the intent is a chooser, then returns the intent it wraps.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void galleryShowsEachThumbnailInTheComputedGrid() {
        assertEquals("Buenas Noches con Flores", gallery.getSupportActionBar().getTitle());
        // Robolectric's screen is 320 by 470 px: 106 px fits 3.02 times across, so 4 columns of 80 px
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // All four children sit in one row of the four-column grid.
        assertEquals(4, recycler.getChildCount());
        for (int i = 0; i < 4; i++) {
            final ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            // 320 px shared by 4 columns gives each thumbnail 80 px.
            assertEquals(80, thumbnail.getLayoutParams().width);
            // The null task is never run because each thumbnail is cached after setup; assertSame
            // proves the view shows the cached object itself.
            assertSame(cache().getDrawable(FOLDER + "thumb_" + (i + 1) + ".jpg", null), thumbnail.getDrawable());
        }
        // The ad area holds the ad, loaded again a while after creation
        final LinearLayout ad = gallery.findViewById(R.id.contentAdLayout);
        // The first ad view is kept to show later that the reload replaced it.
        final View first = ad.getChildAt(0);
        // 3 s passes the 2 s AD_DELAY, so onDelayedAdLoad has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, ad.getChildCount());
        // A single, different child shows the ad area was cleared and filled again.
        assertNotSame(first, ad.getChildAt(0));
    }

    @Test
    public void aThumbnailRecycledForAnotherPhotoIsNotOverwritten() {
        // A view outside the grid whose tag already names another thumbnail, as a recycled row's
        // would.
        final ImageView recycled = new ImageView(gallery);
        recycled.setTag(FOLDER + "thumb_2.jpg");
        // The task loads thumb_1 but must not draw it, because the tag now names thumb_2.
        new ThumbnailLoadTask(recycled, FOLDER + "thumb_1.jpg").execute();
        // The load has already run inline; idle delivers onPostExecute.
        idle();
        assertNull(recycled.getDrawable());
    }

    @Test
    public void tapOpensThatPhotoAndUpLeadsBackToTheGallery() {
        // Child 1 is the second thumbnail, so the intent must carry position 1.
        recycler.getChildAt(1).performClick();
        final Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery97732_Content.class.getName(), started.getComponent().getClassName());
        // The -1 default makes a missing extra fail instead of passing as 0.
        assertEquals(1, started.getIntExtra("index_position", -1));

        // Builds the photo screen from the very intent the gallery started.
        final Gallery97732_Content content = Robolectric.buildActivity(Gallery97732_Content.class, started).setup().get();
        idle();
        final ImageView photo = (ImageView) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 maps to photo_2.jpg because the file names count from 1.
        assertSame(cache().getDrawable(FOLDER + "photo_2.jpg", null), photo.getDrawable());

        // The gallery is the home screen: only the photo has an up arrow
        assertEquals(0, gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, content.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // A RoboMenuItem with android.R.id.home stands for the up arrow; true means
        // AndromoActivity handled it.
        assertTrue(content.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // findParent returns the first declared parent class that is not the photo screen itself,
        // here the gallery.
        assertEquals(Gallery97732.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        // Going up also finishes the photo screen instead of leaving it on the back stack.
        assertTrue(content.isFinishing());
    }

    @Test
    public void longPressOffersWallpaperAndShareForThatPhoto() {
        // Long-presses the third thumbnail.
        final ListView menu = longPress(2);
        assertEquals(2, menu.getAdapter().getCount());
        final MenuItem wallpaper = (MenuItem) menu.getAdapter().getItem(0);
        final MenuItem share = (MenuItem) menu.getAdapter().getItem(1);
        assertEquals("Set as wallpaper", wallpaper.getTitle().toString());
        // Both items carry item id 2, so code handling the choice can tell them apart only by
        // group id, 1 or 3.
        assertEquals(1, wallpaper.getGroupId());
        assertEquals(2, wallpaper.getItemId());
        assertEquals("Share", share.getTitle().toString());
        assertEquals(3, share.getGroupId());
        assertEquals(2, share.getItemId());
    }

    @Test
    public void wallpaperIsSavedUnderANewNameEachTimeAndOfferedToSetAs() throws IOException {
        // With the permission granted first, the save goes ahead without asking.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 of the first thumbnail's menu is Set as wallpaper.
        choose(longPress(0), 0);
        // The saved file is the full photo, byte for byte, not the thumbnail.
        assertArrayEquals(asset("photo_1.jpg"), Files.readAllBytes(saved("wallpaper.jpg").toPath()));
        final Intent setAs = chosen(shadowOf(gallery).getNextStartedActivity());
        // ACTION_ATTACH_DATA with a content URI is the Set as request that other apps receive.
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("content", setAs.getData().getScheme());

        // The fourth photo goes to wallpaper1.jpg because wallpaper.jpg now exists, so earlier
        // saves are kept.
        choose(longPress(3), 0);
        assertArrayEquals(asset("photo_4.jpg"), Files.readAllBytes(saved("wallpaper1.jpg").toPath()));
    }

    @Test
    public void wallpaperWithoutPermissionAsksAndSetsNothingWhenRefused() {
        // Asked before: the rationale comes first, and its positive button asks
        shadowOf(application.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(longPress(0), 0);
        // While the rationale is showing, no request has gone out yet.
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before the request is read.
        idle();
        final ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        // Request code 2 is the code that onRequestPermissionsResult must be given back below.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Otherwise it asks at once
        shadowOf(application.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        choose(longPress(0), 0);
        // A new request object proves that a second request went out without the rationale.
        assertNotSame(request, shadowOf(gallery).getLastRequestedPermission());

        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Neither a denial nor an empty results array, as from a cancelled request, may lead to a
        // saved file.
        gallery.onRequestPermissionsResult(2, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        gallery.onRequestPermissionsResult(2, permissions, new int[0]);
        // Checked under the default name, which a first save would have used.
        assertFalse(saved("wallpaper.jpg").exists());
    }

    @Test
    public void withNoSetAsAppTheWallpaperIsSetDirectlyAndReported() {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities makes starts fail for intents that no installed app handles, so Set as
        // has no app to go to.
        shadowOf(application).checkActivities(true);
        choose(longPress(1), 0);
        // A 320 px wide bitmap in the system slot shows that the photo was set directly.
        assertEquals(320, shadowOf(WallpaperManager.getInstance(application)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

        // The shadow WallpaperManager sends no broadcast itself, so the test sends the change
        // notice.
        application.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // The success toast appears only after that broadcast arrives.
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStreamsThePhotoThroughTheAssetProvider() throws IOException {
        // Row 1 is Share, chosen on the third thumbnail.
        choose(longPress(2), 1);
        final Intent send = chosen(shadowOf(gallery).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        final Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the URI goes through the asset provider, which maps the path back to
        // photo_3.jpg.
        try (InputStream in = application.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(asset("photo_3.jpg"), in.readAllBytes());
        }
        try {
            // The appended name makes a path to an asset that does not exist; openFd's IOException
            // comes back as FileNotFoundException.
            application.getContentResolver().openInputStream(Uri.withAppendedPath(stream, "missing.jpg"));
            throw new AssertionError("a missing asset was served");
        } catch (FileNotFoundException expected) {
            // as a receiving app sees it
        }
    }
}
