/*
 * Handles the result of a Dexter multi-permission request made for one draft row. When every
 * permission is granted, it resets the draft's percentage and new flag, saves and reloads the
 * draft JSON, and opens the recording screen in resume mode. The result from that screen refreshes
 * the row and may move it to the top or show an auto-saved snackbar. When some permission is
 * permanently denied, it offers a dialog that leads to the app's system settings page.
 */
package evtalor.nonstop.cam.ui.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.Settings

import androidx.appcompat.app.AlertDialog

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import evtalor.nonstop.cam.R

class DraftPermissionsListener(
    private val item: DraftListActivity.DraftItemDataHolder,
    private val activity: DraftListActivity,
    private val adapter: DraftListActivity.DraftsAdapter,
    private val viewHolder: DraftListActivity.DraftsAdapter.DraftItemViewHolder
) : MultiplePermissionsListener {
    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        // A null report is ignored, so neither the recording screen nor the dialog appears.
        if (report == null) return
        if (report.areAllPermissionsGranted()) {
            val draftJsonManager =
                item.draftDir.createDraftJsonManager()
            // The fields change in memory, write saves them and readAndUpdateSelf reloads the
            // file, so the logged name comes from the reloaded data.
            draftJsonManager.draftJsonData.percentage = ""
            draftJsonManager.draftJsonData.isNewDraft = false
            draftJsonManager.write()
            draftJsonManager.readAndUpdateSelf()
            activity.app.isServiceCancelled = true
            activity.log("resume video pressed of draft " + draftJsonManager.draftJsonData.name)
            val intent = Intent(
                activity.activity,
                RecordingActivityCameraX::class.java
            )
            // The draft directory is passed as a Parcelable, so DraftDir must implement Parcelable
            // or this cast throws.
            intent.putExtra("DRAFT_DIRECTORY", item.draftDir as Parcelable)
            intent.putExtra("IS_RESUMED", true)
            // Request code used when resuming recording of a draft
            activity
                .startActivityForResult(intent,
                    24992,
                    { _, resultCode, data ->
                        if (!adapter.refreshDraftInList(
                                item.draftDir,
                                item.state
                            )
                        ) return@startActivityForResult
                        // Reached only if refreshDraftInList returned true; a non-OK result or
                        // null data leaves the list order as the refresh left it.
                        if (resultCode == Activity.RESULT_OK) {
                            if (data != null) {
                                if (data.getBooleanExtra(
                                        "RET_IS_VIDEO_RECORDED",
                                        false
                                    )
                                ) {
                                    // adapterPosition is -1 when the holder is no longer bound,
                                    // and the guard then skips the move. Example: a draft at index
                                    // 3 is removed and reinserted at 0, items 0 to 2 shift to 1 to
                                    // 3, and notifyItemMoved(3, 0) animates that single move.
                                    val idx = viewHolder.adapterPosition
                                    if (idx >= 0) {
                                        val moved =
                                            adapter.drafts.removeAt(idx)
                                        adapter.drafts.add(0, moved)
                                        adapter.notifyItemMoved(idx, 0)
                                    }
                                }
                                // This is checked independently of the recorded flag, so the
                                // snackbar can appear with or without a reorder.
                                if (data.getBooleanExtra(
                                        "RET_SHOW_AUTO_SAVED_MESSAGE",
                                        false
                                    )
                                ) activity.showSnackbar(
                                    R.string.video_auto_saved,
                                    true
                                )
                            }
                        }
                    })
        } else if (report.isAnyPermissionPermanentlyDenied()) {
            // Reached only when some permission is missing and at least one is permanently denied;
            // an ordinary denial shows nothing.
            val alertDialog =
                AlertDialog.Builder(activity)
            alertDialog.setTitle(activity.getString(R.string.permanent_denied_permision))
            alertDialog.setMessage(activity.getString(R.string.permanent_denied_dialog_text))
            alertDialog.setPositiveButton(activity.getString(R.string.settings),
                DialogInterface.OnClickListener { _, _ ->
                    val intent = Intent()
                    // A package-scheme URI with this app's package name opens the app's own
                    // details page, where permissions can be granted by hand.
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri: Uri =
                        Uri.fromParts("package", activity.packageName, null)
                    intent.data = uri
                    activity.startActivity(intent)
                })
            alertDialog.setNegativeButton(activity.getString(R.string.cancel), null)
            val dialog = alertDialog.create()
            dialog.show()
            // Button colours are set after show(), once the dialog's buttons have been created.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(activity.getResColor(R.color.black))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                activity.getResColor(R.color.black)
            )
        }
    }

    override fun onPermissionRationaleShouldBeShown(
        permissions: List<PermissionRequest>,
        token: PermissionToken?
    ) {
        // Proceeds with the request right away, without showing any rationale to the user first.
        token?.continuePermissionRequest()
    }
}
