/*
 * Checks SLog end to end under Robolectric. Lines logged through NLog must land in the log file,
 * and the report sheet opened from Home must refuse short reasons and send a zip of the log. Every
 * test starts from TestDevice.resetSingletons, and the file paths are built from SLog's own
 * constants.
 */
package com.evtalor.supportsystem

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import com.google.android.material.textfield.TextInputEditText
import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.ui.activities.HomeActivity
import evtalor.nonstop.cam.utils.NLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class SLogTest {
    /**
     * A getter, so the path is rebuilt from the app's filesDir at each use.
     */
    private val logFile get() = File(TestDevice.app.filesDir, "${SLog.DIR_NAME}/${SLog.LOG_FILE_NAME}")

    @Before
    fun resetSingletons() = TestDevice.resetSingletons()

    /** Home's bug icon, as the user taps it. */
    private fun openReport(): Pair<HomeActivity, Dialog> {
        // setup() takes the activity through create, start and resume, so the tap lands on a shown
        // screen.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.findViewById<View>(evtalor.nonstop.cam.R.id.reportBugView).performClick()
        // The sheet is taken as the latest dialog shown, which relies on the tap having opened it.
        return activity to ShadowDialog.getLatestDialog()
    }

    @Test
    fun nlogLinesReachTheLogFile() {
        NLog.log("Cam", "recording started")
        NLog.logException("Cam", "merge failed", exception = IllegalStateException("no space"))
        val text = logFile.readText()
        // The expected text follows SLog's line format, level/tag: text, with the stack trace on
        // the next line, starting with the exception's class and message.
        assertTrue(text, text.contains("I/Cam: recording started"))
        assertTrue(text, text.contains("E/Cam: merge failed\njava.lang.IllegalStateException: no space"))
    }

    @Test
    fun emptyOrShortReasonIsRefused() {
        val (activity, dialog) = openReport()
        val reason = dialog.findViewById<TextInputEditText>(R.id.reason)
        // The field starts empty, so the first send hits the missing-detail error.
        dialog.findViewById<View>(R.id.send).performClick()
        assertEquals(activity.getString(R.string.detail_missing_error), reason.error)
        // too short has 9 characters, one under MIN_REASON_LENGTH of 10.
        reason.setText("too short")
        dialog.findViewById<View>(R.id.send).performClick()
        assertEquals(activity.getString(R.string.minimum_characters_error), reason.error)
        // Neither refused send starts an activity or closes the sheet.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun validReportSendsZipOfTheLog() {
        NLog.log("Cam", "before the report")
        val (activity, dialog) = openReport()
        // This reason has 30 characters, above the minimum of 10.
        dialog.findViewById<TextInputEditText>(R.id.reason).setText("Recording stops after a minute")
        dialog.findViewById<View>(R.id.send).performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(activity.getString(R.string.email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val zipFile = File(logFile.parentFile, activity.getString(R.string.bug_zip_file_name))
        // The authority is the package name plus .provider, and the zip sits in the same folder as
        // the log file.
        assertEquals(FileProvider.getUriForFile(activity, "evtalor.nonstop.cam.provider", zipFile), uri)
        // nextEntry returns null after the last entry, which ends the sequence; readBytes reads to
        // the end of the current entry.
        val entries = ZipInputStream(zipFile.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        // log.txt and additional_info.txt are the names this test expects final_log_name and
        // additional_file_name to give.
        assertTrue(entries["log.txt"]!!.contains("I/Cam: before the report"))
        assertTrue(entries["additional_info.txt"]!!.contains("Recording stops after a minute"))
        // A sent report closes the sheet.
        assertFalse(dialog.isShowing)
    }
}
