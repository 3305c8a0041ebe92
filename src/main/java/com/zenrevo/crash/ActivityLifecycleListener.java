/*
 * Feeds activity lifecycle events into the shared ActivityTracker. Creation adds an activity to
 * its list and destruction removes it. Start raises its started count and stop lowers it, and
 * isForeground reads that count.
 */
package com.zenrevo.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private final ActivityTracker tracker;

    ActivityLifecycleListener(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        tracker.activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The count depends on every start being paired with a stop. For example, A started, then
        // B started, then A stopped leaves it at 1.
        tracker.startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        tracker.activities.remove(activity);
    }
}
