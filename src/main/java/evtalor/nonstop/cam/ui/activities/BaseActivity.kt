/*
 * Provides a base activity that applies the saved language, sets up the camera, checks the
 * subscription and offers shared UI helpers. setupCamera asks for camera and microphone
 * permission, waits for the CameraX provider and reads the back camera's supported qualities into
 * qualities. It then fills in a default resolution and tells cameraSetupListener.
 * checkSubscribeStatus updates Settings.isSubscribed from RevenueCat and drops a premium
 * resolution once the entitlement is gone. Activity results go to callbacks stored per request
 * code. A local broadcast receiver, active from onResume to onPause, either shows a toast or
 * offers to zip the draft's videos into the public Documents folder and delete the draft.
 */
package evtalor.nonstop.cam.ui.activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import android.util.Range
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.snackbar.Snackbar
import com.google.common.util.concurrent.ListenableFuture
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.restorePurchasesWith

import java.io.File

import net.lingala.zip4j.ZipFile

import the.explorer.quran.app.enums.Font

import evtalor.nonstop.cam.helper.FailureAlertHelper

import evtalor.nonstop.cam.App
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.helper.VideoJsonData
import evtalor.nonstop.cam.utils.FileUtils
import evtalor.nonstop.cam.utils.MyContextWrapper
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.Utils
import evtalor.nonstop.cam.utils.Utils.isOutOfSpaceError
import evtalor.nonstop.cam.utils.Utils.isQualityAPremium
import evtalor.nonstop.cam.utils.withParentName

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Assigned only when the user taps the export button, before createZipFile starts, and
     * dismissed from that method's UI-thread callbacks.
     */
    private lateinit var showFailureProgressBar: ProgressDialog
    /**
     * Set to true when the user opens the document picker from the export dialog.
     */
    var isFilesOpens = false

    val activity: BaseActivity
        get() = this

    /**
     * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var app: App
        private set

    /**
     * Holds the last toast shown so that showToast can cancel it before showing the next one.
     */
    private var toast: Toast? = null
    /**
     * These three are assigned only inside setupCamera, after permissions are granted; camera is
     * set only when a back camera exists.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var camera: Camera

    /**
     * Called only after qualities has been refilled and a default resolution chosen.
     */
    var cameraSetupListener: CameraSetupListener? = null

    /**
     * Pairs of request code and callback; several pairs may share one code, and the earliest one
     * added is used first.
     */
    private val onActivityResultCallbacks = mutableListOf<Pair<Int, (Int, Int, Intent?) -> Unit>>()

    /**
     * Stays empty until setupCamera succeeds, so setUpDefaultResolutionForDeviceIfNotSet saves
     * nothing before then.
     */
    val qualities = mutableListOf<Quality>()

    override fun attachBaseContext(newBase: Context?) {
        val savedLanguage = Settings.getDeviceSavedLanguage()
        Log.d("LanguageDebug", "attachBaseContext - Saved language: $savedLanguage")
        // Null when no language is saved or newBase is null, and that null is then passed to
        // super.
        val wrappedContext = savedLanguage?.let { newBase?.let { base ->
            MyContextWrapper.wrap(base, it)
        } }

        Log.d("LanguageDebug", "attachBaseContext - Context wrapped: ${wrappedContext != null}")

        super.attachBaseContext(wrappedContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the application class is not App.
        app = application as App

        NLog.log("AppState ${this::class.java.simpleName}", " is created")
    }

    /**
     * Both results arrive asynchronously, so Settings.isSubscribed keeps its old value until a
     * callback runs.
     */
    fun checkSubscribeStatus() {
        Purchases.sharedInstance.getCustomerInfoWith(
            onError = {
                log("RevenueCat", "Customer info error: ${it.message}")
                Settings.isSubscribed = false
            },
            onSuccess = { customerInfo ->
                val isActive =
                    customerInfo.entitlements.active["com.evtalor.nonstopcam.monthlypremium"]?.isActive == true
                Settings.isSubscribed = isActive
                if (!isActive) {
                    // Settings.isSubscribed was set false just above, so this clears the saved
                    // resolution if it is a premium quality.
                    resetResolutionIfUserIsNoLongerSubscribed()
                    // Restoring may bring back an entitlement the first lookup did not report
                    // active; the result then overwrites Settings.isSubscribed.
                    Purchases.sharedInstance.restorePurchasesWith(
                        onError = {
                            log("Restore", "Error restoring purchases: ${it.message}")
                            Settings.isSubscribed = false
                        },
                        onSuccess = { updatedInfo ->
                            val restoredActive =
                                updatedInfo.entitlements.active["com.evtalor.nonstopcam.monthlypremium"]?.isActive == true
                            log(
                                "Restore",
                                "Restored entitlements: ${updatedInfo.entitlements.active.keys}"
                            )
                            if (!restoredActive) {
                                // Runs while Settings.isSubscribed is still false from the outer
                                // callback, so the reset condition can pass before the flag takes
                                // the restored value.
                                resetResolutionIfUserIsNoLongerSubscribed()
                            }
                            Settings.isSubscribed = restoredActive
                        }
                    )
                }
            }
        )
    }


    private fun resetResolutionIfUserIsNoLongerSubscribed() {
        // A null saved resolution makes the right side null, not true, so nothing is reset.
        if (!Settings.isSubscribed && Settings.savedResolution?.let { isQualityAPremium(it) } == true) {
            Settings.savedResolution = null
            // If the camera has not been set up, qualities is empty and the resolution stays null
            // until setupCamera fills it.
            setUpDefaultResolutionForDeviceIfNotSet()
        }
    }


    fun showKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Toggling hides the keyboard if it is already showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }


    fun restartApp(context: Context) {
        Log.d("LanguageDebug", "Restarting app with saved language: ${Settings.getDeviceSavedLanguage()}")
        // Clearing the task removes every existing activity, and the new HomeActivity gets the
        // saved language through attachBaseContext.
        val restartIntent = Intent(context, HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        context.startActivity(restartIntent)


    }

    fun hideKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showSnackbar(@StringRes messageResId: Int, showForLongerTime: Boolean = false) {
        showSnackbar(getString(messageResId), showForLongerTime)
    }

    /**
     * Both overloads end in showSnackbarWithAction with no action button.
     */
    fun showSnackbar(message: String, showForLongerTime: Boolean = false) {
        showSnackbarWithAction(message, showForLongerTime)
    }

    fun setupCamera() {
        // Dexter asks for both permissions together and reports the outcome to
        // onPermissionsChecked.
        Dexter.withContext(this)
            .withPermissions(
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    report?.run {
                        // If any permission is denied, setup stops silently: qualities is
                        // unchanged and the listener is not called.
                        if (!areAllPermissionsGranted()) return@run

                        cameraProviderFuture = ProcessCameraProvider.getInstance(this@BaseActivity)
                        // Comes back here once the provider is ready, so get() does not block the
                        // main thread.
                        if (!cameraProviderFuture.isDone) return cameraProviderFuture.addListener(
                            { onPermissionsChecked(report) }, ContextCompat.getMainExecutor(this@BaseActivity))
                        // The future is done at this point, so get() returns right away.
                        cameraProvider = cameraProviderFuture.get()
                        // Removes whatever an earlier call bound before binding again.
                        cameraProvider.unbindAll()

                        try {
                            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                            if (cameraProvider.hasCamera(cameraSelector)) {
                                // Binds with no use cases, which gives access to the camera's
                                // CameraInfo.
                                camera = cameraProvider.bindToLifecycle(
                                    this@BaseActivity, cameraSelector,
                                )

                                val cameraInfo = camera.cameraInfo

                                val frameRates = cameraInfo.supportedFrameRateRanges

                                log("General Frame Rates: $frameRates")

                                val preview = Preview.Builder()
                                    .setTargetFrameRate(Range(60, 60))
                                    .build()

                                val recorder = Recorder.Builder()
                                    .setQualitySelector(QualitySelector.from(Quality.FHD))
                                    .build()

                                val videoCapture = VideoCapture.withOutput(recorder)

                                // The supported qualities are read from the recorder's
                                // capabilities for this camera.
                                val videoCap = Recorder.getVideoCapabilities(camera.cameraInfo)
                                val supportedQualities = videoCap.getSupportedQualities(
                                    DynamicRange.SDR
                                )

                                // Keeps only UHD, FHD, HD and SD, in the order reported; a device
                                // reporting FHD, HD and SD keeps all three.
                                val filteredQualities = mutableListOf<Quality>()
                                for (quality in supportedQualities) {
                                    if (quality in listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)) {
                                        filteredQualities.add(quality)
                                    }
                                }

                                // Only logs each quality's resolution and stabilization flag; a
                                // failure for one quality is logged and the loop moves on.
                                for (quality in filteredQualities) {
                                    try {
                                        val resolution = QualitySelector.getResolution(cameraInfo, quality)
                                        log("Quality: $quality, Resolution: $resolution")
                                        var isStabilizationSupported = videoCap.isStabilizationSupported
                                        log("Quality $quality stabilization supported: $isStabilizationSupported")
                                    } catch (e: Exception) {
                                        log("Error getting info for $quality: ${e.message}")
                                    }
                                }
                                // Clearing first means repeated setupCamera calls replace the list
                                // rather than adding duplicates.
                                qualities.clear()
                                qualities.addAll(filteredQualities)

                                setUpDefaultResolutionForDeviceIfNotSet()

                                // Not called when there is no back camera or when an exception is
                                // thrown above.
                                cameraSetupListener?.onQualitiesReady()
                            }
                        } catch (e: Exception) {
                            // Any exception thrown while binding or querying is logged with this
                            // text, and the listener is not called.
                            log("Exception: Camera Face is not supported")
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continues to the system permission dialog without showing a rationale first.
                    token?.continuePermissionRequest()
                }
            })
            .check()
    }


    fun setUpDefaultResolutionForDeviceIfNotSet() {
        // A resolution that is already saved, by the user or earlier, is never overwritten here.
        if (Settings.savedResolution != null) return
        // Preference is FHD, then HD, then SD, and UHD is never picked. For example, qualities
        // [UHD, HD] gives HD, and an empty list gives null.
        val defaultQuality = when {
            qualities.contains(Quality.FHD) -> Quality.FHD
            qualities.contains(Quality.HD) -> Quality.HD
            qualities.contains(Quality.SD) -> Quality.SD
            else -> null
        }

        defaultQuality?.let { Settings.savedResolution = it }
    }

    fun showSnackbarWithAction(
        message: String,
        showForLongerTime: Boolean = false,
        actionText: String? = null,
        actionCallback: (() -> Unit)? = null
    ) {
        // Anchored to the activity's content root view.
        val snackbar =
            Snackbar.make(
                findViewById(android.R.id.content),
                message,
                if (showForLongerTime) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT
            )

        if (actionText != null) {
            // The action dismisses the snackbar first, then runs the callback.
            snackbar.setAction(actionText) {
                snackbar.dismiss()
                actionCallback?.invoke()
            }
        }
        // The action text color is set even when no action was added.
        snackbar.setActionTextColor(getResColor(R.color.snack_bar_text_color))
        val snackbarView = snackbar.view
        val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)

        textView.setTextColor(getResColor(R.color.snack_bar_text_color))
        textView.typeface = Font.LATO_REGULAR.getTypeface(this)

        // Centered through textAlignment on Marshmallow and later, and through gravity on older
        // versions.
        if (Utils.hasMarshmallow()) {
            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        } else {
            textView.gravity = Gravity.CENTER
        }
        snackbarView.setBackgroundResource(R.drawable.snack_bar_bg)
        snackbar.show()
    }

    fun showToast(@StringRes textResId: Int, isLong: Boolean = false) {
        showToast(getString(textResId), isLong)
    }

    fun showToast(text: String, isLong: Boolean = false) {
        // Cancelling the previous toast stops toasts from queueing when called quickly in a row.
        toast?.cancel()
        toast = Toast.makeText(
            this,
            text,
            if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        )
        toast?.show()
    }

    fun getResColor(@ColorRes colorResId: Int): Int {
        return ContextCompat.getColor(this, colorResId)
    }

    fun isActivityFinishingOrDestroyed(): Boolean {
        return isFinishing || isDestroyed
    }

    fun sendLocalBroadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    fun registerLocalReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    fun unregisterLocalReceiver(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    fun startActivityForResult(
        intent: Intent?,
        requestCode: Int,
        callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null
    ) {
        // The callback is stored even when intent is null, in which case nothing is launched and
        // the entry stays pending.
        callback?.let { onActivityResultCallbacks.add(requestCode to it) }
        intent?.run { super.startActivityForResult(this, requestCode) }
    }

    @Deprecated("Deprecated in Java")
    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val iterator = onActivityResultCallbacks.iterator()
        while (iterator.hasNext()) {
            val (code, callback) = iterator.next()
            if (requestCode == code) {
                // Removing the entry before invoking it, then breaking, lets the callback register
                // a new entry for the same code without disturbing this loop.
                iterator.remove()
                callback.invoke(requestCode, resultCode, data)
                break
            }
        }

    }


    override fun onPause() {
        super.onPause()

        NLog.log("AppState ${this::class.java.simpleName}", " is Paused")
        // Paired with the registration in onResume, so only the activity in the foreground reacts
        // to failure broadcasts.
        unregisterLocalReceiver(showFailureBroadcast)
    }

    override fun onStop() {
        super.onStop()
        NLog.log("AppState ${this::class.java.simpleName}", " is Stopped")


    }

    override fun onDestroy() {
        super.onDestroy()

        NLog.log("AppState ${this::class.java.simpleName}", " is Destroyed")
    }

    private val showFailureBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // At three or more failures the export alert is shown; below that only a toast
            // appears. This receiver never increases the count.
            if (Settings.numberOfFailures >= 3) {
                // If the extra is missing, nothing is shown and the failure count is not reset.
                val data = intent?.getParcelableExtra<FailureAlertHelper>("FailureData")
                data?.run {
                    // Null entries in the queue are dropped before zipping.
                    showTranscoderFailAlert(queue.filterNotNull(), draftDir)
                    // Reset right after showing the alert, so the next failures start counting
                    // from zero.
                    Settings.numberOfFailures = 0
                }
            } else {
                showToast(getString(R.string.process_failed_please_try_again))
                NLog.log("Failure attempt ${Settings.numberOfFailures}")
            }
        }
    }

    override fun onResume() {
        super.onResume()

        NLog.log("AppState ${this::class.java.simpleName}", " is resuming")
        // The action string must match the broadcast sender's exactly.
        registerLocalReceiver(showFailureBroadcast, IntentFilter("MERGE_THREE_TIMES_FAILED"))
    }

    /**
     * The negative button only closes the dialog; the positive one shows progress and starts the
     * zip export.
     */
    private fun showTranscoderFailAlert(queue: List<VideoJsonData>, draftDir: DraftDir) {
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
            .setTitle(
                getString(R.string.process_fail)
            )
            .setMessage(
                getString(R.string.due_to_some_reasons_we_cannot_merge_the_videos_do_you_want_the_individual_chunks)
            )
            .setNegativeButton(getString(R.string.no), null)
            .setPositiveButton(getString(R.string.export_and_delete)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Assigned before createZipFile runs, so the later dismiss calls have a dialog to
                // act on.
                showFailureProgressBar = ProgressDialog.show(this, null, getString(R.string.exporting_video))
                createZipFile(queue, draftDir)
            }
            .create()

        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
    }

    private fun createZipFile(
        filesToZip: List<VideoJsonData>,
        draftDir: DraftDir
    ) {
        // Zipping and file work run on a background pool, off the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            try {

                // Kept for the success message and for building the picker's starting location.
                var folderPath = ""
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS
                    ),
                    "Nonstop Drafts"
                )

                folderPath = dir.absolutePath
                if (!dir.exists()) dir.mkdirs()
                // The millisecond timestamp keeps successive exports from overwriting each other.
                val zipFile = File(dir, "Nonstop" + System.currentTimeMillis() + ".zip")
                val files: MutableList<File> = mutableListOf()
                for (item in filesToZip) {
                    // Each entry contributes only its video file to the zip.
                    files.add(File(item.videoFile.toURI()))
                }
                // Writes every file into the archive; a failure such as running out of space goes
                // to the catch below.
                ZipFile(zipFile).addFiles(files)

                runOnUiThread {
                    // The activity may have finished while the zip was being written.
                    if (isActivityFinishingOrDestroyed()) return@runOnUiThread
                    showFailureProgressBar.dismiss()

                    val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialogStyle)
                        .setMessage(getString(R.string.zip_file_saved_on_path) + folderPath)
                        .setNegativeButton(getString(R.string.dismiss)) { dialog, _ ->
                        }.setPositiveButton(getString(R.string.open_path)) { it, _ ->
                            isFilesOpens = true
                            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = "application/zip"
                                // The picker opens at a document URI of the folder, not at its path.
                                putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                                    "com.android.externalstorage.documents",
                                    "primary:" + File(folderPath).relativeTo(Environment.getExternalStorageDirectory())))
                            }
                            // The picker shows zip files only, since the type is set to
                            // application/zip.
                            startActivity(intent)
                            it.dismiss()
                        }.create()

                    dialog.show()
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
                }

                // Deletion is reached only after the zip was written. It runs separately from the
                // dialog, whatever the user chooses.
                AsyncTask.THREAD_POOL_EXECUTOR.execute {
                    draftDir.run(FileUtils::deleteRecursive)
                }
            } catch (e: Exception) {
                // Out-of-space errors are told as such; any other exception is printed and told as
                // a failure. Either way the progress dialog is dismissed.
                if (isOutOfSpaceError(e)) {
                    NLog.log("Exporting draft ${draftDir.withParentName()} failed with out of space error")
                } else {
                    e.printStackTrace()
                }
                runOnUiThread {
                    // The dialog and toast are touched only while the activity is still alive.
                    if (!isActivityFinishingOrDestroyed()) {
                        showFailureProgressBar.dismiss()
                        showToast(if (isOutOfSpaceError(e)) R.string.insufficient_space else R.string.process_failed_please_try_again)
                    }
                }
            }
        }
    }

    /**
     * Both permission checks pass this activity as the context to Utils.
     */
    fun hasPermission(permission: String) = Utils.hasPermission(this, permission)

    fun hasPermissions(vararg permissions: String) = Utils.hasPermissions(this, *permissions)

    fun log(text: String) = NLog.log(text)

    /**
     * The tag defaults to "Nonstop" when only the text is given by name.
     */
    fun log(tag: String = "Nonstop", text: String, exception: Exception? = null) =
        NLog.log(tag, text, exception)
}
