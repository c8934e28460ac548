/*
 * Stores the app's settings in one private SharedPreferences file and exposes each setting through
 * a property or a getter/setter pair on a singleton. init must run before any accessor, because
 * the lateinit preferences field is unset until then and any read or write would throw. Most
 * setters write with apply(), which returns before the data reaches disk, while the language
 * setter blocks until the write is done. targetVideoResolution and
 * shouldApplyVideoResolutionStrategy store nothing themselves and are recomputed from
 * savedResolution on each read.
 */
package evtalor.nonstop.cam

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.Size
import androidx.camera.video.Quality
import androidx.core.content.edit
import evtalor.nonstop.cam.utils.getNameString
import evtalor.nonstop.cam.utils.toQuality

object Settings {

    /**
     * Set only by init; every accessor below dereferences it.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Calling this again simply re-binds to the same named file.
     */
    fun init(context: Context) {
        preferences = context.getSharedPreferences(
            SETTINGS, Context.MODE_PRIVATE
        )
    }

    private const val IS_HELP_SHOWN = "IS_HELP_SHOWN"
    var isHelpShown
        get() = preferences.getBoolean(IS_HELP_SHOWN, false)
        set(value) {
            val edit = preferences.edit()
            edit.putBoolean(IS_HELP_SHOWN, value)
            edit.apply()
        }

    private const val IS_CONFIGURED = "IS_CONFIGURED"
    var isConfigured
        get() = preferences.getBoolean(IS_CONFIGURED, false)
        @JvmName("setIsConfigured")
        set(value) {
            val edit = preferences.edit()
            edit.putBoolean(IS_CONFIGURED, value)
            edit.apply()
        }


    private const val SHOULD_USE_HD = "SHOULD_USE_HD"
    /**
     * Stored under the SHOULD_USE_HD key as an int, and reads -1 until a value has been written.
     */
    var cameraQuality
        get() = preferences.getInt(SHOULD_USE_HD, -1)
        set(value) {
            val edit = preferences.edit()
            edit.putInt(SHOULD_USE_HD, value)
            edit.apply()
        }

    private const val CAN_FLIP_CAMERA = "CAN_FLIP_CAMERA"
    /**
     * Unlike most flags here, this one defaults to true when never set.
     */
    var canFlipCamera
        @JvmName("canFlipCamera")
        get() = preferences.getBoolean(CAN_FLIP_CAMERA, true)
        set(value) {
            val edit = preferences.edit()
            edit.putBoolean(CAN_FLIP_CAMERA, value)
            edit.apply()
        }


    private const val FLASH_STATUS = "FLASH_STATUS"
    var shouldTurnFlashOn
        @JvmName("shouldTurnFlashOn")
        get() = preferences.getBoolean(FLASH_STATUS, false)
        set(turnOn) {
            val edit = preferences.edit()
            edit.putBoolean(FLASH_STATUS, turnOn)
            edit.apply()
        }


    private const val FRONT_CAMERA = "FRONT_CAMERA"
    var shouldUseFrontCamera
        @JvmName("shouldUseFrontCamera")
        get() = preferences.getBoolean(FRONT_CAMERA, false)
        set(userFrontCamera) {
            val edit = preferences.edit()
            edit.putBoolean(FRONT_CAMERA, userFrontCamera)
            edit.apply()
        }


    private const val MUTE_RECORDING = "MUTE_RECORDING"
    var shouldMuteRecording
        @JvmName("shouldMuteRecording")
        get() = preferences.getBoolean(MUTE_RECORDING, false)
        set(mute) {
            val edit = preferences.edit()
            edit.putBoolean(MUTE_RECORDING, mute)
            edit.apply()
        }

    private const val SHOW_REVIEW_DIALOGUE = "SHOW_REVIEW_DIALOGUE"

    /**
     * Defaults to true, so the dialogue counts as enabled until something stores false.
     */
    var shouldShowReviewDialogue
        get() = preferences.getBoolean(SHOW_REVIEW_DIALOGUE, true)
        set(value) {
            val edit = preferences.edit()
            edit.putBoolean(SHOW_REVIEW_DIALOGUE, value)
            edit.apply()
        }


    private const val NUMBER_OF_LAUNCHES = "NUMBER_OF_LAUNCHES"

