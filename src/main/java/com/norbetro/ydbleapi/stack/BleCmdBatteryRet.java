package com.norbetro.ydbleapi.stack;

import java.util.HashMap;

/**
 * The battery level in decrypted data posted by the lock (tag 16).
 */
public class BleCmdBatteryRet extends BleMessage {
    public int battery;

    public BleCmdBatteryRet(int seqId, HashMap<Integer, Object> data) {
        this.seqId = seqId;
        battery = BytesUtilsBE.byteInt((byte[]) data.get(StackL2.K_BATTERY));
    }
}
