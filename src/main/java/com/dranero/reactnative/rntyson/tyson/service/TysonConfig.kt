/*
 * Builds the JSON configuration string for the engine from the device, the installer and the app
 * package. It derives the platform value from the manufacturer and the installer package, and
 * prepares a cache directory with getCacheDirPath. It builds the device label with getDeviceName.
 * It fills a Gson JsonObject with these values and fixed limits and flags, then serializes it once
 * at the end.
 */
package com.dranero.reactnative.rntyson.tyson.service

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.File

private const val LOG_TAG = "TysonConfig"

fun TysonConfig(context: Context): String {
    val appVersionName = try {
        // If the app's own package cannot be found, the version falls back to "(unknown)".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        "(unknown)"
    }

    val isAmazonDevice = Build.MANUFACTURER.equals("amazon", ignoreCase = true)

    val installerPackageName: String? = context.packageManager.getInstallerPackageName(context.packageName)
    // Check if the application was installed from the Amazon app store
    val installedFromAmazon = installerPackageName != null && installerPackageName.equals("com.amazon.venezia", ignoreCase = true)

    // Check if the platform is Amazon
    val platform = if (isAmazonDevice || installedFromAmazon) "ANDROIDMOBILE_AMAZON" else "ANDROIDMOBILE"

    // May be null when neither the no-backup directory nor the external cache directory is
    // available. Gson then writes a JSON null for both directory keys.
    val cacheDirFile: String? = getCacheDirPath(context)
    Log.i(LOG_TAG, "Cache dir: $cacheDirFile")

    val tysonConfig = JsonObject()

    tysonConfig.addProperty("diskcache_dir", cacheDirFile)
    tysonConfig.addProperty("exception_dir", cacheDirFile)
    tysonConfig.addProperty("download_images", true)
    tysonConfig.addProperty("device_type", "mobile")
    tysonConfig.addProperty("playback_paused", true)
    tysonConfig.addProperty("playback", "{\"track_pos_event_interval_ms\":1000}")
    tysonConfig.addProperty("platform", platform)
    tysonConfig.addProperty("memory_limit_mb", 1024)
    tysonConfig.addProperty("memory_hard_limit_mb", 4096)
    tysonConfig.addProperty("display_name", getDeviceName())

    val appVersion = JsonObject()
    appVersion.addProperty("version", appVersionName)
    tysonConfig.add("app_version", appVersion)

    val logFilter = JsonObject()
    val logCenter = JsonObject()
    logCenter.addProperty("async_api", "notice")
    logFilter.add("logcenter", logCenter)
    tysonConfig.add("logfilter", logFilter)

    tysonConfig.addProperty("os_version", Build.VERSION.RELEASE)

    tysonConfig.addProperty("no-upgrade-check", false)

    val playbackConfig = JsonObject()

    playbackConfig.addProperty("track_pos_event_interval_ms", 1000)

    tysonConfig.add("playback", playbackConfig)

    return Gson().toJson(tysonConfig)
}

/**
 * Returns the path of a "tyson" folder under noBackupFilesDir, or the external cache path when
 * noBackupFilesDir is null. If a plain file is in the folder's place, it is deleted. A missing
 * folder is created. Existing files in the external cache are moved into the folder only while it
 * is empty.
 */
private fun getCacheDirPath(context: Context): String? {
    val cacheDir = context.noBackupFilesDir
    val tysonCacheDir = File(cacheDir, "tyson").apply {
        if (cacheDir != null) {
            if (!isDirectory) {
                delete()
            }
            if (!exists()) {
                mkdir()
            }
            // listFiles returns null on error, so files are moved only when the listing succeeds
            // and finds nothing. For example, an empty new folder and external cache files a and b
            // lead to a and b moving in. A file that cannot be renamed is deleted instead.
            if (listFiles()?.isEmpty() == true) {
                context.externalCacheDir?.listFiles()?.forEach { file ->
                    if (!file.renameTo(File(this, file.name))) {
                        file.delete()
                    }
                }
            }
        }
    }

    return cacheDir?.let {
        tysonCacheDir.path
    } ?: run {
        context.externalCacheDir?.path
    }
}

/**
 * Avoids repeating the manufacturer. Manufacturer "acme" with model "acme X1" gives "acme X1",
 * while model "X1" gives "acme X1" too. The prefix check is case-sensitive, so model "Acme X1"
 * gives "acme Acme X1".
 */
private fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    return if (model.startsWith(manufacturer)) {
        model
    } else {
        "$manufacturer $model"
    }
}
