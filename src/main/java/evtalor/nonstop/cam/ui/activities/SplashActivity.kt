package evtalor.nonstop.cam.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import evtalor.nonstop.cam.Settings
import evtalor.nonstop.cam.databinding.ActivitySplashBinding

/**
 * The launcher: shows the splash, then the help pages until they have been seen once, else Home.
 */
class SplashActivity : BaseActivity() {

    /**
     * Shows the splash for 1500 ms, then opens the help pages until Settings.isHelpShown is set,
     * and Home after that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)
        Handler(Looper.getMainLooper()).postDelayed({
            val next = if (Settings.isHelpShown) HomeActivity::class.java else HelpActivity::class.java
            startActivity(Intent(activity, next))
            // Finishing takes the splash off the back stack, so Back on the next screen leaves the
            // app instead of showing the splash again.
            finish()
        }, 1500)
    }
}
