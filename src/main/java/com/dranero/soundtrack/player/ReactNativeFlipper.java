package com.dranero.soundtrack.player;

import android.content.Context;

import com.facebook.react.t_2;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, t_2 reactInstanceManager) {
  }
}
