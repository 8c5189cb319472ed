/*
 * Registers the React Native module MixpanelInstance, which exports no constants. Its one bridge
 * method passes a token to setToken, which replaces the shared Mixpanel client used elsewhere.
 */
package com.dranero.reactnative.rnmixpanelinstance

import android.util.Log

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.HashMap

class MixpanelInstanceModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    override fun getConstants(): Map<String, Any>? {
        return HashMap()
    }

    override fun getName(): String {
        return "MixpanelInstance"
    }

    @ReactMethod
    fun token(token: String) {
        Log.d(LOG_TAG, "set mixpanel token")
        setToken(reactApplicationContext, token)
    }
}
