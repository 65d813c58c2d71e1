/*
 * Stand-in for React Native (stubs/): the list that autolinking generates from the project's npm
 * packages. The autolinked package whose native code is in this repository is the map marker's.
 */
package com.facebook.react;

import org.quanoria.reactnative.baidumap.BaiduMapPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new BaiduMapPackage()));
  }
}
