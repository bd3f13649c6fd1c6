package com.mivorio.dev295341.app1010503;

import android.content.Context;

/**
 * Finds a podcast's list screen in R.array.activity_000_classes and its title in the parallel
 * R.array.activity_000_titles. An index of -1 means "not found".
 */
public class TitleResolver {
    public static int getTitleId(Context activity) {
        return getIndex(activity, activity.getClass().getName());
    }

    public static int getIndex(Context context, String className) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Falls back to the app name for -1 or any index outside the array.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
