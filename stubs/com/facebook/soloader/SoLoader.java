/*
 * Stand-in for SoLoader (stubs/), part of the React Native stand-in: the served one fails in
 * init under Robolectric and only loads Android native libraries.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  private static boolean sInitialized;

  public static void init(Context context, boolean nativeExopackage) {
    sInitialized = true;
  }

  public static boolean isInitialized() {
    return sInitialized;
  }
}
