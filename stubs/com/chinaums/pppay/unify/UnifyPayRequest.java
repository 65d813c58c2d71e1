/*
 * Stand-in for Chinaums UnifyPay (stubs/): no package registry serves it. Only what the app calls.
 */
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
  /** "01" WeChat, "04" Alipay. */
  public String payChannel;
  public String payData;
}
