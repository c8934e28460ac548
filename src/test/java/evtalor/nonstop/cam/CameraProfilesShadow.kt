package evtalor.nonstop.cam

import android.media.CamcorderProfile
import android.media.EncoderProfiles
import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Part of the camera device stand-in: the encoder profiles a device reports for its cameras
 * (2160p, 1080p, 720p and 480p, H.264 with AAC, up to [maxHeight]), which CameraX reads to find the
 * qualities it can record. Robolectric has no native media profiles; registered in
 * robolectric.properties.
 */
@Implements(CamcorderProfile::class)
class CameraProfilesShadow {
    companion object {
        /** A test lowers this for a device that lacks the larger qualities. */
        var maxHeight = 2160

        private val allSizes = mapOf(
            CamcorderProfile.QUALITY_HIGH to (3840 to 2160), CamcorderProfile.QUALITY_2160P to (3840 to 2160),
            CamcorderProfile.QUALITY_1080P to (1920 to 1080),
            CamcorderProfile.QUALITY_720P to (1280 to 720), CamcorderProfile.QUALITY_480P to (640 to 480),
            CamcorderProfile.QUALITY_LOW to (640 to 480)
        )
        /**
         * Read on every call, so changing maxHeight takes effect at once. For example, maxHeight =
         * 1080 drops QUALITY_HIGH and QUALITY_2160P.
         */
        private val sizes get() = allSizes.filterValues { it.second <= maxHeight }

        @JvmStatic
        @Implementation
        fun hasProfile(cameraId: Int, quality: Int) = cameraId in 0..1 && quality in sizes

        @JvmStatic
        @Implementation
        fun getAll(cameraId: String, quality: Int): EncoderProfiles? {
            // An unknown or filtered-out quality returns null before the camera id is checked.
            val (width, height) = sizes[quality] ?: return null
            if (cameraId !in listOf("0", "1")) return null
            // The parameter types must match the declared constructor exactly, or the lookup
            // throws. The fifth argument is width × height × 4, for example 8,294,400 at
            // 1920×1080.
            val video = EncoderProfiles.VideoProfile::class.java.getDeclaredConstructor(
                Int::class.java, Int::class.java, Int::class.java, Int::class.java, Int::class.java,
                Int::class.java, Int::class.java, Int::class.java, Int::class.java
            ).apply { isAccessible = true }
                .newInstance(MediaRecorder.VideoEncoder.H264, width, height, 30, width * height * 4, -1, 0, 8, 0)
            val audio = EncoderProfiles.AudioProfile::class.java.getDeclaredConstructor(
                Int::class.java, Int::class.java, Int::class.java, Int::class.java, Int::class.java
            ).apply { isAccessible = true }.newInstance(MediaRecorder.AudioEncoder.AAC, 2, 48000, 96000, 1)
            return EncoderProfiles::class.java.getDeclaredConstructor(
                Int::class.java, Int::class.java, Array<EncoderProfiles.VideoProfile>::class.java,
                Array<EncoderProfiles.AudioProfile>::class.java
            ).apply { isAccessible = true }
                .newInstance(30, MediaRecorder.OutputFormat.MPEG_4, arrayOf(video), arrayOf(audio))
        }
    }
}
