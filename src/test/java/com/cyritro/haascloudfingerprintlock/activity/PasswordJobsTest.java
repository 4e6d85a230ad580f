/*
 * Drives the password screens in cell 0 of the door screen against the simulated lock: syncing the
 * lock's passwords into the list, adding normal, super and cycle passwords, input checks, delete,
 * clear and remark edits. Each test calls open() to create a fresh user and lock and land on a
 * grid cell. Commands then start from a button, and waitForLock or waitForResult poll until the
 * command's dialogs end or its result appears. backTo resumes the list after a screen on top
 * finishes. rows() waits until the list has both settled and been laid out. The app's rows, from
 * stored(), are compared against lock.getPasswords() on the device.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.JobTestBase;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.daimajia.swipe.SwipeLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import host.Host;
import host.LockDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Password jobs from the door screen's grid: list, add, checks, delete, clear, sync, remark. */
public class PasswordJobsTest extends JobTestBase {

    /** A user with the lock, from the start: lock list -> door screen -> this grid cell. */
    private Activity open(int cell) throws Exception {
        String phone = newPhone();
        // Uses register here rather than user; the lock is added as active, so the door screen
        // opens straight away.
        String token = register(phone);
        addActiveLock(token, "Front");
        return cell(doorScreen(launchLoggedIn(phone, token)), cell);
    }

