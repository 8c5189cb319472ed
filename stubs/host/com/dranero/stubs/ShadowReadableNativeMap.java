/*
 * Stand-in for React Native's native maps under Robolectric (the JNI bridge can't load here): the
 * entries live in this shadow, and ReadableNativeMap's own Java getters import them from it.
 */
package com.dranero.stubs;

import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap {
  final Map<String, Object> values = new LinkedHashMap<>();
  final Map<String, ReadableType> types = new LinkedHashMap<>();

  void put(String key, Object value, ReadableType type) {
    values.put(key, value);
    types.put(key, type);
  }

  @Implementation
  protected String[] importKeys() {
    return values.keySet().toArray(new String[0]);
  }

  @Implementation
  protected Object[] importValues() {
    return values.values().toArray();
  }

  @Implementation
  protected Object[] importTypes() {
    return types.values().toArray();
  }
}
