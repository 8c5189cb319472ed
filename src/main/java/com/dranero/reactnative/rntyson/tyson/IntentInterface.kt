/*
 * Receives broadcast intents whose "action" string extra names a player command or query, and
 * turns each into an asynchronous RPC on one of the stubs held by a TysonState built from the
 * given TysonInterface. Each RPC gets its own RPCController. Its callback checks that controller
 * for failure and logs the error text, or otherwise logs the response as JSON. Pairing is the one
 * two-step case: it opens a session subscription for the pair result before sending the pair
 * request, and logs the result when it arrives. Unrecognised actions only write an info log.
 */
package com.dranero.reactnative.rntyson.tyson

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.protobuf.Message
import com.google.protobuf.util.JsonFormat
import com.dranero.reactnative.rntyson.asyncapi2.RPCController
import com.dranero.reactnative.rntyson.asyncapi2.TysonState
import com.dranero.tyson.tyson_state.Playback
import com.dranero.tyson.tyson_state.Sequencing
import com.dranero.tyson.tyson_state.Session

class IntentInterface(tyson: TysonInterface): BroadcastReceiver() {
    /**
     * Created once per receiver, so every intent this receiver handles goes through the same state
     * and stubs.
     */
    private val state = TysonState(tyson)
    private val tag = "TysonIntentInterface"
    private val printer = JsonFormat.printer()

    /**
     * Logs the controller's error text and returns true when the call failed. Callers treat false
     * as the go-ahead to use the response.
     */
    private fun checkError(controller: RPCController): Boolean {
        return if (controller.failed()) {
            Log.e(this.tag, controller.errorText())
            true
        } else {
            false
        }
    }

    /**
     * Prints the response as JSON only when the controller reports no failure; a failed call logs
     * just its error text.
     */
    private fun logResult(controller: RPCController, response: Message) {
        if (!checkError(controller)) {
            Log.i(this.tag, this.printer.print(response))
        }
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // A fresh controller per intent keeps one call's failure from showing up in another call's
        // error check.
        val controller = RPCController()
        when (intent.getStringExtra("action")) {
            "now_playing" -> {
                this.state.sequencingStub.getTimeline(
                    controller,
                    Sequencing.GetTimelineRequest.newBuilder().build()
                ) { timeline ->
                    if (timeline.currentIndex < timeline.entriesCount) {
                        // Only the entry at currentIndex is logged. For example, currentIndex 2
                        // with 5 entries logs entry 2. An empty timeline (0 and 0), or any index
                        // at or past entriesCount, logs "No track" instead, unless the call
                        // failed.
                        logResult(controller, timeline.getEntries(timeline.currentIndex))
                    } else if (!checkError(controller)) {
                        Log.i(this.tag, "No track")
                    }
                }
            }
            "play" -> {
                this.state.playbackStub.setPlaying(
                    controller,
                    Playback.SetPlayingRequest.newBuilder().setPlaying(true).build()
                ) { response -> logResult(controller, response) }
            }
            "pause" -> {
                this.state.playbackStub.setPlaying(
                    controller,
                    Playback.SetPlayingRequest.newBuilder().setPlaying(false).build()
                ) { response -> logResult(controller, response) }
            }
            "skip" -> {
                this.state.playbackStub.skipTrack(
                    controller,
                    Playback.SkipTrackRequest.newBuilder().build()
                ) { response -> logResult(controller, response) }
            }
            "device" -> {
                this.state.sessionStub.getDevice(
                    controller,
                    Session.GetDeviceRequest.newBuilder().build()
                ) { response -> logResult(controller, response) }
            }
            "location" -> {
                this.state.sessionStub.getLocation(
                    controller,
                    Session.GetLocationRequest.newBuilder().build()
                ) { response -> logResult(controller, response) }
            }
            "playing" -> {
                this.state.playbackStub.getPlaying(
                    controller,
                    Playback.GetPlayingRequest.newBuilder().build()
                ) { response -> logResult(controller, response) }
            }
            "sound_zone" -> {
                this.state.sessionStub.getSoundZone(
                    controller,
                    Session.GetSoundZoneRequest.newBuilder().build()
                ) { response -> logResult(controller, response) }
            }
            "account" -> {
                this.state.sessionStub.getAccount(
                    controller,
                    Session.GetAccountRequest.newBuilder().build()
                ) { response -> logResult(controller, response) }
            }
            "paired" -> {
                this.state.sessionStub.getIsPaired(
                    controller,
                    Session.GetIsPairedRequest.newBuilder().build()
                ) { response -> logResult(controller, response) }
            }
            "pair" -> {
                // A separate controller for the subscription lets startCancel end only the
                // subscription, leaving the pair call tracked by controller untouched.
                val pairController = RPCController()
                // Log the pairing result once it arrives, then stop the subscription.
                this.state.sessionStub.subscribeSession(
                    pairController,
                    Session.SubscribeSessionRequest.newBuilder()
                        .addSubs(Session.SessionState.SESSION_STATE_PAIR_RESULT).build()
                ) { response ->
                    if (!checkError(pairController) && response.hasPairResult()) {
                        // Responses that lack a pair result, or that arrive on a failed
                        // controller, leave the subscription open.
                        Log.i(this.tag, this.printer.print(response.pairResult))
                        pairController.startCancel()
                    }
                }
                // The pair code comes from the "payload" extra, or an empty string if it is
                // absent. This callback only reports failure; the pair outcome itself is logged by
                // the subscription above, which was opened first.
                this.state.sessionStub.pair(
                    controller,
                    Session.PairRequest.newBuilder().setCode(intent.getStringExtra("payload") ?: "").build()
                ) { checkError(controller) }
            }
            else -> Log.i(this.tag, "1")
        }
    }

}
