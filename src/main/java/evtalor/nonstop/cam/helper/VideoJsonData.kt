/*
 * Holds one recorded video's file, duration, rotation angle and three flags, and converts it both
 * ways to a JSONObject (toJSON and the JSON constructor) and to an Android Parcel (writeToParcel,
 * the Parcel constructor and CREATOR). Both forms carry the same six fields, and the parcel side
 * only works because reads follow the exact order of writes. Identity is the absolute path alone,
 * so two records of one file with different durations or flags are equal and hash alike.
 */
package evtalor.nonstop.cam.helper

import android.os.Parcel
import android.os.Parcelable
import java.io.File
import kotlin.jvm.JvmField
import org.json.JSONObject
import evtalor.nonstop.cam.utils.Utils

data class VideoJsonData(
    val videoFile: File,
    val duration: Long,
    val rotateAngle: Int,
    val withBackCam: Boolean,
    val isMerged: Boolean = false,
    val isGroupingDone: Boolean = false
) : Parcelable {

    companion object {
        /**
         * These keys are shared by toJSON and the JSON constructor, so a key changed in one place
         * must change in both.
         */
        private const val keyPath = "path"
        private const val keyDuration = "duration"
        private const val keyRotateAngle = "rotateAngle"
        private const val keyWithBackCam = "withBackCam"
        private const val keyIsMerged = "isMerged"
        private const val keyIsGroupingDone = "isGroupingDone"

        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoJsonData> {
            override fun createFromParcel(parcel: Parcel) = VideoJsonData(parcel)
            override fun newArray(size: Int): Array<VideoJsonData?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads string, long, int, then three bytes, mirroring writeToParcel; changing one order
     * without the other shifts every later field. A null path becomes File(""), and any nonzero
     * byte reads as true.
     */
    constructor(parcel: Parcel) : this(
        videoFile = File(parcel.readString() ?: ""),
        duration = parcel.readLong(),
        rotateAngle = parcel.readInt(),
        withBackCam = parcel.readByte() != 0.toByte(),
        isMerged = parcel.readByte() != 0.toByte(),
        isGroupingDone = parcel.readByte() != 0.toByte(),
    )

    // Falls back to reading the duration from the file when the JSON has none
    constructor(jsonObject: JSONObject) : this(
        videoFile = File(jsonObject.getString(keyPath)),
        duration = if (jsonObject.has(keyDuration)) jsonObject.getLong(keyDuration) else try {
            // Any exception while probing, such as a missing file, leaves duration at 0. By
            // contrast, a missing path or rotateAngle key makes getString or getInt throw. Absent
            // flag keys default to withBackCam true and the other two false.
            Utils.getVideoDuration(File(jsonObject.getString(keyPath)))
        } catch (ignored: Exception) {0L},
        rotateAngle = jsonObject.getInt(keyRotateAngle),
        withBackCam = jsonObject.optBoolean(keyWithBackCam, true),
        isMerged = jsonObject.optBoolean(keyIsMerged, false),
        isGroupingDone = jsonObject.optBoolean(keyIsGroupingDone, false)
    )

    /**
     * The write order here must match the read order of the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(videoFile.absolutePath)
        parcel.writeLong(duration)
        parcel.writeInt(rotateAngle)
        parcel.writeByte(if (withBackCam) 1 else 0)
        parcel.writeByte(if (isMerged) 1 else 0)
        parcel.writeByte(if (isGroupingDone) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This replaces the data-class equality, so only the absolute path counts. Duration, angle and
     * flags are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as VideoJsonData
        if (videoFile.absolutePath != other.videoFile.absolutePath) return false
        return true
    }

    /**
     * Hashes the same absolute path that equals compares, keeping equal records in the same hash
     * bucket.
     */
    override fun hashCode(): Int {
        return videoFile.absolutePath.hashCode()
    }

    override fun toString(): String {
        return "(${videoFile.name}, duration: $duration, angle: $rotateAngle, withBackCam: $withBackCam, isMerged: $isMerged, isGroupingDone: $isGroupingDone)"
    }

    /**
     * Writes every key the JSON constructor reads, duration included, so a round trip keeps all
     * fields and never falls back to probing the file.
     */
    fun toJSON() = JSONObject().apply {
        put(keyPath, videoFile.absolutePath)
        put(keyDuration, duration)
        put(keyRotateAngle, rotateAngle)
        put(keyWithBackCam, withBackCam)
        put(keyIsMerged, isMerged)
        put(keyIsGroupingDone, isGroupingDone)
    }
}
