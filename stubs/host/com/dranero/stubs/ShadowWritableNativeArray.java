/*
 * Stand-in for WritableNativeArray's natives under Robolectric: each push is kept in plain Java,
 * numbers as Double as the JNI bridge gives them back.
 */
package com.dranero.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each push appends value and type to the inherited lists in push order.
 */
@Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {
  /**
   * Returns null; React Native's native version builds the C++ peer.
   */
  @Implementation
  protected static HybridData initHybrid() {
    return null;
  }

  @Implementation
  protected void pushNull() {
    add(null, ReadableType.Null);
  }

  @Implementation
  protected void pushBoolean(boolean value) {
    add(value, ReadableType.Boolean);
  }

  @Implementation
  protected void pushDouble(double value) {
    add(value, ReadableType.Number);
  }

  @Implementation
  protected void pushInt(int value) {
    add((double) value, ReadableType.Number);
  }

  @Implementation
  protected void pushString(String value) {
    add(value, value == null ? ReadableType.Null : ReadableType.String);
  }

  @Implementation
  protected void pushNativeArray(ReadableNativeArray value) {
    add(value, value == null ? ReadableType.Null : ReadableType.Array);
  }

  @Implementation
  protected void pushNativeMap(ReadableNativeMap value) {
    add(value, value == null ? ReadableType.Null : ReadableType.Map);
  }
}
