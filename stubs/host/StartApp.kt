// The host's part of the start command, not part of the app: Robolectric stands in for the Android
// device. It starts the backend stand-in on 127.0.0.1, points the app's API setting at it, launches the
// app as Android does (Application, then the launcher activity), lets the main looper run past the
// splash delay, prints the texts the screen shows and writes a PNG of it where Robolectric's native
// graphics runtime loads (run: see README).
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        BackendStandIn(File("target/tls/server.p12"), "changeit").start().use { backend ->
            System.setProperty("oynakazan.api.baseUrl", backend.baseUrl)
            System.setProperty("oynakazan.realtime.address", backend.realtime.address)
            val activity = Robolectric.buildActivity(EntranceActivity::class.java).setup().get()
            // the splash waits 1.25 s, then answers from background threads: run the looper in steps
            repeat(40) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(50) }
            val root = activity.window.decorView
            println("Screen texts:")
            texts(root).forEach { println("  $it") }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/screens/start.png").absoluteFile
                file.parentFile.mkdirs()
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Picture: $file")
            }
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Robolectric's native graphics runtime (1.0.19) ships for x86_64 Linux, not for Arm Linux
            if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
            System.exit(if (JUnitCore.runClasses(StartApp::class.java).also { r -> r.failures.forEach { println(it.trace) } }.wasSuccessful()) 0 else 1)
        }
    }
}
