package host;

import android.app.Activity;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.navigation.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app as the host does. Robolectric creates
 * BaseApplication and the manifest's launcher activity with the cloud-server replacement and a
 * lock stand-in attached; the splash delay passes, and the screen that results is printed (on a
 * fresh install the first-run guide, and the screen its start button leads to).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("cloud server: " + Host.server().baseUrl());
        System.out.println("lock: " + Host.lock().getClass().getSimpleName() + " " + Host.LOCK_MAC);
        Activity screen = Host.launch();
        System.out.println(Host.screen(screen));
        if (screen instanceof NavigationActivity) {
            screen.findViewById(R.id.btn_navigation_start).performClick();
            screen = Host.next(screen);
            System.out.println(Host.screen(screen));
        }
    }
}
