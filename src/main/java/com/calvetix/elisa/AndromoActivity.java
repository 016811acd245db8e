package com.calvetix.elisa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the audio screens: the subclass inflates its layout in {@link #setContentView()}, and
 * this class then sets up the toolbar and reports its colours through
 * {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether one of the parent screens named by an activity is part of this app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when one of the activity's {@link #getParentClassNamesArray()} names is an
         * activity declared in this app. Only the material style is built, so the theme name
         * does not change the answer.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared here: try the next name
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclasses finish their views (the music controls) after super.onCreate, so the
     * toolbar colours are handed over only now: the theme's colorPrimary as trim (-1 when the
     * theme has none) and -1 for the text colour, which makes the screen take it from the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /** Up goes back to the screen that opened this one. */
    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Called once the toolbar colours are known; -1 means "none" for either value. */
    protected void onToolbarSwatchReady(int colorWindowTrim, int colorTheme) {
    }

    /**
     * The screens call this from their onCreateOptionsMenu after adding their own items; no base
     * item is added (the screens add their own share action).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareAction) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The object kept across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
