/*
 * Represents one draft folder as a File that can pass through a Parcel by its absolute path. Draft
 * state comes from a DraftJsonManager built over the folder. The check methods take an optional
 * manager, so one manager can serve several calls; each default argument creates a new one. The
 * folder holds camera clips, an optional merged output video and a thumbnail subfolder. The player
 * list combines the merged file with JSON entries still awaiting merging, and
 * moveToExternalStorage copies the merged file into shared storage.
 */
package evtalor.nonstop.cam.helper

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import org.joda.time.DateTime
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.pojos.PlayableItem
import evtalor.nonstop.cam.utils.FileUtils
import evtalor.nonstop.cam.utils.Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI

class DraftDir : File, Parcelable {

    constructor(pathname: String) : super(pathname)

    constructor(parentPathString: String?, child: String) : super(parentPathString, child)

    constructor(parent: File?, child: String) : super(parent, child)

    constructor(uri: URI) : super(uri)

    constructor(file: File) : this(file.absolutePath)

    /**
     * Reads back the path written by writeToParcel; a missing string becomes an empty path.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    /**
     * Creates a json manager for this draft.
     * */
    fun createDraftJsonManager(shouldLog: Boolean = false) = DraftJsonManager(this, shouldLog)

    /**
     * Check, if all the videos are merged or not
     * */
    fun isReadyForExporting(jsonManager: DraftJsonManager = createDraftJsonManager()): Boolean {
        return jsonManager.draftJsonData.isMerged
    }

    fun isNewDraft(jsonManager: DraftJsonManager = createDraftJsonManager()): Boolean {
        return jsonManager.draftJsonData.isNewDraft
    }

    fun isResumedDraft(jsonManager: DraftJsonManager = createDraftJsonManager()): Boolean {
        // Any draft not flagged as new counts as resumed.
        return !isNewDraft(jsonManager)
    }

    fun isNotReadyForExporting(jsonManager: DraftJsonManager = createDraftJsonManager()): Boolean {
        return !isReadyForExporting(jsonManager)
    }

    /**
     * A file counts as a clip if its name starts with VID_ or ends in .mp4, so any other .mp4 in
     * the folder is included as well.
     */
    fun getCamVideoFiles(): Array<File> {
        // Throws if the directory does not exist or cannot be listed; files are ordered by name.
        // The merged video is the draft's output, not a camera recording.
        return listFiles()!!.filter {
            (it.name.startsWith("VID_") || it.name.endsWith(".mp4")) && it.name != getMergedVideoFile().name
        }.sortedWith { o1, o2 ->
            o1?.name?.compareTo(o2?.name ?: "") ?: 0
        }.toTypedArray()
    }

    /**
     * The items keep the order of the JSON clip list, and each item keeps its clip's rotation
     * angle; the merge mode is read once from the shared data, so it applies to every clip alike.
     */
    private fun getAllUnmergedVideos(jsonManager: DraftJsonManager): Array<PlayableItem> {
        return jsonManager
            .draftJsonData
            .camVideos
            .filter {
                // Depending on the merge mode, keep videos not yet grouped or not yet merged.
                if (jsonManager.draftJsonData.isGroupMerging) !it.isGroupingDone else !it.isMerged
            }.map {
                PlayableItem(it.videoFile, it.rotateAngle)
            }.toTypedArray()
    }

    fun getMergedVideoFile(): File {
        // The file has a fixed name inside the draft folder; getCamVideoFiles leaves it out by
        // matching this name.
        return File(this, "Nonstop Cam Video.mp4")
    }

    /**
     * Get all the videos from the [DraftJsonData]
     *
     * @return  If the video files are merged and stored as Nonstop Cam Video.mp4, that also.
     *          Also, videos which are not merged.
     * */
    fun getVideosForPlayerFromJsonManager(jsonManager: DraftJsonManager =
                                              createDraftJsonManager()): Array<PlayableItem> {
        // Example: with the merged file present and isMerged false, the result is the merged item
        // followed by the pending clips. With the file missing, only the pending clips are
        // returned, and this list may be empty.
        return if (getMergedVideoFile().exists()) {
            val mergedVideoList =
                arrayOf(PlayableItem(getMergedVideoFile(), 0))
            if (isReadyForExporting(jsonManager)) {
                // Nothing to merge
                mergedVideoList
            } else {
                // check if there is any videos which are not merged
                (mergedVideoList + getAllUnmergedVideos(jsonManager))
            }
        } else getAllUnmergedVideos(jsonManager)
    }

