/*
 * Keeps a draft's metadata in an info.json file inside its DraftDir and mirrors it in a mutable
 * DraftJsonData held in draftJsonData. The constructor loads the file once. Callers then change
 * that object and persist it with write, which merges the video list with what is on disk, or with
 * overwrite, which replaces the file with memory alone. readAndUpdateSelf discards memory in
 * favour of disk. When info.json can't be parsed, read rebuilds it from the draft's video files
 * and saves it at once. A stored draft without a name gets the first numbered default name not
 * used by a sibling draft.
 */
package evtalor.nonstop.cam.helper

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject
import evtalor.nonstop.cam.App
import evtalor.nonstop.cam.utils.NLog
import evtalor.nonstop.cam.utils.Utils
import evtalor.nonstop.cam.utils.withParentName

class DraftJsonManager(private val draftDir: DraftDir, shouldLog: Boolean = false) {

    /**
     * Mutable holder of one draft's fields; these defaults (a new draft, current time for both
     * timestamps, no videos) are what read returns when info.json does not exist.
     */
    inner class DraftJsonData {
        var name: String = ""
        /**
         * Null means the file had no orientation key; every serialisation writes 0 in its place.
         */
        var initialOrientation: Int? = null
        var duration = 0L
        var percentage: String = ""
        var created = DateTime.now().millis
        var lastModified = DateTime.now().millis
        var shouldUseSlowMergingAlgo = false
        var isMerged = false
        var shouldDeleteASAP = false
        var isGroupMerging = false
        var isNewDraft = true
        var camVideos: MutableList<VideoJsonData> = mutableListOf()
        var recorderType = ""
    }

    /**
     * Keys of info.json; write, overwrite and the rebuild inside read each put the same set, so a
     * new field has to be added to all three and to the parsing at the end of read.
     */
    private val keyName = "name"
    private val keyInitialOrientation = "initialOrientation"
    private val keyDuration = "duration"
    private val keyCreated = "created"
    private val keyLastModified = "lastModified"
    private val keyPercentage = "percentage"
    private val keyShouldUseSlowMergingAlgo = "shouldUseSlowMergingAlgo"
    private val keyIsMerged = "isMerged"
    private val keyShouldDeleteASAP = "shouldDeleteASAP"
    private val keyCamVideos = "camVideos"
    private val keyRecorderType = "recorderType"
    private val keyGroupMerging = "groupMerging"
    private val keyGroupMergingDone = "groupMergingDone"
    private val keyIsNewDraft = "isNewDraft"

    /**
     * Constructing a manager may touch more than this draft: read can rewrite a corrupt file and
     * can read every sibling draft to pick a name.
     */
    var draftJsonData: DraftJsonData = read(shouldLog)


    /**
     * Does nothing, not even create the file, when the draft directory is missing.
     */
    fun write() {
        if(!draftDir.exists()){
            NLog.log("Program was supposed to update json file of $draftDir but this directory didn't exist, so returning")
            return
        }
        // Re-reads the file so that videos added on disk by another manager since this one loaded
        // are not lost by this write. A corrupt file's rebuild replaces draftJsonData, so this
        // manager's own data is put back.
        val ownData = draftJsonData
        val dataOfFile = read(true)
        draftJsonData = ownData
        // Every scalar field comes from memory, so values another manager wrote to these keys are
        // replaced; only the video list takes the file into account.
        val jsonObject = JSONObject().apply {
            put(keyName, draftJsonData.name.ifEmpty { getDefaultName() })
            put(keyInitialOrientation, draftJsonData.initialOrientation ?: 0)
            put(keyDuration, draftJsonData.duration)
            put(keyCreated, draftJsonData.created)
            put(keyPercentage, draftJsonData.percentage)
            put(keyLastModified, draftJsonData.lastModified)
            put(keyShouldUseSlowMergingAlgo, draftJsonData.shouldUseSlowMergingAlgo)
            put(keyIsMerged, draftJsonData.isMerged)
            put(keyShouldDeleteASAP, draftJsonData.shouldDeleteASAP)
            put(keyRecorderType, draftJsonData.recorderType)
            put(keyGroupMerging, draftJsonData.isGroupMerging)
            put(keyIsNewDraft, draftJsonData.isNewDraft)
        }

        NLog.log("CamVideos of object before union: ${draftJsonData.camVideos}")
        NLog.log("CamVideos of file before union: ${dataOfFile.camVideos}")
        // Keep entries from both memory and the file on disk
        val listToSave = draftJsonData.camVideos.union(dataOfFile.camVideos).distinct()
        NLog.log("CamVideos of object after union: $listToSave")
        val camVideosArray = JSONArray().apply {
            listToSave.forEach {
                put(it.toJSON())
            }
        }
        jsonObject.put(keyCamVideos, camVideosArray)
        writeIntoFile(jsonObject.toString())
    }

