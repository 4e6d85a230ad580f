/*
 * Collects a password, a remark and a password type from the user, writes the password into a
 * Bluetooth lock, then stores it locally. addPassword validates the input and builds a Password.
 * If the BLEDevice is already connected it sends at once; otherwise MyHandler starts a scan and
 * the IBLECallback drives the rest. Lock replies arrive through onNotify, are decoded with the
 * lock's device code and become handler messages. A login success leads to the send step, and the
 * password reply leads to storage or an error toast. MyTimeCountDown bounds each attempt, and the
 * success, failure and disconnect paths cancel it and dismiss the progress dialog.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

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
import com.cyritro.haascloudfingerprintlock.utils.StringUtils;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

public class AddPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Fragment tag under which the time picker is shown through the support fragment manager.
     */
    private final static String TIMEPICKER_TAG="timepicker";

    /**
     * devicecode holds the lock token read from the intent and is the key passed to
     * BLEEventApi.parseBLENoti for every notification. Both fields start empty, so a missing lock
     * extra leaves them as empty strings.
     */
    private String devicecode = "", password_value = "";
    private ImageButton btn_back;
    private EditText et_addpassword_passwordremark, et_addpwd_input;
    private Button btn_addpassword;
    private TextView title_cap;

    /**
     * Lock passed in under EXTRA_LOCK. When it is absent, the mac, token, remark and MCU fields
     * keep their defaults.
     */
    private Lock extra_lock;
    /**
     * Rebuilt by addPassword on every attempt. The handler reads it when sending, and on success
     * it fills in the lock id and the auth id the lock returned before saving it.
     */
    private Password password;

    /**
     * extra_lock_mac keys the local lookup that replaces an older row. extra_lock_mcu_sw is
     * compared as text against a minimum version in judgeMcu.
     */
    private String extra_lock_mac, extra_lock_mcu_sw;

    private RadioGroup rdgrop_addpwd_type;
    private LinearLayout layout_choose_cycle_time;
    private TextView tv_start_time, tv_end_time;
    private CheckBox cbox_mon,cbox_tue,cbox_wed,cbox_thu,cbox_fri,cbox_sat,cbox_sun;

    private TimePickerDialog timePickerDialog = null;

    /**
     * Pixel height the cycle-time panel grows to when it opens. It is computed once in onCreate
     * from a fixed dp size.
     */
    private int hiddenViewMeasuredHeight;
    /**
     * Sum of the weekday bits of the checked boxes. 0 means no day is chosen, which blocks a cycle
     * password. It is reset to 0 after a successful add.
     */
    private int cycle = 0;

    private String remark;

    /**
     * Created in initView with the BLE timeout. It is started when a connection or a direct send
     * begins.
     */
    private MyTimeCountDown myTimeCountDown;
    //--------------------------------------------------------
    private final Handler handler = new MyHandler(this);

    /**
     * Turns each step of the add flow into a message code. The request steps are connect and send;
     * the result steps are lock success and lock failure, and they carry the decoded reply in
     * msg.obj.
     */
    private class MyHandler extends Handler {
        public static final int MSG_CONNECT_BLE = 0;
        public static final int MSG_LOGIN_PACKAGE = 1;
        public static final int MSG_ADD_LOCK_PWD = 2;
        public static final int MSG_ADD_HTTP_PWD = 3;
        public static final int MSG_ADD_LOCK_PWD_FAIL = 10;
        public static final int MSG_ADD_LOCK_PWD_SUCCESS = 11;
        public static final int MSG_ADD_HTTP_PWD_FAIL = 20;
        public static final int MSG_ADD_HTTP_PWD_SUCCESS = 21;

        private final WeakReference<AddPasswordActivity> mActivityReference;

        public MyHandler(AddPasswordActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT_BLE:
                    // Shows the prompt to wake the lock, then scans for the passed-in lock. When
                    // the link comes up, onConnected closes this prompt and starts the timeout.
                    AddPasswordActivity.this.showTouchAndLightLockDialog();
                    AddPasswordActivity.this.device.startScanLock(AddPasswordActivity.this.extra_lock);
                    break;
                case MSG_LOGIN_PACKAGE:
                    BaseApplication.LogI("MSG_LOGIN_PACKAGE");
                    BLEEventApi.loginPackage(AddPasswordActivity.this.device, AddPasswordActivity.this.extra_lock);
                    break;
                case MSG_ADD_LOCK_PWD:
                    BaseApplication.LogI("MSG_ADD_LOCK_PWD");
                    String type = AddPasswordActivity.this.password.getType();
                    // A null or empty type counts as a normal password. This covers
                    // setPasswordType leaving the type unset when no radio button is checked.
                    // Super and cycle passwords go through the other command.
                    if (TextUtils.isEmpty(type) || type.equals("普通密码")){
                        BLEEventApi.addNormalPassword(AddPasswordActivity.this.device, AddPasswordActivity.this.extra_lock, AddPasswordActivity.this.password);
                    } else {
                        BLEEventApi.addOtherTypePWD(AddPasswordActivity.this.device, AddPasswordActivity.this.extra_lock, AddPasswordActivity.this.password);
                    }
                    break;
                case MSG_ADD_LOCK_PWD_SUCCESS:
                    BaseApplication.LogI("MSG_ADD_LOCK_PWD_SUCCESS");
                    // Clears the weekday mask so a later attempt on this screen starts from no
                    // days.
                    AddPasswordActivity.this.cycle = 0;
                    AddPasswordActivity.this.dismissIngDialog();
                    if (AddPasswordActivity.this.myTimeCountDown != null) {
                        AddPasswordActivity.this.myTimeCountDown.cancel();
                    }
                    // The dialog and timer are cleared even without a decoded reply; only a
                    // non-null reply is saved and reported as success.
                    DecodeCommand decodeCommand = (DecodeCommand) msg.obj;
                    if (decodeCommand != null) {
                        AddPasswordActivity.this.password.setLock_id(AddPasswordActivity.this.extra_lock.getLock_id());
                        // The lock assigns the slot id; it is taken from the reply and stored as
                        // auth_id, which identifies this password on that lock.
                        long pwdId = decodeCommand.getDecodePWDId();
                        AddPasswordActivity.this.password.setAuth_id(pwdId);
                        // Saved as not yet synced and marked as added to the lock, with the
                        // current time and the remembered account.
                        AddPasswordActivity.this.password.setIs_sync(DBFlag.NOT_SYNC);
                        AddPasswordActivity.this.password.setAddordelete(DBFlag.ADD_TO_LOCK);
                        AddPasswordActivity.this.password.setSync_time(TimeUtils.getStringCurrentTime());
                        AddPasswordActivity.this.password.setAccount(MySharedPreferences.getRememberUserName());
                        //-----------sql
                        List<Password> passwords = DBHelper.getInstance().getPassword(AddPasswordActivity.this.extra_lock_mac, pwdId);
                        if (passwords != null && !passwords.isEmpty()){
                            DBHelper.getInstance().deletePassword(passwords.get(0));
                        }
                        DBHelper.getInstance().addPassword(AddPasswordActivity.this.password);
                        //-------------post
                        EventBus.getDefault().post(new UpdatePasswordEvent());
                        //--------显示返回
                        String str = AddPasswordActivity.this.getResources().getString(R.string.add_success);
                        // The success dialog ends the activity when confirmed.
                        AddPasswordActivity.this.showSuccessDialog(str);
                    }
                    break;
                case MSG_ADD_LOCK_PWD_FAIL:
                    BaseApplication.LogI("MSG_ADD_LOCK_PWD_FAIL");
                    // Cancels the timer before reading the reply. With a null reply, no toast is
                    // shown and only the dialog is dismissed.
                    if (AddPasswordActivity.this.myTimeCountDown != null) {
                        AddPasswordActivity.this.myTimeCountDown.cancel();
                    }
                    DecodeCommand fail_decodeCommand = (DecodeCommand) msg.obj;
                    if (fail_decodeCommand != null){
                        int requestFlag = fail_decodeCommand.getEntryFingerprintFailByte();
                        // 4: the lock's password storage is full
                        if (4 == requestFlag) {
                            AddPasswordActivity.this.showToast(R.string.toast_pwd_count_max);
                        } else {
                            AddPasswordActivity.this.showToast(R.string.toast_add_pwd_fail);
                        }
                    }
                    AddPasswordActivity.this.dismissIngDialog();
                    break;
            }
        }
    }

    //---------------------------------
    private class MyTimeCountDown extends AllTimeCountDown {

        /**
         * Both values come from BaseApplication and set the total wait and the tick spacing.
         */
        public MyTimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Runs when no success or failure arrived in time. It clears the progress dialog and
            // reports a Bluetooth timeout.
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            showToast(R.string.ble_timeout);
        }
    }

    //--------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addpassword);

        // Converts 240 dp to pixels, with +0.5 rounding to the nearest pixel before the cast. For
        // example, density 2.0 gives 480.5, which becomes 480; density 1.5 gives 360.5, which
        // becomes 360.
        hiddenViewMeasuredHeight = (int) (240 * getResources().getDisplayMetrics().density + 0.5);

        // readIntent must run first, because initDevice hands extra_lock to the device and
        // initView depends on nothing read later.
        readIntent();

        initDevice();

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen's callback again whenever it returns to the front. If anything
        // replaced the device callback meanwhile, lock events come back here.
        device.setIBLECallback(callback);
    }

    @Override
    protected void onDestroy() {
        // Stops the timeout so onFinish cannot show a dialog or toast after the screen is gone.
        if (myTimeCountDown != null) {
            myTimeCountDown.cancel();
        }
        // A null token removes every pending message and runnable, so no queued BLE result runs
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void readIntent() {
        // Reads the lock chosen on the previous screen. All later BLE calls and the local lookup
        // use the values copied here.
        extra_lock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        if (extra_lock != null) {
            devicecode = extra_lock.getLock_token();
            remark = extra_lock.getRemark();
            extra_lock_mac = extra_lock.getBluetooth_mac();
            extra_lock_mcu_sw = extra_lock.getMcu_version();
        }
    }

    private BLEDevice device = null;

    private void initDevice() {
        // Takes the BLEDevice held by the application object, points its events at this screen and
        // tells it which lock is current.
        device = BaseApplication.getDevice();
        device.setIBLECallback(callback);
        device.setCurrent_lock(extra_lock);
    }

    /**
     * Receives connection and data events from the device and moves all UI work onto the handler
     * thread. Each terminal path re-enables the add button or shows a dialog, so the user can try
     * again.
     */
    private IBLECallback callback = new IBLECallback() {

        @Override
        public void onConnected(String mac, String device_code) {
            // The connection is up, so the wake-the-lock prompt is replaced by the progress dialog
            // and the timeout starts. The login reply then arrives through onNotify.
            handler.post(new Runnable() {
                public void run() {
                    closeTouchAndLightLockDialog();
                    myTimeCountDown.start();
                    showIngDialog();
                }
            });
        }

        @Override
        public void onDisconnected(String mac) {
            // Drops a link that still reports connected before resetting the UI, so the next
            // attempt starts a fresh connection through MSG_CONNECT_BLE.
            if (device != null && device.isConnected()) {
                device.disconnect();
            }
            handler.post(new Runnable() {
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    btn_addpassword.setEnabled(true);
                    showToast(R.string.toast_ble_disconnect);
                }
            });
        }

        @Override
        public void onLinkLoss(String mac) {

        }

        @Override
        public void onNotify(String lock_token, final byte[] bdata) {
            // The byte array is final so the posted runnable can use it. Decoding and dispatch
            // happen on the handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Decodes with the lock token from the intent. A null result, such as a packet
                    // that does not decode, is ignored and the timeout keeps running.
                    DecodeCommand decodeCommand = BLEEventApi.parseBLENoti(bdata, devicecode);
                    if (decodeCommand != null) {
                        // Commands 0 and 1 are the login replies. A success flag of 1 there
                        // triggers the send step. Any other flag means the device code did not
                        // match. Command 2 (normal) or 15 (super, cycle) carries the lock's answer
                        // to the password request.
                        switch (decodeCommand.getDecodeDataCMD()) {
                            case BLEEventApi.LOGIN_CMD:
                            case BLEEventApi.MODIFY_CODE_CMD:
                                if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                    handler.sendEmptyMessage(MyHandler.MSG_ADD_LOCK_PWD);
                                } else {
                                    // Device-code mismatch: ends the attempt and re-enables the
                                    // add button so the user can retry.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissIngDialog();
                                            if (myTimeCountDown != null) {
                                                myTimeCountDown.cancel();
                                            }
                                            btn_addpassword.setEnabled(true);
                                            showToast(R.string.toast_devicecode_error);
                                        }
                                    });
                                }
                                break;
                            case BLEEventApi.MODIFY_PWD_CMD://密码数据
                            case BLEEventApi.ADD_NOT_NORMAL_PWD_CMD:
                                if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()){
                                    // The decoded reply travels in msg.obj, because the handler
                                    // needs the slot id on success and the failure byte on
                                    // failure.
                                    Message msg = new Message();
                                    msg.what = MyHandler.MSG_ADD_LOCK_PWD_SUCCESS;
                                    msg.obj = decodeCommand;
                                    handler.sendMessage(msg);
                                } else {
                                    Message msg = new Message();
                                    msg.what = MyHandler.MSG_ADD_LOCK_PWD_FAIL;
                                    msg.obj = decodeCommand;
                                    handler.sendMessage(msg);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }

        @Override
        public void onFail(String mac) {
            // A general BLE failure ends the attempt. The add button is re-enabled and relabelled
            // with the synchronize text.
            handler.post(new Runnable() {
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    btn_addpassword.setEnabled(true);
                    btn_addpassword.setText(R.string.synchronize);
                }
            });
        }

        @Override
        public void loginFirstFail() {
            // First login failure: the timer and progress stop, and a dialog lets the user retry
            // from the connect step.
            handler.post(new Runnable(){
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
            // Second login failure: the shared dialog from the base class is shown with this
            // activity as context.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showSecondLoginPackageFailDialog(AddPasswordActivity.this);
                }
            });
        }
    };

    private void initView() {
        // The timer is built before any click can reach addPassword or onConnected, both of which
        // call start on it without a null check.
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);

        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_addpassword);

        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);

        et_addpassword_passwordremark = (EditText) findViewById(R.id.et_addpassword_passwordremark);

        et_addpwd_input = (EditText) findViewById(R.id.et_addpwd_input);
        rdgrop_addpwd_type = (RadioGroup) findViewById(R.id.rdgrop_addpwd_type);
        // The listener uses layout_choose_cycle_time only when the check changes, by which time
        // the field below has been assigned. Selecting the cycle button expands the weekday and
        // time panel; any other choice collapses it.
        rdgrop_addpwd_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbtn_cycle_pwd){
                    animateOpen(layout_choose_cycle_time);
                } else {
                    animateClose(layout_choose_cycle_time);
                }
            }
        });
        layout_choose_cycle_time = (LinearLayout) findViewById(R.id.choose_cycle_time);
        cbox_mon = (CheckBox) findViewById(R.id.cbox_mon);
        cbox_tue = (CheckBox) findViewById(R.id.cbox_tue);
        cbox_wed = (CheckBox) findViewById(R.id.cbox_wed);
        cbox_thu = (CheckBox) findViewById(R.id.cbox_thu);
        cbox_fri = (CheckBox) findViewById(R.id.cbox_fri);
        cbox_sat = (CheckBox) findViewById(R.id.cbox_sat);
        cbox_sun = (CheckBox) findViewById(R.id.cbox_sun);
        // All seven boxes share one listener that keeps cycle in step with their checked state.
        cbox_mon.setOnCheckedChangeListener(listener);
        cbox_tue.setOnCheckedChangeListener(listener);
        cbox_wed.setOnCheckedChangeListener(listener);
        cbox_thu.setOnCheckedChangeListener(listener);
        cbox_fri.setOnCheckedChangeListener(listener);
        cbox_sat.setOnCheckedChangeListener(listener);
        cbox_sun.setOnCheckedChangeListener(listener);
        tv_start_time = (TextView) findViewById(R.id.tv_start_time);
        tv_end_time = (TextView) findViewById(R.id.tv_end_time);
        tv_start_time.setOnClickListener(this);
        tv_end_time.setOnClickListener(this);

        btn_addpassword = (Button) findViewById(R.id.btn_addpassword);
        btn_addpassword.setOnClickListener(this);
    }

    private void judgeMcu(){
        // Compares version strings as text, so the result matches numeric order only when the
        // digit widths line up. For example, "01.20" is at least "01.16", so the type choice is
        // shown. An empty or missing version hides it, and addPassword then falls through to the
        // default length rule.
        if (!TextUtils.isEmpty(extra_lock_mcu_sw) && 0 <= extra_lock_mcu_sw.compareTo("01.16")) {
            rdgrop_addpwd_type.setVisibility(View.VISIBLE);
        } else {
            rdgrop_addpwd_type.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_start_time:
                showTimePicker((TextView) v);
                break;
            case R.id.tv_end_time:
                showTimePicker((TextView) v);
                break;
            case R.id.btn_addpassword:
                addPassword();
                break;
            case R.id.btn_left:
                finish();
                break;
        }
    }

    private void showTimePicker(final TextView tv) {
        // The picker is built once, starting at the current hour and minute, and reused for both
        // time fields.
        if (timePickerDialog == null) {
            Calendar calendar = Calendar.getInstance();
            timePickerDialog = TimePickerDialog.newInstance(null,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true,
                    false);
            timePickerDialog.setVibrate(true);
            timePickerDialog.setCloseOnSingleTapMinute(false);
        }
        // The listener is replaced on every call, so the chosen time goes to whichever field was
        // tapped last.
        timePickerDialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                // Builds hour:minute:00 text from the picked values and writes it into the tapped
                // field. setPasswordType later compares these texts.
                String time = StringUtils.appendZeroStr(String.valueOf(hourOfDay)).concat(":")
                                .concat(StringUtils.appendZeroStr(String.valueOf(minute))).concat(":00");
                tv.setText(time);
            }
        });
        timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
    }

    private void animateOpen(View v) {
        v.setVisibility(View.VISIBLE);
        // Makes the panel visible first, then grows its height from 0 to the precomputed pixel
        // height.
        ValueAnimator animator = createDropAnimator(v, 0, hiddenViewMeasuredHeight);
        animator.start();
    }

    private void animateClose(final View view) {
        // Shrinks from the panel's current height, so closing mid-animation does not jump. The
        // panel is set GONE only after reaching 0.
        int origHeight = view.getHeight();
        ValueAnimator animator = createDropAnimator(view, origHeight, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    private ValueAnimator createDropAnimator(final View v, int start, int end) {
        // Each animation frame writes the current integer into the view's layout height and
        // reapplies the params to trigger a relayout.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    private void addPassword() {
        // Checks run in order: Bluetooth on, GPS as required by the phone version, and network.
        // Each failure shows its own message and stops before any input is read.
        if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.please_open_ble);
            return;
        }
        if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
            showToast(R.string.please_open_gps);
            return;
        }

        if (!NetUtils.canNetworking()) {
            showNoNetwork();
            return;
        }

        // The remark is trimmed, but the password text is not, so spaces count toward its length.
        String passwordremark = et_addpassword_passwordremark.getText().toString().trim();
        password_value = et_addpwd_input.getText().toString();

        if (TextUtils.isEmpty(passwordremark)) {
            showToast(R.string.complete_pwd_info);
            return;
        }

        if (TextUtils.isEmpty(password_value)){
            showToast(R.string.toast_add_pwd_null);
            return;
        }

        // A super password must be exactly 6 characters. Every other choice, including no
        // selection, needs 6 to 8: "12345" fails everywhere, and "1234567" passes as normal but
        // fails as super.
        switch (rdgrop_addpwd_type.getCheckedRadioButtonId()){
            case R.id.rbtn_super_pwd:
                if(password_value.length() != 6) {
                    showToast(R.string.toast_superpwd_length_error);
                    return;
                }
                break;
            default:
                if (password_value.length() < 6 || password_value.length() > 8) {
                    showToast(R.string.toast_pwd_length_error);
                    return;
                }
                break;
        }

        if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.open_ble_remind);
            return;
        }

        if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
            showToast(R.string.please_open_gps);
            return;
        }

        // A fixed wide validity window is the default. Only the cycle type overwrites it with the
        // picked daily times.
        password = new Password();
        password.setStart_time("2017-01-01 00:00:00");
        password.setEnd_time("2117-01-02 00:00:00");

        // Stops here when cycle validation fails, so no device call or handler message is sent.
        boolean typeSet = setPasswordType();
        if (!typeSet){
            return;
        }

        password.setBluetooth_mac(extra_lock_mac);
        password.setPassword(password_value);
        password.setRemark(passwordremark);

        // With a live link, the send step goes out at once under the progress dialog and timer.
        // Otherwise the connect step runs and the send waits for the login reply.
        if (device.isConnected()) {
            showIngDialog();
            myTimeCountDown.start();
            handler.sendEmptyMessage(MyHandler.MSG_ADD_LOCK_PWD);
        } else {
            handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
        }
    }

    private boolean setPasswordType() {
        int checkedRadioButtonId = rdgrop_addpwd_type.getCheckedRadioButtonId();
        // Returns false only for an invalid cycle password. With no button checked, no case
        // matches, the type stays unset, and the caller continues.
        switch (checkedRadioButtonId) {
            case R.id.rbtn_normal_pwd:
                password.setType("普通密码");
                break;
            case R.id.rbtn_super_pwd:
                password.setType("超级密码");
                break;
            case R.id.rbtn_cycle_pwd:
                password.setType("周期密码");
                String start_time = tv_start_time.getText().toString().trim();
                String end_time = tv_end_time.getText().toString().trim();
                // A mask of 0 means no weekday box is checked.
                if (cycle == 0) {
                    showToast(R.string.please_set_cycle_weekday);
                    return false;
                }
                if (TextUtils.isEmpty(start_time) || TextUtils.isEmpty(end_time)) {
                    showToast(R.string.please_set_cycle_time);
                    return false;
                }

                // Text comparison orders times correctly when both values share the same
                // hour:minute:second width; for example, 08:30:00 comes before 17:00:00. Equal
                // times are rejected as well.
                if (0 <= start_time.compareTo(end_time)){
                    showToast(R.string.start_should_less_than_end);
                    return false;
                }

                password.setStart_time(start_time);
                password.setEnd_time(end_time);
                // Stores the weekday mask with the daily window, for the non-normal send command.
                password.setCycle(cycle);
                break;
        }
        return true;
    }

    // Weekday bit mask: Sun 64, Mon 32, Tue 16, Wed 8, Thu 4, Fri 2, Sat 1
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (isChecked){
                switch (id){
                    case R.id.cbox_mon:
                        cycle += 32;
                        break;
                    case R.id.cbox_tue:
                        cycle += 16;
                        break;
                    case R.id.cbox_wed:
                        cycle += 8;
                        break;
                    case R.id.cbox_thu:
                        cycle += 4;
                        break;
                    case R.id.cbox_fri:
                        cycle += 2;
                        break;
                    case R.id.cbox_sat:
                        cycle += 1;
                        break;
                    case R.id.cbox_sun:
                        cycle += 64;
                        break;
                }
            } else {
                switch (id){
                    case R.id.cbox_mon:
                        cycle -= 32;
                        break;
                    case R.id.cbox_tue:
                        cycle -= 16;
                        break;
                    case R.id.cbox_wed:
                        cycle -= 8;
                        break;
                    case R.id.cbox_thu:
                        cycle -= 4;
                        break;
                    case R.id.cbox_fri:
                        cycle -= 2;
                        break;
                    case R.id.cbox_sat:
                        cycle -= 1;
                        break;
                    case R.id.cbox_sun:
                        cycle -= 64;
                        break;
                }
            }
        }
    };

    /**
     * Cannot be dismissed by back or an outside tap; the only way out is the confirm button, which
     * closes this screen.
     */
    private void showSuccessDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.result)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    private void showFirstLoginPackageFailDialog(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.fail)
                .setMessage(R.string.touch_again)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry restarts from the connect step, which shows the wake prompt
                        // again and rescans for the lock.
                        handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
                    }
                }).show();
    }
}
