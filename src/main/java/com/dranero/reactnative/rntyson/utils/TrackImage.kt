/*
 * Loads a track's artwork as a Bitmap and passes it to a callback, preferring a local file path
 * over a URL. A null display or an empty URL gives null. A file path is decoded synchronously on
 * the calling thread. A URL is downloaded on the IO dispatcher, and the result, or null on
 * failure, is delivered later on the main dispatcher.
 */
package com.dranero.reactnative.rntyson.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.dranero.tyson.tyson_state.DisplayOuterClass
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private const val LOG_TAG = "TysonImage"

class TrackImage {
    companion object {
        fun getBitmap(trackDisplay: DisplayOuterClass.Display?, callback: (Bitmap?) -> Unit) {
          if (trackDisplay == null) {
            callback(null) 
          }
          else {
            runBlocking {
              if (trackDisplay.image.sizes.tysonFilePath.isNotEmpty()) {
                callback(BitmapFactory.decodeFile(trackDisplay.image.sizes.tysonFilePath))
                return@runBlocking
              }
      
              if (trackDisplay.image.sizes.tysonUrl.isEmpty()) {
                callback(null)
                return@runBlocking
              }
      
              val url = URL(trackDisplay.image.sizes.tysonUrl)
              // Passing a fresh SupervisorJob detaches this coroutine from runBlocking, so
              // getBitmap returns before the download finishes.
              launch(Dispatchers.IO + SupervisorJob()) {
                var bitmap: Bitmap? = null
                try {
                  bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                  Log.w(LOG_TAG, "unable to download image from $url", e)
                }
      
                launch(Dispatchers.Main + SupervisorJob()) {
                  callback(bitmap)
                }
              }
            }
          }
        }
    }
}
