/*
 * Collects stateless helpers used across the camera app: unit and screen-size conversions,
 * API-level and permission checks, a free-storage lookup, and a dialog that sends the user to the
 * app's permission settings. It also covers error-message formatting, video metadata reading,
 * package version lookup, file sorting, raw-resource reading and CameraX quality mapping. Each
 * function takes what it needs as arguments and shares no state with the others, so they can be
 * called in any order.
 */
package evtalor.nonstop.cam.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import androidx.camera.video.Quality
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.helper.SizeWrapper
import evtalor.nonstop.cam.ui.activities.BaseActivity
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog

object Utils {
    /**
     * Scales by densityDpi over the 160 dpi baseline: on a 480 dpi screen, 24 dp becomes 24 * 3 =
     * 72 px.
     */
    fun toPixel(context: Context, dp: Float): Float {
        val scale = context.resources.displayMetrics.densityDpi.toFloat()
        return dp * (scale / 160f)
    }

    fun toDp(context: Context, pixel: Float): Float {
        val scale = context.resources.displayMetrics.densityDpi.toFloat()
        return pixel / (scale / 160f)
    }

    /**
     * Uses scaledDensity, which includes the user's font-size setting, unlike the dp conversions
     * above.
     */
    fun pixelToSp(context: Context, pixel: Float): Float {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return pixel / fontScale
    }

    fun spToPixel(context: Context, sp: Float): Float {
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        return sp * scaledDensity
    }

    fun screenHeightInPixels(context: Context): Int {
        return context.resources.displayMetrics.heightPixels;
    }

    fun screenWidthInPixels(context: Context): Int {
        return context.resources.displayMetrics.widthPixels;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; a missing resource gives id 0,
     * and the height is then reported as 0.
     */
    fun heightOfStatusBar(context: Context): Int {
        val resourceId = context.resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android"
        )
        return if (resourceId > 0)
            context.resources.getDimensionPixelSize(resourceId) else 0;
    }

    fun heightOfToolBar(context: Context): Int {
        return context.resources.getDimension(R.dimen.toolbar_height).toInt()
    }

    fun screenHeightWithoutStatusBar(context: Context):Int{
        return screenHeightInPixels(context) - heightOfStatusBar(context)
    }

    fun screenHeightWithoutStatusBarAndToolbar(context: Context):Int{
        return screenHeightWithoutStatusBar(context) - heightOfToolBar(context)
    }


    fun isTablet(context: Context):Boolean{
        return context.resources.getBoolean(R.bool.is_tablet)
    }

    fun hasNougat(): Boolean {
        return true
    }

    /**
     * Treats a status bar taller than 24 dp as a sign of a display cutout; on a 480 dpi device,
     * any status bar above 72 px counts.
     */
    fun hasCutout(context: Context): Boolean {
        return heightOfStatusBar(context) > toPixel(
            context,
            24f
        )
    }

    fun hasMarshmallow() = true

    fun hasOreo() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun has9Pie() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    fun hasQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Because hasMarshmallow always returns true, this always comes down to checkSelfPermission.
     */
    fun hasPermission(context: Context, permission: String) = !hasMarshmallow() || context
        .checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * With no permissions passed, all returns true.
     */
    fun hasPermissions(context: Context, vararg permissions: String) = permissions.all {
        hasPermission(
            context,
            it
        )
    }

    /**
     * A null exception message yields false.
     */
    fun isOutOfSpaceError(e: Exception): Boolean {
        return e.message?.contains(
            "No space left on device",
            ignoreCase = true
        ) == true
    }

    fun getFreeInternalMemory(): Long {
        val dir = Environment.getDataDirectory()
        return getFreeMemory(dir)
    }

    /**
     * Counts only the blocks available to the app, in bytes; for example, 1,000 blocks of 4,096
     * bytes give 4,096,000.
     */
    private fun getFreeMemory(path: File): Long {
        val stat = StatFs(path.absolutePath)
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    fun showOpenPermissionSettingsDialog(
        baseActivity: BaseActivity,
        messageResId: Int,
        backFromPermissionSettingsCallback: () -> Unit
    ) {

        val dialog =
            ListBottomSheetDialog(baseActivity)
        dialog.addOptions(
            listOf(
                ListBottomSheetDialog.Companion.Data(
                    null,
                    baseActivity.getString(R.string.open_permission_settings)
                ),
                ListBottomSheetDialog.Companion.Data(
                    null,
                    baseActivity.getString(R.string.cancel)
                )
            )
        )

        dialog.setMessage(baseActivity.getString(messageResId), true)

        // Option order matters: index 0 opens the settings screen, and index 1, cancel, runs
        // nothing here.
        dialog.optionClickListener = { optionIndex, _ ->
            if (optionIndex == 0) {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                ).apply {
                    data = Uri.fromParts(
                        "package",
                        baseActivity.packageName,
                        null
                    )
                }
                // The callback is invoked only from the result lambda given to BaseActivity's
                // startActivityForResult, not at the moment the option is tapped.
                baseActivity.startActivityForResult(intent, 17836) { _, _, _ ->
                    backFromPermissionSettingsCallback()
                }
            }
        }


        dialog.show()
    }

    fun toTwoDigits(value: Int): String {
        // Values below 10 get a leading zero: 7 gives "07" and 12 gives "12".
        return if (value < 10) {
            "0" + value
        } else {
            value.toString()
        }
    }

