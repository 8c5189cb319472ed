/*
 * Exposes one method to React Native JavaScript that opens a given URL in a Custom Tab on top of
 * the current activity. The promise resolves with that URL once the launch call returns. Any
 * exception thrown while building or launching the tab rejects it instead.
 */
package com.dranero.reactnative.sybssoview

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import androidx.browser.customtabs.CustomTabsIntent

const val LOG_TAG = "SYBSsoViewModule"

class SYBSsoViewModule(val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getConstants(): MutableMap<String, Any> {
        // An empty map exports no constants to JavaScript.
        return HashMap()
    }

    override fun getName(): String {
        return "SYBSsoView"
    }

    @ReactMethod
    fun openSSOView(authUrl: String, promise: Promise) {
        try {
            Log.d(LOG_TAG, "Opening URL: $authUrl")

            val intent =
                CustomTabsIntent.Builder()
                    .build()

            intent.intent.putExtra(Intent.EXTRA_REFERRER_NAME, "soundtrack")
            // Assigning overwrites any flags already on the intent, and NO_HISTORY keeps the
            // opened activity off the history stack once the user leaves it.
            intent.intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            Log.d(LOG_TAG, "Launching URL")
            // A null current activity makes the !! throw, which lands in the catch and rejects
            // with the same no-browser message.
            intent.launchUrl(
                reactContext.currentActivity!!,
                Uri.parse(authUrl)
            )
            Log.d(LOG_TAG, "URL launched successfully")
            // Resolving only confirms the launch was requested; it does not wait for the browser
            // to finish.
            promise.resolve(authUrl)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error launching URL", e)
            promise.reject("Error", "SSO - No browser found to handle request")
        }
    }
}
