/*
 * End-to-end tests of the account screens reached from the lock list's sliding menu: logout,
 * password and phone changes, gesture and fingerprint locks, and the about page. Each test first
 * calls startLoggedIn, which fills the phone and lockList fields that every navigation helper
 * reads, so no helper works before it. Navigation goes click then next, and each screen is taken
 * from the one that started it. The server double in server issues codes and expires tokens.
 * logsIn checks the result against the server without going through the UI.
 */
package com.cyritro.haascloudfingerprintlock.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.JobTestBase;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.AboutActivity;
import com.cyritro.haascloudfingerprintlock.activity.LockListActivity;
import com.cyritro.haascloudfingerprintlock.activity.login.LoginActivity;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

import host.Host;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;

public class AccountJobsTest extends JobTestBase {

    /**
     * The generated account phone; masked() of it is what the screens must show.
     */
    private String phone;
    /**
     * The screen the app starts on after login and the root of every menu path; tests also check
     * that it finishes on logout or token expiry.
     */
    private LockListActivity lockList;

    /** A registered user (password 123456) whose app starts on the lock list. */
    private void startLoggedIn() throws Exception {
        phone = newPhone();
        lockList = (LockListActivity) launchLoggedIn(phone, register(phone));
    }

    /** Opens the sliding menu with the lock list's left button and taps one of its rows. */
    private Activity menu(int row) {
        // The menu must be showing before the row is tapped, or the row click would not reach a
        // visible menu item.
        click(lockList, R.id.btn_left);
        assertTrue(lockList.getSlidingMenu().isMenuShowing());
        click(lockList, row);
        return next(lockList);
    }

    /**
     * Two hops: the menu opens the account info screen, then one of its rows opens the screen
     * returned.
     */
    private Activity accountInfo(int row) {
        Activity info = menu(R.id.tv_account_info);
        click(info, row);
        return next(info);
    }

    /**
     * Asks the server directly, so the result reflects the stored credentials, not the app's
     * state; true only when the reply carries an access_token. Both values are pasted into the
     * JSON unescaped, so they must not contain quotes or backslashes.
     */
    private boolean logsIn(String cellphone, String password) throws Exception {
        return call("POST", "/api/oauth", null, "{\"cellphone\":\"" + cellphone + "\",\"password\":\"" + password + "\"}")
                .has("access_token");
    }

    /**
     * Typing an empty string leaves that field empty, which is how the validation tests trigger
     * the missing-field message.
     */
    private static void passwords(Activity screen, String old, String password, String confirmation) {
        type(screen, R.id.et_old_pwd, old);
        type(screen, R.id.et_new_pwd, password);
        type(screen, R.id.et_confirm_pwd, confirmation);
        click(screen, R.id.btn_confirm);
    }

