/*
 * Drives the door screen of one lock through the UI, against the simulated `lock` device and
 * `server` from the base class. Each test calls door(), which creates a user and an active lock
 * and fills the phone, token and lockId fields that later server and database checks read. The
 * helpers back, gridOpens and syncList move between the door screen and its grid screens. They
 * finish the top screen, resume the one under it by hand and idle Host so queued work runs before
 * the next assertion.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;

import host.Host;
import host.LockDevice;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The door screen of a listed lock: open, status, manager, and what SyncService uploads. */
public class OpenDoorJobsTest extends LockJobsBase {

    /**
     * Set only by door(); a test that skips door() leaves them null, and a second door() call in
     * one test would overwrite them with a new user.
     */
    private String phone, token, lockId;

    /** A user with the stand-in lock active on the server, on its door screen from the list. */
    private Activity door() throws Exception {
        phone = newPhone();
        token = user(phone);
        lockId = addActiveLock(token, "Front door").get("lock_id").getAsString();
        // Starts at the logged-in lock list and opens the new lock's door screen; the title check
        // below confirms it is the lock just added.
        Activity door = doorScreen(launchLoggedIn(phone, token));
        assertEquals("Front door", text(door, R.id.title_cap));
        return door;
    }

    @Test
    public void opensTheDoorWithTheFirstStoredPasswordAfterLeadingToThePasswordList() throws Exception {
        lock.addPassword("135790");
        final Activity door = door();
        click(door, R.id.btn_opendoor);
        // The password lives only on the device and the app holds none yet, so the first press
        // shows the empty-password message instead of sending anything.
        assertEquals(string(R.string.toast_pwd_empty), message());
        confirm();
        Activity passwords = next(door);
        assertTrue(passwords instanceof PasswordListActivity);
        click(passwords, R.id.btn_sync_passwords);
        // The sync copies the device's password into the database; the wait polls until exactly
        // one usable row exists for MAC.
        waitFor(() -> DBHelper.getInstance().getUsefulPasswordsList(MAC).size() == 1);
        // Resuming the door screen after the list finishes lets it pick up the newly stored
        // password for the next press.
        back(passwords, door);

        click(door, R.id.btn_opendoor);
        waitForToast(string(R.string.toast_open_door_success));
        // A successful open also vibrates for 200 ms, read back from the shadow vibrator.
        assertEquals(200, shadowOf((Vibrator) door.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(lock.isLocked());
        assertEquals(LockDevice.EVENT_APP, lock.getEvents().get(0).type);

        // The lock's own passwords are cleared at the lock: it refuses the one the app keeps.
        lock.dropLink();
        Host.lock().setCode(lock.getCode());
        // Waits until the app's device reports the link as down, so the next press has to connect
        // again and is refused.
        waitFor(() -> !BaseApplication.getDevice().isConnected());
        click(door, R.id.btn_opendoor);
        waitForToast(string(R.string.toast_open_door_fail));
    }

    @Test
    public void managerOpensTheDoorScreensAndStatusReadsBatteryAndLockedState() throws Exception {
        Activity door = door();
        click(door, R.id.btn_right);
        Activity manager = next(door);
        assertEquals("Front door", text(manager, R.id.tv_lockmanager_remark));
        // The manager's first six grid cells must start the same screen classes as the door
        // screen's cells, compared position by position.
        for (int position = 0; position < 6; position++) {
            assertEquals(gridOpens(door, position), gridOpens(manager, position));
        }

        lock.setBattery(57);
        lock.setLocked(false);
        final Activity status = cell(manager, 3);
        // Before any read, the last-read field shows the not-synced text.
        assertEquals(string(R.string.not_sync_lock_status), text(status, R.id.tv_last_time));
        click(status, R.id.btn_right);
        // The right button reads the lock; polling on the battery text waits for the reply, and 57
        // becomes "57%".
        waitFor(() -> "57%".equals(text(status, R.id.tv_lock_batt)));
        assertEquals(string(R.string.unlocked), text(status, R.id.tv_inlockstatue));
        String readAt = text(status, R.id.tv_last_time);
        assertNotEquals(string(R.string.not_sync_lock_status), readAt);
        // The read time shown is the same string saved as the lock row's last_status_time.
        assertEquals(readAt, DBHelper.getInstance().getLock(phone, MAC).getLast_status_time());
    }

    @Test
    public void anUnansweredOpenLeftAndResumedStillTimesOut() throws Exception {
        Activity door = door();
        storePassword("135790");
        // Out of range, the lock never answers, so only the timeout can end the open.
        lock.setInRange(false);
        click(door, R.id.btn_opendoor);
        assertFalse(door.findViewById(R.id.btn_opendoor).isEnabled());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A full pause, stop, restart, start and resume cycle checks that leaving and coming back
        // neither cancels nor restarts the pending open.
        instrumentation.callActivityOnPause(door);
        instrumentation.callActivityOnStop(door);
        instrumentation.callActivityOnRestart(door);
        instrumentation.callActivityOnStart(door);
        instrumentation.callActivityOnResume(door);
        // Idling the main looper for 11 s lets the timeout fire; it then reports ble_timeout and
        // enables the button again.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(string(R.string.ble_timeout), toast());
        assertTrue(door.findViewById(R.id.btn_opendoor).isEnabled());
    }

    @Test
    public void aConnectionErrorEndsTheOpenAtOnce() throws Exception {
        Activity door = door();
        storePassword("135790");
        // The next connection fails with the given code, and the open ends with the fail toast
        // rather than waiting for the timeout.
        lock.failNextConnection(133);
        click(door, R.id.btn_opendoor);
        waitForToast(string(R.string.toast_open_door_fail));
    }

    @Test
    public void aRefusedLoginLeftWithoutRetryFreesTheGrid() throws Exception {
        Activity door = door();
        storePassword("135790");
        // Flips the lowest bit of the lock's hex code and writes it back as four upper-case hex
        // digits, e.g. "1A2B" -> 0x1A2B ^ 1 = 0x1A2A -> "1A2A", so the app's login no longer
        // matches.
        lock.setCode(String.format("%04X", Integer.parseInt(lock.getCode(), 16) ^ 1));
        click(door, R.id.btn_opendoor);
        waitFor(() -> string(R.string.touch_again).equals(message()));
        dialog().cancel();
        // After the retry dialog is cancelled, the grid responds again: cell 1 starts
        // TokenListActivity.
        assertEquals(TokenListActivity.class.getName(), gridOpens(door, 1));
    }

    /** A password the app keeps for the lock, so the open button sends it. */
    private static void storePassword(String value) {
        Password password = new Password();
        password.setBluetooth_mac(MAC);
        password.setPassword(value);
        password.setAddordelete(1);
        // Written straight to the database; the device itself never receives this password.
        DBHelper.getInstance().addPassword(password);
    }

    /** Leaves the top screen: the one under it resumes. */
    private static void back(Activity top, Activity under) {
        top.finish();
        // Resumes the lower screen explicitly after finishing the top one, then idles so its
        // resume work completes.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(under);
        Host.idle();
    }

    /** The screen a grid cell starts. */
    private static String gridOpens(Activity screen, int position) {
        ((GridView) screen.findViewById(R.id.gv_lockmanager)).performItemClick(null, position, position);
        Host.idle();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call reads the
        // screen its own click started; if the cell starts nothing, this throws.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void passwordFingerprintAndEventReadFromTheLockGoUpOnTheNextStartAndGoWithTheDeletedLock() throws Exception {
        lock.addPassword("135790");
        lock.addFingerprint();
        // Entering the password on the device leaves an event record, so the device holds one
        // password, one fingerprint and one event before the app logs in.
        lock.enterPassword("135790");
        Activity door = door();
        final DBHelper db = DBHelper.getInstance();
        // Cells 0, 4 and 2 are the password, fingerprint and event screens; each sync waits until
        // one row is stored but not yet uploaded.
        syncList(door, 0, R.id.btn_sync_passwords, () -> db.getNotSyncPasswordsList(phone).size() == 1);
        syncList(door, 4, R.id.btn_sync_fingerprint, () -> db.getNotSyncFingersList(phone).size() == 1);
        syncList(door, 2, R.id.btn_sync_event, () -> db.getNotSyncEventsList(phone).size() == 1);
        // A key is created so the lock deletion at the end has a token row to remove too.
        Activity tokens = cell(door, 1);
        click(tokens, R.id.btn_right);
        Activity create = next(tokens);
        type(create, R.id.et_creattoken_remark, "Guest");
        click(create, R.id.et_creattoken_type);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        click(create, R.id.btn_creattoken_creat);
        assertEquals(1, db.getTokenBeansList(MAC).size());

        // The upload happens on the next start; the wait polls the server until each of the three
        // record kinds holds exactly one entry.
        final Activity list = relaunch(phone, token);
        waitFor(() -> server.records(lockId, "authorities").size() == 1
                && server.records(lockId, "fingers").size() == 1 && server.records(lockId, "events").size() == 1);
        assertEquals("135790", server.records(lockId, "authorities").get(0).get("password").getAsString());
        // Rows count as synced once they are uploaded, but they remain stored locally.
        waitFor(() -> db.getNotSyncPasswordsList(phone).isEmpty() && db.getNotSyncFingersList(phone).isEmpty()
                && db.getNotSyncEventsList(phone).isEmpty());
        // The product is 1 only if each of the three lists holds exactly one row.
        assertEquals(1, db.getPasswordsList(MAC).size() * db.getFingersList(MAC).size() * db.getEventsList(MAC).size());

        waitFor(() -> rows(list).size() == 1);
        assertTrue(lock.isConnected());
        // Deleting the lock from the list disconnects it, removes it on the server and clears
        // every local row for MAC.
        delete(list, "Front door");
        waitFor(() -> rows(list).isEmpty());
        assertFalse(lock.isConnected());
        assertEquals(0, call("GET", "/api/user/locks", token, null).getAsJsonArray("data").size());
        // A sum of 0 needs all four lists to be empty.
        assertEquals(0, db.getPasswordsList(MAC).size() + db.getFingersList(MAC).size() + db.getEventsList(MAC).size()
                + db.getTokenBeansList(MAC).size());
    }

    /** Opens a grid screen of the door screen, syncs it from the lock and goes back. */
    private static void syncList(Activity door, int position, int syncButton, Callable<Boolean> stored) {
        // position picks the grid cell; stored is polled until the screen's sync has written its
        // rows.
        Activity screen = cell(door, position);
        click(screen, syncButton);
        waitFor(stored);
        back(screen, door);
    }
}
