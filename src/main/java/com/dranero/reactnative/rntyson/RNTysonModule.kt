/*
 * Defines the log tag and promise rejection code for SYBTyson.
 */
package com.dranero.reactnative.rntyson

internal const val LOG_TAG = "SYBTysonModule"
internal const val TYSON_REJECT = "TYSON_REJECT"
