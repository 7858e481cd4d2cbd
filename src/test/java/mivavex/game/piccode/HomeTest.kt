/*
 * Checks the home screen and its popups against the server: the issued auid, ranking rows,
 * my-stats wording, the music switch, and the info, suggested-apps and settings popups. It also
 * covers data deletion and outside links. Server data is seeded with win and preferences with
 * setPrefs before start, so Main reads both on creation. Private Main fields such as bgsound are
 * read by reflection. Answers that arrive late are exercised by destroying Main while the test
 * holds the server's monitor.
 */
package mivavex.game.piccode

import android.content.Intent
import android.content.DialogInterface
import android.graphics.Typeface
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Host

class HomeTest : GameRun() {
    @Test
    fun startShowsHomeAndStoresTheIssuedAuid() {
        start()
        assertTrue(main.curfragment is F_main)
        assertTrue(view<View>(R.id.playbt).isShown)
        // The auid issued by the server is stored under "auid".
        assertEquals(main.auid, prefs.getString("auid", ""))
        assertTrue(shows("อันดับสูงสุดวันนี้"))
        assertTrue(shows("AD (stand-in banner)"))
    }

    @Test
    fun rankingsAndMyStatsComeFromTheServer() {
        // B passes two puzzles and A passes one; then the app starts as A, named Nok.
        win("B", "Ploy", 1, "แมว")
        win("B", "Ploy", 2, "ปลาทู")
        win("A", "Nok", 1, "แมว")
        setPrefs("auid" to "A", "name" to "Nok")
        start()
        settle { view<View>(R.id.mystatbox).isShown }
        assertTrue(shows("เยี่ยมเลย Nok"))
        assertTrue(shows("วันนี้คุณเล่นผ่านแล้ว 1 ด่าน"))
        val today = view<LinearLayout>(R.id.topdbox)
        // Two ranked players make three children. The rank 1 row, Ploy with two passes, sits at
        // index 1.
        assertEquals(3, today.childCount)
        val first = today.getChildAt(1) as F_main.TopScoreItemBox
        assertEquals("Ploy", first.namelabel.text.toString())
        assertEquals("2 ด่าน", first.scorelabel.text.toString())
        assertEquals("1", first.ranklabel.text.toString())
    }

