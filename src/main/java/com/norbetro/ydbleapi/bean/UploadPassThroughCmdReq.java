/*
 * Body for YdSaasApi.uploadPassThroughCmdRsp, built in one constructor call from a status, the
 * lock MAC and the command id.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 上传透传命令执行结果的请求
 */
public class UploadPassThroughCmdReq {
    public int status;
    public String mac;
    public String cmd_id;

    public UploadPassThroughCmdReq(int status, String mac, String cmd_id) {
        this.status = status;
        this.mac = mac;
        this.cmd_id = cmd_id;
    }
}
