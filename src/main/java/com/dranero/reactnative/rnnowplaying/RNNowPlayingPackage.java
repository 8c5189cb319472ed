/*
 * Registers one native module with React Native. When the host calls createNativeModules with the
 * app context, it builds a single NowPlayingModule from that context. No view managers are
 * contributed.
 */
package com.dranero.reactnative.rnnowplaying;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNNowPlayingPackage implements ReactPackage {

    @Override
    public @NonNull
    List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // An empty list means this package adds no native UI components.
        return Collections.emptyList();
    }

    @Override
    public @NonNull
    List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new NowPlayingModule(reactContext));

        return modules;
    }
}
