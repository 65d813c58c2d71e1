/*
 * Stand-in for React Native (stubs/): the served react-android needs Android-only native
 * libraries that the JVM cannot load. Only the host part the app uses.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext mContext;

  ReactInstanceManager(Context appContext, List<ReactPackage> packages) {
    mContext = new ReactApplicationContext(appContext);
    for (ReactPackage reactPackage : packages) {
      mContext.addNativeModules(reactPackage.createNativeModules(mContext));
      mContext.addViewManagers(reactPackage.createViewManagers(mContext));
    }
  }

  public ReactContext getCurrentReactContext() {
    return mContext;
  }

  public void onHostResume(Activity activity) {
    mContext.setCurrentActivity(activity);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    mContext.onActivityResult(activity, requestCode, resultCode, data);
  }
}
