/*
 * Reply payload of YdSaasApi.uploadPassThroughCmdRsp; result stays null when the server omits it,
 * since Gson leaves absent fields unset.
 */
package com.norbetro.ydbleapi.bean;

import java.util.List;

/**
 * 上传透传结果的返回
 */
public class UploadPassThroughCmdResultRsp {
    public List<UploadPassThroughCmdResult> result;

    public List<UploadPassThroughCmdResult> getResult() {
        return result;
    }

    public void setResult(List<UploadPassThroughCmdResult> result) {
        this.result = result;
    }
}
