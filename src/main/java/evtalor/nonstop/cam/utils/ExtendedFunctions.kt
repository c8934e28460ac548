/*
 * Extension helpers for strings, files, timestamps, numbers, CameraX Quality and Context. The
 * Quality helpers cover only UHD, FHD, HD and SD. getNameString and toQuality translate these to
 * and from the Constants labels: getNameString throws for any other quality, and toQuality returns
 * null for an unknown label.
 */
package evtalor.nonstop.cam.utils

import android.content.Context
import android.content.res.Configuration

import androidx.camera.video.Quality

import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun String?.isNullOrEmptyOrBlank(): Boolean {
    return this.isNullOrEmpty() || this.isNullOrBlank()
}

fun String?.isNeitherNullNorEmptyNorBlank(): Boolean {
    return !this.isNullOrEmptyOrBlank()
}

fun File.withParentName(): String {
    // /a/b/c.mp4 gives "b/c.mp4", and a file with no parent gives just its name.
    return parentFile?.let {
        "${it.name}/$name"
    } ?: name
}


fun Long.getHumanReadable(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date(this))

//Round up to the decimal points
fun Double.toDecimalPoints(decimalPoints: Int): String {
    require(decimalPoints > 0) { IllegalArgumentException("decimalPoints must be greater than 0") }
    // For 2 places the pattern is "#.##". CEILING rounds toward positive infinity and trailing
    // zeros are dropped, so 1.231 gives "1.24", -1.239 gives "-1.23" and 2.0 gives "2".
    val df = DecimalFormat("#.${"#".repeat(decimalPoints)}")
    df.roundingMode = RoundingMode.CEILING
    return df.format(this)
}

// 1 for 16:9, 0 for 4:3
fun Quality.getAspectRatio(quality: Quality): Int {
    // The receiver is never read; only the quality argument decides the result.
    return when (quality) {
        Quality.UHD, Quality.FHD, Quality.HD -> 1
        Quality.SD -> 0
        else -> throw UnsupportedOperationException()
    }
}

fun Quality.getAspectRatioString(quality: Quality, portraitMode: Boolean): String {
    val ratio = when (quality) {
        Quality.UHD, Quality.FHD, Quality.HD -> Pair(16, 9)
        Quality.SD -> Pair(4, 3)
        else -> throw UnsupportedOperationException()
    }
    // FHD gives "V,9:16" in portrait mode and "H,16:9" otherwise.
    return if (portraitMode) "V,${ratio.second}:${ratio.first}"
    else "H,${ratio.first}:${ratio.second}"
}


/**
 * Inverse of String.toQuality; any quality outside the four supported ones throws.
 */
fun Quality.getNameString(): String {
        return when(this){
            Quality.UHD -> Constants.ULTRA_HD
            Quality.FHD -> Constants.FULL_HD
            Quality.HD -> Constants.HD
            Quality.SD -> Constants.SD
            else -> throw (IllegalArgumentException("Quality $this is NOT supported"))
        }
    }

fun String.toQuality(): Quality? {
        return when(this){
            Constants.ULTRA_HD -> Quality.UHD
            Constants.FULL_HD -> Quality.FHD
            Constants.HD -> Quality.HD
            Constants.SD -> Quality.SD
            else -> null
        }
    }

/**
 * This function and the extension getNameString both compile to a static getNameString(Quality) in
 * the same JVM class, so the JvmName keeps their signatures apart.
 */
@JvmName("nameStringOf")
fun getNameString(quality: Quality): String = quality.getNameString()

fun Context.setAppLocale(language: String): Context {
    // Locale.setDefault affects the whole process, including the Locale.getDefault() calls in
    // DateTimeUtils. Resources in the new language come only from the returned Context.
    val locale = Locale(language);
    Locale.setDefault(locale);
    val config: Configuration = resources.configuration;
    config.setLocale(locale);
    config.setLayoutDirection(locale);
    return this.createConfigurationContext(config);
}

/**
 * The product is truncated toward zero, so 10 dp at density 2.625 gives 26 px.
 */
fun Int.dpToPx(context: Context) = (this * context.resources.displayMetrics.density).toInt()