    /**
     * Writes memory as it stands without rereading the file, so removed videos stay removed, but
     * videos another manager saved since this one loaded are lost.
     */
    fun overwrite(){
        if(!draftDir.exists()){
            NLog.log("Program was supposed to update json file of $draftDir but this directory didn't exist, so returning")
            return
        }
        NLog.log("Overwriting JSON file of ${draftDir.withParentName()}")
        val jsonObject = JSONObject().apply {
            put(keyName, draftJsonData.name.ifEmpty { getDefaultName() })
            put(keyInitialOrientation, draftJsonData.initialOrientation ?: 0)
            put(keyPercentage, draftJsonData.percentage)
            put(keyDuration, draftJsonData.duration)
            put(keyCreated, draftJsonData.created)
            put(keyLastModified, draftJsonData.lastModified)
            put(keyShouldUseSlowMergingAlgo, draftJsonData.shouldUseSlowMergingAlgo)
            put(keyIsMerged, draftJsonData.isMerged)
            put(keyShouldDeleteASAP, draftJsonData.shouldDeleteASAP)
            put(keyRecorderType, draftJsonData.recorderType)
            put(keyGroupMerging, draftJsonData.isGroupMerging)
            put(keyIsNewDraft, draftJsonData.isNewDraft)
        }
        val camVideosArray = JSONArray()
        draftJsonData.camVideos.forEach {
            camVideosArray.put(it.toJSON())
        }
        jsonObject.put(keyCamVideos, camVideosArray)
        writeIntoFile(jsonObject.toString())
    }
    
    /**
     * Any unsaved changes in memory are dropped; the file content is read without being logged.
     */
    fun readAndUpdateSelf() {
        draftJsonData = read(false)
    }

