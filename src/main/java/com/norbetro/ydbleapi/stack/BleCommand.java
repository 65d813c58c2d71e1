package com.norbetro.ydbleapi.stack;

import java.util.HashMap;

/**
 * A command frame: its command id and its fields (tag to bytes, see the F_ tags in
 * {@link BleStack}). Replies of the lock are parsed into the BleCmd...Ret subclasses.
 */
public class BleCommand extends BleMessage {
    public int cmdid;
    /** The whole frame as received. */
    public byte[] originData;
    public HashMap<Integer, Object> fields = new HashMap<>();
    /** Command 129: 1 answers a sent uuid, 2 carries the lock's configuration. */
    public int lockInfoType;
    public int errorCode;

    byte[] bytes(int tag) {
        return (byte[]) fields.get(tag);
    }

    String text(int tag) {
        return BytesUtilsBE.byteArrayToStr(bytes(tag));
    }

    int number(int tag) {
        return fields.containsKey(tag) ? BytesUtilsBE.byteInt(bytes(tag)) : 0;
    }

    /** Reads the subclass's fields from {@link #fields}. */
    void read() {
        lockInfoType = number(BleStack.F_INFO_TYPE);
        errorCode = number(BleStack.F_ERROR);
    }
}
