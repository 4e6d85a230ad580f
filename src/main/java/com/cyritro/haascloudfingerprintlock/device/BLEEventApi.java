/*
 * Turns lock operations into fixed-length BLE packets and sends them, and turns received packets
 * back into DecodeCommand objects. Every sender follows one path: check its inputs, fill a Command
 * with a device code, a command code and a business-data array, store a CRC8 over every slot but
 * the last, encode with the command's last device code, convert to bytes and call BLEDevice.send.
 * All senders except the two login ones first set the device's send step to BUSINESS_PACKAGE. When
 * the device is null or not connected, nothing is sent and no error is raised. parseBLENoti runs
 * the path in reverse: decode, verify the CRC, wrap.
 */
package com.cyritro.haascloudfingerprintlock.device;

import android.text.TextUtils;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;
import com.cyritro.haascloudfingerprintlock.utils.Utils;

import java.util.TimeZone;

/**
 * BLE事件传递包工厂
 */

public class BLEEventApi {

    /**
     * Command codes passed to Command.setCMD, one per sender. SET_FUNCTION_CMD and FINGERPRINT
     * each carry several operations, told apart by a sub-command in business byte 0. For example,
     * clearPasswords sends 0x02 under SET_FUNCTION_CMD and deleteAllFingerprint sends 0x03 under
     * FINGERPRINT.
     */
    public static final int LOGIN_CMD = 0;
    public static final int MODIFY_CODE_CMD = 1;
    public static final int MODIFY_PWD_CMD = 2;
    public static final int OPEN_DOOR_CMD = 3;
    public static final int DELETE_PWD_CMD = 4;
    public static final int MCU_INFO_CMD = 5;
    public static final int ZB_INFO_CMD = 6;
    public static final int BT_INFO_CMD = 7;
    public static final int TP_INFO_CMD = 8;
    public static final int LOCK_STATUE_CMD = 9;
    public static final int EVENT_CMD = 10;
    public static final int SET_FUNCTION_CMD = 11;
    public static final int ABOUT_NFC = 12;
    public static final int FINGERPRINT = 13;
    public static final int GET_ALL_PWD = 14;
    public static final int ADD_NOT_NORMAL_PWD_CMD = 15;

    /**
     * Length that parseBLENoti requires of a device code, throwing otherwise. The senders never
     * check it, although they split the code into its first two hex digits and the rest.
     */
    public static final int DEVICECODE_LENGTH = 4;

    /**
     * 发送登录包
     */
    public static void loginPackage(BLEDevice device, Lock lock) {
        // A null lock is logged and dropped. A null or disconnected device is dropped without a
        // log.
        if (lock == null) {
            BaseApplication.LogE("登录包门锁为null");
            return;
        }
        if (device != null && device.isConnected()) {
            long timestamp = System.currentTimeMillis() / 1000;
            // Hours east of UTC for the default zone from getRawOffset, so daylight saving is not
            // included. Integer division truncates, so +5:30 becomes 5 and -3:30 becomes -3.
            int time_zone = (TimeZone.getDefault().getRawOffset()) / 3600000;

            // The lock token serves as the packet's device code and, parsed as hex, as payload
            // bytes 0 and 1. It needs at least two hex characters or substring/parseInt throws.
            String devicecode = lock.getLock_token();
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(LOGIN_CMD);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            // Worked example: token "1A2B" gives businessdata[0] = 0x1A = 26 and businessdata[1] =
            // 0x2B = 43.
            businessdata[0] = Integer.parseInt(devicecode.substring(0, 2), 16);
            businessdata[1] = Integer.parseInt(devicecode.substring(2, devicecode.length()), 16);
            // Bytes 2 to 5 hold the seconds value with the most significant byte first, so
            // 0x12345678 becomes 0x12, 0x34, 0x56, 0x78.
            businessdata[2] = (int) (timestamp & 0xFF000000) >> 24;
            businessdata[3] = (int) (timestamp & 0x00FF0000) >> 16;
            businessdata[4] = (int) (timestamp & 0x0000FF00) >> 8;
            businessdata[5] = (int) (timestamp & 0x000000FF);

            //8位补码
            if (time_zone >= 0) {
                businessdata[6] = time_zone & 0xFF;
            } else {
                businessdata[6] = (255 - (time_zone & 0xFF)) + 1;
                businessdata[6] |= 0xF0;
            }
            command.setBusinessData(businessdata);
            // The CRC covers every slot up to PACKET_LENGTH - 1, so it must be computed after
            // setBusinessData. Any slot changed after this call leaves the stored CRC stale.
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            // Encoding is keyed by command.getLastDeviceCode(). parseBLENoti decodes replies with
            // the hex value of the code's last two characters.
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            BaseApplication.LogD("发送登录包");
            // Unlike the business senders, the login packets leave the device's send step
            // unchanged.
            device.send(bdata);
        }
    }

