package com.dranero.reactnative.rntyson.tyson.service

/**
 * File-private, so it does not clash with the tag in TysonServiceConnection.kt.
 */
private val LOG_TAG = "TysonService"
