/*
 * Names the two HTML documents that TermsConditionsView can open.
 */
package evtalor.nonstop.cam.ui.views

enum class WebResource {
    TERMS_OF_SERVICE,
    PRIVACY_POLICY,
}
