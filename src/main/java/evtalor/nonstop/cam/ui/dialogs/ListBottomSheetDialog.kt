/*
 * Shows a bottom sheet with an optional message above a list of tappable rows, each with an
 * optional icon, a title and an optional check mark. Callers call setMessage, addOption(s) and set
 * optionClickListener before show(). show() configures views held by a binding that is inflated
 * once per dialog, then attaches a fresh adapter that reads the shared options list. Tapping a row
 * calls optionClickListener with the row's position and data and then dismisses; every dismissal
 * runs the constructor callback. The options list is never cleared, so options added before each
 * show accumulate.
 */
package evtalor.nonstop.cam.ui.dialogs

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Outline
import android.graphics.Typeface
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.databinding.ViewListBottomSheetDialogBinding
import evtalor.nonstop.cam.ui.activities.BaseActivity
import evtalor.nonstop.cam.ui.dialogs.ListBottomSheetDialog.Companion.Data
import evtalor.nonstop.cam.ui.views.DefaultDivider
import evtalor.nonstop.cam.utils.Utils

open class ListBottomSheetDialog(
    context: Context,
    private val callback: (() -> Unit)? = null,
    private val alignTextLeft: Boolean = false,
    private val textColor: Int? = null
) :
    BottomSheetDialog(context) {

    companion object {
        /**
         * A null iconId hides the icon; only isSelected == true shows the check mark, so null and
         * false look the same.
         */
        data class Data(val iconId: Int?, val title: String, val isSelected: Boolean? = null)
    }

    private var message: String? = null
    private var messageGravity = Gravity.CENTER
    /**
     * Called with the row's adapter position and its Data before the sheet dismisses; when null, a
     * tap only dismisses.
     */
    var optionClickListener: ((Int, Data) -> Unit)? = null
    /**
     * The binding is created once in the constructor, so repeated show() calls reconfigure the
     * same views.
     */
    private var binding = ViewListBottomSheetDialogBinding.inflate(layoutInflater)
    private val options = mutableListOf<Data>()
    /**
     * Read by show() to decide whether the cross button closes the sheet or is hidden; defaults to
     * true.
     */
    private var isCancelable = true

    /**
     * Takes effect on the next show(); passing false aligns the message to the start instead of
     * the centre.
     */
    fun setMessage(message: String, keepMessageInCenter : Boolean = true) {
        this.message = message
        messageGravity = if (keepMessageInCenter) Gravity.CENTER else Gravity.START
    }

    fun addOption(option: Data) {
        options.add(option)
    }

    fun addOptions(options: List<Data>) {
        this.options.addAll(options)
    }

    /**
     * The flag is recorded as well as applied, because show() reads it later to configure the
     * cross button.
     */
    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        this.isCancelable = cancelable
    }

    override fun show() {
        // Each show() replaces any earlier dismiss listener, so the callback runs once per
        // dismissal, whether the sheet closes by a row tap, the cross button or cancelling.
        setOnDismissListener {
            Log.e("Export", "BottomSheet Closed")
            callback?.invoke()
        }
        val view =
            View.inflate(
                context,
                R.layout.view_list_bottom_sheet_dialog,
                null
            )
        // The outline extends below the view so only the top corners appear rounded
        binding.dialogContainer.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(outlineView: View?, outline: Outline?) {
                // Example: with a 300 px tall container and a 50 px radius, the rectangle spans 0
                // to 350, so its bottom corners fall outside the view and are clipped away.
                val cornerRadius = Utils.toPixel(
                    view.context, 20f
                )
                if (outline != null && outlineView != null) {
                    outline.setRoundRect(
                        0,
                        0,
                        outlineView.width,
                        outlineView.height + cornerRadius.toInt(),
                        cornerRadius
                    )
                }
            }
        }
        binding.dialogContainer.clipToOutline = true
        if (isCancelable) {
            binding.crossView.setOnClickListener {
                dismiss()
            }
        } else {
            binding.crossView.visibility = View.GONE
        }

        // A null or empty message hides the view; any text from an earlier show is left in place
        // but is not visible.
        if (!message.isNullOrEmpty()) {
            binding.messageView.text = message
        }
        binding.messageView.visibility =
            if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.messageView.gravity = messageGravity
        binding.recyclerView.layoutManager = LinearLayoutManager(view.context)
        // A new adapter on every show rebinds all rows from the current options list.
        binding.recyclerView.adapter = BottomSheetDialogAdapter()
        // The divider is added on the first show only, so a second call draws no stacked dividers.
        if (binding.recyclerView.itemDecorationCount == 0) {
            binding.recyclerView.addItemDecoration(DefaultDivider(view.context))
        }
        setContentView(binding.root)
        // Content is set before this check, but show() is skipped when the hosting activity is
        // finishing or destroyed. The dialog's context is a theme wrapper around that activity.
        val host = (context as? ContextWrapper)?.baseContext
        if (host is BaseActivity && host.isActivityFinishingOrDestroyed()) {
            return
        }
        super.show()
    }

    /**
     * Changes nothing unless the view's layout params support margins.
     */
    open fun setMargins(v: View, l: Int, t: Int, r: Int, b: Int) {
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(l, t, r, b)
            v.requestLayout()
        }
    }

    private inner class BottomSheetDialogAdapter :
        RecyclerView.Adapter<BottomSheetDialogAdapter.BottomSheetDialogViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BottomSheetDialogViewHolder {
            val view =
                LayoutInflater.from(this@ListBottomSheetDialog.context)
                    .inflate(R.layout.view_bottom_sheet_dialog_item, parent, false)
            return BottomSheetDialogViewHolder(view)
        }

        override fun getItemCount(): Int {
            return options.size
        }

        /**
         * With an icon and alignTextLeft, the first spacer is hidden and the title and icon get a
         * start padding of 8 passed through Utils.toPixel. Rows without an icon are centred unless
         * alignTextLeft is set.
         */
        override fun onBindViewHolder(holder: BottomSheetDialogViewHolder, position: Int) {
            val data = options[position]
            if (data.iconId != null) {
                holder.bottomSheetDialogItemIcon.setImageResource(
                    data.iconId
                )
                holder.bottomSheetDialogItemIcon.visibility = View.VISIBLE
                if (alignTextLeft) {
                    holder.bottomSheetDialogItemTitle.gravity = Gravity.START
                    holder.bottomSheetDialogItemFirstSpace.visibility = View.GONE
                    holder.bottomSheetDialogItemTitle.setPadding(
                        Utils.toPixel(context, 8f).toInt(),
                        holder.bottomSheetDialogItemTitle.paddingTop,
                        holder.bottomSheetDialogItemTitle.paddingEnd,
                        holder.bottomSheetDialogItemTitle.paddingBottom
                    )
                    holder.bottomSheetDialogItemIcon.setPadding(
                        Utils.toPixel(context, 8f).toInt(),
                        holder.bottomSheetDialogItemTitle.paddingTop,
                        holder.bottomSheetDialogItemTitle.paddingEnd,
                        holder.bottomSheetDialogItemTitle.paddingBottom
                    )
                } else {
                    holder.bottomSheetDialogItemTitle.gravity = Gravity.START
                }
            } else {
                holder.bottomSheetDialogItemIcon.visibility = View.GONE
                holder.bottomSheetDialogItemTitle.gravity =
                    if (alignTextLeft) Gravity.START else Gravity.CENTER
            }
            // Rows are recycled, so the spacers and the check mark are set for every row.
            if (data.isSelected == true) {
                holder.bottomSheetDialogItemSecondSpace.visibility = View.GONE
                holder.bottomSheetDialogItemThirdSpace.visibility = View.VISIBLE
                holder.bottomSheetDialogItemCheckMark.visibility = View.VISIBLE
            } else {
                holder.bottomSheetDialogItemSecondSpace.visibility = View.VISIBLE
                holder.bottomSheetDialogItemThirdSpace.visibility = View.GONE
                holder.bottomSheetDialogItemCheckMark.visibility = View.GONE
            }

            holder.bottomSheetDialogItemTitle.text = data.title
            // A given textColor also makes each title bold.
            textColor?.let { color ->
                holder.bottomSheetDialogItemTitle.setTextColor(color)
                holder.bottomSheetDialogItemTitle.setTypeface(
                    holder.bottomSheetDialogItemTitle.typeface,
                    Typeface.BOLD
                )
            }
            holder.itemView.setOnClickListener {
                // The id is the row's index in options, so tapping the second row passes 1
                // together with options[1].
                optionClickListener?.invoke(holder.adapterPosition, data)
                dismiss()
            }
        }

        private inner class BottomSheetDialogViewHolder(v: View) :
            RecyclerView.ViewHolder(v) {
            val bottomSheetDialogItemIcon: ImageView =
                v.findViewById(R.id.bottomSheetDialogItemIcon)
            val bottomSheetDialogItemCheckMark: ImageView =
                v.findViewById(R.id.bottomSheetDialogItemCheckMark)
            val bottomSheetDialogItemTitle: TextView =
                v.findViewById(R.id.bottomSheetDialogItemTitle)
            val bottomSheetDialogItemFirstSpace: Space =
                v.findViewById(R.id.firstSpace)
            val bottomSheetDialogItemSecondSpace: Space =
                v.findViewById(R.id.secondSpace)
            val bottomSheetDialogItemThirdSpace: Space =
                v.findViewById(R.id.thirdSpace)
        }
    }
}
