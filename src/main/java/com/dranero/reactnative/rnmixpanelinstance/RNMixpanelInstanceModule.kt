/*
 * Defines the log tag shared by the Mixpanel bridge module.
 */
package com.dranero.reactnative.rnmixpanelinstance

internal const val LOG_TAG = "MixpanelInstancModule"
