/*
 * Carries a queue of VideoJsonData entries, where entries may be null, and a DraftDir through a
 * Parcel, so both can pass between Android components as one Parcelable.
 */
package evtalor.nonstop.cam.helper

import android.os.Parcel
import android.os.Parcelable

class FailureAlertHelper(val queue: List<VideoJsonData?>,
    val draftDir: DraftDir
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them, list first and then draftDir. A missing
     * list becomes an empty list, and a missing draftDir becomes a default DraftDir.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(VideoJsonData.CREATOR) ?: arrayListOf(),
        parcel.readParcelable(DraftDir::class.java.classLoader) ?: DraftDir("")
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(queue)
        parcel.writeParcelable(draftDir, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FailureAlertHelper> {
        override fun createFromParcel(parcel: Parcel): FailureAlertHelper {
            return FailureAlertHelper(parcel)
        }

        override fun newArray(size: Int): Array<FailureAlertHelper?> {
            return arrayOfNulls(size)
        }
    }
}
