/*
 * Stand-in for React Native's native arrays under Robolectric (the JNI bridge can't load here): the
 * values live in this shadow, and ReadableNativeArray's own Java getters import them from it.
 */
package com.dranero.stubs;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
public class ShadowReadableNativeArray {
  final List<Object> values = new ArrayList<>();
  final List<ReadableType> types = new ArrayList<>();

  void add(Object value, ReadableType type) {
    values.add(value);
    types.add(type);
  }

  @Implementation
  protected Object[] importArray() {
    return values.toArray();
  }

  @Implementation
  protected Object[] importTypeArray() {
    return types.toArray();
  }
}
