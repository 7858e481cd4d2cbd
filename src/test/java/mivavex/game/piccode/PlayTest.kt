/*
 * Plays puzzles served by the test server: loading and cancel, typing and deleting letters, and
 * wrong, near and winning answers. It also covers the played range of puzzle ids kept in
 * preferences, helpers that cost gems, sharing, and the saved puzzle in playvc_playingdata.
 * Puzzles are told apart by their key count. The first puzzle, id 1, has 8 keys and the one after
 * it 9 keys; id 3 in the range test has 7. The gem figures below imply 50 gems at the start of
 * play.
 */
package mivavex.game.piccode

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayTest : GameRun() {
    private fun keys() = shown<F_play.XKeyButton>()
    private fun key(letter: String) = keys().first { it.text == letter }
    private fun answer() = view<TextView>(R.id.alptext).text.toString()
    private fun syllables() = view<TextView>(R.id.syllabel).text.toString()
    /**
     * The played range as min to max, or 0 to 0 when nothing is stored.
     */
    private fun played() = prefs.getInt("playvc_playedminid", 0) to prefs.getInt("playvc_playedmaxid", 0)

    private fun closePopups() = shown<PJPop.CloseButton>().forEach { it.performClick() }

    @Test
    fun playLoadsAPuzzleBehindALoadingBoxWithCancel() {
        start()
        synchronized(server) { // the stand-in answers once the loading box is checked
            click(R.id.playbt)
            assertTrue(view<View>(R.id.loadingbox).isShown)
            clickText("ยกเลิก")
            assertTrue(view<View>(R.id.playbt).isShown)
        }
        play()
        // Two pictures, one syllable and three blanks for a three-letter answer. The eight keys
        // are laid out as rows of 6 and 2.
        assertEquals(2, shown<F_play.XPic>().size)
        assertTrue(settle { shown<F_play.XPic>().all { it.img.drawable != null } })
        assertEquals("1 พยางค์", syllables())
        assertEquals("_ _ _", answer())
        val rows = view<LinearLayout>(R.id.keysbox)
        assertEquals(listOf(6, 2), (0 until rows.childCount).map { (rows.getChildAt(it) as LinearLayout).childCount })

        // With the saved puzzle removed first, the check below passes only if the late answer gets
        // stored.
        prefs.edit().remove("playvc_playingdata").commit()
        start() // a puzzle that arrives after the app has closed is kept for the next start
        synchronized(server) {
            click(R.id.playbt)
            controller.pause().stop().destroy()
        }
        assertTrue(settle { prefs.getString("playvc_playingdata", null) != null })
    }

    @Test
    fun thePlayedRangeGrowsBothWaysUntilNoMoreThenPlayAllAgain() {
        // Starting at 2 to 2, winning id 1 pulls the min down to 1 and winning the 7-key id 3
        // pushes the max to 3. The next request then finds none left. Playing all again resets the
        // range to 0 to 0 and serves the 8-key puzzle.
        setPrefs("playvc_playedminid" to 2, "playvc_playedmaxid" to 2)
        play()
        tap("แ", "ม", "ว")
        assertTrue(settle { played() == (1 to 2) })
        click(R.id.nextbt)
        assertTrue(shownPuzzle(7))
        tap("ช", "้", "า", "ง")
        assertTrue(settle { played() == (1 to 3) })
        click(R.id.nextbt)
        assertTrue(settle { view<View>(R.id.nomorebox).isShown })
        clickText("ตกลง")
        assertTrue(view<View>(R.id.playbt).isShown)
        click(R.id.playbt)
        assertTrue(settle { view<View>(R.id.nomorebox).isShown })
        clickText("เล่นทั้งหมดอีกครั้ง")
        assertTrue(shownPuzzle(8))
        assertEquals(0 to 0, played())
    }

    @Test
    fun typingDeletingThenWrongNearAndWin() {
        play()
        // A typed letter fills the first blank and disables its key; rmbt takes the last letter
        // back and enables that key again.
        tap("ก")
        assertEquals("ก _ _", answer())
        assertFalse(key("ก").isEnabled)
        click(R.id.rmbt)
        assertEquals("_ _ _", answer())
        assertTrue(key("ก").isEnabled)

        tap("ก", "ร", "น")
        assertTrue(settle { shows("ยังไม่ถูกจ้า ลองดูใหม่นะ") })
        closePopups()
        repeat(3) { click(R.id.rmbt) }
        // แมส differs from the answer แมว only in its last letter and gets the near message, while
        // กรน gets the wrong one.
        tap("แ", "ม", "ส")
        assertTrue(settle { shows("เกือบถูกแล้วจ้า") })
        closePopups()
        click(R.id.rmbt)
        tap("ว")
        assertTrue(settle { view<View>(R.id.winbox).isShown })
        // A win adds pass_gem and swaps the keys for the next button and the name box.
        assertEquals(AppVal.free_init_gem + AppVal.pass_gem, main.gem)
        assertTrue(shows("\uD83D\uDC8E${main.gem}"))
        assertTrue(view<View>(R.id.nextbt).isShown)
        assertTrue(view<View>(R.id.namebox).isShown)
        assertFalse(view<View>(R.id.keysbox).isShown)
    }

    @Test
    fun nextPuzzleSendsTheNameTypedInTheWinBox() {
        play()
        tap("แ", "ม", "ว")
        assertTrue(settle { view<View>(R.id.namebox).isShown })
        // The name typed in the win box is saved when next is clicked.
        shown<EditText>().single().setText("Nok")
        click(R.id.nextbt)
        assertTrue(shownPuzzle(9))
        assertEquals("Nok", main.name)
        assertEquals("Nok", prefs.getString("name", ""))
        assertEquals(1 to 1, played())
    }

    @Test
    fun tappingAPictureShowsItLarge() {
        play()
        shown<F_play.XPic>()[1].performClick()
        idle()
        val close = shown<PJPop.CloseButton>().single()
        // The large image is the first child of the close button's parent.
        val large = (close.parent as android.view.ViewGroup).getChildAt(0) as android.widget.ImageView
        assertTrue(settle { large.drawable != null })
        close.performClick()
        assertFalse(large.isShown)
    }

    @Test
    fun helpersChargeTheirGems() {
        play()
        click(R.id.helperbt)
        clickText("เปิดคำใบ้")
        assertTrue(settle { shows("คำใบ้: สัตว์เลี้ยงที่ร้องเหมียว") })
        // From 50 gems: the hint costs 4, leaving 46, and a second look at the same hint is free.
        // One letter costs 2 (44) and the reveal 10 (34). A hint the next puzzle lacks costs
        // nothing, and the skip costs 4 (30).
        assertEquals(46, main.gem)
        closePopups()
        click(R.id.helperbt)
        clickText("เปิดคำใบ้")
        assertTrue(shows("คำใบ้: สัตว์เลี้ยงที่ร้องเหมียว"))
        assertEquals(46, main.gem)
        closePopups()

        tap("แ", "ก") // one letter right: the opened letter replaces the wrong one and frees its key
        click(R.id.helperbt)
        clickText("เปิด 1 ตัวอักษร")
        assertTrue(settle { answer() == "แม _" })
        assertEquals(44, main.gem)
        assertTrue(key("ก").isEnabled)
        assertFalse(key("ม").isEnabled)

        click(R.id.helperbt)
        clickText("เฉลย")
        assertTrue(settle { answer() == "แมว" })
        assertEquals("เฉลย", syllables())
        assertEquals(34, main.gem)
        assertTrue(view<View>(R.id.nextbt).isShown)

        click(R.id.nextbt)
        assertTrue(shownPuzzle(9))
        click(R.id.helperbt)
        clickText("เปิดคำใบ้")
        assertTrue(settle { shows("ภาพนี้ไม่มีคำใบ้") })
        assertEquals(34, main.gem)
        closePopups()
        click(R.id.helperbt)
        clickText("ข้าม")
        assertEquals("ข้ามเกมนี้แล้ว", syllables())
        assertEquals(30, main.gem)
        // Skipping counts puzzle 2 as played, so the range becomes 1 to 2.
        assertEquals(1 to 2, played())
    }

    @Test
    fun tooFewGemsOpensTopUpWithTheShortfall() {
        play()
        // With 1 gem, each shortfall is the cost minus 1: costs of 4, 2, 10 and 4 give 3, 1, 9 and
        // 3.
        main.gem_set(1)
        for ((helper, lack) in listOf("เปิดคำใบ้" to 3, "เปิด 1 ตัวอักษร" to 1, "เฉลย" to 9, "ข้าม" to 3)) {
            click(R.id.helperbt)
            clickText(helper)
            assertTrue(shows("ไม่พอ กรุณาเติมอีกอย่างน้อย ${lack}\uD83D\uDC8E"))
            closePopups()
        }
        // Gives any queued work time to run, so the checks below show nothing was charged or
        // opened.
        Thread.sleep(200)
        idle()
        assertEquals(1, main.gem)
        assertEquals("_ _ _", answer())
        assertEquals("1 พยางค์", syllables())
    }

    @Test
    fun shareButtonsStartTheirIntents() {
        play()
        click(R.id.share_fbm)
        // In order: the messenger link, the two apps started by package, the generic send ending
        // with the share url, then the chooser from sharebt.
        assertEquals("fb-messenger://share/?link=" + PJTool.urlencode(AppVal.share_url), nextIntent().data.toString())
        click(R.id.share_tw)
        assertEquals("com.android.twitter", nextIntent().`package`)
        click(R.id.share_line)
        assertEquals("jp.naver.line.android", nextIntent().`package`)
        click(R.id.share_other)
        assertTrue(nextIntent().getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(AppVal.share_url))
        shown<View>().first { it.id == R.id.sharebt }.performClick()
        assertEquals(Intent.ACTION_CHOOSER, nextIntent().action)
    }

    @Test
    fun progressSurvivesARestart() {
        play()
        tap("แ", "ม", "ว")
        assertTrue(settle { view<View>(R.id.winbox).isShown })
        start()
        click(R.id.playbt)
        assertTrue(view<View>(R.id.winbox).isShown)
        assertEquals("แมว", answer())
        // The won puzzle comes back with its answer after the restart; 52 is the 50 at start plus
        // the pass reward.
        assertEquals(52, main.gem)
        assertEquals(1 to 1, played())
    }

    @Test
    fun savedStateIsWonThenRevealedThenSkipped() {
        // Across the three saved states, won outranks revealed and revealed outranks skip, and
        // winbox shows exactly when win_alpx is present.
        val base = """"id":1,"images":"p1a.png","imgurldir":"x","alpc":3,"alpsaltx":["แ","ม","ว"],"sylcount":1"""
        val won = """"win_alpx":["แ","ม","ว"]"""
        val revealed = """"open_ans_alpx":["แ","ม","ว"]"""
        for ((state, expected) in listOf("$won,$revealed,\"skip\":true" to "1 พยางค์", "$revealed,\"skip\":true" to "เฉลย", "\"skip\":true" to "ข้ามเกมนี้แล้ว")) {
            setPrefs("playvc_playingdata" to "{$base,$state}")
            start()
            click(R.id.playbt)
            assertEquals(expected, syllables())
            assertEquals(state.startsWith(won), view<View>(R.id.winbox).isShown)
        }
    }

    @Test
    fun backReturnsHomeAndBackOnHomeCloses() {
        play()
        // System back from play returns home.
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(view<View>(R.id.playbt).isShown)
        assertTrue(main.curfragment is F_main) // home's refreshes follow it
        play()
        click(R.id.backbt)
        assertTrue(view<View>(R.id.playbt).isShown)
        main.onBackPressedDispatcher.onBackPressed()
        // Back on home finishes Main.
        assertTrue(main.isFinishing)
    }

    @Test
    fun debugButtonsDoWhatTheirHandlersSay() {
        // setdebug shows the debug buttons, which are clicked below by their labels.
        AppVal.setdebug()
        play()
        clickText("ADD GEM")
        assertEquals(100, main.gem)
        clickText("ANS")
        assertTrue(settle { view<View>(R.id.winbox).isShown })
        clickText("NEXT")
        assertTrue(shownPuzzle(9))
        // RESET clears the played range and goes back to the 8-key puzzle.
        clickText("RESET")
        assertTrue(shownPuzzle(8))
        assertEquals(0 to 0, played())
    }
}
