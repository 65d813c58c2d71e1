package com.norbetro.ydbleapi.stack;

/**
 * Command 4, the unlock result in {@link #errorCode} (0 opened).
 */
public class BleCmdUnlockRet extends BleCommand {
}
