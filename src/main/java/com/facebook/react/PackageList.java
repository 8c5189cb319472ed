package com.facebook.react;

import com.dranero.reactnative.rnmixpanelinstance.RNMixpanelInstancePackage;
import com.dranero.reactnative.rnnowplaying.RNNowPlayingPackage;
import com.dranero.reactnative.rntyson.RNTysonPackage;
import com.dranero.reactnative.sybaudioinfo.SYBAudioInfoPackage;
import com.dranero.reactnative.sybssoview.SYBSsoViewPackage;
import com.facebook.react.shell.MainReactPackage;
import com.shopify.reactnativeperformance.ReactNativePerformancePackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The package list that React Native's autolinking generates for an app: the main package, the
 * npm modules' packages and the app's own module packages.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new ReactNativePerformancePackage(),
      new RNTysonPackage(),
      new RNMixpanelInstancePackage(),
      new RNNowPlayingPackage(),
      new SYBAudioInfoPackage(),
      new SYBSsoViewPackage()
    ));
  }
}
