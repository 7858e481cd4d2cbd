/*
 * Runs one round of a picture word puzzle inside a fragment: it fetches a game as JSON from
 * AppVal.host, shows its pictures and a grid of letter keys, collects tapped letters into alplist
 * until alpc letters are chosen, then posts them for checking and reacts to a win, near or fail
 * reply. playingdata holds the current game and is written to shared preferences when it is loaded
 * or edited, so onStart can resume it. playedminid and playedmaxid keep the range of finished ids,
 * which each load sends to the server. Helpers spend gems through main for a hint, a letter, the
 * answer or a skip, and a top-up popup offers more gems. setmode is the one switch that decides
 * which boxes are visible for each XMode.
 */
package mivavex.game.piccode

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import org.json.JSONArray
import org.json.JSONObject

import mivavex.game.piccode.Main.Companion.dp2px

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Expects its host activity to be Main. onCreateView must run before the box helpers, because
 * several of them dereference their box with !!.
 */
class F_play() : Fragment() {

    companion object {
        val TAG = F_play::class.simpleName
    }

    /**
     * Letter key of the on-screen keyboard; its text is the letter it adds, and alp_find_bt
     * matches keys by that text.
     */
    class XKeyButton(context: Context) : AppCompatButton(context) {
        companion object {
            /**
             * Read only in init, so changing fontsize or textcolor affects only keys created
             * afterwards; fontsize is passed through dp2px before use.
             */
            var fontsize = 40f
            var textcolor = Color.BLACK
        }

