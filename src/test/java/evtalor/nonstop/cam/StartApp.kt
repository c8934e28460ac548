package evtalor.nonstop.cam

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start program (README): Robolectric, the host here, opens the app as a user does from the
 * launcher and follows the screens it opens, printing each screen's texts and writing a PNG of it
 * to target/screens. Where a screen waits for the user, it taps the view named next in
 * -Dstart.taps (a view's text, or id:<name>), by default "Skip" on the help pages; where a tap
 * opens no new screen, it goes on tapping on the same one. As the host does, it creates the
 * manifest's providers first, runs the services that the app starts, and returns to the screen
 * below one that finishes, with its result.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * The back stack of screens. The last one is the one showing.
     */
    private val screens = ArrayDeque<ActivityController<Activity>>()
    /**
     * One controller per service class, so a second start reaches the running instance rather than
     * creating another.
     */
    private val services = mutableMapOf<String, ServiceController<Service>>()
    /**
     * Counts up like the system's start ids, so each command differs from the one before.
     */
    private var startId = 0
    /**
     * Counts the screens shown. The walk stops at 60.
     */
    private var step = 0

    @Test
    fun start() {
        // Permissions, cameras and providers must be in place before the launcher intent opens the
        // first screen.
        TestDevice.grantPermissions()
        TestDevice.addCameras()
        TestDevice.startProviders()
        // Comma-separated, with blank names dropped. For example, -Dstart.taps=Skip,Start becomes
        // [Skip, Start].
        val taps = ArrayDeque(System.getProperty("start.taps", "Skip").split(',').filter { it.isNotBlank() })
        open(TestDevice.app.packageManager.getLaunchIntentForPackage(TestDevice.app.packageName)!!)
        while (step < 60) {
            val activity = screens.last().get()
            var next = nextScreen(activity)
            // Keeps tapping the same screen until it opens another one or finishes. The walk ends
            // when the taps run out or a named view is missing.
            while (next == null && !activity.isFinishing) {
                val name = taps.removeFirstOrNull() ?: return
                if (!tap(activity, name)) return
                next = nextScreen(activity)
                // The tap changed the screen without leaving it, so it is shown again.
                if (next == null && !activity.isFinishing) show(activity)
            }
            // No new screen and this one is finishing, so it returns to the one below.
            if (next != null) open(next) else if (!back()) return
        }
    }

    private fun show(activity: Activity) {
        val name = activity.javaClass.simpleName
        println("== screen ${++step}: $name")
        TestDevice.texts(activity.window.decorView).forEach { println("   $it") }
        TestDevice.screenshot(activity, File("target/screens/%02d-%s.png".format(step, name)))
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        // A finishing screen below is destroyed. Otherwise it is only paused and stopped, as a
        // covered activity is.
        screens.lastOrNull()?.let { below -> if (below.get().isFinishing) screens.removeLast().pause().stop().destroy() else below.pause().stop() }
        // Built with the intent, so its extras reach the new screen. setup() takes it through
        // create, start and resume.
        screens.add(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup())
        // Lets the screen's posted work run before its texts and picture are taken.
        TestDevice.idle(300)
        show(screens.last().get())
    }

    /** The screen that finished is closed and the one below it comes back, with its result. */
    private fun back(): Boolean {
        // The result is read from the shadow before destroy(), which the screen must not outlive.
        val finished = screens.removeLast().pause().stop()
        val result = shadowOf(finished.get())
        finished.destroy()
        val below = screens.lastOrNull() ?: return false
        // A result that cannot be delivered is ignored, so the walk goes on.
        runCatching { shadowOf(below.get()).receiveResult(finished.intent, result.resultCode, result.resultIntent) }
        // restart() then resume(), as when an activity comes back to the top.
        below.restart().resume()
        TestDevice.idle(300)
        show(below.get())
        return true
    }

    /**
     * What the screen opens by itself, the services it starts run on the way and Dexter's
     * permission prompt answered. It waits 2 s, as long as a dialog shows, and 15 s at most; the
     * device's clock and the app's own timers run alike.
     */
    private fun nextScreen(activity: Activity): Intent? {
        // Up to 150 rounds of 100 ms, 15 s in all. After 20 rounds (2 s), it stops waiting unless
        // a dialog is showing.
        repeat(150) { i ->
            TestDevice.idle(100)
            // Real time passes as well, so background threads keep pace with the device's clock.
            Thread.sleep(100)
            runServices()
            val next = shadowOf(TestDevice.app).nextStartedActivity
            if (next == null) {
                if (activity.isFinishing || (i >= 19 && ShadowDialog.getLatestDialog()?.isShowing != true)) return null
            } else if (next.component?.className == DexterActivity::class.java.name) {
                // Dexter's prompt is run on the spot and not counted as a screen, and the wait
                // goes on.
                Robolectric.buildActivity(DexterActivity::class.java, next).setup()
            } else return next
        }
        return null
    }

    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        // Drains every service start queued so far. A class that is already running gets the new
        // command on its existing instance.
        generateSequence { shadowOf(TestDevice.app).nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            val service = services[name] ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            services[name] = service.withIntent(intent).startCommand(0, ++startId)
        }
        // A service that called stopSelf is destroyed and dropped, so its next start creates it
        // afresh.
        services.entries.removeAll { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }

    private fun tap(activity: Activity, name: String): Boolean {
        val view = find(activity.window.decorView, name) ?: return false.also { println("   (no view '$name' to tap)") }
        println("-- tap '$name'")
        // Clicks the nearest view up the tree that has a click listener, such as a clickable row
        // around a label. If there is none, nothing is clicked.
        generateSequence(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick()
        return true
    }

    private fun find(view: View, name: String): View? {
        // getResourceEntryName throws for ids that have no resource name. Those views match by
        // text only.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // Only views that are shown can match: "id:<entry name>", or a TextView whose text equals
        // the name, ignoring case. The first match in depth-first order wins.
        if (view.isShown && (name == "id:$id" || (view is TextView && view.text.toString().equals(name, true)))) return view
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), name) } }
    }
}
