package com.beldanix.songs.lasthits;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base screen: sets the content view, makes the layout's toolbar the action bar and hands its
 * colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The colours are handed over once the subclass's onCreate has built its views, so the hook
     * can colour them. -1 means no toolbar colour or no title colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        int titleColor = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
            titleColor = ThemeUtils.getPrimaryTextColor(toolbar.getContext());
        }
        onToolbarSwatchReady(toolbarColor, titleColor);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The inflater and the flag are not used: the framework decides how the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names relative to the package, as in activity_000_classes.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

    /**
     * Finds whether an activity can go up: its declared parent activity must be one of the
     * classes named by getParentClassNamesArray.
     */
    public static class ParentResolver {

        /**
         * The style name does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            String parentName = NavUtils.getParentActivityName(activity);
            if (parentName == null || !(activity instanceof AndromoActivity)) return false;
            String packagePrefix = activity.getPackageName() + ".";
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (parentName.equals(packagePrefix + className)) return true;
            }
            return false;
        }
    }
}
