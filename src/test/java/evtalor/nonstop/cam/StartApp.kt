package evtalor.nonstop.cam

import android.app.Activity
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start program (README): Robolectric, the host here, opens the app as a user does from the
 * launcher and follows the screens it opens, printing each screen's texts and writing a PNG of it
 * to target/screens. Where a screen waits for the user, it taps the view named next in
 * -Dstart.taps (a view's text, or id:<name>), by default "Skip" on the help pages.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraProfilesShadow::class])
class StartApp {

    @Test
    fun start() {
        TestDevice.grantPermissions()
        TestDevice.addCameras()
        val taps = ArrayDeque(System.getProperty("start.taps", "Skip").split(',').filter { it.isNotBlank() })
        var intent: Intent? = TestDevice.app.packageManager.getLaunchIntentForPackage(TestDevice.app.packageName)
        var screen = 0
        while (intent != null && screen < 12) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            TestDevice.idle(300)
            val name = type.simpleName
            println("== screen ${++screen}: $name")
            TestDevice.texts(activity.window.decorView).forEach { println("   $it") }
            TestDevice.screenshot(activity, File("target/screens/%02d-%s.png".format(screen, name)))
            intent = nextScreen() ?: taps.removeFirstOrNull()?.let { tap(activity, it) }
        }
    }

    /** What the screen opens by itself within 15 s; Dexter's permission prompt is answered on the way. */
    private fun nextScreen(): Intent? {
        repeat(150) {
            TestDevice.idle(100)
            Thread.sleep(20)
            val next = shadowOf(TestDevice.app).nextStartedActivity ?: return@repeat
            if (next.component?.className != DexterActivity::class.java.name) return next
            Robolectric.buildActivity(DexterActivity::class.java, next).setup()
        }
        return null
    }

    private fun tap(activity: Activity, name: String): Intent? {
        val view = find(activity.window.decorView, name) ?: return null.also { println("   (no view '$name' to tap)") }
        println("-- tap '$name'")
        generateSequence(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick()
        return nextScreen()
    }

    private fun find(view: View, name: String): View? {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (view.isShown && (name == "id:$id" || (view is TextView && view.text.toString().equals(name, true)))) return view
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), name) } }
    }
}
