/*
 * Stand-in for SoLoader under Robolectric: the native libraries of React Native and its JS engine
 * can't load on this JVM, so init does nothing and loadLibrary reports success.
 */
package com.dranero.stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {
  }

  @Implementation
  protected static boolean loadLibrary(String shortName) {
    return true;
  }
}
