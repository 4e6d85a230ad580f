/*
 * Reports whether Bluetooth is usable now: the BluetoothManager system service must return an
 * adapter, which is missing on hardware without Bluetooth, and that adapter must be switched on.
 */
package com.cyritro.haascloudfingerprintlock.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;

public class BLEUtils {
    public static boolean canBLEEnable() {
        final BluetoothManager manager = (BluetoothManager) BaseApplication.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
