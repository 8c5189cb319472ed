/*
 * Adapts protobuf service stubs to Tyson by wrapping each call in a versioned ApiRequest envelope
 * and passing it to TysonInterface.handleRPC as bytes. Reply bytes are decoded as either an
 * ApiResponse or an ApiError before the stub's done callback runs. The RpcController carries
 * failure text back to the caller. Once Tyson reports the request id, cancelling the controller
 * sends a cancelRPC for that id. Any reply whose version differs from API_VERSION becomes a
 * failure and its payload is not parsed.
 */
package com.dranero.reactnative.rntyson.asyncapi2

import com.google.protobuf.RpcCallback
import com.google.protobuf.RpcChannel
import com.google.protobuf.RpcController
import com.google.protobuf.ByteString
import com.google.protobuf.Message
import com.google.protobuf.Descriptors
import com.dranero.reactnative.rntyson.tyson.TysonInterface
import com.dranero.tyson.asyncapi2.ApiMessages.ApiError
import com.dranero.tyson.asyncapi2.ApiMessages.ApiRequest
import com.dranero.tyson.asyncapi2.ApiMessages.ApiResponse

/**
 * The version in every reply is checked against this with exact string equality, so any difference
 * at all fails the call.
 */
const val API_VERSION = "asyncapi-2;1.0"

class RPCChannel(private val tyson: TysonInterface) : RpcChannel {
    override fun callMethod(method: Descriptors.MethodDescriptor?, controller: RpcController?, request: Message?, responsePrototype: Message?, done: RpcCallback<Message>?) {
        val requestBytes =
            ApiRequest.newBuilder().setVersion(API_VERSION)
                .setServiceName(method?.getService()?.getFullName() ?: "")
                .setMethodName(method?.getName() ?: "")
                .setPayload(request?.toByteString() ?: ByteString.EMPTY)
                .build()
                .toByteArray()

        tyson.handleRPC(requestBytes, {
            // A reply that arrives after the controller was cancelled is dropped, and done is not
            // run for it.
            if (controller != null && controller.isCanceled()) return@handleRPC
            val apiResponse = ApiResponse.parseFrom(ByteString.copyFrom(it))
            if (apiResponse.version != API_VERSION) {
                controller?.setFailed("api version mismatch. client: $API_VERSION api: ${apiResponse.version}")
                done?.run(null)
            } else {
                val result = responsePrototype
                    ?.parserForType
                    ?.parseFrom(apiResponse.payload)
                // Clears any failure state left on the controller by an earlier callback, so done
                // sees failed() as false alongside this result.
                controller?.reset()
                done?.run(result)
            }
        }, {
            if (controller != null && controller.isCanceled()) return@handleRPC
            val apiError = ApiError.parseFrom(ByteString.copyFrom(it))
            if (apiError.version != API_VERSION)
                controller?.setFailed("api version mismatch. client: $API_VERSION api: ${apiError.version}")
            else
                controller?.setFailed(apiError.message)
            // On this path done always receives null, and the reason is available only through the
            // controller's error text.
            done?.run(null)
        }) { rpcId ->
            // Cancelling the controller cancels this request in Tyson
            controller?.notifyOnCancel {
                // These cancel replies only record a version mismatch or an error on the
                // controller, and done is never run from here. The controller is non-null inside
                // this lambda because notifyOnCancel is reached only through a safe call.
                tyson.cancelRPC(rpcId.toLong(), {
                    val apiResponse = ApiResponse.parseFrom(ByteString.copyFrom(it))
                    if (apiResponse.version != API_VERSION)
                        controller.setFailed("api version mismatch. client: $API_VERSION api: ${apiResponse.version}")
                }, {
                    val apiError = ApiError.parseFrom(ByteString.copyFrom(it))
                    if (apiError.version != API_VERSION)
                        controller.setFailed("api version mismatch. client: $API_VERSION api: ${apiError.version}")
                    else
                        controller.setFailed(apiError.message)
                })
            }
        }
    }
}
