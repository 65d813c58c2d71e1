package com.norbetro.ydbleapi.stack;

/**
 * One frame of the lock protocol: msgType 1 is an ack of the frame with the same seqId, msgType 2
 * a command ({@link BleCommand}).
 */
public class BleMessage {
    public static final int TYPE_ACK = 1;
    public static final int TYPE_COMMAND = 2;

    public int msgType;
    public int seqId;
    /** For an ack: whether the acked frame was accepted. */
    public boolean ok;
}
