package evtalor.nonstop.cam

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.time.Duration

/**
 * The device part of the host for the start program and the tests: the permissions a user grants
 * at the prompts, a back and a front camera on Robolectric's camera stand-in (with the encoder
 * profiles of CameraProfilesShadow), and a look at what a screen shows.
 */
object TestDevice {

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS
    )

    fun addCameras() {
        val manager = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT).forEach { (id, facing) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val shadow = shadowOf(characteristics)
            shadow.set(CameraCharacteristics.LENS_FACING, facing)
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            val map = StreamConfigurationMapBuilder.newBuilder()
            listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720), Size(640, 480)).forEach { size ->
                listOf(34, 35, 33).forEach { format -> map.addOutputSize(format, size) }
            }
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            manager.addCamera(id, characteristics)
        }
    }

    /** FileProvider keeps its roots in a static cache that outlives one test's app folders. */
    fun clearFileProviderCache() = FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

    /** Runs the main looper for the given time, as the app's handlers would see it pass. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Every text the screen shows, in view order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A PNG of what the activity's window shows (needs @GraphicsMode(NATIVE)). */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
