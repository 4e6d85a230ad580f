/*
 * Activates the lock passed in the intent. After local checks it scans for and connects to the
 * lock over BLE, logs in, replaces the lock's management code with the lock's stored lock_token,
 * and reads the MCU version. It then uploads that version and activates the lock on the server.
 * Each stage is a message on MyHandler, and the BLE and HTTP callbacks post back to it, so view
 * and DB work runs on the main thread. extra_lock is the shared state: stages change it and save
 * it with DBHelper. One countdown bounds the flow from connection on and is canceled at every
 * exit.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.device.BLEEventApi;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.device.DecodeCommand;
import com.cyritro.haascloudfingerprintlock.device.IBLECallback;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdateLockEvent;
import com.cyritro.haascloudfingerprintlock.http.AndroidHttpURL;
import com.cyritro.haascloudfingerprintlock.http.HttpCallBack;
import com.cyritro.haascloudfingerprintlock.http.HttpErrorBean;
import com.cyritro.haascloudfingerprintlock.http.HttpMessageUtils;
import com.cyritro.haascloudfingerprintlock.http.NetUtils;
import com.cyritro.haascloudfingerprintlock.mywidgetview.AllTimeCountDown;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveLockActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in a field initializer while the activity is built on the main thread, so its
     * messages and posted runnables run there.
     */
    private MyHandler handler = new MyHandler(this);
    private TextView title_cap;
    private ImageButton btn_back;

    /**
     * The lock being activated. Its lock_token is the new management code written to the device,
     * and each stage updates and saves this same object.
     */
    private Lock extra_lock;
    /**
     * Copied from extra_lock in readIntent. An empty value stops activation before any BLE work.
     */
    private String bluetooth_mac;

    private EditText et_lockinfo_remark;
    private Button btn_lock_active;

    /**
     * The app-wide device from BaseApplication. initDevice installs this activity's callback on
     * it, so BLE events come here while the flow runs.
     */
    private BLEDevice device = null;
    /**
     * Started when the device connects and restarted before the code change. When it runs out,
     * onFinish reports a timeout.
     */
    private MyTimeCountDown myTimeCountDown;

    /**
     * Every method that touches the UI posts its work to handler, because views may only be
     * changed on the main thread.
     */
    private IBLECallback callback = new IBLECallback() {

        @Override
        public void onDisconnected(String address) {
            // Disconnects the device if it does not yet report itself disconnected, then resets
            // the screen and tells the user.
            if (device != null) {
                if (!device.isDisconnected()) {
                    device.disconnect();
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    btn_lock_active.setText(R.string.active);
                    showToast(R.string.toast_ble_disconnect);
                }
            });
        }

        // Link loss is ignored here, so only onDisconnected and onFail reset the screen.
        @Override
        public void onLinkLoss(String address) {
        }

        // Hides the progress dialog and stops the countdown only. The button text stays and no
        // toast is shown.
        @Override
        public void onFail(String address) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                }
            });
        }

        // Closes the touch prompt opened by MSG_CONNECT_BLE and starts the timeout.
        // myTimeCountDown is not null-checked here because onCreate creates it before any
        // connection can start.
        @Override
        public void onConnected(String address, String lock_token) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeTouchAndLightLockDialog();
                    myTimeCountDown.start();
                    showIngDialog();
                }
            });
        }

        @Override
        public void onNotify(final String mLockToken, final byte[] value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DecodeCommand decodeCommand = null;
                    //mLockToken为空时用门锁实体的lock_token解析
                    if (!TextUtils.isEmpty(mLockToken)) {
                        // The token reported with the notification decodes it when present;
                        // otherwise the stored token of extra_lock is used.
                        decodeCommand = BLEEventApi.parseBLENoti(value, mLockToken);
                    } else {
                        decodeCommand = BLEEventApi.parseBLENoti(value, extra_lock.getLock_token());
                    }
                    // A reply that fails to decode, or one with any other command, is dropped. The
                    // replies expected are login, then code change, then MCU info, each prompted
                    // by the step before.
                    if (decodeCommand != null) {
                        //修改管理码
                        if (BLEEventApi.MODIFY_CODE_CMD == decodeCommand.getDecodeDataCMD()) {
                            //修改成功
                            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                // A successful code change moves on to
                                // MSG_MODIFY_LOCK_TOKEN_SUCCESS, which saves the lock and asks for
                                // the MCU version.
                                handler.sendEmptyMessage(MyHandler.MSG_MODIFY_LOCK_TOKEN_SUCCESS);
                            } else {
                                //修改失败
                                handler.sendEmptyMessage(MyHandler.MSG_MODIFY_LOCK_TOKEN_FAIL);
                                BaseApplication.LogE("修改管理码失败错误:" + decodeCommand.getDecodeRequestSuccessFlag());
                            }
                        } else if (decodeCommand.getDecodeDataCMD() == BLEEventApi.LOGIN_CMD) {
                            //发送登录包之后返回
                            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                //登录包成功
                                handler.obtainMessage(MyHandler.MSG_MODIFY_LOCK_TOKEN, mLockToken).sendToTarget();
                            } else {
                                //登录包失败
                                dismissIngDialog();
                                // A failed login ends the flow with an error toast, and no code
                                // change is attempted.
                                if (myTimeCountDown != null) {
                                    myTimeCountDown.cancel();
                                }
                                BaseApplication.LogE("登录包错误" + decodeCommand.getDecodeRequestSuccessFlag());
                                showToast(R.string.toast_devicecode_error);
                            }
                        } else if (BLEEventApi.MCU_INFO_CMD == decodeCommand.getDecodeDataCMD()) {
                            //请求MCU版本
                            getMcuVersionResult(decodeCommand);
                        }
                    }
                }
            });
        }

        // After a first login failure the screen is reset and a dialog offers to scan again.
        @Override
        public void loginFirstFail() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    dismissIngDialog();
                    btn_lock_active.setText(R.string.active);
                    //提示重新连接
                    showFirstLoginPackageFailDialog(extra_lock);
                }
            });
        }

        // After a second login failure the screen is reset and the dialog from BaseActivity is
        // shown, with no retry offered from this class.
        @Override
        public void loginSecondFail() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    dismissIngDialog();
                    btn_lock_active.setText(R.string.active);
                    showSecondLoginPackageFailDialog(ActiveLockActivity.this);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_lock);
        //10秒倒计时
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);
        readIntent();
        initDevice();
        initViews();
    }

    /**
     * 读取传递过来的数据
     */
    private void readIntent() {
        // EXTRA_LOCK must be present. Without it the cast gives null and the next line throws a
        // NullPointerException.
        extra_lock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        bluetooth_mac = extra_lock.getBluetooth_mac();
    }

    private void initDevice() {
        // Must run after readIntent, because it hands extra_lock to the device as the current
        // lock.
        device = BaseApplication.getDevice();
        device.setIBLECallback(callback);
        device.setCurrent_lock(extra_lock);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_active_lock);

        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);

        et_lockinfo_remark = (EditText) findViewById(R.id.et_lockinfo_remark);
        // The field starts with the stored remark, and httpActiveLock sends its trimmed text to
        // the server.
        et_lockinfo_remark.setText(extra_lock.getRemark());

        btn_lock_active = (Button) findViewById(R.id.btn_lock_active);
        btn_lock_active.setOnClickListener(this);
    }

    /**
     * 控件监听事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;

            case R.id.btn_lock_active:
                // The checks run in order: MAC, Bluetooth, GPS, network. The first one that fails
                // shows its message and stops, and only when all pass is the BLE connection
                // started.
                if (TextUtils.isEmpty(bluetooth_mac)) {
                    showToast(R.string.toast_ble_mac_error);
                    break;
                }
                if (!BLEUtils.canBLEEnable()) {
                    showToast(R.string.please_open_ble);
                    break;
                }
                if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
                    showToast(R.string.please_open_gps);
                    break;
                }
                if (!NetUtils.canNetworking()) {
                    showNoNetwork();
                    break;
                }
                //连接
                handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
                break;
        }
    }

    /**
     * Steps of the activation flow, each taken by sending one of these codes. The BLE and HTTP
     * callbacks send the next code when a step ends.
     */
    private class MyHandler extends Handler {

        private final WeakReference<ActiveLockActivity> weakReference;
        /**
         * Codes 1 to 5 start a step. Each pair 10/11, 20/21 and 30/31 reports the fail or success
         * of a step.
         */
        public static final int MSG_CONNECT_BLE = 1;
        public static final int MSG_LOGIN_PACKAGE = 2;
        public static final int MSG_SECOND_LOGIN_PACKAGE = 200;
        public static final int MSG_MODIFY_LOCK_TOKEN = 3;
        public static final int MSG_ACTIVE_LOCK = 4;
        public static final int MSG_GET_LOCK_MCU_VERSION = 5;

        public static final int MSG_MODIFY_LOCK_TOKEN_FAIL = 10;
        public static final int MSG_MODIFY_LOCK_TOKEN_SUCCESS = 11;

        public static final int MSG_ACTIVE_LOCK_FAIL = 20;
        public static final int MSG_ACTIVE_LOCK_SUCCESS = 21;

        public static final int MSG_GET_LOCK_MCU_VERSION_FAIL = 30;
        public static final int MSG_GET_LOCK_MCU_VERSION_SUCCESS = 31;

        public MyHandler(ActiveLockActivity activity) {
            this.weakReference = new WeakReference<ActiveLockActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_LOCK_MCU_VERSION:
                    BaseApplication.LogI("获取门锁mcu版本");
                    // The lock answers through onNotify with MCU_INFO_CMD, and getMcuVersionResult
                    // turns that answer into a fail or success message.
                    BLEEventApi.requestMCU(device, extra_lock);
                    break;

                case MSG_GET_LOCK_MCU_VERSION_FAIL:
                    BaseApplication.LogI("获取门锁mcu版本失败");
                    showToast(R.string.add_fail);
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    break;

                case MSG_GET_LOCK_MCU_VERSION_SUCCESS:
                    BaseApplication.LogI("获取门锁mcu成功");
                    // obj is the DecodeCommand passed on by getMcuVersionResult.
                    DecodeCommand decodeCommand = (DecodeCommand) msg.obj;
                    String mcu_sw = decodeCommand.getMcuSWVersion();
                    decodeCommand.getMcuHWVersion();
                    decodeCommand.getMcuMode();
                    decodeCommand.getMcuDevType();
                    decodeCommand.getMcuEdition();
                    BaseApplication.LogI("mcu_sw: ".concat(mcu_sw));
                    // The version is saved locally before the upload, so the DB holds it even if
                    // the PUT fails.
                    extra_lock.setMcu_version(mcu_sw);
                    DBHelper.getInstance().updateLock(extra_lock);
                    // Only a successful upload moves on to the server activation step.
                    httpPutMcu(extra_lock);
                    break;

                case MSG_ACTIVE_LOCK:
                    BaseApplication.LogI("http激活门锁");
                    httpActiveLock(extra_lock);
                    break;

                case MSG_ACTIVE_LOCK_FAIL:
                    BaseApplication.LogI("http激活门锁失败");
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    break;

                case MSG_ACTIVE_LOCK_SUCCESS:
                    BaseApplication.LogI("http激活门锁成功");
                    // Marks the lock synced, active and normal, saves it, and posts
                    // UpdateLockEvent so that EventBus subscribers can refresh.
                    extra_lock.setAdd_step(DBFlag.LOCK_SYNCED);
                    extra_lock.setIs_active(DBFlag.ACTIVED);
                    extra_lock.setAddordelete(DBFlag.NORMAL);
                    DBHelper.getInstance().updateLock(extra_lock);
                    EventBus.getDefault().post(new UpdateLockEvent());

                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showResultDialog();
                    break;

                case MSG_CONNECT_BLE:
                    // The touch prompt stays until onConnected closes it or the flow ends.
                    device.startScanLock(extra_lock);
                    showTouchAndLightLockDialog();
                    break;

                case MSG_MODIFY_LOCK_TOKEN:
                    if (myTimeCountDown != null) {
                        // Restarting gives the code change a full timeout of its own, separate
                        // from the time spent on login.
                        myTimeCountDown.restart();
                    }
                    BaseApplication.LogI("修改管理码");
                    // The old code is the token reported with the login reply. The new code is the
                    // lock_token of extra_lock.
                    String old_lock_token = (String) msg.obj;
                    BLEEventApi.modifyDeviceCode(device, old_lock_token, extra_lock.getLock_token());
                    break;

                case MSG_MODIFY_LOCK_TOKEN_FAIL:
                    showToast(R.string.active_lock_fail);
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    break;

                case MSG_MODIFY_LOCK_TOKEN_SUCCESS:
                    BaseApplication.LogI("本地管理码修改成功");
                    // With the code changed, the saved record is marked not active, ADD_TO_LOCK,
                    // at the MODIFY_CODE step and tied to the remembered user. The MCU version is
                    // cleared until it is read, so a record cut off mid-flow shows which step it
                    // reached.
                    extra_lock.setIs_active(DBFlag.NOT_ACTIVE);
                    extra_lock.setAddordelete(DBFlag.ADD_TO_LOCK);
                    extra_lock.setAdd_step(DBFlag.MODIFY_CODE);
                    extra_lock.setAccount(MySharedPreferences.getRememberUserName());
                    extra_lock.setMcu_version("");
                    DBHelper.getInstance().updateLock(extra_lock);
                    handler.sendEmptyMessage(MSG_GET_LOCK_MCU_VERSION);
                    break;
            }
        }
    }

    /**
     * Canceling here keeps onFinish from touching the views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myTimeCountDown != null) {
            myTimeCountDown.cancel();
        }
    }

    /**
     * 结果dialog
     */
    private void showResultDialog() {
        // Confirming closes the activity, which ends the activation screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.result)
                .setMessage(R.string.active_lock_success)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    /**
     * 激活门锁流程，连接成功之后，第一次发送登录包失败，提示重新登录
     */
    private void showFirstLoginPackageFailDialog(final Lock lock) {
        // Yes sends MSG_CONNECT_BLE, the same restart the activate button uses.
        new AlertDialog.Builder(this)
                .setTitle(R.string.fail)
                .setMessage(R.string.touch_again)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
                    }
                }).show();
    }

    /**
     * 请求MCU版本结果
     */
    private void getMcuVersionResult(DecodeCommand decodeCommand) {
        // A null result is ignored. Otherwise the flag picks the success message, which carries
        // the command, or the fail message.
        if (decodeCommand != null) {
            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                handler.obtainMessage(MyHandler.MSG_GET_LOCK_MCU_VERSION_SUCCESS, decodeCommand).sendToTarget();
            } else {
                handler.sendEmptyMessage(MyHandler.MSG_GET_LOCK_MCU_VERSION_FAIL);
            }
        }
    }

    /**
     * 本地倒计时
     */
    private class MyTimeCountDown extends AllTimeCountDown {

        /**
         * Ticks are ignored, and only the end of the countdown matters.
         */
        public MyTimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // A timeout hides the progress dialog, shows a timeout toast and resets the button
            // label.
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            showToast(R.string.ble_timeout);
            btn_lock_active.setText(R.string.active);
        }
    }

    //mcu写到网络
    private void httpPutMcu(final Lock lock) {
        // PUTs {"mcu_version": ...} to LOCKS/{lock_id}/mcu with the remembered token. Success
        // moves on to MSG_ACTIVE_LOCK, and failure shows the server's message.
        if (lock != null) {
            String http_url = AndroidHttpURL.LOCKS
                    + "/" + lock.getLock_id() + "/mcu";
            String param = mcuToJson(lock);
            AndroidHttpURL.put(http_url, MySharedPreferences.getRememberHttpToken(), param, new HttpCallBack() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    //http激活门锁
                    handler.sendEmptyMessage(MyHandler.MSG_ACTIVE_LOCK);
                }

                @Override
                public void onFailure(int statusCode, final HttpErrorBean httpErrorBean) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String errors = httpErrorBean.getErrors();
                            String message = httpErrorBean.getMessage();
                            // A non-empty errors field takes precedence over message when building
                            // the toast text.
                            if (!TextUtils.isEmpty(errors)) {
                                String errorMessage = HttpMessageUtils.getErrorMessage(errors);
                                showToast(errorMessage);
                            } else {
                                String errorMessage = HttpMessageUtils.getErrorMessage(message);
                                showToast(errorMessage);
                            }
                        }
                    });
                }

                @Override
                public void onAllFinish() {
                    // onAllFinish resets the button, dialog and countdown from the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btn_lock_active.setText(R.string.active);
                            dismissIngDialog();
                            if (myTimeCountDown != null) {
                                myTimeCountDown.cancel();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * http激活门锁
     */
    private void httpActiveLock(final Lock lock) {
        // PUTs the lock's details to LOCKS/{lock_id}/active. Success sends
        // MSG_ACTIVE_LOCK_SUCCESS, which saves the lock as active.
        if (lock != null) {
            String http_url = AndroidHttpURL.LOCKS
                    + "/" + lock.getLock_id() + "/active";
            // sync_time and the remark as typed are set on the lock before serializing so the
            // request body carries them.
            lock.setSync_time(TimeUtils.getStringCurrentTime());
            lock.setRemark(et_lockinfo_remark.getText().toString().trim());
            String param = lockToJson(lock);
            AndroidHttpURL.put(http_url, MySharedPreferences.getRememberHttpToken(), param, new HttpCallBack() {
                // Success only sends a message, and the local DB update and result dialog happen
                // in the handler.
                @Override
                public void onSuccess(int statusCode, String response) {
                    //激活成功
                    handler.sendEmptyMessage(MyHandler.MSG_ACTIVE_LOCK_SUCCESS);
                }

                // Failures are reported the same way as in httpPutMcu, with errors preferred over
                // message.
                @Override
                public void onFailure(int statusCode, final HttpErrorBean httpErrorBean) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String errors = httpErrorBean.getErrors();
                            String message = httpErrorBean.getMessage();
                            if (!TextUtils.isEmpty(errors)) {
                                String errorMessage = HttpMessageUtils.getErrorMessage(errors);
                                showToast(errorMessage);
                            } else {
                                String errorMessage = HttpMessageUtils.getErrorMessage(message);
                                showToast(errorMessage);
                            }
                        }
                    });
                }

                // Resets the same UI state as the MCU upload does.
                @Override
                public void onAllFinish() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btn_lock_active.setText(R.string.active);
                            dismissIngDialog();
                            if (myTimeCountDown != null) {
                                myTimeCountDown.cancel();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * mcu封装成json字符串
     */
    private String mcuToJson(Lock lock) {
        // Returns "" if building the JSON fails. For example, an mcu_version of "1.0" gives
        // {"mcu_version":"1.0"}.
        String json = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mcu_version", lock.getMcu_version());
            json = jsonObject.toString();
            BaseApplication.LogI(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 将lock实体类封装成json字符串
     */
    private String lockToJson(Lock lock) {
        // Sends five fields, with sync_time and remark already set by httpActiveLock. Returns ""
        // if building the JSON fails.
        String json = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lock_code", lock.getLock_code());
            jsonObject.put("bluetooth_mac", lock.getBluetooth_mac());
            jsonObject.put("remark", lock.getRemark());
            // The stored address is sent back unchanged.
            jsonObject.put("address", lock.getAddress());
            jsonObject.put("sync_time", lock.getSync_time());
            json = jsonObject.toString();
            BaseApplication.LogI(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