    /** Waits until the touch/progress dialogs of a lock command are gone. */
    static void waitForLock() {
        // Polls until no dialog is up; a dialog that stays open, such as an unconfirmed result,
        // keeps this waiting.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() == null;
            }
        });
    }

    private static List<Password> stored() {
        // Only the app's usable rows for MAC are counted; rows that exist only on the device are
        // not included.
        return DBHelper.getInstance().getUsefulPasswordsList(MAC);
    }

    /** The password list's rows, once it shows n of them (and its footer). */
    private static List<View> rows(Activity list, final int n) {
        final ListView lv = (ListView) list.findViewById(R.id.lv_modifylock_addpassword);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // n + 1 because the list carries a footer; the adapter count and the laid-out
                // child count must both match, so getChildAt returns current rows. For n = 0 it
                // waits until only the footer is left.
                return lv.getAdapter().getCount() == n + 1 && lv.getChildCount() == n + 1;
            }
        });
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The first n children are the password rows; the footer, last, is left out.
            rows.add(lv.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void sync(Activity list) {
        click(list, R.id.btn_sync_passwords);
        waitForLock();
    }

    /** Fills in the add screen and presses add (the type radio by id). */
    private static void fill(Activity add, String remark, String value, int type) {
        type(add, R.id.et_addpassword_passwordremark, remark);
        type(add, R.id.et_addpwd_input, value);
        ((RadioButton) add.findViewById(type)).setChecked(true);
        Host.idle();
    }

    /** Adds through the add screen; confirms the result dialog, which closes the screen. */
    private static void add(Activity list, String remark, String value, int type) {
        click(list, R.id.btn_right);
        final Activity add = next(list);
        fill(add, remark, value, type);
        click(add, R.id.btn_addpassword);
        waitForResult();
        confirm();
        // Confirming the result dialog is what finishes the add screen, so the list must be
        // resumed by hand afterwards.
        assertTrue(add.isFinishing());
        backTo(list);
    }

    /** The screen on top finished: Android resumes the one below (it takes the lock's replies again). */
    static void backTo(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Host.idle();
    }

    /** Picks a time in the screen's time picker dialog, through the listener the screen set. */
    private static void pickTime(Activity add, int view, int hour, int minute) throws Exception {
        click(add, view);
        // The screen shows its picker as a fragment tagged "timepicker"; the lookup fails if the
        // click did not add it.
        TimePickerDialog picker = (TimePickerDialog) ((FragmentActivity) add).getSupportFragmentManager()
                .findFragmentByTag("timepicker");
        assertTrue(picker.isAdded());
        // Reaches the listener the screen registered through the picker's private mCallback field
        // and calls it with a null view; the screen's own handler then fills the time text.
        Field callback = TimePickerDialog.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((TimePickerDialog.OnTimeSetListener) callback.get(picker)).onTimeSet(null, hour, minute);
        picker.dismiss();
        Host.idle();
    }

    @Test
    public void syncShowsTheLocksPasswordsMaskedAndTheEyeShowsThem() throws Exception {
        // The first password's id is kept so it can be deleted on the device later.
        int first = lock.addPassword("123456");
        lock.addPassword("7654321");
        Activity list = open(0);
        sync(list);
        List<View> rows = rows(list, 2);
        // Passwords read from the lock carry no remark, so the row shows the unknow string.
        assertEquals(string(R.string.unknow), text(rows.get(0), R.id.tv_password_remark));
        // The text holds the real digits even while masked; masking is only the view's
        // transformation method.
        assertEquals("7654321", text(rows.get(1), R.id.tv_password_value));
        assertTrue(masked(list));
        // Tapping the value area toggles masking; rows are looked up again after each toggle
        // rather than reusing the old views.
        rows.get(0).findViewById(R.id.rl_password_value).performClick();
        assertFalse(masked(list));
        rows(list, 2).get(0).findViewById(R.id.rl_password_value).performClick();
        assertTrue(masked(list));

        // The lock's set replaces the stored one; none left: "no passwords" and an empty list.
        lock.deletePassword(first);
        sync(list);
        assertEquals("7654321", text(rows(list, 1).get(0), R.id.tv_password_value));
        assertEquals(1, stored().size());
        lock.deletePassword(lock.getPasswords().get(0).id);
        sync(list);
        // When the lock has no passwords left, a sync reports passwords_empty and empties the
        // stored rows.
        assertEquals(string(R.string.passwords_empty), toast());
        assertTrue(stored().isEmpty());
        rows(list, 0);
        assertTrue(list.findViewById(R.id.empty).isShown());
    }

    /** Whether the first of two rows shows its value masked. */
    private static boolean masked(Activity list) {
        TextView value = (TextView) rows(list, 2).get(0).findViewById(R.id.tv_password_value);
        return value.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    @Test
    public void addsANormalPasswordWithTheIdTheLockGives() throws Exception {
        // The lock already holds one password, so the new one is the second on the device, while
        // the app stores only the new one because nothing was synced.
        lock.addPassword("111111");
        Activity list = open(0);
        add(list, "Cleaner", "12345678", R.id.rbtn_normal_pwd);

        LockDevice.Password onLock = lock.getPasswords().get(1);
        assertEquals("12345678", onLock.value);
        assertEquals(1, onLock.type);
        Password row = stored().get(0);
        // The stored auth_id is the id the lock gave the new password.
        assertEquals(onLock.id, (long) row.getAuth_id());
        // The type is stored as this label string, while the device keeps the number 1.
        assertEquals("普通密码", row.getType());
        assertEquals("Cleaner", text(rows(list, 1).get(0), R.id.tv_password_remark));
    }

    @Test
    public void addsSuperAndCyclePasswordsAndASyncKeepsThem() throws Exception {
        Activity list = open(0);
        add(list, "Boss", "654321", R.id.rbtn_super_pwd);

        click(list, R.id.btn_right);
        Activity add = next(list);
        fill(add, "Nanny", "24680135", R.id.rbtn_cycle_pwd);
        ((CheckBox) add.findViewById(R.id.cbox_mon)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.cbox_wed)).setChecked(true);
        pickTime(add, R.id.tv_start_time, 8, 0);
        pickTime(add, R.id.tv_end_time, 18, 30);
        // The start time is shown with seconds, "08:00:00", while the stored start_time below is
        // "08:00".
        assertEquals("08:00:00", text(add, R.id.tv_start_time));
        click(add, R.id.btn_addpassword);
        waitForResult();
        confirm();
        backTo(list);

        List<LockDevice.Password> onLock = lock.getPasswords();
        // On the device a super password has type 255 and a cycle password has type 2.
        assertEquals(255, onLock.get(0).type);
        assertEquals("654321", onLock.get(0).value);
        LockDevice.Password cycle = onLock.get(1);
        assertEquals(2, cycle.type);
        // With Monday and Wednesday checked, the day field is 32 + 8 = 40; the app stores the same
        // 40 as cycle.
        assertEquals(32 + 8, cycle.weekdays);
        assertEquals(8, cycle.startHour);
        assertEquals(18, cycle.endHour);
        assertEquals(30, cycle.endMinute);
        assertEquals("超级密码", stored().get(0).getType());
        assertEquals("周期密码", stored().get(1).getType());
        assertEquals(40, (int) stored().get(1).getCycle());

        // The lock's last record is the cycle password: the sync must still finish.
        sync(list);
        // After the sync, the cycle row still has its remark, cycle and start and end times, which
        // shows the app's data is kept when the lock's set replaces the stored one.
        List<Password> rows = stored();
        assertEquals(2, rows.size());
        assertEquals("Nanny", rows.get(1).getRemark());
        assertEquals("周期密码", rows.get(1).getType());
        assertEquals(40, (int) rows.get(1).getCycle());
        assertEquals("08:00", rows.get(1).getStart_time());
        assertEquals("18:30", rows.get(1).getEnd_time());
        assertEquals("Boss", text(rows(list, 2).get(0), R.id.tv_password_remark));
    }

    /** Waits for the add screen's result dialog. */
    private static void waitForResult() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Guards against no dialog being up; it returns true only when the dialog's
                // message view reads add_success.
                TextView message = dialog() == null ? null : (TextView) dialog().findViewById(android.R.id.message);
                return message != null && string(R.string.add_success).equals(message.getText().toString());
            }
        });
    }

    @Test
    public void addRefusesIncompleteOrWrongInputAndReportsAFullLock() throws Exception {
        Activity list = open(0);
        click(list, R.id.btn_right);
        Activity add = next(list);
        // Each row gives remark, value, type radio and expected toast; all rows run on the same
        // add screen, and fill overwrites the previous values.
        Object[][] cases = {
                {"", "123456", R.id.rbtn_normal_pwd, R.string.complete_pwd_info},
                {"a", "", R.id.rbtn_normal_pwd, R.string.toast_add_pwd_null},
                {"a", "12345", R.id.rbtn_normal_pwd, R.string.toast_pwd_length_error},
                {"a", "1234567", R.id.rbtn_super_pwd, R.string.toast_superpwd_length_error},
                {"a", "1234567", R.id.rbtn_cycle_pwd, R.string.please_set_cycle_weekday},
        };
        for (Object[] c : cases) {
            fill(add, (String) c[0], (String) c[1], (Integer) c[2]);
            click(add, R.id.btn_addpassword);
            assertEquals(string((Integer) c[3]), toast());
        }
        ((CheckBox) add.findViewById(R.id.cbox_sun)).setChecked(true);
        click(add, R.id.btn_addpassword);
        assertEquals(string(R.string.please_set_cycle_time), toast());
        pickTime(add, R.id.tv_start_time, 18, 0);
        // 18:00 to 08:00 is refused because the start must be earlier than the end.
        pickTime(add, R.id.tv_end_time, 8, 0);
        click(add, R.id.btn_addpassword);
        assertEquals(string(R.string.start_should_less_than_end), toast());
        assertTrue(lock.getPasswords().isEmpty());
        // None of these refusals reached the device: it holds no passwords and was never
        // connected.
        assertFalse(lock.isConnected());

        // A full lock answers with fail byte 4.
        for (int i = 0; i < 100; i++) {
            // Fills the device with 100 six-digit passwords, 100000 to 100099, so the next add is
            // refused as full.
            lock.addPassword(String.valueOf(100000 + i));
        }
        fill(add, "a", "87654321", R.id.rbtn_normal_pwd);
        click(add, R.id.btn_addpassword);
        waitForToast(string(R.string.toast_pwd_count_max));
        // The refused add stores nothing in the app.
        assertTrue(stored().isEmpty());
        // The lock answered: its 10 s timeout must not report a lost connection afterwards.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(string(R.string.toast_pwd_count_max), toast());
    }

    @Test
    public void deletesOnePasswordOnTheLockAndInTheList() throws Exception {
        lock.addPassword("123456");
        // The middle password's id is kept so it can be removed on the device behind the app's
        // back.
        int gone = lock.addPassword("234567");
        lock.addPassword("345678");
        Activity list = open(0);
        sync(list);

        // Deleting row 0 of 3 removes it on both sides, so "234567" becomes the first row.
        delete(list, 3, 0);
        assertEquals(2, lock.getPasswords().size());
        assertEquals("234567", text(rows(list, 2).get(0), R.id.tv_password_value));
        assertEquals(2, stored().size());

        // Already gone from the lock (fail byte 5): the row goes too.
        lock.deletePassword(gone);
        // The device no longer holds this password; the app's delete still drops the row, leaving
        // only "345678" in the list, the database and the device.
        delete(list, 2, 0);
        assertEquals("345678", text(rows(list, 1).get(0), R.id.tv_password_value));
        assertEquals(1, stored().size());
        assertEquals(1, lock.getPasswords().size());
    }

    /** Swipes row i open, taps its delete and confirms. */
    private static void delete(Activity list, int n, int i) {
        View row = rows(list, n).get(i);
        ((SwipeLayout) row.findViewById(R.id.item_ll_passwordmanager)).open();
        row.findViewById(R.id.tv_password_delete).performClick();
        Host.idle();
        confirm();
        waitForLock();
    }

    @Test
    public void clearsAllPasswordsOnTheLock() throws Exception {
        lock.addPassword("123456");
        lock.addPassword("234567");
        Activity list = open(0);
        sync(list);
        // Waits for both rows to show before clearing, so the clear starts from a filled list.
        rows(list, 2);
        click(list, R.id.btn_clear_passwords);
        confirm();
        waitForLock();
        assertTrue(lock.getPasswords().isEmpty());
        assertTrue(stored().isEmpty());
        rows(list, 0);
    }

    @Test
    public void editsAPasswordsRemark() throws Exception {
        lock.addPassword("123456");
        Activity list = open(0);
        sync(list);
        // Tapping the row content opens the edit screen, which uses the add screen's field ids.
        rows(list, 1).get(0).findViewById(R.id.ll_content).performClick();
        Activity content = next(list);
        assertEquals("123456", text(content, R.id.et_addpwd_input));
        // Only the remark can change; the value field shows the password but is disabled.
        assertFalse(content.findViewById(R.id.et_addpwd_input).isEnabled());
        // The spaces around the remark are trimmed, so it is saved as "Gardener".
        type(content, R.id.et_addpassword_passwordremark, " Gardener ");
        click(content, R.id.btn_addpassword);
        // Saving finishes the screen at once, with no lock command or result dialog to wait for.
        assertTrue(content.isFinishing());

        assertEquals("Gardener", text(rows(list, 1).get(0), R.id.tv_password_remark));
        assertEquals("Gardener", stored().get(0).getRemark());
        // A later sync keeps the remark.
        sync(list);
        assertEquals("Gardener", stored().get(0).getRemark());
    }
}
