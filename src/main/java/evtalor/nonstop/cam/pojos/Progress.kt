/*
 * Holds processed and total duration plus their ratio; as a plain class, instances compare by
 * identity.
 */
package evtalor.nonstop.cam.pojos

class Progress(
    val durationProcessed: Long,
    val totalDuration: Long,
    val progress: Float,
)
