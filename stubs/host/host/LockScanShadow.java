/*
 * Part of the stand-in for the lock device (see LockDevice): a Robolectric shadow of
 * BluetoothAdapter that keeps Robolectric's own behaviour and, while an LE scan runs, lets every
 * attached LockDevice answer it. Registered for every test run through
 * src/test/resources/robolectric.properties (shadows=host.LockScanShadow).
 */
package host;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class LockScanShadow extends ShadowBluetoothAdapter {

    @Override
    @Implementation
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started) {
            // Beyond Robolectric's own behaviour, a started scan also goes to LockDevice.advertise
            // with this callback.
            LockDevice.advertise(this, callback);
        }
        return started;
    }
}
