package com.norbetro.ydbleapi.bean.ydv3;

/**
 * 锁配置
 */
public class LockConfigInfo {
}
