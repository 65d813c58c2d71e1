/*
 * Stand-in for the CCB pay SDK (stubs/): no package registry serves it. Only what the app calls.
 */
package com.ccb.ccbnetpay.message;

import java.util.Map;

/** Told how a CCB payment ended. */
public interface CcbPayResultListener {
  void onSuccess(Map<String, String> result);

  void onFailed(String message);
}
