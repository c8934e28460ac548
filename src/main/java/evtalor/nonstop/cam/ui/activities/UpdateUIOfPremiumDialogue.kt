/*
 * Declares the callbacks an implementer uses to hide or show a loading indicator.
 */
package evtalor.nonstop.cam.ui.activities

interface UpdateUIOfPremiumDialogue {
    fun hideLoader()
    fun showLoader()
}
