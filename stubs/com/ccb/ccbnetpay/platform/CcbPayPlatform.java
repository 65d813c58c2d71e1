/*
 * Stand-in for the CCB pay SDK (stubs/): no package registry serves it, and it is a payment
 * service. It pays nothing: pay() answers failed unless a test's own call set a paid outcome.
 */
package com.ccb.ccbnetpay.platform;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class CcbPayPlatform {
  private static boolean sPaidForTest;

  private final CcbPayResultListener mListener;
  private final String mParams;
  private final Platform.PayStyle mPayStyle;

  private CcbPayPlatform(Builder builder) {
    mListener = builder.mListener;
    mParams = builder.mParams;
    mPayStyle = builder.mPayStyle;
  }

  /** For a test's own call only: makes the next payments answer paid (true) or unpaid. */
  public static void setPaidForTest(boolean paid) {
    sPaidForTest = paid;
  }

  /** Answers the listener: the order's fields (key=value&...) with SUCCESS=Y, or a failure. */
  public void pay() {
    if (!sPaidForTest) {
      mListener.onFailed("not paid (" + mPayStyle + "): " + mParams);
      return;
    }
    Map<String, String> result = new LinkedHashMap<>();
    for (String pair : mParams.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        result.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    result.put("SUCCESS", "Y");
    mListener.onSuccess(result);
  }

  public static class Builder {
    private CcbPayResultListener mListener;
    private String mParams;
    private Platform.PayStyle mPayStyle;

    public Builder setActivity(Activity activity) {
      return this;
    }

    public Builder setListener(CcbPayResultListener listener) {
      mListener = listener;
      return this;
    }

    public Builder setParams(String params) {
      mParams = params;
      return this;
    }

    public Builder setPayStyle(Platform.PayStyle payStyle) {
      mPayStyle = payStyle;
      return this;
    }

    public CcbPayPlatform build() {
      return new CcbPayPlatform(this);
    }
  }
}
