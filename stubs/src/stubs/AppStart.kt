/*
 * screenTexts walks the unmerged semantics tree depth first, taking a node's Text entries, then
 * its editable text, then its children; screenshot draws the decor view into a bitmap of at least
 * 1×1, so a window not yet laid out still yields a file.
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jallalix.vpn.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start: Robolectric hosts the app as a user opens it, with the backend stand-in on loopback
 * and the settings pointing at it. SetiApplication and MainActivity come from the manifest; the
 * activity MainActivity opens is launched the way the system would. The texts on screen are
 * printed and a screenshot is written to target/start.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = BackendStub().start()
        backend.pointAppHere()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                // MainActivity hands over to the activation screen until the device is activated.
                val next = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
                ActivityScenario.launch<Activity>(next).use { scenario ->
                    compose.waitUntil(20_000) {
                        compose.onAllNodesWithText("Зарегистрироваться").fetchSemanticsNodes().isNotEmpty()
                    }
                    println("== ${next.component?.shortClassName}")
                    screenTexts(compose).forEach { println(it) }
                    ShadowDialog.getLatestDialog()?.let { dialog ->
                        println("== dialog")
                        println(shadowOf(dialog).title)
                    }
                    scenario.onActivity { screenshot(it, File("target/start.png")) }
                }
            }
        } finally {
            backend.stop()
        }
    }
}

/** Every text of the current compose screen, in tree order. */
fun screenTexts(compose: ComposeTestRule): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { walk(it) }
    return walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

fun screenshot(activity: Activity, file: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: $file")
}
