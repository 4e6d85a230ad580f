/*
 * Checks the door screen's event list, which is reached from cell 2. A sync reads the lock's
 * opening log, names each event from the passwords and fingerprints the app stored for the lock,
 * groups the rows under day headings, and clears the log on request. The tests drive the shared
 * lock object and move the clock with ShadowSystemClock so that events fall on different days.
 * They compare the screen text from Host.screen against the lock's own event times.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

import host.Host;
import host.LockDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class EventListActivityTest extends DoorGrid {

    @Test
    public void syncNamesTheOpeningsListsThemByDayWithoutDuplicatesAndClears() throws Exception {
        // A password and a fingerprint the app stored when they were put on the lock.
        int passwordId = lock.addPassword("135790");
        // The remark and user name stored here are what the event rows show in place of the raw
        // password and finger ids.
        Password password = new Password();
        password.setBluetooth_mac(MAC);
        password.setAuth_id((long) passwordId);
        password.setPassword("135790");
        password.setRemark("mum");
        password.setAddordelete(1);
        DBHelper.getInstance().addPassword(password);
        int fingerId = lock.addFingerprint();
        Fingerprint finger = new Fingerprint();
        finger.setBluetooth_mac(MAC);
        finger.setFinger_id((long) fingerId);
        finger.setUsername("dad");
        finger.setAddordelete(1);
        DBHelper.getInstance().addFingerprint(finger);

        lock.enterPassword("135790");
        ShadowSystemClock.advanceBy(Duration.ofDays(1)); // the lock's clock: a day on, until the app sets it
        lock.touchFingerprint(fingerId);
        final Activity door = openDoor();
        // Opening the door from the app connects to the lock and logs a third event after the app
        // has set the lock's clock, so this event falls on the same day as the password entry.
        click(door, R.id.btn_opendoor);
        waitForToast(string(R.string.toast_open_door_success));

        final Activity events = cell(door, 2);
        assertEquals(string(R.string.eventlist_empty), text(events, R.id.tv_empty));
        assertTrue(events.findViewById(R.id.empty).isShown());
        assertFalse(events.findViewById(R.id.layout_sync_remind).isShown());
        click(events, R.id.btn_sync_event);
        // The sync reminder layout appearing marks the end of the sync.
        waitFor(() -> events.findViewById(R.id.layout_sync_remind).isShown());

        // Three events are stored: the password entry, the fingerprint touch and the app's own
        // opening.
        assertEquals(3, DBHelper.getInstance().getEventsList(MAC).size());
        assertTrue(text(events, R.id.tv_last_time).startsWith(TimeUtils.getStringCurrentDate()));
        String screen = Host.screen(events);
        String[] shown = {string(R.string.event_pwd_action) + "\n  mum", string(R.string.event_finger_action) + "\n  dad",
                string(R.string.event_ble_action) + "\n  " + string(R.string.unknow)};
        int[] days = new int[3];
        for (int i = 0; i < 3; i++) {
            LockDevice.Event event = lock.getEvents().get(i);
            // Event times are in seconds, hence the factor of 1000. From index 11 on, the
            // "yyyy-MM-dd HH:mm:ss" string is the time of day that each row shows above its action
            // and name.
            String time = TimeUtils.longToStrDate(event.time * 1000);
            assertTrue(screen, screen.contains(time.substring(11) + "\n  " + shown[i]));
            days[i] = screen.indexOf(TimeUtils.strToStrWeekdayWithoutTime(time, "yyyy-MM-dd HH:mm:ss"));
        }
        // The finger event carries the next day, so its heading appears first on the screen. The
        // password event and the app event share one heading further down, so days[2] equals
        // days[0].
        assertTrue(screen, days[1] >= 0 && days[0] > days[1] && days[2] == days[0]);

        // Two seconds on, a second password entry gets a time of its own. The following sync
        // brings the total to 4, so the three events already synced are not stored again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        lock.enterPassword("135790");
        click(events, R.id.btn_sync_event);
        waitFor(() -> dialog() == null);
        assertEquals(4, DBHelper.getInstance().getEventsList(MAC).size());

        click(events, R.id.btn_right);
        assertTrue(dialogShows(string(R.string.aler_msg_clear_event)));
        // Clearing goes through a confirm dialog, after which the database is empty for this MAC
        // and the empty view returns.
        confirm();
        assertTrue(DBHelper.getInstance().getEventsList(MAC).isEmpty());
        assertTrue(events.findViewById(R.id.empty).isShown());
    }

    @Test
    public void anEventOfAKindTheAppDoesNotListIsKeptUnlabelled() throws Exception {
        final Activity events = cell(openDoor(), 2);
        lock.logEvent(LockDevice.EVENT_APP, 0);
        click(events, R.id.btn_sync_event);
        waitFor(() -> events.findViewById(R.id.layout_sync_remind).isShown());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Two seconds after the first sync, an event of another kind is logged. The second sync
        // still stores it, so the count is 2.
        lock.logEvent(5, 0);
        click(events, R.id.btn_sync_event);
        waitFor(() -> dialog() == null);
        assertEquals(2, DBHelper.getInstance().getEventsList(MAC).size());
    }

    @Test
    public void aLockWithoutOpeningsAndBluetoothOff() throws Exception {
        final Activity events = cell(openDoor(), 2);
        // With Bluetooth off, the sync stops at a toast and never reaches the lock.
        LockDevice.setBluetoothEnabled(false);
        click(events, R.id.btn_sync_event);
        assertEquals(string(R.string.please_open_ble), toast());

        LockDevice.setBluetoothEnabled(true);
        click(events, R.id.btn_sync_event);
        // A lock without events gives a toast, yet the sync reminder and the empty view both show.
        waitForToast(string(R.string.event_empty));
        assertTrue(events.findViewById(R.id.layout_sync_remind).isShown());
        assertTrue(events.findViewById(R.id.empty).isShown());
    }
}
