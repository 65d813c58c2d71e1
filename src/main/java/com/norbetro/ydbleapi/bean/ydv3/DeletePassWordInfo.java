package com.norbetro.ydbleapi.bean.ydv3;

/**
 * 服务器删除密码的请求
 */
public class DeletePassWordInfo {
}