    /**
     * Returns a new DraftJsonData parsed from info.json, or plain defaults, with nothing written,
     * when the file is absent.
     */
    private fun read(shouldLog: Boolean): DraftJsonData {
        if(!File(draftDir, "info.json").exists()){
            return DraftJsonData()
        }
        val jsonObj = try {
            val jsonFile = File(draftDir, "info.json")
            JSONObject(readFromFile(jsonFile, shouldLog))
        } catch (e: Exception) {
            // Unreadable json file: rebuild it from the video files in the draft
            NLog.logException(text = "Exception occurred while reading json file of draft ${draftDir.withParentName()}", exception = e)
            NLog.log("Creating new JSONObject using video files in ${draftDir.withParentName()}")
            val autoCurrentTimeInMillis = DateTime.now().millis
            // Assigns the property itself, not a local, so a rebuild replaces the caller's
            // in-memory data as a side effect even though read also returns a value.
            draftJsonData = DraftJsonData().apply {
                created = autoCurrentTimeInMillis
                lastModified = autoCurrentTimeInMillis
                percentage = ""
                // Unlike getDefaultName, the rebuild names the draft after the current time:
                // rebuilding at time t gives "<APP_NAME>_t".
                name = "${App.APP_NAME}_$autoCurrentTimeInMillis"
                initialOrientation = 0
                shouldUseSlowMergingAlgo = false
                isMerged = false
                shouldDeleteASAP = false
                isGroupMerging = false
                isNewDraft = true
            }
            var durationOfAll = 0L
            val listOfFiles = draftDir.getCamVideoFiles()
            for (camFile in listOfFiles) {
                // Skips files that disappeared after the listing.
                if(!camFile.exists()) continue
                // A clip whose duration can't be measured counts as 1000 ms, e.g. two clips of
                // 4000 ms plus one unreadable clip give a total of 9000.
                val durationOfOne = try {
                    Utils.getVideoDuration(camFile)
                } catch (e: Exception) {
                    1000L
                }
                durationOfAll += durationOfOne
                draftJsonData.camVideos.add(VideoJsonData(camFile, durationOfOne, 0, true))
            }
            draftJsonData.duration = durationOfAll
            // The rebuilt object is saved and then parsed below exactly as a file read would be,
            // so the rebuilt fields pass through the same defaults.
            JSONObject().apply {
                put(keyName, draftJsonData.name.ifEmpty { getDefaultName() })
                put(keyInitialOrientation, draftJsonData.initialOrientation ?: 0)
                put(keyDuration, draftJsonData.duration)
                put(keyCreated, draftJsonData.created)
                put(keyLastModified, draftJsonData.lastModified)
                put(keyShouldUseSlowMergingAlgo, draftJsonData.shouldUseSlowMergingAlgo)
                put(keyIsMerged, draftJsonData.isMerged)
                put(keyShouldDeleteASAP, draftJsonData.shouldDeleteASAP)
                put(keyRecorderType, draftJsonData.recorderType)
                put(keyGroupMerging, draftJsonData.isGroupMerging)
                put(keyIsNewDraft, draftJsonData.isNewDraft)
                val camVideosArray = JSONArray()
                draftJsonData.camVideos.forEach {
                    camVideosArray.put(it.toJSON())
                }
                put(keyCamVideos, camVideosArray)
            }.also {
                NLog.log("JSONObject created, writing it in file")
                writeIntoFile(it.toString())
            }
        }
        return DraftJsonData().apply {
            // getDefaultName() scans every sibling draft, so a file without a name costs a read of
            // all other drafts. A sibling read during that scan keeps an empty name.
            name = if (jsonObj.has(keyName)) jsonObj.getString(keyName) else if (readingSiblingNames.get() == true) "" else getDefaultName()
            initialOrientation = if (jsonObj.has(keyInitialOrientation)) jsonObj.getInt(keyInitialOrientation) else null
            percentage = if (jsonObj.has(keyPercentage)) jsonObj.getString(keyPercentage) else ""
            duration = jsonObj.optLong(keyDuration, 0L)
            // Missing timestamps take the current time, so each read of such a file yields a new
            // time until it is written back; a file with neither slow-merging key reads as true,
            // unlike a new DraftJsonData's false.
            created = jsonObj.optLong(keyCreated, DateTime.now().millis)
            lastModified = jsonObj.optLong(keyLastModified, DateTime.now().millis)
            // "isFFmpegRotationUsed" takes precedence when present
            shouldUseSlowMergingAlgo =
                if (jsonObj.has("isFFmpegRotationUsed")) jsonObj.getBoolean("isFFmpegRotationUsed") else jsonObj.optBoolean(keyShouldUseSlowMergingAlgo, true)
            isMerged = jsonObj.optBoolean(keyIsMerged, false)
            shouldDeleteASAP = jsonObj.optBoolean(keyShouldDeleteASAP, false)
            recorderType = jsonObj.optString(keyRecorderType, "")
            isNewDraft = jsonObj.optBoolean(keyIsNewDraft, true)
            // A missing array gives no videos; an element that isn't a JSON object makes
            // getJSONObject throw, and that escapes read, since only the parse above is caught.
            val camVideosArray = jsonObj.optJSONArray(keyCamVideos) ?: JSONArray()

            for (x in 0 until camVideosArray.length()) {
                camVideos.add(VideoJsonData(camVideosArray.getJSONObject(x)))
            }

            isGroupMerging = jsonObj.optBoolean(keyGroupMerging, false)
        }
    }

