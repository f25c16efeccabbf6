package com.beldanix.songs.lasthits;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNameResolver {

    private ActivityNameResolver() {
    }

    /**
     * The label of the activity at index in activity_000_classes (names relative to the package).
     * Index -1, or an activity the package manager does not know, gives the app's label.
     */
    public static String getActivityName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        if (index != -1) {
            String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + className);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
