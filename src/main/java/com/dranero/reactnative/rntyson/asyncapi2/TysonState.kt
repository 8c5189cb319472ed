/*
 * Builds one RPCChannel over a Tyson connection and shares it among four generated service stubs.
 * It then records which of their methods are server-streaming, so isPersistent can answer by name.
 * log and logException send text to Tyson through the session service's log call and fall back to
 * Android logging when that call fails.
 */
package com.dranero.reactnative.rntyson.asyncapi2

import android.util.Log
import com.google.protobuf.Descriptors
import com.dranero.reactnative.rntyson.tyson.TysonInterface
import com.dranero.tyson.tyson_state.Database
import com.dranero.tyson.tyson_state.Playback
import com.dranero.tyson.tyson_state.Sequencing
import com.dranero.tyson.tyson_state.Session
import java.io.PrintWriter
import java.io.StringWriter

class TysonState(tyson: TysonInterface) {
    private val rpcChannel = RPCChannel(tyson)
    val playbackStub: Playback.PlaybackService.Stub = Playback.PlaybackService.newStub(rpcChannel)
    val sequencingStub: Sequencing.SequencingService.Stub = Sequencing.SequencingService.newStub(rpcChannel)
    val databaseStub: Database.DatabaseService.Stub = Database.DatabaseService.newStub(rpcChannel)
    val sessionStub: Session.SessionService.Stub = Session.SessionService.newStub(rpcChannel)


    /**
     * Holds full method names. It is declared above the init block so the set exists before
     * registerService fills it.
     */
    private val persistentMethods = mutableSetOf<String>()

    init {
        registerService(playbackStub.descriptorForType)
        registerService(sequencingStub.descriptorForType)
        registerService(databaseStub.descriptorForType)
        registerService(sessionStub.descriptorForType)
    }

    private fun registerService(desc: Descriptors.ServiceDescriptor) {
        for (method in desc.getMethods()) {
            if (method.isServerStreaming())
                persistentMethods.add(method.getFullName())
        }
    }

    /**
     * serviceName must be the full service name, because the key has to match
     * MethodDescriptor.getFullName. For example, service a.Svc with method Watch gives the key
     * a.Svc.Watch.
     */
    fun isPersistent(serviceName: String, methodName: String): Boolean {
        return persistentMethods.contains("$serviceName.$methodName")
    }

    fun log(logTag: String, message: String, severity: String) {
        // Matching is exact, so an unrecognised string, including a different case such as Error,
        // maps to LOG_SEVERITY_UNSPECIFIED.
        val logSeverity = when (severity) {
            "error" -> Session.LogSeverity.LOG_SEVERITY_ERROR
            "warn" -> Session.LogSeverity.LOG_SEVERITY_WARNING
            "info" -> Session.LogSeverity.LOG_SEVERITY_INFO
            "notice" -> Session.LogSeverity.LOG_SEVERITY_NOTICE
            "debug" -> Session.LogSeverity.LOG_SEVERITY_DEBUG
            else -> Session.LogSeverity.LOG_SEVERITY_UNSPECIFIED
        }

        val controller = RPCController()
        val request = Session.LogRequest.newBuilder().setSeverity(logSeverity).setMessage("source: $logTag\n$message").build()

        // Each call gets a fresh controller, so failed() reflects only this log request. The
        // fallback prints the message without the source prefix.
        sessionStub.log(controller, request) {
            if (controller.failed()) {
                Log.e(logTag, "Failed logging to Tyson, original message:\n$message")
            }
        }
    }

    fun logException(logTag: String, e:Exception, severity: String = "error") {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        val stackTrace = sw.toString()

        log(logTag, stackTrace, severity)
    }
}
