package com.norbetro.ydbleapi.stack;

/**
 * Command 134, data posted by the lock; under the new protocol it may carry a fresh challenge.
 */
public class BleCmdPostDeviceRet extends BleCmdEncryptRet {
    public byte[] challengeRandom;

    @Override
    void read() {
        super.read();
        challengeRandom = bytes(BleStack.F_CHALLENGE);
    }

    @Override
    public String toString() {
        return "BleCmdPostDeviceRet{seqId=" + seqId + ", challenge=" + BytesUtilsBE.byteArrayToStr(challengeRandom)
                + ", timeStamp=" + timeStamp + ", data=" + BytesUtilsBE.bytes2HexString(encryptData) + "}";
    }
}
