package com.TaltaRio.sigapartment.consumer;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Host for tests until MainApplication joins the build: the autolinked packages plus those a
 * test adds before the host is first used.
 */
public class TestApplication extends Application implements ReactApplication {
  public final List<ReactPackage> packages = new ArrayList<>();

  private final ReactNativeHost host = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      List<ReactPackage> list = new PackageList(this).getPackages();
      list.addAll(packages);
      return list;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return host;
  }
}
