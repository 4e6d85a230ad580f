/*
 * Assembles the 20-entry int packet that BLEDevice sends: entries 0 and 1 hold the hex device
 * code, entry 2 the command, entries 3 to 18 the business data, and entry 19 the CRC. Callers fill
 * every field first and set the CRC last, because it covers entries 0 to 18.
 */
package com.cyritro.haascloudfingerprintlock.device;

public class Command {

    private int[] idata = new int[PACKET_LENGTH];
    private static final int PACKET_LENGTH = 20;
    public static final int BUSINESSDATA_LENGTH = PACKET_LENGTH - 4;

    public void setDeviceCode(String devicecode) {
        this.idata[0] = Integer.parseInt(devicecode.substring(0, 2), 16);
        this.idata[1] = Integer.parseInt(devicecode.substring(2, devicecode.length()), 16);
    }

    public int getLastDeviceCode() {
        return idata[1];
    }

    public void setCMD(int CMD) {
        this.idata[2] = CMD;
    }

    public void setBusinessData(final int[] businessdata) {
        if (businessdata != null && businessdata.length > 0) {
            for (int i = 0; i < businessdata.length; i++) {
                this.idata[i + 3] = businessdata[i];
            }
        }
    }

    public void setCRCByte(int crcbyte) {
        this.idata[PACKET_LENGTH - 1] = crcbyte;
    }

    public int[] getIdata() {
        return this.idata;
    }

}
