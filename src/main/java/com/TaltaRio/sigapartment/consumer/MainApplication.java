/*
 * Builds the React Native host for the app's JS entry module and loads native libraries at start.
 * The host joins the autolinked packages with the app's own native packages and takes its bundle
 * from CodePush. A static field keeps the instance for getInstance.
 */
package com.TaltaRio.sigapartment.consumer;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.microsoft.codepush.react.CodePush;

import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication {

  private static MainApplication app;

  /**
   * Android creates the application through this constructor, so app normally holds that instance
   * before any caller asks for it. getInstance constructs one itself only when none exists.
   */
  public MainApplication() {
    this.app = this;
  }

  public static synchronized MainApplication getInstance() {
    if (app == null) {
      app = new MainApplication();
    }
    return app;
  }

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Packages that cannot be autolinked yet can be added manually here
      List<ReactPackage> packages = new PackageList(this).getPackages();
      // The app's own packages are appended to the autolinked list so their native modules reach
      // JS.
      packages.add(new NativeBleUtilPackage());
      packages.add(new DeviceUtilsPackage());
      packages.add(new HttpCachePackage());
      packages.add(new UpdateCheckModulePackage());
      packages.add(new TimerPickerModulePackage());
      packages.add(new SIGPayManagerPackage());


      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index.qnh";
    }
    @Override
    protected String getJSBundleFile() {
        // CodePush returns the path of the latest installed update bundle, or the bundle shipped
        // in the assets when there is none.
        return CodePush.getJSBundleFile();
    }

  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader has to be initialised before React Native loads its native libraries.
    SoLoader.init(this, /* native exopackage */ false);
  }

  private static void initializeFlipper(Context context) {

  }
}
