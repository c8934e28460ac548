package evtalor.nonstop.cam.ui.dialogs

import android.content.Context
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog.Companion.Data
import evtalor.nonstop.cam.utils.NLog

class DeleteDraftSheetDialog(
    context: Context,
    private val callback: ((Boolean) -> Unit),
    private val dismissCallback: (() -> Unit)
) : ListBottomSheetDialog(context, dismissCallback) {

    /**
     * Options are added on the first show only (the click listener is set then), so showing this
     * dialog twice lists yes and no once; id 0 is the first row, which is always yes.
     */
    override fun show() {
        NLog.log("Delete draft dialog shown after export video")
        setMessage(context.getString(R.string.delete_draft_after_export_message))
        val yes = context.getString(R.string.yes)
        val no = context.getString(R.string.no)
        if (optionClickListener == null) addOptions(
            listOf(
                Data(null, yes), Data(null, no)
            )
        )
        // Any row other than the first reports false; the dialog dismisses itself after the
        // callback runs.
        optionClickListener = { id: Int, _ ->
            if (id == 0) {
                NLog.log("Delete Yes pressed")
                callback.invoke(true)
            } else {
                callback.invoke(false)
                NLog.log("Delete No pressed")
            }
        }
        super.show()
    }

}
