/*
 * Checks how gems are earned and how ads are paced. Each ad load or show answers through a task
 * posted to the main looper, so tests call idle after an action before checking gems. The daily
 * limit on rewarded ads is driven through the rewardad_ymd and rewardad_count preferences.
 * Purchases are fed by calling iabx.onPurchasesUpdated directly, and ad pacing is read back from
 * the log lines the app writes.
 */
package mivavex.game.piccode

import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GemsTest : GameRun() {
    /**
     * Uses the same yyyyMMdd form as rewardad_ymd; a stored date that differs from this one starts
     * a new day's count.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    private fun watchAd() {
        click(R.id.gemlabel)
        shown<AppStyle.TopupButton>().first { it.text.contains("ดูโฆษณาแล้วรับฟรี") }.performClick()
    }

    @Test
    fun aRewardedAdAddsGemsAndTellsTheServer() {
        play()
        watchAd()
        // Checked before idle, while the load answer is still queued.
        assertTrue(shows("กรุณารอสักครู่ เพื่อรับชมสิ่งที่น่าสนใจ"))
        idle()
        assertEquals(AppVal.free_init_gem + AppVal.rewardad_gem, main.gem)
        assertTrue(shows("เติม ${AppVal.rewardad_gem}\uD83D\uDC8E สำเร็จ"))
        assertTrue(shows("\uD83D\uDC8E${main.gem}"))
        // The server records each topup as "auid:amount".
        assertTrue(settle { server.topups == listOf("${main.auid}:${AppVal.rewardad_gem}") })
        assertEquals(1, prefs.getInt("rewardad_count", 0))
    }

    @Test
    fun rewardedAdsStopAtTheDailyLimitAndCountAgainOnANewDay() {
        // The count already equals the limit for today, so the next ad is refused.
        setPrefs("rewardad_ymd" to today, "rewardad_count" to AppVal.rewardad_limit)
        play()
        watchAd()
        idle()
        assertEquals("คุณสามารถรับ 💎 ฟรี ได้ไม่เกินวันละ ${AppVal.rewardad_limit} ครั้ง", dialogMessage())
        assertEquals(AppVal.free_init_gem, main.gem)

        // An older stored date makes the next ad part of a new day: the count goes back to 1 and
        // the date becomes today.
        setPrefs("rewardad_ymd" to "20000101")
        dialog().dismiss()
        watchAd()
        idle()
        assertEquals(AppVal.free_init_gem + AppVal.rewardad_gem, main.gem)
        assertEquals(1, prefs.getInt("rewardad_count", 0))
        assertEquals(today, prefs.getString("rewardad_ymd", ""))
    }

    @Test
    fun aFailedRewardedLoadClosesTheWaitAndSaysSo() {
        play()
        // answerLoad reads and clears this flag when a load is called. Setting it after play means
        // the banner loads that play already made do not fail, only the rewarded load does.
        MobileAds.failNextLoad = true
        watchAd()
        idle()
        assertFalse(shows("กรุณารอสักครู่ เพื่อรับชมสิ่งที่น่าสนใจ"))
        assertEquals("ไม่สามารถดำเนินการได้ในขณะนี้ กรุณาลองใหม่ในภายหลัง", dialogMessage())
        assertEquals(AppVal.free_init_gem, main.gem)
    }

    @Test
    fun buyingAPackAnswersUnpaidAndOnlyACompletedPurchaseCredits() {
        play()
        click(R.id.gemlabel)
        shown<AppStyle.TopupButton>().first { it.text.contains("59 บาท") }.performClick()
        // dialog() throws while no dialog exists, so the check is wrapped in runCatching until the
        // billing message appears.
        assertTrue(settle { runCatching { dialogMessage().contains("BILLING UNAVAILABLE") }.getOrDefault(false) })
        assertEquals(AppVal.free_init_gem, main.gem)
        assertEquals("\n59 บาท", AppStyle.TopupButton(main, note = "59 บาท").text.toString())

        fun purchase(product: String, state: Int = 1) = Purchase("""{"productId":"$product","purchaseState":$state,"purchaseToken":"t-$product"}""", "")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        val canceled = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build()
        val iabx = main.iabx!!
        // A canceled result must not credit gems. Neither may an OK list holding a purchaseState
        // of 4, the unknown topupX and gem200. Only topup200 with state 1 and an OK result credits
        // 200.
        iabx.onPurchasesUpdated(canceled, mutableListOf(purchase("topup200")))
        iabx.onPurchasesUpdated(ok, mutableListOf(purchase("topup500", state = 4), purchase("topupX"), purchase("gem200")))
        assertEquals(AppVal.free_init_gem, main.gem)
        iabx.onPurchasesUpdated(ok, mutableListOf(purchase("topup200")))
        assertEquals(AppVal.free_init_gem + 200, main.gem)
        assertTrue(shows("เติม 200\uD83D\uDC8E สำเร็จ"))
        assertTrue(settle { server.topups == listOf("${main.auid}:200") })
    }

    @Test
    fun bannersLoadThroughTheStandInThePlayOneAtMostOnceInTenSeconds() {
        start()
        assertEquals("AD (stand-in banner)", view<AdView>(R.id.admr1).text)
        play()
        // The play screen's banner is told apart by its parent, adbottom.
        val banner = shown<AdView>().single { it.parent == view(R.id.adbottom) }
        assertEquals("AD (stand-in banner)", banner.text)
        assertTrue(logged("admob_setshow: load ad +++++++"))
        // Going back and playing again within ten seconds makes the play banner skip its load.
        click(R.id.backbt)
        play()
        assertTrue(logged("admob_setshow: skip load ad, fz limit!"))
    }

    @Test
    fun interstitialsShowOnTheThirdRoundAndOnReturnHomeWithinTheirLimits() {
        play()
        assertTrue(logged("interad_load: ad loaded"))
        // Solves the first puzzle. Neither this round's next nor the second round's shows an
        // interstitial; the third round's next does.
        tap("แ", "ม", "ว")
        settle { view<View>(R.id.nextbt).isShown }
        click(R.id.nextbt)
        assertTrue(shownPuzzle(9))
        tap("ป", "ล", "า", "ท", "ู")
        settle { view<View>(R.id.nextbt).isShown }
        assertFalse(logged("interad: Ad showed fullscreen content."))
        click(R.id.nextbt)
        assertTrue(settle { logged("interad: Ad showed fullscreen content.") })
        assertTrue(logged("interad: Ad dismissed fullscreen content."))
        // One load happens at play and one right after the ad was shown.
        assertEquals(2, org.robolectric.shadows.ShadowLog.getLogs().count { it.msg == "interad_load: ad loaded" })
        click(R.id.backbt)
        // Returning home right after a shown ad is held back by the show interval.
        assertTrue(logged("interad_show: fz limit"))
    }

    @Test
    fun interstitialLimitsSkipAnExpiredAdAndThrottleLoads() {
        play()
        click(R.id.backbt) // shows the loaded ad, which reloads at once
        assertTrue(logged("interad: Ad showed fullscreen content."))
        val main = main
        // Writes a private Long field of Main by reflection; the name must match the declared
        // field exactly.
        fun set(field: String, value: Long) = Main::class.java.getDeclaredField(field).also { it.isAccessible = true }.setLong(main, value)
        val now = System.currentTimeMillis() / 1000
        set("interad_lastshow", 0)
        set("interad_lastload_ok", now - 31 * 60)
        // lastshow 0 clears the interval since the last show. A load 31 minutes old makes the held
        // ad count as expired, so show logs that instead of showing.
        main.interad_show()
        assertTrue(logged("interad_show: the loaded ad was expire."))
        // A load straight after this is refused by the load throttle.
        main.interad_load()
        assertTrue(logged("interad_load: fz limit, wait"))
    }
}
