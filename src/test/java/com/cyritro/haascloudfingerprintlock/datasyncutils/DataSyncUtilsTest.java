/*
 * Tests how password sync merges a local record that is not yet synced with the server's copy of
 * the same record. Both records share MAC and auth id 7. The local one is newer, so after the
 * merge exactly one row remains and it keeps the local sync time.
 */
package com.cyritro.haascloudfingerprintlock.datasyncutils;

import static org.junit.Assert.assertEquals;

import com.cyritro.haascloudfingerprintlock.JobTestBase;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class DataSyncUtilsTest extends JobTestBase {

    @Test
    public void anUnsyncedPasswordNewerThanTheServersCopyIsKeptOnce() {
        DBHelper.getInstance().addPassword(password("2026-12-15 10:00:00", DBFlag.NOT_SYNC));
        DataSyncUtils.syncPasswordsData(DBHelper.getInstance().getPasswordsList(MAC),
                Collections.singletonList(password("2026-12-15 09:00:00", DBFlag.SYNCED)));
        List<Password> stored = DBHelper.getInstance().getPasswordsList(MAC);
        // One row means the server's copy did not add a second entry.
        assertEquals(1, stored.size());
        assertEquals("2026-12-15 10:00:00", stored.get(0).getSync_time());
    }

    private static Password password(String syncTime, int isSync) {
        Password password = new Password();
        password.setBluetooth_mac(MAC);
        password.setAuth_id(7L);
        password.setPassword("123456");
        password.setType("0");
        password.setAddordelete(DBFlag.ADD_TO_LOCK);
        password.setIs_sync(isSync);
        password.setSync_time(syncTime);
        return password;
    }
}
