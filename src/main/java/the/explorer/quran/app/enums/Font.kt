/*
 * Lists the bundled fonts, tying each to a numeric id, a file name and a font resource, and loads
 * the matching Typeface from that resource on request.
 */
package the.explorer.quran.app.enums

import android.content.Context
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import evtalor.nonstop.cam.R

enum class Font(private val fontId: Int, private val fontFileName: String,private val fontResId : Int) {
    HELR45W(1, "helr45w.ttf",R.font.helr45w),
    HELVETICA_BOLD(2, "helvetica_bold.ttf",R.font.helvetica_bold),
    LATO_BLACK(3, "lato_black.ttf",R.font.lato_black),
    LATO_BLACK_ITALIC(4, "lato_black_italic.ttf",R.font.lato_black_italic),
    LATO_BOLD(5, "lato_bold.ttf",R.font.lato_bold),
    LATO_BOLD_ITALIC(6, "lato_bold_italic.ttf",R.font.lato_bold_italic),
    LATO_ITALIC(7, "lato_italic.ttf",R.font.lato_italic),
    LATO_LIGHT(8, "lato_light.ttf",R.font.lato_light),
    LATO_LIGHT_ITALIC(9, "lato_light_italic.ttf",R.font.lato_light_italic),
    LATO_REGULAR(10, "lato_regular.ttf",R.font.lato_regular);

    /**
     * Loads the font synchronously through ResourcesCompat, which can return null when the font
     * cannot be loaded, so callers must handle a null Typeface.
     */
    fun getTypeface(context: Context): Typeface? {
        return ResourcesCompat.getFont(context, fontResId)
    }

}
