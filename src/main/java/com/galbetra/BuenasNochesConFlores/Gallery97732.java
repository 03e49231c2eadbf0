package com.galbetra.BuenasNochesConFlores;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery97732 extends AndromoActivity implements GalleryItemClickListener {
    // ID of the parent gallery
    int galleryId = -1;

    /**
     * This is computed once when the class loads. The static holder class reads it when building
     * context menus, so it cannot change per instance.
     */
    static private boolean canSetWallpaper = !WallpaperRestrictions.isRestricted();
    /**
     * Together with canSetWallpaper, this decides whether any context menu is registered at all.
     */
    static private boolean canShare = true;

    // Decides whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int pendingIndex = -1;

    // Set to true when we have started setting a wallpaper and are waiting for a response
    private boolean wallpaperPending = false;

    // Used to check for the result of the wallpaper setting action
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    // The thumbnail dimension and column count, calculated to fit the screen width
    private int thumbnailSize = 0;
    private int columnCount = 0;

    // Request code used when asking for the storage permission
    int pendingRequestCode;

    protected RecyclerView.LayoutManager layoutManager;

    // Layout types for a RecyclerView
    static private final int LIST = 0;
    static private final int GRID = 1;

    /**
     * The layout type selects both the layout manager and whether grid spacing is added in
     * onCreate.
     */
    private int layoutType = GRID;

    // The recycler view used to display the gallery content
    protected RecyclerView recyclerView;

    // The adapter used to manage getting views for the recycler view
    GalleryAdapter adapter;

    /**
     * GalleryAdapter extends the standard RecyclerView.Adapter to provide gallery view data
     * from the resources to the recycler view
     */
    public final static class GalleryAdapter extends RecyclerView.Adapter {
        // The context in which the gallery is occurring
        private final LayoutInflater inflater;
        // ID of res array for the 'photo index' images
        int photoFilesArrayId = R.array.Gallery97732_photo_index_files;
        // Image file list for this gallery
        String[] photoFiles;
        // Resources for this gallery view
        Resources resources;
        // The image cache for this gallery, used to do the main gallery image handling
        private ImageCache imageCache = null;
        // The size for the thumbnail in pixels
        private int thumbnailSize;

        /**
         * This may be null. PhotoViewHolder checks it before dispatching clicks.
         */
        private GalleryItemClickListener listener;

        /**
         * ViewHolder that manages the thumbnail, and selection/contextual menu actions for a single
         * gallery item
         */
        public final static class PhotoViewHolder
                extends RecyclerView.ViewHolder implements
                View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private GalleryItemClickListener listener;

            /**
             * Construct a PhotoViewHolder given an input itemView, a thumbnail size, and an
             * item listener, and register this holder for clicks and context menus.
             * @param itemView The instantiated resource view, from index_grid_entry
             * @param thumbnailSize The size for the thumbnail, in pixels, an int
             * @param listener listener that processes item clicks
             */
            public PhotoViewHolder(final View itemView, final int thumbnailSize, final GalleryItemClickListener listener) {
                super(itemView);

                this.listener = listener;
                itemView.setOnClickListener(this);

                // The long-press menu is attached only when at least one action will be offered.
                // With both disabled, a long press does nothing.
                if (canSetWallpaper || canShare) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Width and height are both the computed thumbnail size, so each cell is
                    // square and matches the column width from onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            /**
             * Handle an onClick by first getting the adapter position, and then deferring to 'listener' to
             * process the action (which starts Gallery97732_Content, for example)
             * @param view the current view in use for this ImageView/recycler view
             */
            @Override
            public final void onClick(final View view) {
                if (listener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) for a holder not
                    // currently bound to a position. The listener receives that value unchanged.
                    listener.onItemClick(getAdapterPosition());
                }
            }

            /**
             * Define the context menu for this entry; really just a matter of adding the items since
             * item handling occurs at the top level activity (Gallery97732).
             * @param menu the context menu to modify
             * @param v the view to add to menu
             * @param menuInfo extra menu information
             */
            @Override
            public final void onCreateContextMenu(final ContextMenu menu,
                                                  final View v,
                                                  final ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position is stored as the menu item ID and read back by
                // onContextItemSelected. A holder without a position stores -1, which that handler
                // passes to the superclass.
                final int position = getAdapterPosition(); // Cache the image position

                menu.setHeaderTitle(R.string.photo_context_menu_title); // Same menu header for all

                if (canSetWallpaper) {
                    // Group IDs are the contract with onContextItemSelected: 1 means set as
                    // wallpaper and 3 means share. Changing one here needs the matching case
                    // changed there.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (canShare) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * Construct a GalleryAdapter given the image resources, a thumbnail size, and an item
         * listener
         * @param context the current context
         * @param thumbnailSize the desired thumbnail size
         * @param listener the item listener
         */
        public GalleryAdapter(final Context context, final int thumbnailSize, final GalleryItemClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            // The file list is read once, so the item count stays fixed for the life of the
            // adapter.
            photoFiles = resources.getStringArray(photoFilesArrayId);
            this.thumbnailSize = thumbnailSize;
            this.listener = listener;
        }

        /* RecyclerView functions */

        /**
         * Get the total number of items in the backing data
         * @return the number of items in the backing data
         */
        @Override
        public final int getItemCount() {
            // An empty resource array gives an empty gallery rather than an error.
            return photoFiles.length;
        }

        /**
         * Given a view holder, fill it in with the thumbnail for the view position, either from
         * the image cache or through a thumbnail load task.
         * @param holder a view holder, coming from onCreateViewHolder()
         * @param position the adapter/recycler view position that we want to attach
         */
        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final PhotoViewHolder picture = (PhotoViewHolder) holder; // Cast the view holder

            if (picture != null && picture.thumbnail != null) {
                // Build a local resource asset path for a picture
                final String assetPath = "Gallery97732/gallery_647202_528969_97732" + "/" + photoFiles[position];
                // Build a task to post our pix correctly
                final ThumbnailLoadTask task = new ThumbnailLoadTask(picture.thumbnail, assetPath);

                // The tag marks the view as waiting for this path. It is cleared below when the
                // cache can supply the drawable immediately.
                picture.thumbnail.setTag(assetPath);   // Save the path for image feedback
                // If the image cache can pre-populate the image, then go ahead and do it
                final BitmapDrawable drawable = imageCache.getDrawable(assetPath, task);
                if (drawable != null) {
                    picture.thumbnail.setImageDrawable(drawable);
                    picture.thumbnail.setTag(null);
                }
            }
        }

        /**
         * Given a viewGroup and a viewType, instantiate the view from index_grid_entry
         * @param viewGroup the parent ViewGroup we will use to hold this
         * @param viewType the type of view
         * @return a viewHolder for onBindViewHolder to use.  In this case, PhotoViewHolder
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup,
                                                                final int viewType) {
            // Inflate the layout, initialize the View Holder
            final View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.index_grid_entry, viewGroup, false);
            // attachToRoot is false because RecyclerView attaches item views itself.
            return new PhotoViewHolder(itemView, thumbnailSize, listener);
        }
    }

    /**
     * Screen name reported to analytics.
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery97732_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return the class names of the possible parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return false, this is not a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Process context menu actions for this activity.
     * @param item MenuItem chosen
     * @return true if we handle an event, false otherwise
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        boolean handled = false;                        // Until proven otherwise, assume we didn't handle
        final int index = item.getItemId(); // Get the re-stored item

        // -1 is the stored ID for a holder without a position, so such items go to the superclass.
        if (index != RecyclerView.NO_POSITION) {  // Only process indices that we think are valid
            switch (item.getGroupId()) {
                case 1: // Set as wallpaper
                    if (canSetWallpaper) {

                        // Save this as a pending request
                        pendingRequestCode = 2;
                        // The position is kept in a field because the permission answer arrives
                        // later in a separate callback, which reads it back.
                        selectedPosition = index; // Save out the last position user asked for

                        // Check the write permission
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // If WRITE_EXTERNAL_STORAGE was denied before, then go ahead and show an
                            // additional explanation
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Construct an alert dialog for this task
                                final DialogInterface.OnClickListener listener =
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        // Only the positive button requests the permission.
                                                        // Any other button leaves the wallpaper unset.
                                                        ActivityCompat.requestPermissions(Gallery97732.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingRequestCode);
                                                }
                                            }
                                        };

                                new AlertDialog.Builder(this)
                                        .setMessage(getString(R.string.file_save_permission_request))
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create()
                                        .show();
                            } else {
                                // Otherwise, just request the permission
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                        }
                        // Otherwise, just go ahead and set as wallpaper
                        else {
                            // The permission is already held, so no callback is needed.
                            setAsWallpaper(selectedPosition);
                        }
                    }
                    // The item is consumed even when wallpapers are disabled, so it never reaches
                    // the superclass.
                    handled = true; // We are handling this request regardless
                    break;
                // The holders never add group 2 items, but such an item is still consumed here.
                case 2:
                    handled = true;
                    break;
                case 3: // Share an image
                    if (canShare) {
                        Intent shareChooser = null;
                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        final String assetPath = getAssetPath(index);
                        if (assetPath != "") {
                            // The asset is served to other apps through the asset file provider
                            shareIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("content://com.galbetra.BuenasNochesConFlores.provider.FileAssetProvider/"
                                            + assetPath));
                            // The chooser is built only when a path exists, so an empty path
                            // starts nothing.
                            shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
                        }
                        // The stream URI points at the asset provider, so no copy to storage is
                        // needed for sharing.
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Standard bindings for this activity
     * @param savedInstanceState save state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen for the action indicating that the wallpaper has been changed
        final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver is registered here and unregistered in onDestroy. The two calls must stay
        // paired, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // Determine the gallery ID
        if (galleryId == -1) {
            // An ID already set is kept. Only the initial -1 triggers the lookup.
            galleryId = GalleryIdProvider.getGalleryId(this);
        }

        // Set the toolbar title string
        setToolbarTitle(R.string.Gallery97732_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // If the layout has no recycler view, the grid setup and adapter are skipped, and only the
        // ad is loaded.
        if (recyclerView != null) {
            final Display display =
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Calculate a thumbnail size to fit 3 per row in portrait
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Calculate the number of columns we can fit on the screen
            columnCount = display.getWidth() / thumbnailSize;
            // Round up to catch the last partial column (if we didn't divide evenly)
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                // Example: a 1920x1080 landscape screen gives a size of 360, and 1920 / 360 =
                // 5.33, so 5 rounds up to 6 columns. Thumbnails then shrink so no partial column
                // is left.
                columnCount++;
            }
            // And recalculate the actual thumbnail size to match the actual screen width;
            thumbnailSize = display.getWidth() / columnCount;
            // The item count never changes after creation, which allows fixed-size layout.
            recyclerView.setHasFixedSize(true);

            switch(layoutType) {
                case LIST:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case GRID:
                    // columnCount becomes the span count. It is at least 1 because thumbnailSize
                    // never exceeds the display width.
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);

            // The adapter pulls from the gallery resource for the index images
            adapter = new GalleryAdapter(this, thumbnailSize, this);
            // If this is a grid layout, then we are adding decorations around each
            if (layoutType == GRID) {
                // Spacing is added only around grid cells. The list layout has none.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }

        // Set up advertisement
        ContentAdHelper.loadAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAdHelper.loadAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch(requestCode) {
            // grantResults can be empty when the request is interrupted. Only a granted first
            // result sets the wallpaper, and a denial does nothing.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Handle a click from the gallery entry: start the content activity for that element of the
     * gallery.
     *
     * @param position the position in the list that got clicked
     */
    @Override
    final public void onItemClick(final int position) {
        try {
            // The content class is loaded by name. If it cannot be found, the click is ignored
            // rather than crashing.
            Class<?> contentClass = Class.forName("com.galbetra.BuenasNochesConFlores.Gallery97732_Content");
            Intent intent = new Intent(this, contentClass);
            // CLEAR_TOP reuses an existing content activity in the stack and drops anything above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    // Clears the task stack above this as well
            intent.putExtra("index_position", position);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
            // don't crash, just don't start this, either
        }
    }

    /**
     * Set this activity's content view (needed prior to access to objects from backing XML).
     */
    @Override
    protected void setContentView() {
        // This layout must provide R.id.recycler and R.id.contentAdLayout, which onCreate looks
        // up.
        setContentView(R.layout.photo_index_main);
    }

    private int selectedPosition;

    /**
     * Set the photo at a position as the wallpaper, either directly through the WallpaperManager
     * or by copying it to external storage and offering a "set as" chooser.
     * @param position the position in the album we want to grab
     */
    private void setAsWallpaper(final int position) {

        // If we aren't allowed to set wallpapers, then don't do this
        if (!canSetWallpaper) return;

        // On API 9 and up, or when WallpaperCompat asks for it, the photo is copied out and
        // offered through a "set as" chooser. Otherwise the asset stream goes straight to
        // WallpaperManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.useChooserOnLegacy()) {
            // First, copy the asset file to an external location, then set as wallpaper
            if (canSetWallpaper) {
                // Get the current asset file's path
                final String assetPath = getAssetPath(position);
                if (assetPath != "") {
                    // Copy this into a file located on the 'external storage'
                    final Uri fileUri = copyPhotoToStorage(position,canSetWallpaper);
                    if (fileUri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // create a file instance from the URI provided
                    final File file = new File(fileUri.getPath());
                    // Get a String representation of the path for this
                    final String filePath = file.getAbsolutePath();

                    // Look the file up in the media store via the ContentResolver
                    final ContentResolver cr = getContentResolver();
                    // The copied file is matched in the media store by its absolute path in the
                    // DATA column. Only the _ID column is needed to build the content URI.
                    final Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.ImageColumns._ID},
                            MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[]{filePath}, null);

                    // Initialize URI for picture not found
                    Uri imageUri = null;
                    // There are three outcomes. An indexed file gives a content URI built from its
                    // ID. A file on disk that is not yet indexed gets inserted. If neither holds,
                    // imageUri stays null and nothing is shown.
                    if (cursor != null && cursor.moveToFirst()) {
                        // if photo exists in media collection, retrieve its file id and content uri
                        final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        // if photo file exists, but not in media collection, add it to media collection and get the content uri
                        final ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        imageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) cursor.close();

                    // Continue only if we could successfully create the image URI
                    if (imageUri != null) {
                        // build the image attach intent
                        final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The receiving app gets a media store content URI rather than a file
                        // path, so it needs these grants to open it.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Chooser to let the user pick how to set the image
                        final Intent chooser =
                                Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chosen app run in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);   // Let the user decide how to handle
                        } catch (ActivityNotFoundException e) {
                            // If we can't find anything, fall back to setting the wallpaper directly
                            if (WallpaperCompat.hasFallback()) {
                                // The fallback takes over completely, so the direct stream attempt
                                // below is skipped.
                                WallpaperCompat.showFallback(this);
                                return;
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try {
                                            // The flag is raised before setStream so that the
                                            // ACTION_WALLPAPER_CHANGED broadcast produces the
                                            // success toast. It is lowered again if the asset
                                            // cannot be read.
                                            wallpaperPending = true;
                                            final InputStream stream = getResources().getAssets().open(assetPath);
                                            final WallpaperManager manager = WallpaperManager.getInstance(this);
                                            try {
                                                manager.setStream(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ex) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                    // If this broke, we can't exactly do anything to help the user
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Just directly post the wallpaper
            final String assetPath = getAssetPath(position);
            if (assetPath != "") {
                try {
                    // As in the fallback path, the flag must be set before the wallpaper changes
                    // so the receiver reports success.
                    wallpaperPending = true;
                    final InputStream stream = getResources().getAssets().open(assetPath);
                    final WallpaperManager manager = WallpaperManager.getInstance(this);
                    try {
                        manager.setStream(stream);
                    } finally {
                        stream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Get the full path to asset for position.  Defers to the current resource arrays
     * and builds off the resources.
     *
     * @param position the position in the album we want to grab
     * @return a string indicting the file path for the asset
     */
    private String getAssetPath(final int position) {
        final Resources resources = getResources();
        final String[] fileNames = resources.getStringArray(R.array.Gallery97732_photo_files);
        String assetPath = "";
        if (fileNames[position] != "") {
            assetPath = "Gallery97732/gallery_647202_528969_97732" + "/" + fileNames[position];
        }
        return assetPath;
    }

    /**
     * Get a *unique* file path inside *directory* folder.
     *
     * @param directory folder containing file
     * @param name      the filename (not including suffix) to use if its unique
     * @param suffix    the suffix to use (e.g. ".jpg")
     * @return a file URI string for the unique file
     */
    private static String uniqueFilePath(final String directory, final String name, final String suffix) {
        // Example: if wallpaper.jpg exists, this tries wallpaper1.jpg, then wallpaper2.jpg, and so
        // on. The name is checked before the file is written, so two concurrent callers could pick
        // the same name.
        int count = 0;
        String fileName = name + suffix;
        File file = new File(directory, fileName);
        while (file.exists()) {
            count++;
            fileName = name + count + suffix;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Copy data from an assetFileDescriptor to a destination file.
     *
     * @param assetFileDescriptor source of the asset to copy
     * @param destination         the destination file object to copy into
     * @throws IOException error copying the file
     */
    private static void copyAssetToFile(final AssetFileDescriptor assetFileDescriptor, final File destination) throws IOException {
        // Both streams start as null so the finally block closes only the ones that were opened.
        InputStream in = null;
        OutputStream out = null;
        try {
            // Data is copied in 8 KB chunks, so the asset is never held in memory all at once.
            final byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));

            while (true) {
                final int bytesRead = in.read(buffer);
                // read returns -1 only at end of stream. Only the bytes actually read are written,
                // so the final partial chunk is copied exactly.
                if (bytesRead == -1) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
        } catch (final IOException ex) {
            // The error is logged and rethrown, so the caller still sees the failure.
            ex.printStackTrace();
            throw ex;
        } finally {
            // Closing the buffered output flushes its last chunk to the file. The file is
            // incomplete until this close succeeds.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (final IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Copy a photo from assets to external storage (so that it can be shared or set as the wallpaper)
     *
     * @param position      position of the photo in the photos array
     * @param isWallpaper   true if this photo is for use as a wallpaper
     * @return a Uri indicating the photo file path in Pictures/Buenas Noches con Flores, or
     *      null if there is no asset for the position or the copy failed
     */
    private Uri copyPhotoToStorage(final int position, final boolean isWallpaper) {
        // Get the current asset file's path
        final String assetPath = getAssetPath(position);
        // With no asset path, null is returned and nothing is written.
        if (assetPath != "") {
            // Create an empty Uri for the file destination
            Uri fileUri = null;

            final Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                final String fileName = assetUri.getLastPathSegment();
                File externalFile = null;
                // The suffix includes the dot, so "rose.jpg" gives ".jpg".
                String suffix = fileName.substring(fileName.lastIndexOf("."));
                String destFileName;
                if (isWallpaper) {
                    // Wallpaper always gets the name "wallpaper", not the original name
                    // Still get the original file extension, if set, though
                    if (fileName != null && !"".equals(fileName)) {
                        suffix = fileName.substring(fileName.lastIndexOf("."));
                        // The wallpaper copy is always named "wallpaper" plus the original
                        // extension. uniqueFilePath adds a number on repeat sets, so earlier
                        // copies are kept.
                        destFileName = "wallpaper";
                    } else {
                        destFileName = "wallpaper";
                        suffix = ".jpg";    // Assume we have a ".jpg"
                    }
                } else {
                    // Non-wallpaper = keep original name & extension
                    if (fileName != null && !"".equals(fileName)) {
                        destFileName = fileName;
                    } else {
                        destFileName = "image";
                        suffix = ".jpg";    // Assume a *.jpg
                    }
                }

                // Set up the folder for saving the image
                File externalStorageDir;
                // FROYO is API 8, the first level with getExternalStoragePublicDirectory. Older
                // devices build the same Pictures path by hand, so both branches end in the same
                // folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    externalStorageDir =
                            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                    File.separator + "Buenas Noches con Flores");
                } else {
                    externalStorageDir =
                            new File(Environment.getExternalStorageDirectory()
                                    + File.separator + "Pictures"
                                    + File.separator + "Buenas Noches con Flores");
                }
                // mkdirs also creates any missing parent folders.
                if (!externalStorageDir.exists()) {
                    // Create the directory
                    externalStorageDir.mkdirs();
                }

                // Pick a file name that doesn't exist yet in the folder
                String outFile = externalStorageDir.getAbsolutePath();
                if (outFile != null) {
                    outFile = uniqueFilePath(outFile, destFileName, suffix);
                }

                if (outFile != null) {
                    fileUri = Uri.parse(outFile);
                    if (fileUri != null) {
                        externalFile = new File(fileUri.getPath());
                    }
                }

                // If we have a file, then now go ahead and copy data from asset to file
                if (externalFile != null) {
                    try {
                        final AssetFileDescriptor fd = getResources().getAssets().openFd(assetPath); // Source
                        copyAssetToFile(fd, externalFile);

                        // Trigger media scan on the new file
                        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // The scan runs asynchronously, so the media store query in setAsWallpaper
                        // may not see the file yet. That is why setAsWallpaper also inserts the
                        // file into the media store itself.
                        sendBroadcast(mediaScanIntent.setData(fileUri));

                    } catch (IOException e) {
                        // A failed copy leaves no partial file behind, and null is returned so
                        // that setAsWallpaper reports the failure.
                        e.printStackTrace();
                        externalFile.delete();
                        fileUri = null;
                    }
                }
            }
            return fileUri;
        } else {
            return null;
        }
    }

    /**
     * Handle wallpaper change notification messages, telling the user when a wallpaper
     * this activity set has been applied.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only wallpaper changes started from this activity produce a toast. The first change
            // broadcast received while pending clears the flag, whatever its source.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
