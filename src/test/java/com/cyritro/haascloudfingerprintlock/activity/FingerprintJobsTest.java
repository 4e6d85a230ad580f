/*
 * Exercises the fingerprint screens reached from the door screen's cell 4: enrolling with three
 * touches, refusing an empty name, showing the lock's failure codes, deleting one row or all rows,
 * and syncing the phone's stored set with the lock. Each test seeds the lock through the shared
 * lock object and the phone through DBHelper rows keyed by MAC. It then compares three views of
 * the same data: the lock's fingerprint ids, stored() for the database, and rows() for the list on
 * screen.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.JobTestBase;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.daimajia.swipe.SwipeLayout;

import host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FingerprintJobsTest extends JobTestBase {

    /**
     * Logs in with the stand-in lock on the account (and these finger id / user name pairs stored
     * for it on the phone), taps the lock in the lock list and the door screen's fingerprints cell.
     */
    private Activity openFingerprintList(String... stored) throws Exception {
        String phone = newPhone();
        String token = register(phone);
        String lockId = addActiveLock(token, "Front door").get("lock_id").getAsString();
        // stored is read in pairs, a finger id then a user name, so it needs an even length; an
        // odd one reads past the end of the array.
        for (int i = 0; i < stored.length; i += 2) {
            Fingerprint f = new Fingerprint();
            f.setBluetooth_mac(MAC);
            f.setLock_id(lockId);
            f.setFinger_id(Long.valueOf(stored[i]));
            f.setUsername(stored[i + 1]);
            f.setRemark("");
            f.setAddordelete(0);
            f.setIs_sync(1);
            DBHelper.getInstance().addFingerprint(f);
        }
        Activity list = cell(doorScreen(launchLoggedIn(phone, token)), 4);
        // Cell 4 of the grid must open FingerprintListActivity, so a change in the grid order
        // fails here and not later in a cast.
        assertTrue(list instanceof FingerprintListActivity);
        return list;
    }

    /** The rows the list shows: user name and finger. */
    private static List<String> rows(Activity list) {
        // Rows are laid out by work on the main looper, so 20 ms of it are run before the children
        // are read.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        ListView view = (ListView) list.findViewById(R.id.lv_lockmanage_fingerprint);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView user = (TextView) view.getChildAt(i).findViewById(R.id.tv_fingerprint_user);
            // Children that lack the user text view are skipped.
            if (user != null) {
                // Each row becomes the user name, a space and the finger text, so a row with no
                // finger text reads as, for example, "Alice ".
                out.add(user.getText() + " " + ((TextView) view.getChildAt(i).findViewById(R.id.tv_fingerprint_info)).getText());
            }
        }
        return out;
    }

    /** Finger ids and user names stored for the lock. */
    private static List<String> stored() {
        List<String> out = new ArrayList<>();
        // Only the rows that getUsefulFingersList returns for MAC are read; they are sorted so
        // that comparisons do not depend on database order.
        for (Fingerprint f : DBHelper.getInstance().getUsefulFingersList(MAC)) {
            out.add(f.getFinger_id() + " " + f.getUsername());
        }
        Collections.sort(out);
        return out;
    }

    private static void enrol(final Activity add) {
        click(add, R.id.btn_entry);
        // The result layout shows after a failure as well as after a success, so callers check its
        // text.
        waitFor(() -> add.findViewById(R.id.ll_entry_result).isShown());
    }

    /** Swipes the row open and taps its delete, then confirms. */
    private static void deleteRow(Activity list, int row) {
        ListView view = (ListView) list.findViewById(R.id.lv_lockmanage_fingerprint);
        ((SwipeLayout) view.getChildAt(row).findViewById(R.id.item_ll_fingerprint)).open();
        view.getChildAt(row).findViewById(R.id.tv_fingerprint_delete).performClick();
        Host.idle();
        confirm();
    }

    @Test
    public void enrolsAFingerprintWithThreeTouchesAndListsIt() throws Exception {
        // A row left on the phone under the id the lock hands out again is replaced.
        Activity list = openFingerprintList("1", "Old");
        click(list, R.id.btn_right);
        Activity add = next(list);
        type(add, R.id.et_fingerprint_user, "Alice");
        // The right hand and finger two give the finger text that the list row shows at the end of
        // the test.
        click(add, R.id.rbtn_right);
        add.findViewById(R.id.right_handview).findViewById(R.id.two).performClick();
        final List<String> prompts = new ArrayList<>();
        ((TextView) add.findViewById(R.id.tv_entrying)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                prompts.add(s.toString());
            }
        });
        enrol(add);

        assertTrue(prompts.containsAll(Arrays.asList(string(R.string.entry_finger),
                string(R.string.second_entry_finger), string(R.string.third_entry_finger))));
        assertEquals(string(R.string.entry_success), text(add, R.id.tv_entry_result));
        // The lock hands out id 1, the id of the "Old" row seeded on the phone; stored() then
        // shows that row replaced by Alice, not kept beside it.
        assertEquals(Collections.singletonList(1), lock.getFingerprints());
        click(add, R.id.btn_entry_result);
        // The result button finishes the add screen, and the list it returns to shows the new row.
        assertTrue(add.isFinishing());
        assertEquals(Collections.singletonList("1 Alice"), stored());
        assertEquals(Collections.singletonList("Alice 右手食指"), rows(list));
    }

    @Test
    public void enrolmentRefusesAnEmptyNameAndShowsTheLocksFailureCodes() throws Exception {
        Activity list = openFingerprintList();
        click(list, R.id.btn_right);
        Activity add = next(list);
        click(add, R.id.btn_entry);
        // With the name empty, the entry button only toasts, and the hand choice stays shown.
        assertEquals(string(R.string.toast_edit_finger_info), toast());
        assertTrue(add.findViewById(R.id.ll_choose_hand).isShown());

        type(add, R.id.et_fingerprint_user, "Bob");
        // Each pair is a code that the lock fails the next enrolment with and the message the
        // screen must then show. The same add screen serves every pair, because retry leads back
        // to the hand choice.
        int[][] failures = {{0, R.string.entry_fail}, {4, R.string.finger_max}, {5, R.string.without_user},
                {7, R.string.finger_existing}, {0x84, R.string.get_finger_error}};
        for (int[] failure : failures) {
            lock.failNextEnrolment(failure[0]);
            enrol(add);
            assertEquals(string(failure[1]), text(add, R.id.tv_entry_result));
            assertEquals(string(R.string.retry), text(add, R.id.btn_entry_result));
            click(add, R.id.btn_entry_result);
            assertTrue(add.findViewById(R.id.ll_choose_hand).isShown());
        }
        // No failure leaves a fingerprint on the lock or a row on the phone.
        assertTrue(lock.getFingerprints().isEmpty());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void deletesASwipedFingerprintOnTheLockAndInTheDb() throws Exception {
        lock.addFingerprint();
        lock.addFingerprint();
        Activity list = openFingerprintList("1", "Alice", "2", "Bob");
        // Both seeded rows have no finger text, hence the trailing space after each name.
        assertEquals(Arrays.asList("Alice ", "Bob "), rows(list));
        deleteRow(list, 0);
        // The delete finishes in the background, so the test waits for the database first and then
        // checks the lock and the list.
        waitFor(() -> stored().size() == 1);
        assertEquals(Collections.singletonList(2), lock.getFingerprints());
        assertEquals(Collections.singletonList("2 Bob"), stored());
        assertEquals(Collections.singletonList("Bob "), rows(list));
    }

    @Test
    public void aFingerprintTheLockNoLongerHasIsStillDeletedOnThePhone() throws Exception {
        // Only id 1 exists on the lock. Deleting Bob's row, id 2, still removes it from the phone,
        // and the lock keeps id 1.
        lock.addFingerprint();
        Activity list = openFingerprintList("1", "Alice", "2", "Bob");
        deleteRow(list, 1);
        waitFor(() -> stored().size() == 1);
        assertEquals(Collections.singletonList(1), lock.getFingerprints());
        assertEquals(Collections.singletonList("Alice "), rows(list));
    }

    @Test
    public void clearsAllFingerprintsOnTheLock() throws Exception {
        lock.addFingerprint();
        lock.addFingerprint();
        Activity list = openFingerprintList("1", "Alice", "2", "Bob");
        click(list, R.id.btn_clear_fingerprint);
        confirm();
        // The clear is confirmed in a dialog; afterwards the empty view and its text replace the
        // list.
        waitFor(() -> stored().isEmpty());
        assertTrue(lock.getFingerprints().isEmpty());
        assertTrue(rows(list).isEmpty());
        assertEquals(string(R.string.fingerprintlist_empty), text(list, R.id.tv_empty));
        assertTrue(list.findViewById(R.id.empty).isShown());
    }

    @Test
    public void syncReplacesTheStoredSetWithTheLocksAndNamesNewOnesUnknown() throws Exception {
        lock.addFingerprint();
        lock.addFingerprint();
        // The lock holds ids 1 and 2, and the phone holds 1 and 3. After the sync, 1 keeps its
        // name, 3 is gone, and 2 arrives with the unknown string as its name.
        Activity list = openFingerprintList("1", "Alice", "3", "Gone");
        click(list, R.id.btn_sync_fingerprint);
        final String unknown = string(R.string.unknow);
        waitFor(() -> stored().equals(Arrays.asList("1 Alice", "2 " + unknown)));
        assertEquals(Arrays.asList("Alice ", unknown + " "), rows(list));
    }

    @Test
    public void syncOfALockWithoutFingerprintsSaysSoAndEmptiesTheList() throws Exception {
        Activity list = openFingerprintList("1", "Alice");
        click(list, R.id.btn_sync_fingerprint);
        // A lock with no fingerprints gives a toast and removes the phone's rows for it.
        waitForToast(string(R.string.fingers_empty));
        assertTrue(stored().isEmpty());
        assertTrue(rows(list).isEmpty());
    }
}
