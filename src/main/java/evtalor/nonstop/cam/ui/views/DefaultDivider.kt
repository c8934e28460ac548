/*
 * Replaces the theme's default divider in a vertical list with the app's own divider drawable.
 */
package evtalor.nonstop.cam.ui.views

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import evtalor.nonstop.cam.R

class DefaultDivider(context: Context) : DividerItemDecoration(context, VERTICAL) {
    init {
        // If the drawable lookup returns null, the default divider stays.
        ContextCompat.getDrawable(context, R.drawable.divider_recycler_view)?.run {
            setDrawable(this)
        }
    }
}
