/*
 * Lists the fingerprints stored for one lock, and lets the user delete one, clear all, or re-sync
 * the list from the lock over Bluetooth. Every lock action follows the same path: check Bluetooth
 * and GPS, set mode, then either send the command at once if the shared BLE device is connected,
 * or scan and connect first. Notifications from the lock arrive in the IBLECallback. Based on
 * mode, they are turned into MyHandler messages that update the local database and refresh the
 * swipe adapter. A single MyTimeCountDown covers the whole exchange: each step restarts it, and
 * each terminal outcome cancels it.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.device.BLEEventApi;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.device.DecodeCommand;
import com.cyritro.haascloudfingerprintlock.device.IBLECallback;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdateFingerprintEvent;
import com.cyritro.haascloudfingerprintlock.http.NetUtils;
import com.cyritro.haascloudfingerprintlock.mywidgetview.AllTimeCountDown;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;

import de.greenrobot.event.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Description:按键管理添加-指纹列表详情界面
 */
public class FingerprintListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These values are compared against mode when login and fingerprint notifications are
     * dispatched. Because an int field starts at 0, mode equals DELETE_ALL until one of the action
     * entry points assigns it.
     */
    private static final int DELETE_ALL = 0;//删除所有的模式
    private static final int DELETE_ONE = 1;//删除所选的一个用户的模式
    private static final int GET_ALL = 2;//同步锁端所有指纹的模式

    private ImageButton mBtn_back;
    private TextView mTitle_cap;
    private Button mBtn_right;
    private ListView lv_lockmanage_fingerprint;
    private TextView mTv_fingerprint_empty;
    private FingerprintListAdapter adapter;
    private ArrayList<Fingerprint> fingerprints;

    /**
     * Collects one entry per fingerprint reported by the lock during a sync. It is reset at the
     * start of each sync, and it only replaces the database rows once the last entry arrives.
     */
    private ArrayList<Fingerprint> tempFingerprints;//同步下来的时候插入

    /**
     * The fingerprint chosen for single deletion. It is set when MSG_CLICK_DELETE is handled, then
     * read again when the delete command is sent and when the local row is removed on success.
     */
    private Fingerprint fingerprint;
    private Lock extra_lock;
    private String extra_lock_mac;
    private int mode;//0：清空；1：删除单个；2：同步

    private BLEDevice device = null;
    private MyTimeCountDown myTimeCountDown;

    /**
     * The lock token from the intent, passed to parseBLENoti so that lock notifications can be
     * decoded.
     */
    private String mDeviceCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_list);
        // The order matters. readIntent fills the lock, MAC and token before initDevice hands the
        // lock to the device, and initViews then loads the database rows keyed by that MAC.
        readIntent();
        initDevice();
        initViews();
    }

    /**
     * If the EXTRA_LOCK extra is missing, the MAC and token stay null. The action methods check
     * for this and do nothing in that case.
     */
    private void readIntent() {
        extra_lock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        if (extra_lock != null) {
            extra_lock_mac = extra_lock.getBluetooth_mac();
            mDeviceCode = extra_lock.getLock_token();
        }

    }

    /**
     * The BLE device is the one held by the application, so this screen installs its own callback
     * and current lock on it rather than on a private connection.
     */
    private void initDevice() {
        device = BaseApplication.getDevice();
        device.setIBLECallback(callback);
        device.setCurrent_lock(extra_lock);
    }

    /**
     * Refills the same fingerprints list instance with this lock's rows from the database, leaving
     * it empty if the query returns null. The adapter copies the data, so notifyDataSetChanged
     * must be called afterwards to show it.
     */
    private void readDBData() {
        List<Fingerprint> findFingerprints = DBHelper.getInstance().getUsefulFingersList(extra_lock_mac);
        if (fingerprints == null) {
            fingerprints = new ArrayList<>();
        } else {
            fingerprints.clear();
        }
        if (findFingerprints != null) {
            fingerprints.addAll(findFingerprints);
        }
    }

    /**
     * Same as readDBData, except that when the database has no rows for this lock it posts
     * MSG_HTTP_GET_FINGERS instead of leaving the list silently empty.
     */
    private void readDBDataAndHttpGetData() {
        List<Fingerprint> findFingerprints = DBHelper.getInstance().getUsefulFingersList(extra_lock_mac);
        if (fingerprints == null) {
            fingerprints = new ArrayList<>();
        } else {
            fingerprints.clear();
        }
        if (findFingerprints == null || findFingerprints.isEmpty()) {
            handler.sendEmptyMessage(MyHandler.MSG_HTTP_GET_FINGERS);
        } else {
            fingerprints.addAll(findFingerprints);
        }
    }

    private void initViews() {
        // One countdown is created per screen and reused for every lock operation, using the
        // application-wide timeout and tick interval.
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);

        mTitle_cap = (TextView) findViewById(R.id.title_cap);
        mTitle_cap.setText(R.string.title_fingerprint);

        mBtn_back = (ImageButton) findViewById(R.id.btn_left);
        mBtn_back.setBackgroundResource(R.mipmap.return_back);
        mBtn_back.setOnClickListener(this);

        mBtn_right = (Button) findViewById(R.id.btn_right);
        mBtn_right.setText(R.string.add_finger);
        mBtn_right.setOnClickListener(this);

        View empty = findViewById(R.id.empty);
        mTv_fingerprint_empty = (TextView) findViewById(R.id.tv_empty);
        mTv_fingerprint_empty.setText(R.string.fingerprintlist_empty);

        lv_lockmanage_fingerprint = (ListView) findViewById(R.id.lv_lockmanage_fingerprint);
        lv_lockmanage_fingerprint.setEmptyView(empty);
        View foot = View.inflate(this, R.layout.layout_passwordlist_foot, null);
        // The footer is added before setAdapter, which older ListView versions require.
        lv_lockmanage_fingerprint.addFooterView(foot);
        adapter = new FingerprintListAdapter();
        lv_lockmanage_fingerprint.setAdapter(adapter);
        lv_lockmanage_fingerprint.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change closes every swiped-open row, so a stale delete button
                // is never left exposed while rows are recycled.
                if (adapter != null && adapter.getOpenItems().size() > 0) {
                    adapter.closeAllExcept(null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        findViewById(R.id.btn_sync_fingerprint).setOnClickListener(this);
        findViewById(R.id.btn_clear_fingerprint).setOnClickListener(this);
        readDBData();
        // The initial list comes from the local database only; the lock is not contacted until the
        // user asks for a sync.
        adapter.notifyDataSetChanged(fingerprints);
    }


    /**
     * The device's callback is shared with whatever else sets it while this screen is paused, so
     * re-registering here makes sure lock notifications reach this screen again after it resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //重设回调接口
        device.setIBLECallback(callback);
    }

    /**
     * Reloads the rows from the database whenever an UpdateFingerprintEvent is posted.
     */
    @Subscribe
    public void onEvent(UpdateFingerprintEvent event) {
        readDBData();
        adapter.notifyDataSetChanged(fingerprints);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myTimeCountDown != null) {
            myTimeCountDown.cancel();
        }
        // Cancelling the countdown and dropping every queued message and posted runnable keeps
        // timeouts and lock replies from reaching dialogs or views after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                // Open swipe rows are closed before leaving, and the same lock is forwarded so
                // that the add screen targets it.
                adapter.closeAllItems();
                Intent intent = new Intent(this, AddFingerprintActivity.class);
                intent.putExtra("EXTRA_LOCK", extra_lock);
                startActivity(intent);
                break;
            case R.id.btn_sync_fingerprint:
                getAllFingers();
                break;
            case R.id.btn_clear_fingerprint:
                deleteAllFingerDialog();
                break;
            default:
                break;
        }
    }


    /**
     * Created on the main thread with the activity, so both its messages and the runnables posted
     * from the BLE callback run on the UI thread.
     */
    private final Handler handler = new MyHandler(this);

    /**
     * Holds the message steps of the lock protocol. The action codes (0–8) start a step, while
     * paired FAIL/SUCCESS codes carry its result. The FAIL and SUCCESS messages may carry the
     * decoded notification in obj.
     */
    private class MyHandler extends Handler {
        public static final int MSG_CLICK_DELETE = 0;
        public static final int MSG_CONNECT_BLE = 1;
        public static final int MSG_LOGIN_PACKAGE = 2;
        public static final int MSG_DELETE_LOCK_FINGER = 3;
        public static final int MSG_DELETE_HTTP_FINGER = 4;
        public static final int MSG_HTTP_GET_FINGERS = 5;
        public static final int MSG_CLEAR_LOCK_FINGERS = 6;
        public static final int MSG_CLEAR_HTTP_FINGERS = 7;
        public static final int MSG_GET_LOCK_FINGERS = 8;

        public static final int MSG_DELETE_LOCK_FINGER_FAIL = 10;// 单个数据删除失败
        public static final int MSG_DELETE_LOCK_FINGER_SUCCESS = 11;//单个数据删除成功

        public static final int MSG_DELETE_HTTP_FINGER_FAIL = 20;// 单个数据删除失败
        public static final int MSG_DELETE_HTTP_FINGER_SUCCESS = 21;//单个数据删除成功

        public static final int MSG_CLEAR_LOCK_FINGERS_FAIL = 30;// 锁清除全部数据失败
        public static final int MSG_CLEAR_LOCK_FINGERS_SUCCESS = 31;//锁清除全部数据成功

        public static final int MSG_CLEAR_HTTP_FINGERS_FAIL = 40;// 服务器清除全部数据失败
        public static final int MSG_CLEAR_HTTP_FINGERS_SUCCESS = 41;//服务器清除全部数据成功

        public static final int MSG_GET_LOCK_FINGERS_FAIL = 50;// 锁获取全部数据失败
        public static final int MSG_GET_LOCK_FINGERS_SUCCESS = 51;//锁获取全部数据成功

        private final WeakReference<FingerprintListActivity> mActivityReference;

        public MyHandler(FingerprintListActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A delete tap first requires network access, then Bluetooth, then GPS. Only when
                // all three pass is the tapped fingerprint stored and the confirmation dialog
                // shown.
                case MSG_CLICK_DELETE://点击后删除单个指纹
                    if (!NetUtils.canNetworking()) {
                        showNoNetwork();
                    } else {
                        if (!BLEUtils.canBLEEnable()) {
                            showToast(R.string.please_open_ble);
                            return;
                        }
                        if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
                            showToast(R.string.please_open_gps);
                            return;
                        }
                        fingerprint = (Fingerprint) msg.obj;
                        showDeleteDialog();
                    }
                    break;
                case MSG_CONNECT_BLE:
                    showTouchAndLightLockDialog();
                    // Asks the user to touch the lock to wake it while the device scans for this
                    // lock. The rest continues in onConnected and onNotify.
                    device.startScanLock(extra_lock);
                    break;
                case MSG_LOGIN_PACKAGE:
                    //发送登陆包
                    BLEEventApi.loginPackage(device, extra_lock);
                    break;
                case MSG_DELETE_LOCK_FINGER://手机端删除锁端某用户的指纹
                    // Restarting the countdown gives this command a full timeout window, measured
                    // from when it is sent rather than from when the connection was made.
                    if (myTimeCountDown != null) {//重新计时
                        myTimeCountDown.restart();
                    }
                    BLEEventApi.deleteFingerprint(device, extra_lock, fingerprint);
                    break;

                case MSG_DELETE_LOCK_FINGER_FAIL:
                    DecodeCommand decodeCommand = (DecodeCommand) msg.obj;
                    if (decodeCommand != null) {
                        // When the fail byte is 5, which the code logs as no such user, the case
                        // is handled as a successful deletion. The local row is then still
                        // removed, even though the lock has nothing to delete.
                        if (5 == decodeCommand.getEntryFingerprintFailByte()) {
                            BaseApplication.LogI("无该用户");
                            handler.sendEmptyMessage(MSG_DELETE_LOCK_FINGER_SUCCESS);//模拟删除成功
                        } else {
                            dismissIngDialog();
                            if (myTimeCountDown != null) {
                                myTimeCountDown.cancel();
                            }
                            showToast(R.string.toast_delete_fingerprint_fail);
                        }
                    }

                    break;

                case MSG_DELETE_LOCK_FINGER_SUCCESS://手机端删除锁端某用户指纹成功
                    // The lock has confirmed the deletion, so the row is removed locally and the
                    // list is reloaded before the progress dialog and countdown are cleared.
                    DBHelper.getInstance().deleteFingerprint(fingerprint);
                    readDBData();
                    adapter.notifyDataSetChanged(fingerprints);
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    break;

                case MSG_CLEAR_LOCK_FINGERS://清除锁端所有指纹
                    if (myTimeCountDown != null) {//重新计时
                        myTimeCountDown.restart();
                    }
                    BLEEventApi.deleteAllFingerprint(device, extra_lock);
                    break;

                case MSG_CLEAR_LOCK_FINGERS_FAIL://清除锁端所有指纹失败
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showToast(R.string.clear_fail);
                    break;

                case MSG_CLEAR_LOCK_FINGERS_SUCCESS://清除锁端所有指纹成功
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    // All rows for this lock's MAC are deleted from the database only after the
                    // lock confirms the clear, so a failed clear leaves the local list untouched.
                    DBHelper.getInstance().deleteFingerprints(extra_lock_mac);
                    readDBData();
                    adapter.notifyDataSetChanged(fingerprints);
                    break;
                case MSG_GET_LOCK_FINGERS://搜索锁端所有指纹
                    if (myTimeCountDown != null) {//重新计时
                        myTimeCountDown.restart();
                    }
                    // The buffer is emptied before the request, so entries from an earlier,
                    // interrupted sync cannot leak into this one.
                    if (tempFingerprints == null) {
                        tempFingerprints = new ArrayList<>();
                    } else {
                        tempFingerprints.clear();
                    }
                    BLEEventApi.getAllFingerprint(device, extra_lock);
                    break;
                case MSG_GET_LOCK_FINGERS_FAIL://搜索锁端所有指纹失败
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    // A failed sync throws away the partial buffer and shows the database contents
                    // again, which stayed unchanged during the sync.
                    if (tempFingerprints != null) {
                        tempFingerprints.clear();
                    }
                    readDBData();
                    adapter.notifyDataSetChanged(fingerprints);
                    showToast(R.string.synchronize_interrupt);
                    break;
                case MSG_GET_LOCK_FINGERS_SUCCESS://搜索锁端所有指纹成功
                    // Each successful sync notification describes one fingerprint and is passed on
                    // to getFingersSuccess for buffering.
                    DecodeCommand get_finger_encode = (DecodeCommand) msg.obj;
                    if (get_finger_encode != null) {
                        getFingersSuccess(get_finger_encode);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The timeout for a whole lock operation. Ticks are ignored, and only expiry matters.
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
            // On expiry the progress dialog is dismissed and the user is told the Bluetooth
            // operation timed out. Any state left from the operation, such as a partial sync
            // buffer, stays as it is until the next attempt.
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            showToast(R.string.ble_timeout);
        }
    }


    /**
     * 即将删除单个用户提示对话框
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.aler_title_delete_fingerprint);
        builder.setMessage(R.string.aler_msg_delete_fingerprint);
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Confirming leads to the Bluetooth, GPS and connection steps in
                // connectBLEDeleteFingerprint.
                connectBLEDeleteFingerprint();
            }
        });
        builder.setNegativeButton(R.string.button_cancal, null);
        builder.show();
    }

    private void deleteAllFingerDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.clear)
                .setMessage(R.string.aler_clear_finger_message)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Only confirming with yes starts the clear; no simply closes the
                                // dialog.
                                deleteAllFingerprint();

                            }
                        }).setNegativeButton(R.string.no, null).show();

    }

    /**
     * Receives connection events and lock notifications. Every UI action is wrapped in
     * handler.post so that it runs on the UI thread.
     */
    private IBLECallback callback = new IBLECallback() {

        @Override
        public void loginFirstFail() {
            // After the first login rejection, the progress dialog and countdown are cleared and
            // the user is offered a retry that reconnects using the current mode.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showFirstLoginPackageFailDialog();
                }
            });
        }

        @Override
        public void loginSecondFail() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    // A second login rejection uses the base activity's dialog and offers no
                    // automatic retry from this screen.
                    showSecondLoginPackageFailDialog(FingerprintListActivity.this);
                }
            });
        }

        @Override
        public void onConnected(String mac, String device_code) {//BLE连接成功
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeTouchAndLightLockDialog();
                    // The countdown is started here rather than at scan time, so the timeout
                    // covers the exchange that follows the connection.
                    myTimeCountDown.start();
                    showIngDialog();
                }
            });
        }

        @Override
        public void onDisconnected(String mac) {//BLE断开
            // The disconnect happens on the calling thread before the UI work is posted, so the
            // device no longer reports itself as connected when the next action checks
            // isConnected.
            if (device != null && device.isConnected()) {
                device.disconnect();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showToast(R.string.toast_ble_disconnect);
                }
            });
        }


        @Override
        public void onLinkLoss(String mac) {
        }

        @Override
        public void onFail(String mac) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showToast(R.string.toast_ble_unknow_error);
                }
            });
        }

        @Override
        public void onNotify(String lock_token, final byte[] bdata) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Notifications that cannot be decoded with this lock's token are ignored,
                    // with no UI change and no effect on the countdown.
                    DecodeCommand decodeCommand = BLEEventApi.parseBLENoti(bdata, mDeviceCode);
                    if (decodeCommand == null) {
                        return;
                    }

                    switch (decodeCommand.getDecodeDataCMD()) {
                        case BLEEventApi.LOGIN_CMD:
                        case BLEEventApi.MODIFY_CODE_CMD:
                            // A successful login or code change is the point where the connect
                            // path resumes. The pending mode decides which command is sent next:
                            // delete one, clear all, or get all.
                            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                if (mode == DELETE_ONE) {
                                    handler.sendEmptyMessage(MyHandler.MSG_DELETE_LOCK_FINGER);
                                } else if (mode == DELETE_ALL) {
                                    handler.sendEmptyMessage(MyHandler.MSG_CLEAR_LOCK_FINGERS);
                                } else if (mode == GET_ALL) {
                                    handler.sendEmptyMessage(MyHandler.MSG_GET_LOCK_FINGERS);
                                }
                            } else {
                                showToast(R.string.toast_devicecode_error);
                            }
                            break;

                        case BLEEventApi.FINGERPRINT:
                            // A fingerprint reply is routed by mode. For example, with mode
                            // GET_ALL a success passes the decoded command along with the message,
                            // while with DELETE_ALL only an empty success message is sent.
                            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                if (mode == DELETE_ONE) {
                                    handler.sendEmptyMessage(MyHandler.MSG_DELETE_LOCK_FINGER_SUCCESS);
                                } else if (mode == DELETE_ALL) {
                                    handler.sendEmptyMessage(MyHandler.MSG_CLEAR_LOCK_FINGERS_SUCCESS);
                                } else if (mode == GET_ALL) {
                                    handler.obtainMessage(MyHandler.MSG_GET_LOCK_FINGERS_SUCCESS,decodeCommand).sendToTarget();
                                }
                            } else {
                                // Only the single-delete failure carries the decoded command,
                                // because its handler inspects the fail byte.
                                if (mode == DELETE_ONE) {
                                    Message msg_delete_fail = handler.obtainMessage(MyHandler.MSG_DELETE_LOCK_FINGER_FAIL, decodeCommand);
                                    msg_delete_fail.sendToTarget();
                                } else if (mode == DELETE_ALL) {
                                    handler.sendEmptyMessage(MyHandler.MSG_CLEAR_LOCK_FINGERS_FAIL);
                                } else if (mode == GET_ALL) {
                                    handler.sendEmptyMessage(MyHandler.MSG_GET_LOCK_FINGERS_FAIL);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
        }

    };

    private void showFirstLoginPackageFailDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.fail)// 标题
                .setMessage(R.string.touch_again)// 内容
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {// 确定
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying sends the connect step again without resetting mode, so
                                // the interrupted action resumes after login.
                                handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
                            }
                        }).show();
    }

    /**
     * Bluetooth and GPS are checked again here, because they may have been switched off while the
     * dialog was open. Without a lock MAC nothing happens.
     */
    private void connectBLEDeleteFingerprint() {
        if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.please_open_ble);
            return;
        }
        if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
            showToast(R.string.please_open_gps);
            return;
        }
        if (extra_lock_mac != null) {
            mode = DELETE_ONE;
            // If the device is already connected, login is skipped and the delete command is sent
            // at once with its own dialog and countdown. Otherwise it is sent after onNotify sees
            // a successful login.
            if (device.isConnected()) {
                showIngDialog();
                myTimeCountDown.start();
                handler.sendEmptyMessage(MyHandler.MSG_DELETE_LOCK_FINGER);
            } else {
                handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
            }
        }

    }

    /**
     * Starts a sync with the same checks and connect-or-send choice as a single delete. The guard
     * here is on the lock object rather than its MAC.
     */
    private void getAllFingers() {
        if (extra_lock != null) {
            if (!BLEUtils.canBLEEnable()) {
                showToast(R.string.please_open_ble);
                return;
            }
            if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
                showToast(R.string.please_open_gps);
                return;
            }
            mode = GET_ALL;
            if (device.isConnected()) {
                showIngDialog();
                myTimeCountDown.start();
                handler.sendEmptyMessage(MyHandler.MSG_GET_LOCK_FINGERS);
            } else {
                handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
            }
        }
    }

    /**
     * Runs only after the clear dialog is confirmed. It follows the same connect-or-send pattern
     * as a sync, with mode set to DELETE_ALL.
     */
    private void deleteAllFingerprint() {
        if (extra_lock != null) {
            if (!BLEUtils.canBLEEnable()) {
                showToast(R.string.please_open_ble);
                return;
            }
            if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
                showToast(R.string.please_open_gps);
                return;
            }
            mode = DELETE_ALL;
            if (device.isConnected()) {
                showIngDialog();
                myTimeCountDown.start();
                handler.sendEmptyMessage(MyHandler.MSG_CLEAR_LOCK_FINGERS);
            } else {
                handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
            }
        }

    }


    /**
     * Handles one fingerprint from a sync. Entries are buffered until the one marked as last
     * arrives, and then this lock's database rows are replaced in a single step.
     */
    private void getFingersSuccess(DecodeCommand decodeCommand) {
        if (decodeCommand != null) {
            // A serial id of 0 means the lock has no fingerprints. The sync ends, and any local
            // rows for this lock are deleted so the list matches the lock.
            if ((decodeCommand.getFingerprintSerialId()) == 0) {//锁端没有指纹
                dismissIngDialog();
                if (myTimeCountDown != null) {
                    myTimeCountDown.cancel();
                }
                showToast(R.string.fingers_empty);
                if (fingerprints != null && !fingerprints.isEmpty()) {//清除所有数据
                    DBHelper.getInstance().deleteFingerprints(extra_lock_mac);
                    readDBData();
                    adapter.notifyDataSetChanged(fingerprints);
                }
                return;
            }
            // Each entry that arrives pushes the timeout back, so a long list does not expire
            // halfway through.
            if (myTimeCountDown != null) {//重新计时
                myTimeCountDown.restart();
            }
            int fingerprintId = decodeCommand.getFingerprintId();
            // A fingerprint id already known locally keeps its existing row, with its name and
            // remark, in the buffer. Only ids the lock has but the database lacks get a new
            // placeholder.
            List<Fingerprint> db_fingerprints = DBHelper.getInstance().getFinger(extra_lock_mac, fingerprintId);
            if (db_fingerprints == null || db_fingerprints.isEmpty()) {
                // This local variable shadows the field, so buffering an entry never changes the
                // fingerprint chosen for deletion. The placeholder is marked not synced and added
                // to the lock, with the current account and an unknown-user label.
                Fingerprint fingerprint = new Fingerprint();
                fingerprint.setFinger_id((long) fingerprintId);
                fingerprint.setIs_sync(DBFlag.NOT_SYNC);
                fingerprint.setAccount(MySharedPreferences.getRememberUserName());
                fingerprint.setAddordelete(DBFlag.ADD_TO_LOCK);
                fingerprint.setLock_id(extra_lock.getLock_id());
                fingerprint.setRemark("");
                fingerprint.setUsername(getResources().getString(R.string.unknow));
                fingerprint.setBluetooth_mac(extra_lock_mac);
                tempFingerprints.add(fingerprint);
            } else {
                tempFingerprints.add(db_fingerprints.get(0));
            }
            // A serial id of 1 marks the final entry. Any larger value just buffers the entry and
            // waits for more.
            if (decodeCommand.getFingerprintSerialId() == 1) {//最后一个
                dismissIngDialog();
                if (myTimeCountDown != null) {
                    myTimeCountDown.cancel();
                }
                // The buffer holds both the existing and the new entries, so deleting first and
                // then inserting the whole buffer leaves exactly the lock's fingerprints, with no
                // duplicates.
                DBHelper.getInstance().deleteFingerprints(extra_lock_mac);//先删除存在的，再添加
                DBHelper.getInstance().addFingerprints(tempFingerprints);
                readDBData();
                adapter.notifyDataSetChanged(fingerprints);
            }


        }
    }

    /**
     * Swipe list adapter. Each row reveals a delete button, and the button's tag holds that row's
     * fingerprint.
     */
    public class FingerprintListAdapter extends BaseSwipeAdapter implements View.OnClickListener {

        private ArrayList<Fingerprint> fingerprintInfos;


        /**
         * Copies the given list into the adapter's own list, so that later clears of the
         * activity's list do not change what is on screen until this method is called again.
         * Passing null shows an empty list.
         */
        public void notifyDataSetChanged(List<Fingerprint> data) {
            if (fingerprintInfos == null) {
                fingerprintInfos = new ArrayList<>();
            } else {
                fingerprintInfos.clear();
            }
            if (data != null) {
                fingerprintInfos.addAll(data);
            }
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return fingerprintInfos == null ? 0 : fingerprintInfos.size();
        }


        @Override
        public Object getItem(int position) {
            // Returns null when there is no data, which fillValues handles by leaving the text
            // fields as they are.
            return (fingerprintInfos == null || fingerprintInfos.isEmpty()) ? null : fingerprintInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.item_ll_fingerprint;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Inflates a new row and sets the swipe layout so that a tap closes it when open.
            View v = View.inflate(getApplicationContext(), R.layout.item_fingerprint, null);
            SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setClickToClose(true);
            return v;
        }


        @Override
        public void fillValues(int position, View convertView) {
            TextView tv_fingerprint_user = (TextView) convertView.findViewById(R.id.tv_fingerprint_user);
            TextView tv_fingerprint_info = (TextView) convertView.findViewById(R.id.tv_fingerprint_info);
            TextView tv_fingerprint_delete = (TextView) convertView.findViewById(R.id.tv_fingerprint_delete);
            // The adapter is the click listener for every delete button, and it tells rows apart
            // by the tag set below.
            tv_fingerprint_delete.setOnClickListener(this);
            Fingerprint fingerprint = (Fingerprint) getItem(position);

            if (fingerprint != null) {
                tv_fingerprint_user.setText(fingerprint.getUsername());
                tv_fingerprint_info.setText(fingerprint.getRemark());
            }
            // The tag is refreshed on every bind, so a recycled row always deletes the fingerprint
            // it currently shows.
            tv_fingerprint_delete.setTag(fingerprint);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_fingerprint_delete:
                    closeAllItems();
                    // GPS is checked before Bluetooth here. The handler later checks Bluetooth,
                    // then GPS, and also requires network access.
                    if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
                        showToast(R.string.please_open_gps);
                        return;
                    }
                    if (!BLEUtils.canBLEEnable()) {
                        showToast(R.string.please_open_ble);
                        return;
                    }
                    mode = DELETE_ONE;

                    Fingerprint delete_fingerprint = (Fingerprint) v.getTag();
                    // The deletion goes through the handler as MSG_CLICK_DELETE, so the
                    // fingerprint is stored and the confirmation dialog is shown by the same code
                    // path for every row.
                    handler.obtainMessage(MyHandler.MSG_CLICK_DELETE, delete_fingerprint).sendToTarget();
                    break;
                default:
                    break;
            }
        }
    }

}