    @Test
    fun myStatsWordingAndRowsHiddenWhenAListShrinks() {
        start()
        val fmain = main.f_main!!
        // Sets the day and week counts, redraws, and returns the stats text, or null when the box
        // is hidden. Traced: 3,3 gives the day-only wording, 0,5 the week-only wording, 1,4 both,
        // and 0,0 hides the box.
        fun stat(d: Int, w: Int): String? {
            main.mystat_d = d; main.mystat_w = w
            fmain.toplist_show()
            return if (view<View>(R.id.mystatbox).visibility == View.VISIBLE) view<TextView>(R.id.mystat_text).text.toString() else null
        }
        assertEquals("วันนี้คุณเล่นผ่านแล้ว 3 ด่าน", stat(3, 3))
        assertEquals("สัปดาห์นี้คุณเล่นผ่านแล้ว 5 ด่าน", stat(0, 5))
        assertEquals("วันนี้คุณเล่นผ่านแล้ว 1 ด่าน และสัปดาห์นี้เล่นผ่านแล้ว 4 ด่าน", stat(1, 4))
        assertEquals(null, stat(0, 0))

        // An empty name shows the unnamed placeholder, and a score of 0 shows no score text.
        main.topdlist = arrayListOf(F_main.TopItem(1, "a", 3), F_main.TopItem(2, "", 0), F_main.TopItem(3, "c", 1))
        fmain.toplist_show()
        val box = view<LinearLayout>(R.id.topdbox)
        assertEquals("(ไม่ระบุชื่อ)", (box.getChildAt(2) as F_main.TopScoreItemBox).namelabel.text.toString())
        assertEquals("", (box.getChildAt(2) as F_main.TopScoreItemBox).scorelabel.text.toString())
        main.topdlist = arrayListOf(F_main.TopItem(1, "z", 9))
        fmain.toplist_show()
        // Shrinking to one player keeps all four children and hides the spare rows with GONE
        // instead of removing them.
        assertEquals(4, box.childCount)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), (0 until 4).map { box.getChildAt(it).visibility })
        assertEquals("z", (box.getChildAt(1) as F_main.TopScoreItemBox).namelabel.text.toString())
    }

    @Test
    fun soundButtonSwitchesMusicAndIsRemembered() {
        start()
        val music = Main::class.java.getDeclaredField("bgsound").also { it.isAccessible = true }
        assertTrue((music.get(main) as MediaPlayer).isPlaying)
        click(R.id.audiobt)
        assertFalse((music.get(main) as MediaPlayer).isPlaying)
        assertFalse(main.audio_enable)
        assertFalse(prefs.getBoolean("audio_enable", true))
        assertEquals(R.drawable.audio_mute, shadowOf(view<ImageView>(R.id.audiobt).drawable).createdFromResId)
        // A restart with sound off creates no player, so bgsound stays null until the button turns
        // sound on.
        start()
        assertFalse(main.audio_enable)
        assertEquals(R.drawable.audio_mute, shadowOf(view<ImageView>(R.id.audiobt).drawable).createdFromResId)
        assertEquals(null, music.get(main))
        click(R.id.audiobt)
        assertTrue((music.get(main) as MediaPlayer).isPlaying)
        assertTrue(main.audio_enable)
        assertEquals(R.drawable.audio, shadowOf(view<ImageView>(R.id.audiobt).drawable).createdFromResId)
    }

    @Test
    fun infoPopupStartsRateContactAndTerms() {
        start()
        click(R.id.infobt)
        clickText("ให้คะแนนแอพนี้")
        // Each link starts its own intent, read back in order: the market page, a mailto to
        // AppVal.contact_email, then AppVal.term_url.
        assertEquals("market://details?id=mivavex.game.piccode", nextIntent().data.toString())
        clickText("ติดต่อผู้พัฒนาแอพ")
        assertEquals("mailto:${AppVal.contact_email}", nextIntent().data.toString())
        clickText("ข้อตกลงการใช้งาน")
        assertEquals(AppVal.term_url, nextIntent().data.toString())
        shown<PJPop.CloseButton>().single().performClick()
        assertFalse(shows("ให้คะแนนแอพนี้"))
        click(R.id.infobt)
        assertTrue(shows("ให้คะแนนแอพนี้"))
        val box = shown<PJPop.PopBox>().single()
        (box.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(box) - 1) }.performClick() // the backdrop
        assertFalse(shows("ให้คะแนนแอพนี้"))
    }

    @Test
    fun suggestedAppsLoadOnceInTenMinutesAndOpenTheirLinks() {
        start()
        synchronized(server) { // the stand-in answers once the check is done
            click(R.id.suggappbt)
            assertTrue(shows("กรุณารอสักครู่.."))
        }
        // Waits for both rows and for their images, which load after the list itself.
        settle { shown<F_main.SuggAppBox>().size == 2 && shown<F_main.SuggAppBox>().all { it.img.drawable != null } }
        val rows = shown<F_main.SuggAppBox>()
        assertTrue(shows("เกมและแอพน่าสนใจ"))
        assertEquals(listOf("เกมทายคำ", "เกมจับคู่ภาพ"), rows.map { it.title.text.toString() })
        assertNotNull(rows[0].img.drawable)
        rows[1].performClick()
        assertEquals("https://apps.example/match-game", nextIntent().data.toString())
        shown<PJPop.CloseButton>().single().performClick()
        click(R.id.suggappbt)
        // A second open within ten minutes is skipped, as the log line shows.
        assertTrue(logged("suggapp_show: skip, fz limit!"))

        start() // a list that arrives after the app has closed is dropped
        synchronized(server) {
            click(R.id.suggappbt)
            // Main is destroyed while the request is still unanswered.
            controller.pause().stop().destroy()
        }
        // Waits a second for the late answer; the test passes as long as nothing throws in that
        // time.
        Host.settle(millis = 1000)
    }

    @Test
    fun settingsChangeTheNameFromTheServersAnswerAndCancelKeepsIt() {
        start()
        click(R.id.settingbt)
        val title = shown<TextView>().first { it.text == "ตั้งค่า" }
        assertEquals(Typeface.BOLD, title.typeface.style)
        assertEquals(Int.MAX_VALUE, title.maxLines)
        shown<EditText>().single().setText("Nok")
        // The name changes only once the server has answered, hence the settle.
        clickText("ตกลง")
        assertTrue(settle { main.name == "Nok" })
        assertEquals("Nok", prefs.getString("name", ""))
        click(R.id.settingbt)
        assertEquals("Nok", shown<EditText>().single().text.toString())
        shown<EditText>().single().setText("Other")
        // Cancel drops "Other". The OK after it leaves the name at Nok and writes no second
        // setting_save_act log line.
        clickText("ยกเลิก")
        click(R.id.settingbt)
        clickText("ตกลง")
        Host.settle(millis = 300)
        assertEquals("Nok", main.name)
        assertEquals(1, ShadowLog.getLogs().count { it.msg.startsWith("setting_save_act") })
    }

    @Test
    fun deleteMyDataAsksThenClearsNameAndProgressAndReloads() {
        win("A", "Nok", 1, "แมว")
        setPrefs("auid" to "A", "name" to "Nok", "playvc_playedminid" to 1, "playvc_playedmaxid" to 1)
        start()
        settle { view<View>(R.id.mystatbox).isShown }
        click(R.id.settingbt)
        clickText("ลบข้อมูลของคุณ")
        // The negative button leaves the name and progress as they were.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("Nok", main.name)
        click(R.id.settingbt)
        clickText("ลบข้อมูลของคุณ")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(settle { main.name.isEmpty() && !view<View>(R.id.mystatbox).isShown })
        // Deletion also resets the played range, which was seeded above as 1 to 1.
        assertEquals(0, prefs.getInt("playvc_playedmaxid", 0))
        assertEquals("ชื่อ การจัดอันดับการเล่น และข้อมูลอื่นๆ ของคุณ ถูกลบแล้ว", dialogMessage())
        assertFalse(shows("Nok"))
    }

    @Test
    fun makeGameOpensTheServersPageAndShareOpensTheChooser() {
        start()
        click(R.id.makebt)
        // The page comes from AppVal.htmlhost, which the base class pointed at the server.
        assertEquals("${server.url}/new.php", nextIntent().data.toString())
        click(R.id.sharebt)
        val chooser = nextIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("เกมถอดรหัสภาพ"))
    }
}