    /**
     * An empty string is ignored. If info.json is absent it is created first, and a failed
     * creation abandons the write.
     */
    private fun writeIntoFile(jsonString: String) {
        if(jsonString.isEmpty()) return
        try {
            val jsonFile = File(draftDir, "info.json")
            if(jsonFile.exists()){
                NLog.log("Json file found for draft ${draftJsonData.name} and I am writing on it")
            }
            else {
                NLog.log("Json file NOT found for draft ${draftJsonData.name} so I am creating it")
                if(jsonFile.createNewFile()){
                    NLog.log("Json file was successfully created for ${draftJsonData.name}")
                }
                else {
                    NLog.log("Json file ${jsonFile.withParentName()} was unable to get created")
                    return
                }
            }
            // Written to a temporary file beside it and renamed over it, so a reader never sees
            // a partial file.
            val tempFile = File.createTempFile("info", ".tmp", draftDir)
            BufferedWriter(FileWriter(tempFile)).use {
                NLog.log("WRITING IN FILE\n$jsonString")
                it.write(jsonString)

            }
            tempFile.renameTo(jsonFile)
        } catch (e: Exception) {
            // Any I/O error is logged and swallowed; callers get no sign that the write failed.
            NLog.logException(text = "Exception occurred while writing json text to json file", exception = e)
        }

    }

    /**
     * Reads in 1024-char chunks, appending only the chars each read returned, until read gives -1;
     * a 2500-char file arrives as 1024, 1024 and 452.
     */
    private fun readFromFile(jsonFile: File, shouldLog: Boolean): String {
        val fileReader = FileReader(jsonFile)
        val inputFile = BufferedReader(fileReader)
        val charsArray = CharArray(1024)
        val stringBuilder = StringBuilder()
        try {
            while (true) {
                val length = inputFile.read(charsArray)
                if (length != -1) {
                    stringBuilder.append(charsArray.sliceArray(0 until length))
                }
                if (length == -1) {
                    break
                }
            }
        } finally {
            // Closed in finally so the reader is released even when a read throws.
            inputFile.close()
            fileReader.close()
        }
        val text = stringBuilder.toString()
        if(shouldLog) NLog.log("READ FROM FILE\n${text}")
        return text
    }


    /**
     * Gathers the names of all other entries in the parent directory, oldest-modified first, then
     * returns the first "<APP_NAME> Video (n)" none of them uses. Throws when the directory has no
     * parent or can't be listed.
     */
    private fun getDefaultName(): String {
        val namesList = mutableListOf<String>()

        val draftsDir = draftDir.parentFile ?:
        throw Exception("$draftDir parentFile returned null.")
        val allDrafts = draftsDir.listFiles() ?:
        throw Exception("I'm 100% sure app will never crash here.")
        // Every entry is treated as a draft; one that fails to load is logged and skipped, so its
        // name is not counted.
        allDrafts.toList().sortedBy { it.lastModified() }.forEach {
            val thisDraftDirInLoop = DraftDir(it)
            // Skips this draft by DraftDir equality so its own name never blocks a number.
            if(thisDraftDirInLoop == draftDir) return@forEach
            try {
                // Creating a manager for a sibling may rebuild that sibling's file; a sibling
                // without a name is not resolved in turn, which would come back to this draft.
                readingSiblingNames.set(true)
                val draftJsonData = thisDraftDirInLoop.createDraftJsonManager().draftJsonData
                namesList.add(draftJsonData.name)
            } catch (e: Exception) {
                NLog.logException(text = "Exception occurred while trying to read json file of draft ${thisDraftDirInLoop.withParentName()} to get its name", exception = e)
            } finally {
                // Cleared even on failure, or later reads on this thread would keep empty names.
                readingSiblingNames.set(false)
            }
        }

        // First "<app> Video (n)" not used by any other draft
        val originalNameWithoutNumber = App.APP_NAME + " Video"
        var returnName = originalNameWithoutNumber + " (1)"
        var currentNumber = 1
        // Matches exactly and fills gaps: with "(1)" and "(3)" taken the result is "(2)".
        while (namesList.contains(returnName))
            returnName = originalNameWithoutNumber + " (${++currentNumber})"
        return returnName

    }

    /**
     * Shared by every manager; being thread-local, a scan on one thread doesn't suppress default
     * names on another.
     */
    private companion object {
        /** Set on a thread while getDefaultName() reads its siblings' names. */
        val readingSiblingNames = ThreadLocal<Boolean>()
    }

}
