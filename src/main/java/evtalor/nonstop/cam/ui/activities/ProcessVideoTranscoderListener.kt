/*
 * Receives transcoding callbacks on behalf of ConfigurationActivity and turns their outcome into a
 * camera setting or a retry. A progress report cancels the transcode held in mTranscodeFuture and
 * stores the activity's commonQuality in Settings.cameraQuality. Completion or cancellation
 * finishes the activity, with RESULT_OK when it was opened from home. A failure relaunches
 * ConfigurationActivity with iteration raised by one, so the new instance skips one more shared
 * quality.
 */
package evtalor.nonstop.cam.ui.activities

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.camera.video.Quality
import com.otaliastudios.transcoder.TranscoderListener
import java.util.concurrent.Future
import kotlin.jvm.internal.Ref
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.enums.CameraSelectorEnum
import evtalor.nonstop.cam.utils.getNameString

class ProcessVideoTranscoderListener(private val mTranscodeFuture: Ref.ObjectRef<Future<Void>>, private val activity: ConfigurationActivity, private val tag: String) : TranscoderListener {
    override fun onTranscodeProgress(progress: Double) {
        // element can still be null if the future has not been stored yet; cancel(true) may also
        // interrupt a running task.
        mTranscodeFuture.element?.cancel(true)
        // SD or a null commonQuality leaves Settings.cameraQuality unchanged.
        if (activity.commonQuality == Quality.UHD) {
            Settings.cameraQuality = CameraSelectorEnum.UHD.value
        }
        else if (activity.commonQuality == Quality.FHD) {
            Settings.cameraQuality = CameraSelectorEnum.FHD.value

        }
        else if (activity.commonQuality == Quality.HD) {
            Settings.cameraQuality = CameraSelectorEnum.HD.value
        }


        activity.log(
            "ConfigurationActivity",
            "Camera Quality set to " + activity.commonQuality?.let { getNameString(it) }
        )
        Log.e(tag,"FHD")

        Log.e(tag, "==========" + progress)
    }

    override fun onTranscodeCompleted(successCode: Int) {
        Log.e(tag, "SuccessCode $successCode")

        if (activity.isFromHomeActivity){
            activity.setResult(Activity.RESULT_OK)
        }


        activity.finish()
    }

    override fun onTranscodeCanceled() {
        Log.e(tag,"Transcoder Cancelled")
        if (activity.isFromHomeActivity){
            activity.setResult(Activity.RESULT_OK)
        }
        activity.finish()
    }

    override fun onTranscodeFailed(exception: Throwable) {
        activity.log(
            "ConfigurationActivity",
            "Failed with " + activity.commonQuality
        )
        Settings.canFlipCamera = false
        // This trims only the old instance's list; the new instance rebuilds qualitiesList and
        // applies the incremented iteration.
        activity.qualitiesList.removeAt(0)
        val intent = Intent(activity, ConfigurationActivity::class.java)
        // Example: a failure at iteration 0 relaunches with 1, so the new instance drops the first
        // shared quality and tries the next one.
        activity.iteration++
        intent.putExtra("ITERATION", activity.iteration)
        intent.putExtra("IS_FROM_HOME", activity.isFromHomeActivity)
        activity.finish()
        activity.startActivity(intent)
        // Passing 0 for both animations replaces the screen without a visible transition.
        activity.overridePendingTransition(0, 0)
        Log.e(tag, "HD")

       Log.e(tag,"Transcoder Failed")
    }


}
