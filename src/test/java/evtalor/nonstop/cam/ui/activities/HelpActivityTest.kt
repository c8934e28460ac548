/*
 * Checks HelpActivity's three-page pager and its two ways out. Two taps on next reach the last
 * page, which turns next into finish and hides skip; the third tap, like skip on the first page,
 * opens HomeActivity. assertOpenedHome holds the shared end state: help finishes and
 * Settings.isHelpShown is set.
 */
package evtalor.nonstop.cam.ui.activities

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {

    private fun open() = Robolectric.buildActivity(HelpActivity::class.java).setup().get()

    private fun HelpActivity.assertOpenedHome() {
        assertEquals(HomeActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertTrue(isFinishing)
        assertTrue(Settings.isHelpShown)
    }

    @Test
    fun nextGoesThroughThreePagesThenFinishOpensHome() {
        val help = open()
        val pager = help.findViewById<ViewPager>(R.id.helpViewPager)
        val next = help.findViewById<TextView>(R.id.nextView)
        assertEquals(3, pager.adapter!!.count)
        next.performClick()
        next.performClick()
        // currentItem counts from zero, so 2 after two taps is the third and last page.
        assertEquals(2, pager.currentItem)
        assertEquals(help.getString(R.string.finish), next.text.toString())
        assertEquals(View.INVISIBLE, help.findViewById<View>(R.id.skipView).visibility)
        next.performClick()
        help.assertOpenedHome()
    }

    @Test
    fun skipOpensHome() {
        val help = open()
        help.findViewById<View>(R.id.skipView).performClick()
        help.assertOpenedHome()
    }
}
