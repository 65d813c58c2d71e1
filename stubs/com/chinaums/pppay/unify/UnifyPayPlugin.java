/*
 * Stand-in for Chinaums UnifyPay (stubs/): no package registry serves it, and it is a payment
 * service. It pays nothing: a request answers "1000" (not paid) unless a test's own call set a
 * result code.
 */
package com.chinaums.pppay.unify;

import android.content.Context;

public class UnifyPayPlugin {
  private static String sResultCodeForTest = "1000";

  private UnifyPayListener mListener;

  public static UnifyPayPlugin getInstance(Context context) {
    return new UnifyPayPlugin();
  }

  /** For a test's own call only: the result code the next requests answer ("0000" is paid). */
  public static void setResultCodeForTest(String code) {
    sResultCodeForTest = code;
  }

  public void setListener(UnifyPayListener listener) {
    mListener = listener;
  }

  /** Answers the listener with the result code and the request's channel and data. */
  public void sendPayRequest(UnifyPayRequest request) {
    mListener.onResult(sResultCodeForTest, "channel " + request.payChannel + ": " + request.payData);
  }
}
