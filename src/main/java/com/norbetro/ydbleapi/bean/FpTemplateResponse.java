/*
 * Holds the fp_id string returned for a template upload.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 上传指纹模板的返回
 */
public class FpTemplateResponse {
    public String fp_id;

    public String getFp_id() {
        return fp_id;
    }
}
