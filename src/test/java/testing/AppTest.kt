package testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/** What the app's screen and background tests share: the stand-in server, the session, and waiting for the app's answers. */
abstract class AppTest {
    protected val server = StandInServer().start()
    protected val app: Application = RuntimeEnvironment.getApplication()
    internal val session = SharedPrefsSessionManager(app)

    @After
    fun stopServerAndSignOut() {
        server.stop()
        session.signOut()
        // FileProvider keeps its roots for the life of the process; each test has its own files dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Lets the server's answers and the database reach the main thread. */
    protected open fun settle() = repeat(25) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(40)
    }

    /** As settle, moving the clock on too, for Picasso's batched images and animations; it waits as long as settle. */
    protected fun settleWithClock(rounds: Int = 8) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(125)
    }

    /** Settles until the screen shows what a slower machine's answers bring; [settling] may move the clock too. */
    protected fun settleUntil(settling: () -> Unit = { settle() }, done: () -> Boolean) = repeat(20) { if (!done()) settling() }

    /** What the app leaves uncaught while this runs (on a device, each ends the app). */
    protected fun uncaught(run: () -> Unit): List<Throwable> {
        val caught = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> caught += e }
        try {
            run()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        return caught
    }

    protected fun click(view: View) {
        view.performClick()
        settle()
    }

    /** The device has a camera and a gallery app for the image chooser. */
    protected fun imageApps() {
        for ((action, name) in listOf(MediaStore.ACTION_IMAGE_CAPTURE to "Camera", Intent.ACTION_GET_CONTENT to "Gallery")) {
            val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.$name"; this.name = name } }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action).apply { if (name == "Gallery") type = "image/*" }, info)
        }
    }

    /** The gallery hands back a picture, saved under this name, through the chooser that the screen opened. */
    protected fun Activity.pickFromChooser(fileName: String) {
        val chooser = shadowOf(this).nextStartedActivityForResult
        val picked = File(app.cacheDir, fileName).apply { writeBytes(URL(server.baseUrl + "organizations/org-harbor/logo").readBytes()) }
        shadowOf(this).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        settle()
    }

    /** The row at this adapter position, laid out as a tall screen would show it. */
    protected fun Activity.row(recyclerId: Int, position: Int): View = findViewById<RecyclerView>(recyclerId).row(position)

    /** Settles until a slower machine's answers have filled the row. */
    protected fun RecyclerView.row(position: Int): View {
        settleUntil {
            measure(0, 0)
            layout(0, 0, 1080, 3000)
            findViewHolderForAdapterPosition(position) != null
        }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }
}
