/*
 * Drives the screen for one lock: its remark as title, a grid that opens six related screens for
 * the same lock, and an open-door button. A press takes the first usable password stored for the
 * lock's MAC, checks Bluetooth, GPS and password length, then starts a countdown, sets is_busy and
 * asks MyHandler to connect or to send the open command. Events from the shared BLEDevice reach
 * the IBLECallback, are posted onto the handler and become success, failure or next-step messages.
 * Every end of an attempt clears is_busy, cancels the countdown and restores the button.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.device.BLEEventApi;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.device.DecodeCommand;
import com.cyritro.haascloudfingerprintlock.device.IBLECallback;
import com.cyritro.haascloudfingerprintlock.mywidgetview.AllTimeCountDown;
import com.cyritro.haascloudfingerprintlock.mywidgetview.MyGridView;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 点击设备进入的页面
 */
public class OpenDoorActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Lock passed in as EXTRA_LOCK; onResume swaps it for the copy stored under the same MAC, so
     * later screens and BLE calls see current data.
     */
    private Lock extra_lock;
    /**
     * Both stay empty when no lock extra arrives: the title is then blank, and openDoor stops with
     * a MAC error after the countdown has already started.
     */
    private String extra_lock_mac = "", extra_lock_remark = "";
    private TextView title_cap, tv_remind;
    private ImageButton btn_left;
    private Button btn_opendoor;
    private MyGridView gv_lockmanager;

    private LockManagerGridAdapter lockManagerGridAdapter;
    private BLEDevice device = null;
    /**
     * Lock token used as the key when decoding notifications in onNotify; onResume refreshes it
     * together with extra_lock.
     */
    private String device_code = "";//设备编号
    /**
     * Password chosen in openDoor and kept here until MSG_OPEN_DOOR sends it, including when that
     * message follows a login or code-change reply.
     */
    private String password = "";
    /**
     * Created during construction on the UI thread, so its messages and the Runnables posted to it
     * run there and may touch views.
     */
    private MyHandler handler = new MyHandler(this);
    private MyTimeCountDown myTimeCountDown;
    private Vibrator vibrator;
    /**
     * True from the start of an attempt until success, failure, timeout, disconnect or a login
     * failure; while true, grid taps are refused and onResume restarts the countdown.
     */
    private boolean is_busy = false;//是否正在开锁的标识位
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_manager);
        // readIntent must run first: initDevice hands extra_lock to the device and initView shows
        // its remark.
        readIntent();
        initDevice();
        initView();
    }

    /**
     * 初始化设备
     */
    private void initDevice() {
        // The BLEDevice comes from BaseApplication, so this screen registers its own callback and
        // current lock on that shared object.
        device = BaseApplication.getDevice();
        device.setIBLECallback(callback);//设置回调
        device.setCurrent_lock(extra_lock);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            extra_lock = (Lock) intent.getSerializableExtra("EXTRA_LOCK");
            if (null != extra_lock) {
                extra_lock_mac = extra_lock.getBluetooth_mac();
                device_code = extra_lock.getLock_token();
                extra_lock_remark = extra_lock.getRemark();
            }
        }
    }

    /**
     * 页面初始化
     */
    private void initView() {
        // One countdown serves as the timeout for every open attempt; onTick writes the remaining
        // seconds on the button and onFinish ends the attempt.
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);//震动器
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(extra_lock_remark);
        btn_left = (ImageButton) findViewById(R.id.btn_left);
        btn_left.setBackgroundResource(R.mipmap.return_back);
        btn_left.setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        tv_remind = (TextView) findViewById(R.id.tv_remind);
        tv_remind.setText(R.string.wake_remind);
        btn_opendoor = (Button) findViewById(R.id.btn_opendoor);
        btn_opendoor.setOnClickListener(this);
        gv_lockmanager = (MyGridView) findViewById(R.id.gv_lockmanager);
        gv_lockmanager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Navigation is refused during an attempt; otherwise positions 0 to 5 open the
                // screens matching the grid icons in order, each given the lock through jump.
                if (is_busy) {
                    showToast(R.string.toast_opening);//正在开锁，请稍后
                    return;
                } else {
                    switch (position) {
                        case 0:
                            jump(PasswordListActivity.class);
                            break;
                        case 1:
                            jump(TokenListActivity.class);
                            break;
                        case 2:
                            jump(EventListActivity.class);
                            break;
                        case 3:
                            jump(LockStatusActivity.class);
                            break;
                        case 4:
                            jump(FingerprintListActivity.class);
                            break;
                        case 5:
                            jump(CreateNFCCardActivity.class);
                            break;
                    }
                }
            }
        });
        lockManagerGridAdapter = new LockManagerGridAdapter(gv_lockmanager);
        gv_lockmanager.setAdapter(lockManagerGridAdapter);
    }

    /**
     * Passes the current extra_lock as EXTRA_LOCK, so the target screen works on the same lock.
     */
    private void jump(Class activity) {
        Intent i = new Intent(this, activity);
        i.putExtra("EXTRA_LOCK", extra_lock);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads by MAC so edits made on other screens, such as a new token, are used; if the
        // database has no row the copy from the intent is kept.
        Lock lock = DBHelper.getInstance().getLock(extra_lock_mac);
        if (null != lock) {
            extra_lock = lock;
            device_code = extra_lock.getLock_token();
        }
        // Registered again on each resume so events from the shared device reach this screen after
        // returning from another one.
        device.setIBLECallback(callback);
        // An open attempt still running when the screen was left gets its timeout again.
        if (is_busy && null != myTimeCountDown) {
            myTimeCountDown.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels only the countdown; is_busy is left as it is so onResume can start the countdown
        // again.
        if (null != myTimeCountDown) {
            myTimeCountDown.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Drops pending messages and posted Runnables so none run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_opendoor:
                openDoor();
                break;
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                // Cancels the countdown before leaving for LockManagerActivity; is_busy stays set,
                // so the countdown restarts when this screen resumes.
                if (null != myTimeCountDown) {
                    myTimeCountDown.cancel();
                }
                Intent intent = new Intent(this, LockManagerActivity.class);
                intent.putExtra("EXTRA_LOCK", extra_lock);
                startActivity(intent);
                break;
        }
    }

    /**
     * 开门按钮点击事件
     */
    private void openDoor() {
        // Only the first password in the list is used; a null or empty list shows a dialog
        // offering the password list instead.
        List<Password> passwords = DBHelper.getInstance().getUsefulPasswordsList(extra_lock_mac);
        if (passwords == null || passwords.isEmpty()) {
            showPasswordlistEmptyDialog();
            return;
        } else {
            Password p = passwords.get(0);
            password = p.getPassword();
            // Checks run in order; the first that fails shows its toast and returns before the
            // countdown starts.
            if (!BLEUtils.canBLEEnable()) {
                showToast(R.string.open_ble_remind);
                return;
            } else if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
                showToast(R.string.please_open_gps);//请开启gps
                return;
            } else if (TextUtils.isEmpty(password)) {
                showToast(R.string.toast_open_password_null);
                return;
            } else if (password.length() < 6 || password.length() > 8) {
                showToast(R.string.toast_open_password_length);
                return;
            }
            // From here the attempt counts as started; the button stays disabled until one of the
            // ending paths enables it again.
            myTimeCountDown.start();
            is_busy = true;
            btn_opendoor.setEnabled(false);
            if (!TextUtils.isEmpty(extra_lock_mac)) {
                // An existing link gets the open command at once; otherwise connecting comes
                // first, and the open command follows a successful login or code-change reply in
                // onNotify.
                if (device.isConnected()) {
                    handler.sendEmptyMessage(MyHandler.MSG_OPEN_DOOR);
                } else {
                    handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
                }
            } else {
                // With no MAC nothing is sent, so the busy state and disabled button last until
                // the countdown finishes.
                showToast(R.string.toast_ble_mac_error);
            }
        }
    }

    /**
     * 显示密码列表为空对话框
     */
    private void showPasswordlistEmptyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pwd_empty_title);
        builder.setMessage(R.string.toast_pwd_empty);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming opens the password list for this lock.
                jump(PasswordListActivity.class);
            }
        });
        builder.show();
    }

    /**
     * 显示第1次登录包失败的对话框,确认后重新连接
     */
    private void showFirstLoginPackageFailDialog() {
        // Confirming starts a new attempt by reconnecting, without rerunning openDoor's checks and
        // reusing the password already chosen.
        new AlertDialog.Builder(this).setTitle(R.string.fail).setMessage(R.string.touch_again).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                myTimeCountDown.start();
                is_busy = true;
                btn_opendoor.setEnabled(false);
                handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
            }
        }).show();
    }

    /**
     * Carries the steps of an open attempt on the UI thread; the constants are message codes
     * matched in handleMessage.
     */
    private class MyHandler extends Handler {
        private final WeakReference<OpenDoorActivity> reference;
        public static final int MSG_CONNECT_BLE = 0x00;
        public static final int MSG_LOGIN_PACKAGE = 0x01;
        public static final int MSG_OPEN_DOOR = 0x02;
        public static final int MSG_GET_HTTP_PWD = 0x06;
        public static final int MSG_OPEN_DOOR_TIME_OUT = 0x09;
        public static final int MSG_OPEN_DOOR_FAIL = 0x0A;
        public static final int MSG_OPEN_DOOR_SUCCESS = 0x0B;


        public MyHandler(OpenDoorActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT_BLE:
                    // Connects to the lock held in extra_lock; the outcome returns through the
                    // callback.
                    device.connect(extra_lock); //开始连接
                    break;
                case MSG_LOGIN_PACKAGE:
                    BLEEventApi.loginPackage(device, extra_lock);//发送第一个登录包
                    break;
                case MSG_OPEN_DOOR:
                    // Sends the password chosen in openDoor to the lock in extra_lock.
                    BLEEventApi.openDoor(device, extra_lock, password);
                    break;
                // The timeout, failure and success cases share the same reset and differ only in
                // the feedback given.
                case MSG_OPEN_DOOR_TIME_OUT://开锁超时 告知用户
                    is_busy = false;
                    if (null != myTimeCountDown) {
                        myTimeCountDown.cancel();
                    }
                    btn_opendoor.setEnabled(true);
                    btn_opendoor.setText(R.string.opendoor);
                    showToast(R.string.ble_timeout);
                    break;
                case MSG_OPEN_DOOR_FAIL:
                    is_busy = false;
                    if (null != myTimeCountDown) {
                        myTimeCountDown.cancel();
                    }
                    btn_opendoor.setEnabled(true);
                    btn_opendoor.setText(R.string.opendoor);
                    showToast(R.string.toast_open_door_fail);
                    break;
                case MSG_OPEN_DOOR_SUCCESS:
                    is_busy = false;
                    if (null != myTimeCountDown) {
                        myTimeCountDown.cancel();
                    }
                    btn_opendoor.setEnabled(true);
                    btn_opendoor.setText(R.string.opendoor);
                    // Success also vibrates for 200 ms before the toast.
                    vibrator.vibrate(200);
                    showToast(R.string.toast_open_door_success);
                    break;
            }
        }
    }

    /**
     * 开门倒计时
     */
    private class MyTimeCountDown extends AllTimeCountDown {
        public MyTimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: 9500 ms left shows "9s", and anything under
            // 1000 ms shows "0s".
            long time = millisUntilFinished / 1000;
            btn_opendoor.setText(time + "s");
        }

        @Override
        public void onFinish() {
            // Ends the attempt by sending the timeout message, whose handling clears is_busy and
            // restores the button.
            if (null != myTimeCountDown) {
                myTimeCountDown.cancel();
            }
            handler.sendEmptyMessage(MyHandler.MSG_OPEN_DOOR_TIME_OUT);
        }
    }

    /**
     * gridview适配器
     */
    public class LockManagerGridAdapter extends BaseAdapter {
        private ImageView iv_image;//每个item的图标
        private TextView tv_title;//每个item的文字说明
        /**
         * Titles come from the lockmanager string array and set the item count; PNG holds six
         * icons in the same order, so the array must not be longer than six or getView would index
         * past PNG.
         */
        private final String[] FLAG = getResources().getStringArray(R.array.lockmanager);
        private final int[] PNG = {R.mipmap.ic_pwdmanager, R.mipmap.ic_token_manager, R.mipmap.ic_openrecord, R.mipmap.ic_battery, R.mipmap.ic_fingerprint, R.mipmap.ic_card};
        private GridView gv;

        public LockManagerGridAdapter(GridView view) {
            this.gv = view;
        }

        @Override
        public int getCount() {
            return FLAG.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell is sized to a third of the grid's width and half its height, three columns
            // by two rows: a 900 by 600 grid gives 300 by 300 cells.
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(gv.getWidth() / 3, gv.getHeight() / 2);
            // A new item view is inflated on each call; convertView is not reused.
            View view = View.inflate(getApplicationContext(), R.layout.item_lockmanager_grid, null);
            view.setLayoutParams(param);//令view重新设置参数实现控制控件格式
            tv_title = (TextView) view.findViewById(R.id.itemtitle);
            iv_image = (ImageView) view.findViewById(R.id.itemimage);
            tv_title.setText(FLAG[position]);
            iv_image.setBackgroundResource(PNG[position]);
            return view;
        }

        class ViewHolder {
            ImageView iv_image;
            TextView tv_title;
        }
    }

    /**
     * Receives events from the shared BLEDevice; the handlers that act post their UI work onto
     * handler so views are only touched on the UI thread.
     */
    private IBLECallback callback = new IBLECallback() {

        @Override
        public void onConnected(String mac, String device_code) {
        }

        @Override
        public void onDisconnected(String mac) {
            // If the device still reports itself connected, the link is closed before the screen
            // is reset.
            if (null != device && device.isConnected()) {
                device.disconnect();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The failure toast appears only when an attempt was running; the button and
                    // countdown are reset either way.
                    if (is_busy) {//如果正在开锁
                        is_busy = false;
                        showToast(R.string.toast_open_door_fail);//提示开锁失败
                    }
                    btn_opendoor.setEnabled(true);
                    btn_opendoor.setText(R.string.opendoor);
                    if (null != myTimeCountDown) {
                        myTimeCountDown.cancel();
                    }
                }
            });
        }

        @Override
        public void onLinkLoss(String mac) {

        }

        @Override
        public void onNotify(String lock_token, final byte[] data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Decoded with the stored lock token rather than the lock_token argument; a
                    // null result, or a command other than the three below, is ignored.
                    DecodeCommand decodeData = BLEEventApi.parseBLENoti(data, device_code);
                    if (null != decodeData) {
                        // Open-door reply: success ends the attempt as success, any other flag as
                        // failure.
                        if (BLEEventApi.OPEN_DOOR_CMD == decodeData.getDecodeDataCMD()) {//收到开门回调
                            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeData.getDecodeRequestSuccessFlag()) {//开门成功
                                handler.sendEmptyMessage(MyHandler.MSG_OPEN_DOOR_SUCCESS);
                            } else {
                                BaseApplication.LogE("onNotify OPEN_DOOR_CMD");
                                handler.sendEmptyMessage(MyHandler.MSG_OPEN_DOOR_FAIL);//开锁失败
                            }
                        } else if (decodeData.getDecodeDataCMD() == BLEEventApi.MODIFY_CODE_CMD) {//收到更改密码回调
                            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeData.getDecodeRequestSuccessFlag()) {//更改密码回调成功
                                handler.sendEmptyMessage(MyHandler.MSG_OPEN_DOOR);
                            } else {
                                BaseApplication.LogE("onNotify MODIFY_CODE_CMD");
                                handler.sendEmptyMessage(MyHandler.MSG_OPEN_DOOR_FAIL);//开锁失败
                            }
                        } else if (decodeData.getDecodeDataCMD() == BLEEventApi.LOGIN_CMD) {//登录包回调
                            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeData.getDecodeRequestSuccessFlag()) {//如果收到登录包返回值
                                handler.sendEmptyMessage(MyHandler.MSG_OPEN_DOOR);
                            } else {
                                BaseApplication.LogE("onNotify LOGIN_CMD");
                                handler.sendEmptyMessage(MyHandler.MSG_OPEN_DOOR_FAIL);//开锁失败
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onFail(String mac) {
            // Any reported BLE failure ends the current attempt as a failure.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BaseApplication.LogE("onFail");
                    handler.sendEmptyMessage(MyHandler.MSG_OPEN_DOOR_FAIL);//开锁失败
                }
            });
        }

        @Override
        public void loginFirstFail() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ends the attempt (busy flag, countdown, button) before the dialog asks
                    // whether to reconnect.
                    is_busy = false;
                    if (null != myTimeCountDown) {
                        myTimeCountDown.cancel();
                    }
                    btn_opendoor.setEnabled(true);
                    btn_opendoor.setText(R.string.opendoor);
                    showFirstLoginPackageFailDialog();
                }
            });

        }

        @Override
        public void loginSecondFail() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same reset as after the first login failure, but the follow-up dialog comes
                    // from showSecondLoginPackageFailDialog with this activity.
                    is_busy = false;
                    if (null != myTimeCountDown) {
                        myTimeCountDown.cancel();
                    }
                    btn_opendoor.setEnabled(true);
                    btn_opendoor.setText(R.string.opendoor);
                    showSecondLoginPackageFailDialog(OpenDoorActivity.this);
                }
            });
        }
    };
}
