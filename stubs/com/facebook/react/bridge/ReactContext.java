/*
 * Stand-in for React Native (stubs/): the served react-android needs Android-only native
 * libraries that the JVM cannot load. Only the host part the app uses.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the modules and view managers, the current activity and its listeners. Events sent to
 * JS are logged and kept in getEmittedEvents().
 */
public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> mActivityEventListeners = new ArrayList<>();
  private final Map<String, NativeModule> mNativeModules = new TreeMap<>();
  private final Map<String, ViewManager> mViewManagers = new TreeMap<>();
  private final List<Event> mEmittedEvents = new ArrayList<>();
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** One event sent to JS: its name and payload. */
  public static final class Event {
    public final String name;
    public final Object data;

    Event(String name, Object data) {
      this.name = name;
      this.data = data;
    }
  }

  public void addNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      mNativeModules.put(module.getName(), module);
    }
  }

  public void addViewManagers(List<ViewManager> managers) {
    for (ViewManager manager : managers) {
      mViewManagers.put(manager.getName(), manager);
    }
  }

  /**
   * Modules are looked up by the name their getName() returns, unlike React Native, whose
   * getNativeModule takes the module's class.
   */
  public NativeModule getNativeModule(String name) {
    return mNativeModules.get(name);
  }

  public ViewManager getViewManager(String name) {
    return mViewManagers.get(name);
  }

  public synchronized List<Event> getEmittedEvents() {
    return new ArrayList<>(mEmittedEvents);
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Every call on the proxy, whatever its method, is recorded with its first argument as the
    // event name, and nothing reaches JS.
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          synchronized (this) {
            mEmittedEvents.add(new Event((String) args[0], args.length > 1 ? args[1] : null));
          }
          Log.i("ReactNativeJS", method.getName() + " " + args[0] + " " + (args.length > 1 ? args[1] : ""));
          return null;
        });
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : new ArrayList<>(mActivityEventListeners)) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void setCurrentActivity(Activity activity) {
    mCurrentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
    // Without a current activity this stub returns false, whereas React Native's ReactContext
    // asserts that an activity is present.
    if (mCurrentActivity == null) {
      return false;
    }
    mCurrentActivity.startActivityForResult(intent, code, bundle);
    return true;
  }
}