    var numberOfLaunches
        get() = preferences.getInt(NUMBER_OF_LAUNCHES, 0)
        set(count) {
            // The KTX edit block applies asynchronously by default, the same as the explicit
            // apply() calls elsewhere.
            preferences.edit {
                putInt(NUMBER_OF_LAUNCHES, count)
            }
        }


    private const val SAVED_LANGUAGE = "SAVED_LANGUAGE"
    /**
     * The preference key; read the language with getDeviceSavedLanguage.
     */
    val savedLanguageKey
        get() = SAVED_LANGUAGE

    /**
     * Falls back to "en" when nothing is stored; the return type stays nullable because getString
     * is declared nullable.
     */
    fun getDeviceSavedLanguage(): String? =
        preferences.getString(SAVED_LANGUAGE, "en").also {
            Log.d("LanguageDebug", "Getting saved language: $it")
        }

    fun setDeviceSavedLanguage(language: String) {
        Log.d("LanguageDebug", "Setting language to: $language")
        // Use commit to ensure it's saved synchronously
        preferences.edit(commit = true) {
            putString(SAVED_LANGUAGE, language)
        }
        Log.d("LanguageDebug", "Language saved to preferences with apply()")
    }

    private const val SAVED_RESOLUTION = "SAVED_RESOLUTION"
    var savedResolution: Quality?
        get() = preferences.getString(SAVED_RESOLUTION, "")?.toQuality()
        set(value) {
            val edit = preferences.edit()
            // Writing null removes the key, so a later read falls back to the default string.
            edit.putString(SAVED_RESOLUTION, value?.getNameString())
            edit.apply()
        }

    private const val NUMBER_OF_FAILURES = "NUMBER_OF_FAILURES"

    var numberOfFailures
        get() = preferences.getInt(NUMBER_OF_FAILURES, 0)
        set(value) {
            val edit = preferences.edit()
            edit.putInt(NUMBER_OF_FAILURES, value)
            edit.apply()
        }
    private const val IS_SUBSCRIBED = "IS_SUBSCRIBED"


    var isSubscribed: Boolean
        @JvmName("getIsSubscribed")
        get() = preferences.getBoolean(IS_SUBSCRIBED, false)
        @JvmName("setIsSubscribed")
        set(value) {
            val edit = preferences.edit()
            edit.putBoolean(IS_SUBSCRIBED, value)
            edit.apply()
        }


    /**
     * Name of the shared preferences file holding these settings.
     */
    private const val SETTINGS = "SETTINGS"

    fun getSettingsKey(): String = SETTINGS

    private const val RECORDING_RESOLUTION = "RECORDING_RESOLUTION"

    fun getRecordingResolution(): Size? {
        // Returns null when no resolution has ever been saved.
        val resolution = preferences.getString(RECORDING_RESOLUTION, null) ?: return null
        // Expects the "WIDTHxHEIGHT" form written by setRecordingResolution, e.g. "1920x1080"
        // gives Size(1920, 1080). A string with no 'x' throws on destructuring, and non-numeric
        // parts throw NumberFormatException.
        val (width, height) = resolution.split('x')
        return Size(width.toInt(), height.toInt())
    }

    fun setRecordingResolution(recordingResolution: Size) {
        val editor = preferences.edit()
        // Written in the same "WIDTHxHEIGHT" form that getRecordingResolution splits on 'x'.
        editor.putString(
            RECORDING_RESOLUTION,
            "${recordingResolution.width}x${recordingResolution.height}"
        )
        editor.apply()
    }


    /**
     * Maps the stored quality to a fixed size, e.g. FHD gives 1920x1080. A null or unlisted
     * quality yields null.
     */
    val targetVideoResolution
        get() = when (savedResolution) {
            Quality.HD -> {
                Size(1280, 720)
            }

            Quality.FHD -> {
                Size(1920, 1080)
            }

            Quality.UHD -> {
                Size(3840, 2160)
            }

            Quality.SD -> {
                Size(640, 480)
            }

            else -> {
                null
            }
        }

    /**
     * True whenever savedResolution decodes to a non-null quality, even one with no mapping in
     * targetVideoResolution.
     */
    val shouldApplyVideoResolutionStrategy
        @JvmName("shouldApplyVideoResolutionStrategy")
        get() = savedResolution != null

}