    fun getFormattedErrorMessage(
        text: String?,
        map: Map<String, Any?>?
    ): String {
        val sb = StringBuilder()

        if (text != null) {
            sb.append(text)
        }

        // Each map entry goes on its own line as "key: value", with a newline only when something
        // precedes it. Text "Upload failed" with map {id=3} gives "Upload failed\nid: 3", while
        // null text with an empty map gives an empty string.
        map?.forEach {
            if (sb.isNotEmpty()) {
                sb.append('\n')
            }
            sb.append(it.key).append(": ").append(it.value)
        }

        return sb.toString();
    }


    /**
     * Returns the duration in milliseconds as reported by MediaMetadataRetriever. A missing file,
     * missing or non-numeric metadata, a negative value or any exception all yield 0 rather than
     * throwing.
     */
    @Throws(IOException::class)
    fun getVideoDuration(videoFile: File): Long {
        if (!videoFile.exists()) {
            NLog.log("We were supposed to get this file's duration but it didn't exist " + videoFile.absolutePath)
            return 0L
        }

        var duration: Long

        val retriever = MediaMetadataRetriever()
        try {
            FileInputStream(videoFile).use { retriever.setDataSource(it.fd) }

            duration = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
            )?.toLongOrNull() ?: -1L

            if (duration < 0) {
                NLog.log("Retrieved an invalid duration: $duration for file ${videoFile.absolutePath}")
                duration = 0
            }
        } catch (e: Exception) {
            NLog.log("Exception occurred while retrieving duration $e , file is ${videoFile.absolutePath}")
            duration = 0
        } finally {
            // Released in finally so the retriever is freed on every path, including after an
            // exception.
            retriever.release()
        }
        return duration
    }

    /**
     * Gets the real size of the video, accounting for rotation.
     */
    @Throws(Exception::class)
    fun getVideoSize(videoFile: File): SizeWrapper {
        val metadataRetriever = MediaMetadataRetriever()
        val rotation: Int
        val rawWidth: Int
        val rawHeight: Int
        try {
            metadataRetriever.setDataSource(videoFile.absolutePath)

            // Missing metadata becomes -1; a non-numeric value makes toInt throw, and that
            // exception propagates after the finally block.
            rotation = metadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            )?.toInt() ?: -1

            rawWidth =
                metadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                )?.toInt() ?: -1
            rawHeight = metadataRetriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )?.toInt() ?: -1
        } finally {
            // Also released when setDataSource fails or the metadata is not numeric.
            metadataRetriever.release()
        }

        // Quarter turns swap the axes: a raw 1920x1080 video with rotation 90 gives 1080x1920. A
        // missing rotation (-1) reaches the else branch and throws, while a missing width or
        // height stays -1 in the result.
        return when (rotation) {
            90, 270 -> SizeWrapper(rawHeight, rawWidth)
            0, 180 -> SizeWrapper(rawWidth, rawHeight)
            else -> throw Exception("Rotation must be 0, 90, 180 or 270, but it was $rotation")
        }
    }

    fun getVersionName(context: Context): String {
        val packageManager: PackageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(
            context.packageName,
            0
        )
        return packageInfo.versionName ?: "Unknown"
    }

    fun getVersionCode(context: Context): Long {
        val packageManager: PackageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(
            context.packageName,
            0
        )
        // longVersionCode exists from API 28; older devices fall back to the int versionCode.
        return if (Utils.has9Pie()) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    fun getSortedFilesByCreationTime(draftDir: File): List<File> {
        // listFiles returns null when draftDir is not a directory or cannot be read, which gives
        // an empty list here; otherwise results are sorted oldest first.
        return draftDir.listFiles()?.let { files ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                files.sortedBy {
                    Files.readAttributes(
                        it.toPath(),
                        BasicFileAttributes::class.java
                    ).creationTime().toMillis()
                }
            } else {
                // Before API 26 the java.nio.file API is unavailable, so the last-modified time is
                // used instead of creation time.
                files.sortedBy { it.lastModified() }
            }
        } ?: emptyList()
    }

    fun readRawResource(context: Context, resourceId: Int): String {
        val stringBuilder = StringBuilder()
        return try {
            context.resources.openRawResource(resourceId).use { inputStream ->
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    reader.forEachLine {
                        // Every line, including the last, ends with a newline, so the result gains
                        // a trailing newline even when the raw file lacks one.
                        stringBuilder.append(it).append("\n")
                    }
                }
            }
            stringBuilder.toString()
        } catch (e: IOException) {
            // Only IOException is caught; a missing resource id throws
            // Resources.NotFoundException, which is not an IOException and propagates.
            e.printStackTrace()
            ""
        }
    }

    /**
     * The value is not multiplied by 100, and Locale.US keeps the decimal separator as a dot: 0.5f
     * gives "0.50%", and 42f with 0 places gives "42%".
     */
    fun formatPercentageEnUs( value: Float, decimalPlaces: Int = 2): String {
        val formattedValue = String.format(Locale.US, "%.${decimalPlaces}f", value)
        return "$formattedValue%"
    }

    /**
     * Any name that matches none of the four qualities falls back to Quality.HD.
     */
    fun getQualityObject(name: String): Quality {
        return when (name) {
            getNameString(Quality.UHD) -> Quality.UHD
            getNameString(Quality.FHD) -> Quality.FHD
            getNameString(Quality.HD) -> Quality.HD
            getNameString(Quality.SD) -> Quality.SD
            else -> Quality.HD
        }
    }

    /**
     * Only UHD is treated as premium; isQualityAPremium checks membership in this list.
     */
    fun getPremiumQualities() = listOf(
        Quality.UHD
    )

    fun isQualityAPremium(quality: Quality) = getPremiumQualities().contains(quality)
}
