/*
 * Stand-in for the CCB pay SDK (stubs/): no package registry serves it. Only what the app calls.
 */
package com.ccb.ccbnetpay.platform;

public class Platform {
  /** How the order is paid: the CCB app if installed, else its web page. */
  public enum PayStyle {
    APP_OR_H5_PAY
  }
}
