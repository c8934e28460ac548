/*
 * Sets up a sheet in its constructor that shows the service-wait message and one OK row; tapping
 * the row runs okPressed, if one is given, and then dismisses the sheet.
 */
package evtalor.nonstop.cam.ui.dialogs

import android.content.Context
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog.Companion.Data

class MergingServiceRunningDialog(
    context: Context,
    okPressed: (() -> Unit)? = null
) : ListBottomSheetDialog(context) {
    init {
        setMessage(context.getString(R.string.background_service_running_please_wait))
        addOption(Data(null, context.getString(R.string.ok)))
        optionClickListener = { _, _ ->
            okPressed?.invoke()
        }
    }
}
