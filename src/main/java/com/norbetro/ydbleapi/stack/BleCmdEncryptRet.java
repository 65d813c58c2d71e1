package com.norbetro.ydbleapi.stack;

/**
 * A reply carrying encrypted fields (commands 139 and 145): decrypt {@link #encryptData} with
 * {@link StackL2}; the old protocol's key takes {@link #timeStamp}.
 */
public class BleCmdEncryptRet extends BleCommand {
    public byte[] encryptData;
    public long timeStamp;

    @Override
    void read() {
        super.read();
        encryptData = bytes(BleStack.F_DATA);
        timeStamp = number(BleStack.F_TIME) & 0xffffffffL;
    }
}
