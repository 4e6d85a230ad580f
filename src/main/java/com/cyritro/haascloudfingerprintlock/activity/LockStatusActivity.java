/*
 * Shows a lock's battery level and bolt state, and refreshes them over Bluetooth when the sync
 * button is pressed. The lock passed in the intent is bound to the device held by BaseApplication,
 * and that device's callback drives the flow. If the device is already connected, the status
 * request goes out at once. Otherwise the user is asked to wake the lock while a scan runs, and a
 * successful login reply then sends the status request. A countdown bounds each attempt, and a
 * successful status reply updates the screen and stores the sync time on the lock in the database.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.device.BLEEventApi;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.device.DecodeCommand;
import com.cyritro.haascloudfingerprintlock.device.IBLECallback;
import com.cyritro.haascloudfingerprintlock.mywidgetview.AllTimeCountDown;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;
import com.cyritro.haascloudfingerprintlock.utils.StringUtils;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

public class LockStatusActivity extends BaseActivity implements View.OnClickListener{

    private static final int ABOUT_NFC = 7;
    private static final int FINGERPRINT_INFO = 8;
    /**
     * Request modes kept in requset_mode. In this class, connect and loginResult act only on
     * REQUEST_ALL and REQUEST_LOCKSTATUS.
     */
    private static final int REQUEST_ALL = 0;
    private static final int REQUEST_LOCKSTATUS = 1;
    private static final int REQUEST_MCU = 2; // 问mcu
    private static final int REQUEST_ZB = 3; // 问zigbee
    private static final int REQUEST_BT = 4; // 问蓝牙
    private static final int REQUEST_TP = 5; // 问tp
    private static final int SET_FUNCTION = 6; // 配置功能界面

    private ImageButton mBtn_back;
    private Button mBtn_right;
    private TextView mTitle_cap;
    private BLEDevice device;
    private Lock extra_lock;
    private String mLock_mac;
    /**
     * Lock token from the intent. onNotify passes it to BLEEventApi.parseBLENoti when decoding
     * every notification.
     */
    private String mDevicecode;
    /**
     * Records what the current attempt is for, so a login reply that arrives later knows whether
     * to follow up with a status request. The timeout sets it to -1, which matches no mode.
     */
    private int requset_mode;
    /**
     * Timeout for the current attempt, rebuilt by each connect call. Callers null-check it because
     * onDisconnected clears it.
     */
    private MyTimeCountDown myTimeCountDown;
    private View layout_sync_remind;
    private TextView tv_last_time;
    /**
     * Sync time stored on the lock. When it is empty, the screen shows a "not synced" text
     * instead.
     */
    private String last_status_time;

    private String batt;
    private String inLocked_status;
    private TextView tv_lock_batt;
    private TextView tv_inlockstatue;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lockstatus);

        // readIntent must run first, because initDevice hands extra_lock to the device and
        // initViews reads last_status_time.
        readIntent();

        initDevice();

        initViews();

    }

    private void readIntent(){
        Lock lock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        if (lock != null) {
            extra_lock = lock;
            mLock_mac = extra_lock.getBluetooth_mac();
            mDevicecode = extra_lock.getLock_token();
            last_status_time = extra_lock.getLast_status_time();
        }
    }

    private void initDevice(){
        device = BaseApplication.getDevice();
        // Routes this device's connection and notification events to the callback below, and tells
        // the device which lock to talk to.
        device.setIBLECallback(callback);
        device.setCurrent_lock(extra_lock);
    }

    private void initViews() {
        mTitle_cap = (TextView)findViewById(R.id.title_cap);
        mTitle_cap.setText(R.string.title_lockstatue);
        mBtn_back = (ImageButton)findViewById(R.id.btn_left);
        mBtn_back.setBackgroundResource(R.mipmap.return_back);
        mBtn_back.setOnClickListener(this);
        mBtn_right = (Button)findViewById(R.id.btn_right);
        mBtn_right.setText(R.string.synchronize);
        mBtn_right.setOnClickListener(this);
        layout_sync_remind = findViewById(R.id.layout_sync_remind);
        tv_last_time = (TextView) findViewById(R.id.tv_last_time);
        if (TextUtils.isEmpty(last_status_time)) {
            tv_last_time.setText(R.string.not_sync_lock_status);
        }
        else{
            tv_last_time.setText(last_status_time);
        }

        tv_lock_batt = (TextView) findViewById(R.id.tv_lock_batt);
        tv_inlockstatue = (TextView) findViewById(R.id.tv_inlockstatue);
    }

    /**
     * Device events may arrive off the main thread, so every handler that touches dialogs, the
     * timer or views posts its work through runOnUiThread.
     */
    private IBLECallback callback = new IBLECallback() {

        @Override
        public void onConnected(String mac, String device_code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A connection means the lock was found, so the wake-up prompt shown by
                    // connect is replaced by the progress dialog and the countdown begins.
                    closeTouchAndLightLockDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.start();
                    }
                    showIngDialog();
                }
            });
        }

        @Override
        public void onLinkLoss(String mac) {

        }

        @Override
        public void onDisconnected(String mac) {
            // Drops any remaining link before clearing the timer. The timer is nulled here, unlike
            // in onFail, so later handlers skip it.
            if (device != null && device.isConnected()) {
                device.disconnect();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                        myTimeCountDown = null;
                    }
                }
            });
        }

        @Override
        public void onNotify(String lock_token, byte[] data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Decoding uses the lock token. A null result is logged and the notification
                    // is ignored.
                    DecodeCommand decodeCommand = BLEEventApi.parseBLENoti(data, mDevicecode);
                    if (decodeCommand == null) {
                        BaseApplication.LogE("门锁反馈信息为空");
                        return;
                    }
                    switch (decodeCommand.getDecodeDataCMD()) {
                    // Login and modify-code replies share one handler, which decides whether to go
                    // on to the status request.
                    case BLEEventApi.LOGIN_CMD:
                    case BLEEventApi.MODIFY_CODE_CMD:
                        loginResult(decodeCommand);
                        break;

                    case BLEEventApi.LOCK_STATUE_CMD:
                        requestLockStatusResult(decodeCommand);
                        break;

                    default:
                        break;
                    }
                }
            });
        }

        @Override
        public void onFail(String mac) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    // Stops the timeout so its onFinish does not show a second timeout message
                    // after the failure.
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                }
            });
        }

        @Override
        public void loginFirstFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // First login failure offers a retry. The dialog's button restarts the
                    // countdown and reconnects.
                    showFirstLoginPackageFailDialog();
                }
            });
        }

        @Override
        public void loginSecondFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showSecondLoginPackageFailDialog(LockStatusActivity.this);
                }
            });
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen's callback again each time it returns to the foreground, so device
        // events reach it after other screens.
        device.setIBLECallback(callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout so its onFinish does not touch dialogs or show a toast after
        // the screen is gone.
        if (myTimeCountDown != null) {
            myTimeCountDown.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_right:
            connect(REQUEST_ALL);
            break;
        case R.id.btn_left:
            finish();
            break;

        default:
            break;
        }
    }

    private void showFirstLoginPackageFailDialog() {
        new AlertDialog.Builder(LockStatusActivity.this).
        setTitle(R.string.fail).
        setMessage(R.string.touch_again).
        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showIngDialog();
                if (myTimeCountDown != null) {
                    myTimeCountDown.restart();
                }
                // Retries the connection with the same lock. A successful login then continues
                // through onNotify.
                device.connect(extra_lock);
            }
        }).show();

    }

    /**
     * Both GPS and Bluetooth must be on before anything is sent. If either check fails, a toast is
     * shown and no timer or mode is set.
     */
    private void connect(int mode){
        if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
            showToast(R.string.please_open_gps);
            return;
        }
        if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.please_open_ble);
            return;
        }
        // A fresh countdown is built for every attempt, with its duration and tick interval taken
        // from BaseApplication.
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);
        requset_mode = mode;
        if (device.isConnected()) {
            showIngDialog();
            myTimeCountDown.start();
            // Only REQUEST_ALL and REQUEST_LOCKSTATUS send a command here. Any other mode just
            // waits with the dialog open until the timeout.
            switch (mode) {
            case REQUEST_ALL:
            case REQUEST_LOCKSTATUS:
                BLEEventApi.requestLockStatus(device, extra_lock);
                break;

            default:
                break;
            }
        }
        else{
            // When not connected, the request is deferred. The scan leads to onConnected, then a
            // login reply, and loginResult sends the status request.
            showTouchAndLightLockDialog();
            device.startScanLock(extra_lock);
        }
    }

    private void loginResult(DecodeCommand decodeCommand) {
        // A successful login sends the status request only for modes 0 and 1. After a timeout, the
        // mode is -1, so a late login reply sends nothing.
        if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
            if (requset_mode == REQUEST_ALL||REQUEST_LOCKSTATUS == requset_mode) {
                BLEEventApi.requestLockStatus(device, extra_lock);
            }
        }
        else{
            // A failed login ends the attempt and reports that the lock's device code is wrong.
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            showToast(R.string.toast_devicecode_error);
        }
    }

    private void requestLockStatusResult(DecodeCommand decodeCommand) {
        // Decoded reply fields: index 4 holds the battery level and index 6 holds the bolt state.
        int[] idata = decodeCommand.getDecodeData();
        if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
            batt = StringUtils.appendZeroStr(String.valueOf(idata[4]));
            inLocked_status = "";
            // Bolt state 0 shows the "unlocked" text and 1 shows "locked". Any other value leaves
            // inLocked_status empty, so the field is cleared.
            if (idata[6] == 0) {
                inLocked_status = getResources().getString(R.string.unlocked);
            }
            else if (1 == idata[6]) {
                inLocked_status = getResources().getString(R.string.locked);
            }
            refreshLockData(batt, inLocked_status);
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
        }
        else{
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            showToast(R.string.synchronize_fail);
        }
    }

    /**
     * Displays the battery text with a "%" appended, reveals the sync-time section, and stamps the
     * current time.
     */
    private void refreshLockData(String batt, String inlock) {
        tv_lock_batt.setText(batt.concat("%"));
        tv_inlockstatue.setText(inlock);
        layout_sync_remind.setVisibility(View.VISIBLE);
        String currentTime = TimeUtils.getStringCurrentTime();
        tv_last_time.setText(currentTime);
        // Saves the new sync time on the lock and writes it to the database, so the time is shown
        // the next time the screen opens with this lock.
        extra_lock.setLast_status_time(currentTime);
        DBHelper.getInstance().updateLock(extra_lock);
    }

    /**
     * Timeout for one Bluetooth attempt. onTick does nothing, and only the expiry matters.
     */
    private class MyTimeCountDown extends AllTimeCountDown {

        public MyTimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            // Resets the mode so a reply arriving after the timeout does not start a status
            // request.
            requset_mode = -1;
            showToast(R.string.ble_timeout);
        }
    }
}
