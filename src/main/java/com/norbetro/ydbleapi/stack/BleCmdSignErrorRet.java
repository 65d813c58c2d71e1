package com.norbetro.ydbleapi.stack;

/**
 * Command 161: the lock refused a command; errorCode tells why.
 */
public class BleCmdSignErrorRet extends BleCommand {
}
