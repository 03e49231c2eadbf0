/*
 * Drives the app from the command line as a user would. start launches the activity named by the
 * package's launch intent. show builds it, lets it settle, prints its title and saves a PNG of its
 * window. The tap and press system properties then open a photo or a thumbnail's context menu.
 * After a menu choice, any permission request is granted and answered, and report prints the
 * intents started, the sizes of shared streams and the latest toast.
 */
package com.galbetra.BuenasNochesConFlores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays Android. It starts the launcher activity as the launcher does,
 * prints what the screen shows and saves it as target/gallery.png. A user's actions come as
 * -Dtap=N (tap thumbnail N, from 0) or -Dpress=N -Dchoose=TITLE (long-press it and pick a menu
 * item); a permission asked for is granted, as a user who agrees would. Not a test: it asserts
 * nothing, and Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryStart {
    /**
     * RuntimeEnvironment gives the application that Robolectric built from the app's manifest.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The launch intent names the launcher activity's component, which show loads by class
        // name.
        final Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        final AppCompatActivity gallery = show(launch, "gallery");
        final RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // Counts only thumbnails whose drawable has arrived; thumbnails still loading have none.
        int withImage = 0;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() != null) {
                withImage++;
            }
        }
        // getChildCount counts only rows that are laid out, while the adapter counts every photo,
        // so the two numbers can differ.
        System.out.println("thumbnails with an image: " + withImage + " of " + recycler.getAdapter().getItemCount()
                + ", columns: " + ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount()
                + ", ad area: " + ((ViewGroup) gallery.findViewById(R.id.contentAdLayout)).getChildCount() + " view(s)");

        if (System.getProperty("tap") != null) {
            // The index counts from the first child on screen, so only thumbnails that are laid
            // out can be tapped.
            recycler.getChildAt(Integer.getInteger("tap")).performClick();
            // The click only records the intent on the shadow; the photo screen is built here from
            // that intent.
            final AppCompatActivity photo = show(shadowOf(gallery).getNextStartedActivity(), "photo");
            // The photo screen's content is a single ImageView, the first child of
            // android.R.id.content.
            System.out.println("photo shown: " + (((ImageView) ((ViewGroup) photo.findViewById(android.R.id.content))
                    .getChildAt(0)).getDrawable() != null));
        }
        if (System.getProperty("press") != null) {
            recycler.getChildAt(Integer.getInteger("press")).performLongClick();
            // The context menu appears as the latest platform AlertDialog, and its list holds the
            // MenuItems.
            final ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < menu.getCount(); i++) {
                final MenuItem item = (MenuItem) menu.getItemAtPosition(i);
                System.out.println("menu item: " + item.getTitle());
                // Every title is printed. Only titles equal to -Dchoose are clicked, and with no
                // choose property none is.
                if (item.getTitle().toString().equals(System.getProperty("choose"))) {
                    menu.performItemClick(null, i, i);
                }
            }
            // Lets the chosen action's background work and posted messages finish before the
            // permission request is read.
            idle();
            // Null when the action asked for no permission.
            final ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
            if (request != null) {
                // Granting on the shadow application makes later permission checks pass, as after
                // a user's consent.
                shadowOf(application).grantPermissions(request.requestedPermissions);
                System.out.println("granted: " + String.join(", ", request.requestedPermissions));
                // Robolectric does not deliver the result by itself, so it is passed here. The
                // results array holds one entry, which lines up with a request for one permission.
                gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
                idle();
            }
            // Report only runs after a long-press, when a menu action may have started something.
            report(gallery);
        }
    }

    /** Starts the activity for the intent, lets it load and draw, and prints its title. */
    private AppCompatActivity show(final Intent intent, final String name) throws Exception {
        // The class is loaded by name, so the same path works for the launcher and for intents the
        // app started.
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // is laid out and has a size to draw.
        final AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(type, intent).setup().get();
        // Gives delayed posts and image loads time to arrive before the title and the screen are
        // captured.
        idle();
        System.out.println(name + " screen: " + type.getSimpleName() + ", title: " + activity.getSupportActionBar().getTitle());
        final View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the native graphics mode makes draw
        // paint real pixels.
        final Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // The quality value of 100 does not matter for PNG, which is lossless.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name + ".png");
        return activity;
    }

    /** Runs the main thread until the images loaded in the background have arrived. */
    private static void idle() throws InterruptedException {
        // 20 rounds of a 50 ms sleep and 200 ms of looper time give about 1 s of real time to
        // worker threads and 4 s of main-thread time, which passes the 2 s AD_DELAY.
        for (int i = 0; i < 20; i++) {
            // The real sleep lets AsyncTask threads finish decoding; the idle then runs their
            // posted results and any delayed messages that are due.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Prints what the app started and showed: a chooser's intent, a shared stream's size, toasts. */
    private void report(final Activity activity) throws Exception {
        // Takes the started intents from the shadow's queue one at a time until it returns null.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A chooser wraps the real intent in EXTRA_INTENT; other intents are reported
            // unchanged.
            final Intent inner = Intent.ACTION_CHOOSER.equals(started.getAction())
                    ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
            System.out.println("started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TITLE)
                    + " -> " + inner.getAction() + " " + inner.getData());
            // Reading the stream through the content resolver shows how many bytes a receiving app
            // would get.
            final Uri stream = inner.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                try (InputStream in = application.getContentResolver().openInputStream(stream)) {
                    System.out.println("shared stream " + stream + ": " + in.readAllBytes().length + " bytes");
                }
            }
        }
        // Prints null when no toast was shown.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
