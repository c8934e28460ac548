/*
 * A text view that applies one fixed typeface from Font on every construction path, whether it is
 * built in code or inflated from layout XML.
 */
package evtalor.nonstop.cam.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import the.explorer.quran.app.enums.Font

class NTextView : AppCompatTextView {
    /**
     * The typeface is set after super, so it overrides any typeface that came from XML attributes.
     */
    constructor(context: Context) : super(context) {
        typeface = Font.LATO_REGULAR.getTypeface(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        typeface = Font.LATO_REGULAR.getTypeface(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        typeface = Font.LATO_REGULAR.getTypeface(context)
    }
}
