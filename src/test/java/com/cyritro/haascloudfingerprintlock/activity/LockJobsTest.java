/*
 * Tests the lock list and the screens it leads to, against the server and the lock object. The
 * cases cover listing with pull to refresh and a Bluetooth warning, keeping stored locks when a
 * request is dropped, adding a lock by typed MAC, by nearby scan or by a QR frame fed to the
 * camera, activation from the list and through SyncService after the server missed it, and
 * renaming. Users come from the base's user method, so their locks are deleted after each test.
 * The helpers at the end open the add screen, pass its 10 s timeout, pull the list and build a
 * camera frame.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.fragment.AddLockFragment;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import host.Host;
import host.LockDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Lock list, add (typed, scanned, QR), activate with SyncService, rename. */
public class LockJobsTest extends LockJobsBase {

    @Test
    public void listShowsTheUsersLocksRefreshesOnPullAndWarnsWhileBluetoothIsOff() throws Exception {
        String phone = newPhone();
        String token = user(phone);
        addActiveLock(token, "Front door");
        final Activity list = launchLoggedIn(phone, token);
        waitFor(() -> rows(list).equals(Arrays.asList("Front door")));
        // The listed locks are also stored on the phone under this phone number.
        assertEquals(1, DBHelper.getInstance().getLocksList(phone).size());
        assertEquals(View.GONE, list.findViewById(R.id.locklist_ble_remind).getVisibility());

        // A lock added on the server directly shows only after the list is pulled.
        call("POST", "/api/user/locks", token, "{\"bluetooth_mac\":\"A1B2C3D4E5F6\",\"remark\":\"Back door\"}");
        pull(list.findViewById(R.id.lv_lockmanage_lock));
        waitFor(() -> rows(list).equals(Arrays.asList("Front door", "Back door")));
        assertEquals(2, DBHelper.getInstance().getLocksList(phone).size());

        // Turning Bluetooth off shows the reminder bar, and tapping the bar starts the system
        // request to enable Bluetooth.
        LockDevice.setBluetoothEnabled(false);
        Host.idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.locklist_ble_remind).getVisibility());
        assertEquals(string(R.string.open_ble_remind), text(list, R.id.tv_remind));
        click(list, R.id.locklist_ble_remind);
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        LockDevice.setBluetoothEnabled(true);
        // The reply to that request arrives with Bluetooth back on, and the bar hides again.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(View.GONE, list.findViewById(R.id.locklist_ble_remind).getVisibility());
    }

    @Test
    public void aLostConnectionWhileListingIsReportedAndKeepsTheUserLoggedInWithTheStoredLocks() throws Exception {
        String phone = newPhone();
        String token = user(phone);
        addActiveLock(token, "Front door");
        final Activity first = launchLoggedIn(phone, token);
        waitFor(() -> rows(first).size() == 1);
        // Requests to the lock list path are dropped; drop(null) runs in finally, whatever the
        // asserts in between do.
        server.drop("/api/user/locks");
        try {
            final Activity list = launchLoggedIn(phone, token);
            // The second launch meets the dropped request: the error toast shows, yet the row
            // still comes from the lock stored at the first launch.
            waitForToast("未知错误,请重试");
            waitFor(() -> rows(list).equals(Arrays.asList("Front door")));
        } finally {
            server.drop(null);
        }
        // The failed request does not log the user out, since the remembered token is unchanged.
        assertEquals(token, MySharedPreferences.getRememberHttpToken());
    }

    @Test
    public void theAddScreenKeepsOneFormWhenRecreated() {
        ActivityController<AddLockActivity> add = Robolectric.buildActivity(AddLockActivity.class).setup();
        // Recreating the add screen must not add a second AddLockFragment beside the one restored.
        add.recreate();
        int forms = 0;
        for (android.app.Fragment fragment : add.get().getFragmentManager().getFragments()) {
            forms += fragment instanceof AddLockFragment ? 1 : 0;
        }
        assertEquals(1, forms);
        add.pause().stop().destroy();
    }

    @Test
    public void addsALockByItsTypedMacThenListsIt() throws Exception {
        String phone = newPhone();
        String token = user(phone);
        // The MAC is typed in lower case, yet the server is expected to hold it in upper case.
        final Activity add = addLockScreen(phone, token, MAC.toLowerCase());
        click(add, R.id.btn_lockinfo_save);
        // The title changing to the success text marks the end of the add.
        waitFor(() -> string(R.string.add_success).equals(text(add, R.id.title_cap)));

        JsonObject onServer = onlyLock(token);
        assertEquals(MAC, onServer.get("bluetooth_mac").getAsString());
        assertEquals(1, onServer.get("is_active").getAsInt());
        assertEquals(lock.getMcuVersion(), onServer.get("mcu_version").getAsString());
        // The lock's code must equal the lock_token the server issued for it.
        assertEquals(onServer.get("lock_token").getAsString(), lock.getCode());
        Lock stored = DBHelper.getInstance().getLock(phone, MAC);
        // Add step 3 with is_active 1 is the stored state of a finished add. The SyncService test
        // below stores step 2 when the server misses the activation.
        assertEquals(3, (int) stored.getAdd_step());
        assertEquals(1, (int) stored.getIs_active());

        click(add, R.id.btn_return);
        final Activity relisted = next(add);
        waitFor(() -> rows(relisted).equals(Arrays.asList("Front door")));
    }

    @Test
    public void addRefusesMissingFieldsABadMacAndALockAddedBefore() throws Exception {
        // Another user activates the lock at MAC first, so this user's add of the same MAC must be
        // refused.
        String other = user(newPhone());
        addActiveLock(other, "Theirs");
        String phone = newPhone();
        String token = user(phone);
        Activity list = launchLoggedIn(phone, token);
        click(list, R.id.btn_right);
        Activity add = next(list);

        type(add, R.id.et_lockinfo_remark, "Front door");
        click(add, R.id.btn_lockinfo_save);
        assertEquals(string(R.string.toast_complete_info), toast());
        // G is not a hex digit, so the MAC check refuses this value with its own toast.
        type(add, R.id.et_lock_bluetooth_mac, "C8FD1900166G");
        click(add, R.id.btn_lockinfo_save);
        assertEquals(string(R.string.toast_mac_error), toast());

        type(add, R.id.et_lock_bluetooth_mac, MAC);
        click(add, R.id.btn_lockinfo_save);
        waitFor(add::isFinishing);
        // The add screen finishes with the server's message as a toast, and this user ends up with
        // no lock.
        assertEquals("the lock " + MAC + " is added", toast());
        assertEquals(0, call("GET", "/api/user/locks", token, null).getAsJsonArray("data").size());
    }

    @Test
    public void scanOffersNearbyLocksButRefusesOneAlreadyListedAndAQrCodeOfNameAndMacFillsTheMac() throws Exception {
        String phone = newPhone();
        String token = user(phone);
        addActiveLock(token, "Front door");
        // A second lock is attached besides the one at MAC, so the scan lists two rows.
        LockDevice.attach("A1B2C3D4E5F6");
        final Activity list = launchLoggedIn(phone, token);
        waitFor(() -> rows(list).size() == 1);
        click(list, R.id.btn_right);
        Activity add = next(list);
        click(add, R.id.imbtn_qr);
        popupClick(R.id.ll_scan_lock);
        Activity scan = next(add);
        final ListView found = (ListView) scan.findViewById(R.id.scan_list);
        waitFor(() -> found.getChildCount() == 2);
        // The lock at MAC is already on this user's list, so tapping it only toasts and the scan
        // screen stays open.
        tap(found, "C8:FD:19:00:16:62");
        assertEquals(string(R.string.toast_lock_added), toast());
        assertFalse(scan.isFinishing());
        // Every 10 s the scan starts over from an empty list; the rows shown stay until it refills.
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 s until the main looper has work posted again, which the restarted scan
        // brings; the rows shown before are tapped after that.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        tap(found, "A1:B2:C3:D4:E5:F6");
        assertTrue(scan.isFinishing());
        // The chosen address comes back into the form without colons.
        assertEquals("A1B2C3D4E5F6", text(add, R.id.et_lock_bluetooth_mac));

        click(add, R.id.imbtn_qr);
        popupClick(R.id.ll_scan_lock_mac);
        // The request is kept so that the scan screen's result can be handed back to the add
        // screen at the end.
        Intent request = shadowOf(add).peekNextStartedActivityForResult().intent;
        FragmentActivity scanQr = (FragmentActivity) next(add);
        Fragment capture = scanQr.getSupportFragmentManager().findFragmentById(R.id.fl_scan_qr);
        // The capture fragment's private camera field is read by reflection, to get the preview
        // size and to deliver one frame.
        Field field = capture.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR text is a name, a bar and the MAC, and only the MAC is written into the form.
        shadowOf(camera).invokePreviewCallback(qrFrame("Back door|" + MAC, size.width, size.height));
        assertTrue(scanQr.isFinishing());
        // Robolectric does not deliver the result on its own, so the finished screen's result code
        // and intent are passed to the add screen.
        shadowOf(add).receiveResult(request, shadowOf(scanQr).getResultCode(), shadowOf(scanQr).getResultIntent());
        assertEquals(MAC, text(add, R.id.et_lock_bluetooth_mac));
    }

    @Test
    public void aScanScreenLeftWhileBluetoothIsOffScansOnceItComesOn() {
        // The scan screen is built with Bluetooth off and is paused and stopped before Bluetooth
        // comes on; it must still scan and list the one lock attached.
        LockDevice.setBluetoothEnabled(false);
        ActivityController<ScanLockActivity> scan = Robolectric.buildActivity(ScanLockActivity.class).setup();
        try {
            scan.pause().stop();
            LockDevice.setBluetoothEnabled(true);
            final ListView found = (ListView) scan.get().findViewById(R.id.scan_list);
            waitFor(() -> found.getAdapter().getCount() == 1);
        } finally {
            scan.destroy();
        }
    }

    @Test
    public void aLockAddedAfterItsScreenIsLeftIsNotConnected() throws Exception {
        String phone = newPhone();
        String token = user(phone);
        Activity add = addLockScreen(phone, token, MAC);
        click(add, R.id.btn_lockinfo_save);
        // The screen is left right after save. The server still gets the lock, but after the
        // timeout passes the lock has not been connected.
        Host.leave(add);
        waitFor(() -> call("GET", "/api/user/locks", token, null).getAsJsonArray("data").size() == 1);
        passTheTimeout();
        assertFalse(lock.isConnected());
    }

    @Test
    public void theAddScreenLeftAsTheLockConnectsLeavesNoTimeoutBehind() throws Exception {
        String phone = newPhone();
        String token = user(phone);
        Activity add = addLockScreen(phone, token, MAC);
        click(add, R.id.btn_lockinfo_save);
        // Here the screen is left only after the lock connects, and passing the timeout afterwards
        // must raise nothing.
        waitFor(lock::isConnected);
        Host.leave(add);
        passTheTimeout();
    }

    @Test
    public void activatesALockAddedButNotActivatedFromTheList() throws Exception {
        String phone = newPhone();
        String token = user(phone);
        // The lock is added on the server without activation, so tapping its row asks to activate
        // it.
        JsonObject added = call("POST", "/api/user/locks", token, "{\"bluetooth_mac\":\"" + MAC + "\",\"remark\":\"Front door\"}");
        final Activity list = launchLoggedIn(phone, token);
        waitFor(() -> rows(list).size() == 1);
        row(list, "Front door").findViewById(R.id.ll_content).performClick();
        assertEquals(string(R.string.aler_msg_active_lock), message());
        confirm();
        final Activity activate = next(list);
        assertEquals("Front door", text(activate, R.id.et_lockinfo_remark));
        click(activate, R.id.btn_lock_active);
        // The success message in the dialog marks the end of the activation.
        waitFor(() -> string(R.string.active_lock_success).equals(message()));
        JsonObject onServer = onlyLock(token);
        assertEquals(1, onServer.get("is_active").getAsInt());
        assertEquals(lock.getMcuVersion(), onServer.get("mcu_version").getAsString());
        assertEquals(added.get("lock_token").getAsString(), lock.getCode());
        assertEquals(1, (int) DBHelper.getInstance().getLock(phone, MAC).getIs_active());
        confirm();
        assertTrue(activate.isFinishing());
    }

    @Test
    public void syncServiceSendsTheActivationTheServerMissedWhenTheListStartsAgain() throws Exception {
        String phone = newPhone();
        String token = user(phone);
        Activity add = addLockScreen(phone, token, MAC);
        // The next request on the activation path fails, so the server keeps the lock inactive and
        // the phone stores add step 2.
        server.failNext("/active");
        click(add, R.id.btn_lockinfo_save);
        waitForToast("the service is unavailable");
        assertEquals(0, onlyLock(token).get("is_active").getAsInt());
        assertEquals(2, (int) DBHelper.getInstance().getLock(phone, MAC).getAdd_step());

        // The relaunch starts SyncService, which sends the missed activation; the phone then
        // records is_active 1 and step 3.
        relaunch(phone, token);
        waitFor(() -> onlyLock(token).get("is_active").getAsInt() == 1);
        waitFor(() -> DBHelper.getInstance().getLock(phone, MAC).getIs_active() == 1);
        assertEquals(3, (int) DBHelper.getInstance().getLock(phone, MAC).getAdd_step());
    }

    @Test
    public void renameReachesServerDbAndListButKeepsAnUnchangedOneAndRefusesAnEmptyOne() throws Exception {
        String phone = newPhone();
        String token = user(phone);
        String lockId = addActiveLock(token, "Front door").get("lock_id").getAsString();
        // An address is set on the server so that the rename can be shown to keep it.
        call("PUT", "/api/user/locks/" + lockId, token, "{\"remark\":\"Front door\",\"address\":\"Hall 1\"}");
        final Activity list = launchLoggedIn(phone, token);
        waitFor(() -> rows(list).size() == 1);

        Activity modify = modify(list, "Front door");
        // Saving an unchanged remark only closes the screen.
        click(modify, R.id.btn_lockinfo_save);
        assertTrue(modify.isFinishing());
        modify = modify(list, "Front door");
        // A remark of a single space counts as missing and is refused with a toast.
        type(modify, R.id.et_lockinfo_remark, " ");
        click(modify, R.id.btn_lockinfo_save);
        assertEquals(string(R.string.toast_complete_info), toast());
        type(modify, R.id.et_lockinfo_remark, "Back door");
        click(modify, R.id.btn_lockinfo_save);
        waitFor(modify::isFinishing);
        Host.idle();
        assertEquals("Back door", onlyLock(token).get("remark").getAsString());
        assertEquals("Hall 1", onlyLock(token).get("address").getAsString());
        assertEquals("Back door", DBHelper.getInstance().getLock(phone, MAC).getRemark());
        // The list picks up the new remark on its own.
        waitFor(() -> rows(list).equals(Arrays.asList("Back door")));
    }

    /** The add screen's 10 s timeout passes, and what the server and the lock still send arrives. */
    private static void passTheTimeout() throws InterruptedException {
        // The main looper runs for 11 s, past the 10 s timeout. The sleep lets replies from other
        // threads arrive, and a second 11 s runs whatever they posted.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
    }

    /** The add-lock screen, opened from the list, with this MAC and the remark "Front door" typed. */
    private Activity addLockScreen(String phone, String token, String mac) {
        Activity list = launchLoggedIn(phone, token);
        click(list, R.id.btn_right);
        Activity add = next(list);
        type(add, R.id.et_lock_bluetooth_mac, mac);
        type(add, R.id.et_lockinfo_remark, "Front door");
        return add;
    }

    private Activity modify(Activity list, String remark) {
        row(list, remark).findViewById(R.id.tv_locklist_modify).performClick();
        Host.idle();
        return next(list);
    }

    private JsonObject onlyLock(String token) throws Exception {
        // Reads the first of the user's locks, and callers have exactly one.
        return call("GET", "/api/user/locks", token, null).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // Down at y 50, moves in 10 px steps to 400, then up there, which is a 350 px drag from
        // the list's top.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 400; y += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        Host.idle();
    }

    private static void popupClick(int id) {
        // The add screen's menu is the latest popup window the application shadow has seen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        Host.idle();
    }

    /** Taps the row of the scan list that shows this address. */
    private static void tap(ListView found, String address) {
        // Only laid-out children are searched; an address not shown ends in an AssertionError.
        for (int i = 0; i < found.getChildCount(); i++) {
            View row = found.getChildAt(i);
            if (address.equals(((TextView) row.findViewById(R.id.scan_device_mac)).getText().toString())) {
                found.performItemClick(row, i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no row " + address);
    }

    /** An NV21 camera frame (luminance, then neutral colour) showing a QR code of this text. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is encoded at the preview size, so each pixel maps to one matrix cell.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes; for
        // 640x480 that is 307200 + 153600 = 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // 0x80 in every chroma byte gives a frame with no colour.
        Arrays.fill(frame, (byte) 0x80);
        for (int i = 0; i < width * height; i++) {
            // Index i is row-major, so it gives column i % width and row i / width; a set cell
            // becomes black (0) and every other cell white (0xFF).
            frame[i] = code.get(i % width, i / width) ? 0 : (byte) 0xFF;
        }
        return frame;
    }
}
