package com.dranero.reactnative.rntyson.tyson.service

/**
 * Private to this file, so it does not clash with the LOG_TAG in TysonServiceConnection.kt.
 */
private const val LOG_TAG = "TysonService";
