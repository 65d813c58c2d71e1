/*
 * Stand-in for Chinaums UnifyPay (stubs/): no package registry serves it. Only what the app calls.
 */
package com.chinaums.pppay.unify;

/** Told how a payment ended: "0000" is paid. */
public interface UnifyPayListener {
  void onResult(String resultCode, String resultInfo);
}
