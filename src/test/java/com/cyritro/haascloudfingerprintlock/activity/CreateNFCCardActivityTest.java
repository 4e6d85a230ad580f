/*
 * Drives the NFC card screen end to end. A registered user with an active lock first syncs the
 * lock's passwords through the door screen's first cell, then opens the card screen from cell 5
 * and creates cards from the chosen passwords. The lock's own card list shows what reached it. A
 * password deleted on the lock gives the failure path and leaves that list unchanged.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.cyritro.haascloudfingerprintlock.JobTestBase;
import com.cyritro.haascloudfingerprintlock.R;

import host.Host;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.Callable;

public class CreateNFCCardActivityTest extends JobTestBase {

    @Test
    public void makesACardFromTheChosenPasswordAndShowsAFailure() throws Exception {
        lock.addPassword("123456");
        // The second password's id is kept so that it can be deleted on the lock later, after the
        // phone already lists it.
        int gone = lock.addPassword("234567");
        String phone = newPhone();
        String token = register(phone);
        addActiveLock(token, "Front");
        Activity door = doorScreen(launchLoggedIn(phone, token));
        // The card list shows the stored passwords: sync them from the lock first.
        Activity list = cell(door, 0);
        PasswordJobsTest.sync(list);
        click(list, R.id.btn_left);
        PasswordJobsTest.backTo(door);
        final Activity nfc = cell(door, 5);
        final ListView passwords = (ListView) nfc.findViewById(R.id.lv_card_password_list);
        // Two rows means both synced passwords reached the card list; rows clicked before they are
        // laid out would not yet exist as children.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return passwords.getChildCount() == 2;
            }
        });

        // With no row chosen, the screen answers with a toast and stays on the password list.
        click(nfc, R.id.btn_create_nfc);
        assertEquals(string(R.string.choose_pwd), toast());
        assertTrue(nfc.findViewById(R.id.ll_card_list).isShown());

        passwords.getChildAt(0).performClick();
        click(nfc, R.id.btn_create_nfc);
        waitForResult(nfc);
        assertEquals(string(R.string.create_card_success), text(nfc, R.id.tv_card_result));
        assertEquals(Collections.singletonList("123456"), lock.getCards());

        // A password the lock no longer holds: the lock refuses the card.
        lock.deletePassword(gone);
        // The result button goes back to the password list so that a second card can be tried on
        // the same screen.
        click(nfc, R.id.btn_create_card_result);
        assertTrue(nfc.findViewById(R.id.ll_card_list).isShown());
        passwords.getChildAt(1).performClick();
        click(nfc, R.id.btn_create_nfc);
        // Row 1 is the deleted password, so the lock refuses it and its card list still holds only
        // the first card.
        waitForResult(nfc);
        assertEquals(string(R.string.create_card_fail), text(nfc, R.id.tv_card_result));
        assertEquals(Collections.singletonList("123456"), lock.getCards());
    }

    private static void waitForResult(final Activity nfc) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return nfc.findViewById(R.id.ll_create_card_result).isShown();
            }
        });
        // Host.idle is called once the result layout shows, so that the caller reads the result
        // text and the lock's cards only after that.
        Host.idle();
    }
}
