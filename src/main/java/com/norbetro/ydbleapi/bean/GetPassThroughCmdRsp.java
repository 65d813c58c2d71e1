/*
 * A read-only command record; op_args holds only foreign_key and may be null.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 服务器下发的透传命令：raw为Base64的锁命令
 */
public class GetPassThroughCmdRsp {
    public int id;
    public String raw;
    public String op;
    public OpArgs op_args;

    public int getId() {
        return id;
    }

    public String getRaw() {
        return raw;
    }

    public String getOp() {
        return op;
    }

    public OpArgs getOp_args() {
        return op_args;
    }

    /**
     * Declared static, so it can be created without an enclosing response instance.
     */
    public static class OpArgs {
        public String foreign_key;
    }
}
