package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Host side of a run on Robolectric, used by the start command and the tests: it starts the
 * cloud-server replacement and points the app at it, attaches a lock stand-in, launches the
 * manifest's launcher activity and brings up each screen the app starts, as Android would.
 */
public final class Host {

    /** The system property that AndroidHttpURL reads its server address from. */
    public static final String BASE_URL_PROPERTY = "haas.base_url";

    /** Bluetooth address of the lock stand-in that every run attaches. */
    public static final String LOCK_MAC = "C8:FD:19:00:16:62";

    private static CloudServer server;

    /** The screens brought up since the last {@link #close()}, in order. */
    private static final List<ActivityController<? extends Activity>> SCREENS = new ArrayList<>();

    private Host() {
    }

    /**
     * Starts the server replacement once per JVM and points the app at it. Call before the app's
     * HTTP classes are first used.
     */
    public static synchronized CloudServer server() {
        if (server == null) {
            try {
                server = CloudServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(BASE_URL_PROPERTY, server.baseUrl());
        }
        return server;
    }

    /** Attaches the lock stand-in to the host's Bluetooth. */
    public static LockDevice lock() {
        return LockDevice.attach(LOCK_MAC);
    }

    /** Launches the app from its launcher activity, lets the splash delay pass, returns the screen it opens. */
    public static Activity launch() {
        server();
        Activity splash = bringUp(Robolectric.buildActivity(SplashActivity.class));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return next(splash);
    }

    /** Creates, starts and resumes the activity that {@code from} asked Android to start. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = bringUp(Robolectric.buildActivity(type, intent));
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Activity bringUp(ActivityController<? extends Activity> screen) {
        SCREENS.add(screen);
        return screen.setup().get();
    }

    /**
     * Stops and destroys every screen brought up, last first, as Android does when the app's task
     * goes away, so that no screen's timer or scan outlives the run.
     */
    public static void close() {
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            SCREENS.get(i).pause().stop().destroy();
        }
        SCREENS.clear();
    }

    /** The user leaves this screen for good: it is paused, stopped and destroyed, as Android does. */
    public static void leave(Activity screen) {
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            if (SCREENS.get(i).get() == screen) {
                SCREENS.remove(i).pause().stop().destroy();
            }
        }
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main thread run, and the clock move in small steps, until the condition holds: the
     * app's HTTP requests and lock replies come from other threads.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The activity's name and the texts it shows, and those of the dialog on top of it. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n  dialog:");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
