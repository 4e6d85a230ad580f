/*
 * Keeps a static list of live activities so that all of them can be closed in one call.
 */
package com.cyritro.haascloudfingerprintlock.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有Activity: the base activities add themselves in onCreate and remove themselves in
 * onDestroy, so finishAll can close every open screen (logout).
 */
public class ActivityCollector {

    private static List<Activity> activities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every collected activity that is not already finishing and empties the list.
     */
    public static void finishAll() {
        // Iterates over a copy, so any removeActivity reached while finishing cannot disturb the
        // loop; activities already finishing are not finished again.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared at the end, so no reference stays even for activities whose onDestroy has not
        // run yet.
        activities.clear();
    }
}
