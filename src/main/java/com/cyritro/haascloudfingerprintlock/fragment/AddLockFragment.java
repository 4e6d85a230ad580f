/*
 * Adds a Bluetooth door lock to the signed-in account by chaining a server request, a BLE exchange
 * with the lock and two more server requests. addLock checks the typed or scanned MAC and the
 * remark, then POSTs the lock; the lock the server returns is saved locally and scanned for. The
 * IBLECallback turns lock replies into MyHandler messages, which log in with the lock's current
 * token, replace it with the server's token, read the MCU version, PUT that version and finally
 * activate the lock. The steps share the lock field, whose add_step, is_active and addordelete
 * flags are written through DBHelper as each step succeeds. A MyTimeCountDown started on
 * connection bounds the BLE part, and the failure paths dismiss the progress dialog, cancel the
 * timer and mostly reset the button text.
 */
package com.cyritro.haascloudfingerprintlock.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.ScanLockActivity;
import com.cyritro.haascloudfingerprintlock.activity.ScanQRActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.base.BaseFragment;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.device.BLEEventApi;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.device.DecodeCommand;
import com.cyritro.haascloudfingerprintlock.device.IBLECallback;
import com.cyritro.haascloudfingerprintlock.eventbus.SelectLockEvent;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdateLockEvent;
import com.cyritro.haascloudfingerprintlock.http.AndroidHttpURL;
import com.cyritro.haascloudfingerprintlock.http.HttpCallBack;
import com.cyritro.haascloudfingerprintlock.http.HttpErrorBean;
import com.cyritro.haascloudfingerprintlock.http.HttpMessageUtils;
import com.cyritro.haascloudfingerprintlock.http.HttpUtil;
import com.cyritro.haascloudfingerprintlock.http.NetUtils;
import com.cyritro.haascloudfingerprintlock.mywidgetview.AllTimeCountDown;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;
import com.cyritro.haascloudfingerprintlock.utils.KeyboardUtils;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch serves both the fragment's own views and the two rows of the popup built in
 * initPop.
 */
public class AddLockFragment extends BaseFragment implements View.OnClickListener {

    private static final String ARGS_SOURCE_LOCK = "ARGS_SOURCE_LOCK";

    /**
     * Created during fragment construction, so it runs on that thread's Looper; BLE and HTTP
     * callbacks post their work here instead of touching views or the lock field themselves.
     */
    private MyHandler handler = new MyHandler(this);
    private TextView title_cap;
    private ImageButton btn_back, imbtn_qr;
    private EditText et_lock_bluetooth_mac, et_lockinfo_remark, et_lockinfo_address;
    private Button btn_lockinfo_save;
    private View rootView;
    private PopupWindow pw;
    private TextView tv_remind;
    /**
     * The lock being added: built by addLock, replaced by the server's copy in MSG_CONNECT_BLE and
     * then updated in place by each later step; onNotify also falls back to its token for
     * decoding.
     */
    private Lock lock;
    /**
     * Taken from BaseApplication in initDevice; every BLE command of the add flow is sent through
     * this object.
     */
    private BLEDevice device = null;
    /**
     * Timeout for the BLE phase, started when the lock connects and restarted when the token
     * change begins; failure and success paths cancel it, and its onFinish reports a timeout
     * otherwise.
     */
    private MyTimeCountDown myTimeCountDown;

