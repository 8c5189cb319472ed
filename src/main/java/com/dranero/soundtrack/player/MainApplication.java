package com.dranero.soundtrack.player;

import androidx.multidex.b_2;

import com.facebook.react.defaults.d_2;
import com.facebook.react.g_2;
import com.facebook.react.q_2;
import com.facebook.react.w_2;
import com.facebook.react.x_2;
import com.facebook.soloader.SoLoader;
import com.shopify.reactnativeperformance.e_2;

import java.util.List;

public class MainApplication extends b_2 implements q_2 {

  private final w_2 mReactNativeHost =
      new d_2(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<x_2> getPackages() {
          return new g_2(this).a();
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
  public w_2 getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
        e_2.b();
    super.onCreate();
    SoLoader.l(this, /* native exopackage */ false);
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
