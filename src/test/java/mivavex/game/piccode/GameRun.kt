/*
 * Drives Main under Robolectric as a player would, against a GameServer started for each test and
 * set as AppVal.host and htmlhost before any Main exists. start, called directly or through play,
 * must run before any helper that reads main, since controller is lateinit. Views are found by
 * walking the shown tree under the decor view. Each click idles the main looper, so posted work
 * has run before an assertion.
 */
package mivavex.game.piccode

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.GameServer
import stubs.Host

/** Runs the app from its start, as a player would, with the server stand-in behind AppVal.host. */
@RunWith(RobolectricTestRunner::class)
abstract class GameRun {
    lateinit var server: GameServer
    lateinit var controller: ActivityController<Main>
    val main: Main get() = controller.get()
    val started get() = ::controller.isInitialized
    /**
     * Read again from the application's "def" file on each access, so it shows whatever Main has
     * committed and stays the same across a restart by start.
     */
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("def", Context.MODE_PRIVATE)

    @Before
    fun serverUp() {
        server = GameServer().start()
        AppVal.host = server.url
        AppVal.htmlhost = server.url
        // Set on each test, so a test that turned debug on does not carry it into the next.
        AppVal.debug = false
        Host.registerMedia()
    }

    @After
    fun serverDown() = server.stop()

    /** A new Main on the same preferences, settled once its home has the server's auid. */
    fun start(): Main {
        // A running Main is paused, stopped and destroyed first, so a second start acts as a
        // restart that keeps the same preferences.
        if (started) controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(Main::class.java).setup()
        // Home counts as ready once Main holds a non-empty auid.
        settle { main.auid.isNotEmpty() }
        return main
    }

    /** Starts the app if needed, taps play and waits for the puzzle with keyCount keys. */
    fun play(keyCount: Int = 8) {
        if (!started) start()
        click(R.id.playbt)
        assertTrue(shownPuzzle(keyCount))
    }

    /**
     * True once exactly keyCount key buttons are shown and the play box itself is visible, e.g. 8
     * for the first puzzle.
     */
    fun shownPuzzle(keyCount: Int) = settle { shown<F_play.XKeyButton>().size == keyCount && view<View>(R.id.playbox).isShown }

    /**
     * Takes the first shown key with that letter that is still enabled. A key used in the answer
     * is disabled, so a letter with no enabled key left throws NoSuchElementException.
     */
    fun tap(vararg letters: String) = letters.forEach { l ->
        shown<F_play.XKeyButton>().first { it.text == l && it.isEnabled }.performClick()
        idle()
    }

    fun setPrefs(vararg values: Pair<String, Any>) {
        val e = prefs.edit()
        // Int values go in with putInt and anything else as its toString: "rewardad_count" to 3 is
        // stored as an int, "rewardad_ymd" to "20000101" as a string.
        values.forEach { (k, v) -> if (v is Int) e.putInt(k, v) else e.putString(k, v.toString()) }
        // commit writes synchronously, so a Main started right after reads the new values.
        e.commit()
    }

    fun settle(done: () -> Boolean): Boolean = Host.settle(done)
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : View> view(id: Int): T = main.findViewById(id)
    fun click(id: Int) { view<View>(id).performClick(); idle() }

    /** The shown views of type T, in drawing order. */
    inline fun <reified T : View> shown(): List<T> = shownViews(main.window.decorView).filterIsInstance<T>()
    /**
     * Depth first, with each parent before its children. A view that is not shown drops its whole
     * subtree, so keys inside a hidden play box are not returned.
     */
    fun shownViews(root: View): List<View> = if (!root.isShown) emptyList() else
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shownViews(g.getChildAt(it)) } } ?: emptyList())

    fun texts() = Host.texts(main.window.decorView)
    fun shows(text: String) = texts().any { it.contains(text) }
    fun clickText(text: String) {
        shown<TextView>().first { it.text.contains(text) }.performClick()
        idle()
    }

    /**
     * Robolectric removes the intent it returns, so successive calls give the started activities
     * in order.
     */
    fun nextIntent(): Intent = shadowOf(main).nextStartedActivity
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun dialogMessage(): String = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    /** A request sent to the server stand-in directly, as another player's app would. */
    fun post(path: String, body: String): String {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.readBytes().toString(Charsets.UTF_8)
    }

    fun win(auid: String, name: String, id: Int, ans: String) =
        post("/app-chkans.json.php", "id=$id&auid=$auid&name=${PJTool.urlencode(name)}&ans=${PJTool.urlencode(ans)}")
}
