package com.dranero.reactnative.rnmixpanelinstance

import I7.f_2

import com.facebook.react.bridge.ReactApplicationContext

/**
 * Shared with the tyson module. It stays null until token() is called, so tracking events that
 * arrive before then are dropped.
 */
public var mixpanelInstance: f_2? = null

fun setToken(context: ReactApplicationContext, token: String) {
    // Each call replaces any earlier instance rather than reusing it.
    mixpanelInstance = f_2.v(context, token, false).apply { a0("https://api-eu.mixpanel.com") }
}
