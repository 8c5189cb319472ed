/*
 * Declares the module's log tag and a shared timer that starts unset.
 */
package com.dranero.reactnative.rnnowplaying

import java.util.Timer

private const val LOG_TAG = "NowPlayingModule"

internal var unloadTimer: Timer? = null
