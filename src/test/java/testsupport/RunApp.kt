/*
 * A runner written as a test: it serves an optional remote-config file from a local server and
 * sets the network state. It then starts the app's launcher activity and follows the activities
 * the app starts within itself, printing and saving a picture of each screen. The loop builds each
 * activity with Robolectric, lets it settle for half a second and calls show(). It then waits up
 * to 20 s for the activity to start another in-app activity or to finish. Intents for other
 * packages are printed but not followed. show() walks the view tree for visible texts and WebViews
 * and draws the decor view to a PNG numbered by the screens counter.
 */
package testsupport

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the app from its launcher in Robolectric (README: "Run the app"). Options (system properties):
 * config = the remote-config JSON file to serve from this machine (its folder is served too, so an
 * APK beside it can be linked as http://127.0.0.1:PORT/NAME), port = the server's port (8765),
 * offline = true to start without a network. Prints each screen reached and saves its PNG under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    /**
     * The appBase property puts screens under a folder other than the working directory. mkdirs
     * creates the folder if it is missing.
     */
    private val out = File(System.getProperty("appBase", "."), "target/screens").apply { mkdirs() }
    private var screens = 0

    @Test
    fun run() {
        // A blank property counts as none. absoluteFile gives a bare file name a non-null
        // parentFile, which is the folder then served.
        val config = System.getProperty("config")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        val server = LocalServer(System.getProperty("port", "8765").toInt(), config?.parentFile)
        // The config is served at /config.json whatever the file is called, and the
        // remote_config.url property points there before the first activity is built.
        config?.let { server.routes["/config.json"] = 200 to it.readBytes() }
        System.setProperty("remote_config.url", server.url("/config.json"))
        AppHarness.setOnline(System.getProperty("offline") != "true")
        println("remote config: ${config ?: "(none: the fetch fails)"} served at ${server.url("/config.json")}")

        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var steps = 0
        // steps++ < 5 allows at most five screens, so activities that keep starting each other
        // still end the run.
        while (intent != null && steps++ < 5) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            // A done() that is always false simply runs the looper for the full 500 ms.
            AppHarness.idleUntil(500) { false }
            show(activity)
            intent = null
            // Returning true stops the wait. When nothing was started, returning the finishing
            // state ends the wait early for a screen that closed itself.
            AppHarness.idleUntil(20000) {
                val next = shadowOf(activity).nextStartedActivity
                if (next == null) return@idleUntil activity.isFinishing
                println("started: $next ${next.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: ""}")
                // Only in-app targets become the next intent. For any other package the wait goes
                // on.
                if (next.component?.packageName == app.packageName) { intent = next; true } else false
            }
            if (intent == null && activity.isFinishing) println("== ${activity.javaClass.simpleName} finished")
        }
        server.close()
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        println("== screen: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        texts(root).forEach { println("   text: $it") }
        webViews(root).forEach { println("   web view url: ${shadowOf(it).lastLoadedUrl}") }
        // A view that was never laid out has size 0 and cannot back a bitmap, so no PNG is written
        // for it.
        if (root.width > 0 && root.height > 0) {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // ++screens numbers the files in start order, for example 01-Name.png and then
            // 02-Name.png.
            val file = File(out, "%02d-%s.png".format(++screens, activity.javaClass.simpleName))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   png: $file")
        }
    }

    private fun texts(v: View): List<String> = when {
        // Hidden views and all their children contribute no text.
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * WebViews are collected whether they are shown or not.
     */
    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }
}
