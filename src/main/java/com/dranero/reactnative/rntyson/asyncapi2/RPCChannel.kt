package com.dranero.reactnative.rntyson.asyncapi2

import com.google.protobuf.N0_2
import com.google.protobuf.O0_2
import com.google.protobuf.P0_2
import com.google.protobuf.m_2
import com.google.protobuf.q0_2
import com.google.protobuf.t_2
import com.dranero.reactnative.rntyson.tyson.TysonInterface
import com.dranero.tyson.asyncapi2.ApiMessages.ApiError
import com.dranero.tyson.asyncapi2.ApiMessages.ApiRequest
import com.dranero.tyson.asyncapi2.ApiMessages.ApiResponse

/**
 * Sent in every request and compared against every response and error; any difference is reported
 * as a failure rather than parsed further.
 */
const val API_VERSION = "asyncapi-2;1.0"

class RPCChannel(private val tyson: TysonInterface) : O0_2 {
    override fun callMethod(method: t_2.j_2?, controller: P0_2?, request: q0_2?, responsePrototype: q0_2?, done: N0_2<q0_2>?) {
        val bs =
            ApiRequest.newBuilder().setVersion(API_VERSION)
                .setServiceName(method?.n()?.f() ?: "")
                .setMethodName(method?.g() ?: "")
                .setPayload(request?.toByteString() ?: m_2.d)
                .build()
                .toByteArray()

        tyson.handleRPC(bs, {
            // A canceled call drops its result silently, so done is never invoked after
            // cancellation.
            if (controller != null && controller.isCanceled()) return@handleRPC
            val apiResponse = ApiResponse.parseFrom(m_2.h(it))
            if (apiResponse.version != API_VERSION) {
                controller?.setFailed("api version mismatch. client: $API_VERSION api: ${apiResponse.version}")
                done?.a(null)
            } else {
                // A null prototype yields a null result while the controller still reports
                // success.
                val result = responsePrototype
                    ?.parserForType
                    ?.parseFrom(apiResponse.payload)
                done?.a(result)
                // Clears any failure left from an earlier call so a reused controller reports this
                // call as successful.
                controller?.reset()
            }
        }, {
            if (controller != null && controller.isCanceled()) return@handleRPC
            val apiError = ApiError.parseFrom(m_2.h(it))
            if (apiError.version != API_VERSION)
                controller?.setFailed("api version mismatch. client: $API_VERSION api: ${apiError.version}")
            else
                controller?.setFailed(apiError.message)
            // done always runs with null on error paths, after the failure text is set on the
            // controller.
            done?.a(null)
        }) { rpcId ->
            // Cancelling the controller cancels this request in Tyson
            controller?.notifyOnCancel {
                // The cancel reply only reports failure; on success the controller is left as is.
                tyson.cancelRPC(rpcId.toLong(), {
                    val apiResponse = ApiResponse.parseFrom(m_2.h(it))
                    if (apiResponse.version != API_VERSION)
                        controller.setFailed("api version mismatch. client: $API_VERSION api: ${apiResponse.version}")
                }, {
                    val apiError = ApiError.parseFrom(m_2.h(it))
                    if (apiError.version != API_VERSION)
                        controller.setFailed("api version mismatch. client: $API_VERSION api: ${apiError.version}")
                    else
                        controller.setFailed(apiError.message)
                })
            }
        }
    }
}
