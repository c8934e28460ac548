package evtalor.nonstop.cam.utils

import android.util.Size
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import java.io.File
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.helper.DraftDir

/**
 * Video resolution strategy helper for new vs existing drafts
 * - New drafts: Use existing logic (settings or source)
 * - Existing drafts: Use first video's resolution
 */
object VideoResolutionStrategy {
    
    private const val TAG = "VideoResolutionStrategy"
    
    /**
     * Create video strategy based on draft type
     * @param draftDir Draft directory
     * @param firstVideoFile First video file in the draft (for existing drafts)
     * @return DefaultVideoStrategy
     */
    fun createVideoStrategy(draftDir: DraftDir, firstVideoFile: File?): DefaultVideoStrategy {
        val draftJson = draftDir.createDraftJsonManager()
        
        // Resumed drafts take their size from the first clip rather than from settings, so a later
        // settings change does not mix resolutions within one draft.
        return if (draftDir.isNewDraft(draftJson)) {
            // New draft: Use existing logic (settings or source)
            createStrategyForNewDraft()
        } else {
            // Existing draft: Use first video's resolution
            createStrategyForResumedDraft(firstVideoFile)
        }
    }
    
    /**
     * Create video strategy for new drafts
     * Use existing logic - settings or no resize
     */
    private fun createStrategyForNewDraft(): DefaultVideoStrategy {
        NLog.log("$TAG: Creating video strategy for NEW draft")
        
        return if (!Settings.shouldApplyVideoResolutionStrategy) {
            NLog.log("$TAG: No specific resolution set in settings, using source resolution")
            DefaultVideoStrategy.Builder().build()
        } else {
            val targetResolution = Settings.targetVideoResolution
            // A strategy enabled in settings with no readable target still produces a valid,
            // unresized strategy.
            if (targetResolution == null) {
                NLog.log("$TAG: Failed to get target resolution from settings, using source resolution")
                DefaultVideoStrategy.Builder().build()
            } else {
                NLog.log("$TAG: Applying settings-based resolution: ${targetResolution.width}x${targetResolution.height}")
                DefaultVideoStrategy.exact(targetResolution.width, targetResolution.height).build()
            }
        }
    }
    
    /**
     * Create video strategy for existing drafts
     * Use first video's resolution
     */
    private fun createStrategyForResumedDraft(firstVideoFile: File?): DefaultVideoStrategy {
        NLog.log("$TAG: Creating video strategy for RESUMED draft")
        
        // A missing or deleted first clip is not an error here: the draft falls back to the source
        // resolution instead of forcing a size.
        if (firstVideoFile == null || !firstVideoFile.exists()) {
            NLog.log("$TAG: No first video file available, using source resolution")
            return DefaultVideoStrategy.Builder().build()
        }
        
        // Any failure while reading the clip's size degrades to the source resolution, so building
        // a strategy never throws from this path.
        return try {
            val videoSize = Utils.getVideoSize(firstVideoFile)
            // The size comes back as a point-like value whose x and y are converted to Int; e.g.
            // 1920.0 x 1080.0 becomes 1920x1080.
            val resolution = Size(videoSize.x.toInt(), videoSize.y.toInt())
            
            NLog.log("$TAG: First video resolution: ${resolution.width}x${resolution.height}")
            
            // Use exact resolution to match the first video
            DefaultVideoStrategy.exact(resolution.width, resolution.height).build()
            
        } catch (e: Exception) {
            NLog.log("$TAG: Error getting first video resolution: ${e.message}")
            NLog.log("$TAG: Falling back to source resolution")
            DefaultVideoStrategy.Builder().build()
        }
    }
    
    /**
     * Get the first video file in a draft directory
     * @param draftDir Draft directory
     * @return First video file or null
     */
    fun getFirstVideoFile(draftDir: DraftDir): File? {
        return try {
            // Order matters: the first match by creation time is the clip whose resolution later
            // clips must match.
            val sortedFiles = Utils.getSortedFilesByCreationTime(draftDir)
            var firstVideo: File? = null
            
            for (file in sortedFiles) {
                // Only files named like "VID_....mp4" count; other draft files are skipped even if
                // they are older.
                if (file.name.endsWith(".mp4") && file.name.startsWith("VID_")) {
                    firstVideo = file
                    break
                }
            }
            
            if (firstVideo != null) {
                NLog.log("$TAG: Found first video file: ${firstVideo.name}")
            } else {
                NLog.log("$TAG: No video files found in draft directory")
            }
            
            firstVideo
        } catch (e: Exception) {
            NLog.log("$TAG: Error getting first video file: ${e.message}")
            null
        }
    }
    
    /**
     * Log resolution strategy info
     * @param draftDir Draft directory
     * @param strategy Applied video strategy
     */
    fun logVideoStrategyInfo(draftDir: DraftDir, strategy: DefaultVideoStrategy) {
        val draftJson = draftDir.createDraftJsonManager()
        val isNewDraft = draftDir.isNewDraft(draftJson)
        // This reads settings and the draft again on its own, so it logs current state, not
        // necessarily the values used to build the given strategy.
        val targetResolution = Settings.targetVideoResolution
        
        NLog.log("$TAG: === VIDEO STRATEGY INFO ===")
        NLog.log("$TAG: Draft type: ${if (isNewDraft) "NEW" else "RESUMED"}")
        NLog.log("$TAG: Settings resolution: ${targetResolution?.let { "${it.width}x${it.height}" } ?: "Not set"}")
        NLog.log("$TAG: Should apply strategy: ${Settings.shouldApplyVideoResolutionStrategy}")
        
        if (!isNewDraft) {
            val firstVideo = getFirstVideoFile(draftDir)
            if (firstVideo != null) {
                try {
                    val videoSize = Utils.getVideoSize(firstVideo)
                    NLog.log("$TAG: First video resolution: ${videoSize.x}x${videoSize.y}")
                } catch (e: Exception) {
                    NLog.log("$TAG: Error getting first video size: ${e.message}")
                }
            }
        }
        
        NLog.log("$TAG: === END VIDEO STRATEGY INFO ===")
    }
}
