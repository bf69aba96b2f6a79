/*
 * Reads device and app facts once, at construction: the Android id, package name, version name and
 * code, install source, default language and screen diagonal. A failure while reading package info
 * is logged. Values not yet read then keep their defaults: appVersion null, codeVersion 0 and
 * installSource "unknown".
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import android.provider.Settings
import com.eltenix.analytics.internal.logger.Logger
import java.util.Locale
import kotlin.math.sqrt

/**
 * Device and application data read once from the Context.
 */
class Platform(context: Context) {
    val deviceId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    val bundleId: String? = context.packageName
    var appVersion: String? = null
        private set
    var codeVersion: Long = 0
        private set
    var installSource: String = "unknown"
        private set
    val language: String = Locale.getDefault().language
    val screenInches: Double

    init {
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersion = info.versionName
            codeVersion = info.longVersionCode
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)?.let { installSource = it }
        } catch (e: Exception) {
            Logger.error("Can't read the package info", e)
        }
        val metrics = context.resources.displayMetrics
        // Pixels over dots per inch give inches per side. For example, 1080/420 ≈ 2.57 and
        // 2340/420 ≈ 5.57 give a diagonal of about 6.14.
        val width = metrics.widthPixels / metrics.xdpi.toDouble()
        val height = metrics.heightPixels / metrics.ydpi.toDouble()
        screenInches = sqrt(width * width + height * height)
    }
}
