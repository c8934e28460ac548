package com.evtalor.supportsystem

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.InputType
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import com.evtalor.supportsystem.databinding.SendDialogBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Logger of the support module: keeps a log file in the app's private storage and sends it,
 * zipped with the user's description, by e-mail from the "Report a bug" sheet.
 */
object SLog {
    /** A reason shorter than this is refused with minimum_characters_error. */
    const val MIN_REASON_LENGTH = 10

    /** Folder under filesDir holding the log file and the report zip; shared through xml/provider_path. */
    const val DIR_NAME = "support"
    const val LOG_FILE_NAME = "support_log.txt"

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized append.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * @param saveToFile false writes the line to the Android log only.
     */
    fun logInfo(tag: String, text: String, saveToFile: Boolean, exception: Exception?) {
        Log.i(tag, text, exception)
        if (saveToFile) append("I", tag, text, exception)
    }

    fun logError(tag: String, text: String, saveToFile: Boolean, exception: Exception?) {
        Log.e(tag, text, exception)
        if (saveToFile) append("E", tag, text, exception)
    }

    private fun getLogFile(context: Context): File = File(File(context.filesDir, DIR_NAME), LOG_FILE_NAME)

    @Synchronized
    private fun append(level: String, tag: String, text: String, exception: Exception?) {
        // Before init, appContext is null and nothing is written, so the line reaches the Android
        // log only.
        val file = getLogFile(appContext ?: return)
        try {
            file.parentFile?.mkdirs()
            // The stack trace follows on its own lines, with its trailing newline trimmed so each
            // entry ends with exactly one newline.
            val trace = exception?.let { "\n" + it.stackTraceToString().trimEnd() } ?: ""
            // An entry reads as the timestamp, then for example "E/Camera: text", then any trace.
            file.appendText("${dateFormat.format(Date())} $level/$tag: $text$trace\n")
        } catch (e: Exception) {
            // A failed write is reported to the Android log and is not passed on to the caller.
            Log.e("SLog", "Could not write the log file", e)
        }
    }

    private var appContext: Context? = null

    /** Where the log file is kept; lines logged before this go to the Android log only. */
    fun init(context: Context) {
        // The application context is kept so that an Activity passed here is not held by the
        // singleton.
        appContext = context.applicationContext
    }

    /**
     * Shows the bug report sheet; "send" checks the reason, zips the log and opens the e-mail chooser.
     */
    fun sendReport(activity: Activity) {
        val binding = SendDialogBinding.inflate(activity.layoutInflater)
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(binding.root)
        binding.showDetails.setOnClickListener {
            binding.reason.setHint(R.string.bug_detail_hint)
            binding.reason.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            binding.reason.minLines = 4
            binding.showDetails.visibility = View.GONE
        }
        binding.send.setOnClickListener {
            // Trimmed, so a reason of only spaces counts as empty.
            val reason = binding.reason.text?.toString()?.trim() ?: ""
            val error = getReasonError(reason)
            if (error != null) {
                binding.reason.error = activity.getString(error)
                // The sheet stays open and shows the error under the field.
                return@setOnClickListener
            }
            val zip = createReportZip(activity, reason)
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the zip's folder.
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", zip)
            // message/rfc822 offers mainly e-mail apps in the chooser.
            val intent = Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject))
                .putExtra(Intent.EXTRA_TEXT, reason)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.chooser_title)))
            dialog.dismiss()
        }
        dialog.show()
    }

    /** The string id of the reason's error, or null when the reason may be sent. */
    private fun getReasonError(reason: String): Int? = when {
        reason.isEmpty() -> R.string.detail_missing_error
        // Length is counted after trimming: 9 characters are refused and 10 pass.
        reason.length < MIN_REASON_LENGTH -> R.string.minimum_characters_error
        else -> null
    }

    /** Zips the log file (as final_log_name) and the reason with app and device facts (as additional_file_name). */
    @Synchronized
    private fun createReportZip(context: Context, reason: String): File {
        // Like append, this is synchronized on SLog, so no line is added while the log is being
        // copied. The folder is made here because no log line may have been written yet.
        val dir = File(context.filesDir, DIR_NAME).apply { mkdirs() }
        val log = getLogFile(context)
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val additional = "Reason: $reason\nApp: ${context.packageName} ${info.versionName}\n" +
                "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n"
        // The same name is used each time, so a new report overwrites the previous zip.
        val zip = File(dir, context.getString(R.string.bug_zip_file_name))
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry(context.getString(R.string.final_log_name)))
            // With no log file yet, the log entry is still added, empty.
            if (log.exists()) log.inputStream().use { it.copyTo(out) }
            out.closeEntry()
            out.putNextEntry(ZipEntry(context.getString(R.string.additional_file_name)))
            // toByteArray encodes the text as UTF-8.
            out.write(additional.toByteArray())
            out.closeEntry()
        }
        return zip
    }
}
