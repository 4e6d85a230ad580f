/*
 * Base class for Robolectric tests that drive the whole app against the server and lock handed out
 * by Host. Tests create users and locks through HTTP calls to that server, launch the app with a
 * remembered login, then move between screens by clicking views and reading toasts and dialogs.
 * After each test it deletes the lock it added, closes Host, finishes activities and resets static
 * singleton fields by reflection, so one test's state does not leak into the next.
 */
package com.cyritro.haascloudfingerprintlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.ActivityCollector;
import com.cyritro.haascloudfingerprintlock.wechatshare.WechatShareManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;
import host.CloudServer;
import host.Host;
import host.LockDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app as the start command does (Host: the cloud-server replacement, one lock stand-in
 * at Host.LOCK_MAC), with helpers that seed the server through its own API and read what the
 * screens show. The app keeps singletons in statics; they are dropped after each test, as a new
 * process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    /** The lock stand-in's MAC as the app stores it. */
    protected static final String MAC = Host.LOCK_MAC.replace(":", "");

    /**
     * Counter shared by all tests in the JVM; incrementAndGet keeps the numbers distinct even
     * across threads.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();

    protected CloudServer server;
    protected LockDevice lock;
    /**
     * Runs before each test; the tests reach the server and the lock only through these two
     * fields.
     */
    @Before
    public void startHost() {
        server = Host.server();
        lock = Host.lock();
    }

    /** Token and lock_id of the lock addActiveLock added; the server is shared, the MAC is one. */
    private String[] addedLock;

    @After
    public void dropSingletons() throws Exception {
        // Deleting the added lock on the server first, while Host is still open, frees the one MAC
        // for the next test's addActiveLock.
        if (addedLock != null) {
            call("DELETE", "/api/user/locks/" + addedLock[1], addedLock[0], null);
        }
        Host.close();
        ActivityCollector.finishAll();
        // BLEDevice exposes its instance as a public field; the other singletons are private
        // statics and are reset through clear.
        BLEDevice.instance = null;
        clear(DBHelper.class, "instance");
        clear(EventBus.class, "defaultInstance");
        clear(WechatShareManager.class, "mInstance");
    }

    /**
     * Sets a static field to null by reflection; getDeclaredField throws NoSuchFieldException when
     * the class has no such field, and that exception ends the teardown with an error.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A new 11-digit phone number, so tests sharing the server don't meet. */
    protected static String newPhone() {
        // %08d pads the counter to eight digits, so the fifth call gives 13900000005.
        return String.format("139%08d", PHONES.incrementAndGet());
    }

    /** Sends one request to the server replacement; returns the JSON answer. */
    protected JsonObject call(String method, String path, String token, String json) throws Exception {
        // A non-null token goes in a Bearer Authorization header; a null json sends no body.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above are read from the error stream, so the JSON error body is
        // parsed instead of getInputStream throwing.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        // The \A delimiter makes next return the whole body as one token; an empty body becomes
        // {}.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(scanner.hasNext() ? scanner.next() : "{}").getAsJsonObject();
        }
    }

    /** Registers the phone with the server (password 123456) and returns its access token. */
    protected String register(String phone) throws Exception {
        // The first call makes the server issue a code, which the test then reads straight from
        // server.verificationCode.
        call("POST", "/api/sendRegValid", null, "{\"cellphone\":\"" + phone + "\"}");
        return call("POST", "/api/register", null, "{\"cellphone\":\"" + phone + "\",\"valid_code\":\""
                + server.verificationCode(phone) + "\",\"password\":\"123456\",\"password_confirmation\":\"123456\"}")
                .get("access_token").getAsString();
    }

    /** A user logged in before (the guide seen, the login remembered): the app starts on the lock list. */
    protected Activity launchLoggedIn(String phone, String token) {
        // The saved current version counts as having seen the guide, and the remembered token and
        // phone let the app skip the login screen; both must be written before Host.launch.
        MySharedPreferences.updateAppVersion(BaseApplication.getAppCurrentVersion());
        MySharedPreferences.saveRemember(token, phone);
        return Host.launch();
    }

    /**
     * Adds the stand-in lock to the user's account on the server as an activated lock: the lock's
     * code becomes the server's lock_token. Returns the server's lock.
     */
    protected JsonObject addActiveLock(String token, String remark) throws Exception {
        JsonObject added = call("POST", "/api/user/locks", token, "{\"lock_code\":\"\",\"bluetooth_mac\":\""
                + MAC + "\",\"remark\":\"" + remark + "\",\"sync_time\":\"2026-12-15 08:00:00\"}");
        // The lock's code is set to the server's lock_token, so the lock and the server agree when
        // the app talks to both.
        lock.setCode(added.get("lock_token").getAsString());
        // Recorded so that dropSingletons deletes this lock after the test.
        addedLock = new String[]{token, added.get("lock_id").getAsString()};
        // The caller receives the answer to the activation call, not the answer to the first POST.
        return call("PUT", "/api/user/locks/" + added.get("lock_id").getAsString() + "/active", token, "{}");
    }

    protected static void waitFor(Callable<Boolean> condition) {
        Host.waitFor(condition);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until this text is the latest toast. */
    protected static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equals on the expected text also copes with toast() being null before
                // any toast has appeared.
                return text.equals(toast());
            }
        });
    }

    /** The showing dialog on top, or null. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a dialog that is still showing is
        // returned.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the showing AlertDialog. */
    protected static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        // idle lets the main looper run whatever the click queued before the test goes on.
        Host.idle();
    }

    protected static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** Lock list: waits for the lock's row and taps it; returns the door screen. */
    protected static Activity doorScreen(final Activity locks) {
        // The row exists only after the app has loaded the locks, so the tap waits for it.
        waitFor(() -> locks.findViewById(R.id.ll_content) != null);
        click(locks, R.id.ll_content);
        return next(locks);
    }

    /** Taps a cell of the door screen's grid (R.array.lockmanager order); returns the screen it opens. */
    protected static Activity cell(Activity door, int position) {
        GridView grid = (GridView) door.findViewById(R.id.gv_lockmanager);
        // getChildAt takes an index among the visible children, which equals the adapter position
        // while the grid is not scrolled.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return next(door);
    }

    /** The activity that {@code from} started, created and resumed. */
    protected static Activity next(Activity from) {
        return Host.next(from);
    }

    /** Whether {@code from} asked Android to start an activity of this type (consumed if so). */
    protected static boolean started(Activity from, Class<? extends Activity> type) {
        android.content.Intent intent = shadowOf(from).peekNextStartedActivity();
        boolean started = intent != null && type.getName().equals(intent.getComponent().getClassName());
        if (started) {
            // getNextStartedActivity removes the intent that peek only looked at, so a later check
            // starts from the next one.
            shadowOf(from).getNextStartedActivity();
        }
        return started;
    }
}