    public static AddLockFragment newInstance() {
        AddLockFragment fragment = new AddLockFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AddLockFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the layout is not attached here and its root layout params
        // are not resolved against the container.
        rootView = inflater.inflate(R.layout.fragmeng_lockinfo, null);
        // The timer and the views must exist before initDevice registers the callback, because the
        // BLE callbacks use myTimeCountDown and btn_lockinfo_save.
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);
        initViews();
        initPop();
        initDevice();
        return rootView;
    }

    private void initViews() {
        title_cap = (TextView) rootView.findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_addlock);
        btn_back = (ImageButton) rootView.findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);
        et_lock_bluetooth_mac = (EditText) rootView.findViewById(R.id.et_lock_bluetooth_mac);
        imbtn_qr = (ImageButton) rootView.findViewById(R.id.imbtn_qr);
        imbtn_qr.setOnClickListener(this);
        et_lockinfo_remark = (EditText) rootView.findViewById(R.id.et_lockinfo_remark);
        btn_lockinfo_save = (Button) rootView.findViewById(R.id.btn_lockinfo_save);
        btn_lockinfo_save.setOnClickListener(this);
    }

    private void initPop() {
        View pop_content_view = View.inflate(getActivity(), R.layout.layout_pop_option, null);
        pop_content_view.findViewById(R.id.ll_scan_lock).setOnClickListener(this);
        pop_content_view.findViewById(R.id.ll_scan_lock_mac).setOnClickListener(this);
        // Full-width popup offering two ways to fill the MAC field: scanning for nearby locks or
        // scanning a QR code.
        pw = new PopupWindow(pop_content_view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pw.setFocusable(true);
        // A non-null background lets the focusable popup close on touches outside it and on the
        // back key on older platform versions.
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setAnimationStyle(R.style.animation);
    }

    private void initDevice() {
        // From here on the device's connection and notification events for the add flow arrive in
        // callback, until onDestroy detaches it.
        device = BaseApplication.getDevice();
        device.setIBLECallback(callback);
    }

    /**
     * Nothing of the add flow reaches a destroyed fragment: BLE events stop, queued and later
     * handler messages are dropped and the timeout is cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        device.setIBLECallback(null);
        handler.removeCallbacksAndMessages(null);
        handler.weakReference.clear();
        myTimeCountDown.cancel();
    }

    /**
     * Each method posts its work to handler; only onDisconnected does something directly, calling
     * device.disconnect on the thread that delivered the event.
     */
    private IBLECallback callback = new IBLECallback() {

        @Override
        public void onConnected(String mac, String lock_token) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Connection means the scan found the lock, so the touch-and-light dialog
                    // gives way to the progress dialog and the BLE timeout starts.
                    closeTouchAndLightLockDialog();
                    myTimeCountDown.start();
                    showIngDialog();
                }
            });
        }

        @Override
        public void onDisconnected(String mac) {
            // Disconnects only while the device still reports a link, so an already dropped link
            // is not disconnected a second time.
            if (device != null && !device.isDisconnected()) {
                device.disconnect();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {

                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    btn_lockinfo_save.setText(R.string.add);
                    // The toast needs the fragment attached; the dialog, timer and button are
                    // reset either way.
                    if (isAdded()) {
                        showToast(R.string.toast_ble_disconnect);
                    }
                }
            });

        }

        @Override
        public void onLinkLoss(String mac) {

        }

        /**
         * 解析门锁回包，按数据帧命令号分发
         *
         * @param lock_token
         * @param data
         */
        @Override
        public void onNotify(final String lock_token, final byte[] data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DecodeCommand decodeCommand = null;
                    // The token delivered with the notification is preferred; when it is empty the
                    // reply is decoded with the server-issued token held on lock.
                    if (!TextUtils.isEmpty(lock_token)) {
                        decodeCommand = BLEEventApi.parseBLENoti(data, lock_token);
                    } else {
                        decodeCommand = BLEEventApi.parseBLENoti(data, lock.getLock_token());
                    }
                    // A null decode result or any command number other than the three below is
                    // ignored.
                    if (decodeCommand != null) {
                        // 修改管理密码回包
                        if (BLEEventApi.MODIFY_CODE_CMD == decodeCommand.getDecodeDataCMD()) {
                            modifyLockTokenResult(decodeCommand);
                        } else if (BLEEventApi.MCU_INFO_CMD == decodeCommand.getDecodeDataCMD()) {
                            getMcuVersionResult(decodeCommand);
                        } else if (BLEEventApi.LOGIN_CMD == decodeCommand.getDecodeDataCMD()) {
                            // The token passed on here is the one the lock accepted at login and
                            // becomes the old token in the later token change.
                            loginPackageResult(decodeCommand, lock_token);
                        }
                    }
                }
            });
        }

        // Resets the dialog, timer and button, then offers a retry dialog whose confirmation
        // rescans for the same lock.
        @Override
        public void loginFirstFail() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    btn_lockinfo_save.setText(R.string.add);
                    showFirstLoginPackageFailDialog();
                }
            });
        }

        // Same reset as loginFirstFail, followed by the second-failure dialog instead of the retry
        // dialog.
        @Override
        public void loginSecondFail() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    btn_lockinfo_save.setText(R.string.add);
                    showSecondLoginPackageFailDialog();
                }
            });
        }

        // Unlike the other failure callbacks, this one leaves the button text unchanged.
        @Override
        public void onFail(String mac) {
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
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the ScanQRActivity launch in onClick; only results whose
        // result_type is 1 are read.
        if (requestCode == 100) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                if (bundle.getInt("result_type") == 1) {
                    String result_string = bundle.getString("result_string");
                    String mac = "";
                    // Split on a literal pipe, escaped because split takes a regex; the part after
                    // the first pipe is the MAC, so "Door|A1B2C3D4E5F6" yields A1B2C3D4E5F6, while
                    // text without a pipe leaves mac empty.
                    String[] s = result_string.split("\\|");
                    String lock_name = s[0];
                    if (s.length >= 2) {
                        mac = s[1];
                    }
                    // Exactly six hex pairs in either case pass, e.g. a1B2c3D4e5F6; forms with
                    // separators such as colons fail and clear the field. Upper-casing happens
                    // later in addLock.
                    if (!TextUtils.isEmpty(mac) && mac.length() == 12 && mac.matches("(?:[0-9A-Fa-f]{2}){6}")) {
                        et_lock_bluetooth_mac.setText(mac);
                    } else {
                        et_lock_bluetooth_mac.setText("");
                        showToast(R.string.toast_mac_error);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_lockinfo_save:
                addLock();
                break;
            case R.id.btn_left:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
            case R.id.imbtn_qr:
                // Shows the two-option popup anchored to the bottom of the window.
                pw.showAtLocation(imbtn_qr, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.ll_scan_lock:
                // Scanning for locks needs Bluetooth and, as GPSUtils judges it, location enabled;
                // the popup stays open when either check fails.
                if (!BLEUtils.canBLEEnable()) {
                    showToast(R.string.please_open_ble);
                } else if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
                    showToast(R.string.please_open_gps);
                } else {
                    // 点击弹框，弹框消失
                    if (pw != null && pw.isShowing()) {
                        pw.dismiss();
                    }
                    Intent scan_lock_intent = new Intent(getActivity(), ScanLockActivity.class);
                    startActivity(scan_lock_intent);
                }
                break;
            case R.id.ll_scan_lock_mac:
                // 点击弹框，弹框消失
                if (pw != null && pw.isShowing()) {
                    pw.dismiss();
                }
                Intent intent = new Intent(getActivity(), ScanQRActivity.class);
                // The scanned text returns through onActivityResult under request code 100.
                startActivityForResult(intent, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in the order network, Bluetooth, location, then form fields, and only the first
     * failure is reported. The remark is trimmed but the MAC is not, so a remark of spaces counts
     * as empty, while a MAC with spaces fails the pattern.
     */
    private void addLock() {
        if (!NetUtils.canNetworking()) {
            showNoNetwork();
        } else if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.please_open_ble);
        } else if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
            showToast(R.string.please_open_gps);
        } else {

            String  mac = et_lock_bluetooth_mac.getText().toString();
            String remark = et_lockinfo_remark.getText().toString().trim();
            if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(remark)) {
                showToast(R.string.toast_complete_info);
            } else {
                lock = new Lock();
                // A new lock starts with an empty code; the server's copy returned by the POST
                // replaces this object before any BLE step.
                lock.setLock_code("");

                // Accepts exactly twelve hex digits; the upper-case form is what the server and,
                // later, the local database receive.
                if (mac.length() == 12 && mac.matches("(?:[0-9A-Fa-f]{2}){6}")) {
                    lock.setBluetooth_mac(mac.toUpperCase());
                    lock.setRemark(remark);
                    lock.setSync_time(TimeUtils.getStringCurrentTime());
                    KeyboardUtils.closeKeyboard(btn_lockinfo_save);
                    // The POST is started as a handler message, so it runs after this click
                    // handler has returned.
                    handler.obtainMessage(MyHandler.MSG_REQUEST_LOCK_TOKEN, lock).sendToTarget();
                } else {
                    showToast(R.string.toast_mac_error);
                }
            }
        }
    }

    /**
     * State machine of the add flow: each message names a step or a step's outcome, and success
     * cases send the next step. Normal order is REQUEST_LOCK_TOKEN, CONNECT_BLE, then BLE replies
     * leading to MODIFY_LOCK_TOKEN, MODIFY_LOCK_TOKEN_SUCCESS, GET_LOCK_MCU_VERSION and
     * GET_LOCK_MCU_VERSION_SUCCESS, after which the HTTP callbacks send ACTIVE_LOCK and
     * ACTIVE_LOCK_SUCCESS.
     */
    private class MyHandler extends Handler {
        private final WeakReference<AddLockFragment> weakReference;

        public MyHandler(AddLockFragment addLockFragment) {
            weakReference = new WeakReference<AddLockFragment>(addLockFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddLockFragment fragment = weakReference.get();
            // Messages are dropped once the fragment is destroyed or no longer reachable.
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_REQUEST_LOCK_TOKEN:
                        BaseApplication.LogI("http请求管理码");
                        Lock obj = (Lock) msg.obj;
                        httpAddLock(obj);
                        break;
                    // Also sent with no object by the first-login-failure retry; then http_lock is
                    // null and the current lock is saved and scanned for again.
                    case MSG_CONNECT_BLE:
                        BaseApplication.LogI("连接蓝牙");
                        btn_lockinfo_save.setText(R.string.add);
                        Lock http_lock = (Lock) msg.obj;
                        if (http_lock != null) {
                            lock = http_lock;
                        }
                        lock.getBluetooth_mac();

                        int is_active = lock.getIs_active();
                        lock.setIs_active(is_active);
                        // Saved as fetched from the server but not yet written to the lock, and
                        // UpdateLockEvent is posted before scanning starts.
                        lock.setAdd_step(DBFlag.GET_FROM_LOCK);
                        lock.setSync_time(TimeUtils.getStringCurrentTime());
                        lock.setAccount(MySharedPreferences.getRememberUserName());
                        DBHelper.getInstance().addLock(lock);
                        EventBus.getDefault().post(new UpdateLockEvent());
                        // Scanning targets the lock's MAC; the touch-and-light dialog stays up
                        // until onConnected closes it.
                        device.startScanLock(lock);

                        showTouchAndLightLockDialog();
                        break;
                    case MSG_MODIFY_LOCK_TOKEN:
                        if (myTimeCountDown != null) {
                            // Restarting gives the token change and the MCU read that follows a
                            // full timeout window of their own.
                            myTimeCountDown.restart();
                        }
                        BaseApplication.LogI("修改管理码");
                        String old_lock_token = (String) msg.obj;
                        // Sends the token the lock accepted at login as the old one and the
                        // server-issued token on lock as the new one.
                        BLEEventApi.modifyDeviceCode(device, old_lock_token, lock.getLock_token());
                        break;
                    case MSG_ACTIVE_LOCK:
                        BaseApplication.LogI("http激活门锁");
                        httpActiveLock(lock);
                        break;
                    case MSG_GET_LOCK_MCU_VERSION:
                        BaseApplication.LogI("获取门锁mcu版本");
                        BLEEventApi.requestMCU(device, lock);
                        break;
                    case MSG_MODIFY_LOCK_TOKEN_FAIL:
                        showToast(R.string.modify_devicecode_fail);
                        dismissIngDialog();
                        if (myTimeCountDown != null) {
                            myTimeCountDown.cancel();
                        }
                        break;
                    case MSG_MODIFY_LOCK_TOKEN_SUCCESS:
                        BaseApplication.LogI("本地管理码修改成功");
                        // Recorded as written to the lock but not active, with the MCU version
                        // blank until the lock reports it.
                        lock.setIs_active(DBFlag.NOT_ACTIVE);
                        lock.setAddordelete(DBFlag.ADD_TO_LOCK);
                        lock.setAdd_step(DBFlag.MODIFY_CODE);
                        lock.setAccount(MySharedPreferences.getRememberUserName());
                        lock.setMcu_version("");
                        DBHelper.getInstance().updateLock(lock);
                        handler.sendEmptyMessage(MSG_GET_LOCK_MCU_VERSION);
                        break;
                    case MSG_GET_LOCK_MCU_VERSION_SUCCESS:
                        BaseApplication.LogI("获取门锁mcu成功");
                        DecodeCommand decodeCommand = (DecodeCommand) msg.obj;
                        // Only the software version is kept; it is stored locally and then sent to
                        // the server.
                        String mcu_sw = decodeCommand.getMcuSWVersion();
                        decodeCommand.getMcuHWVersion();
                        decodeCommand.getMcuMode();
                        decodeCommand.getMcuDevType();
                        decodeCommand.getMcuEdition();
                        BaseApplication.LogI("mcu_sw: ".concat(mcu_sw));

                        lock.setMcu_version(mcu_sw);
                        DBHelper.getInstance().updateLock(lock);
                        // When the PUT succeeds its callback sends MSG_ACTIVE_LOCK, continuing the
                        // chain over HTTP.
                        httpPutMcu(lock);
                        break;
                    case MSG_GET_LOCK_MCU_VERSION_FAIL:
                        BaseApplication.LogI("获取门锁mcu版本失败");
                        showToast(R.string.add_fail);
                        dismissIngDialog();
                        if (myTimeCountDown != null) {
                            myTimeCountDown.cancel();
                        }
                        break;
                    case MSG_ACTIVE_LOCK_SUCCESS:
                        BaseApplication.LogI("http激活门锁成功");
                        // Final state is synced, active and normal; listeners get UpdateLockEvent
                        // and the screen switches to SuccessFragment.
                        lock.setAdd_step(DBFlag.LOCK_SYNCED);
                        lock.setIs_active(DBFlag.ACTIVED);
                        lock.setAddordelete(DBFlag.NORMAL);
                        DBHelper.getInstance().updateLock(lock);
                        EventBus.getDefault().post(new UpdateLockEvent());
                        dismissIngDialog();
                        if (myTimeCountDown != null) {
                            myTimeCountDown.cancel();
                        }
                        // getFragmentManager returns null when the fragment is detached; then the
                        // flow ends without changing the screen.
                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(R.id.fl_lockinfo, new SuccessFragment()).commit();
                        }
                        break;
                    case MSG_ACTIVE_LOCK_FAIL:
                        BaseApplication.LogI("http激活门锁失败");
                        dismissIngDialog();
                        if (myTimeCountDown != null) {
                            myTimeCountDown.cancel();
                        }
                        break;
                    default:
                        break;
                }
            }

        }

        /**
         * Step messages are 0 to 5 and 200; outcomes come in fail/success pairs 10/11, 20/21 and
         * 30/31.
         */
        public static final int MSG_REQUEST_LOCK_TOKEN = 0;
        public static final int MSG_CONNECT_BLE = 1;
        public static final int MSG_LOGIN_PACKAGE = 2;
        public static final int MSG_MODIFY_LOCK_TOKEN = 3;
        public static final int MSG_ACTIVE_LOCK = 4;
        public static final int MSG_GET_LOCK_MCU_VERSION = 5;
        public static final int MSG_SECOND_LOGIN_PACKAGE = 200;
        public static final int MSG_MODIFY_LOCK_TOKEN_FAIL = 10;
        public static final int MSG_MODIFY_LOCK_TOKEN_SUCCESS = 11;
        public static final int MSG_ACTIVE_LOCK_FAIL = 20;
        public static final int MSG_ACTIVE_LOCK_SUCCESS = 21;
        public static final int MSG_GET_LOCK_MCU_VERSION_FAIL = 30;
        public static final int MSG_GET_LOCK_MCU_VERSION_SUCCESS = 31;
    }

    /**
     * http增加一个锁
     *
     * @param lock
     */
    private void httpAddLock(final Lock lock) {
        // A null lock or no network stops here; otherwise the button shows the adding state until
        // a callback resets it.
        if (lock != null) {
            if (!NetUtils.canNetworking()) {
                showNoNetwork();
            } else {
                btn_lockinfo_save.setText(R.string.adding);

                String path = AndroidHttpURL.LOCKS;
                String param = lockToJson(lock);
                AndroidHttpURL.post(path, MySharedPreferences.getRememberHttpToken(), param, new HttpCallBack() {

                    @Override
                    public void onSuccess(int code, final String result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A response that parses to no lock sends no MSG_CONNECT_BLE, so
                                // the flow stops after the POST.
                                Lock http_lock = HttpUtil.parseJsonGetLock(result);
                                if (http_lock != null) {
                                    handler.obtainMessage(MyHandler.MSG_CONNECT_BLE, http_lock).sendToTarget();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, final HttpErrorBean error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                btn_lockinfo_save.setText(R.string.add);
                                String message = error.getMessage();
                                // A server message saying the lock is already added, in English or
                                // Chinese, is shown verbatim and closes the screen; other errors
                                // are mapped by HttpMessageUtils, preferring the errors field over
                                // the message, and shown only while attached.
                                if (message.contains("is added") || message.contains("已添加")) {
                                    showToast(message);
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                } else {
                                    String errors = error.getErrors();
                                    if (isAdded()) {
                                        if (!TextUtils.isEmpty(errors)) {
                                            String errorMessage = HttpMessageUtils.getErrorMessage(errors);
                                            showToast(errorMessage);
                                        } else {
                                            String errorMessage = HttpMessageUtils.getErrorMessage(message);
                                            showToast(errorMessage);
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onAllFinish() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the dialog and timer but not the button text, which
                                // MSG_CONNECT_BLE or onFailure sets back.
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
    }

    private void httpPutMcu(final Lock lock) {
        if (lock != null) {
            // Path example: lock_id 42 gives LOCKS + "/42/mcu"; the body carries only mcu_version.
            String path = AndroidHttpURL.LOCKS + "/" + lock.getLock_id() + "/mcu";
            String param = mcuToJson(lock);
            AndroidHttpURL.put(path, MySharedPreferences.getRememberHttpToken(), param, new HttpCallBack() {
                @Override
                public void onSuccess(int code, String result) {
                    // Success goes straight to activation through the handler.
                    handler.sendEmptyMessage(MyHandler.MSG_ACTIVE_LOCK);
                }

                @Override
                public void onFailure(int code, final HttpErrorBean error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Same already-added check and error mapping as in httpAddLock.
                            String message = error.getMessage();
                            if (message.contains("is added") || message.contains("已添加")) {
                                showToast(message);
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            } else {
                                String errors = error.getErrors();
                                if (isAdded()) {
                                    if (!TextUtils.isEmpty(errors)) {
                                        String errorMessage = HttpMessageUtils.getErrorMessage(errors);
                                        showToast(errorMessage);
                                    } else {
                                        String errorMessage = HttpMessageUtils.getErrorMessage(message);
                                        showToast(errorMessage);
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void onAllFinish() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Resets the button, dialog and timer from the PUT callback.
                            btn_lockinfo_save.setText(R.string.add);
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

    private void httpActiveLock(final Lock lock) {
        if (lock != null) {
            final String path = AndroidHttpURL.LOCKS + "/" + lock.getLock_id() + "/active";
            // sync_time is refreshed before serialising, so the activation body carries this
            // request's time and the lock keeps it for the database update in
            // MSG_ACTIVE_LOCK_SUCCESS.
            lock.setSync_time(TimeUtils.getStringCurrentTime());
            final String param = lockToJson(lock);

            AndroidHttpURL.put(path, MySharedPreferences.getRememberHttpToken(), param, new HttpCallBack() {

                @Override
                public void onSuccess(int code, String result) {
                    // Success ends the chain through MSG_ACTIVE_LOCK_SUCCESS on the handler.
                    handler.sendEmptyMessage(MyHandler.MSG_ACTIVE_LOCK_SUCCESS);
                }

                @Override
                public void onFailure(int code, final HttpErrorBean error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Same already-added check and error mapping as in httpAddLock.
                            String message = error.getMessage();
                            if (message.contains("is added") || message.contains("已添加")) {
                                showToast(message);
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            } else {
                                String errors = error.getErrors();
                                if (isAdded()) {
                                    if (!TextUtils.isEmpty(errors)) {
                                        String errorMessage = HttpMessageUtils.getErrorMessage(errors);
                                        showToast(errorMessage);
                                    } else {
                                        String errorMessage = HttpMessageUtils.getErrorMessage(message);
                                        showToast(errorMessage);
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void onAllFinish() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btn_lockinfo_save.setText(R.string.add);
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

    private String mcuToJson(Lock lock) {
        // Returns the empty string if serialising fails, and callers send that as the request
        // body.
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
     * 锁对象转json
     *
     * @param lock
     * @return
     */
    private String lockToJson(Lock lock) {
        // JSONObject.put drops a key whose value is null, so fields the lock lacks, such as the
        // address that addLock never sets, are left out instead of sent as null.
        String json = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lock_code", lock.getLock_code());
            jsonObject.put("bluetooth_mac", lock.getBluetooth_mac());
            jsonObject.put("remark", lock.getRemark());
            jsonObject.put("address", lock.getAddress());
            jsonObject.put("sync_time", lock.getSync_time());
            json = jsonObject.toString();
            BaseApplication.LogI(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 登录第一包失败弹框，确认后重新连接蓝牙
     */
    private void showFirstLoginPackageFailDialog() {
        // Its yes button sends MSG_CONNECT_BLE without a lock, so the handler keeps the current
        // lock, saves it again and restarts the scan.
        new AlertDialog.Builder(getActivity())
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
     * 修改本地管理码结果
     *
     * @param decodeCommand
     */
    private void modifyLockTokenResult(DecodeCommand decodeCommand) {
        // Success continues to MSG_MODIFY_LOCK_TOKEN_SUCCESS; any other flag ends the step as
        // failed and logs the flag.
        if (decodeCommand != null) {
            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                handler.sendEmptyMessage(MyHandler.MSG_MODIFY_LOCK_TOKEN_SUCCESS);
            } else {
                handler.sendEmptyMessage(MyHandler.MSG_MODIFY_LOCK_TOKEN_FAIL);
                BaseApplication.LogE("修改管理码失败错误:" + decodeCommand.getDecodeRequestSuccessFlag());
            }
        }
    }

    /**
     * 获取门锁mcu版本结果
     *
     * @param decodeCommand
     */
    private void getMcuVersionResult(DecodeCommand decodeCommand) {
        // The whole DecodeCommand travels with the success message so the handler can read the
        // software version from it.
        if (decodeCommand != null) {
            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                handler.obtainMessage(MyHandler.MSG_GET_LOCK_MCU_VERSION_SUCCESS, decodeCommand).sendToTarget();
            } else {
                handler.sendEmptyMessage(MyHandler.MSG_GET_LOCK_MCU_VERSION_FAIL);
            }
        }
    }

    /**
     * 登录包返回结果
     *
     * @param decodeCommand
     */
    private void loginPackageResult(DecodeCommand decodeCommand, String lock_token) {
        // A login reply without a token is ignored, since there would be no old token to replace.
        // On a failure flag the flow ends here with the device-code error toast, and the BLE link
        // is left as it is.
        if (decodeCommand != null && !TextUtils.isEmpty(lock_token)) {
            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                // 修改管理码,蓝牙操作成功
                handler.obtainMessage(MyHandler.MSG_MODIFY_LOCK_TOKEN, lock_token).sendToTarget();
            } else {
                dismissIngDialog();
                if (myTimeCountDown != null) {
                    myTimeCountDown.cancel();
                }
                BaseApplication.LogE("登录包错误" + decodeCommand.getDecodeRequestSuccessFlag());
                showToast(R.string.toast_devicecode_error);
            }
        }
    }

    /**
     * Fills the MAC field from a SelectLockEvent on the default EventBus; the value is shown as
     * received and checked only when adding.
     */
    @Subscribe
    public void onEventSelectLock(SelectLockEvent event) {
        if (event != null) {
            String mac = event.getMac();
            et_lock_bluetooth_mac.setText(mac);
        }
    }

    /**
     * Countdown for the BLE phase; onTick does nothing and onFinish acts as the timeout handler,
     * resetting the same UI as the failure paths and showing the timeout toast.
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
            btn_lockinfo_save.setText(R.string.add);
            showToast(R.string.ble_timeout);
        }
    }
}
