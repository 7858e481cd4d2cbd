/*
 * Runs the game's single activity. It swaps the F_main and F_play fragments inside frame1 and
 * keeps the player's auid, name, gem count and audio switch in the "def" shared preferences. It
 * also fetches the daily and weekly leaderboards from AppVal.host. Fragments call back into it for
 * gems, ads, sharing and sounds, and it calls fixinsets, toplist_show, gem_refresh or popx on a
 * fragment only when curfragment is that same instance. Interstitial ads are loaded when the
 * screen moves off F_main and shown when it returns there, and both steps are throttled by
 * wall-clock seconds. onCreate must run first, because it sets dpscale, the font and the stored
 * values that every later call reads.
 */
package mivavex.game.piccode

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Main : AppCompatActivity() {
    companion object {
        val TAG = Main::class.simpleName

        /**
         * Holds 2.0 until onCreate replaces it with the display density; dp2px truncates, so 7 dp
         * at density 1.5 gives 10.5 and then 10 px.
         */
        var dpscale : Float = 2.0F  // default : x2
        fun dp2px(dp : Float) : Int { return (dp * dpscale).toInt() }
        fun dp2px(dp : Int) : Int { return dp2px(dp.toFloat()) }

        val width_guide : Int = 480 /* dp */
        /**
         * Starts at 960 px for the default scale and is recomputed in onCreate, for example 480 dp
         * at density 2.75 gives 1320 px.
         */
        var width_guide_px : Int = (width_guide * 2) /* px with guide */

        /**
         * Swapped for the asset font in onCreate; anything that reads it earlier gets the system
         * default.
         */
        var typeface_font = Typeface.DEFAULT
    }

    val sharedpreferences_name = "def"

    var frame1 : FrameLayout? = null

    var f_main : F_main? = null
    var f_play : F_play? = null

    /**
     * The fragment currently shown in frame1; it is compared by identity with f_main and f_play to
     * decide which fragment to refresh, so it must be updated on every fragment change and back
     * press.
     */
    var curfragment : Fragment? = null

    var auid : String = ""
    var name : String = ""
    /**
     * Replaced by the stored "gem" value in onCreate; the initial value only applies before that
     * or on a first run.
     */
    var gem : Int = AppVal.free_init_gem
    var mystat_w : Int = 0  // my weekly stat
    var mystat_d : Int = 0  // my daily stat

    /**
     * Both lists are cleared and refilled by load_act, with ranks numbered from 1 by array
     * position.
     */
    var topdlist : ArrayList<F_main.TopItem> = ArrayList()   // อันดับคะแนนวันนี้
    var topwlist : ArrayList<F_main.TopItem> = ArrayList()   // อันดับคะแนนสัปดาห์นี้

    var ads_enable : Boolean = true

    // System Bars Padding
    var inset : Insets = Insets.of(0,0,0,0)

    private lateinit var mainbox : ConstraintLayout

    var audio_enable : Boolean = true
    private var bgsound : MediaPlayer? = null
    private var clicksound : MediaPlayer? = null

    private var alertdialog : AlertDialog? = null

    var iabx : IABX? = null

    /**
     * Enabled from creation, so it always takes over the system back action.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Log.i(TAG, "onBackPressed: backStackEntryCount = ${supportFragmentManager.backStackEntryCount}")
            // Pops one back-stack entry and re-reads the visible fragment, because the popped
            // fragment may have been curfragment.
            if (supportFragmentManager.backStackEntryCount>0) {
                supportFragmentManager.popBackStackImmediate()
                curfragment = supportFragmentManager.findFragmentById(R.id.frame1)
            } else {
                // With an empty back stack, any fragment other than F_main is replaced by F_main;
                // back on F_main, or with nothing shown, closes the activity.
                if (supportFragmentManager.findFragmentById(R.id.frame1).let { (it!=null) && (it !is F_main) }) {
                    fragment_ch()
                } else {
                    finish()
                }
            }
        }
    }

    // Rewarded Ad (Get Gem)
    private val rewardad_gem_onuserearned = OnUserEarnedRewardListener { rewardItem ->
        rewardItem?.let { rewarditem ->
            gem_topup(AppVal.rewardad_gem)
            // Counts rewards per calendar day: on the same yyyyMMdd date the stored count grows,
            // for example 2 becomes 3, and on a new date the date is rewritten and the count
            // restarts at 1.
            val ymd = ymdFormatter.format( Date() )
            val sp = getSharedPreferences(sharedpreferences_name, MODE_PRIVATE)
            val spe = sp.edit()
            var count = 1
            if (sp.getString("rewardad_ymd", "") == ymd)    // กรณีที่มีการ ลงวันสะ ymd ไว้
                count += sp.getInt("rewardad_count", 0)
            else
                spe.putString("rewardad_ymd", ymd)  // ถ้าไม่มี ให้ ลงวันสะ ymd ใหม่

            // The date and the count are written together in one apply, so rewardad_gem sees both
            // on its next limit check.
            spe.putInt("rewardad_count", count).apply() // ลง count ใหม่
            Log.i(TAG, "rewardad_gem: $count/${AppVal.rewardad_limit}")

        }
    }

    private val rewardad_gem_load_callback = object : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            Log.w(TAG, "rewardedAd: Load Fail! ${adError.message}")
            // Clears the loading message that rewardad_gem showed, but only if F_play is still on
            // screen.
            curfragment?.let { curf -> if (curf == f_play) f_play?.popx?.clear() }
            alert("รับฟรี 💎", "ไม่สามารถดำเนินการได้ในขณะนี้ กรุณาลองใหม่ในภายหลัง")
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            Log.i(TAG, "rewardedAd: Loaded")
            curfragment?.let { curf -> if (curf == f_play) f_play?.popx?.clear() }
            // The ad is shown as soon as it loads and is not cached; each request for free gems
            // triggers a new load.
            rewardedAd.show(this@Main, rewardad_gem_onuserearned)
        }
    }

    // Interstitial Ad
    private var interad : InterstitialAd? = null
    /**
     * Unix seconds of the last load attempt; interad_load writes it before the request finishes,
     * so failed loads are throttled too.
     */
    private var interad_lastload : Long = 0 // Time for fz limit
    /**
     * Unix seconds of the last call to show; interad_show uses it to space ads apart.
     */
    private var interad_lastshow : Long = 0 // Time for fz limit
    /**
     * Seconds between shows; half of this value, 150 s, is the gap between load attempts.
     */
    private var interad_gaptime : Long = 300 // ดูโฆษณาซ้ำได้ต่อไป (วินาที)
    /**
     * Unix seconds of the last successful load; 0 means no usable ad.
     */
    private var interad_lastload_ok : Long = 0  // Time for fz limit (30 นาที) ให้โหลดโฆษณาต่อเมื่อเกิน 30 นาที

    /**
     * The yyyyMMdd date string that keys the daily reward counter; Locale.US keeps the digits
     * Western.
     */
    protected var ymdFormatter: SimpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate: ${BuildConfig.APPLICATION_ID} : ${BuildConfig.BUILD_TYPE}")

        super.onCreate(savedInstanceState)
        // Layout must be set before findViewById for frame1 and mainbox below.
        setContentView(R.layout.main)

        MobileAds.initialize(this) { }

        // Pixel sizes from the companion are valid only from this point.
        dpscale = resources.displayMetrics.density
        width_guide_px = (width_guide * dpscale).toInt()

        val sp = getSharedPreferences(sharedpreferences_name, MODE_PRIVATE)
        auid = sp.getString("auid", "") ?: ""
        name = sp.getString("name", "") ?: ""
        // The stored gem count wins over the default once it has been saved.
        gem  = sp.getInt("gem", AppVal.free_init_gem)
        audio_enable  = sp.getBoolean("audio_enable", true)
        clicksound = MediaPlayer.create(this, R.raw.click)

        // Font
        typeface_font = Typeface.createFromAsset(assets, "fonts/Itim-Regular.ttf")

        frame1 = findViewById(R.id.frame1)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        mainbox = findViewById(R.id.mainbox)
        // Keeps the system-bar insets in inset and asks the visible fragment to re-apply them;
        // CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(mainbox) { v, windowInsets ->
            inset = windowInsets.getInsets( WindowInsetsCompat.Type.systemBars() )
            curfragment?.let {
                when (it) {
                    f_main -> f_main?.fixinsets()
                    f_play -> f_play?.fixinsets()
                }
            }

            WindowInsetsCompat.CONSUMED
        }

    }

    override fun onStart() {
        Log.i(TAG, "onStart")
        super.onStart()
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)  // Keep Screen ON

        if (audio_enable) bgsound_start()

        // On a first start nothing is in frame1, so F_main is built, which also loads data; when a
        // fragment already exists, for example after onStop, only the leaderboard is reloaded.
        supportFragmentManager.findFragmentById(R.id.frame1) .let {
            if (it == null) fragment_ch()
            else load()
        }
    }

    override fun onStop() {
        Log.i(TAG, "onStop")
        super.onStop()
        // Pauses rather than releases, so bgsound_start can resume the same player.
        bgsound?.pause()
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        super.onDestroy()
        // Both players are released here; after onDestroy they must not be started again.
        bgsound?.stop()
        bgsound?.release()
        clicksound?.release()
    }

    fun hide_keyboard() { // Hide the on-screen keyboard.
        currentFocus?.let { view ->
            (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    // InterstitialAd
    fun interad_load() {
        // Throttle in seconds: with a 300 s gap a new load needs 150 s since the last attempt, so
        // an attempt 100 s ago gives z_wait 50 and the call returns.
        val now : Long = System.currentTimeMillis() / 1000
        val gap_last : Long = now - interad_lastload
        val z_wait : Long = interad_gaptime/2 - gap_last
        if (z_wait > 0) {
            Log.i(TAG, "interad_load: fz limit, wait $z_wait s.")
            return
        }
        // Recorded before the request, so a first call with interad_lastload 0 always passes and
        // any later call within 150 s is skipped.
        interad_lastload = now

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e(TAG, "interad_load: $adError")
                // After a failed load the ad is dropped; the next attempt waits for the throttle.
                interad = null
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                Log.i(TAG, "interad_load: ad loaded")
                interad_lastload_ok = System.currentTimeMillis() / 1000
                interad = ad
                ad.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.i(TAG, "interad: Ad was clicked.")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Set the ad reference to null so you don't show the ad a second time.
                        Log.i(TAG, "interad: Ad dismissed fullscreen content.")
                        // Clears the shown ad and both load times, so the reload just below passes
                        // the throttle at once and the next show needs a fresh load.
                        interad = null
                        interad_lastload = 0
                        interad_lastload_ok = 0
                        interad_load()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when ad fails to show.
                        Log.e(TAG, "interad: Ad failed to show fullscreen content.")
                        // Dropping the ad after a failure to show means interad_show skips until
                        // the next load.
                        interad = null
                    }

                    override fun onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.i(TAG, "interad: Ad recorded an impression.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.i(TAG, "interad: Ad showed fullscreen content.")
                    }
                }
            }
        })

    }

    fun interad_show() {
        val now : Long = System.currentTimeMillis() / 1000
        val gap_last : Long = now - interad_lastshow
        // Ads are spaced at least 300 s apart; a show 120 s ago gives z_wait 180 and the call
        // returns.
        val z_wait : Long = interad_gaptime - gap_last
        if (z_wait > 0) {
            Log.i(TAG, "interad_show: fz limit, wait $z_wait s.")
            return
        }
        // Only an ad loaded within the last 1800 s is shown; interad_lastload_ok at 0 also fails
        // this check.
        if (interad_lastload_ok < (now-(30*60))) {
            Log.i(TAG, "interad_show: the loaded ad was expire.")
            return
        }
        if (interad != null) {
            // The show time is recorded only when an ad exists, so a missing ad does not start the
            // 300 s wait.
            interad_lastshow = now
            interad?.show(this)
        } else {
            Log.i(TAG, "interad_show: The interstitial ad wasn't ready yet.")
        }
    }

    fun rewardad_gem() {
        // Check Limit
        val ymd = ymdFormatter.format( Date() )
        val sp = getSharedPreferences(sharedpreferences_name, MODE_PRIVATE)
        // Refuses once today's stored count reaches AppVal.rewardad_limit; a count from an earlier
        // date does not block.
        if (sp.getString("rewardad_ymd", "") == ymd && sp.getInt("rewardad_count", 0) >= AppVal.rewardad_limit) {
            alert("รับฟรี 💎", "คุณสามารถรับ 💎 ฟรี ได้ไม่เกินวันละ ${AppVal.rewardad_limit} ครั้ง")
            return
        }

        // Show Loading..
        curfragment?.let { curf ->
            if (curf == f_play) {
                f_play?.let { fplay ->
                    fplay.popx?.msg_show("กรุณารอสักครู่ เพื่อรับชมสิ่งที่น่าสนใจ")
                }
            }
        }

        // Load
        val adRequest = AdRequest.Builder().build()
        // Showing the ad and granting the reward go through rewardad_gem_load_callback and then
        // rewardad_gem_onuserearned.
        RewardedAd.load(this, "ca-app-pub-0000000000000000/1111111111", adRequest, rewardad_gem_load_callback)
    }

    fun purchase(sku : String) {
        // The purchase helper is created lazily on first use and then reused.
        if (iabx == null) iabx = IABX(this)
        iabx?.purchase(sku)
    }

    /**
     * Updates the field and the stored "gem" value together, so the count survives a restart.
     */
    fun gem_set(gem : Int) {
        this.gem = gem
        val sp = getSharedPreferences(sharedpreferences_name, MODE_PRIVATE)
        sp.edit().putInt("gem", gem).apply()
    }

    /**
     * Zero or negative amounts are ignored, and results are clamped at 0, so spending 5 of 3 gems
     * leaves 0.
     */
    fun gem_add(gem : Int) { if (gem>0) gem_set( max(0, this.gem + gem) ) }
    fun gem_use(gem : Int) { if (gem>0) gem_set( max(0, this.gem - gem) ) }

    /**
     * Adds gems, refreshes F_play when it is visible, then reports the amount to the host.
     */
    fun gem_topup(gem : Int) {
        if (gem <= 0) return

        gem_add(gem)

        // Update Screen
        curfragment?.let { curfrag ->
            if (curfrag == f_play) {
                f_play?.let { fplay -> fplay.popx?.msg_show("เติม ${gem}💎 สำเร็จ") }
                f_play?.gem_refresh()
            }
        } ?: return

        // Notify to Host
        val url = "${AppVal.host}/app-notifytopup.php?auid=${auid}&os=android&topup=${gem}"
        // Reached only when curfragment is non-null; the elvis return above skips the host
        // notification when nothing is shown.
        PJAsyncHttpRequest(this, url, PJAsyncHttpRequest.Method.GET,
            {
                response -> Log.i(TAG, "gem_topup: notify: $response")
            }, { errmsg -> Log.e(TAG, "gem_topup: $errmsg") }).send()

    }

    // run game
    fun play() {
        // The same F_play instance is reused across games.
        if (f_play == null) f_play = F_play()
        clicksound_start()
        // Adds F_play on top of the current fragment instead of replacing it, so back returns to
        // F_main.
        fragment_ch(f_play, false)
    }

    // Load main
    var load_last : Long = 0
    fun load() {
        val now : Long = System.currentTimeMillis() / 1000
        // At most one load every 30 s; cleardata_act resets load_last to 0 to force one.
        if (load_last > (now - (30))) {
            Log.i(TAG, "load: skip, fz limit!")
            return
        }
        load_last = now
        var url : String = "${AppVal.host}/app-main.json.php?auid=${auid}"
        // With no auid the server is asked to issue one; with an auid and a name it also returns
        // this player's stats.
        if (auid.length == 0) {
            url += "&getauid=1"
        } else if (name.length > 0) {    // ให้อ่านคะแนนของฉันในสัปดาห์นี้ไปแสดงด้วย เมื่อ auid>0 และ name ไม่ว่าง
            url += "&getmystat=1"
        }
        Log.i(TAG, "load: $url")

        PJAsyncHttpRequest(
            this, url, PJAsyncHttpRequest.Method.GET,
            { response ->
                val json_obj: JSONObject? = PJTool.json_decode_to_object(response)
                // A response that does not decode to a JSON object is only logged, and the lists
                // keep their old contents.
                if (json_obj == null) {
                    Log.e(TAG, "load: ERROR: $response")
                } else {
                    load_act(json_obj)
                }
            },
            { errmsg -> Log.e(TAG, "load: ERROR: $errmsg") }
        ).send()
    }

    private fun load_act(data : JSONObject) {
        Log.i(TAG, "load_act: $data")

        // An empty or missing "auid" leaves the stored id unchanged.
        val auid : String = data.optString("auid")
        if (auid.length > 0) auid_set(auid)

        val mystat : JSONObject? = data.optJSONObject("mystat")
        // A missing "mystat" resets both stats to 0.
        mystat_d = if (null == mystat) 0 else mystat.optInt("d", 0)
        mystat_w = if (null == mystat) 0 else mystat.optInt("w", 0)

        // อันดับคะแนนวันนี้
        val jarr_topd : JSONArray? = data.optJSONArray("topdlist")
        topdlist.clear()
        if (jarr_topd != null) {
            jarr_topd.let{ jarr ->
                for (i in 0..(jarr.length()-1)) {
                    jarr.optJSONObject(i)?.let {
                        topdlist.add( F_main.TopItem(i+1, it.optString("name"), it.optInt("pass")) )
                    }
                }
            }
        }
        // อันดับคะแนนสัปดาห์นี้
        val jarr_topw : JSONArray? = data.optJSONArray("topwlist")
        topwlist.clear()
        if (jarr_topw != null) {
            jarr_topw.let{ jarr ->
                for (i in 0..(jarr.length()-1)) {
                    jarr.optJSONObject(i)?.let {
                        topwlist.add( F_main.TopItem(i+1, it.optString("name"), it.optInt("pass")) )
                    }
                }
            }
        }

        // Fragment IS Main ?
        curfragment?.let {
            // The leaderboard is redrawn only when F_main is visible; otherwise F_main can read
            // the lists later.
            if (it == f_main) {
                f_main?.toplist_show()
            }
        }

    }

    fun auid_set(auid : String) {
        this.auid = auid
        val sp = getSharedPreferences(sharedpreferences_name, MODE_PRIVATE)
        sp.edit().putString("auid", auid).apply()
    }

    fun name_set(name : String) {
        Log.i(TAG, "name_set: $name")
        this.name = name
        val sp = getSharedPreferences(sharedpreferences_name, MODE_PRIVATE)
        sp.edit().putString("name", name).apply()
    }

    fun game_reset() {
        val sp = getSharedPreferences(sharedpreferences_name, MODE_PRIVATE)
        val spe = sp.edit()
        // Progress keys are removed with commit, which writes synchronously before F_play is reset
        // below.
        spe.remove("playvc_playedminid")
        spe.remove("playvc_playedmaxid")
        spe.remove("playvc_playingdata")
        spe.commit()
        f_play?.let {
            it.playedminid = 0
            it.playedmaxid = 0
            it.playingdata = null
            // The in-memory progress of F_play is also cleared, and the game reloads only if it is
            // on screen.
            if (curfragment == f_play) it.load()
        }
    }

    // Confirm Clear User Data
    fun cleardata_confirm() {
        AlertDialog.Builder(this)
            .setTitle("ลบข้อมูลของคุณ")
            .setMessage("คุณแน่ใจที่จะลบข้อมูลของคุณในเกมถอดรหัสภาพหรือไม่?\nโดย ชื่อ การจัดอันดับการเล่น และข้อมูลอื่นๆ จะถูกลบอย่างถาวร")
            .setNegativeButton("ยกเลิก") { dialog, which -> }
            .setPositiveButton("ยืนยันการลบ") { dialog, which -> cleardata() }
            .show()
    }
    private fun cleardata() {
        val url = "${AppVal.host}/app-user-cleardata.json.php"
        // The POST body carries the auid, the platform and sx, a SHA-256 of the auid between two
        // fixed strings.
        var post_param = "auid=$auid"
        post_param += "&os=android"

        // Security
        var zz : String = "SALT_PREFIX_PLACEHOLDER"
        zz += auid
        zz += "SALT_SUFFIX_PLACEHOLDER"
        val sx = PJTool.sha256(zz)
        post_param += "&sx=$sx"

        PJAsyncHttpRequest(this, url, PJAsyncHttpRequest.Method.POST,
            { response ->
                try {
                    // Responses that are not valid JSON are only logged, so no local data is
                    // cleared.
                    cleardata_act(JSONObject(response))
                } catch (e : JSONException) {
                    Log.e(TAG, "cleardata: response error: $response\n${e.message}")
                }
            },
            { errmsg -> Log.e(TAG, "cleardata: response error: $errmsg") }
        ).send(post_param)
    }

    private fun cleardata_act(data : JSONObject) {
        Log.i(TAG, "cleardata_act: $data")
        // The reload is only needed if a name was set, because only then did load request and show
        // this player's stats.
        val needreloadmain = name.length > 0
        name_set("")   // เพราะต้อง reset ให้ ยอดคะแนน ของตัวเอง ในฟรากเมนท์ F_main เป็น 0
        if (needreloadmain) {
            // Clearing load_last makes the following load pass the 30 s throttle.
            load_last = 0 // (reset) ทำให้โหลดได้เลยโดยไม่ต้องรออนุญาต สต
            load()
        }
        // Local game progress is wiped after the server confirms, not when the dialog is
        // confirmed.
        game_reset()

        AlertDialog.Builder(this)
            .setTitle("ลบข้อมูลของคุณแล้ว")
            .setMessage("ชื่อ การจัดอันดับการเล่น และข้อมูลอื่นๆ ของคุณ ถูกลบแล้ว")
            .setPositiveButton("ตกลง") { dialog, which -> }
            .show()

    }

    fun fragment_ch(fragment: Fragment? = null, replace: Boolean = true) {
        // With no fragment given the target is F_main, created on first need.
        if (fragment == null && f_main == null) f_main = F_main()

        val target: Fragment = fragment?:f_main!! /* target always not null. */

        val target_frag_name = target::class.simpleName
        Log.i(TAG, "fragment_ch: $target_frag_name")

        if (replace) {
            // Replace mode empties the whole back stack first, so the target becomes the only
            // fragment.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            supportFragmentManager.beginTransaction().replace(R.id.frame1, target).commit()
            curfragment = target
        } else {    // add เข้าไป โดยที่ต้องการ ใส่ target ลง ทับ curfragment
            // Add mode pops back to the entry named after the target if one exists; when the
            // target is already visible nothing new is added.
            supportFragmentManager.popBackStackImmediate(target_frag_name, 0)
            curfragment = supportFragmentManager.findFragmentById(R.id.frame1)
            if (curfragment != target) {    // curfragment ≠ target
                val ft = supportFragmentManager.beginTransaction().add(R.id.frame1, target)
                // The first fragment added into an empty frame gets no back-stack entry, so back
                // there reaches the handler's else branch.
                if (curfragment != null) ft.addToBackStack(target_frag_name)
                ft.commit()
                curfragment = target
            }
        }
        Log.i(TAG, "fragment_ch: BackStack Count = ${supportFragmentManager.backStackEntryCount}")
        // Returning to F_main reloads the leaderboard and may show an interstitial; leaving for
        // another fragment preloads one.
        if (target is F_main) {
            load()
            interad_show()
        } else {
            interad_load()
        }
    }

    // Audio Setup
    fun audio_enable_set(enable: Boolean) {
        audio_enable = enable
        val sp = getSharedPreferences(sharedpreferences_name, MODE_PRIVATE)
        sp.edit().putBoolean("audio_enable", enable).apply()
        // Turning audio off only pauses the music, so turning it on again resumes it.
        if (enable) bgsound_start() else bgsound?.pause()
    }

    fun bgsound_start() {
        if (audio_enable) {
            // The looping player is created on first start and kept until onDestroy.
            if (bgsound == null) {
                bgsound = MediaPlayer.create(this, R.raw.ai2)
                bgsound?.isLooping = true
                Log.i(TAG, "bgsound created!")
            }
            bgsound?.start()
        }
    }

    fun clicksound_start() {
        if (audio_enable) clicksound?.start()
    }

    fun makegame() {
        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("${AppVal.host}/new.php")
        ))
    }

    fun rate_this_app() {
        // Tries the store app first; if no app handles the market link, the store web page opens
        // instead.
        try {
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse( "market://details?id=${packageName}" )
            ))
        } catch (e: ActivityNotFoundException) {
            // Without an app store, open the store's web page
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${packageName}")))
        }
    }

    // share link
    fun sharelink() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "โหลดเกมถอดรหัสภาพ") // subject for email hence ingored by social media apps
        shareIntent.putExtra(Intent.EXTRA_TEXT, "โหลดเลย เกมถอดรหัสภาพ >> https://game.example/share/")
        startActivity(Intent.createChooser(shareIntent, "ส่งให้เพื่อน"))
    }
    fun sharelink_fbm() {  // Facebook Messenger
        try {
            // The share URL is URL-encoded into the Messenger link; without that app a toast is
            // shown.
            val uri : String = "fb-messenger://share/?link=" + PJTool.urlencode(AppVal.share_url)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e : ActivityNotFoundException) {
            Toast.makeText(this, "ไม่สามารถแชร์ไปยัง Messenger ได้ อาจเพราะยังไม่ได้ติดตั้งแอพ", Toast.LENGTH_LONG).show()
        }

    }
    fun sharelink_twitter() {    // Twitter
        val sharetext : String = "${getString(R.string.app_name)} >> ${AppVal.share_url}"
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // Setting the package limits the intent to that app; if it is absent, the catch opens the
        // web intent with the same text.
        shareIntent.setPackage("com.android.twitter")
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharetext)
        try {
            startActivity(shareIntent)
        } catch (e: ActivityNotFoundException) {
            // If Twitter application is not installed, start Twitter web site
            val url = "https://twitter.com/intent/tweet?text=" + PJTool.urlencode(sharetext)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
    fun sharelink_line() {   // Line
        val sharetext : String = "${getString(R.string.app_name)} >> ${AppVal.share_url}"
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.setPackage("jp.naver.line.android")
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharetext)
        try {
            startActivity(shareIntent)
        } catch (e : ActivityNotFoundException) {
            Toast.makeText(this, "ไม่สามารถส่ง Line ได้ อาจเพราะยังไม่ได้ติดตั้งแอพ", Toast.LENGTH_LONG).show()
        }
    }
    fun sharelink_other() {
        val sharetext : String = "${getString(R.string.app_name)} >> ${AppVal.share_url}"
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharetext)
        try {
            startActivity(shareIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "ไม่พบแอพที่สามารถแชร์ได้", Toast.LENGTH_SHORT).show()
        }

    }

    fun sharebox_set(sharebox: ConstraintLayout) {
        // Binds the four share buttons that every sharebox layout must contain, or findViewById
        // returns null.
        sharebox.findViewById<View>(R.id.share_fbm).setOnClickListener({ sharelink_fbm() })
        sharebox.findViewById<View>(R.id.share_tw).setOnClickListener({ sharelink_twitter() })
        sharebox.findViewById<View>(R.id.share_line).setOnClickListener({ sharelink_line() })
        sharebox.findViewById<View>(R.id.share_other).setOnClickListener({ sharelink_other() })
    }

    fun alert(title : String? = null, msg : String) {
        // One dialog is built on first use and reused, so a new alert replaces the title and
        // message of any dialog already open.
        alertdialog?:let {
            alertdialog = AlertDialog.Builder(this)
                .setNeutralButton("ตกลง") { dialog, which -> }
                .create()
        }

        alertdialog?.setMessage(msg)
        alertdialog?.setTitle(title)
        alertdialog?.show()
    }

}
