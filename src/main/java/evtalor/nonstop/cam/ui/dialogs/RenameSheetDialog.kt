/*
 * Lets the user rename a draft in a bottom sheet that is built each time show is called. Save
 * trims the text, rejects blank input, then scans the draft folders on a background thread for a
 * draft already using that name while a progress dialog is shown. The result comes back on the UI
 * thread: a clash with another draft shows a toast, otherwise updateNameListener gets the new name
 * and the sheet closes.
 */
package evtalor.nonstop.cam.ui.dialogs

import android.app.ProgressDialog
import android.os.AsyncTask
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.ui.activities.BaseActivity
import evtalor.nonstop.cam.utils.FileUtils

open class RenameSheetDialog(
    private val baseActivity: BaseActivity,
    private val previousName: String,
) : BottomSheetDialog(baseActivity, R.style.RenameBottomSheetStyle) {

    /**
     * Set by the caller before the user saves; it is never called for blank input or for a name
     * held by another draft.
     */
    var updateNameListener: ((String) -> Unit)? = null

    /**
     * Inflates the view and attaches the listeners on every call, so calling show again rebuilds
     * the content from previousName.
     */
    override fun show() {

        val renameView = View.inflate(baseActivity, R.layout.view_rename_video, null)
        val edtName = renameView.findViewById<EditText>(R.id.editVideoName)
        val btnSave = renameView.findViewById<TextView>(R.id.btnSaveName)

        edtName.setText(previousName)

        // Any editor action, such as the keyboard's done key, runs the save handler, and the click
        // result is returned as the handled flag.
        edtName.setOnEditorActionListener { _, _, _ ->
            btnSave.callOnClick()
        }

        btnSave.setOnClickListener {
            val typedName = edtName.text.toString().trim()
            // The text is already trimmed, so whitespace-only input also counts as empty; the
            // sheet stays open after the snackbar.
            if (typedName.isEmpty() || typedName.isBlank()) {
                baseActivity.showSnackbar(R.string.please_enter_name)
                return@setOnClickListener
            }

            checkIfNameAlreadyExists(typedName) {
                // The draft's own name, kept as it is, is no clash.
                if (it && typedName != previousName) {
                    baseActivity.showToast(
                        baseActivity.getString(
                            R.string.draft_name_already_exists,
                            typedName
                        )
                    )
                } else {
                    baseActivity.showSnackbar(R.string.updated)
                    // Reached only when no draft holds the name, or it is the draft's own. The
                    // listener receives the trimmed text.
                    updateNameListener?.invoke(typedName)
                    dismiss()
                }
            }
        }

        // The content must be set before super.show so the sheet opens with the rename view.
        setContentView(renameView)
        edtName.requestFocus()
        super.show()
    }

    /**
     * Shows a progress dialog until the scan ends and passes true to callback if any draft's
     * stored name equals nameTyped.
     */
    private fun checkIfNameAlreadyExists(nameTyped: String, callback: (Boolean) -> Unit) {
        val progressDialog = ProgressDialog.show(
            context,
            null,
            baseActivity.getString(R.string.renaming)
        )
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            // Each entry in the root drafts folder is wrapped as a DraftDir and its JSON name
            // compared exactly, so case counts. An empty folder gives false.
            FileUtils.getRootDraftsDir(context).listFiles()!!.forEach {
                val draftDir = DraftDir(it)
                if (draftDir.createDraftJsonManager().draftJsonData.name == nameTyped) {
                    baseActivity.runOnUiThread {
                        progressDialog.dismiss()
                        callback.invoke(true)
                    }
                    // Stops at the first match, so the callback and the progress dismissal run
                    // only once.
                    return@execute
                }
            }
            baseActivity.runOnUiThread {
                progressDialog.dismiss()
                callback.invoke(false)
            }
        }
    }
}
