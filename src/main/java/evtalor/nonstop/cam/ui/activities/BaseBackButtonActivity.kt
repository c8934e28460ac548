/*
 * Adds a back button to the toolbar that calls onBackPressed.
 */
package evtalor.nonstop.cam.ui.activities

import evtalor.nonstop.cam.R

abstract class BaseBackButtonActivity : BaseToolbarActivity() {
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Must come after super, which creates the start container this adds to.
        addButtonToStart(
            createImageButtonForToolbar(
                R.drawable.ic_back,
                true
            ) { onBackPressed() })
    }

}
