package com.norbetro.ydbleapi.stack;

/**
 * Command 129 with lockInfoType 1: the lock stored the uuid sent to it when errorCode is 0.
 */
public class BleCmdSendUuidRet extends BleCommand {
}
