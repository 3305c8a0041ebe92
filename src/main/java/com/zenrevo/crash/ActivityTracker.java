/*
 * Shared record of live activities and the started count; the app is foreground while the count is
 * positive.
 */
package com.zenrevo.crash;

import android.app.Activity;

import java.util.LinkedList;

class ActivityTracker {

    static final ActivityTracker instance = new ActivityTracker();

    LinkedList<Activity> activities;
    int startedCount = 0;

    boolean isForeground() {
        return startedCount > 0;
    }
}
