/*
 * End-to-end tests of the screens before login: registration, password reset and login. A fresh
 * install opens the guide, whose start button leads to login, and the register and reset screens
 * are reached from there. Codes come from the server double, and logsIn checks the stored
 * credentials on the server.
 */
package com.cyritro.haascloudfingerprintlock.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyritro.haascloudfingerprintlock.JobTestBase;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.LockListActivity;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

import host.Host;

import org.junit.Test;

public class LoginJobsTest extends JobTestBase {

    /** A fresh install: the guide, then its start button leads to login. */
    private static Activity loginScreen() {
        // Only a start with no remembered user shows the guide; a logged-in start skips it.
        Activity guide = Host.launch();
        click(guide, R.id.btn_navigation_start);
        return next(guide);
    }

    private boolean logsIn(String phone, String password) throws Exception {
        // The values go into the JSON unescaped, so they must not contain quotes or backslashes.
        return call("POST", "/api/oauth", null, "{\"cellphone\":\"" + phone + "\",\"password\":\"" + password + "\"}")
                .has("access_token");
    }

    /** Types the form of the register / reset screen (the same layout) and presses its button. */
    private static void submit(Activity screen, String phone, String code, String password) {
        type(screen, R.id.et_phone, phone);
        type(screen, R.id.et_verification, code);
        type(screen, R.id.et_password, password);
        // Both screens submit through the view with id tv_register, whatever its label.
        click(screen, R.id.tv_register);
    }

    private Activity sendCode(Activity login, int link, String phone) {
        click(login, link);
        Activity screen = next(login);
        type(screen, R.id.et_phone, phone);
        click(screen, R.id.btn_send_verification);
        // The code is created on the server asynchronously, so the test waits for it before
        // returning the screen.
        waitFor(() -> server.verificationCode(phone) != null);
        // The send button stays disabled right after a successful send.
        assertFalse(screen.findViewById(R.id.btn_send_verification).isEnabled());
        return screen;
    }

    @Test
    public void registerWithTheSentCode() throws Exception {
        String phone = newPhone();
        Activity register = sendCode(loginScreen(), R.id.tv_register, phone);
        submit(register, phone, server.verificationCode(phone), "654321");
        waitForToast(string(R.string.toast_register_success));
        assertTrue(register.isFinishing());
        assertTrue(logsIn(phone, "654321"));
    }

    @Test
    public void registerChecksItsFieldsAndShowsTheServersError() {
        Activity login = loginScreen();
        click(login, R.id.tv_register);
        Activity register = next(login);
        // Client checks run in order and each one stops the request: phone present, phone length,
        // code present, password present, then password length (5 rejected, 6 accepted).
        click(register, R.id.btn_send_verification);
        assertEquals(string(R.string.toast_please_input_phone), toast());
        type(register, R.id.et_phone, "1390000");
        click(register, R.id.btn_send_verification);
        assertEquals(string(R.string.toast_phone_length_error), toast());

        String phone = newPhone();
        submit(register, "", "", "");
        assertEquals(string(R.string.toast_please_input_phone), toast());
        submit(register, phone, "", "123456");
        assertEquals(string(R.string.toast_please_input_verification), toast());
        submit(register, phone, "000000", "");
        assertEquals(string(R.string.toast_please_input_password), toast());
        submit(register, phone, "000000", "12345");
        assertEquals(string(R.string.toast_password_length_error), toast());
        submit(register, phone, "000000", "123456");
        // The server rejects the wrong code; the screen stays open and the button shows its
        // register label again.
        waitForToast("短信验证码错误");
        assertFalse(register.isFinishing());
        assertEquals(string(R.string.reigster), text(register, R.id.tv_register));
    }

    @Test
    public void resetTheForgottenPasswordWithTheSentCode() throws Exception {
        String phone = newPhone();
        // The account is created with password 123456, which the final assertion shows no longer
        // works.
        register(phone);
        Activity reset = sendCode(loginScreen(), R.id.tv_forget_pwd, phone);
        // Reset reuses the register layout with its own title.
        assertEquals(string(R.string.title_forget_password), text(reset, R.id.title_cap));
        submit(reset, phone, "000000", "abcdef");
        waitForToast("短信验证码错误");
        submit(reset, phone, server.verificationCode(phone), "abcdef");
        waitForToast(string(R.string.toast_reset_password_success));
        assertTrue(reset.isFinishing());
        assertTrue(logsIn(phone, "abcdef"));
        assertFalse(logsIn(phone, "123456"));
    }

    @Test
    public void resetOfAnUnknownPhoneShowsTheServersError() {
        String phone = newPhone();
        // A code is sent even for a phone with no account; the server refuses only on submit.
        Activity reset = sendCode(loginScreen(), R.id.tv_forget_pwd, phone);
        submit(reset, phone, server.verificationCode(phone), "abcdef");
        waitForToast("该账号不存在");
        assertFalse(reset.isFinishing());
    }

    @Test
    public void loginOpensTheLockListAndIsRememberedForTheNextStart() throws Exception {
        String phone = newPhone();
        register(phone);
        Activity login = loginScreen();
        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, "1234567");
        click(login, R.id.btn_login);
        // A wrong password is refused by the server and the login screen stays open.
        waitForToast("密码错误");
        assertFalse(login.isFinishing());

        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertTrue(next(login) instanceof LockListActivity);
        assertEquals(phone, MySharedPreferences.getRememberUserName());

        // The remembered user makes a cold start skip the guide and login.
        assertTrue(Host.launch() instanceof LockListActivity);
    }

    @Test
    public void loginChecksItsFieldsAndTheAccount() {
        Activity login = loginScreen();
        click(login, R.id.btn_login);
        // Client checks run before any request: both fields present, a 7-digit phone rejected,
        // then a 5-character password rejected.
        assertEquals(string(R.string.toast_complete_info), toast());
        type(login, R.id.et_username, "1390000");
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        assertEquals(string(R.string.toast_phone_length_error), toast());
        type(login, R.id.et_username, newPhone());
        type(login, R.id.et_password, "12345");
        click(login, R.id.btn_login);
        assertEquals(string(R.string.toast_password_length_error), toast());
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        waitForToast("该账号不存在");
        // After the server's refusal the button shows its login label again.
        assertEquals(string(R.string.login), text(login, R.id.btn_login));
    }
}
