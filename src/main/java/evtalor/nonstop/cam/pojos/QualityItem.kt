/*
 * Wraps a CameraX Quality with a display name, a mutable selection flag and a premium flag.
 */
package evtalor.nonstop.cam.pojos

import androidx.camera.video.Quality

data class QualityItem(
    val quality: Quality,
    val nameString: String,
    var isSelected: Boolean = false,
    val isPremium: Boolean = false
)
