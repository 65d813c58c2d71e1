/*
 * A request body carrying only the mac given at construction.
 */
package com.norbetro.ydbleapi.bean;

/**
 * 获取透传命令的请求
 */
public class GetPassThroughCmdReq {
    public String mac;

    public GetPassThroughCmdReq(String mac) {
        this.mac = mac;
    }
}
