// The host's part of a run under Robolectric (Robolectric is the phone here): the media the app
// plays, the wait for the app's server answers on the main looper, the texts on screen and a
// picture of it. Shared by the start (Start.kt) and the tests.
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import mivavex.game.piccode.R
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object Host {
    /** Lets MediaPlayer.create find the app's raw sounds. */
    fun registerMedia() {
        for (id in listOf(R.raw.click, R.raw.ai2, R.raw.chkans_win, R.raw.chkans_fail, R.raw.chkans_near)) {
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://mivavex.game.piccode/$id"),
                ShadowMediaPlayer.MediaInfo(1000, 0)
            )
        }
    }

    /** Runs the main looper until done() holds (server answers arrive there), at most ten seconds. */
    fun settle(done: () -> Boolean = { false }, millis: Long = 10000): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
        return done()
    }

    /** The texts of the views shown, in drawing order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
