/*
 * Stand-in for React Native (stubs/): the served react-android needs Android-only native
 * libraries that the JVM cannot load. Only the host part the app uses.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);
}
