/*
 * Checks routing at start: the first Host.launch shows the NavigationActivity guide, whose start
 * button leads to LoginActivity, and a second launch in the same test goes straight to
 * LoginActivity, so the guide shows only on first start.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyritro.haascloudfingerprintlock.JobTestBase;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.login.LoginActivity;
import com.cyritro.haascloudfingerprintlock.activity.navigation.NavigationActivity;

import host.Host;

import org.junit.Test;

public class SplashActivityTest extends JobTestBase {

    @Test
    public void firstStartShowsTheGuideThenLoginAndLaterStartsSkipIt() {
        Activity guide = Host.launch();
        assertTrue(guide instanceof NavigationActivity);
        click(guide, R.id.btn_navigation_start);
        assertTrue(next(guide) instanceof LoginActivity);

        assertTrue(Host.launch() instanceof LoginActivity);
    }
}
