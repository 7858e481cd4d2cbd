// The start of the app on this machine (the README's start command): Robolectric, the phone here,
// creates Main with the game's server stand-in behind AppVal.host, lets it settle, prints the texts
// on screen and saves a picture of it as target/start.png. Not part of the test run.
package stubs

import java.io.File
import mivavex.game.piccode.AppVal
import mivavex.game.piccode.Main
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val server = GameServer().start()
        AppVal.host = server.url
        AppVal.htmlhost = server.url
        Host.registerMedia()
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        Host.settle({ main.auid.isNotEmpty() })
        Host.settle(millis = 1000)
        println("auid: ${main.auid}")
        println("On screen:\n  " + Host.texts(main.window.decorView).joinToString("\n  "))
        Host.screenshot(main, File("target/start.png"))
        println("Screen saved: target/start.png")
        server.stop()
    }
}
