/*
 * Shows the stored open and close log of one door lock, passed in through the intent, as a list
 * split into day sections, and pulls new records from the lock over Bluetooth. Pressing sync runs
 * checks in requestBLEEvent. It then either asks the lock for records straight away or connects
 * first, with handler messages driving each step. Notifications come back through
 * callback.onNotify and reach requestBLEEventSuccess, which turns each record into an Event and
 * writes it to the database unless it repeats one already loaded. When the last record arrives it
 * rebuilds events and event_map from the database and hands the map to the adapter. A countdown
 * timer bounds every wait and is restarted on each record received.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Event;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.device.BLEEventApi;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.device.DecodeCommand;
import com.cyritro.haascloudfingerprintlock.device.IBLECallback;
import com.cyritro.haascloudfingerprintlock.mywidgetview.AllTimeCountDown;
import com.cyritro.haascloudfingerprintlock.mywidgetview.pinnedheaderlistview.SectionedBaseAdapter;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description:蓝牙开门或关门记录
 */

public class EventListActivity extends BaseActivity implements View.OnClickListener {


    /**
     * String event types stored in Event.type; requestBLEEventSuccess chooses one and the
     * adapter's getItemView switches on the same constants to pick a label.
     */
    private static final String EVENT_MALICIOUS_INPUT = "EVENT_MALICIOUS_INPUT";//恶意刺探识别

    private static final String EVENT_LOCK_LOW_EMERGY_ACTION = "EVENT_LOCK_LOW_EMERGY_ACTION";//门锁电量不足

    private static final String EVENT_UNLOCKED_ACTION = "EVENT_UNLOCKED_ACTION";//门已经开锁

    private static final String EVENT_UNLOCK_ACTION = "EVENT_UNLOCK_ACTION";//门没有关上

    private static final String EVENT_LOCKED_ACTION = "EVENT_LOCKED_ACTION";//门已经上锁

    private static final String EVENT_KEY_ACTION = "EVENT_KEY_ACTION";//机械钥匙入户

    private static final String EVENT_PWD_ACTION = "EVENT_PWD_ACTION";//密码入户

    private static final String EVENT_CARD_ACTION = "EVENT_CARD_ACTION";//NFC卡入户

    private static final String EVENT_BLE_ACTION = "EVENT_BLE_ACTION";//蓝牙入户

    private static final String EVENT_REMOTE_OPENDOOR_ACTION = "EVENT_REMOTE_OPENDOOR_ACTION";//远程开门

    private static final String EVENT_TOKEN_ACTION = "EVENT_TOKEN_ACTION";//令牌入户

    private static final String EVENT_FINGER_ACTION = "EVENT_FINGER_ACTION";//指纹入户

    /**
     * Numeric event types read from the decoded command with getDecodeEventType;
     * requestBLEEventSuccess maps each one to one of the string types above.
     */
    private static final int EVENT_TYPE_APP_VALUE = 9;//APP蓝牙开门

    private static final int EVENT_TYPE_FINGERPRINT_VALUE = 6;//指纹开门

    private static final int EVENT_TYPE_TOKEN_VALUE = 7;//令牌开门


    /**
     * Mapped to EVENT_REMOTE_OPENDOOR_ACTION in requestBLEEventSuccess.
     */
    private static final int EVENT_TYPE_REMOTE_VALUE = 8;

    private static final int EVENT_TYPE_NFC_VALUE = 16; //NFC开门

    private static final int EVENT_TYPE_PWD_VALUE = 17; //密码开门

    /**
     * Mapped to EVENT_KEY_ACTION in requestBLEEventSuccess.
     */
    private static final int EVENT_TYPE_KEY_VALUE = 18;


    private static final int EVENT_TYPE_LOCKED_VALUE = 19;//门锁主动上锁

    private static final int EVENT_TYPE_NOT_CLOSE_VALUE = 20;//门没关

