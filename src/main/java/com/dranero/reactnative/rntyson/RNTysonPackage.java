/*
 * Hands React Native one native module, SYBTysonModule, and no view managers; the tests take it
 * with single(), so the list must stay at one element.
 */
package com.dranero.reactnative.rntyson;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RNTysonPackage implements ReactPackage {

    @Override
    public @NonNull
    List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public @NonNull
    List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // A new module per call, bound to the given context; nothing is kept between calls.
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new SYBTysonModule(reactContext));

        return modules;
    }
}
