/*
 * Routes app log messages to the support logging system and Logcat, and in non-debug builds also
 * reports exceptions to Firebase Crashlytics. The shorter log overloads fill in the default tag
 * and a null exception. logException writes the plain log first, then does the reporting.
 */
package evtalor.nonstop.cam.utils

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evtalor.supportsystem.SLog
import evtalor.nonstop.cam.App

object NLog {
    const val TAG: String = "Nonstop"
    private var versionName: String? = null
    private var versionCode: Long = 0

    fun init(context: Context) {
        versionName = Utils.getVersionName(context)
        versionCode = Utils.getVersionCode(context)
    }

    fun log(text: String?) {
        log(TAG, text)
    }

    fun log(tag: String?, text: String?) {
        log(tag, text, null)
    }

    fun log(
        tag: String? = TAG,
        text: String?,
        exception: Exception? = null
    ) {
        SLog.logInfo(tag ?: "", text ?: "", true, exception)

        // Logcat always uses the fixed tag "NLogs", whatever tag was passed in.
        Log.d("NLogs", "$text" )

    }


    fun logException(
        tag: String? = TAG,
        text: String? = null,
        map: Map<String, Any>? = null,
        exception: Exception?
    ) {
        log(tag, text ?: "", exception)

        // Debug builds stop after the info log, so neither Crashlytics nor SLog.logError receives
        // the error.
        if (App.isInDebugMode()) {
            return
        }

        if (exception != null) {
            val formattedErrorMessage = Utils.getFormattedErrorMessage(text, map)
            if (formattedErrorMessage.isNotEmpty()) {
                FirebaseCrashlytics.getInstance().log(formattedErrorMessage)
            }
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
        // Reached even when exception is null, so an error entry is written without any
        // Crashlytics report.
        SLog.logError(tag ?: "", text ?: "", true, exception)
    }
}
