/*
 * Contract for starting and stopping Tyson and passing serialized RPCs through it, with results
 * delivered by callbacks; reqReturn yields the id that cancelRPC takes.
 */
package com.dranero.reactnative.rntyson.tyson

interface TysonInterface {
    fun start(resolve: (String) -> Unit, reject: (String) -> Unit)

    fun stop(resolve: (String) -> Unit, reject: (String) -> Unit)

    fun handleRPC(payload: ByteArray, resolve: (ByteArray) -> Unit, reject: (ByteArray) -> Unit, reqReturn: (Long) -> Unit)

    fun cancelRPC(requestId: Long, resolve: (ByteArray) -> Unit, reject: (ByteArray) -> Unit)
}
