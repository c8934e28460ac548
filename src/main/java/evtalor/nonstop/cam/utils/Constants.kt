/*
 * Holds shared constants: intent action names and extra keys whose values equal their own constant
 * names, file and directory name parts, numeric limits, and video quality labels. The four quality
 * labels are the exact strings that Quality.getNameString returns and String.toQuality matches, so
 * both mappings rely on them.
 */
package evtalor.nonstop.cam.utils

object Constants {

    const val TRANSCODER_ERROR_OCCUR_KILL_FOREGROUND = "TRANSCODER_ERROR_OCCUR_KILL_FOREGROUND"

    const val DEFAULT = "DEFAULT"
    const val MAX_NUMBER_OF_MERGING_FILES = 50

    const val JSON_FILE_NAME_WITH_EXTENSION = "info.json"
    /**
     * Both prefixes end in an underscore, so appended text follows it directly; for example
     * "group_" + "1" gives "group_1".
     */
    const val GROUP_MERGED_FILE_NAME = "group_"
    const val UNIQUE_FILE_NAME = "unique_"
    const val MERGED_FILE_NAME = "Nonstop Cam Video"
    const val REPORT_BUG_ZIP_FILE_NAME = "Nonstop Logs.zip"
    const val MAX_LAUNCHES_FOR_IN_APP_REVIEW = 10
    const val CAM_VID_FILE_NAME = "VID_"
    const val MERGE_THREE_TIMES_FAILED = "MERGE_THREE_TIMES_FAILED"
    const val CAMERAX = "CAMERAX"

    const val ACTION_DISMISS_DIALOGUE = "ACTION_DISMISS_DIALOGUE"

    //Draft Name
    const val DRAFT_NAME = "DRAFT_NAME"

    //Service Actions
    const val ACTION_MANUAL_MERGE_REQUESTED = "ACTION_MANUAL_MERGE_REQUESTED"
    /**
     * Each action string equals its constant's name, so every value is distinct and an action can
     * be matched by comparing it with the constant.
     */
    const val ACTION_KILL_MERGE_SERVICE = "ACTION_KILL_MERGE_SERVICE"
    const val ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE = "ACTION_ALL_DRAFTS_COMPLETED_IN_SERVICE"
    const val ACTION_SINGLE_DRAFT_MERGE_START_IN_SERVICE =
        "ACTION_SINGLE_DRAFT_MERGE_START_IN_SERVICE"
    const val ACTION_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE =
        "ACTION_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE"
    const val ACTION_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE =
        "ACTION_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE"
    const val ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE =
        "ACTION_SINGLE_DRAFT_MERGE_COMPLETED_IN_SERVICE"
    const val ACTION_SINGLE_DRAFT_MERGE_ERROR_IN_SERVICE =
        "ACTION_SINGLE_DRAFT_MERGE_ERROR_IN_SERVICE"
    const val ACTION_SINGLE_DRAFT_HIGH_PRIORITY = "ACTION_SINGLE_DRAFT_HIGH_PRIORITY"


    //Helper tags to send data
    const val DATA_SINGLE_DRAFT_MERGE_COMPLETED_DRAFT_IN_SERVICE =
        "DATA_SINGLE_DRAFT_MERGE_COMPLETED_DRAFT_IN_SERVICE"
    /**
     * These keys follow the same rule as the actions: each value is its own constant name.
     */
    const val DATA_SINGLE_DRAFT_MERGE_COMPLETED_WAS_SUCCESSFUL_IN_SERVICE =
        "DATA_SINGLE_DRAFT_MERGE_COMPLETED_WAS_SUCCESSFUL_IN_SERVICE"
    const val DATA_SINGLE_DRAFT_MERGE_START_IN_SERVICE =
        "DATA_SINGLE_DRAFT_MERGE_START_IN_SERVICE"
    const val DATA_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE =
        "DATA_SINGLE_DRAFT_MERGE_SUCCESSFUL_IN_SERVICE"
    const val DATA_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE =
        "DATA_SINGLE_DRAFT_MERGE_PROGRESS_IN_SERVICE"
    const val DATA_SINGLE_DRAFT_MERGE_ERROR_DRAFT_IN_SERVICE =
        "DATA_SINGLE_DRAFT_MERGE_ERROR_DRAFT_IN_SERVICE"
    const val DATA_SINGLE_DRAFT_MERGE_DRAFT_IN_PROGRESS_IN_SERVICE =
        "DATA_SINGLE_DRAFT_MERGE_DRAFT_IN_PROGRESS_IN_SERVICE"
    const val DATA_SINGLE_DRAFT_MERGE_ERROR_TYPE_IN_SERVICE =
        "DATA_SINGLE_DRAFT_MERGE_ERROR_TYPE_IN_SERVICE"


    //Thumbnail prefix, extension and directory
    const val THUMBNAIL_FILE_PREFIX = "thumb_"
    /**
     * The extension carries its leading dot, so a name is built by plain concatenation; for
     * example "thumb_" + "abc" + ".jpg" gives "thumb_abc.jpg".
     */
    const val THUMBNAIL_FILE_EXTENSION = ".jpg"
    const val THUMBNAIL_DIR_NAME = "thumbnail"

    // Video Qualities
    const val ULTRA_HD = "4K"
    /**
     * Changing any of these labels changes what getNameString writes and what toQuality accepts,
     * and a string holding an old label would then map to null.
     */
    const val FULL_HD = "1080p FHD"
    const val HD = "720p HD"
    const val SD = "480p SD"

    const val ACTION_MERGE_SERVICE_KILLED = "ACTION_MERGE_SERVICE_KILLED"


}
