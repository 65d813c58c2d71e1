package com.norbetro.ydbleapi.stack;

/**
 * Command 136, raw data (a fingerprint template chunk) posted by the lock.
 */
public class BleCmdPostDeviceRawRet extends BleCmdEncryptRet {
}
