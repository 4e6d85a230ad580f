/*
 * Lets the user pick one of a lock's stored passwords and write it to an NFC card through the
 * app-wide Bluetooth lock device. Three panels (password list, creating, result) are switched by
 * resetViews, beginCreateCard, creatingCard and createCardRsult, and each of these makes exactly
 * one panel visible. createNFC validates the selection, GPS and Bluetooth, then sends
 * MSG_CREATE_NFC at once when the device is connected, or MSG_CONNECT_BLE to scan first. BLE
 * callbacks post their work onto the handler, and a shared countdown turns a missing reply into
 * MSG_FAIL; the result callbacks cancel that countdown.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 创建NFC卡
 */
public class CreateNFCCardActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled from the EXTRA_LOCK intent extra and left null when none is passed; extra_device_code
     * is the lock token used to decode notifications.
     */
    private String extra_lock_mac = null;
    private String extra_device_code = null;
    private Lock extra_lock = null;

    private TextView title_cap;
    private ImageButton btn_back;

    /**
     * The three panels; the state methods keep exactly one of them visible.
     */
    private View ll_card_list;
    private TextView tv_password_empty;
    private View ll_creating_card;
    private View ll_create_card_result;
    private ListView lv_card_password_list;
    private CardPasswordListAdapter adapter;

    //创建卡片
    private ImageView iv_scanning;
    private View iv_card_remind;
    private TextView tv_card_remind;
    private TextView tv_card_remind_ing;

    //卡片密码结果
    private View iv_card_result;
    private TextView tv_card_result;

    /**
     * Shared device taken from BaseApplication; this activity installs its own callback on it.
     */
    private BLEDevice device = null;
    /**
     * Usable passwords for this lock's MAC, read from the database and copied into the adapter.
     */
    private ArrayList<Password> passwords;
    private AnimationDrawable animationDrawable;
    /**
     * Timeout for the BLE and card steps; when it finishes it posts MSG_FAIL.
     */
    private MyTimeCountDown myTimeCountDown;

    /**
     * Every panel change and device command is dispatched through this handler.
     */
    private MyHandler handler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: readIntent sets extra_lock_mac for the database query, readDBData fills
        // passwords before initViews hands them to the adapter, and initDevice needs extra_lock.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_nfccard);

        readIntent();
        readDBData();
        initViews();
        initDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen's callback again on every resume, because the device object is
        // shared through BaseApplication.
        device.setIBLECallback(callback);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer and drops queued messages and posted Runnables, so no MSG_FAIL or UI
        // update runs after destroy.
        if (myTimeCountDown != null) {
            myTimeCountDown.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void readIntent() {
        Lock lock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        if (lock != null) {
            extra_lock = lock;
            extra_lock_mac = extra_lock.getBluetooth_mac();
            extra_device_code = extra_lock.getLock_token();
        }
    }

    private void initViews() {
        // Built once with the app-wide BLE timeout and tick interval; start, restart and cancel
        // all reuse this instance.
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_create_card);

        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);

        initCardListViews();
        initCreatingViews();
        initResultViews();
    }

    private void initCardListViews() {
        View empty = findViewById(R.id.empty);
        tv_password_empty = (TextView) findViewById(R.id.tv_empty);
        tv_password_empty.setText(R.string.pwdlist_empty);

        ll_card_list = findViewById(R.id.ll_card_list);
        lv_card_password_list = (ListView) findViewById(R.id.lv_card_password_list);
        adapter = new CardPasswordListAdapter();
        // The empty view is shown while the adapter count is 0, for example when the lock has no
        // usable passwords.
        lv_card_password_list.setEmptyView(empty);
        lv_card_password_list.setAdapter(adapter);

        // Copies the list that readDBData has already filled.
        adapter.notifyDataSetChanged(passwords);

        findViewById(R.id.btn_create_nfc).setOnClickListener(this);
    }

    private void initCreatingViews() {
        ll_creating_card = findViewById(R.id.ll_creating_card);
        iv_card_remind = findViewById(R.id.iv_card_remind);
        tv_card_remind = (TextView) findViewById(R.id.tv_card_remind);

        iv_scanning = (ImageView) findViewById(R.id.iv_scanning);
        // The scanning image's background must be an AnimationDrawable, otherwise this cast throws
        // ClassCastException.
        animationDrawable = (AnimationDrawable) iv_scanning.getBackground();
        //表示点击创建NFC卡之后，扫描蓝牙的过程
        tv_card_remind_ing = (TextView) findViewById(R.id.tv_card_remind_ing);
    }

    private void initResultViews() {
        ll_create_card_result = findViewById(R.id.ll_create_card_result);
        iv_card_result = findViewById(R.id.iv_card_result);
        tv_card_result = (TextView) findViewById(R.id.tv_card_result);

        findViewById(R.id.btn_create_card_result).setOnClickListener(this);
    }

    //取出当前连接的蓝牙
    private void initDevice() {
        // Points the shared device at this screen's callback and at the lock chosen through the
        // intent.
        device = BaseApplication.getDevice();
        device.setIBLECallback(callback);
        device.setCurrent_lock(extra_lock);
    }

    private void readDBData() {
        // Rebuilds the list in place; a null result from the database leaves it empty instead of
        // null.
        List<Password> findPasswords = DBHelper.getInstance().getUsefulPasswordsList(extra_lock_mac);
        if (passwords == null) {
            passwords = new ArrayList<>();
        } else {
            passwords.clear();
        }
        if (findPasswords != null) {
            passwords.addAll(findPasswords);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_nfc:
                createNFC();
                break;
            case R.id.btn_create_card_result:
                resetViews();
                break;
            case R.id.btn_left:
                finish();
                break;
        }
    }

    /**
     * Returns to the password list; the adapter keeps the earlier selection.
     */
    private void resetViews() {
        ll_card_list.setVisibility(View.VISIBLE);
        ll_creating_card.setVisibility(View.GONE);
        ll_create_card_result.setVisibility(View.GONE);
    }

    /**
     * Scanning state: asks the user to wake the lock and runs the scanning animation.
     */
    private void beginCreateCard() {
        ll_card_list.setVisibility(View.GONE);
        ll_creating_card.setVisibility(View.VISIBLE);
        ll_create_card_result.setVisibility(View.GONE);

        iv_card_remind.setBackgroundResource(R.mipmap.entry_light_lock);
        tv_card_remind.setText(R.string.wake_remind);
        tv_card_remind_ing.setText(R.string.ble_connecting);
        iv_scanning.setVisibility(View.VISIBLE);
        animationDrawable.start();
    }

    /**
     * Connected state: asks the user to hold the card to the lock and hides the animation.
     */
    private void creatingCard() {
        ll_card_list.setVisibility(View.GONE);
        ll_creating_card.setVisibility(View.VISIBLE);
        ll_create_card_result.setVisibility(View.GONE);

        iv_card_remind.setBackgroundResource(R.mipmap.card_close_to_lock);
        tv_card_remind.setText(R.string.card_close_lock);
        tv_card_remind_ing.setText(R.string.ble_connected);
        animationDrawable.stop();
        iv_scanning.setVisibility(View.GONE);
    }

    /**
     * Success uses black text and the success icon; failure uses red text and the fail icon.
     */
    private void createCardRsult(boolean is_success) {
        ll_card_list.setVisibility(View.GONE);
        ll_creating_card.setVisibility(View.GONE);
        ll_create_card_result.setVisibility(View.VISIBLE);
        if (is_success) {
            iv_card_result.setBackgroundResource(R.mipmap.ic_create_card_success);
            tv_card_result.setTextColor(getResources().getColor(R.color.color000));
            tv_card_result.setText(R.string.create_card_success);
        } else {
            iv_card_result.setBackgroundResource(R.mipmap.ic_create_card_fail);
            tv_card_result.setTextColor(getResources().getColor(R.color.red_light));
            tv_card_result.setText(R.string.create_card_fail);
        }
    }

    /**
     * Checks run in order, and the first one that fails shows its toast and returns without
     * touching the device.
     */
    private void createNFC() {
        Password selectPassword = adapter.getSelectPassword();
        if (selectPassword == null) {
            showToast(R.string.choose_pwd);
            return;
        }
        if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
            showToast(R.string.please_open_gps);
            return;
        }
        if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.please_open_ble);
            return;
        }

        // When already connected, login is skipped: the timer starts and the card command is sent
        // at once. Otherwise the scan path runs, and success arrives later as a LOGIN_CMD
        // notification.
        if (device.isConnected()) {
            //验证已经登录，不需要验证蓝牙
            myTimeCountDown.start();
            handler.sendEmptyMessage(MyHandler.MSG_CREATE_NFC);
        } else {
            //蓝牙没有连接，先连接蓝牙
            handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
        }
    }

    /**
     * Each callback that acts posts its work to handler, so views change only on the handler's
     * thread.
     */
    private IBLECallback callback = new IBLECallback() {
        @Override
        public void onFail(String mac) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    handler.sendEmptyMessage(MyHandler.MSG_FAIL);
                }
            });
        }

        @Override
        public void onNotify(String lock_token, final byte[] bdata) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Decodes the raw bytes with the lock token; a null result ignores the
                    // notification.
                    DecodeCommand decodeCommand = BLEEventApi.parseBLENoti(bdata, extra_device_code);
                    if (decodeCommand != null) {
                        switch (decodeCommand.getDecodeDataCMD()) {
                            case BLEEventApi.LOGIN_CMD:
                            // A successful login or code reply moves on to writing the card. On
                            // failure the timer is cancelled and a toast is shown, but the
                            // creating panel stays visible.
                            case BLEEventApi.MODIFY_CODE_CMD:
                                //登录结果
                                if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                    handler.sendEmptyMessage(MyHandler.MSG_CREATE_NFC);
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (myTimeCountDown != null) {
                                                myTimeCountDown.cancel();
                                            }
                                            showToast(R.string.toast_devicecode_error);
                                        }
                                    });
                                }
                                break;
                            // Reply to the card write: it picks the success or fail panel, then
                            // stops the timeout so it cannot overwrite the result.
                            case BLEEventApi.ABOUT_NFC:
                                //创建NFC卡
                                if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                    handler.sendEmptyMessage(MyHandler.MSG_SUCCESS);
                                } else {
                                    handler.sendEmptyMessage(MyHandler.MSG_FAIL);
                                }
                                if (myTimeCountDown != null) {
                                    myTimeCountDown.cancel();
                                }
                                break;
                        }
                    }
                }
            });
        }

        @Override
        public void onLinkLoss(String mac) {

        }

        @Override
        public void onDisconnected(String mac) {
            // Disconnects if the device still reports connected. Failure is shown only when the
            // creating panel is visible, so a disconnect on the list screen only shows a toast.
            if (device != null && device.isConnected()) {
                device.disconnect();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showToast(R.string.toast_ble_disconnect);
                    if (ll_creating_card.isShown()) {
                        handler.sendEmptyMessage(MyHandler.MSG_FAIL);
                    }
                }
            });
        }

        @Override
        public void onConnected(String mac, String device_code) {

        }

        // Goes back to the list and offers a retry dialog that restarts the timer and scans again.
        @Override
        public void loginFirstFail() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    resetViews();
                    showFirstLoginPackageFailDialog();
                }
            });
        }

        // Cancels the timer and shows the base-class dialog; the panels are left unchanged.
        @Override
        public void loginSecondFail() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showSecondLoginPackageFailDialog(CreateNFCCardActivity.this);
                }
            });
        }
    };

    /**
     * Single-choice list: select_item is -1 until a row is tapped, and select_password stays null
     * until then.
     */
    private class CardPasswordListAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<Password> mPasswords;
        private int select_item = -1;
        private Password select_password;

        /**
         * Stores both the position and the Password, then redraws so only that row shows the
         * selected icon.
         */
        private void setSeclectItem(int position) {
            select_item = position;
            select_password = (Password) getItem(position);
            notifyDataSetChanged();
        }

        public Password getSelectPassword() {
            return select_password;
        }

        /**
         * Copies the given list into its own; null leaves the adapter empty.
         */
        public void notifyDataSetChanged(ArrayList<Password> passwords) {
            if (mPasswords == null) {
                mPasswords = new ArrayList<>();
            } else {
                mPasswords.clear();
            }
            if (passwords != null) {
                mPasswords.addAll(passwords);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPasswords == null ? 0 : mPasswords.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an empty list, but an out-of-range position on a non-empty list
            // still throws from ArrayList.get.
            return (mPasswords == null || mPasswords.isEmpty()) ? null : mPasswords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CardPasswordHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_card_list, null);
                // The listener is attached only when a row is first inflated; onClick reacts only
                // if the row's root id is item_card_password.
                convertView.setOnClickListener(this);
                holder = new CardPasswordHolder();
                holder.iv_card_select = (ImageView) convertView.findViewById(R.id.iv_card_select);
                holder.tv_card_remark = (TextView) convertView.findViewById(R.id.tv_card_password_remark);
                holder.tv_card_value = (TextView) convertView.findViewById(R.id.tv_card_password_value);
                convertView.setTag(holder);
            } else {
                holder = (CardPasswordHolder) convertView.getTag();
            }

            if (position == select_item) {
                holder.iv_card_select.setBackgroundResource(R.mipmap.card_selected);
            } else {
                holder.iv_card_select.setBackgroundResource(R.mipmap.card_unselected);
            }

            Password password = (Password) getItem(position);
            if (password != null) {
                holder.tv_card_remark.setText(password.getRemark());
                holder.tv_card_value.setText(password.getPassword());
            }

            // The position is stored under a keyed tag next to the holder, which stays in the
            // plain tag. A recycled row therefore reports its current position.
            convertView.setTag(R.id.item_card_password, position);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_card_password:
                    // Tapping the third row, for example, reads 2, which sets select_item to 2 and
                    // redraws that row as selected.
                    int position = (int) v.getTag(R.id.item_card_password);
                    setSeclectItem(position);
                    break;
            }
        }

        class CardPasswordHolder {
            ImageView iv_card_select;
            TextView tv_card_remark;
            TextView tv_card_value;
        }
    }

    /**
     * Countdown whose ticks do nothing; only the finish matters.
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
            handler.sendEmptyMessage(MyHandler.MSG_FAIL);
        }
    }

    /**
     * Tapping yes restarts the timeout and starts a fresh scan through MSG_CONNECT_BLE.
     */
    private void showFirstLoginPackageFailDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.fail)
                .setMessage(R.string.touch_again)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myTimeCountDown.restart();
                        handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
                    }
                })
                .show();
    }

    /**
     * Turns message codes into panel changes and device calls, using the outer activity's fields
     * directly.
     */
    private class MyHandler extends Handler {
        public static final int MSG_CONNECT_BLE = 0;
        public static final int MSG_CREATE_NFC = 2;
        public static final int MSG_GET_HTTP_PWD = 3;
        public static final int MSG_GET_HTTP_NEXT_PAGE_PWD = 4;

        public static final int MSG_FAIL = 10;
        public static final int MSG_SUCCESS = 11;

        private final WeakReference<CreateNFCCardActivity> reference;

        public MyHandler(CreateNFCCardActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT_BLE:
                    beginCreateCard();
                    // The scan result comes back through the callback, as a LOGIN_CMD notification
                    // or a login failure.
                    device.startScanLock(extra_lock);
                    break;
                case MSG_CREATE_NFC:
                    creatingCard();
                    Password password = adapter.getSelectPassword();
                    // Uses the selection that createNFC checked earlier; the selection survives
                    // resetViews, so a retry reuses it.
                    BLEEventApi.aboutNFC(device, extra_lock, 1, password.getPassword());
                    break;

                case MSG_FAIL:
                    // The timeout, a disconnect and a failed reply can each send MSG_FAIL; this
                    // guard stops a shown result from being redrawn as failure.
                    if (!ll_create_card_result.isShown()) {
                        createCardRsult(false);
                    }
                    break;
                case MSG_SUCCESS:
                    createCardRsult(true);
                    break;
            }
        }
    }
}