    fun moveToExternalStorage(context: Context) {
        // Removes / \ : * ? " < > | from the draft name so that it can serve as a file name.
        fun getVideoFileName(): String {
            return createDraftJsonManager().draftJsonData.name
                .replace("/", "")
                .replace("\\", "")
                .replace(":", "")
                .replace("*", "")
                .replace("?", "")
                .replace("\"", "")
                .replace("<", "")
                .replace(">", "")
                .replace("|", "")
        }

        val videoFileName = getVideoFileName()
        if (Utils.hasQ()) {
            // MediaStore date columns are in seconds, so the milliseconds are divided by 1000.
            val currentTimeStamp = DateTime.now().millis / 1000
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.TITLE, videoFileName)
            // The millisecond suffix keeps display names distinct when the same draft is exported
            // again.
            contentValues.put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                videoFileName + "_" + System.currentTimeMillis()
            )
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, currentTimeStamp)
            contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, currentTimeStamp)
            contentValues.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_MOVIES}/${context.getString(R.string.non_stop_app_name)}"
            )
            val contentResolver = context.contentResolver
            contentResolver
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?.let {
                    // If insert returns null or no output stream opens, nothing is copied and no
                    // error is raised. A missing merged file makes FileInputStream throw.
                    val outputStream = contentResolver.openOutputStream(it)
                    val inputStream = FileInputStream(getMergedVideoFile())
                    if (outputStream != null) {
                        FileUtils.copyFile(inputStream, outputStream)
                    }
                }
        } else {
            // Picks the first free name: name.mp4, then name_1.mp4, then name_2.mp4, and so on.
            var videoCount = 1
            val folder = File(
                Environment.getExternalStorageDirectory(),
                context.getString(R.string.non_stop_app_name)
            )
            folder.mkdirs()
            var file = File(folder, "$videoFileName.mp4")
            while (file.exists()) {
                file = File(folder, videoFileName + "_" + videoCount + ".mp4")
                videoCount++
            }
            file.createNewFile()
            val outputStream = FileOutputStream(file)
            val inputStream = FileInputStream(getMergedVideoFile())
            FileUtils.copyFile(inputStream, outputStream)
            // Asks the media scanner to index the new file so that it shows up in media apps.
            context.sendBroadcast(
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
            )
        }
    }

    /**
     * Creates the subfolder on first access, so callers can list it straight away.
     */
    fun getThumbnailDir(): File {
        return File(this, "thumbnail")
            .also {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
    }

    /**
     * Latest cached thumbnail image of the draft, if any
     * */
    fun getCachedThumbnail(): File? {
        // The extension match is case-insensitive. Both an unreadable folder, where listFiles
        // returns null, and a folder with no images yield null.
        return getThumbnailDir()
            .listFiles { file: File ->
                file.name.lowercase().run {
                    endsWith(".jpg") || endsWith(".jpeg") || endsWith(".png")
                }
            }
            ?.maxByOrNull { it.lastModified() }
    }

    fun clearOldThumbnails(keepLatest: Boolean = true) {
        // Unlike getCachedThumbnail, this lists every file in the folder whatever its extension.
        getThumbnailDir()
            .listFiles()
            ?.let {
                if (it.isEmpty()) {
                    return
                }
                if (!keepLatest) {
                    it.forEach(File::delete)
                } else {
                    // Keeps a single file with the newest modification time; if several tie,
                    // maxByOrNull keeps the first one it met.
                    val latest = it.maxByOrNull { it.lastModified() }
                    it.filter { it != latest }
                        .forEach(File::delete)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the absolute path goes into the Parcel, and the constructor that takes a Parcel
        // reads it back.
        parcel.writeString(absolutePath)
    }

    /**
     * Android looks up the creator by the field name CREATOR, which is why the companion object
     * carries that name.
     */
    companion object CREATOR : Parcelable.Creator<DraftDir> {
        override fun createFromParcel(parcel: Parcel): DraftDir {
            return DraftDir(parcel)
        }

        override fun newArray(size: Int): Array<DraftDir?> {
            return arrayOfNulls(size)
        }
    }

}
