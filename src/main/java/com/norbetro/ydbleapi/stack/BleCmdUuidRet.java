package com.norbetro.ydbleapi.stack;

/**
 * Command 5, the uuid the lock holds.
 */
public class BleCmdUuidRet extends BleCommand {
    public String uuid;

    @Override
    void read() {
        super.read();
        uuid = text(BleStack.F_UUID);
    }
}
