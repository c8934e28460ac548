/*
 * A fragment with terms-of-use and privacy-policy links. Tapping a link reads the matching raw
 * HTML resource into a string and opens WebViewActivity with that string as an intent extra. The
 * binding exists only between onCreateView and onDestroyView.
 */
package evtalor.nonstop.cam.ui.views

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import evtalor.nonstop.cam.R
import evtalor.nonstop.cam.databinding.TermsConditionsLayoutBinding
import evtalor.nonstop.cam.ui.activities.WebViewActivity
import evtalor.nonstop.cam.utils.Utils

class TermsConditionsView : Fragment() {
    private var _binding: TermsConditionsLayoutBinding? = null
    /**
     * Throws if it is read outside the view lifecycle, when _binding is null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container.
        _binding = TermsConditionsLayoutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.apply {
            termsOfUse.setOnClickListener {
                openWebView(WebResource.TERMS_OF_SERVICE)
            }
            privacyPolicy.setOnClickListener {
                openWebView(WebResource.PRIVACY_POLICY)
            }
        }
    }

    private fun openWebView(webResource: WebResource) {
        val context = requireContext()
        // This when is exhaustive over the enum, so a new WebResource value won't compile until it
        // gets a raw resource here.
        val htmlContent = when (webResource) {
            WebResource.TERMS_OF_SERVICE -> Utils.readRawResource(context, R.raw.terms_of_service)
            WebResource.PRIVACY_POLICY -> Utils.readRawResource(context, R.raw.privacy_policy)
        }

        val intent = Intent(context, WebViewActivity::class.java)
        // The receiving activity can read the HTML only under this exact key.
        intent.putExtra("html_content", htmlContent)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Lets the destroyed views be collected while the fragment lives on.
        _binding = null
    }
}
