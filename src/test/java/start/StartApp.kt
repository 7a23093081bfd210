package start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvinor.virtualbadge.ui.authentication.AuthenticationActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInServer

/**
 * The README's start command: the host's part only. It starts the stand-in server and the app's
 * launcher as a device would, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer().start()
        try {
            val activity = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("Stand-in server on ${server.baseUrl}; the app shows:")
            screenTexts(activity).forEach { println("  $it") }
        } finally {
            server.stop()
        }
    }

    companion object {
        /** The texts of the shown views, top to bottom. */
        fun screenTexts(activity: Activity): List<String> {
            val texts = mutableListOf<String>()
            fun walk(view: View) {
                if (!view.isShown) return
                if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(activity.window.decorView)
            return texts
        }
    }
}
