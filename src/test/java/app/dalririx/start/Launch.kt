package app.dalririx.start

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import app.dalririx.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: MainActivity in Robolectric, its host here (Robolectric has no entry point but
 * a JUnit runner, so main hands it one method). Usage:
 *   Launch [--server URL] [--screenshot PNG] [FILE]
 * FILE is handed in as a VIEW intent would; URL becomes the debug_server setting (the licence
 * stand-in). It prints the texts the screen shows and saves a screenshot.
 */
object Launch {
    @JvmStatic
    fun main(args: Array<String>) {
        var i = 0
        while (i < args.size) {
            when (val a = args[i++]) {
                "--server" -> System.setProperty("dalririx.server", args[i++])
                "--screenshot" -> System.setProperty("dalririx.screenshot", args[i++])
                else -> System.setProperty("dalririx.open", File(a).absolutePath)
            }
        }
        val result = JUnitCore().run(Request.method(AppSession::class.java, "run"))
        result.failures.forEach { println(it.trace) }
        println("start ${if (result.wasSuccessful()) "ok" else "failed"}")
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The session Launch runs; not matched by surefire's includes, so `mvn test` leaves it out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppSession {
    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    @Test
    fun run() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        System.getProperty("dalririx.server")?.let {
            ctx.getSharedPreferences("symotoon_license", Context.MODE_PRIVATE).edit().putString("debug_server", it).commit()
        }
        val intent = System.getProperty("dalririx.open")?.let {
            Intent(Intent.ACTION_VIEW, Uri.fromFile(File(it))).setClass(ctx, MainActivity::class.java)
        }
        Robolectric.buildActivity(MainActivity::class.java, intent).use { controller ->
            controller.setup()
            // Let the start-up work (project list, news, an opened file) finish and show.
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
            val decor = controller.get().window.decorView
            // Dialogs and menus are windows of their own, after the activity's.
            android.view.WindowManagerGlobal.getInstance().windowViews.flatMap { composeRoots(it) }
                .flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("screen: $it") }
            val shot = File(System.getProperty("dalririx.screenshot") ?: "target/screen.png")
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            shot.absoluteFile.parentFile.mkdirs()
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${shot.absolutePath}")
        }
    }
}
