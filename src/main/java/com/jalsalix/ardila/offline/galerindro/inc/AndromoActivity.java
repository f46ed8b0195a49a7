package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the action bar with its title and up button,
 * and hands the bar's colours to the screen once the screen has built its views.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether the screen has a parent screen of this app to go back up to.
     */
    public static class ParentChecker {
        /**
         * @return true when the activity was opened from another screen of its task
         */
        public boolean isReachable(Activity activity, String style) {
            return !activity.isTaskRoot();
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout; called from onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so the screen's views exist when it gets the bar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        int textColor = toolbarTheme != 0 ? ThemeUtils.getThemeColor(this, toolbarTheme) : Color.WHITE;
        onToolbarSwatchReady(swatchColor, textColor);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called once the screen is up, to load the ads that wait for it.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return what the screen keeps across a configuration change
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
