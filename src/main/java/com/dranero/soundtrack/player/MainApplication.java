/*
 * Supplies React Native with the app's host configuration and starts the process. One host is
 * built per application object and returned by getReactNativeHost. It runs the index bundle under
 * Hermes, with the new architecture and developer support turned off.
 */
package com.dranero.soundtrack.player;

import androidx.multidex.MultiDexApplication;

import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.shopify.reactnativeperformance.ReactNativePerformance;

import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // Packages come from the autolinking PackageList rather than being listed by hand.
          return new PackageList(this).getPackages();
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return Boolean.TRUE;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
        // Called before super.onCreate so the performance start mark is taken as early as
        // possible.
        ReactNativePerformance.onAppStarted();
    super.onCreate();
    // Native library loading is set up before the next line requests the instance manager.
    SoLoader.init(this, /* native exopackage */ false);
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
