package evtalor.nonstop.cam.enums

/**
 * Reasons why merging of videos can fail.
 * */
enum class MergingError {
    /**
     * Fallback reason when no more specific cause applies.
     */
    UNKNOWN,
    INSUFFICIENT_SPACE,
    FFMPEG_NOT_SUPPORTED,
}
