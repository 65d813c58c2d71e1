/*
 * Stand-in for React Native (stubs/): the served react-android needs Android-only native
 * libraries that the JVM cannot load. Only the host part the app uses.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  /** A map held in Java, read and written through ReadableMap and WritableMap. */
  static class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public boolean hasKey(String name) {
      return containsKey(name);
    }

    @Override
    public String getString(String name) {
      return (String) get(name);
    }

    @Override
    public int getInt(String name) {
      return ((Number) get(name)).intValue();
    }

    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
      put(key, value);
    }
  }
}
