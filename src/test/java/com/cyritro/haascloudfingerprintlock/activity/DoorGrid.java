/*
 * Helpers for tests that reach a lock's door screen. openDoor registers a fresh phone, puts an
 * active lock named front on it and logs in. find, tap and dialogShows locate views by their exact
 * shown text. find walks the view tree depth first and skips any view that is not VISIBLE,
 * together with its whole subtree.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.JobTestBase;

import host.Host;

/** The way to a lock's screens: lock list, tap the lock, the door screen's grid. */
abstract class DoorGrid extends JobTestBase {

    /** Registers a user with the stand-in lock activated and returns the door screen opened from the lock list. */
    protected Activity openDoor() throws Exception {
        String phone = newPhone();
        String token = register(phone);
        addActiveLock(token, "front");
        return doorScreen(launchLoggedIn(phone, token));
    }

    /** Taps the shown text: the click goes to the nearest view holding it that takes clicks. */
    protected static void tap(Activity activity, String text) {
        View view = find(activity, text);
        // A label is often a plain TextView inside a clickable row, so the tap climbs the parent
        // chain to the first view with a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.idle();
    }

    /** The shown view with exactly this text, or null. */
    protected static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Whether the showing dialog shows this text. */
    protected static boolean dialogShows(String text) {
        // dialog() is read twice; each call must return the same showing dialog for the text to be
        // searched in it.
        return dialog() != null && find(dialog().getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        // A view that is invisible or gone hides its children too, so its subtree is not searched
        // at all.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Children are searched in order and the first match wins, so when two views show the same
        // text the earlier one in the tree is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