    /** Drags a finger over the gesture grid's points (row * 3 + column), as a user draws. */
    private static void draw(Activity screen, int... points) {
        // The grid must already be laid out; with zero width or height every point would land at
        // the origin.
        View grid = screen.findViewById(R.id.lockPatternView);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point presses, the last lifts and the rest move. A single point only sends
            // DOWN and never lifts.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each point is aimed at the middle of its cell: on a 300x300 grid, point 5 is column
            // 2, row 1, so x = 2.5 * 100 = 250 and y = 1.5 * 100 = 150.
            float x = (points[i] % 3 + 0.5f) * grid.getWidth() / 3;
            float y = (points[i] / 3 + 0.5f) * grid.getHeight() / 3;
            // All events share the first timestamp as down time and are spaced 50 ms apart, so
            // they form one continuous gesture.
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, action, x, y, 0));
        }
        // Lets the UI handle the finished pattern before the caller reads the prompt text.
        Host.idle();
    }

    private static ShadowFingerprintManager fingerprints() {
        // The shadow is extracted again on each call, so settings apply to whatever fingerprint
        // service the application currently returns.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /** A text of the showing dialog (R.id.alertTitle or android.R.id.message). */
    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static String masked(String phone) {
        // Keeps the first three characters and everything from index 7, so 13912345678 becomes
        // 139****5678. A phone shorter than 7 characters throws.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    @Test
    public void theLeftButtonOpensTheAccountMenu() throws Exception {
        startLoggedIn();
        assertFalse(lockList.getSlidingMenu().isMenuShowing());
        // The account label lives in the fragment hosted in the left menu frame, not in the
        // activity's own layout.
        TextView account = (TextView) lockList.getFragmentManager().findFragmentById(R.id.id_left_menu_frame)
                .getView().findViewById(R.id.tv_account);
        assertEquals(masked(phone), account.getText().toString());
        assertTrue(menu(R.id.tv_account_info) instanceof AccountInfoActivity);
        // The menu is not reopened here, so opening account info must leave it showing on the lock
        // list.
        click(lockList, R.id.tv_about);
        assertTrue(next(lockList) instanceof AboutActivity);
        // The same left button that opened the menu closes it.
        click(lockList, R.id.btn_left);
        assertFalse(lockList.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void accountInfoShowsTheMaskedPhoneAndLogsOut() throws Exception {
        startLoggedIn();
        Activity info = menu(R.id.tv_account_info);
        assertEquals(masked(phone), text(info, R.id.tv_account));
        click(info, R.id.btn_loginout);
        assertEquals(string(R.string.exit), dialogText(R.id.alertTitle));
        confirm();
        // Logout finishes the lock list as well as the info screen, so no logged-in screen is left
        // behind.
        assertTrue(info.isFinishing() && lockList.isFinishing());
        assertTrue(next(info) instanceof LoginActivity);
        assertEquals("", MySharedPreferences.getRememberUserName());
        // A cold start after logout lands on login, which shows the cleared name is what the start
        // screen reads.
        assertTrue(Host.launch() instanceof LoginActivity);
    }

    @Test
    public void changeTheLoginPassword() throws Exception {
        startLoggedIn();
        Activity modify = accountInfo(R.id.tv_modify_login_pwd);
        passwords(modify, "123456", "abcdefg", "abcdefg");
        // The change is a server request, so the success dialog appears asynchronously.
        waitFor(() -> dialog() != null);
        assertEquals(string(R.string.toast_mdify_login_pwd_success), dialogText(android.R.id.message));
        confirm();
        assertTrue(modify.isFinishing());
        assertTrue(logsIn(phone, "abcdefg"));
    }

    @Test
    public void changeTheLoginPasswordChecksItsFieldsAndTheOldPassword() throws Exception {
        startLoggedIn();
        Activity modify = accountInfo(R.id.tv_modify_login_pwd);
        // Client checks run in order: an empty field, then length (5 rejected, 7 accepted), then
        // the confirmation mismatch. Each check stops the request.
        passwords(modify, "", "abcdefg", "abcdefg");
        assertEquals(string(R.string.toast_complete_info), toast());
        passwords(modify, "123456", "abcde", "abcde");
        assertEquals(string(R.string.toast_password_length_error), toast());
        passwords(modify, "123456", "abcdefg", "abcdefh");
        assertEquals(string(R.string.pwd_twice_error), toast());
        passwords(modify, "654321", "abcdefg", "abcdefg");
        // A wrong old password passes the client checks and is rejected by the server, whose
        // message is shown as a toast.
        waitForToast("原密码错误,请验证后重试");
        // After the failed request the button is enabled again, so the user can retry.
        assertTrue(modify.findViewById(R.id.btn_confirm).isEnabled());
        // The failed attempts left the original password in place.
        assertTrue(logsIn(phone, "123456"));
    }

    @Test
    public void anExpiredTokenLogsOutToTheLoginScreenWithItsDialog() throws Exception {
        startLoggedIn();
        Activity modify = accountInfo(R.id.tv_modify_login_pwd);
        // Every later request from the app is answered as unauthorised.
        server.expireTokens();
        passwords(modify, "123456", "abcdefg", "abcdefg");
        // Expiry tears down the whole stack, from the lock list up, and the login screen then
        // explains why with a dialog.
        waitFor(lockList::isFinishing);
        assertTrue(modify.isFinishing());
        Activity login = next(lockList);
        assertTrue(login instanceof LoginActivity);
        waitFor(() -> dialog() != null);
        assertEquals(string(R.string.login_failure_message), dialogText(android.R.id.message));
        // The saved token is cleared, so the next start cannot reuse it.
        assertEquals("", MySharedPreferences.getRememberHttpToken());
        assertTrue(Host.launch() instanceof LoginActivity);
    }

    @Test
    public void changeThePhoneWithTheSentCode() throws Exception {
        startLoggedIn();
        Activity info = menu(R.id.tv_account_info);
        click(info, R.id.tv_modify_phone);
        Activity modify = next(info);
        // The phone checks run before any code is requested: an empty field first, then a 7-digit
        // number.
        click(modify, R.id.btn_send_verification);
        assertEquals(string(R.string.toast_please_input_phone), toast());
        type(modify, R.id.et_new_phone, "1390000");
        click(modify, R.id.btn_send_verification);
        assertEquals(string(R.string.toast_phone_length_error), toast());

        String newPhone = newPhone();
        type(modify, R.id.et_new_phone, newPhone);
        click(modify, R.id.btn_send_verification);
        // The code is generated by the server, so the test waits until it has one for this number.
        waitFor(() -> server.verificationCode(newPhone) != null);
        // A wrong code is refused by the server, and the remembered name stays the old phone.
        type(modify, R.id.et_verification, "000000");
        click(modify, R.id.btn_confirm);
        waitForToast("短信验证码错误");
        assertEquals(phone, MySharedPreferences.getRememberUserName());
        type(modify, R.id.et_verification, server.verificationCode(newPhone));
        click(modify, R.id.btn_confirm);
        waitFor(modify::isFinishing);
        assertEquals(newPhone, MySharedPreferences.getRememberUserName());
        // The account moves to the new phone and keeps its password; the old phone no longer logs
        // in.
        assertTrue(logsIn(newPhone, "123456"));
        assertFalse(logsIn(phone, "123456"));
        // The info screen shows the new masked phone only after it is resumed.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
        assertEquals(masked(newPhone), text(info, R.id.tv_account));
    }

    @Test
    public void setTheGestureLockThenTheNextStartAsksForIt() throws Exception {
        startLoggedIn();
        Activity info = menu(R.id.tv_account_info);
        // Tapping the switch does not turn it on; it opens the pattern setup, which sets the
        // config itself.
        click(info, R.id.sw_gestures_verification);
        assertFalse(((CompoundButton) info.findViewById(R.id.sw_gestures_verification)).isChecked());
        Activity set = next(info);
        assertTrue(set instanceof SetGestureLockActivity);
        // Three points are rejected as too short; four are accepted as the first drawing.
        draw(set, 0, 1, 2);
        assertEquals(string(R.string.lockpattern_recording_incorrect_too_short), text(set, R.id.tv_set_gesture_remind));
        draw(set, 0, 1, 2, 5);
        assertEquals(string(R.string.draw_gesture_again), text(set, R.id.tv_set_gesture_remind));
        // A mismatched second drawing shows the error but keeps the first pattern, so drawing that
        // pattern again completes setup.
        draw(set, 0, 1, 2, 4);
        assertEquals(string(R.string.twice_error), text(set, R.id.tv_set_gesture_remind));
        draw(set, 0, 1, 2, 5);
        assertTrue(set.isFinishing());
        assertTrue(MySharedPreferences.getGestureConfig());

        // With the gesture configured, a cold start asks for the pattern before the lock list.
        Activity verify = Host.launch();
        assertTrue(verify instanceof GestureVerificationActivity);
        assertEquals(masked(phone), text(verify, R.id.tv_account));
        draw(verify, 0, 1, 2, 4);
        assertEquals(string(R.string.lockpattern_error), text(verify, R.id.tv_set_gesture_remind));
        draw(verify, 0, 1, 2, 5);
        assertTrue(next(verify) instanceof LockListActivity);

        verify = Host.launch();
        // Switching account clears both the saved pattern and the remembered name before opening
        // login.
        click(verify, R.id.tv_switch_account);
        assertTrue(next(verify) instanceof LoginActivity);
        assertEquals("", MySharedPreferences.getGesture());
        assertEquals("", MySharedPreferences.getRememberUserName());
    }

    @Test
    public void switchOnTheFingerprintCheckThenAMatchingFingerOpensTheLockList() throws Exception {
        // Hardware, an enrolled finger and permission are all set before the switch is tapped, so
        // every check passes.
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setHasEnrolledFingerprints(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        startLoggedIn();
        Activity info = menu(R.id.tv_account_info);
        click(info, R.id.sw_fingerprint_verification);
        assertTrue(MySharedPreferences.getFingerprintConfig());

        Activity verify = Host.launch();
        assertTrue(verify instanceof FingerpeintVerificationActivity);
        assertEquals(string(R.string.fingerprint_verification_remind), text(verify, R.id.tv_fingerprint_remind));
        // A failed match only changes the prompt; the screen stays open until a match succeeds.
        fingerprints().authenticationFails();
        assertEquals(string(R.string.fingerprint_verification_fail), text(verify, R.id.tv_fingerprint_remind));
        fingerprints().authenticationSucceeds();
        assertTrue(next(verify) instanceof LockListActivity);
    }

    @Test
    public void theFingerprintSwitchNeedsHardwarePermissionAndAnEnrolledFinger() throws Exception {
        // The checks run in order: hardware, then permission, then an enrolled finger. Each case
        // is met only after the one before it passes.
        startLoggedIn();
        Activity info = menu(R.id.tv_account_info);
        CompoundButton fingerprint = (CompoundButton) info.findViewById(R.id.sw_fingerprint_verification);
        fingerprints().setIsHardwareDetected(false);
        click(info, R.id.sw_fingerprint_verification);
        assertEquals(string(R.string.nonsupport_fingerprint), toast());
        fingerprints().setIsHardwareDetected(true);
        click(info, R.id.sw_fingerprint_verification);
        assertEquals(string(R.string.non_fingerprint_permission), toast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprints().setHasEnrolledFingerprints(false);
        click(info, R.id.sw_fingerprint_verification);
        assertEquals(string(R.string.no_available_fingerprint), toast());
        // A device without the fingerprint feature has no fingerprint service at all.
        ((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
        // With no service the switch reports the same unsupported message as missing hardware.
        click(info, R.id.sw_fingerprint_verification);
        assertEquals(string(R.string.nonsupport_fingerprint), toast());
        // No failed case ever turns the switch or the saved setting on.
        assertFalse(fingerprint.isChecked());
        assertFalse(MySharedPreferences.getFingerprintConfig());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsiteAndTheServiceCall() throws Exception {
        startLoggedIn();
        Activity about = menu(R.id.tv_about);
        // The version label is the app name directly followed by the version text.
        assertEquals(string(R.string.app_name) + "1.2.0", text(about, R.id.tv_version));
        click(about, R.id.layout_about);
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Both intents take their data from the text shown on screen, so changing a label changes
        // the target.
        assertEquals("http://" + text(about, R.id.tv_cyritro), web.getDataString());
        click(about, R.id.layout_service);
        Intent dial = shadowOf(about).getNextStartedActivity();
        // Without the call permission the number is only dialled.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + text(about, R.id.tv_service), dial.getDataString());
        shadowOf(about.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(about, R.id.layout_service);
        Intent call = shadowOf(about).getNextStartedActivity();
        // Once CALL_PHONE is granted, the same row places the call directly.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + text(about, R.id.tv_service), call.getDataString());
    }
}