    private static final int EVENT_TYPE_UNLOCKED_VALUE = 21;  //门已开

    private static final int EVENT_TYPE_LOW_BATT_VALUE = 22;//电量不足

    private static final int EVENT_TYPE_MALICIOUS_INPUT = 32;//恶意刺探


    /**
     * Stays empty when the intent carries no lock; requestBLEEvent then refuses to sync. It is
     * also the key for every database read, write and delete of events here.
     */
    private String extra_lock_mac = "";//门锁通过intent传进来的mac地址
    /**
     * Created during field initialisation with the no-argument Handler constructor, so it runs
     * messages on the looper of the thread that builds the activity.
     */
    private MyHandler handler = new MyHandler(this); //handler对象
    private BLEDevice device = null;
    private MyTimeCountDown myTimeCountDown;
    /**
     * Receives the Bluetooth device's events for this screen. UI work in it is moved to the main
     * thread through handler.post or runOnUiThread.
     */
    private IBLECallback callback = new IBLECallback() {
        @Override
        public void loginFirstFail() {
            // A failed first login stops the timer and closes the progress dialog, then offers a
            // retry dialog whose button sends MSG_CONNECT_BLE again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    dismissIngDialog();//关闭进度条提示框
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
                    // A failed second login gets its own dialog; unlike the first failure, no
                    // retry button is set up in this class.
                    showSecondLoginPackageFailDialog(EventListActivity.this);
                }
            });

        }

        @Override
        public void onConnected(String mac, String device_code) {
            // On connection the touch prompt from MSG_CONNECT_BLE is closed and the timer starts.
            // The event request itself follows only once a login or modify-code notification
            // reports success in onNotify.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeTouchAndLightLockDialog();//关闭触摸擦亮门锁的对话框
                    myTimeCountDown.start();
                    showIngDialog();
                }
            });

        }

        @Override
        public void onDisconnected(String mac) {
            // Makes sure the link is really closed before stopping the timer and telling the user,
            // so a half-open device is not reused by the next sync.
            if (device != null) {
                if (!device.isDisconnected()) {
                    device.disconnect();
                }
            }
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.toast_ble_disconnect);
                }
            });
        }

        @Override
        public void onLinkLoss(String mac) {

        }

        @Override
        public void onNotify(String lock_token, final byte[] data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The payload is decoded with device_code, the lock token read from the
                    // intent; a null result means nothing usable and the notification is dropped.
                    DecodeCommand decodeCommand = BLEEventApi.parseBLENoti(data, device_code);
                    if (decodeCommand == null) {
                        return;
                    }
                    switch (decodeCommand.getDecodeDataCMD()) {
                        // Login and code change are handled the same way: success moves on to the
                        // event request. On failure only a toast is shown, and the progress dialog
                        // and countdown keep running until onFinish closes them.
                        case BLEEventApi.LOGIN_CMD:
                        case BLEEventApi.MODIFY_CODE_CMD:
                            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                // 蓝牙连接成功处理后续事件
                                handler.sendEmptyMessage(MyHandler.MSG_GET_LOCK_EVENT);
                            } else {
                                showToast(R.string.toast_devicecode_error);
                            }
                            break;
                        // Each record comes in its own EVENT_CMD notification. On success the
                        // decoded command travels as msg.obj to MSG_GET_LOCK_EVENT_SUCCESS, so
                        // requestBLEEventSuccess runs on the handler.
                        case BLEEventApi.EVENT_CMD:
                            if (DecodeCommand.BUSINESSDATA_SUCCESS == decodeCommand.getDecodeRequestSuccessFlag()) {
                                //成功
                                handler.obtainMessage(MyHandler.MSG_GET_LOCK_EVENT_SUCCESS, decodeCommand).sendToTarget();
                            } else {
                                //失败
                                handler.sendEmptyMessage(MyHandler.MSG_GET_LOCK_EVENT_FAIL);
                            }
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
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showToast(R.string.synchronize_fail);
                }
            });
        }
    };

    /**
     * Turns message codes into the sync steps; handleMessage works directly on the enclosing
     * activity's fields and methods.
     */
    private class MyHandler extends Handler {
        //弱引用持有Activity
        private final WeakReference<EventListActivity> reference;
        /**
         * Message codes; handleMessage below acts on CONNECT_BLE, LOGIN_PACKAGE, GET_LOCK_EVENT
         * and its FAIL and SUCCESS results.
         */
        public static final int MSG_CONNECT_BLE = 0; // 连接蓝牙
        public static final int MSG_LOGIN_PACKAGE = 1; //发登陆码
        public static final int MSG_GET_LOCK_EVENT = 2; // 从蓝牙获取日志的时候
        public static final int MSG_GET_LOCK_EVENT_FAIL = 10; // 蓝牙获取日志失败
        public static final int MSG_GET_LOCK_EVENT_SUCCESS = 11; // 蓝牙获取日志成功
        public static final int MSG_GET_HTTP_EVENT = 3; // 从服务端获取日志
        public static final int MSG_ADD_HTTP_EVENTS = 4; //请求服务端成功以后，再向服务端添加日志
        public static final int MSG_ADD_HTTP_EVENTS_FAIL = 20; //添加服务端日志失败
        public static final int MSG_ADD_HTTP_EVENTS_SUCCESS = 21; //添加服务端日志成功


        public MyHandler(EventListActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT_BLE://连接蓝牙
                    // The prompt asks the user to touch the lock so it can be found; the scan
                    // targets extra_lock, and onConnected closes the prompt.
                    showTouchAndLightLockDialog();//请触摸震亮门锁
                    device.startScanLock(extra_lock);
                    break;
                case MSG_LOGIN_PACKAGE://发登陆包
                    BLEEventApi.loginPackage(device,extra_lock);
                    break;
                case MSG_GET_LOCK_EVENT://从门锁获取日志
                    // Answers come back one record at a time as EVENT_CMD notifications through
                    // onNotify.
                    BLEEventApi.requestEvent(device,extra_lock);
                    break;
                case MSG_GET_LOCK_EVENT_FAIL://蓝牙获取日志失败
                    dismissIngDialog();
                    if (myTimeCountDown != null) {
                        myTimeCountDown.cancel();
                    }
                    showToast(R.string.synchronize_fail);
                    break;
                case MSG_GET_LOCK_EVENT_SUCCESS://蓝牙获取日志成功
                    if (myTimeCountDown != null) {
                        // Restarting on every record measures the timeout from the latest record,
                        // not from the start, so a long log can finish as long as each gap stays
                        // under BLE_CONNECT_TIMEOUT.
                        myTimeCountDown.restart();//一旦成功获取到数据，就重新计时！
                    }
                    // The cast relies on the sender: only onNotify's EVENT_CMD branch posts this
                    // code, with a DecodeCommand as obj.
                    DecodeCommand decodeCommand = (DecodeCommand) msg.obj;
                    if (decodeCommand != null) {
                        requestBLEEventSuccess(decodeCommand);//蓝牙请求日志成功的回调
                    }
                    break;
            }
        }
    }

    /**
     * Timer that bounds a sync; ticks do nothing, and on finish the user sees a timeout toast and
     * the progress dialog closes.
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
            showToast(R.string.ble_timeout);
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
        }
    }


    private ImageButton btn_back;
    private Button btn_right;
    private Button btn_sync_event;//同步日志
    /**
     * Day sections for the list: key is the day string made by TimeUtils with its weekday, value
     * the events of that day. Insertion order is kept, so sections appear in the order readDBData
     * meets them.
     */
    private LinkedHashMap<String, ArrayList<Event>> event_map; //用来存放Event对象
    private ListView lv_event;
    private TextView tv_event_empty;
    private Adapter adapter;
    private String device_code;
    /**
     * Flat copy of the database rows from the last readDBData, used by requestBLEEventSuccess to
     * spot repeated records.
     */
    private ArrayList<Event> events;
    private Lock extra_lock;
    private View layout_sync_remind;
    private TextView tv_last_time;
    /**
     * Time of the last sync, stored on the lock; when empty the sync reminder row is hidden.
     */
    private String last_event_time;
    private TextView title_cap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        // Order matters: readIntent fills extra_lock, the MAC and the token before initDevice
        // hands the lock to the device and before initView reads the log for that MAC.
        readIntent();
        initDevice();
        initView();
    }

    private void initDevice() {
        device = BaseApplication.getDevice();
        device.setIBLECallback(callback);
        device.setCurrent_lock(extra_lock);
    }

    private void initView() {
        // The timer must exist before any Bluetooth callback arrives, because onConnected and
        // requestBLEEvent call start on it without a null check.
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);//初始化倒计时对象
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_openevent);
        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);

        btn_right = (Button) findViewById(R.id.btn_right);
        btn_right.setText(R.string.clear);
        btn_right.setOnClickListener(this);

        layout_sync_remind = findViewById(R.id.layout_sync_remind);
        tv_last_time = (TextView) findViewById(R.id.tv_last_time);
        // A lock never synced has no time, so the whole reminder row is hidden instead of showing
        // an empty label.
        if (TextUtils.isEmpty(last_event_time)) {
            layout_sync_remind.setVisibility(View.GONE);
        } else {
            tv_last_time.setText(last_event_time);
        }

        lv_event = (ListView) findViewById(R.id.lv_event);
        adapter = new Adapter();
        lv_event.setAdapter(adapter);
        View empty = findViewById(R.id.empty);
        tv_event_empty = (TextView) findViewById(R.id.tv_empty);
        tv_event_empty.setText(R.string.eventlist_empty);
        lv_event.setEmptyView(empty);

        btn_sync_event = (Button) findViewById(R.id.btn_sync_event);
        btn_sync_event.setOnClickListener(this);

        // First load: events come from the database only, before any Bluetooth sync.
        readDBData();
        adapter.notifyDataSetChanged(event_map);
    }

    private void readIntent() {
        // If the extra is missing, every field keeps its default: MAC empty, extra_lock and
        // device_code null.
        Lock lock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        if (lock != null) {
            extra_lock = lock;
            extra_lock_mac = extra_lock.getBluetooth_mac();
            device_code = extra_lock.getLock_token();
            last_event_time = extra_lock.getLast_event_time();
        }
    }

    //读取数据
    private void readDBData() {
        // Rebuilds both events and event_map from the database rows for this MAC, reusing the
        // existing containers so the adapter and the repeat check see fresh data.
        List<Event> findEvents = DBHelper.getInstance().getOrderlyEventsList(extra_lock_mac);
        if (events == null) {
            events = new ArrayList<>();
        } else {
            events.clear();
        }
        if (findEvents != null) {
            events.addAll(findEvents);
        }

        if (event_map == null) {
            event_map = new LinkedHashMap<>();
        } else {
            event_map.clear();
        }
        // Groups runs of consecutive events that share a day string. Example: rows at 09:00 and
        // 18:00 on one day followed by one row on the next give two entries, [09:00, 18:00] and
        // [next-day row].
        if (findEvents != null) {
            String current_date = "";
            ArrayList<Event> temp_events = null;
            for (int i = 0; i < findEvents.size(); i++) {
                Event event = findEvents.get(i);
                String date = TimeUtils.strToStrWeekdayWithoutTime(event.getEvent_time(), "yyyy-MM-dd HH:mm:ss");
                // An empty current_date marks the first row, which opens the first group.
                if (TextUtils.isEmpty(current_date)) {
                    temp_events = new ArrayList<>();
                    current_date = date;
                    temp_events.add(event);
                } else {
                    if (date.equals(current_date)) {
                        temp_events.add(event);
                    } else {
                        // A new day closes the group so far under its day before starting the next
                        // one.
                        event_map.put(current_date, temp_events);
                        current_date = date;
                        temp_events = new ArrayList<>();
                        temp_events.add(event);
                    }
                }
                // The loop only stores a group when the day changes, so the last row flushes the
                // open group; a list of one row is both first and last and yields one section.
                if (i == findEvents.size() - 1) {
                    event_map.put(current_date, temp_events);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device is the application-wide one from BaseApplication, so registering again on
        // resume points its callbacks back at this screen.
        device.setIBLECallback(callback);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onFinish from showing a toast or touching dialogs after the screen is
        // gone.
        if (myTimeCountDown != null) {
            myTimeCountDown.cancel();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sync_event:
                requestBLEEvent();
                break;
            case R.id.btn_right:
                showDialog();
                break;
            case R.id.btn_left:
                finish();
                break;
        }
    }

    // 显示对话框
    private void showDialog() {
        // Asks before clearing; confirming deletes every stored event for this MAC and rebuilds
        // the list, which then shows the empty view.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.aler_title_clear_event);
        builder.setMessage(R.string.aler_msg_clear_event);
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DBHelper.getInstance().deleteEvents(extra_lock_mac);
                readDBData();
                adapter.notifyDataSetChanged(event_map);
            }
        });
        builder.setNegativeButton(R.string.button_cancal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    //请求蓝牙日志
    private void requestBLEEvent() {
        // Checks run in order (Bluetooth on, then location, then a known MAC), and the first
        // failure stops the sync with its own toast.
        if (!BLEUtils.canBLEEnable()) {
            showToast(R.string.please_open_ble);
            return;
        }

        if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
            showToast(R.string.please_open_gps);
            return;
        }
        if (TextUtils.isEmpty(extra_lock_mac)) {
            showToast(R.string.toast_ble_mac_error);
            return;
        }
        // When already linked, the dialog and timer start here and records are requested at once.
        // Otherwise the connect path runs, and onConnected starts them instead.
        if (device.isConnected()) {
            showIngDialog();
            myTimeCountDown.start();
            handler.sendEmptyMessage(MyHandler.MSG_GET_LOCK_EVENT);
        } else {
            handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);
        }
    }

    //从门锁获取到日志以后的回调
    private void requestBLEEventSuccess(DecodeCommand decodeCommand) {
        // An event id of 0 means the lock reported no records; the sync ends here but still counts
        // as done, so the last-sync time is updated.
        if (decodeCommand.getDecodeEventId() == 0) {
            showToast(R.string.event_empty);
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            updateLastSyncEventTime();
            return;
        }
        // Every record starts as an unsynced add for the signed-in account and this lock; its type
        // and name are filled in from the decoded event type below.
        Event event = new Event();
        event.setIs_sync(DBFlag.NOT_SYNC);//未同步
        event.setAccount(MySharedPreferences.getRememberUserName());
        event.setAddordelete(DBFlag.ADD_TO_LOCK);//添加操作
        event.setLock_id(extra_lock.getLock_id());
        switch (decodeCommand.getDecodeEventType()) {
            case EVENT_TYPE_FINGERPRINT_VALUE://指纹开门
                event.setType(EVENT_FINGER_ACTION);
                // An id of 0 means no stored fingerprint is named, so the name stays empty.
                // Otherwise the first matching local fingerprint gives the user name. If none
                // matches, content and name stay unset, and the row shows the unknown label.
                long fingerId = decodeCommand.getDecodeEventUsePasswordId();
                BaseApplication.LogI("指纹开门的id" + fingerId);
                if (0 != fingerId) {
                    List<Fingerprint> fingerprints = DBHelper.getInstance().getFinger(extra_lock_mac, fingerId);
                    if (fingerprints != null && !fingerprints.isEmpty()) {
                        String remark = fingerprints.get(0).getUsername();
                        Event.Content content = new Event.Content(remark);
                        event.setContent(content);
                        event.setName(remark);
                    }
                } else {
                    event.setContent(new Event.Content(""));
                    event.setName("");
                }
                break;
            case EVENT_TYPE_TOKEN_VALUE:
                event.setType(EVENT_TOKEN_ACTION);
                break;
            case EVENT_TYPE_REMOTE_VALUE:
                event.setType(EVENT_REMOTE_OPENDOOR_ACTION);
                break;
            case EVENT_TYPE_APP_VALUE:
                event.setType(EVENT_BLE_ACTION);
                break;
            case EVENT_TYPE_NFC_VALUE:
                event.setType(EVENT_CARD_ACTION);
                // Same lookup as for fingerprints, but the card's name comes from the remark of a
                // matching stored password entry.
                long NFCPasswordId = decodeCommand.getDecodeEventUsePasswordId();
                BaseApplication.LogI("NFC开门的id" + NFCPasswordId);
                if (0 != NFCPasswordId) {
                    List<Password> passwords = DBHelper.getInstance().getPassword(extra_lock_mac, NFCPasswordId);
                    if (passwords != null && !passwords.isEmpty()) {
                        String remark = passwords.get(0).getRemark();
                        Event.Content content = new Event.Content(remark);
                        event.setContent(content);
                        event.setName(remark);
                    }
                } else {
                    event.setContent(new Event.Content(""));
                    event.setName("");
                }
                break;
            case EVENT_TYPE_PWD_VALUE:
                // Typed passwords use the same password table and remark lookup as cards; the type
                // is set after the lookup, which has no effect on the result.
                long passwordId = decodeCommand.getDecodeEventUsePasswordId();
                BaseApplication.LogI("手输密码开门的id" + passwordId);
                if (0 != passwordId) {
                    List<Password> passwords = DBHelper.getInstance().getPassword(extra_lock_mac, passwordId);
                    if (passwords != null && !passwords.isEmpty()) {
                        String remark = passwords.get(0).getRemark();
                        Event.Content content = new Event.Content(remark);
                        event.setContent(content);
                        event.setName(remark);
                    }
                } else {
                    event.setContent(new Event.Content(""));
                    event.setName("");
                }
                event.setType(EVENT_PWD_ACTION);
                break;
            case EVENT_TYPE_KEY_VALUE:
                event.setType(EVENT_KEY_ACTION);
                break;
            case EVENT_TYPE_LOCKED_VALUE:
                event.setType(EVENT_LOCKED_ACTION);
                break;
            case EVENT_TYPE_NOT_CLOSE_VALUE:
                event.setType(EVENT_UNLOCK_ACTION);
                break;
            case EVENT_TYPE_UNLOCKED_VALUE:
                event.setType(EVENT_UNLOCKED_ACTION);
                break;
            case EVENT_TYPE_LOW_BATT_VALUE:
                event.setType(EVENT_LOCK_LOW_EMERGY_ACTION);
                break;
            case EVENT_TYPE_MALICIOUS_INPUT:
                event.setType(EVENT_MALICIOUS_INPUT);
                break;
            default:
                // A type not listed is kept with an empty type, which the list shows unlabelled.
                event.setType("");
                break;
        }
        event.setBluetooth_mac(extra_lock_mac);

        // The record time is turned into the same text layout that readDBData parses, so it can be
        // compared with stored rows as text.
        String time = TimeUtils.longToStrDate((decodeCommand.getEventTime()));
        event.setEvent_time(time);

        // A record repeats when an event loaded by the last readDBData has the same time text and
        // type. getType is never null here because every switch branch sets a type.
        boolean is_repeat = false;
        for (Event findevent : events) {
            if (time.equals(findevent.getEvent_time()) && event.getType().equals(findevent.getType())) {
                is_repeat = true;
                break;
            }
        }
        if (!is_repeat) {
            DBHelper.getInstance().addEvent(event);
        }

        // An id of 1 marks the last record; records with other ids are stored but the list is only
        // rebuilt and the timer stopped when this one arrives.
        if (1 == decodeCommand.getDecodeEventId()) {
            //当上一条日志就是最后一条日志的时候，才停止请求
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            //读取更新数据
            readDBData();
            adapter.notifyDataSetChanged(event_map);
            updateLastSyncEventTime();
        }
    }


    /**
     * Stamps the lock with the current time, saves it, and shows the reminder row, which may have
     * been hidden in initView.
     */
    private void updateLastSyncEventTime() {
        String currentTime = TimeUtils.getStringCurrentTime();
        extra_lock.setLast_event_time(currentTime);
        DBHelper.getInstance().updateLock(extra_lock);
        layout_sync_remind.setVisibility(View.VISIBLE);
        tv_last_time.setText(currentTime);
    }

    /**
     * Feeds the day sections to the pinned-header list. keys holds the section order because the
     * ConcurrentHashMap copy keeps none.
     */
    public class Adapter extends SectionedBaseAdapter {
        private ArrayList<String> keys;
        private ConcurrentHashMap<String, ArrayList<?>> map;

        /**
         * Copies the keys in map order, then the lists, and refreshes; a null or empty map leaves
         * zero sections, so the list's empty view shows.
         */
        public void notifyDataSetChanged(LinkedHashMap<String, ArrayList<Event>> list) {
            if (keys == null) {
                keys = new ArrayList<>();
            } else {
                keys.clear();
            }
            if (map == null) {
                map = new ConcurrentHashMap<>();
            } else {
                map.clear();
            }
            if (list != null && !list.isEmpty()) {
                Iterator<Map.Entry<String, ArrayList<Event>>> iterator = list.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ArrayList<Event>> next = iterator.next();
                    keys.add(next.getKey());
                }
                map.putAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int section, int position) {
            // Out-of-range section or position returns null, which getItemView treats as a row
            // with nothing to fill.
            if (map != null && section < map.size()) {
                ArrayList<?> value = map.get(keys.get(section));
                if (value != null && position < value.size()) {
                    return value.get(position);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int section, int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public int getSectionCount() {
            return keys != null ? keys.size() : 0;
        }

        @Override
        public int getCountForSection(int section) {
            // A section index is only looked up while the map has data; an empty map gives 0 rows
            // for any section.
            if (map == null || map.isEmpty()) {
                return 0;
            }
            ArrayList<?> arrayList = map.get(keys.get(section));
            return arrayList != null ? arrayList.size() : 0;
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            if (convertView == null || !(holder instanceof ItemViewHolder)) {
                holder = new ItemViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.item_event_new, null);
                holder.up_line = convertView.findViewById(R.id.up_line);
                holder.under_line = convertView.findViewById(R.id.under_line);
                holder.tv_event_time = (TextView) convertView.findViewById(R.id.tv_event_time);
                holder.tv_event_type = (TextView) convertView.findViewById(R.id.tv_event_type);
                holder.tv_event_name = (TextView) convertView.findViewById(R.id.tv_event_name);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            Event event = (Event) getItem(section, position);
            if (event == null) {
                return convertView;
            }
            // Rows draw a timeline: the first row of a day hides the line above, the last hides
            // the line below, and a single-row day hides both.
            if (position == 0) {
                holder.up_line.setVisibility(View.INVISIBLE);
            } else {
                holder.up_line.setVisibility(View.VISIBLE);
            }
            if (position == getCountForSection(section) - 1) {
                holder.under_line.setVisibility(View.INVISIBLE);
            } else {
                holder.under_line.setVisibility(View.VISIBLE);
            }
            String event_time = event.getEvent_time();
            if (TextUtils.isEmpty(event_time)) {
                holder.tv_event_time.setText("");
            } else {
                // Dropping the first 11 characters removes the "yyyy-MM-dd " part, leaving
                // "HH:mm:ss", since the day is already in the section header.
                holder.tv_event_time.setText(event_time.substring(11, event_time.length()));
            }
            String type = "";
            // A type not among these constants, such as the empty default, leaves the label blank.
            switch (event.getType()) {
                case EVENT_FINGER_ACTION:
                    type = getResources().getString(R.string.event_finger_action);
                    break;
                case EVENT_TOKEN_ACTION:
                    type = getResources().getString(R.string.event_token_action);
                    break;
                case EVENT_REMOTE_OPENDOOR_ACTION:
                    type = getResources().getString(R.string.event_remote_opendoor_action);
                    break;
                case EVENT_BLE_ACTION:
                    type = getResources().getString(R.string.event_ble_action);
                    break;
                case EVENT_CARD_ACTION:
                    type = getResources().getString(R.string.event_card_action);
                    break;
                case EVENT_PWD_ACTION:
                    type = getResources().getString(R.string.event_pwd_action);
                    break;
                case EVENT_KEY_ACTION:
                    type = getResources().getString(R.string.event_key_action);
                    break;
                case EVENT_LOCKED_ACTION:
                    type = getResources().getString(R.string.event_locked_action);
                    break;
                case EVENT_UNLOCK_ACTION:
                    type = getResources().getString(R.string.event_unlock_action);
                    break;
                case EVENT_UNLOCKED_ACTION:
                    type = getResources().getString(R.string.event_unlocked_action);
                    break;
                case EVENT_LOCK_LOW_EMERGY_ACTION:
                    type = getResources().getString(R.string.event_lock_low_emergy_action);
                    break;
                case EVENT_MALICIOUS_INPUT:
                    type = getResources().getString(R.string.event_malicious_input);
                    break;
            }
            holder.tv_event_type.setText(type);
            String name = event.getName();
            // Events without a name, such as those found with no matching fingerprint or password,
            // show the unknown text.
            if (TextUtils.isEmpty(name)) {
                holder.tv_event_name.setText(getResources().getString(R.string.unknow));
            } else {
                holder.tv_event_name.setText(name);
            }
            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            HeadViewHolder holder = null;
            // Builds the section header and sets it to the day string in keys; an empty key leaves
            // the header text as it was.
            if (convertView == null || !(holder instanceof HeadViewHolder)) {
                holder = new HeadViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.item_event_head, null);
                holder.tv_event_date = (TextView) convertView.findViewById(R.id.tv_event_date);
                convertView.setTag(holder);
            } else {
                holder = (HeadViewHolder) convertView.getTag();
            }
            if (keys != null) {
                String s = keys.get(section);
                if (!TextUtils.isEmpty(s)) {
                    holder.tv_event_date.setText(s);
                }
            }
            return convertView;
        }

        /**
         * Views of one event row, looked up once and kept as the view's tag.
         */
        class ItemViewHolder {
            /**
             * 上面的线
             */
            View up_line;

            /**
             * 下面的线
             */
            View under_line;
            /**
             * 哪个时间点入户的
             */
            TextView tv_event_time;

            /**
             * 什么类型
             */
            TextView tv_event_type;

            /**
             * 哪个密钥入户的
             */
            TextView tv_event_name;
        }

        /**
         * Views of one day header.
         */
        class HeadViewHolder {
            /**
             * 哪天入户的
             */
            TextView tv_event_date;
        }
    }

    /**
     * Retry for a failed first login: the yes button sends MSG_CONNECT_BLE through the handler,
     * which shows the touch prompt and scans again.
     */
    private void showFirstLoginPackageFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.fail).setMessage(R.string.touch_again);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(MyHandler.MSG_CONNECT_BLE);//使用handler发消息，别用线程
                    }
                });
        builder.show();
    }
}
