/*
 * Stand-in for WritableNativeMap's natives under Robolectric: each put is kept in plain Java,
 * numbers as Double as the JNI bridge gives them back.
 */
package com.dranero.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Each put stores value and type under the key in the inherited maps, replacing any earlier entry.
 */
@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
  /**
   * Returns null; React Native's native version builds the C++ peer.
   */
  @Implementation
  protected static HybridData initHybrid() {
    return null;
  }

  @Implementation
  protected void putBoolean(String key, boolean value) {
    put(key, value, ReadableType.Boolean);
  }

  @Implementation
  protected void putDouble(String key, double value) {
    put(key, value, ReadableType.Number);
  }

  @Implementation
  protected void putInt(String key, int value) {
    put(key, (double) value, ReadableType.Number);
  }

  @Implementation
  protected void putNull(String key) {
    put(key, null, ReadableType.Null);
  }

  @Implementation
  protected void putString(String key, String value) {
    put(key, value, value == null ? ReadableType.Null : ReadableType.String);
  }

  @Implementation
  protected void putNativeArray(String key, ReadableNativeArray value) {
    put(key, value, value == null ? ReadableType.Null : ReadableType.Array);
  }

  @Implementation
  protected void putNativeMap(String key, ReadableNativeMap value) {
    put(key, value, value == null ? ReadableType.Null : ReadableType.Map);
  }

  @Implementation
  protected void mergeNativeMap(ReadableNativeMap source) {
    ShadowReadableNativeMap other = Shadow.extract(source);
    values.putAll(other.values);
    types.putAll(other.types);
  }
}
