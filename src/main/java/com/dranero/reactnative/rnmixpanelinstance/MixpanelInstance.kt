/*
 * Holds one process-wide Mixpanel client, created from a token and set to send to a fixed regional
 * server.
 */
package com.dranero.reactnative.rnmixpanelinstance

import com.mixpanel.android.mpmetrics.MixpanelAPI

import com.facebook.react.bridge.ReactApplicationContext

public var mixpanelInstance: MixpanelAPI? = null

fun setToken(context: ReactApplicationContext, token: String) {
    mixpanelInstance = MixpanelAPI.getInstance(context, token, false).apply { setServerURL("https://api-eu.mixpanel.com") }
}
