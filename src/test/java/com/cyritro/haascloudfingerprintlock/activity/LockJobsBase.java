/*
 * Base for the lock list tests. Every user registered through user is remembered, and after each
 * test forgetLocks asks the shared server for that user's locks and deletes each one, so no lock
 * is left behind. The row helpers read the pull-to-refresh list's inner ListView, keyed by the
 * remark each row shows. relaunch restarts the app on the list, then creates and starts by hand
 * the SyncService that the list asked for.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.JobTestBase;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.service.SyncService;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import host.Host;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Users whose locks leave the shared server after each test, and the lock list as the user sees it. */
abstract class LockJobsBase extends JobTestBase {

    /**
     * Tokens of every user made through user during the current test; forgetLocks reads them.
     */
    private final List<String> tokens = new ArrayList<>();

    /** Registers the phone; the user's locks go from the server after the test. */
    protected String user(String phone) throws Exception {
        tokens.add(register(phone));
        // The token just added is the last in the list, and that token is returned.
        return tokens.get(tokens.size() - 1);
    }

    @After
    public void forgetLocks() throws Exception {
        for (String token : tokens) {
            // Each lock is deleted with its owner's token, one at a time, using the lock_id the
            // list call returned.
            for (JsonElement lock : call("GET", "/api/user/locks", token, null).getAsJsonArray("data")) {
                call("DELETE", "/api/user/locks/" + lock.getAsJsonObject().get("lock_id").getAsString(), token, null);
            }
        }
    }

    /** The app starts again on the lock list; Android creates the SyncService that the list starts. */
    protected Activity relaunch(String phone, String token) {
        // Services started earlier are cleared, so the next started service is the one the
        // relaunched list asks for.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Activity list = launchLoggedIn(phone, token);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Robolectric only records a started service, so the service is built from the recorded
        // intent and its create and startCommand are called here.
        Robolectric.buildService(SyncService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        return list;
    }

    /** The message of the showing dialog, or null. */
    static String message() {
        // The result is null when no dialog shows or when the dialog has no android.R.id.message
        // view.
        TextView message = dialog() == null ? null : (TextView) dialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The rows the lock list shows, top to bottom, by their remark. */
    static List<String> rows(Activity list) {
        return new ArrayList<>(rowViews(list).keySet());
    }

    static View row(Activity list, String remark) {
        return rowViews(list).get(remark);
    }

    private static Map<String, View> rowViews(Activity list) {
        ListView listView = ((PullToRefreshListView) list.findViewById(R.id.lv_lockmanage_lock)).getRefreshableView();
        // A LinkedHashMap keeps screen order. Two rows with the same remark give one entry at the
        // first row's position, mapped to the later row's view.
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView remark = (TextView) listView.getChildAt(i).findViewById(R.id.tv_locklist_lockremark);
            // Children that lack the remark view are skipped.
            if (remark != null) {
                rows.put(remark.getText().toString(), listView.getChildAt(i));
            }
        }
        return rows;
    }

    /** Swipes the row open and confirms the delete. */
    static void delete(Activity list, String remark) {
        ((SwipeLayout) row(list, remark).findViewById(R.id.item_ll_locklist)).open();
        // The swipe layout was opened on the line above so that the delete view can be clicked;
        // confirm then accepts the dialog it brings up.
        row(list, remark).findViewById(R.id.tv_locklist_delete).performClick();
        Host.idle();
        confirm();
    }
}
