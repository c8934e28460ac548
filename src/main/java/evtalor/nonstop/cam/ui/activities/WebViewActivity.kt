/*
 * Shows an HTML string from the launching intent in a web view with JavaScript enabled, and sets
 * the view's bottom margin to the height of the system bars.
 */
package evtalor.nonstop.cam.ui.activities

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import evtalor.nonstop.cam.R

class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true

        ViewCompat.setOnApplyWindowInsetsListener(webView) { v, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // The cast requires the web view's parent to be a LinearLayout. The insets are
            // returned as they are, so they are not consumed.
            val params = webView.layoutParams as LinearLayout.LayoutParams
            params.bottomMargin = systemBarsInsets.bottom

            insets
        }

        val htmlData = intent.getStringExtra("html_content")
        // With no "html_content" extra the web view stays empty.
        if (htmlData != null) {
            // A null base URL gives the page no origin of its own, so relative links and resources
            // in the HTML do not resolve.
            webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null)
        }
    }
}
