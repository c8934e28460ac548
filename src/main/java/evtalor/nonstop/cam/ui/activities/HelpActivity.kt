/*
 * Shows a full-screen, swipeable tutorial of three fixed help layouts with a page indicator and
 * Skip and Next buttons, then opens the home screen. A page-change listener turns Next into Finish
 * and hides Skip on the last page. On that page, Next reuses Skip's click handler, so both exits
 * share one start-and-finish path. The help-shown setting is set as soon as the screen is created,
 * not when the user leaves it.
 */
package evtalor.nonstop.cam.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivityHelpBinding

class HelpActivity : BaseActivity() {
    /**
     * Nullable, so every access uses safe calls; it is assigned once, in onCreate.
     */
    private var binding: ActivityHelpBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        binding = ActivityHelpBinding.inflate(layoutInflater)
        binding?.root?.let { setContentView(it) }
        binding?.helpBackground?.load(R.drawable.help_bg)
        binding?.bottomButtonsView?.let {
            // The bottom margin follows the system bar inset so the buttons sit above the
            // navigation bar; the insets are returned unchanged for other views.
            ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
                val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // The cast assumes the button bar's parent is a RelativeLayout and throws
                // ClassCastException otherwise.
                val params = v.layoutParams as RelativeLayout.LayoutParams
                params.bottomMargin = systemBarInsets.bottom
                insets
            }
        }
        binding?.helpViewPager?.adapter = HelpPagerAdapter()
        binding?.helpViewPager?.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Example: with three pages, selecting position 2 gives 3 == count, so Finish
                // shows and Skip hides; going back to page 0 or 1 restores Next and Skip.
                if (position + 1 == binding?.helpViewPager?.adapter?.count) {
                    binding?.nextView?.setText(R.string.finish)
                    // INVISIBLE rather than GONE keeps Skip's space, so the button bar does not
                    // shift.
                    binding?.skipView?.visibility = View.INVISIBLE
                    return
                }
                binding?.nextView?.setText(R.string.next)
                binding?.skipView?.visibility = View.VISIBLE
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        binding?.let {
            binding?.helpViewPagerIndicator?.setupWithViewPager(
                it.helpViewPager
            )
        }
        // Starts the home screen and finishes this one, so Back does not return to the tutorial.
        binding?.skipView?.setOnClickListener(View.OnClickListener { v: View? ->
            startActivity(
                Intent(
                    activity,
                    HomeActivity::class.java
                )
            )
            finish()
        })
        binding?.nextView?.setOnClickListener(View.OnClickListener { v: View? ->
            val count = binding?.helpViewPager?.adapter?.count
            // On the last page Next acts as Finish by triggering Skip; otherwise it animates one
            // page forward, falling back to page 0 if the pager is missing.
            if (binding?.helpViewPager?.currentItem?.plus(1) == count) {
                binding?.skipView?.callOnClick()
                return@OnClickListener
            }
            binding?.helpViewPager?.setCurrentItem(
                binding?.helpViewPager?.getCurrentItem()
                    ?.plus(1) ?: 0,
                true
            )
        })
        Settings.isHelpShown = true
    }

    /**
     * Inflates each page on demand from its index, and the page view itself is the key object
     * ViewPager tracks, which is why isViewFromObject compares the view with the object.
     */
    private inner class HelpPagerAdapter : PagerAdapter() {
        private val helpScreenLayoutIds = listOf(
            R.layout.view_help_1,
            R.layout.view_help_2,
            R.layout.view_help_3
        )

        override fun getCount(): Int {
            return helpScreenLayoutIds.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view: View? = layoutInflater
                .inflate(helpScreenLayoutIds[position], container, false)
            // ViewPager requires instantiateItem to add the page itself, so the layout is inflated
            // unattached and then added once.
            container.addView(view)
            return view!!
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the same view instance that instantiateItem returned when ViewPager discards
            // the page.
            container.removeView(`object` as View)
        }
    }
}
