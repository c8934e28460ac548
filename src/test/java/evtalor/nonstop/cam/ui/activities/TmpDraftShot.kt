package evtalor.nonstop.cam.ui.activities

import evtalor.nonstop.cam.TestDevice
import evtalor.nonstop.cam.helper.DraftDir
import evtalor.nonstop.cam.utils.FileUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class TmpDraftShot {
    @Test
    fun shot() {
        listOf("Trip" to System.currentTimeMillis(), "Party" to System.currentTimeMillis() - 3 * 86400000L).forEach { (n, t) ->
            val dir = DraftDir(FileUtils.getRootDraftsDir(TestDevice.app), n).apply { mkdirs() }
            dir.createDraftJsonManager().apply { draftJsonData.name = n; draftJsonData.lastModified = t; draftJsonData.duration = 3_725_000; draftJsonData.isMerged = n == "Party"; write() }
        }
        val a = Robolectric.buildActivity(DraftListActivity::class.java).setup().get()
        repeat(100) { TestDevice.idle(20); Thread.sleep(10) }
        TestDevice.texts(a.window.decorView).forEach { println("   $it") }
        TestDevice.screenshot(a, File("/tmp/draftlist-shot.png"))
    }
}
