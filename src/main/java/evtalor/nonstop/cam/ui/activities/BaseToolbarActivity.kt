/*
 * Wraps each screen's layout in a shared toolbar layout and offers helpers to set the title and a
 * right-side text, and to build and add image buttons at either end of the toolbar. setContentView
 * or setContent must run first, because they bind the lateinit view fields; calling setTitle,
 * setRightTextTitle or the add methods earlier throws UninitializedPropertyAccessException. A
 * window insets listener moves the toolbar below the system bars. Subclasses build buttons with
 * createImageButtonForToolbar, then hand them to addButtonToStart or addButtonToEnd.
 */
package evtalor.nonstop.cam.ui.activities

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.utils.Utils

/***
 * Activity with a Toolbar.
 * Provides an easy way to add a back button or an edit-button.
 *
 */

open abstract class BaseToolbarActivity : BaseActivity() {
    private lateinit var toolbarView: RelativeLayout
    private lateinit var titleView: TextView
    private lateinit var startButtonsContainer: ViewGroup
    /**
     * Internal, unlike the other fields, so code elsewhere in the module can add views to the end
     * container.
     */
    internal lateinit var endButtonsContainer: ViewGroup
    private lateinit var rightMostTextView: TextView

    /**
     * Resolves the resource, then goes through the CharSequence overload so both overloads write
     * to titleView.
     */
    override fun setTitle(titleId: Int) {
        setTitle(getString(titleId))
    }

    fun setRightTextTitle(title: Int) {
        rightMostTextView.text = getString(title)
    }

    override fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    override fun setContentView(layoutResID: Int) {
        // Inflated with no parent, so the content's size comes from the MATCH_PARENT params given
        // in setContent.
        val restOfTheView = View.inflate(this, layoutResID, null)
        setContent(restOfTheView)
    }

    /**
     * Each call inflates a new toolbar layout and rebinds every field, so buttons added before are
     * dropped.
     */
    fun setContent(restOfTheView: View) {
        val container = View.inflate(this, R.layout.activity_toolbar, null)
        titleView = container.findViewById(R.id.titleView)
        toolbarView = container.findViewById(R.id.toolbarView)
        startButtonsContainer = container.findViewById(R.id.startButtonsContainer)
        endButtonsContainer = container.findViewById(R.id.endButtonsContainer)
        rightMostTextView = container.findViewById(R.id.rightMostTextView)
        val rootView: ViewGroup = container.findViewById(R.id.rootView)
        val params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        // Index 1 puts the content after rootView's first child; if rootView has no child yet,
        // addView throws.
        rootView.addView(restOfTheView, 1, params)
        val layout = toolbarView
        // The cast requires toolbarView's parent to be a LinearLayout; the insets are returned
        // unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(layout) { _, windowInset ->
            val insets: Insets = windowInset.getInsets(WindowInsetsCompat.Type.systemBars())
            (layout.layoutParams as LinearLayout.LayoutParams).apply {
                topMargin = insets.top
            }
            windowInset
        }

        super.setContentView(container)
    }

    protected fun addButtonToStart(view: View) {
        with(startButtonsContainer) {
            addView(view)
        }
    }

    protected fun addButtonToEnd(view: View) {
        with(endButtonsContainer) {
            addView(view)
        }
    }

    protected fun createImageButtonForToolbar(
        drawableId: Int,
        toBeAddedToStart: Boolean,
        clickListener: () -> Unit
    ): ImageView {
        val imageButton = ImageView(this)

        // Square button of 35 units on tablets and 30 otherwise, converted by Utils.toPixel and
        // truncated by toInt.
        val buttonSize =
            Utils.toPixel(activity, if (Utils.isTablet(activity)) 35F else 30F).toInt()
        val buttonLayout = LinearLayout.LayoutParams(buttonSize, buttonSize)
        imageButton.layoutParams = buttonLayout

        // Add padding because the drawable underlying it needs to be small for some devices
        val imageButtonPadding = Utils.toPixel(activity, 5F).toInt()
        val imageButtonMarginStart = Utils.toPixel(activity, 12F).toInt()
        // Start buttons get extra left padding, for example 5 + 12 = 17 units, which moves the
        // icon away from the edge while the tap area stays the same.
        imageButton.setPadding(
            if (toBeAddedToStart) imageButtonPadding + imageButtonMarginStart else imageButtonPadding,
            imageButtonPadding,
            imageButtonPadding,
            imageButtonPadding
        )

        imageButton.setImageResource(drawableId)
        imageButton.setOnClickListener { clickListener() }
        // FIT_START pushes the drawable to the top-left and FIT_END to the bottom-right, so each
        // icon leans toward its own side of the toolbar.
        imageButton.scaleType =
            if (toBeAddedToStart) ImageView.ScaleType.FIT_START else ImageView.ScaleType.FIT_END
        return imageButton
    }


}
