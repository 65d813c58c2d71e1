package com.norbetro.ydbleapi.bean;

/**
 * 用户信息
 */
public class UserInfo {
}