    /**
     * 发送原始登录包
     */
    public static void originalLoginPackage(BLEDevice device) {
        // Only a null device is rejected here. No Lock is needed because the device code is fixed.
        if (device == null) {
            BaseApplication.LogE("原始登录包门锁为null");
            return;
        }
        if (device != null && device.isConnected()) {
            long timestamp = System.currentTimeMillis() / 1000;
            int time_zone = (TimeZone.getDefault().getRawOffset()) / 3600000;

            // A fixed code replaces the lock token as the address, the encode key and payload
            // bytes 0 and 1. Apart from that and its log lines, the packet is built exactly as in
            // loginPackage.
            String devicecode = "1662";
            BaseApplication.LogI("原始登录包的设备码:" + devicecode);
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(LOGIN_CMD);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            businessdata[0] = Integer.parseInt(devicecode.substring(0, 2), 16);
            businessdata[1] = Integer.parseInt(devicecode.substring(2, devicecode.length()), 16);
            businessdata[2] = (int) (timestamp & 0xFF000000) >> 24;
            businessdata[3] = (int) (timestamp & 0x00FF0000) >> 16;
            businessdata[4] = (int) (timestamp & 0x0000FF00) >> 8;
            businessdata[5] = (int) (timestamp & 0x000000FF);

            //8位补码
            if (time_zone >= 0) {
                businessdata[6] = time_zone & 0xFF;
            } else {
                businessdata[6] = (255 - (time_zone & 0xFF)) + 1;
                businessdata[6] |= 0xF0;
            }
            command.setBusinessData(businessdata);
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            BaseApplication.LogD("发送原始登录包");
            device.send(bdata);
        }
    }