        init {
            val fontsizex = dp2px(fontsize)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizex.toFloat())
            setTextColor(textcolor)
            setBackgroundResource(R.drawable.xkeybt)
            val pad = dp2px(2)
            setPadding(pad, pad, pad, pad)
            typeface = Main.typeface_font
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later the text shrinks uniformly to fit, from the full size down
                // to half of it, in steps of pad pixels; e.g. if fontsizex is 80 px and pad is 4
                // px, sizes range from 40 to 80 px in 4 px steps.
                setAutoSizeTextTypeUniformWithConfiguration(fontsizex/2, fontsizex, pad, TypedValue.COMPLEX_UNIT_PX)
            }
        }
    }

    /**
     * Thumbnail tile for one game picture; url keeps the full address so pic_onclick can open the
     * picture large through img_show.
     */
    class XPic(context: Context) : ConstraintLayout(context) {
        var url: String = ""
        val img: ImageView
        init {
            val imgx = ImageView(context).apply {
                id = View.generateViewId()
                scaleType = ImageView.ScaleType.FIT_XY
                setBackgroundResource(R.drawable.f_play_xpic_img)
                setClipToOutline(true)
            }
            img = imgx

            // ---- Add Img ----
            addView(imgx, ConstraintLayout.LayoutParams(0, 0))

            // ---- Set Constraint to img ----
            ConstraintSet().run {
                imgx.also {
                    connect(it.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                    connect(it.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                    connect(it.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                    connect(it.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    // Full parent width combined with the 1:1 ratio keeps the image square,
                    // whatever width the row weight gives the tile.
                    constrainPercentWidth(it.id, 1.0f)
                    setDimensionRatio(it.id, "1:1")
                }
                applyTo(this@XPic)
            }

            // ---- Set Decoration to view ----
            setBackgroundResource(R.drawable.f_play_xpic)
            // Inner padding leaves the f_play_xpic background visible as a frame around the image.
            dp2px(4).also {setPadding(it,it,it,it)}
        }

    }

    /**
     * States of the play screen that setmode turns into visibility: normal is answering, open_ans
     * shows a revealed answer, skip a skipped game, win a solved one, and nomore means no game was
     * available.
     */
    enum class XMode { normal, loading, open_ans, skip, win, nomore }

    /**
     * Assigned from the host activity in onCreate, and also by the secondary constructor.
     */
    lateinit var main: Main
    /**
     * Popup host over the root layout, recreated in each onCreateView; clear() closes the popup
     * that is showing.
     */
    lateinit var popx: PJPop
    private var adbottom: LinearLayout? = null
    private var admob_bottom: AdView? = null
    /**
     * Seconds since the epoch of the last banner load request, used to keep reloads at least 10 s
     * apart.
     */
    private var admob_setshow_lastload: Long = 0

    /**
     * Current game as returned by app-play.json.php, plus keys added locally (hint, skip,
     * win_alpx, open_ans_alpx); null while loading or when no game is available.
     */
    var playingdata: JSONObject? = null
    /**
     * Smallest and largest finished game ids, persisted in prefs and sent as played=min-max; 0
     * means none recorded yet.
     */
    var playedminid: Int = 0
    var playedmaxid: Int = 0

    private var scrollview: ScrollView? = null
    private var contentview: LinearLayout? = null

    private var loadingbox: LinearLayout? = null
    private var loadingprogress: ProgressBar? = null
    private var nomorebox: LinearLayout? = null

    private var playbox: ConstraintLayout? = null
    private var picsbox: LinearLayout? = null
    private var keysbox: LinearLayout? = null
    private var syllabel: TextView? = null
    private var alptext: TextView? = null
    private var winbox: LinearLayout? = null
    private var winimg: ImageView? = null
    private var winlabel: TextView? = null
    private var rmbt: ImageButton? = null
    private var imgbox: RelativeLayout? = null
    private var imgimg: ImageView? = null

    private var btbox: ConstraintLayout? = null
    private var namebox: LinearLayout? = null
    private var nameedittext: EditText? = null
    private var btbox2: ConstraintLayout? = null
    private var sharebox: ConstraintLayout? = null

    /**
     * Background views that replay their entry animations each time showgame runs.
     */
    var bgtab1: View? = null
    var bgtab2: View? = null
    var bgtab3: View? = null
    private var gemlabel: TextView? = null
    /**
     * Popups are built lazily and rebuilt when their parent is no longer the current root view.
     */
    private var topupbox: PJPop.PopBox? = null
    private var topupbox_msg: TextView? = null
    private var helperbox: PJPop.PopBox? = null

    /**
     * Number of distinct games shown so far; showgame only increments it when it meets a new id.
     */
    private var play_ad_count = 0
    private var play_ad_start = 3 // เริ่มเก็บที่รอบที่ 3 ของการเล่น
    private var play_ad_gap = 5 // เก็บทุกๆ รอบที่ 3 ส่วน 5

    /**
     * Id of the last game passed through showgame, so showing the same game again does not count
     * towards ads.
     */
    private var showgame_id = 0

    /**
     * Number of letters the answer needs; alp_add stops accepting letters and chkans runs once
     * alplist reaches it.
     */
    private var alpc = 0
    /**
     * Letters chosen so far, in order. keybtlist holds the key pressed for each, so undo can
     * re-enable it; alp_set can add a letter that has no matching key, so the two lists may differ
     * in length.
     */
    private var alplist = ArrayList<String>()
    /**
     * Letters offered as keys for this game, in display order, laid out six per row by showkeys.
     */
    private var alpsaltx: JSONArray? = null
    private var keybtlist = ArrayList<XKeyButton>()

    /**
     * Sound players created in onCreate and released in onDestroy; chkans_act starts them only
     * when main.audio_enable is set.
     */
    private var winsound: MediaPlayer? = null
    private var failsound: MediaPlayer? = null
    private var nearsound: MediaPlayer? = null

    /**
     * Opens the tapped thumbnail full size; clicks on views that are not XPic are ignored.
     */
    private val pic_onclick = View.OnClickListener{
        v -> (v as? XPic)?.also {
            img_show(it.url)
        }
    }
    /**
     * Plays the click sound and adds the tapped key's letter to the answer.
     */
    private val key_onclick = View.OnClickListener {
        (it as? XKeyButton)?.also {
            main.clicksound_start()
            alp_add(it)
        }
    }

    // --------- Animation ------------
    var ani_fadein = AlphaAnimation(0f, 1f).apply {duration = 1000}
    /**
     * Animation objects are shared and reused across views and games; each lasts 1 s, and the
     * scale animations pivot at the view's centre.
     */
    var ani_zoomin = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {duration = 1000}
    /**
     * Scales only vertically from zero height, so the view opens out of a horizontal line.
     */
    var ani_zoomin_from_hline = ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {duration = 1000}
    /**
     * Opens vertically in the same way while also shrinking from 1.4 times its width to normal.
     */
    var ani_zoomin_from_hline2 = ScaleAnimation(1.4f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {duration = 1000}
    /**
     * Slides in from half its own height above its place; the next one slides in from half its
     * height below.
     */
    var ani_float_from_top = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0f).apply {duration = 1000}
    var ani_float_from_bottom = TranslateAnimation(Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0f).apply {duration = 1000}

    /**
     * AnimationSet(true) makes its children share the set's interpolator; each set pairs a fade
     * with a motion.
     */
    val bgtab1_ani = AnimationSet(true).apply {
        duration = 1000; addAnimation(ani_fadein); addAnimation(ani_zoomin_from_hline2)
    }
    val bgtab2_ani = AnimationSet(true).apply {
        duration = 1000; addAnimation(ani_fadein); addAnimation(ani_float_from_top)
    }
    val bgtab3_ani = AnimationSet(true).apply {
        duration = 1000
        // Opens horizontally from a vertical line at the centre.
        addAnimation(ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f))
        addAnimation(ani_fadein)
    }
    val playbox_ani = AnimationSet(true).apply {
        duration = 1000; addAnimation(ani_fadein); addAnimation(ani_zoomin_from_hline)
    }
    val btbox_ani = AnimationSet(true).apply {
        duration = 1000; addAnimation(ani_fadein); addAnimation(ani_float_from_bottom)
    }
    /**
     * The overshoot interpolator makes the win box grow slightly past full size before it settles.
     */
    val winbox_ani = AnimationSet(true).apply {
        duration = 1000; addAnimation(ani_fadein); addAnimation(ani_zoomin); setInterpolator(
            OvershootInterpolator()
        )
    }
    val imgbox_ani = AnimationSet(true).apply {
        duration = 500
        // Grows from 30 percent around a pivot half its height above its top edge, so the picture
        // appears to drop in from above.
        addAnimation(ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, -0.5f))
        addAnimation(ani_fadein)
    }

    /**
     * Lets a caller pass Main directly; onCreate still reassigns main from the activity.
     */
    constructor(main: Main) : this() {
        this.main = main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the saved game and played range before any view exists, so onStart can choose
        // between resuming and loading.
        this.main = getActivity() as Main
        main.getSharedPreferences(main.sharedpreferences_name, Context.MODE_PRIVATE)
            .also { sp ->
                playingdata = sp.getString("playvc_playingdata", null)?.let { saved ->
                    PJTool.json_decode_to_object(saved)
                }
                playedminid = sp.getInt("playvc_playedminid", 0)
                playedmaxid = sp.getInt("playvc_playedmaxid", 0)
                Log.i(TAG, "onCreate: played = " + playedminid + " - " + playedmaxid )
            }
        // create returns players that are ready to start; onDestroy releases them.
        this.winsound = MediaPlayer.create(main, R.raw.chkans_win)
        this.failsound = MediaPlayer.create(main, R.raw.chkans_fail)
        this.nearsound = MediaPlayer.create(main, R.raw.chkans_near)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate makes new players when this fragment is shown again.
        winsound?.release(); winsound = null
        failsound?.release(); failsound = null
        nearsound?.release(); nearsound = null
    }

    /**
     * Inflates the layout, caches its boxes, wires the buttons and, in debug builds, adds test
     * buttons; the game content itself is filled in later by showgame.
     */
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {
        val v = inflater.inflate(R.layout.f_play, container, false)
        val v2 = v as ConstraintLayout

        // The popup host belongs to this root; the lazily built popups compare their parent with
        // view and are rebuilt when the root has changed.
        popx = PJPop(main, v2)

        adbottom = v2.findViewById(R.id.adbottom)
        scrollview = v2.findViewById(R.id.scrollview)
        contentview = v2.findViewById(R.id.contentview)
        bgtab1 = v2.findViewById(R.id.bgtab1)
        bgtab2 = v2.findViewById(R.id.bgtab2)
        bgtab3 = v2.findViewById(R.id.bgtab3)

        AppStyle.setTextView1(v2.findViewById(R.id.titlelabel), 1, View.TEXT_ALIGNMENT_INHERIT, null, R.dimen.app_text_large4, null)
        this.gemlabel = v2.findViewById<TextView>(R.id.gemlabel).apply {
            AppStyle.setTextView1(this, 1, View.TEXT_ALIGNMENT_INHERIT, null, R.dimen.app_text_large3, null)
            setOnClickListener {
                topup_show()
            }
        }

        this.loadingbox = v2.findViewById(R.id.loadingbox)
        this.nomorebox = v2.findViewById(R.id.nomorebox)

        this.playbox = v2.findViewById(R.id.playbox)
        this.keysbox = v2.findViewById(R.id.keysbox)
        this.winbox = v2.findViewById(R.id.winbox)

        this.btbox = v2.findViewById(R.id.btbox)
        this.namebox = v2.findViewById(R.id.namebox)
        this.btbox2 = v2.findViewById(R.id.btbox2)
        this.sharebox = v2.findViewById<ConstraintLayout>(R.id.sharebox).also { main.sharebox_set(it) }

        this.picsbox = v2.findViewById(R.id.picsbox)
        this.syllabel = v2.findViewById<TextView>(R.id.syllabel).apply {
            AppStyle.setTextShadow(this, 0f,0f,0f,null)
            setTypeface(Main.typeface_font)
        }
        this.alptext = v2.findViewById<TextView>(R.id.alptext).apply {
            AppStyle.setTextShadow(this, 0f,0f,0f,null)
            setTypeface(Main.typeface_font)
        }

        this.rmbt = v2.findViewById<ImageButton>(R.id.rmbt)?.apply {
            setOnClickListener {
                main.clicksound_start()
                alp_rm()
            }
        }
        v2.findViewById<ImageButton>(R.id.backbt)?.setOnClickListener { back_to_main() }
        v2.findViewById<ImageButton>(R.id.nextbt)?.setOnClickListener { playnext() }
        v2.findViewById<ImageButton>(R.id.helperbt)?.setOnClickListener { helper_show() }
        v2.findViewById<ImageButton>(R.id.sharebt).setOnClickListener { main.sharelink() }

        // Debug-only buttons: NEXT loads another game, ANS fills in test_alpx from the game data
        // and checks it, RESET calls main.game_reset, and ADD GEM grants 50 gems.
        if (AppVal.debug) {
            contentview?.also { ll->
                ll.addView(
                    AppStyle.HButton1(main, "NEXT").apply {
                        setOnClickListener {
                            load()
                        }
                    },
                    LinearLayout.LayoutParams(dp2px(200),dp2px(70)).apply {
                        setMargins(0, dp2px(20),0,0)
                    }
                )
            }
            contentview?.also { ll->
                ll.addView(
                    AppStyle.HButton1(main, "ANS").apply {
                        setOnClickListener {
                            playingdata?.optJSONArray("test_alpx")?.also {
                                alp_set(it)
                                chkans()
                            }
                        }
                    },
                    LinearLayout.LayoutParams(dp2px(200),dp2px(70))
                )
            }
            contentview?.also { ll->
                ll.addView(
                    AppStyle.HButton1(main, "RESET").apply {
                        setOnClickListener {
                            main.game_reset()
                        }
                    },
                    LinearLayout.LayoutParams(dp2px(200),dp2px(70))
                )
            }
            contentview?.also { ll->
                ll.addView(
                    AppStyle.HButton1(main, "ADD GEM").apply {
                        setOnClickListener {
                            gem_add(50)
                        }
                    },
                    LinearLayout.LayoutParams(dp2px(200),dp2px(70))
                )
            }
        }

        return v2
    }

    /**
     * Resumes a saved game when its id is positive; otherwise it shows placeholder texts and
     * fetches a game. The scroll to the top is posted so it runs after layout.
     */
    override fun onStart() {
        super.onStart()
        fixinsets()
        gemlabel?.text = "\uD83D\uDC8E${main.gem}"

        if ((playingdata?.optInt("id", 0) ?: 0) > 0) {
            showgame()
        } else {
            syllabel?.text = "Loading.."
            alptext?.text = "_ _ _ _ _ _"
            load()
        }

        scrollview?.post {
            scrollview?.scrollTo(0,0)
        }
        // Shows the banner and requests an ad, subject to the 10 s limit in admob_setshow.
        admob_setshow(true)
    }

    override fun onResume() {
        super.onResume()
        // Scrolls back to the top on every resume, including returns from other screens.
        scrollview?.fullScroll(ScrollView.FOCUS_UP)

    }

    /**
     * Pads the content by the system insets kept in main, with a fixed 80 px at the bottom, and
     * lifts the banner above the bottom inset.
     */
    fun fixinsets() {
        val insets = main.inset
        Log.i(TAG, "fixinsets: ${insets.left} ${insets.top} ${insets.right} ${insets.bottom}")
        contentview?.setPadding(insets.left, insets.top, insets.right, 80)
        adbottom?.also { ab ->
            (ab.layoutParams as ViewGroup.MarginLayoutParams).also {
                it.bottomMargin = insets.bottom
                ab.layoutParams = it
            }
        }
    }

    /**
     * Hides the soft keyboard that the name field may have opened; does nothing when the view no
     * longer exists.
     */
    private fun keyboard_hide() {
        view?.also {
            val imm = (main.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Shows the bottom banner and loads an ad when ads are enabled, and hides it otherwise. Loads
     * are limited to one every 10 s: with the last load at 100 s, a call at 105 s skips loading
     * and a call at 110 s loads.
     */
    private fun admob_setshow(show: Boolean = true) {
        if (main.ads_enable && show) {
            val time = System.currentTimeMillis() / 1000
            // A banner whose parent is no longer this adbottom (for example after the view was
            // rebuilt) is destroyed and replaced with a new AdView.
            if ((admob_bottom != null) && (admob_bottom?.parent == adbottom)) {
                admob_bottom?.setVisibility(View.VISIBLE)
            } else {
                admob_bottom?.destroy()
                admob_bottom = AdView(main).also {
                    it.adUnitId = "ca-app-pub-0000000000000000/0000000000" // bottom banner
                    adbottom?.addView(it)
                    adbottom?.setBackgroundResource(R.color.bg)
                    val dm = main.getResources().getDisplayMetrics()
                    // Adaptive banner width in dp is adbottom's width in px, or the screen width
                    // when the box is not laid out yet (width 0), divided by density; e.g. 1080 px
                    // at density 2.625 gives 411 dp.
                    it.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(main, ((adbottom?.width ?: 0).let { if (it <= 0) dm.widthPixels else it } / dm.density).toInt()))
                }
            }

            if (admob_setshow_lastload <= time - 10) {
                admob_setshow_lastload = time
                admob_bottom?.loadAd(AdRequest.Builder().build())
                Log.i(TAG, "admob_setshow: load ad +++++++")
            } else {
                Log.i(TAG, "admob_setshow: skip load ad, fz limit!")
            }
        } else {
            admob_bottom?.visibility = View.GONE
        }
    }

    /**
     * Merges keys into the current game and writes the whole JSON back to prefs, so local progress
     * survives a restart; it does nothing when there is no game or the map is empty.
     */
    private fun playingdata_edit(edits: Map<String,Any?>) {
        if ((playingdata != null) && !edits.isEmpty()) {
            edits.forEach {
                playingdata?.put(it.key, it.value)
            }
            main.getSharedPreferences(main.sharedpreferences_name, Context.MODE_PRIVATE)
                .edit().putString("playvc_playingdata", playingdata?.toString()).apply()
        }
    }

    // ------ GUI Sets ------------
    private fun setmode(mode: XMode) {
        // Sets every box's visibility from a single mode, so callers never toggle boxes
        // themselves. e.g. win shows playbox, btbox2, winbox and sharebox and hides the keys and
        // btbox; loading hides everything except the loading box.
        Log.i(TAG, "setmode: ${mode}")
        loadingbox_setshow(mode == XMode.loading)
        nomorebox_setshow(mode == XMode.nomore)

        playbox?.visibility = if ((mode == XMode.nomore) || (mode == XMode.loading)) View.GONE else View.VISIBLE
        keysbox?.visibility = if (mode == XMode.normal) View.VISIBLE else View.GONE
        btbox?.visibility = if (mode == XMode.normal) View.VISIBLE else View.GONE
        btbox2?.visibility = if ((mode == XMode.open_ans) || (mode == XMode.skip) || (mode == XMode.win)) View.VISIBLE else View.GONE
        sharebox?.visibility = if (mode != XMode.loading) View.VISIBLE else View.GONE

        rmbt?.isEnabled = mode == XMode.normal
        winbox_setshow(mode == XMode.win)
        // The name prompt appears only after a win and only while main.name is still empty.
        namebox_setshow((mode == XMode.win) && (main.name.length == 0))

        // The syllable label shows a fixed text for open_ans and skip; every other mode shows
        // sylcount, or ?? when it is missing or 0.
        if (mode == XMode.open_ans) {
            syllabel?.text = "เฉลย"
            alptext?.startAnimation(ani_zoomin)
            btbox2?.startAnimation(ani_fadein)
        } else if (mode == XMode.skip) {
            syllabel?.text = "ข้ามเกมนี้แล้ว"
        } else {
            val sylc = playingdata?.optInt("sylcount", 0) ?: 0
            syllabel?.text = if (sylc > 0) "${sylc} พยางค์" else "?? พยางค์"
        }
    }
    
    /**
     * Builds the spinner, label and cancel button only on the first show, when the box is still
     * empty, then toggles visibility. The spinner is indeterminate only while the box is visible.
     */
    private fun loadingbox_setshow(show: Boolean = true) {
        if (show) {
            loadingbox!!.also { lb->
                if (lb.childCount == 0) {
                    loadingprogress = ProgressBar(main).also {
                        val loadingcolor = Color.argb(204,255,255,255)
                        it.indeterminateTintList = ColorStateList.valueOf( loadingcolor )
                        lb.addView(it, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp2px(80)
                        ))
                    }
                    val label = AppStyle.TextView1(main, "กำลังโหลด", 0, View.TEXT_ALIGNMENT_CENTER, null, R.dimen.app_text_large3)
                    lb.addView(label, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).also {
                        it.setMargins(0,dp2px(30),0,0)
                    })

                    val button = AppStyle.HButton1(main, "ยกเลิก", 0, null, R.dimen.app_text_large2).also {
                        it.setOnClickListener {
                            back_to_main()
                        }
                    }
                    lb.addView(button, LinearLayout.LayoutParams(dp2px(200),dp2px(70)).also {
                        it.setMargins(0,dp2px(15),0,0)
                    })
                }
                lb.visibility = View.VISIBLE
                loadingprogress?.isIndeterminate = true
            }
        } else {
            loadingbox?.visibility = View.GONE
            loadingprogress?.isIndeterminate = false
        }
    }

    /**
     * Built once in the same way as the loading box, with a button back to main and one that calls
     * main.game_reset to play every game again.
     */
    private fun nomorebox_setshow(show: Boolean = true) {
        nomorebox?.also { lb->
            if (lb.childCount == 0) {
                val label = AppStyle.TextView1(main, "เย้! ตอนนี้คุณได้เล่นครบทุกเกมแล้ว\nแต่เดี๋ยวก่อน เรามีเกมใหม่ๆมาให้เล่นทุกวันนะ พรุ่งนี้มาเล่นกันต่อจ้า", 0, View.TEXT_ALIGNMENT_CENTER, null, R.dimen.app_text_large3)
                lb.addView(label, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

                val btn1 = AppStyle.HButton1(main, "ตกลง", 0, null, R.dimen.app_text_large4).also {
                    it.setOnClickListener {
                        back_to_main()
                    }
                }
                lb.addView(btn1, LinearLayout.LayoutParams(dp2px(200),dp2px(70)).also {
                    it.setMargins(0,dp2px(30),0,0)
                })

                val btn2 = AppStyle.HButton1(main, "เล่นทั้งหมดอีกครั้ง", 1, null, R.dimen.app_text_large2).also {
                    it.setOnClickListener {
                        main.game_reset()
                    }
                }
                lb.addView(btn2, LinearLayout.LayoutParams(dp2px(250),dp2px(70)).also {
                    it.setMargins(0,dp2px(30),0,0)
                })

            }
        }
        if (!show) nomorebox?.visibility = View.GONE else nomorebox?.visibility = View.VISIBLE
    }

    /**
     * Builds the win picture and reward label once; each show replays the pop animation and fades
     * in btbox2. The reward text takes AppVal.pass_gem at creation time.
     */
    private fun winbox_setshow(show: Boolean = true) {
        winbox!!.also { lb ->
            if (show) {
                if (lb.childCount == 0) {
                    winimg = ImageView(main).apply {
                        setImageResource(R.drawable.win)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                    lb.addView(winimg, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp2px(100)
                    ))

                    winlabel = AppStyle.TextView1(main, "", 0, View.TEXT_ALIGNMENT_CENTER, null, R.dimen.app_text_large3).also {
                        it.text = "คุณได้รับ ${AppVal.pass_gem}\uD83D\uDC8E"
                    }
                    lb.addView(winlabel, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ))
                }
                lb.visibility = View.VISIBLE

                lb.startAnimation(winbox_ani)
                btbox2?.startAnimation(ani_fadein)
            } else {
                lb.visibility = View.GONE
            }
        }
    }

    /**
     * Built once with a prompt and a name field; load reads that field only while this box is
     * visible.
     */
    private fun namebox_setshow(show: Boolean = true) {
        namebox!!.also { lb ->
            if (show) {
                if (lb.childCount == 0) {
                    lb.addView(
                        AppStyle.TextView1(main, "", 0, View.TEXT_ALIGNMENT_VIEW_START, null, R.dimen.app_text_large3).also {
                            it.text = "ระบุชื่อของคุณเพื่อเข้าร่วมการจัดอันดับ"
                        },
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    )
                    nameedittext = AppStyle.EditText1(main, "", 0, View.TEXT_ALIGNMENT_VIEW_START, null, R.dimen.app_text_large3).also { et ->
                        lb.addView(et, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ).also {
                            it.setMargins(0,dp2px(5),0,dp2px(10))
                        })
                    }
                }
                lb.visibility = View.VISIBLE
            } else {
                lb.visibility = View.GONE
            }
        }
    }

    /**
     * Opens one picture full size in a square popup and accepts only urls that start with http.
     * The box is built once per root view and reused, and Glide loads the url into it on every
     * call.
     */
    private fun img_show(url: String) {
        if (!url.startsWith("http")) {
            Log.w(TAG, "img_show: invalid url: ${url}")
            return
        }
        // A box built for an earlier root view is not in the current layout, so it is built again.
        if (imgbox == null || (imgbox?.parent != view)) {
            val z = 2 // padding
            val v = RelativeLayout(main).also {
                it.setBackgroundResource(R.drawable.popbox)
                val p = dp2px(z); it.setPadding(p, p, p, p)
            }
            imgbox = v
            imgimg = ImageView(main).also {
                it.setBackgroundResource(R.drawable.popbox)
                it.clipToOutline = true
            }
            v.id = View.generateViewId()
            (view as ConstraintLayout).also { v2 ->
                v2.addView(v, ConstraintLayout.LayoutParams(0, 0).also {
                    it.setMargins(dp2px(5), dp2px(5), dp2px(5), dp2px(5))
                })
                ConstraintSet().also { cs ->
                    cs.connect(v.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                    cs.connect(v.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                    cs.connect(v.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                    cs.connect(v.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    cs.setDimensionRatio(v.id, "1:1")
                    cs.applyTo(v2)
                }
            }
            v.addView(imgimg, RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            PJPop.CloseButton(main).attachto(v).also {
                it.setOnClickListener {
                    popx.clear()
                }
            }
        }
        Glide.with(main).load(url).into(imgimg!!)
        popx.show(imgbox!!)
        imgbox?.startAnimation(imgbox_ani)
    }

    // ---------- Helper ---------
    private fun helper_show() {
        // Builds the helper popup once per root view with four paid actions, each button showing
        // its gem cost from AppVal; the clicks go to open_hint, open_alp, open_ans and skip.
        if ((helperbox == null) || (helperbox?.parent != view)) {
            val bx = LinearLayout(main)
            bx.orientation = LinearLayout.VERTICAL
            bx.setPadding(0,0,0, dp2px(10))

            helperbox = PJPop.PopBox(main).add(bx).attachto(view as ConstraintLayout)

            bx.addView(AppStyle.TextView1(main,"ตัวช่วย", 0, Gravity.CENTER, null, R.dimen.app_text_large3),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))

            PJPop.CloseButton(main).attachto(helperbox!!).also {
                it.setOnClickListener {
                    popx.clear()
                }
            }

            AppStyle.HButton1(main, helperbt_sstext("เปิดคำใบ้","ใช้ ${AppVal.open_hint_gem}\uD83D\uDC8E")).also { bt->
                bt.setOnClickListener {
                    open_hint()
                }
                bx.addView(bt, helperParams())
            }

            AppStyle.HButton1(main, helperbt_sstext("เปิด 1 ตัวอักษร","ใช้ ${AppVal.open_char_gem}\uD83D\uDC8E")).also { bt->
                bt.setOnClickListener {
                    open_alp()
                }
                bx.addView(bt, helperParams())
            }

            AppStyle.HButton1(main, helperbt_sstext("เฉลย","ใช้ ${AppVal.open_ans_gem}\uD83D\uDC8E")).also { bt->
                bt.setOnClickListener {
                    open_ans()
                }
                bx.addView(bt, helperParams())
            }

            AppStyle.HButton1(main, helperbt_sstext("ข้าม","ใช้ ${AppVal.skip_gem}\uD83D\uDC8E")).also { bt->
                bt.setOnClickListener {
                    skip()
                }
                bx.addView(bt, helperParams())
            }
        }
        main.clicksound_start()
        popx.show(helperbox!!)
    }

    /**
     * Returns a new params object per button, since one LayoutParams instance belongs to one view:
     * full width, 100 dp tall, with a 15 dp top gap.
     */
    private fun helperParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp2px(100)
        ).also {
            it.setMargins(0, dp2px(15), 0, 0)
        }
    }

    /**
     * Two-line button text with the title at 32 dp and the cost note at 24 dp; exclusive spans
     * keep each size from spreading into text appended later.
     */
    private fun helperbt_sstext(title: String, note: String): SpannableStringBuilder {
        return SpannableStringBuilder().let {
            it.append(title, AbsoluteSizeSpan(dp2px(32)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            it.append("\n" + note, AbsoluteSizeSpan(dp2px(24)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            it
        }
    }

    /**
     * A hint already saved in playingdata is shown again without contacting the server or charging
     * gems. Otherwise the balance is checked and the server is asked; the charge happens only in
     * helper_send_act, after a non-empty hint comes back.
     */
    private fun open_hint() {
        popx.clear()
        main.clicksound_start()
        val playing = playingdata ?: return
        // gemlack is the number of gems missing: a cost of 10 with 4 held gives 6, which the
        // top-up message shows. Zero or less means the balance is enough.
        val gemlack = AppVal.open_hint_gem - main.gem
        val hint = playing.optString("hint", "")
        if (hint.length > 0) {
            popx.msg_show("คำใบ้: " + hint, null, View.TEXT_ALIGNMENT_VIEW_START)
        } else if (gemlack > 0) {
            topup_show("คุณมี \uD83D\uDC8E " +
                    "ไม่พอ กรุณาเติมอีกอย่างน้อย ${gemlack}\uD83D\uDC8E " +
                    "เพื่อใช้ตัวช่วยคำใบ้")
        } else {
            // ถ้ามีคำใบ้แล้ว ก็ไม่ต้องขอ gem อีก
            helper_send("open_hint")
        }
    }

    /**
     * Sends the letters chosen so far, comma-joined and url-encoded, so the server can reply with
     * a letter sequence that alp_set merges in; gems are charged only when the reply carries alpx.
     */
    private fun open_alp() {
        popx.clear()
        main.clicksound_start()
        playingdata?.also {
            val gemlack = AppVal.open_char_gem - main.gem
            if (gemlack > 0) {
                topup_show("คุณมี \uD83D\uDC8E " +
                        "ไม่พอ กรุณาเติมอีกอย่างน้อย ${gemlack}\uD83D\uDC8E " +
                        "เพื่อใช้ตัวช่วยเปิดตัวอักษร")
            } else {
                Log.i(TAG, "open_alp: alps=" +  PJTool.urlencode(alplist.joinToString(",")))
                helper_send("open_char", "alps=" + PJTool.urlencode(alplist.joinToString(",")))
            }
        }
    }

    /**
     * Checks the balance and then asks the server for the full answer; helper_send_act handles the
     * reply and the charge.
     */
    private fun open_ans() {
        popx.clear()
        main.clicksound_start()
        playingdata?.also {
            val gemlack = AppVal.open_ans_gem - main.gem
            if (gemlack > 0) {
                topup_show("คุณมี \uD83D\uDC8E " +
                        "ไม่พอ กรุณาเติมอีกอย่างน้อย ${gemlack}\uD83D\uDC8E " +
                        "เพื่อเฉลยเกมนี้")
            } else {
                helper_send("open_ans")
            }
        }
    }

    /**
     * Skips the game locally with no server call: it charges gems, marks skip in the saved game so
     * a resume shows it as skipped, records the id as played, clears the letters and switches to
     * skip mode.
     */
    private fun skip() {
        popx.clear()
        main.clicksound_start()
        val gemlack = AppVal.skip_gem - main.gem
        if (gemlack > 0) {
            topup_show("คุณมี \uD83D\uDC8E " +
                        "ไม่พอ กรุณาเติมอีกอย่างน้อย ${gemlack}\uD83D\uDC8E " +
                        "เพื่อข้ามเกมนี้")

        } else {
            gem_use(AppVal.skip_gem)
            playingdata_edit(mapOf("skip" to true))
            endgame()
            alp_reset()
            setmode(XMode.skip)
        }
    }

    /**
     * Posts id and act, plus optional extra fields already in form encoding, e.g.
     * id=42&act=open_char&alps=...; a reply that does not parse as a JSON object is shown as an
     * error.
     */
    private fun helper_send(act: String, extra_postdata: String? = null) {
        val playing = playingdata ?: return
        var postdata = "id=${playing.optInt("id")}&act=${act}"
        extra_postdata?.also {
            postdata += "&${it}"
        }
        Log.i(TAG, "helper_send: ${AppVal.host}/app-helper.json.php ; POSTDATA = ${postdata}")
        PJAsyncHttpRequest(
            main,
            AppVal.host + "/app-helper.json.php",
            PJAsyncHttpRequest.Method.POST,
            {response ->
                PJTool.json_decode_to_object(response).also {
                    if (it == null) {
                        popx.msg_show("ERROR: ${response}")
                    } else {
                        helper_send_act(it)
                    }
                }
            },
            {
                errmsg -> popx.msg_show("ERROR: ${errmsg}")
            }
        ).send(postdata)
    }

    /**
     * Dispatches on the act the server echoes back. open_hint saves and shows the hint, then
     * charges; open_char charges, merges alpx and checks the answer once it is complete; open_ans
     * saves the answer, charges, records the game as played and shows open_ans mode. Other acts do
     * nothing.
     */
    private fun helper_send_act(data: JSONObject) {
        Log.i(TAG, "helper_send_act: ${data}")
        data.optString("act").also {act->
            if (act == "open_hint") {
                data.optString("hint").also {
                    if (it.length == 0) {
                        popx.msg_show("ภาพนี้ไม่มีคำใบ้")
                    } else {
                        playingdata_edit(mapOf("hint" to it))
                        popx.msg_show("คำใบ้: ${it}", null, View.TEXT_ALIGNMENT_VIEW_START)
                        gem_use(AppVal.open_hint_gem)
                    }
                }
            }

            if (act == "open_char") {
                data.optJSONArray("alpx").also {
                    if (it != null) {
                        gem_use(AppVal.open_char_gem)
                        alp_set(it)
                        // Only a reply that fills the answer triggers a check, e.g. with alpc 5
                        // and five letters returned.
                        if (it.length() >= alpc) {
                            chkans()
                        }
                    }
                }
            }

            if (act == "open_ans") {
                data.optJSONArray("alpx").also {
                    if (it != null) {
                        // remember the revealed answer for this game
                        playingdata_edit(mapOf("open_ans_alpx" to it))
                        // The answer is saved before the charge and the mode change, so a later
                        // resume shows the game in open_ans mode.
                        gem_use(AppVal.open_ans_gem)
                        alp_set(it)
                        endgame()
                        setmode(XMode.open_ans)
                    }
                }
            }
        }
    }

    /**
     * Shows the gem shop, built once per root view: one reward-ad button, then one purchase button
     * per AppVal.gem_buylist entry. Each click closes the popup before handing off to main; msg
     * replaces the heading, with a default text when it is null.
     */
    private fun topup_show(msg: String? = null) {
        if ((topupbox == null) || (topupbox?.parent != view)) {
            val v = LinearLayout(main).also {
                it.setPadding(0, dp2px(35), 0, dp2px(10))
                it.orientation = LinearLayout.VERTICAL
                it.gravity = Gravity.CENTER_HORIZONTAL
            }
            topupbox = PJPop.PopBox(main).add(v).attachto(view as ConstraintLayout).also { pb ->
                pb.addView(
                    ImageView(main).apply {
                        setImageResource(R.drawable.topuplabel)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    },
                    RelativeLayout.LayoutParams(dp2px(240), dp2px(98)).also {
                        // Negative margins pull the banner image up and to the left, past the edge
                        // of the box.
                        it.setMargins(-dp2px(5),-dp2px(20),0,0)
                    }
                )
            }
            PJPop.CloseButton(main).attachto(topupbox!!).also {
                it.setOnClickListener {
                    popx.clear()
                }
            }

            topupbox_msg = AppStyle.TextView1(main, "", 0, View.TEXT_ALIGNMENT_CENTER, null, R.dimen.app_text_large3)
            v.addView(topupbox_msg, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            )

            // ---- ดูโฆษณา ----
            AppStyle.TopupButton(main, "${AppVal.rewardad_gem} \uD83D\uDC8E", "ดูโฆษณาแล้วรับฟรี").also {
                it.setOnClickListener {
                    popx.clear()
                    main.rewardad_gem()
                }
                v.addView(it, LinearLayout.LayoutParams(dp2px(260), dp2px(100)).also {
                    it.setMargins(0, dp2px(15), 0,0)

                })
            }

            // ---- ซื้อ gem ----
            AppVal.gem_buylist.forEach { item ->
                AppStyle.TopupButton(main, "${item.gem} \uD83D\uDC8E", "${item.thb} บาท").also { btn->
                    btn.setOnClickListener {
                        popx.clear()
                        main.purchase(item.sku)
                    }
                    v.addView(btn, LinearLayout.LayoutParams(dp2px(260), dp2px(100)).also {
                        it.setMargins(0,dp2px(15),0,0)
                    })
                }
            }
        }
        topupbox_msg?.text = msg ?: "เติม \uD83D\uDC8E"
        popx.show(topupbox!!)
    }

    // ---------- Gem ----------
    fun gem_refresh() {
        // Redraws the count from main.gem; main holds the balance and this fragment only displays
        // it.
        gemlabel?.text = "\uD83D\uDC8E${main.gem}"
    }

    /**
     * Both spending and adding go through main and then refresh the label, so the label stays in
     * step with the balance.
     */
    private fun gem_use(gem: Int) {
        main.gem_use(gem)
        gem_refresh()
    }

    private fun gem_add(gem: Int) {
        main.gem_add(gem)
        gem_refresh()
    }

    // ---------- Play ----------
    fun load() {
        // Requests the next game and sends the played id range so the server can pick one outside
        // it, e.g. played=5-9.
        var url = AppVal.host + "/app-play.json.php?played=${playedminid}-${playedmaxid}"
        // The name is sent only with a non-empty auid and a visible name box holding non-blank
        // text; sx is a SHA-256 digest of auid placed between fixed strings.
        if (main.auid.length > 0) {
            if ((namebox?.visibility == View.VISIBLE) && (nameedittext != null)) {
                val newname = nameedittext!!.text.toString().trim()
                if (newname.length > 0) {
                    url += "&auid=" + PJTool.urlencode(main.auid)
                    url += "&name=" + PJTool.urlencode(newname)
                    url += "&sx=" + PJTool.sha256("SALT_PREFIX${main.auid}SALT_SUFFIX")
                }
            }
        }
        Log.i(TAG, "load: ${url}")
        // Because playingdata is cleared first, a failed request makes showgame fall into nomore
        // mode, with the error message shown on top of it.
        playingdata = null
        setmode(XMode.loading)
        PJAsyncHttpRequest(
            main,
            url,
            PJAsyncHttpRequest.Method.GET,
            {data ->
                PJTool.json_decode_to_object(data).also {
                    if (it == null) {
                        showgame()
                        popx.msg_show("LOAD ERROR! PLEASE TRY AGAIN LATER.")
                    } else {
                        load_act(it)
                    }
                }
            },
            {
                errmsg -> showgame()
                popx.msg_show("LOAD ERROR: ${errmsg}")
            }
        ).send()
    }

    /**
     * Takes the player name from the reply when it is present, keeps the reply as the current game
     * only when its id is positive, and saves the result; storing a null string removes the key,
     * so the next start loads afresh.
     */
    private fun load_act(data: JSONObject) {
        Log.i(TAG, "load_act: ${data}")
        if (data.has("name")) {
            data.optString("name").also {
                if (it.length > 0) {
                    main.name_set(it)
                }
            }
        }
        (data.optInt("id", 0)).also {
            Log.i(TAG, "load_act: ID = $it")
            playingdata = if (it > 0) data else null
        }
        main.getSharedPreferences(main.sharedpreferences_name, Context.MODE_PRIVATE)
            .edit().putString("playvc_playingdata", playingdata?.toString()).apply()
        showgame()
    }

    private fun showgame() {
        // Off screen there is nothing to show; the next onStart shows the saved game.
        if (!isAdded) return
        // No positive id means no game is available, which is shown as nomore.
        val id = playingdata?.optInt("id", 0) ?: 0
        if (id <= 0) {
            setmode(XMode.nomore)
            return
        }
        val playing = playingdata!!
        Log.i(TAG, "showgame: ${id}: " + playing.optString("test_alpx"))
        // play_ad_count grows once per new id; with a start of 3 and a gap of 5, the interstitial
        // shows on the 3rd, 8th, 13th and later games in that series.
        if (showgame_id != id) {
            showgame_id = id
            play_ad_count++
            if ((play_ad_count % play_ad_gap) == play_ad_start) {
                main.interad_show()
            }
        }
        alpc = playing.optInt("alpc", 0)
        val images = playing.optString("images", "")
        // A game without images or with alpc of 0 or less cannot be played. The dialog cannot be
        // cancelled; its only button records the id as played and loads another game.
        if ((images.length == 0) || (alpc <= 0)) {
            Log.i(TAG, "showgame: ERROR: images=${images} , alpc=${alpc}")
            playbox?.visibility = View.GONE
            AlertDialog.Builder(main).also {
                it.setCancelable(false)
                it.setTitle("เกิดข้อผิดพลาด")
                it.setMessage("ข้อมูลของเกมไม่ถูกต้อง")
                it.setNeutralButton("ข้ามเกมนี้") { dialog, i ->
                    endgame(id)
                    load()
                }
            }.create().show()
            return
        }

        val imgsplit = images.split(",")
        var imgurldir = playing.optString("imgurldir", "XXXXX")
        // In debug builds an https image directory with this prefix is switched to plain http.
        if (AppVal.debug && imgurldir.startsWith("https://27.")) {
            imgurldir = imgurldir.replace("https://27.", "http://27.")
        }
        // images is a comma-separated list of file names joined onto imgurldir; e.g. a.jpg,b.jpg
        // under D gives D/a.jpg and D/b.jpg.
        val imglist: List<String> = imgsplit.map{imgurldir + "/" + it}
        showpics(imglist)
        alpsaltx = playing.optJSONArray("alpsaltx")
        // The base answer size is 60 times Main.dpscale. Answers of up to 8 letters on API 26 and
        // later stay on one line and auto-size between 0.6 and 1.25 of that size, e.g. 120 px
        // gives 72 to 150 px; longer answers may wrap.
        var syltextfontsize = 60f * Main.dpscale
        if ((alpc <= 8) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            alptext?.setTextSize(TypedValue.COMPLEX_UNIT_PX, syltextfontsize)
            alptext?.maxLines = 1
            alptext?.setAutoSizeTextTypeUniformWithConfiguration((syltextfontsize * 0.6).roundToInt(), (syltextfontsize * 1.25).toInt(), dp2px(2), TypedValue.COMPLEX_UNIT_PX)
        } else {
            alptext?.setTextSize(TypedValue.COMPLEX_UNIT_PX, syltextfontsize)
            alptext?.maxLines = Int.MAX_VALUE
        }
        // Letters are cleared before the keys are rebuilt, so showkeys finds keybtlist empty and
        // enables every key.
        alp_reset()
        showkeys()
        // The saved outcome picks the mode in this priority: win, then revealed answer, then skip,
        // else normal play. The saved letters are restored after the mode is set.
        playing.optJSONArray("win_alpx").also {
            val alpx_open_ans = playing.optJSONArray("open_ans_alpx")
            if (it != null) {
                setmode(XMode.win)
                alp_set(it)
            } else if (alpx_open_ans != null) {
                setmode(XMode.open_ans)
                alp_set(alpx_open_ans)
            } else if (playing.optBoolean("skip", false)) {
                setmode(XMode.skip)
            } else {
                setmode(XMode.normal)
            }
        }
        scrollview?.fullScroll(ScrollView.FOCUS_UP)

        bgtab1?.startAnimation(bgtab1_ani)
        bgtab2?.startAnimation(bgtab2_ani)
        bgtab3?.startAnimation(bgtab3_ani)
        playbox?.startAnimation(playbox_ani)
        keysbox?.startAnimation(ani_fadein)
        btbox?.startAnimation(btbox_ani)
    }

    /**
     * Picture count for which the weights were last applied; showpics reapplies the weights
     * whenever the count differs from it.
     */
    private var showpics_lastc = 0

    /**
     * Reuses XPic tiles already in picsbox, creates only the missing ones and hides any tiles
     * beyond the list. Reused tiles are blanked first, so an old picture does not show while Glide
     * loads the new one.
     */
    private fun showpics(imglist: List<String>) {
        picsbox!!.also { pb ->
            var i = 0
            while (i < imglist.size) {
                val bt = if (i >= pb.childCount) {
                    XPic(main).also {
                        pb.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                            it.weight = 25f
                            if (i > 0) it.setMargins(dp2px(8), 0, 0, 0)
                        })
                        it.setOnClickListener(pic_onclick)
                    }
                } else {
                    (pb.getChildAt(i) as XPic).also {
                        it.img.setImageResource(android.R.color.transparent)
                        it.visibility = View.VISIBLE
                    }
                }
                bt.url = imglist[i]
                Glide.with(main).load(imglist[i]).into(bt.img)
                ++i
            }

            // ---- Hidden ----
            i = imglist.size
            while (i < pb.childCount) {
                pb.getChildAt(i).visibility = View.GONE
                ++i
            }

            // ---- flexbox = column จำนวนของ img ---
            if (imglist.size != showpics_lastc) {
                i = 0
                // Weight per tile is 100 divided by the count clamped to 1.5..5: 1 picture gives
                // about 66.7, 4 give 25 and 7 give 20.
                val p = 100f / min(5f, max(1.5f, imglist.size.toFloat()))
                while (i < imglist.size) {
                    pb.getChildAt(i).also {
                        it.layoutParams = (it.layoutParams as LinearLayout.LayoutParams).also {
                            it.weight = p
                        }
                    }
                    ++i
                }
            }
        }
    }

    /**
     * Shows the chosen letters with no separator, then one underscore per missing letter,
     * separated by spaces; e.g. alpc 4 with AB chosen gives AB _ _, and alpc 3 with nothing chosen
     * gives _ _ _.
     */
    private fun alp_show() {
        var alps = alplist.joinToString("")
        for (i in alplist.size until alpc) {
            alps += if (i == 0) "_" else " _"
        }
        Log.i(TAG, "alp_show: ${alps}")
        alptext?.text = alps
    }

    /**
     * Lays the key letters out in rows of six, reusing rows and buttons from earlier games and
     * adding more when needed, then hides the leftovers. Requires alpsaltx to be set, which
     * showgame does first.
     */
    private fun showkeys() {
        val alpsaltx = alpsaltx!!
        Log.i(TAG, "showkeys: alpsaltx = [" + alpsaltx.length() + "] ${alpsaltx}")
        var ll: LinearLayout? = null
        var i2 = 0
        for (i in 0 until alpsaltx.length()) {
            if (i2 == 0) {
                // Row i/6 is reused when it exists; i2 is the column within the current row and
                // wraps to 0 after six keys.
                ll = if (keysbox!!.childCount > i/6) {
                    keysbox!!.getChildAt(i/6) as LinearLayout
                } else {
                    LinearLayout(main).also {
                        it.orientation = LinearLayout.HORIZONTAL
                        it.weightSum = 6f // 6 keys per row
                        keysbox?.addView(it, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ))
                    }
                }
                ll?.visibility = View.VISIBLE
            }
            ll?.also { ll2 ->
                val kb = if (i2 < ll2.childCount) {
                    (ll2.getChildAt(i2) as XKeyButton).also {
                        it.visibility = View.VISIBLE
                        Log.i(TAG, "showkeys: reuse bt: ${i} ${alpsaltx.optString(i)}")
                    }
                } else {
                    XKeyButton(main).also {
                        val pad = dp2px(2.5f)
                        ll2.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                            it.weight = 1f
                            it.setMargins(pad,pad,pad,pad)
                        })
                        it.setOnClickListener(key_onclick)
                        Log.i(TAG, "showkeys: add bt: ${i} ${alpsaltx.optString(i)}")
                    }
                }
                kb.text = alpsaltx.optString(i)
                // A key already used for a chosen letter stays disabled.
                kb.isEnabled = !keybtlist.contains(kb)
            }
            if (++i2 >= 6) { i2 = 0 }
        }

        // e.g. 14 letters fill rows 0 and 1 and put 2 keys in row 2, so the other buttons of row 2
        // are hidden.
        if (i2 > 0) {
            // ---- last row hide remain bt ----
            ll?.also { ll2 ->
                for (i3 in i2 until ll2.childCount) {
                    ll2.getChildAt(i3).visibility = View.GONE
                }
            }
        }

        // ---- hide unused rows ----
        var i5 = alpsaltx.length() / 6
        // Rows in use are the letter count divided by 6, rounded up: 14 letters give 2 plus 1 for
        // the partial row, so rows from index 3 on are hidden.
        if (i2 > 0) {
            ++i5
        }
        while (i5 < keysbox!!.childCount) {
            keysbox!!.getChildAt(i5).visibility = View.GONE
            ++i5
        }
    }

    /**
     * Ignores taps once the answer is full, and keys with empty text. Otherwise it disables the
     * key, records the letter and the key, redraws, and checks the answer when the last letter
     * goes in.
     */
    private fun alp_add(bt: XKeyButton) {
        if (alplist.size >= alpc) return
        val alp = bt.text.toString()
        if (alp.length == 0) return

        bt.isEnabled = false
        alplist.add(alp)
        keybtlist.add(bt)

        alp_show()
        if (alplist.size >= alpc) {
            chkans()
        }
    }

    private fun alp_add(alp: String) {
        if (alp.length == 0) return
        alp_find_bt(alp)?.also {
            alp_add(it)
        }
    }

    /**
     * Replaces the chosen letters with alpx while keeping the matching prefix: with ABC chosen and
     * alpx ABDE, a is 2, C is removed and its key re-enabled, then D and E are added with their
     * keys disabled. With AB chosen and alpx ABC, a ends at 0 and everything is rebuilt.
     */
    private fun alp_set(alpx: JSONArray) { // ชนิดเดียวกันกับ playingdata["win_alpx"]
        Log.i(TAG, "alp_set: ${alpx}")

        // --- Compare and reserve alplist ---
        var a: Int = 0
        val n = Math.min(alplist.size, alpx.length())
        while (a < n) {
            if (alpx.optString(a) != alplist[a]) {
                Log.i(TAG, "alp_set: ${alpx.optString(a)} != ${alplist[a]}")
                break
            } else {
                ++a
            }
        }
        // no mismatch found: rebuild from the start
        if (a >= n) a = 0
        Log.i(TAG, "alp_set: a = ${a}")

        // --- rm alplist&keybtlist ---
        if (a < alplist.size) {
            Log.i(TAG, "alp_set: clear alplist.subList(${a},${alplist.size})")
            alplist.subList(a, alplist.size).clear()
            Log.i(TAG, "alp_set: alplis -> ${alplist}")
        }
        if (a < keybtlist.size) {
            for (j in a until keybtlist.size) {
                keybtlist[j].isEnabled = true
            }
            keybtlist.subList(a, keybtlist.size).clear()
        }

        // --- add alp/keybtlist ---
        for (j in a until alpx.length()) {
            val alp = alpx.optString(j)
            alplist.add(alp)
            // alp_find_bt returns the first key in row order with that text, disabled or not; a
            // letter without a matching key is still added to alplist but not to keybtlist.
            alp_find_bt(alp)?.also {
                it.isEnabled = false
                keybtlist.add(it)
            }
        }

        alp_show()
    }

    /**
     * Undo removes the last letter and re-enables the last used key; each list is trimmed only
     * when it is non-empty, since alp_set can leave them at different lengths.
     */
    private fun alp_rm() {
        if (alplist.size > 0) {
            alplist.removeAt(alplist.size - 1)
            main.clicksound_start()
            alp_show()
        }
        if (keybtlist.size > 0) {
            keybtlist[keybtlist.size - 1].isEnabled = true
            keybtlist.removeAt(keybtlist.size - 1)
        }
    }

    /**
     * Searches every row of keysbox, hidden rows included, comparing each button's text with the
     * letter; returns null when no button matches.
     */
    private fun alp_find_bt(alp: String): XKeyButton? {
        for (vv in keysbox!!.children) {
            (vv as? LinearLayout)?.also { ll ->
                for (vv2 in ll.children) {
                    (vv2 as? XKeyButton)?.also { bt->
                        if (bt.text == alp) {
                            return bt
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Clears both lists, redraws the placeholders and re-enables every key in keysbox, including
     * keys in hidden rows.
     */
    private fun alp_reset() {
        alplist.clear()
        keybtlist.clear()
        alp_show()
        for (vv in keysbox!!.children) {
            (vv as? LinearLayout)?.also { ll ->
                for (vv2 in ll.children) {
                    (vv2 as? XKeyButton)?.also { bt->
                        bt.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * Runs only with a full answer. Without a game, or with no positive id, it loads a new game
     * instead of checking. It posts id, auid, os, the joined answer, the name and the same sx
     * digest as load, and passes a parsed JSON reply to chkans_act.
     */
    private fun chkans() {
        if (alplist.size < alpc) return
        if (playingdata == null) {
            load()
            return
        }
        val alps = alplist.joinToString("")
        val id = playingdata?.optInt("id",0) ?: 0
        if (id <= 0) {
            load()
            return
        }
        Log.i(TAG, "chkans: ${id} >> ${alps}")
        val postdata = "id=${id}&auid=${main.auid}&os=android" +
                "&ans=" + PJTool.urlencode(alps) +
                "&name=" + PJTool.urlencode(main.name) +
                "&sx=" + PJTool.sha256("SALT_PREFIX${main.auid}SALT_SUFFIX")
        PJAsyncHttpRequest(
            main,
            AppVal.host + "/app-chkans.json.php",
            PJAsyncHttpRequest.Method.POST,
            {
                PJTool.json_decode_to_object(it).also {
                    if (it == null) {
                        popx.msg_show("ERROR: CANNOT PARSE DATA")
                    } else {
                        chkans_act(it)
                    }
                }
            },
            {
                errmsg ->
                    Log.i(TAG, "chkans: ERROR: " + errmsg)
                    popx.msg_show("ERROR: ${errmsg}")
            }
        ).send(postdata)
    }

    /**
     * win 1 records the id as played, saves the letters as win_alpx so a resume shows the solved
     * state, plays the win sound when audio is on, switches to win mode and grants
     * AppVal.pass_gem. near 1 and every other reply only play a sound and show a message, leaving
     * the letters in place to be edited.
     */
    private fun chkans_act(data: JSONObject) {
        Log.i(TAG, "chkans_act: ${data}")
        if (data.optInt("win") == 1) {
            endgame()
            playingdata_edit(mapOf("win_alpx" to JSONArray(alplist.toArray())))
            if (main.audio_enable) {
                winsound?.start()
            }
            setmode(XMode.win)
            gem_add(AppVal.pass_gem)
        } else if (data.optInt("near") == 1) {
            if (main.audio_enable) {
                nearsound?.start()
            }
            popx.msg_show("เกือบถูกแล้วจ้า ลองเช็คการสะกดคำดูอีกทีนะ")
        } else {
            if (main.audio_enable) {
                failsound?.start()
            }
            popx.msg_show("ยังไม่ถูกจ้า ลองดูใหม่นะ")
        }
    }

    /**
     * The default id comes from the current game. e.g. with min 5 and max 9, id 3 sets min to 3
     * and leaves max, id 12 sets max to 12, and id 7 changes nothing; the first recorded id sets
     * both.
     */
    private fun endgame(id: Int = playingdata?.optInt("id") ?: 0) {
        if (id >= 0) {
            // Only ids outside the stored min..max range change the prefs; an id already inside
            // the range writes nothing. A zero max alone forces the write path.
            if ((playedmaxid == 0) || ((id < playedminid) || (id > playedmaxid))) {
                 val editor = main.getSharedPreferences(main.sharedpreferences_name, Context.MODE_PRIVATE).edit()
                if ((playedminid == 0) || (playedminid > id)) {
                    editor.putInt("playvc_playedminid", id)
                    playedminid = id
                }
                if ((playedmaxid == 0) || (playedmaxid < id)) {
                    editor.putInt("playvc_playedmaxid", id)
                    playedmaxid = id
                }
                editor.apply()
            }
        }
    }

    /**
     * Plays the click sound and returns to the main screen through main.fragment_ch.
     */
    private fun back_to_main() {
        main.clicksound_start()
        main.fragment_ch()
    }

    /**
     * Hides the keyboard first, since the name field may have focus after a win, then loads the
     * next game; load reads that name field.
     */
    private fun playnext() {
        main.clicksound_start()
        keyboard_hide()
        load()
    }


}
