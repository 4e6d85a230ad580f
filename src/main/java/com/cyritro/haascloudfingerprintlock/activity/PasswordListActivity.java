/*
 * Keeps the passwords saved for one Bluetooth lock in a swipe list, and lets the user read the
 * full set from the lock, delete one password, or clear them all over Bluetooth. A button click
 * checks Bluetooth, network and location and records the operation in mode. If the device is
 * already connected, the click posts a command to the handler; otherwise it starts a scan. Lock
 * replies come into the IBLECallback, which posts them back to the handler, where mode decides
 * which result message follows. Result handling changes the database through DBHelper, rereads
 * this lock's rows into passwords and pushes them into the adapter. One countdown guards each
 * exchange and shows a timeout toast if no reply cancels it.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.device.BLEEventApi;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.device.DecodeCommand;
import com.cyritro.haascloudfingerprintlock.device.IBLECallback;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdatePasswordEvent;
import com.cyritro.haascloudfingerprintlock.http.NetUtils;
import com.cyritro.haascloudfingerprintlock.mywidgetview.AllTimeCountDown;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;

import de.greenrobot.event.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles clicks on the title bar buttons and on the sync and clear buttons; clicks inside list
 * rows are handled by the adapter's own listener.
 */
public class PasswordListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent key under which a row's Password goes to PasswordContentActivity; the lock itself
     * always travels under the literal key EXTRA_LOCK.
     */
    public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";

    /**
     * Values kept in mode. They tie a later login reply or command reply to the operation that
     * started it, so a reply for one operation does not trigger the steps of another.
     */
    private static final int DELETE_PWD = 0;
    private static final int GET_ALL_PWD = 1;
    private static final int CLEAR_ALL_PWD = 2;

    private PasswordListAdapter adapter;
    private TextView title_cap;// 标题
    private ImageButton btn_back;// 返回按钮
    private TextView tv_password_empty;
    private Button btn_right;// 添加按钮
    private ListView lv_modifylock_addpassword;// 密码清单列表

    /**
     * Set when the delete dialog is shown and read again after a login reply to resend the delete
     * and to report its result, so it has to hold the chosen row until the lock answers.
     */
    private Password password; // 用来保存删除密码信息

    /**
     * Lock token from the intent, passed to parseBLENoti so that every notification from this lock
     * can be decoded.
     */
    private String deviceCode;
    // ************************************** 传递进来的需要处理的锁对象 *****************************
    private Lock extra_lock;
    /**
     * Bluetooth MAC of the lock. It is the key for every DBHelper query, insert and delete on this
     * screen; while it is null, sync, clear and delete stop after their checks without sending
     * anything.
     */
    private String extra_lock_mac;
    // ************************************** end *************************************************

    private ArrayList<Password> passwords;// 密码列表数据源
    /**
     * Collects the passwords decoded during one sync. It is reset just before the request, written
     * to the database in one batch when the last password arrives, or merged entry by entry if the
     * sync fails.
     */
    private ArrayList<Password> tempPasswords;
    /*************************************
     * 以下是需要用到的 handler 数据
     ******************************************************/
    private final Handler handler = new MyHandler(this);

    /* 以下是蓝牙锁操作需要用到的变量 */
    private BLEDevice device = null; // 全局蓝牙操作类

    /**
     * Timeout for the current Bluetooth exchange; it is started, restarted after each received
     * password, and cancelled by every ending path.
     */
    private MyTimeCountDown myTimeCountDown;
    /**
     * Holds DELETE_PWD, GET_ALL_PWD or CLEAR_ALL_PWD; onNotify reads it to choose both the command
     * sent after login and which replies are acted on.
     */
    private int mode;   //记录当前操作是什么进行中（是获取还是什么）

    // /////////////////////// 以下代码为 Activity 的默认执行代码 /////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passwordlist);

        // readIntent has to run before initDevice, because initDevice gives extra_lock to the
        // device as its current lock.
        readIntent();
        initDevice();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device comes from BaseApplication and may be used by other screens, so the callback
        // is set again on every resume to make sure lock replies come back here.
        device.setIBLECallback(callback);

    }

    /**
     * 接受更新密码的事件通知
     *
     * @param event 收到的事件
     */
    @Subscribe
    public void onEvent(UpdatePasswordEvent event) {
        // Rereads this lock's rows and pushes a fresh copy into the adapter, which also sets every
        // row back to hidden.
        readDBData();
        adapter.notifyDataSetChanged(passwords);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (myTimeCountDown != null) {
            myTimeCountDown.cancel();
        }
        // Drops pending messages and posted runnables so none of them runs against this activity
        // after it is gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void initDevice() {
        device = BaseApplication.getDevice();
        device.setIBLECallback(callback);
        device.setCurrent_lock(extra_lock);
    }

    private void readIntent() {
        extra_lock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        if (extra_lock != null) {
            extra_lock_mac = extra_lock.getBluetooth_mac();
            deviceCode = extra_lock.getLock_token();
        }
    }

    /**
     * 查询出来锁相关的密码信息
     */
    private void readDBData() {
        // Reuses the same passwords list instead of making a new one. A null result from the
        // database leaves the list empty.
        List<Password> findPasswords = DBHelper.getInstance().getUsefulPasswordsList(extra_lock_mac);
        if (passwords == null) {
            passwords = new ArrayList<Password>();
        } else {
            passwords.clear();
        }
        if (findPasswords != null) {
            passwords.addAll(findPasswords);
        }
    }

    private void initViews() {
        // Built once. Every operation on this screen shares this one timer.
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);
        // title
        title_cap = (TextView) findViewById(R.id.title_cap); // 标题
        title_cap.setText(R.string.title_passwordmanager); // 标题名
        btn_back = (ImageButton) findViewById(R.id.btn_left); // 返回按钮
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this); // 返回监听
        btn_right = (Button) findViewById(R.id.btn_right); // 右上角添加密码按钮
        btn_right.setText(R.string.add_pwd);
        btn_right.setOnClickListener(this); // 添加监听

        View empty = findViewById(R.id.empty);
        tv_password_empty = (TextView) findViewById(R.id.tv_empty);
        tv_password_empty.setText(R.string.pwdlist_empty);

        // 获取密码按钮
        findViewById(R.id.btn_sync_passwords).setOnClickListener(this);
        // 清空密码按钮
        findViewById(R.id.btn_clear_passwords).setOnClickListener(this);

        // 密码列表空白显示布局
        lv_modifylock_addpassword = (ListView) findViewById(R.id.lv_modifylock_addpassword);
        // The empty view shows when the adapter has no rows, for example after a clear or after a
        // sync that found no passwords.
        lv_modifylock_addpassword.setEmptyView(empty);

        // 添加底部View
        View foot = View.inflate(this, R.layout.layout_passwordlist_foot, null);
        // The footer is added before setAdapter, which older Android versions of ListView require.
        lv_modifylock_addpassword.addFooterView(foot);

        adapter = new PasswordListAdapter();
        lv_modifylock_addpassword.setAdapter(adapter);
        lv_modifylock_addpassword.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state closes every open swipe row, so an exposed delete
                // button does not stay open while rows scroll and are reused.
                if (adapter != null) {
                    if (adapter.getOpenItems().size() > 0) {
                        adapter.closeAllExcept(null);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Data is read only after the adapter exists, because the next step pushes it into the
        // adapter.
        readDBData();

        // 填充数据
        adapter.notifyDataSetChanged(passwords);
    }

    // ********************************** 以下代码为 点击事件 ***********************************
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sync_passwords: // 从锁中同步密码
                getPasswords();
                break;
            case R.id.btn_clear_passwords: // 清空所有添加的密码
                clearPWDsDialog();
                break;
            case R.id.btn_right: // 点击跳转到添加密码界面
                // Closes any open swipe row before leaving, so the list is back in its plain state
                // on return.
                adapter.closeAllItems();
                Intent intent = new Intent(PasswordListActivity.this, AddPasswordActivity.class);
                intent.putExtra("EXTRA_LOCK", extra_lock);
                startActivity(intent);
                break;
            case R.id.btn_left: // 返回上一界面
                PasswordListActivity.this.finish();
                break;
        }
    }

    /**
     * Asks for confirmation first. Only the positive button calls clearPasswords; the negative
     * button just dismisses the dialog.
     */
    private void clearPWDsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.clear);
        builder.setMessage(R.string.aler_clear_pwd_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearPasswords();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * 删除密码的提示对话框
     */
    private void showDialog(final Password password) {
        // The password given here is the same object that MSG_SHOW_DELETE stored in the field, so
        // the delete and any resend after a reconnect refer to the same row.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.aler_title_delete_pwd);
        builder.setMessage(R.string.aler_msg_delete_pwd);
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deletePassword(password);
            }
        });
        builder.setNegativeButton(R.string.button_cancal, null);
        builder.show();
    }

    /**
     * 处理密码获取成功的逻辑
     *
     * @param decodeCommand
     */
    private void getAllPWDSuccess(DecodeCommand decodeCommand) {
        // Type 2 goes to the cycle-password decoder. Every other type goes to decodeOtherTypePWD,
        // which also covers the lock reporting that it holds no passwords.
        if (decodeCommand != null) {
            if (decodeCommand.getDecodePWDType() != 2) {
                decodeOtherTypePWD(decodeCommand);
            } else {
                decodeCyclePWD(decodeCommand);
            }
        }
    }

    /**
     * 处理周期性密码 对象封装以及存储
     *
     * @param decodeCommand
     */
    private void decodeCyclePWD(DecodeCommand decodeCommand) {
        // Each received password restarts the timeout, so the limit applies to the gap between
        // packets rather than to the whole sync.
        if (myTimeCountDown != null) {
            myTimeCountDown.restart();
        }
        Password password = new Password();
        int type = decodeCommand.getDecodePWDType();
        int pwd_id = decodeCommand.getCyclePWDId();
        int weekday = decodeCommand.getCyclePWDWeekday();
        String startTime = decodeCommand.getCyclePWDStartTime();
        String endTime = decodeCommand.getCyclePWDEndTime();
        String value = decodeCommand.getCyclePWDValue();

        // A cycle password also carries a weekday and a start and end time. Like every synced
        // entry, it starts out marked as not synced and as added to the lock.
        password.setType("周期密码");
        password.setAuth_id((long) pwd_id);
        password.setCycle(weekday);
        password.setStart_time(startTime);
        password.setEnd_time(endTime);
        password.setPassword(value);
        password.setIs_sync(DBFlag.NOT_SYNC);
        password.setAccount(MySharedPreferences.getRememberUserName());
        password.setAddordelete(DBFlag.ADD_TO_LOCK);
        password.setLock_id(extra_lock.getLock_id());
        // The remark defaults to the unknown text; it is replaced below if the database already
        // has a row for this MAC and id.
        password.setRemark(getResources().getString(R.string.unknow));
        password.setBluetooth_mac(extra_lock_mac);

        // Only type 2 reaches this method, so the entry is always kept. If a row with the same MAC
        // and id already exists, its remark is copied so the user's label survives the sync.
        if ((1 == type) || (2 == type) || (255 == type)) {
            List<Password> db_passwords = DBHelper.getInstance().getPassword(extra_lock_mac, pwd_id);
            if ((db_passwords == null) || db_passwords.isEmpty()) {
                tempPasswords.add(password);
            } else {
                Password db_password = db_passwords.get(0);
                password.setRemark(db_password.getRemark());
                tempPasswords.add(password);
            }
        }

        // A non-zero last flag ends the sync. The lock's rows are deleted and replaced by
        // tempPasswords as a whole, so passwords that are no longer on the lock also disappear
        // locally.
        if (0 != decodeCommand.getCyclePWDIsLastPWD()) {    //如果是最后一个密码
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            // 刷新数据
            DBHelper.getInstance().deletePasswords(extra_lock_mac);
            DBHelper.getInstance().addPasswords(tempPasswords);
            readDBData();
            adapter.notifyDataSetChanged(passwords);
        }
    }

    /**
     * 其他类型的密码 对象封装以及存储
     *
     * @param decodeCommand
     */
    private void decodeOtherTypePWD(DecodeCommand decodeCommand) {
        if (decodeCommand.getDecodePWDSerialId() == 0) {    //如果底锁没有密码
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            showToast(R.string.passwords_empty);
            // The local rows are deleted only when the list currently shows some; then the list is
            // reread and the adapter refreshed.
            if ((passwords != null) && !passwords.isEmpty()) {
                // 刷新数据
                DBHelper.getInstance().deletePasswords(extra_lock_mac);
                readDBData();
                adapter.notifyDataSetChanged(passwords);
            }
        } else {   //如果有密码
            if (myTimeCountDown != null) {
                myTimeCountDown.restart();
            }
            Password password = new Password();
            int type = decodeCommand.getDecodePWDType();    //密码类型
            int pwd_id = decodeCommand.getDecodePWDId();    //密码ID
            password.setAuth_id((long) pwd_id);
            // Only types 1 and 255 get a type label here; for any other value the type stays
            // unset.
            switch (type) {
                case 1: //数字密码类型
                    password.setType("普通密码");
                    break;
                case 255:   //超级密码类型
                    password.setType("超级密码");
                    break;
            }
            String value = decodeCommand.getDecodePWDValue();
            password.setPassword(value);
            password.setIs_sync(DBFlag.NOT_SYNC);
            password.setAccount(MySharedPreferences.getRememberUserName());
            password.setAddordelete(DBFlag.ADD_TO_LOCK);
            password.setLock_id(extra_lock.getLock_id());
            password.setRemark(getResources().getString(R.string.unknow));
            password.setBluetooth_mac(extra_lock_mac);

            // Entries of any type other than 1 or 255 are decoded but never added to
            // tempPasswords, so they are left out of the batch written at the end.
            if ((1 == type) || (2 == type) || (255 == type)) { //若是这些密码类型，则从数据库中查询备注
                List<Password> db_passwords = DBHelper.getInstance().getPassword(extra_lock_mac, pwd_id);
                if ((db_passwords == null) || db_passwords.isEmpty()) {
                    tempPasswords.add(password);
                } else {
                    Password db_password = db_passwords.get(0);
                    password.setRemark(db_password.getRemark());
                    tempPasswords.add(password);
                }
            }

            // Serial id 1 marks the final entry. Any other non-zero id only appends to
            // tempPasswords and waits for the next packet.
            if (1 == decodeCommand.getDecodePWDSerialId()) {    //判断是否是最后一条
                dismissIngDialog();
                if (myTimeCountDown != null) {
                    myTimeCountDown.cancel();
                }
                // 刷新数据
                DBHelper.getInstance().deletePasswords(extra_lock_mac);
                DBHelper.getInstance().addPasswords(tempPasswords);
                readDBData();
                adapter.notifyDataSetChanged(passwords);
            }
        }
    }

    /**
     * 获取密码（离线）
     */
    private void getPasswords() {
        // The checks run in this order: Bluetooth, network, location. The first one that fails
        // shows its message and nothing is sent.
        if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.please_open_ble);
        } else if (!NetUtils.canNetworking()) {
            showNoNetwork();
        } else {
            if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
                showToast(R.string.please_open_gps);
            } else {
                // mode must be set before any connect, because the login reply handled in onNotify
                // reads it to decide which command to send.
                mode = GET_ALL_PWD;
                if (extra_lock_mac != null) {
                    // 是否已经连接蓝牙
                    if (device.isConnected()) {
                        // When already connected, the progress dialog and timer start here. On the
                        // scan path they start in onConnected instead, and the command is sent
                        // after the login reply.
                        showIngDialog();
                        myTimeCountDown.start();
                        handler.sendEmptyMessage(MyHandler.MSG_GET_ALL_PWD);
                    } else {
                        handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
                    }
                }
            }
        }
    }

    /**
     * 清空所有密码
     */
    private void clearPasswords() {
        // Same flow as getPasswords, except that location is checked before network.
        if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.please_open_ble);
        } else if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
            showToast(R.string.please_open_gps);
        } else if (!NetUtils.canNetworking()) {
            showNoNetwork();
        } else {
            mode = CLEAR_ALL_PWD;
            if (extra_lock_mac != null) {
                // 是否已经连接蓝牙
                if (device.isConnected()) {
                    showIngDialog();
                    myTimeCountDown.start();
                    handler.sendEmptyMessage(MyHandler.MSG_CLEAR_ALL_PWD);
                } else {
                    handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
                }
            }
        }
    }


    /**
     * 删除密码（离线）
     *
     * @param password 需要删除的密码
     */
    private void deletePassword(Password password) {
        // When connected, the row passed in is sent at once. After a reconnect, onNotify resends
        // using the password field, which the delete dialog path set to the same row.
        if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.please_open_ble);
        } else if (!NetUtils.canNetworking()) {
            showNoNetwork();
        } else if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
            showToast(R.string.please_open_gps);
        } else {
            mode = DELETE_PWD;
            if (extra_lock_mac != null) {
                // 是否已经连接蓝牙
                if (device.isConnected()) {
                    showIngDialog();
                    myTimeCountDown.start();
                    handler.obtainMessage(MyHandler.MSG_DELETE_LOCK_PWD, password).sendToTarget();
                } else {
                    handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
                }
            }
        }
    }

    /**
     * 首次登陆数据包发送失败的提示对话框
     */
    private void showFirstLoginPackageFailDialog() {
        // The positive button retries the whole connect step by posting MSG_CONNECT_BLE again.
        new AlertDialog.Builder(this).setTitle(R.string.fail).setMessage(R.string.touch_again).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
            }
        }).show();
    }

    /**
     * 处理业务逻辑的Handler
     */
    private class MyHandler extends Handler {

        /**
         * Message codes. Each result pair has a success value one higher than its failure value,
         * for example 30 and 31 for reading all passwords.
         */
        public static final int MSG_SHOW_DELETE = 0;
        public static final int MSG_PASSWORD_CONTENT = 1;
        public static final int MSG_CONNECT_BLE = 2; // 连接蓝牙
        public static final int MSG_LOGIN_PACKAGE = 3; // 首次登陆包
        public static final int MSG_DELETE_LOCK_PWD = 4; // 删除离线密码
        public static final int MSG_DELETE_HTTP_PWD = 5; // 删除在线密码
        public static final int MSG_GET_HTTP_PWD = 6; // 获取在线密码
        public static final int MSG_GET_HTTP_NEXT_PAGE_PWD = 7; // 获取在线密码下一页

        public static final int MSG_GET_ALL_PWD = 8; // 获取离线密码
        public static final int MSG_GET_ALL_PWD_SUCCESS = 31; // 返回离线密码
        public static final int MSG_GET_ALL_PWD_FAIL = 30; // 获取离线密码失败

        public static final int MSG_CLEAR_ALL_PWD = 9; //清空所有密码
        public static final int MSG_CLEAR_ALL_PWD_SUCCESS = 41; //清空所有密码 成功
        public static final int MSG_CLEAR_ALL_PWD_FAIL = 40; //清空所有密码 失败

        public static final int MSG_DELETE_LOCK_PWD_SUCCESS = 11; // 删除离线密码成功
        public static final int MSG_DELETE_LOCK_PWD_FAIL = 10; // 删除离线密码失败
        public static final int MSG_DELETE_HTTP_PWD_SUCCESS = 21; // 删除在线密码成功
        public static final int MSG_DELETE_HTTP_PWD_FAIL = 20; // 删除在线密码失败

        private final WeakReference<PasswordListActivity> reference;

        public MyHandler(PasswordListActivity activity) {
            reference = new WeakReference<PasswordListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DELETE: // 显示删除对话框
                    // Stores the row in the password field before asking, because the success path
                    // and any resend after a reconnect read it from there.
                    password = (Password) msg.obj;
                    showDialog(password);
                    break;

                // Shows the scanning dialog and scans for this lock. Connection and login results
                // come back through the callback, which continues the operation recorded in mode.
                case MSG_CONNECT_BLE: // 连接蓝牙
                    // 显示扫描蓝牙中的布局
                    showTouchAndLightLockDialog();
                    // 根据锁信息去扫描连接蓝牙
                    device.startScanLock(extra_lock);
                    break;
                case MSG_LOGIN_PACKAGE:
                    BLEEventApi.loginPackage(device, extra_lock);
                    break;

                case MSG_DELETE_LOCK_PWD: // 删除离线密码
                    Password delete_password = (Password) msg.obj;
                    BLEEventApi.deletePassword(device, extra_lock, delete_password);
                    break;

                case MSG_GET_ALL_PWD: // 开始获取密码
                    // tempPasswords is emptied right before the request, so a new sync never
                    // carries entries left over from an earlier one.
                    if (tempPasswords == null) {
                        tempPasswords = new ArrayList<Password>();
                    } else {
                        tempPasswords.clear();
                    }
                    BLEEventApi.getPasswords(device, extra_lock);
                    break;
                case MSG_CLEAR_ALL_PWD:
                    BLEEventApi.clearPasswords(device, extra_lock);
                    break;

                case MSG_DELETE_LOCK_PWD_FAIL:  //删除离线密码失败
                    DecodeCommand decodeCommand = (DecodeCommand) msg.obj;
                    if (decodeCommand != null) {
                        // A lock that reports the password as absent (fail 5) leaves the same end
                        // state as a successful delete. It is rerouted to the success path so the
                        // local record is removed as well.
                        if (5 == decodeCommand.getEntryFingerprintFailByte()) { // 密码不存在
                            BaseApplication.LogI("无该密码");
                            // Passes the password field rather than the decoded command, because
                            // the success handler needs the Password in order to delete its
                            // database row.
                            handler.obtainMessage(MSG_DELETE_LOCK_PWD_SUCCESS, password).sendToTarget();
                        } else {
                            // 关闭弹框
                            dismissIngDialog();
                            if (myTimeCountDown != null) {
                                myTimeCountDown.cancel();
                            }
                            showToast(R.string.toast_delete_pwd_fail);
                        }
                    }
                    break;
                case MSG_DELETE_LOCK_PWD_SUCCESS:   //删除离线密码成功
                    // 关闭弹框
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    // 执行从数据库中删除密码并刷新UI
                    Password delete = (Password) msg.obj;
                    // Deletes only the local row for the password the lock confirmed, then reloads
                    // the list from the database.
                    DBHelper.getInstance().deletePassword(delete);
                    readDBData();
                    adapter.notifyDataSetChanged(passwords);
                    break;

                case MSG_GET_ALL_PWD_SUCCESS: // 返回数据
                    DecodeCommand get_pwds_decode = (DecodeCommand) msg.obj;
                    if (get_pwds_decode != null) {
                        getAllPWDSuccess(get_pwds_decode);
                    }
                    break;
                case MSG_GET_ALL_PWD_FAIL:  //获取数据失败
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    // After an interrupted sync, the entries received so far are merged rather
                    // than replacing the table. An entry matched by MAC and auth id keeps its
                    // database id and is updated; an unmatched one is inserted; rows that were not
                    // received stay as they were.
                    if (tempPasswords != null) {
                        if (!tempPasswords.isEmpty()) {
                            for (Password tempPassword : tempPasswords) {
                                List<Password> findPasswords = DBHelper.getInstance().getPassword(tempPassword.getBluetooth_mac(), tempPassword.getAuth_id());
                                if ((findPasswords == null) || findPasswords.isEmpty()) {
                                    DBHelper.getInstance().addPassword(tempPassword);
                                } else {
                                    tempPassword.setId(findPasswords.get(0).getId());
                                    DBHelper.getInstance().updatePassword(tempPassword);
                                }
                            }
                        }
                        // Emptied so that a later failure or sync does not apply these entries a
                        // second time.
                        tempPasswords.clear();
                    }
                    // 刷新数据
                    readDBData();
                    adapter.notifyDataSetChanged(passwords);
                    showToast(R.string.synchronize_interrupt);
                    break;
                case MSG_CLEAR_ALL_PWD_SUCCESS:
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    // The lock confirmed the clear, so every local row for this MAC is removed as
                    // well.
                    DBHelper.getInstance().deletePasswords(extra_lock_mac);
                    readDBData();
                    adapter.notifyDataSetChanged(passwords);
                    break;
                case MSG_CLEAR_ALL_PWD_FAIL:
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showToast(R.string.clear_fail);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 蓝牙锁操作的回调处理
     */
    private IBLECallback callback = new IBLECallback() {

        // Each notification is decoded and acted on inside a runnable posted to handler, so it
        // runs on the handler's thread together with the rest of the UI work.
        @Override
        public void onNotify(final String lock_token, final byte bdata[]) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Decoding uses the lock token from the intent; when the result is null, the
                    // notification is ignored.
                    DecodeCommand decodeCommand = BLEEventApi.parseBLENoti(bdata, deviceCode);
                    if (decodeCommand != null) {
                        switch (decodeCommand.getDecodeDataCMD()) {
                            case BLEEventApi.LOGIN_CMD: // 首次登陆应答
                            case BLEEventApi.MODIFY_CODE_CMD: // 再次登陆应答
                                // After a successful first or repeat login, the pending operation
                                // resumes according to mode: the stored password for a delete, a
                                // fresh sync request, or a clear. A failed login only shows a
                                // toast.
                                if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) { //首次或再次登陆应答，有无结果
                                    if (mode == DELETE_PWD) {
                                        handler.obtainMessage(MyHandler.MSG_DELETE_LOCK_PWD, password).sendToTarget();
                                    } else if (mode == GET_ALL_PWD) {
                                        handler.sendEmptyMessage(MyHandler.MSG_GET_ALL_PWD);
                                    } else if (mode == CLEAR_ALL_PWD) {
                                        handler.sendEmptyMessage(MyHandler.MSG_CLEAR_ALL_PWD);
                                    }
                                } else {
                                    showToast(R.string.toast_devicecode_error);
                                }
                                break;
                            // Each command reply is acted on only when mode matches that command,
                            // so a reply that belongs to another operation changes nothing.
                            case BLEEventApi.DELETE_PWD_CMD: // 删除密码应答
                                if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                    if (mode == DELETE_PWD) {
                                        handler.obtainMessage(MyHandler.MSG_DELETE_LOCK_PWD_SUCCESS, password)
                                                .sendToTarget();
                                    }
                                } else {
                                    if (mode == DELETE_PWD) {
                                        handler.obtainMessage(MyHandler.MSG_DELETE_LOCK_PWD_FAIL, decodeCommand).sendToTarget();
                                    }
                                }
                                break;
                            // Each successful reply carries one password and becomes its own
                            // message; the decoders decide from its fields when the set is
                            // complete.
                            case BLEEventApi.GET_ALL_PWD: // 获取所有密码应答
                                if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                    if (mode == GET_ALL_PWD) {
                                        BaseApplication.LogI("获取到一个密码");
                                        handler.obtainMessage(MyHandler.MSG_GET_ALL_PWD_SUCCESS, decodeCommand)
                                                .sendToTarget();
                                    }
                                } else {
                                    if (mode == GET_ALL_PWD) {
                                        handler.sendEmptyMessage(MyHandler.MSG_GET_ALL_PWD_FAIL);
                                    }
                                }
                                break;
                            // A clear is answered with the SET_FUNCTION_CMD code, and only a
                            // matching CLEAR_ALL_PWD mode turns it into a result.
                            case BLEEventApi.SET_FUNCTION_CMD:    //清空密码应答
                                if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                    if (mode == CLEAR_ALL_PWD) {
                                        handler.sendEmptyMessage(MyHandler.MSG_CLEAR_ALL_PWD_SUCCESS);
                                    }
                                } else {
                                    if (mode == CLEAR_ALL_PWD) {
                                        handler.sendEmptyMessage(MyHandler.MSG_CLEAR_ALL_PWD_FAIL);
                                    }
                                }
                        }
                    }
                }
            });
        }

        @Override
        public void onFail(String mac) {
            // On a general failure the dialog and timer are closed on the handler's thread and a
            // failure toast is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showToast(R.string.toast_pwd_fail);
                }
            });
        }

        @Override
        public void onLinkLoss(String mac) {
            // 断开

        }

        @Override
        public void onDisconnected(String mac) {
            // 断开
            if ((device != null) && device.isConnected()) {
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
        public void onConnected(String mac, String device_code) {
            // 连接成功后回调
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
        public void loginFirstFail() {
            // A failed first login stops the timer and offers a dialog whose confirm button
            // rescans.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    dismissIngDialog();
                    showFirstLoginPackageFailDialog();
                }
            });
        }

        @Override
        public void loginSecondFail() {
            // A failed second login closes the progress UI and hands off to the base activity's
            // dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showSecondLoginPackageFailDialog(PasswordListActivity.this);
                }
            });
        }

    };

    // /////////////////////// Adapter ////////////////////////
    public class PasswordListAdapter extends BaseSwipeAdapter implements View.OnClickListener {


        /**
         * The adapter's own copy of the rows, filled only through the list form of
         * notifyDataSetChanged; the activity's passwords list is never shown directly.
         */
        private ArrayList<Password> mPasswords;
        /**
         * Show or hide flag for each auth id, kept by id rather than by position so that a
         * recycled view shows the right state. Every data refresh resets it, and two passwords
         * with the same auth id share one flag.
         */
        private ConcurrentHashMap<Long, Boolean> state_map;//线程安全的map

        /**
         * 刷新
         *
         * @param content_data 数据源
         */
        public void notifyDataSetChanged(List<Password> content_data) {
            if (mPasswords == null) {
                mPasswords = new ArrayList<Password>();
            } else {
                mPasswords.clear();
            }
            if (content_data != null) {
                mPasswords.addAll(content_data);
            }

            // The map is rebuilt from the incoming list, so every refresh starts with all values
            // hidden.
            resetStateMap(content_data);

            notifyDataSetChanged();
        }

        /**
         * Sets a false entry for each row's auth id; with an empty or null list the map ends up
         * empty.
         */
        private void resetStateMap(List<Password> content_data) {
            if (state_map == null) {
                state_map = new ConcurrentHashMap<Long, Boolean>();
            } else {
                state_map.clear();
            }
            if ((content_data != null) && !content_data.isEmpty()) {
                int size = content_data.size();
                for (int i = 0; i < size; i++) {
                    Password password = content_data.get(i);
                    long id = password.getAuth_id();
                    state_map.put(id, false);
                }
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells BaseSwipeAdapter which view in the item layout is the SwipeLayout.
            return R.id.item_ll_passwordmanager;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            View v = View.inflate(getApplicationContext(), R.layout.item_password, null);
            SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            // Tapping an open row closes it rather than passing the tap through.
            swipeLayout.setClickToClose(true);
            return v;
        }

        @Override
        public void fillValues(int position, View convertView) {
            // Listeners are set on each bind. The click handler tells the three targets apart by
            // view id and reads the row data from tags, not from the position.
            View ll_content = convertView.findViewById(R.id.ll_content);
            ll_content.setOnClickListener(this);

            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.rl_password_value);
            rl.setOnClickListener(this);

            ImageView iv_eyes = (ImageView) convertView.findViewById(R.id.iv_eyes);// 密码眼睛图片
            TextView tv_password_remark = (TextView) convertView.findViewById(R.id.tv_password_remark);// 密码备注
            TextView tv_password_value = (TextView) convertView.findViewById(R.id.tv_password_value);// 密码内容
            TextView tv_password_delete = (TextView) convertView.findViewById(R.id.tv_password_delete);// 密码删除按钮
            tv_password_delete.setOnClickListener(this);

            Password password = (Password) getItem(position);
            if (password != null) {
                Long auth_id = password.getAuth_id();

                // The value area keeps the auth id and the two views it toggles under view-id
                // keys, and the Password as its plain tag, so one click can flip this row without
                // knowing its position.
                rl.setTag(R.id.rl_password_value, auth_id);
                rl.setTag(R.id.iv_eyes, iv_eyes);
                rl.setTag(R.id.tv_password_value, tv_password_value);
                rl.setTag(password);

                tv_password_remark.setText(password.getRemark());

                tv_password_value.setText(password.getPassword());

                tv_password_delete.setTag(password);

                ll_content.setTag(password);

                // The state comes from state_map, so a rebound or recycled view shows the value
                // masked or plain according to the last choice for that auth id.
                Boolean state = state_map.get(auth_id);
                if (state) {// 如果是true则显示密码
                    iv_eyes.setBackgroundResource(R.mipmap.eye_show);
                    tv_password_value.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {// 如果是false则隐藏密码
                    iv_eyes.setBackgroundResource(R.mipmap.eye_hidden);
                    tv_password_value.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        }

        @Override
        public int getCount() {
            // A list that has not been filled yet counts as zero rows.
            return (mPasswords == null) ? 0 : mPasswords.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null when there are no rows; fillValues skips binding for a null item.
            return ((mPasswords == null) || mPasswords.isEmpty()) ? null : mPasswords.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id; rows are identified by auth id through tags instead.
            return position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_content: // 点击密码Item跳转
                    Object tag = v.getTag();
                    if (tag instanceof Password) {
                        Password password = (Password) tag;
                        Intent intent = new Intent(PasswordListActivity.this, PasswordContentActivity.class);
                        intent.putExtra(PasswordListActivity.EXTRA_PASSWORD, password);
                        intent.putExtra("EXTRA_LOCK", extra_lock);
                        startActivity(intent);
                    }
                    break;
                case R.id.tv_password_delete: // 点击删除按钮
                    // Closes the swiped row, then asks for confirmation through the handler, which
                    // also records the chosen row in the password field.
                    closeAllItems();
                    Password delete_password = (Password) v.getTag();
                    handler.obtainMessage(MyHandler.MSG_SHOW_DELETE, delete_password).sendToTarget();
                    break;
                case R.id.rl_password_value: // 点击显示或隐藏密码
                    Object tag_auth_id = v.getTag(R.id.rl_password_value);
                    Object tag_eyes = v.getTag(R.id.iv_eyes);
                    Object tag_value = v.getTag(R.id.tv_password_value);
                    // Acts only when all three tags have the expected types. fillValues sets them
                    // only for rows with a non-null Password.
                    if ((tag_auth_id instanceof Long) && (tag_eyes instanceof ImageView) && (tag_value instanceof TextView)) {

                        long auth_id = (Long) tag_auth_id;
                        ImageView eyes = (ImageView) tag_eyes;
                        TextView tv = (TextView) tag_value;
                        boolean state = state_map.get(auth_id);

                        if (state) {// 如果是true则隐藏密码
                            eyes.setBackgroundResource(R.mipmap.eye_hidden);
                            tv.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            // The tapped view is changed at once and the map updated;
                            // notifyDataSetChanged then rebinds every row from the map.
                            state_map.replace(auth_id, false);
                        } else {// 如果是false则显示密码
                            eyes.setBackgroundResource(R.mipmap.eye_show);
                            tv.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            state_map.replace(auth_id, true);
                        }
                        notifyDataSetChanged();
                    }
                    break;
            }
        }

    }

    /**
     * Countdown for one Bluetooth exchange; ticks do nothing, and only reaching the end has an
     * effect.
     */
    private class MyTimeCountDown extends AllTimeCountDown {
        /**
         * 给出倒计时总毫秒数和时间间隔的毫秒数
         *
         * @param millisInFuture
         * @param countDownInterval
         */
        public MyTimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // nothing to do
        }

        @Override
        public void onFinish() {
            // When the time runs out, it closes the progress dialog and shows a timeout toast; the
            // database and list are left as they are.
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            showToast(R.string.ble_timeout);
        }

    }
}