    /**
     * 修改原始设备码
     *
     * @param device
     * @param lock
     */
    public static void modifyOriginalDeviceCode(BLEDevice device, Lock lock) {
        // The packet is addressed and encoded with the same fixed code as originalLoginPackage.
        // The payload carries the lock's own token under MODIFY_CODE_CMD.
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode("1662");
                command.setCMD(MODIFY_CODE_CMD);
                int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
                // Same two-byte split as the login payload: token "1A2B" gives 26 and 43. The
                // substring ends at the token's own length.
                businessdata[0] = Integer.parseInt(lock.getLock_token().substring(0, 2), 16);
                businessdata[1] = Integer.parseInt(lock.getLock_token().substring(2, devicecode.length()), 16);
                command.setBusinessData(businessdata);
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                // The step is set before sending, as in every non-login sender.
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("修改设备码包");
                device.send(bdata);
            }
        }
    }

    /**
     * 修改设备码
     */
    public static void modifyDeviceCode(BLEDevice device, Lock lock, String newcode) {
        // The packet is addressed and encoded with the current token, and newcode goes into the
        // payload.
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode(devicecode);
                command.setCMD(MODIFY_CODE_CMD);
                int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
                // The slice of newcode ends at the current token's length, so newcode must be at
                // least that long. With a 4-character token, "3C4D" gives 0x3C = 60 and 0x4D = 77,
                // and any characters past that length are ignored.
                businessdata[0] = Integer.parseInt(newcode.substring(0, 2), 16);
                businessdata[1] = Integer.parseInt(newcode.substring(2, devicecode.length()), 16);
                command.setBusinessData(businessdata);
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("修改设备码包");
                device.send(bdata);
            }
        }
    }

    /**
     * 修改设备码
     */
    public static void modifyDeviceCode(BLEDevice device, String old_lock_token, String new_lock_code) {
        // Builds the same packet as the Lock overload but takes both codes as strings.
        // TextUtils.isEmpty is true for null as well as "", so either missing value sends nothing.
        if (TextUtils.isEmpty(old_lock_token) || TextUtils.isEmpty(new_lock_code)) {
            return;
        }
        String devicecode = old_lock_token;
        if (device != null && device.isConnected()) {
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(MODIFY_CODE_CMD);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            businessdata[0] = Integer.parseInt(new_lock_code.substring(0, 2), 16);
            // As in the overload above, the end index comes from the old token's length, so
            // new_lock_code must be at least as long.
            businessdata[1] = Integer.parseInt(new_lock_code.substring(2, devicecode.length()), 16);
            command.setBusinessData(businessdata);
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
            BaseApplication.LogD("修改设备码包");
            device.send(bdata);
        }
    }

    /**
     * 添加普通密码
     *
     * @param device
     * @param lock
     * @param password_obj
     */
    public static void addNormalPassword(BLEDevice device, Lock lock, Password password_obj) {
        // A null password or lock sends nothing. The device check comes later, after the start
        // time has already been parsed.
        if (password_obj == null || lock == null) {
            return;
        }
        String password = password_obj.getPassword();
        String time_start = password_obj.getStart_time();
        password_obj.getEnd_time();
        String devicecode = lock.getLock_token();
        // The start text in "yyyy-MM-dd HH:mm:ss" form becomes seconds since the epoch. The end
        // value for this packet is always -1.
        long start_time = TimeUtils.strToDateLong(time_start, "yyyy-MM-dd HH:mm:ss") / 1000;
        long end_time = -1;

        if (device != null && device.isConnected()) {
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(MODIFY_PWD_CMD);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            // Bytes 0 to 3 carry the start seconds and bytes 4 to 7 the end value, each most
            // significant byte first.
            businessdata[0] = (int) (start_time & 0xFF000000) >> 24;
            businessdata[1] = (int) (start_time & 0x00FF0000) >> 16;
            businessdata[2] = (int) (start_time & 0x0000FF00) >> 8;
            businessdata[3] = (int) (start_time & 0x000000FF);
            businessdata[4] = (int) (end_time & 0xFF000000) >> 24;
            businessdata[5] = (int) (end_time & 0x00FF0000) >> 16;
            businessdata[6] = (int) (end_time & 0x0000FF00) >> 8;
            businessdata[7] = (int) (end_time & 0x000000FF);
            // Password characters are stored as their char codes, so "123456" fills bytes 8 to 13
            // with 49 to 54. At least six characters are needed or charAt throws. A seventh and
            // eighth go into bytes 14 and 15 only for lengths exactly 7 or 8; any longer password
            // sends just its first six.
            businessdata[8] = password.charAt(0);
            businessdata[9] = password.charAt(1);
            businessdata[10] = password.charAt(2);
            businessdata[11] = password.charAt(3);
            businessdata[12] = password.charAt(4);
            businessdata[13] = password.charAt(5);
            if (password.length() == 7) {
                businessdata[14] = password.charAt(6);
            } else if (password.length() == 8) {
                businessdata[14] = password.charAt(6);
                businessdata[15] = password.charAt(7);
            }
            command.setBusinessData(businessdata);
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
            BaseApplication.LogD("修改密码包");
            device.send(bdata);
        }
    }

    /**
     * 开门包
     *
     * @param device
     * @param lock
     */
    public static void openDoor(BLEDevice device, Lock lock, String pwd) {
        // A null lock, a null device or no connection sends nothing.
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode(devicecode);
                command.setCMD(OPEN_DOOR_CMD);
                int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
                // A null or empty pwd leaves every business byte at 0, the default for a new int
                // array. A non-empty pwd needs at least six characters, stored as char codes in
                // bytes 0 to 5, plus bytes 6 and 7 for lengths 7 and 8.
                if (!TextUtils.isEmpty(pwd)) {
                    businessdata[0] = pwd.charAt(0);
                    businessdata[1] = pwd.charAt(1);
                    businessdata[2] = pwd.charAt(2);
                    businessdata[3] = pwd.charAt(3);
                    businessdata[4] = pwd.charAt(4);
                    businessdata[5] = pwd.charAt(5);
                    if (pwd.length() == 7) {
                        businessdata[6] = pwd.charAt(6);
                    } else if (pwd.length() == 8) {
                        businessdata[6] = pwd.charAt(6);
                        businessdata[7] = pwd.charAt(7);
                    }
                }
                command.setBusinessData(businessdata);
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("开门包");
                device.send(bdata);
            }
        }
    }

    /**
     * 删除密码包
     *
     * @param device
     * @param lock
     * @param passwordobj
     */
    public static void deletePassword(BLEDevice device, Lock lock, Password passwordobj) {
        if (passwordobj == null || lock == null) {
            return;
        }
        long serial_id = passwordobj.getAuth_id();
        String devicecode = lock.getLock_token();

        if (device != null && device.isConnected()) {
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(DELETE_PWD_CMD);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            // The auth id is split into a high byte at slot 8 and a low byte at slot 9, so 300
            // gives 1 and 44. Slots 0 to 7 stay 0.
            businessdata[8] = (int) (serial_id / 256);
            businessdata[9] = (int) (serial_id % 256);
            command.setBusinessData(businessdata);
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
            BaseApplication.LogD("删除密码包");
            device.send(bdata);
        }
    }

    /**
     * 获取所有密码包
     *
     * @param device
     * @param lock
     */
    public static void getPasswords(BLEDevice device, Lock lock) {
        // Null inputs return early. The next check repeats the null test and adds the connection
        // test.
        if (lock == null || device == null) {
            return;
        }
        String devicecode = lock.getLock_token();

        if (device != null && device.isConnected()) {
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(GET_ALL_PWD);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            // Sub-command 0x01 goes in byte 0 under GET_ALL_PWD, and every other byte is 0.
            businessdata[0] = 0x01;
            command.setBusinessData(businessdata);
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
            BaseApplication.LogD("获取所有密码包");
            device.send(bdata);
        }
    }

    /**
     * 删除所有密码包
     */
    public static void clearPasswords(BLEDevice device, Lock lock) {
        if (lock == null || device == null) {
            return;
        }
        String devicecode = lock.getLock_token();

        if (device != null && device.isConnected()) {
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(SET_FUNCTION_CMD);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            // Clearing passwords uses SET_FUNCTION_CMD with sub-command 0x02 in byte 0.
            // setFunction(device, lock, 0x02, x) builds the same packet for any x.
            businessdata[0] = 0x02;
            command.setBusinessData(businessdata);
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
            BaseApplication.LogD("清空所有密码包");
            device.send(bdata);
        }
    }

    /**
     * 获取mcu包
     *
     * @param device
     * @param lock
     */
    public static void requestMCU(BLEDevice device, Lock lock) {
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode(devicecode);
                command.setCMD(MCU_INFO_CMD);
                // No business data is set, so the payload is whatever a new Command holds. The CRC
                // is still computed before encoding.
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("MCU包");
                device.send(bdata);
            }
        }
    }

    /**
     * 获取ZB包
     *
     * @param device
     * @param lock
     */
    public static void requestZB(BLEDevice device, Lock lock) {
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode(devicecode);
                command.setCMD(ZB_INFO_CMD);
                // Same shape as requestMCU, differing only in the ZB_INFO_CMD code.
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("ZB包");
                device.send(bdata);
            }
        }
    }

    /**
     * 获取BT包
     *
     * @param device
     * @param lock
     */
    public static void requestBT(BLEDevice device, Lock lock) {
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode(devicecode);
                command.setCMD(BT_INFO_CMD);
                // Same shape as requestMCU, differing only in the BT_INFO_CMD code.
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("BT包");
                device.send(bdata);
            }
        }
    }

    /**
     * 获取TP包
     *
     * @param device
     * @param lock
     */
    public static void requestTP(BLEDevice device, Lock lock) {
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode(devicecode);
                command.setCMD(TP_INFO_CMD);
                // Same shape as requestMCU, differing only in the TP_INFO_CMD code.
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("TP包");
                device.send(bdata);
            }
        }
    }

    /**
     * 获取开门事件包
     *
     * @param device
     * @param lock
     */
    public static void requestEvent(BLEDevice device, Lock lock) {
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode(devicecode);
                command.setCMD(EVENT_CMD);
                // Same shape as requestMCU, differing only in the EVENT_CMD code.
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("开门事件包");
                device.send(bdata);
            }
        }
    }

    /**
     * 设置功能包
     *
     * @param device
     * @param lock
     */
    public static void setFunction(BLEDevice device, Lock lock, int business, int secondary_input_params) {
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();

                command.setDeviceCode(devicecode);
                command.setCMD(SET_FUNCTION_CMD);
                int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
                // business goes into byte 0. secondary_input_params is copied into byte 1 only for
                // sub-commands 0x03 and 0x04 and ignored otherwise. So (0x03, 5) gives bytes 3, 5,
                // while (0x01, 5) gives 1, 0.
                businessdata[0] = business;
                if (0x03 == business) {
                    businessdata[1] = secondary_input_params;
                } else if (0x04 == business) {
                    businessdata[1] = secondary_input_params;
                }
                command.setBusinessData(businessdata);
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("设置功能包");
                device.send(bdata);
            }
        }
    }

    /**
     * 发送获取门锁状态包
     */
    public static void requestLockStatus(BLEDevice device, Lock lock) {
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode(devicecode);
                command.setCMD(LOCK_STATUE_CMD);
                // Same shape as requestMCU, differing only in the LOCK_STATUE_CMD code.
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("门锁状态包");
                device.send(bdata);
            }
        }
    }

    /**
     * 添加或删除nfc卡
     *
     * @param device
     * @param lock
     * @param type
     */
    public static void aboutNFC(BLEDevice device, Lock lock, int type, String nfc_pwd) {
        // Arguments are checked before the device. A null lock short-circuits the test. With a
        // non-null lock, a null nfc_pwd throws, and a length outside 6 to 8 sends nothing.
        if (lock != null && nfc_pwd.length() >= 6 && nfc_pwd.length() <= 8) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();
                command.setDeviceCode(devicecode);
                command.setCMD(ABOUT_NFC);
                int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];

                // The card password's char codes fill bytes 0 to length-1, so a six-character
                // value leaves bytes 6 and 7 at 0. Byte 8 is always 0 and byte 9 carries type.
                for (int i = 0; i < nfc_pwd.length(); ++i) {
                    businessdata[i] = nfc_pwd.charAt(i);
                }
                businessdata[8] = 0;//业务子命令
                businessdata[9] = type;
                command.setBusinessData(businessdata);
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("NFC包");
                device.send(bdata);
            }
        }
    }

    /**
     * 指纹设置
     *
     * @param type 业务子命令
     * @param id   需要删除的指纹ID 可为0
     */
    public static void setFingerprint(BLEDevice device, Lock lock, int type, int id) {
        if (lock != null) {
            String devicecode = lock.getLock_token();
            if (device != null && device.isConnected()) {
                Command command = new Command();

                command.setDeviceCode(devicecode);
                command.setCMD(FINGERPRINT);
                int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];

                // type goes into byte 0 as the sub-command for FINGERPRINT.
                businessdata[0] = type;

                // The id is written only for sub-command 0x02 with a non-zero id, high byte then
                // low, so 513 gives 2 and 1. An id of 0 or any other type leaves bytes 1 and 2 at
                // 0.
                if (0x02 == type) {//删除
                    if (0 != id) {
                        businessdata[1] = id / 256;
                        businessdata[2] = id % 256;
                    }
                }

                command.setBusinessData(businessdata);
                command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                byte[] bdata = Utils.getBytes(send_data);
                device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                BaseApplication.LogD("指纹信息包");
                device.send(bdata);
            }
        }
    }

    /**
     * 删除指定指纹
     *
     * @param device
     * @param lock
     * @param fingerprint
     */
    public static void deleteFingerprint(BLEDevice device, Lock lock, Fingerprint fingerprint) {
        if (fingerprint == null || lock == null) {
            return;
        }
        // Builds the same layout as setFingerprint with type 0x02, but the id comes from the
        // Fingerprint as a long and is written even when 0. For example, 300 gives bytes 1 and 44.
        long serial_id = fingerprint.getFinger_id();
        String devicecode = lock.getLock_token();

        if (device != null && device.isConnected()) {
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(FINGERPRINT);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            businessdata[0] = 0x02;//业务子命令
            businessdata[1] = (int) (serial_id / 256);
            businessdata[2] = (int) (serial_id % 256);
            command.setBusinessData(businessdata);
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
            BaseApplication.LogD("删除指纹包");
            device.send(bdata);
        }
    }

    /**
     * 清空所有指纹
     *
     * @param device
     * @param lock
     */
    public static void deleteAllFingerprint(BLEDevice device, Lock lock) {
        if (lock == null) {
            return;
        }
        String devicecode = lock.getLock_token();

        if (device != null && device.isConnected()) {
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(FINGERPRINT);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            // Sub-command 0x03 is sent with every other byte at 0.
            businessdata[0] = 0x03;//业务子命令
            command.setBusinessData(businessdata);
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
            BaseApplication.LogD("清空指纹包");
            device.send(bdata);
        }
    }

    /**
     * 获取所有指纹
     *
     * @param device
     * @param lock
     */
    public static void getAllFingerprint(BLEDevice device, Lock lock) {
        if (lock == null) {
            return;
        }
        String devicecode = lock.getLock_token();

        if (device != null && device.isConnected()) {
            Command command = new Command();
            command.setDeviceCode(devicecode);
            command.setCMD(FINGERPRINT);
            int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
            // Sub-command 0x05 is sent with every other byte at 0.
            businessdata[0] = 0x05;//业务子命令

            command.setBusinessData(businessdata);
            command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
            int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
            byte[] bdata = Utils.getBytes(send_data);
            device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
            BaseApplication.LogD("同步所有指纹包");
            device.send(bdata);
        }
    }

    /**
     * 密码类型交互
     *
     * @param device
     * @param lock
     * @param password_obj
     */
    public static void addCyclePWD(BLEDevice device, Lock lock, Password password_obj) {
        if (password_obj == null || lock == null) {
            return;
        }
        password_obj.getPassword();
        password_obj.getStart_time();
        password_obj.getEnd_time();
    }

    /**
     * 密码类型交互
     *
     * @param device
     * @param lock
     * @param password_obj
     */
    public static void addOtherTypePWD(BLEDevice device, Lock lock, Password password_obj) {
        // Only the "周期密码" and "超级密码" types produce a packet, and any other type does nothing. A
        // null type throws from the string switch.
        if (password_obj == null || lock == null) {
            return;
        }
        String password = password_obj.getPassword();
        String time_start = password_obj.getStart_time();
        String time_end = password_obj.getEnd_time();
        String devicecode = lock.getLock_token();
        String type = password_obj.getType();

        switch (type) {
            case "周期密码":
                // Both times are split on ':' and the first two parts read as numbers, so "08:30"
                // gives 8 and 30. Each must contain a ':' with numeric parts or indexing/valueOf
                // throws. This happens even when the device is disconnected.
                String[] start_time = time_start.split(":");
                String[] end_time = time_end.split(":");
                if (device != null && device.isConnected()) {
                    Command command = new Command();
                    command.setDeviceCode(devicecode);
                    command.setCMD(ADD_NOT_NORMAL_PWD_CMD);
                    int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
                    // Layout: byte 0 is 0x02 and byte 1 the cycle value. Bytes 2 to 5 hold start
                    // hour, start minute, end hour and end minute, and bytes 6 and 7 stay 0.
                    // Password char codes start at byte 8, with the same 6-to-8 character rule as
                    // addNormalPassword.
                    businessdata[0] = 0x02;
                    businessdata[1] = password_obj.getCycle();
                    businessdata[2] = Integer.valueOf(start_time[0]);
                    businessdata[3] = Integer.valueOf(start_time[1]);
                    businessdata[4] = Integer.valueOf(end_time[0]);
                    businessdata[5] = Integer.valueOf(end_time[1]);
                    businessdata[8] = password.charAt(0);
                    businessdata[9] = password.charAt(1);
                    businessdata[10] = password.charAt(2);
                    businessdata[11] = password.charAt(3);
                    businessdata[12] = password.charAt(4);
                    businessdata[13] = password.charAt(5);
                    if (password.length() == 7) {
                        businessdata[14] = password.charAt(6);
                    } else if (password.length() == 8) {
                        businessdata[14] = password.charAt(6);
                        businessdata[15] = password.charAt(7);
                    }
                    command.setBusinessData(businessdata);
                    command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                    int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                    byte[] bdata = Utils.getBytes(send_data);
                    device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                    BaseApplication.LogD("创建周期密码包");
                    device.send(bdata);
                }
                break;
            case "超级密码":
                // Here the start uses the full date-time format, as in addNormalPassword, and the
                // end value is always -1.
                long start = TimeUtils.strToDateLong(time_start, "yyyy-MM-dd HH:mm:ss") / 1000;
                long end = -1;
                if (device != null && device.isConnected()) {
                    Command command = new Command();
                    command.setDeviceCode(devicecode);
                    command.setCMD(ADD_NOT_NORMAL_PWD_CMD);
                    int[] businessdata = new int[Command.BUSINESSDATA_LENGTH];
                    // Everything shifts by one slot compared with addNormalPassword because byte 0
                    // holds 0xFF. Start seconds sit in bytes 1 to 4 and the end value in 5 to 8.
                    // Exactly six password char codes go in 9 to 14: later characters are not
                    // sent, and fewer than six throw.
                    businessdata[0] = 0x00FF;
                    businessdata[1] = (int) (start & 0xFF000000) >> 24;
                    businessdata[2] = (int) (start & 0x00FF0000) >> 16;
                    businessdata[3] = (int) (start & 0x0000FF00) >> 8;
                    businessdata[4] = (int) (start & 0x000000FF);
                    businessdata[5] = (int) (end & 0xFF000000) >> 24;
                    businessdata[6] = (int) (end & 0x00FF0000) >> 16;
                    businessdata[7] = (int) (end & 0x0000FF00) >> 8;
                    businessdata[8] = (int) (end & 0x000000FF);
                    businessdata[9] = password.charAt(0);
                    businessdata[10] = password.charAt(1);
                    businessdata[11] = password.charAt(2);
                    businessdata[12] = password.charAt(3);
                    businessdata[13] = password.charAt(4);
                    businessdata[14] = password.charAt(5);
                    command.setBusinessData(businessdata);
                    command.setCRCByte(Utils.crc8(command.getIdata(), BLEDevice.PACKET_LENGTH - 1));
                    int[] send_data = Utils.encode(command.getIdata(), command.getLastDeviceCode());
                    byte[] bdata = Utils.getBytes(send_data);
                    device.setSend_package_step(BLEDevice.BUSINESS_PACKAGE);
                    BaseApplication.LogD("创建超级密码包");
                    device.send(bdata);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 解析收到的数据
     *
     * @param data       注意是未解码的数据, 高层应用层就忘了解码这回事吧
     * @param devicecode 设备码
     */
    public static DecodeCommand parseBLENoti(byte[] data, String devicecode) {
        // Only four-character codes are accepted. Anything else throws IndexOutOfBoundsException
        // before decoding, and a null code throws as well.
        if (devicecode.length() != DEVICECODE_LENGTH) {
            throw new IndexOutOfBoundsException("设备码长度不正确");
        }
        // The decode key is the value of the last two hex digits, so "1A2B" gives 0x2B = 43.
        // Non-hex characters throw NumberFormatException.
        int i = Integer.parseInt(devicecode.substring(2, devicecode.length()), 16);
        // The raw bytes become unsigned values before decoding, so callers pass the packet exactly
        // as received.
        int[] idata = Utils.getUnsignedBytes(data);
        idata = Utils.decode(idata, i);
        // The CRC runs over the full packet length, received CRC slot included. Only a zero result
        // is accepted; anything else returns null, which callers must handle.
        if (Utils.crc8(idata, BLEDevice.PACKET_LENGTH) != 0) {
            return null;
        }
        return new DecodeCommand(idata);
    }

}
