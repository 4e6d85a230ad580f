/*
 * Drives one Bluetooth LE link to a lock. It scans for advertisers with a matching name, connects
 * to the one whose MAC equals the current Lock and discovers the data service. It then turns on
 * notifications for the downlink characteristic and, once that descriptor write succeeds, sends an
 * encoded 20-byte login packet through the uplink characteristic. All GATT events arrive in the
 * single gatt_callback, which updates state and send_package_step and reports through
 * IBLECallback. send_package_step sequences everything: which login code goes out on each
 * descriptor write, where notifications are routed, and which failure callback fires on a drop.
 * setIBLECallback resets that sequence, so it belongs before startScanLock or connect.
 */
package com.cyritro.haascloudfingerprintlock.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;
import com.cyritro.haascloudfingerprintlock.utils.StringUtils;
import com.cyritro.haascloudfingerprintlock.utils.Utils;

import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BLEDevice {
    private final static String TAG = "zhf";
    private final static boolean DEBUG = true;
    public static BLEDevice instance = null;
    private BluetoothGatt mGatt;
    private int rssi;
    private Context context;
    /**
     * Holds a BluetoothProfile state constant. The int default 0 equals STATE_DISCONNECTED, so the
     * first connect call goes ahead. Only the connection callback sets it to CONNECTED, and both
     * connect methods act only while it is DISCONNECTED.
     */
    public int state;
    private IBLECallback callback;
    private String mac;
    private static final String NOTIFICATION_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * The data service holds both characteristics used here: the lock notifies on the downlink one
     * and this class writes packets to the uplink one.
     */
    private static final String DATA_SERVICE_UUID = "00001802-0000-1000-8000-00805f9b34fb";
    public static final String DOWNLINK_CHAR_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String UPLINK_CHAR_UUID = "00002a06-0000-1000-8000-00805f9b34fb";
    //蓝牙包的长度
    public static final int PACKET_LENGTH = 20;
    /**
     * Values of send_package_step. DEFAULT means no login sent yet, FIRST and SECOND mean the
     * first or second login attempt is pending, and MODIFY is set once a code change has been
     * sent.
     */
    public static final int DEFAULT_PACKAGE = 0;
    public static final int FIRST_LOGIG_PACKAGE = 1;
    public static final int SECOND_LOGIG_PACKAGE = 2;
    public static final int MODIFY_PACKAGE = 3;
    public static final int BUSINESS_PACKAGE = 4;
    /**
     * Shared between callers and the GATT callback. It is read in onDescriptorWrite,
     * onCharacteristicChanged and the disconnect branch, and changed by each of them.
     */
    private int send_package_step = 0;
    /**
     * The lock being looked for or connected. Its MAC filters scan results, and its activation
     * flag and stored token decide the login order.
     */
    private Lock current_lock;
    /**
     * Filled when services are discovered. While it is null, send() writes nothing and calls
     * disconnect instead.
     */
    private BluetoothGattService service_data;
    /**
     * Hex device code placed in the most recent login packet. It is handed to onConnected and
     * onNotify, and used as the old code when the code is changed.
     */
    private String lock_token;

    public void setIBLECallback(IBLECallback cb) {
        // Restarting the sequence here means a new callback always begins from the first login
        // attempt.
        send_package_step = DEFAULT_PACKAGE;
        callback = cb;
    }

    /**
     * Synchronized so concurrent first calls build only one instance, and it is bound to the
     * application context.
     */
    public static synchronized BLEDevice getInstance() {
        if (instance == null) {
            instance = new BLEDevice(BaseApplication.getApplication());
        }
        return instance;
    }

    private BLEDevice(Context context) {
        this.context = context;
        service_data = null;
    }

    /**
     * 获取蓝牙适配器
     */
    private BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private BluetoothDevice getBLEDevice(String mac) {
        return getAdapter().getRemoteDevice(mac);
    }

    /**
     * A null lock is ignored. Otherwise the lock is remembered even if the Bluetooth or GPSUtils
     * check then fails, in which case no scan timer is set up.
     */
    public void startScanLock(Lock lock) {
        if (null == lock) {
            return;
        } else {
            current_lock = lock;
            if (scan_callback != null) {
                if (!BLEUtils.canBLEEnable() || !GPSUtils.judgePhoneVersionToOpenGPS()) {
                    return;
                }
                // Cancelling the previous timer first keeps two scan timers from running at once.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A scan still marked active is stopped before startLeScan is called, and
                        // startLeScan's boolean result becomes the new is_scanning flag.
                        if (is_scanning) {
                            stopScanLock();
                        }
                        BaseApplication.LogI("BLEDevice 开始搜索蓝牙");
                        is_scanning = getAdapter().startLeScan(scan_callback);
                    }
                };
                //周期10s
                timer.schedule(timerTask, 0, 10 * 1000);
            }
        }
    }

    /**
     * Clears the flag, cancels the timer and its task, and stops the adapter's LE scan.
     * connect(String) calls it so scanning ends before a GATT connection is opened.
     */
    public void stopScanLock() {
        is_scanning = false;
        if (scan_callback != null) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            BaseApplication.LogI("BLEDevice 停止搜索蓝牙");
            getAdapter().stopLeScan(scan_callback);
        }
    }

    /**
     * Every scan result goes to addDevice; signal strength and advertising data are not used.
     */
    private BluetoothAdapter.LeScanCallback scan_callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDevice(device);
        }
    };

    /**
     * Only advertisers with a non-empty name containing xlock or xtesth, case-insensitively, are
     * considered. The address, after StringUtils.splitMacToString, must equal the current lock's
     * stored MAC before connect is called with the raw address.
     */
    private void addDevice(BluetoothDevice device) {
        String name = device.getName();
        if (!TextUtils.isEmpty(name)) {
            name = name.toLowerCase();
            if (name.contains("xlock") || name.contains("xtesth")) {
                String bluetooth_mac = StringUtils.splitMacToString(device.getAddress());
                BaseApplication.LogI("BLEDevice 搜索到蓝牙" + bluetooth_mac);
                if (current_lock != null && current_lock.getBluetooth_mac().equals(bluetooth_mac)) {
                    connect(device.getAddress());
                }
            }
        }
    }

    /**
     * Accepts a MAC as 12 hex digits, which go through StringUtils.joinMac, or in colon form,
     * upper-cased either way. For example "a1:b2:c3:d4:e5:f6" becomes "A1:B2:C3:D4:E5:F6", while
     * "a1b2c3d4e5f6" goes to joinMac as "A1B2C3D4E5F6".
     */
    public void connect(String mac) {
        stopScanLock();
        String bluetooth_mac = "";
        if (mac.matches("(?:[0-9A-Fa-f]{2}){6}")) {
            bluetooth_mac = StringUtils.joinMac(mac.toUpperCase());
        } else if (mac.matches("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            bluetooth_mac = mac.toUpperCase();
        }
        if (DEBUG)
            BaseApplication.LogD("connect");
        // Only while disconnected: a retained mGatt is reused through connect(). Otherwise
        // connectGatt with autoConnect false registers gatt_callback, and the result is kept in
        // mGatt.
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            if (mGatt == null) {
                if (DEBUG)
                    BaseApplication.LogD("初始化gatt" + bluetooth_mac);
                final BluetoothDevice device = getBLEDevice(bluetooth_mac);
                if (device != null) {
                    if (DEBUG)
                        BaseApplication.LogD("初始化gatt成功,并连接");
                    mGatt = device.connectGatt(context, false, gatt_callback);
                }
            } else {
                if (DEBUG)
                    BaseApplication.LogD("gatt连接");
                mGatt.connect();
            }
        }
    }

    //绑定过的连接
    public void connect(Lock lock) {
        // A null lock is ignored. Otherwise the lock becomes current_lock, which onDescriptorWrite
        // needs before any login is sent. The MAC handling and connect steps mirror
        // connect(String), except that no scan is stopped.
        if (null == lock) {
            return;
        } else {
            current_lock = lock;
            String bluetooth_mac = current_lock.getBluetooth_mac();
            String mac = "";
            if (bluetooth_mac.matches("(?:[0-9A-Fa-f]{2}){6}")) {
                mac = StringUtils.joinMac(bluetooth_mac.toUpperCase());
            } else if (bluetooth_mac.matches("(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
                mac = bluetooth_mac.toUpperCase();
            }
            if (DEBUG)
                BaseApplication.LogD("connect");
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                if (mGatt == null) {
                    if (DEBUG)
                        BaseApplication.LogD("初始化gatt");
                    final BluetoothDevice device = getBLEDevice(mac);
                    if (device != null) {
                        if (DEBUG)
                            BaseApplication.LogD("初始化gatt成功,并连接");
                        mGatt = device.connectGatt(context, false, gatt_callback);
                    }
                } else {
                    if (DEBUG)
                        BaseApplication.LogD("gatt连接");
                    mGatt.connect();
                }
            }
        }
    }

    public void disconnect() {
        // Acts only while connected with a live GATT. The resulting STATE_DISCONNECTED event then
        // closes the GATT and informs the callback.
        if (this.state == BluetoothProfile.STATE_CONNECTED) {
            if (mGatt != null) {
                mGatt.disconnect();
            }
        }
    }


    /**************************************
     * 连接回调
     ***************************************/
    private final BluetoothGattCallback gatt_callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            BaseApplication.LogI("onConnectionStateChange status = " + status);
            BaseApplication.LogI("onConnectionStateChange newState = " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS || status == 19)// status==19远程设备终止连接
            {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTING:
                        if (DEBUG)
                            BaseApplication.LogD("STATE_CONNECTING 连接中");
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        if (DEBUG)
                            BaseApplication.LogD("STATE_CONNECTED 已连接");
                        // Discovery results arrive in onServicesDiscovered, which continues the
                        // setup by enabling notifications.
                        if (mGatt != null) {
                            if (DEBUG) BaseApplication.LogD("开始扫描服务");
                            mGatt.discoverServices();
                        } else {
                            if (DEBUG) BaseApplication.LogD("扫描服务时,gatt为null");
                        }
                        state = BluetoothProfile.STATE_CONNECTED;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        if (DEBUG)
                            BaseApplication.LogD("STATE_DISCONNECTED 已断开");
                        state = BluetoothProfile.STATE_DISCONNECTED;
                        // Closing drops mGatt, so the next connect builds a fresh GATT with
                        // connectGatt instead of reusing this one.
                        close();
                        if (callback != null) {
                            // A drop during a login step reports which attempt failed and leaves
                            // the step unchanged. If the caller then reconnects without resetting
                            // it, the next descriptor write moves from FIRST to SECOND and tries
                            // the other code. Any other drop resets the step to DEFAULT.
                            if (send_package_step == FIRST_LOGIG_PACKAGE) {
                                callback.loginFirstFail();
                            } else if (send_package_step == SECOND_LOGIG_PACKAGE) {
                                callback.loginSecondFail();
                            } else {
                                callback.onDisconnected(gatt.getDevice().getAddress());
                                send_package_step = DEFAULT_PACKAGE;
                            }
                        } else {
                            BaseApplication.LogD("onConnectionStateChange callback null");
                        }
                        break;
                    }
                    case BluetoothProfile.STATE_DISCONNECTING:
                        if (DEBUG)
                            BaseApplication.LogD("STATE_DISCONNECTING 断开中");
                        break;
                }
            } else {
                // Any other status counts as a failed link. The state is marked disconnected
                // before onFail, so isDisconnected() already holds inside the callback, and the
                // GATT is then closed.
                state = BluetoothProfile.STATE_DISCONNECTED;
                if (callback != null) {
                    BaseApplication.LogE("onConnectionStateChange onFail");
                    callback.onFail(gatt.getDevice().getAddress());
                }
                close();
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            switch (status) {
                // If the lock lacks the data service, service_data becomes null and
                // enableNotification does nothing, so no descriptor write and no login follow.
                case BluetoothGatt.GATT_SUCCESS:
                    if (DEBUG)
                        BaseApplication.LogD("onServicesDiscovered: 发现服务");
                    // 查找服务
                    service_data = gatt
                            .getService(UUID.fromString(DATA_SERVICE_UUID));
                    // 开启下行特征值
                    enableNotification(service_data, UUID
                            .fromString(DOWNLINK_CHAR_UUID));
                    break;
                default:
                    if (DEBUG)
                        BaseApplication.LogE("onServicesDiscovered " + status);
                    // This status also requests a disconnect, which only takes effect while state
                    // is CONNECTED. Both branches report onFail.
                    if (129 == status) {
                        BLEDevice.this.disconnect();
                        if (callback != null) {
                            BaseApplication.LogE("onServicesDiscovered 129 onFail");
                            callback.onFail(gatt.getDevice().getAddress());
                        }
                    } else {
                        if (callback != null) {
                            BaseApplication.LogE("onServicesDiscovered onFail");
                            callback.onFail(gatt.getDevice().getAddress());
                        } else {
                            BaseApplication.LogD("onServicesDiscovered callback null");
                        }
                    }
                    break;
            }
        }

        // Reads are only logged; no method in this class issues a characteristic or descriptor
        // read.
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    BaseApplication.LogD("onCharacteristicRead:GATT_SUCCESS");
                    break;
                default:
                    BaseApplication.LogD("onCharacteristicRead " + status);
                    break;
            }
        }

        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    BaseApplication.LogD("onDescriptorRead:GATT_SUCCESS");
                    break;
                default:
                    BaseApplication.LogD("onDescriptorRead " + status);
                    break;
            }
        }

        // A successful notification-descriptor write is what starts login. An active lock
        // (DBFlag.ACTIVED) first gets its stored token and, on the next descriptor write with the
        // step at FIRST, the fixed original code; an inactive lock gets them in the reverse order.
        // For example, an active lock at DEFAULT moves to FIRST, sendLoginPackage copies the
        // lock's token into lock_token, and onConnected receives that token.
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (DEBUG) {
                        BaseApplication.LogD("onDescriptorWrite:写入描述");
                    }
                    if (null != callback && current_lock != null) {
                        BaseApplication.LogI("send_package_step = " + send_package_step);
                        if (DBFlag.ACTIVED == current_lock.getIs_active()) {
                            //有效锁
                            if (send_package_step == DEFAULT_PACKAGE) {
                                send_package_step = FIRST_LOGIG_PACKAGE;
                                BLEDevice.this.sendLoginPackage();
                            } else if (send_package_step == FIRST_LOGIG_PACKAGE) {
                                send_package_step = SECOND_LOGIG_PACKAGE;
                                BLEDevice.this.sendOriginalLoginPackage();
                            }
                        } else {
                            //无效锁
                            if (send_package_step == DEFAULT_PACKAGE) {
                                send_package_step = FIRST_LOGIG_PACKAGE;
                                BLEDevice.this.sendOriginalLoginPackage();
                            } else if (send_package_step == FIRST_LOGIG_PACKAGE) {
                                send_package_step = SECOND_LOGIG_PACKAGE;
                                BLEDevice.this.sendLoginPackage();
                            }
                        }
                        // Fires after every successful descriptor write, before the lock has
                        // answered, and even when the step was already SECOND or later and no
                        // packet was sent.
                        callback.onConnected(gatt.getDevice().getAddress(), lock_token);
                    } else {
                        if (current_lock == null) {
                            BaseApplication.LogE("onDescriptorWrite 门锁为null");
                        } else {
                            BaseApplication.LogE("onDescriptorWrite callback null");
                        }
                    }
                    break;
                default:
                    BaseApplication.LogE("onDescriptorWrite " + status);
                    // This status is handled as a lost link: the state is reset, onFail is
                    // reported and the GATT is closed so the next connect starts afresh. Other
                    // statuses only report onFail and keep the GATT.
                    if (133 == status) {
                        state = BluetoothProfile.STATE_DISCONNECTED;
                        if (callback != null) {
                            BaseApplication.LogE("onDescriptorWrite 133 onFail");
                            callback.onFail(gatt.getDevice().getAddress());
                        }
                        close();
                        break;
                    }
                    if (callback != null) {
                        BaseApplication.LogE("onDescriptorWrite onFail");
                        callback.onFail(gatt.getDevice().getAddress());
                    } else {
                        BaseApplication.LogE("onDescriptorWrite fail callback null");
                    }
                    break;
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // A successful uplink write needs no action, because the lock's answer arrives as a
            // downlink notification. Failures are handled the same way as in onDescriptorWrite.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (DEBUG) {
                        BaseApplication.LogD("onCharacteristicWrite:GATT_SUCCESS: 写入特征");
                    }
                    break;
                default:
                    BaseApplication.LogE("onCharacteristicWrite " + status);
                    if (133 == status) {
                        state = BluetoothProfile.STATE_DISCONNECTED;
                        if (callback != null) {
                            BaseApplication.LogE("onCharacteristicWrite 133 onFail");
                            callback.onFail(gatt.getDevice().getAddress());
                        }
                        close();
                        break;
                    }
                    if (callback != null) {
                        BaseApplication.LogE("onCharacteristicWrite onFail");
                        callback.onFail(gatt.getDevice().getAddress());
                    } else {
                        BaseApplication.LogE("onCharacteristicWrite callback null");
                    }
                    break;
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            final BluetoothGattCharacteristic downlink_char = characteristic;
            // Only downlink notifications are routed. After the first login, the raw reply goes to
            // onNotify with the code that was sent. After the second login, the reply is not
            // forwarded; instead a code change to the lock's stored token is sent, with the code
            // just used as the old one. In any other step, MODIFY included, data goes to onNotify
            // with an empty code.
            if (UUID.fromString(DOWNLINK_CHAR_UUID).compareTo(
                    downlink_char.getUuid()) == 0) {
                if (DEBUG)
                    BaseApplication.LogD("onCharacteristicWrite: 特征改变");
                byte[] raw = downlink_char.getValue();
                if (DEBUG)
                    BaseApplication.LogD("BATT:" + raw.toString());
                if (null != callback) {
                    if (send_package_step == FIRST_LOGIG_PACKAGE) {
                        callback.onNotify(lock_token, raw);
                    } else if (send_package_step == SECOND_LOGIG_PACKAGE) {
                        modifyDeviceCode(lock_token, current_lock.getLock_token());
                    } else {
                        callback.onNotify("", raw);
                    }
                } else {
                    BaseApplication.LogE("onCharacteristicChanged callback null");
                }
            }
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (DEBUG)
                BaseApplication.LogD("onReadRemoteRssi:" + rssi);
        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            if (DEBUG)
                BaseApplication.LogD("onReliableWriteCompleted");
        }
    };

    /******************************************
     * 其他
     ********************************************/
    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isDisconnected() {
        return state == BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Releases the GATT client and drops the reference. It runs on every disconnect or fatal
     * error, so connect() then creates a new client.
     */
    public void close() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    public String getMAC() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Both local notification registration and the descriptor write are needed, and the write's
     * completion in onDescriptorWrite starts the login. A missing service or characteristic
     * returns without writing, so login never begins.
     */
    private void enableNotification(BluetoothGattService service, UUID char_uuid) {
        if (service != null) {
            // 查找下行特征
            final BluetoothGattCharacteristic downlink_char = service
                    .getCharacteristic(char_uuid);
            if (downlink_char != null) {
                // 开启蓝牙设备的通知
                mGatt.setCharacteristicNotification(downlink_char, true);
                // 通过写入该特征的 Client Characteristic Configuration
                // Descriptor (CCCD) 开启通知
                final BluetoothGattDescriptor descriptor = downlink_char
                        .getDescriptor(UUID.fromString(NOTIFICATION_DESCRIPTOR_UUID));
                descriptor
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**********************************
     * 扫描蓝牙
     ***********************************/
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Set from startLeScan's result and cleared by stopScanLock, so the timer task knows whether a
     * scan must be stopped first.
     */
    private boolean is_scanning = false;

    /**
     * Writes one packet to the uplink characteristic. It needs discovered services, the
     * characteristic present and exactly PACKET_LENGTH bytes. A packet of any other length is
     * dropped without notice, while a missing service, characteristic or GATT leads to disconnect.
     * The write's result arrives in onCharacteristicWrite.
     */
    public void send(byte[] data) {
        if (this.service_data != null) {
            final BluetoothGattCharacteristic uplink_char = this.service_data
                    .getCharacteristic(UUID.fromString(UPLINK_CHAR_UUID));
            if (uplink_char != null && data.length == PACKET_LENGTH) {
                uplink_char.setValue(data);
                if (mGatt != null) {
                    mGatt.writeCharacteristic(uplink_char);
                } else {
                    BaseApplication.LogD("mGatt 空");
                    BLEDevice.this.disconnect();
                }
            } else {
                if (uplink_char == null) {
                    BaseApplication.LogD("characteristic 空");
                    BLEDevice.this.disconnect();
                }
            }
        } else {
            BLEDevice.this.disconnect();
        }
    }

    public void setSend_package_step(int step) {
        // Lets callers move the sequence directly, for example back to DEFAULT_PACKAGE before a
        // reconnect so the login order starts over.
        send_package_step = step;
    }

    public void setCurrent_lock(Lock lock) {
        current_lock = lock;
    }

    public Lock getCurrent_lock() {
        return current_lock;
    }

    /**
     * Builds a login packet from the current lock's token. The header holds the device code and
     * command 0x00. The business area holds the code again, the Unix time in seconds as four bytes
     * (most significant first) and the whole-hour UTC offset. Without a current lock nothing is
     * sent.
     */
    private void sendLoginPackage() {
        if (null == current_lock) {
            BaseApplication.LogE("登录包门锁为null");
            return;
        }
        // Seconds since the epoch; a value of 0x5F000001 would fill entries 2 to 5 with 0x5F,
        // 0x00, 0x00 and 0x01.
        long all_time = System.currentTimeMillis() / 1000;//秒
        // 设备码(2byte)+时间戳(4byte)+时区(1byte)
        int time_zone = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
        lock_token = current_lock.getLock_token();
        BaseApplication.LogI("设备码:" + lock_token);
        Command c = new Command();
        c.setDeviceCode(lock_token);

        c.setCMD(0x00);
        int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];

        // The token splits into its first two hex digits and the rest, so "A1B2" gives 0xA1 and
        // 0xB2. A token that is not hex makes parseInt throw NumberFormatException.
        businessdata[0] = Integer.parseInt(lock_token.substring(0, 2), 16);//设备码-0
        businessdata[1] = Integer.parseInt(lock_token.substring(2, lock_token.length()), 16);
        businessdata[2] = (int) (all_time & 0xFF000000) >> 24;//时间戳-2
        businessdata[3] = (int) (all_time & 0x00FF0000) >> 16;
        businessdata[4] = (int) (all_time & 0x0000FF00) >> 8;
        businessdata[5] = (int) (all_time & 0x000000FF);//秒-5
        // The offset is whole hours from getRawOffset, so daylight saving is ignored and +5:30
        // truncates to 5. UTC+8 stores 8. For -5, -5 & 0xff is 0xFB, 0xff - 0xFB + 1 gives 5, and
        // 0xF0 | 5 stores 0xF5, so negative offsets carry a high nibble of F.
        if (time_zone >= 0) {
            businessdata[6] = (time_zone & 0xff);
        } else {
            time_zone = 0xff - (time_zone & 0xff) + 1;
            businessdata[6] = 0xf0 | time_zone;
        }
        c.setBusinessData(businessdata);
        // The CRC-8 covers entries 0 to 18 and fills entry 19, so it must be computed after every
        // other field is set.
        c.setCRCByte(Utils.crc8(c.getIdata(), PACKET_LENGTH - 1));

        // Utils.encode gets the packet together with its low device-code byte, and Utils.getBytes
        // turns the result into bytes. send only writes them if they are PACKET_LENGTH long.
        int i[] = Utils.encode(c.getIdata(), c.getLastDeviceCode());
        byte b[] = Utils.getBytes(i);
        BaseApplication.LogD("BLEDevice发送登录包");
        send(b);
    }

    /**
     * Same layout and time fields as sendLoginPackage, but the header and business data carry the
     * fixed code below instead of the lock's token, so current_lock is not read.
     */
    private void sendOriginalLoginPackage() {
        long all_time = System.currentTimeMillis() / 1000;//秒
        // 设备码(2byte)+时间戳(4byte)+时区(1byte)
        int time_zone = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
        // Kept in lock_token as well, so onConnected, onNotify and a following code change all see
        // this fixed code.
        lock_token = "1662";
        BaseApplication.LogI("原始登录包的设备码:" + lock_token);
        Command c = new Command();
        c.setDeviceCode(lock_token);

        c.setCMD(0x00);
        int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];

        businessdata[0] = Integer.parseInt(lock_token.substring(0, 2), 16);//设备码-0
        businessdata[1] = Integer.parseInt(lock_token.substring(2, lock_token.length()), 16);
        businessdata[2] = (int) (all_time & 0xFF000000) >> 24;//时间戳-2
        businessdata[3] = (int) (all_time & 0x00FF0000) >> 16;
        businessdata[4] = (int) (all_time & 0x0000FF00) >> 8;
        businessdata[5] = (int) (all_time & 0x000000FF);//秒-5
        if (time_zone >= 0) {
            businessdata[6] = (time_zone & 0xff);
        } else {
            time_zone = 0xff - (time_zone & 0xff) + 1;
            businessdata[6] = 0xf0 | time_zone;
        }
        c.setBusinessData(businessdata);
        c.setCRCByte(Utils.crc8(c.getIdata(), PACKET_LENGTH - 1));

        int i[] = Utils.encode(c.getIdata(), c.getLastDeviceCode());
        byte b[] = Utils.getBytes(i);
        BaseApplication.LogD("BLEDevice发送原始登录包");
        send(b);
    }

    /**
     * Sends command 0x01, addressed with the old code in the header; the new code, split the same
     * way, fills the first two business entries and the rest stays zero. Either code being empty
     * returns without sending and leaves the step alone. Otherwise the step becomes MODIFY before
     * sending, so later notifications go to onNotify with an empty code.
     */
    public void modifyDeviceCode(String old_lock_token, String new_lock_code) {
        if (TextUtils.isEmpty(old_lock_token) || TextUtils.isEmpty(new_lock_code)) {
            return;
        }
        String devicecode = old_lock_token;
        BaseApplication.LogI("旧的设备码:" + devicecode);
        BaseApplication.LogI("新的设备码:" + new_lock_code);
        Command c = new Command();
        c.setDeviceCode(devicecode);
        c.setCMD(0x01);
        int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];

        businessdata[0] = Integer.parseInt(new_lock_code.substring(0, 2), 16);//新的管理码-0
        // The new code's tail is cut at the old code's length, so both codes are expected to be
        // the same length. For example, old "A1B2" and new "C3D4" give entries 0xC3 and 0xD4.
        businessdata[1] = Integer.parseInt(new_lock_code.substring(2, devicecode.length()), 16);
        c.setBusinessData(businessdata);
        c.setCRCByte(Utils.crc8(c.getIdata(), PACKET_LENGTH - 1));
        BaseApplication.LogI("末尾管理码: " + c.getLastDeviceCode());
        int i[] = Utils.encode(c.getIdata(), c.getLastDeviceCode());
        byte b[] = Utils.getBytes(i);
        send_package_step = MODIFY_PACKAGE;
        BaseApplication.LogD("BLEDevice修改设备码包");
        send(b);
    }
}
