package com.galbetra.BuenasNochesConFlores;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view, shows the up arrow where a parent screen can be
 * reached, goes to that parent on up, and gives the screen a delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    // How long after creation onDelayedAdLoad runs, in milliseconds
    private static final long AD_DELAY = 2000;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the class names of the possible parent activities: by default the home screen
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected abstract boolean isDetailActivity();

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    protected abstract boolean isToolbarEnabled();

    /**
     * Set this activity's content view.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_DELAY);
    }

    /**
     * Called a while after creation, so that a screen can load its ads again.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(final int titleId) {
        setTitle(titleId);
    }

    /**
     * Up goes to the first parent that can be reached.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Intent intent = new Intent().setClassName(this, ParentChecker.findParent(this));
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a parent activity can be reached: one of the parent class names that is
     * not the activity itself and is declared in the manifest.
     */
    public static class ParentChecker {
        /**
         * @param activity the activity asking
         * @param style the navigation style of the app
         * @return true when the activity has a parent to go up to
         */
        public boolean isReachable(final AndromoActivity activity, final String style) {
            return findParent(activity) != null;
        }

        static String findParent(final AndromoActivity activity) {
            for (final String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not declared, so not reachable
                    }
                }
            }
            return null;
        }
    }
}
