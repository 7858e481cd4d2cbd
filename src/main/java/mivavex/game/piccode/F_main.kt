/*
 * Builds the game's main menu screen: a looping background video, an animated title and play
 * button, and buttons that hand work to the hosting Main activity. Three popups (info, suggested
 * apps, settings) are built on first use with PJPop, kept in fields, and rebuilt only when the
 * fragment's view has been recreated. The suggested-apps popup fetches a JSON list by GET, at most
 * once per 10 minutes, and fills reusable rows. The settings popup posts a changed player name and
 * stores the name the server returns through main.name_set. toplist_show fills the personal stats
 * and the daily and weekly leaderboards from Main's data. It relies on main being set in onCreate
 * and the view fields being set in onCreateView before onStart or any popup runs.
 */
package mivavex.game.piccode

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.util.Locale

import org.json.JSONObject

class F_main : Fragment() {

    companion object {
        const val TAG = "F_main"
    }

    /**
     * One leaderboard row: no is the rank shown in the badge, and a score of 0 or less shows an
     * empty score label.
     */
    data class TopItem(val no: Int, val name: String, val score: Int)


    /**
     * Set in onCreate by casting the activity, so this fragment must be hosted by Main or that
     * cast throws.
     */
    private lateinit var main: Main
    /**
     * Created in onCreateView around the root layout; every popup is shown through it and closed
     * with popx.clear().
     */
    private lateinit var popx: PJPop

    private var contentview: ConstraintLayout? = null
    private lateinit var bgvideo: VideoView
    private var btbar: RelativeLayout? = null
    private lateinit var audiobt: ImageButton
    private var titleimg: ImageView? = null
    /**
     * Rocks the title image between -3 and +3 degrees around its centre, 800 ms each way,
     * reversing forever; started in onStart.
     */
    private val titleimg_ani: RotateAnimation = RotateAnimation(
        -3.0f, 3.0f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = 800L
        interpolator = AccelerateDecelerateInterpolator()
        repeatCount = Animation.INFINITE
        repeatMode = Animation.REVERSE
    }
    private var playbt: ImageButton? = null
    /**
     * Pulses the play button about its centre: CycleInterpolator(0.5f) runs half a sine wave, so
     * each 400 ms cycle grows to 1.3x and returns to 1.0x, after the 1200 ms start offset.
     */
    private val playbt_ani: ScaleAnimation = ScaleAnimation(
        1.0f, 1.3f, 1.0f, 1.3f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = 400L
        startOffset = 1200L
        interpolator = CycleInterpolator(0.5f)
        repeatCount = Animation.INFINITE
    }

    private var mystatbox: LinearLayout? = null
    private var mystat_head: TextView? = null
    private var mystat_text: TextView? = null
    private var topdbox: LinearLayout? = null
    private var topwbox: LinearLayout? = null

    private var setting_titlelabel_tap_count: Int = 0

    private var infobox: PJPop.PopBox? = null

    private var suggappbox: PJPop.PopBox? = null
    private var suggappbox_content: LinearLayout? = null
    private var suggapp_label: TextView? = null
    /**
     * Epoch seconds when the suggested-apps list was last requested; 0 means the next show always
     * fetches.
     */
    private var suggapp_load_last: Long = 0

    private var settingbox: PJPop.PopBox? = null
    private var setting_name: AppStyle.EditText1? = null

    /**
     * Shared click handler for suggested-app rows; opens the row's link with ACTION_VIEW and does
     * nothing for an empty link.
     */
    private val suggapp_onclick: View.OnClickListener = View.OnClickListener { view  ->
        if (view is SuggAppBox) {
            Log.w(TAG, "suggapp_onclick: link = ${view.link}")
            if (view.link.isNotEmpty()) {
                main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(view.link)))
            }
        } else {
            Log.w(TAG, "suggapp_onclick: view is not SuggAppBox")
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        main = activity as Main
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val fragview = inflater.inflate(R.layout.f_main, container, false)
        // The inflated root must be a ConstraintLayout, since PJPop and the popups attach to it.
        val contentview = fragview as ConstraintLayout
        popx = PJPop(main, contentview)

        this.contentview = contentview.findViewById(R.id.contentview)
        this.btbar = contentview.findViewById(R.id.btbar)

        this.bgvideo = contentview.findViewById(R.id.bgvideo)
        // Looping is set once the player is prepared, so the background video restarts by itself
        // at the end.
        this.bgvideo.setOnPreparedListener { mp ->
            mp.isLooping = true
        }
        // Plays the bundled raw resource through an android.resource URI built from the package
        // name and resource id.
        this.bgvideo.setVideoURI(Uri.parse("android.resource://${main.packageName}/${R.raw.video1}"))

        this.audiobt = contentview.findViewById(R.id.audiobt)
        // Flips the current audio state, shows the icon for the new state, then tells Main to
        // apply it.
        this.audiobt.setOnClickListener {
            val modeset: Boolean = !main.audio_enable
            audiobt.setImageResource(if (modeset) R.drawable.audio else R.drawable.audio_mute)
            main.audio_enable_set(modeset)
        }
        val infobt: ImageButton = contentview.findViewById(R.id.infobt)
        infobt.setOnClickListener {
            info_show()
        }
        val suggappbt: ImageButton = contentview.findViewById(R.id.suggappbt)
        suggappbt.setOnClickListener {
            main.clicksound_start()
            suggapp_show()
        }
        val settingbt: ImageButton = contentview.findViewById(R.id.settingbt)
        settingbt.setOnClickListener {
            setting_show()
        }


        this.titleimg = contentview.findViewById(R.id.titleimg)
        this.playbt = contentview.findViewById(R.id.playbt)
        this.playbt?.setOnClickListener {
            main.play()
        }
        val makebt: ImageButton = contentview.findViewById(R.id.makebt)
        makebt.setOnClickListener {
            main.makegame()
        }
        val sharebt: ImageButton = contentview.findViewById(R.id.sharebt)
        sharebt.setOnClickListener {
            main.sharelink()
        }

        // Nullable because the layout may not contain the ad view; the request is only loaded when
        // it is found.
        val admr1: AdView? = contentview.findViewById(R.id.admr1)
        val adr = AdRequest.Builder().build()
        admr1?.loadAd(adr)


        this.mystatbox = contentview.findViewById(R.id.mystatbox)
        this.mystat_head = contentview.findViewById(R.id.mystat_head)
        this.mystat_text = contentview.findViewById(R.id.mystat_text)
        this.topdbox = contentview.findViewById(R.id.topdbox)
        this.topwbox = contentview.findViewById(R.id.topwbox)

        // The !! here requires f_main to contain mystat_head and mystat_text, otherwise view
        // creation fails.
        AppStyle.setTextView1(
            mystat_head!!,
            align = View.TEXT_ALIGNMENT_CENTER,
            fontsize_resource = R.dimen.app_text_large3,
            color = ContextCompat.getColor(main, R.color.texthl)
        )
        AppStyle.setTextView1(
            mystat_text!!,
            align = View.TEXT_ALIGNMENT_CENTER,
            fontsize_resource = R.dimen.app_text_large2,
            color = ContextCompat.getColor(main, R.color.texthl)
        )
        return contentview
    }

    /**
     * Runs each time the screen becomes visible, so it reapplies insets, resumes the video,
     * re-syncs the audio icon with Main's state (which can change elsewhere) and restarts both
     * animations.
     */
    override fun onStart() {
        Log.i(TAG, "onStart")
        super.onStart()

        fixinsets()
        bgvideo.start()
        audiobt.setImageResource(if (main.audio_enable) R.drawable.audio else R.drawable.audio_mute)
        titleimg?.startAnimation(titleimg_ani)
        playbt?.startAnimation(playbt_ani)
    }

    override fun onStop() {
        Log.i(TAG, "onStop")
        super.onStop()

        // Pauses instead of stopping so onStart can resume the same video with start().
        bgvideo.pause()
    }



    /**
     * Pads the content by the system insets held in main.inset and pushes the button bar down by
     * the top inset alone, so it clears the status bar.
     */
    fun fixinsets() {
        val inset = main.inset
        Log.i(TAG, "fixinsets: ${inset.left} ${inset.top} ${inset.right} ${inset.bottom}")
        contentview?.setPadding(inset.left, inset.top, inset.right, inset.bottom)
        btbar?.let { layout ->
            val lp = layout.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = inset.top
            layout.layoutParams = lp
        }
    }



    /**
     * The popup is rebuilt when it was never built (null parent differs from view) or when it
     * belongs to an earlier fragment view; otherwise the cached box is shown again.
     */
    private fun info_show() {
        if (infobox?.parent != view) {
            val popcontent = LinearLayout(main)
            val box = PJPop.PopBox(main)
                .add(popcontent)
            val parentview = view as ConstraintLayout
            infobox = box.attachto(parentview)
            popcontent.orientation = LinearLayout.VERTICAL
            popcontent.gravity = Gravity.CENTER_HORIZONTAL

            // Three full-width buttons stacked 10, 15 and 15 dp apart: rate the app through Main,
            // open a mailto link to AppVal.contact_email, and open AppVal.term_url.
            val ratebt = PJPop.PopButton(main, "ให้คะแนนแอพนี้", 1)
            val llp1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            llp1.setMargins(0, Main.dp2px(10), 0, 0)
            ratebt.layoutParams = llp1
            ratebt.setOnClickListener {
                main.rate_this_app()
            }
            popcontent.addView(ratebt)

            val recmdbt = PJPop.PopButton(main, "แนะนำ / ติดต่อผู้พัฒนาแอพ", 1)
            val llp2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            llp2.setMargins(0, Main.dp2px(15), 0, 0)
            recmdbt.layoutParams = llp2
            recmdbt.setOnClickListener {
                main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:${AppVal.contact_email}")))
            }
            popcontent.addView(recmdbt)

            val termbt = PJPop.PopButton(main, "ข้อตกลงการใช้งาน", 1)
            val llp3 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            llp3.setMargins(0, Main.dp2px(15), 0, 0)
            termbt.layoutParams = llp3
            termbt.setOnClickListener {
                main.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppVal.term_url)))
            }
            popcontent.addView(termbt)

            // Close button is fixed at 50 dp high and closes whichever popup PJPop is showing.
            val closebt = PJPop.CloseButton(main)
            closebt.setOnClickListener {
                popx.clear()
            }
            val llp4 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Main.dp2px(50))
            llp4.setMargins(0, Main.dp2px(10), 0, 0)
            closebt.layoutParams = llp4
            popcontent.addView(closebt)
        }

        popx.show(infobox!!)
    }



    /**
     * Builds the popup on first use or after a view change, shows it, then fetches the list unless
     * the last fetch was under 600 seconds ago.
     */
    private fun suggapp_show() {
        if (suggappbox?.parent != view) {
            // A freshly built popup has no rows yet, so the time limit is reset to force a fetch.
            suggapp_load_last = 0

            suggappbox_content = LinearLayout(main)
            suggappbox_content?.let { content ->
                content.orientation = LinearLayout.VERTICAL
                content.gravity = Gravity.CENTER_HORIZONTAL

                val parentview = view as ConstraintLayout
                suggappbox = PJPop.PopBox(main)
                    .add(content)
                    .attachto(parentview)

                val closebt = PJPop.CloseButton(main)
                    .attachto(suggappbox!!)
                closebt.setOnClickListener {
                    main.clicksound_start()
                    popx.clear()
                }

                // Placeholder text shown until the response replaces it with the server's label.
                suggapp_label = AppStyle.TextView1(
                    main,
                    "กรุณารอสักครู่..",
                    align = View.TEXT_ALIGNMENT_TEXT_START,
                    textsize_res = R.dimen.app_text_large2
                )
                suggapp_label?.let { labelview ->
                    labelview.setPadding(0, 0, Main.dp2px(20), 0)
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    lp.setMargins(0, 0, 0, Main.dp2px(8))
                    content.addView(labelview, lp)
                }
            }
        }

            // The popup is shown before the time check, so a skipped fetch still opens it with the
            // rows from the last load.
            popx.show(suggappbox!!)

            // Reload the list at most once every 10 minutes
            val now = System.currentTimeMillis() / 1000
            // Example: last load at 1000 s; at 1500 s, 1000 > 900 so the fetch is skipped; at 1601
            // s, 1000 > 1001 is false and a new fetch starts.
            if (suggapp_load_last > (now - 600)) {
                Log.i(TAG, "suggapp_show: skip, fz limit!")
                return
            }
            // Recorded when the request starts, not when it succeeds, so a failed request also
            // blocks retries for 10 minutes.
            suggapp_load_last = now

        // The device's language code is sent so the server can pick the list's language.
        val url = AppVal.htmlhost + "/app/sugg.json.php?from=piccode&lang=" + Locale.getDefault().language
        Log.i(TAG, "suggapp_show: $url")
        PJAsyncHttpRequest(
            main,
            url,
            PJAsyncHttpRequest.Method.GET,
            fun(text: String) {
                // Text that does not decode to a JSON object is logged and dropped.
                val data = PJTool.json_decode_to_object(text)
                if (data == null) {
                    Log.e(TAG, "suggapp_show: ERROR: $text")
                    return
                }
                suggapp_load_act(data)
            },
            fun(errtext: String) {
                Log.e(TAG, "suggapp_show: ERROR: $errtext")
            }
        ).send()
    }

    private fun suggapp_load_act(data: JSONObject) {
        // The response can arrive after the popup was rebuilt or never built, or after this
        // fragment has left its activity. With no box, or no activity, the data is dropped.
        val suggbox = suggappbox
        if (suggbox == null || !isAdded) {
            return
        }

        Log.i(TAG, "suggapp_load_act: $data")

        // Existing SuggAppBox rows are reused in order and new ones are only appended. A later,
        // shorter list hides the extra old rows.
        val boxlist = ArrayList<View>()
        for (i in 0 until suggappbox_content!!.childCount) {
            val child = suggappbox_content!!.getChildAt(i)
            if (child is SuggAppBox) {
                boxlist.add(child)
            }
        }
        Log.i(TAG, "suggapp_load_act: boxlist count = ${boxlist.size}")

        // The label falls back to a built-in title when the response has no label key.
        suggapp_label?.text = data.optString("label", "เกมและแอพน่าสนใจ")
        val list = data.optJSONArray("list")
        val urldir = data.optString("imgurldir", "")
        // Without a list or an image directory, the label changes but existing rows are left as
        // they are.
        if (list != null && urldir.isNotEmpty()) {
            val listcount = list.length()
            var i1 = 0
            for (i in 0 until listcount) {
                val item = list.optJSONObject(i)
                if (item != null) {
                    val imgname = item.optString("img", "")
                    val title = item.optString("name", "")

                    Log.i(TAG, "suggapp_load_act: $i: $title / $imgname")

                    // Items missing an image or a name are skipped and use no row. Example: three
                    // items with the second lacking img and four old rows gives rows 0 and 1
                    // filled and rows 2 and 3 hidden.
                    if (imgname.isNotEmpty() && title.isNotEmpty()) {
                        var box: SuggAppBox
                        if (i1 < boxlist.size) {
                            box = boxlist[i1] as SuggAppBox
                        } else {
                            box = SuggAppBox(main)
                            boxlist.add(box)
                            suggappbox_content!!.addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                            // This replaces the click listener set in the SuggAppBox constructor,
                            // so taps go through suggapp_onclick.
                            box.setOnClickListener(suggapp_onclick)
                        }

                        box.visibility = View.VISIBLE
                        box.title.text = title
                        box.link = item.optString("link", "")
                        // Glide is bound to this fragment's lifecycle and loads urldir/imgname
                        // into the row's image.
                        Glide
                            .with(this)
                            .load("${urldir}/$imgname")
                            .into(box.img)

                        i1 += 1
                    }
                }
            }
            for (j in i1 until boxlist.size) boxlist[j].visibility = View.GONE
        }
    }



    /**
     * The popup is built once per fragment view; the name field is refreshed from main.name on
     * every show, so an edit left by cancelling does not persist.
     */
    private fun setting_show() {
        if (settingbox?.parent != view) {
            val popcontent = LinearLayout(main)
            popcontent.orientation = LinearLayout.VERTICAL

            val parentview = view as ConstraintLayout
            this.settingbox = PJPop.PopBox(main)
                .add(popcontent)
                .attachto(parentview)

            val closebt = PJPop.CloseButton(main)
                .attachto(settingbox!!)
            closebt.setOnClickListener {
                popx.clear()
            }

            val titlelabel = AppStyle.TextView1(main, "ตั้งค่า", Typeface.BOLD, textsize_res = R.dimen.app_text_large3)

            val namedesc = AppStyle.TextView1(
                main,
                SpannableStringBuilder("ชื่อของคุณ")
                    .append(" (ใช้ในการจัดอันดับ)", RelativeSizeSpan(0.7f), Spanned.SPAN_POINT_MARK),
                Typeface.BOLD,
                textsize_res = R.dimen.app_text_large3
            )

            val editlayout = LinearLayout(main)
            editlayout.orientation = LinearLayout.HORIZONTAL

            val deletebuttonlayout = LinearLayout(main)
            deletebuttonlayout.orientation = LinearLayout.HORIZONTAL

            setting_name = AppStyle.EditText1(main, "", fontsize_resource = R.dimen.app_text_large3)

            run {
                popcontent.addView(titlelabel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

                val llp1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                llp1.setMargins(0, Main.dp2px(20), 0, 0)
                popcontent.addView(namedesc, llp1)
                val llp2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                llp2.setMargins(0, Main.dp2px(10), 0, 0)
                popcontent.addView(setting_name!!, llp2)

                popcontent.addView(editlayout)
                popcontent.addView(deletebuttonlayout)
            }

            run {
                // With weightSum 100 and each button weighted 50, cancel and save split the row in
                // half; save also has a 15 dp left gap.
                editlayout.weightSum = 100f
                editlayout.setPadding(0, Main.dp2px(20), 0, 0)
                val closeeditbt = PJPop.PopButton(main, "ยกเลิก")
                closeeditbt.setOnClickListener {
                    main.hide_keyboard()
                    popx.clear()
                }
                val llp3 = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
                llp3.weight = 50f
                editlayout.addView(closeeditbt, llp3)

                val saveeditbt = PJPop.PopButton(main, "ตกลง")
                saveeditbt.setOnClickListener {
                    main.hide_keyboard()
                    popx.clear()
                    // The popup is cleared first; setting_save then reads the name through the
                    // setting_name field.
                    setting_save()
                }
                val llp4 = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
                llp4.weight = 50f
                llp4.setMargins(Main.dp2px(15), 0, 0, 0)
                editlayout.addView(saveeditbt, llp4)
            }

            run {
                deletebuttonlayout.setPadding(0, Main.dp2px(25), 0, 0)
                val clearallbt = PJPop.PopButton(main, "ลบข้อมูลของคุณ")
                clearallbt.setOnClickListener {
                    popx.clear()
                    // Deleting is not done here: the popup is closed and Main asks for
                    // confirmation.
                    main.cleardata_confirm()
                }
                deletebuttonlayout.addView(clearallbt, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }

        this.setting_name?.setText(main.name)
        setting_titlelabel_tap_count = 0
        popx.show(settingbox!!)
    }

    /**
     * Posts only a changed name and only when the account id is known; an unchanged name or empty
     * auid sends nothing.
     */
    private fun setting_save() {
        val name = setting_name?.text.toString()

        var postdata = ""
        if (name != main.name) {
            // The separator is skipped for the first field. Example: typed "Ann" with an empty
            // stored name gives "name=Ann", then auid, os and sx are appended with "&".
            postdata += (if (postdata.isEmpty()) "" else "&") + "name=" + PJTool.urlencode(name)
        }
        if (postdata.isEmpty()) {
            return
        }
        if (main.auid.isEmpty()) {
            return
        }

        postdata += "&auid=" + PJTool.urlencode(main.auid)
        postdata += "&os=android"
        // sx is a SHA-256 hash of the account id wrapped in fixed prefix and suffix text, sent
        // next to the plain auid.
        postdata += "&sx=" + PJTool.sha256("POST_SALT_PREFIX_PLACEHOLDER${main.auid}POST_SALT_SUFFIX_PLACEHOLDER")

        val url = AppVal.host + "/app-u-setting.json.php"

        PJAsyncHttpRequest(
            main,
            url,
            PJAsyncHttpRequest.Method.POST,
            fun(text: String) {
                val data = PJTool.json_decode_to_object(text)
                if (data == null) {
                    Log.e(TAG, "setting_save: response error: ${text}")
                    return
                }
                setting_save_act(data)
            },
            fun(errmsg: String) {
                Log.e(TAG, "setting_save: response error: ${errmsg}")
            }
        ).send(postdata)
    }

    /**
     * Only a response carrying "name" changes anything, and the stored value is the server's, not
     * the typed text.
     */
    private fun setting_save_act(data: JSONObject) {
        Log.i(TAG, "setting_save_act: $data")

        if (data.has("name")) {
            val name = data.optString("name")
            main.name_set(name)
        }
    }



    /**
     * Called from outside with Main's current stats. The stats box is hidden when both counts are
     * 0, and the weekly count is added only when it is positive and differs from the daily one.
     */
    fun toplist_show() {
        if (main.mystat_d > 0 || main.mystat_w > 0) {
            mystat_head?.text = if (main.name.isNotEmpty()) "เยี่ยมเลย ${main.name} " else "เยี่ยมเลย"
            var mystatstr: String = ""
            if (main.mystat_d > 0) {
                mystatstr += "วันนี้คุณเล่นผ่านแล้ว ${main.mystat_d} ด่าน"
            }
            // Example: d=3, w=3 shows only the daily sentence; d=0, w=5 shows the weekly sentence
            // alone; d=2, w=5 joins both.
            if (main.mystat_w > 0 && main.mystat_w != main.mystat_d) {
                mystatstr += (if (mystatstr.isEmpty()) "สัปดาห์นี้คุณเล่นผ่านแล้ว" else " และสัปดาห์นี้เล่นผ่านแล้ว") + " ${main.mystat_w} ด่าน"
            }
            mystat_text?.text = mystatstr
            mystatbox?.visibility = View.VISIBLE
        } else {
            mystatbox?.visibility = View.GONE
        }

        // The !! requires both leaderboard boxes from the layout to exist before this is called.
        toplist_set("อันดับสูงสุดวันนี้", topdbox!!, main.topdlist)
        toplist_set("อันดับสูงสุดสัปดาห์นี้", topwbox!!, main.topwlist)
    }

    /**
     * Child 0 of box is the title and child i+1 shows list item i. Rows are reused by position,
     * extras are created, and leftovers are hidden.
     */
    private fun toplist_set(title: String, box: LinearLayout, list: ArrayList<TopItem>) {
        // The first child is the title label, item rows follow it
        if (box.childCount == 0) {
            box.setPadding(Main.dp2px(15), Main.dp2px(25), Main.dp2px(15), 0)
            val titleview = AppStyle.TextView1(main, title, Typeface.BOLD, View.TEXT_ALIGNMENT_VIEW_START, textsize_res = R.dimen.app_text_large3)
            box.addView(titleview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        for (i in 0 until list.size) {
            val data = list[i]

            val itembox: TopScoreItemBox
            // Example: five children (title plus 4 rows) and a list of 2 reuses children 1 and 2,
            // and the loop below hides children 3 and 4.
            if (i < (box.childCount - 1)) {
                itembox = box.getChildAt(i + 1) as TopScoreItemBox
                itembox.visibility = View.VISIBLE
            } else {
                itembox = TopScoreItemBox(main, data.no)
                box.addView(itembox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }

            itembox.namelabel.text = if (data.name.isEmpty()) "(ไม่ระบุชื่อ)" else data.name
            itembox.scorelabel.text = if (data.score > 0) "${data.score} ด่าน" else ""
        }

        if ((list.size + 1) < box.childCount) {
            for (i in (list.size + 1) until box.childCount) {
                box.getChildAt(i).visibility = View.GONE
            }
        }
    }



    /**
     * Leaderboard row: a 40 dp rank badge on the left, a 70 dp score on the right, and the name
     * filling the space between them.
     */
    class TopScoreItemBox : RelativeLayout {
        val ranklabel: TextView
        val namelabel: AppStyle.TextView1
        val scorelabel: AppStyle.TextView1

        constructor(context: Context) : super(context) {
            this.setPadding(Main.dp2px(10), Main.dp2px(8), 0, Main.dp2px(8))

            this.ranklabel = TextView(context)
            // Generated ids are needed because the name label's RIGHT_OF and LEFT_OF rules refer
            // to these views by id.
            this.ranklabel.id = View.generateViewId()
            this.ranklabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            this.ranklabel.typeface = Main.typeface_font
            this.ranklabel.setTextColor(Color.BLACK)
            this.ranklabel.gravity = Gravity.CENTER
            this.ranklabel.maxLines = 1

            val llp1 = LayoutParams(Main.dp2px(40), Main.dp2px(40))
            llp1.addRule(ALIGN_PARENT_LEFT)
            llp1.addRule(CENTER_VERTICAL)
            this.addView(this.ranklabel, llp1)

            this.scorelabel = AppStyle.TextView1(context, textstyle = Typeface.BOLD, align = View.TEXT_ALIGNMENT_VIEW_END, textsize_res = R.dimen.app_text_large2)
            this.scorelabel.id = View.generateViewId()
            val llp3 = LayoutParams(Main.dp2px(70), Main.dp2px(40))
            llp3.addRule(ALIGN_PARENT_RIGHT)
            llp3.addRule(CENTER_VERTICAL)
            this.addView(scorelabel, llp3)

            val namelp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Main.dp2px(40))
            namelp.addRule(RelativeLayout.RIGHT_OF, this.ranklabel.id)
            namelp.addRule(RelativeLayout.LEFT_OF, this.scorelabel.id)
            namelp.addRule(RelativeLayout.CENTER_VERTICAL)
            namelp.setMargins(Main.dp2px(10), 0, 0, 0)
            this.namelabel = AppStyle.TextView1(context, textstyle = Typeface.BOLD, align = View.TEXT_ALIGNMENT_VIEW_START, textsize_res = R.dimen.app_text_large2)
            this.namelabel.id = View.generateViewId()
            this.addView(this.namelabel, namelp)
        }

        /**
         * Ranks 1 to 3 get the rankbadge background and higher ranks get rankbadge2.
         */
        constructor(context: Context, rank: Int) : this(context) {
            this.ranklabel.setBackgroundResource(
                if (rank <= 3) R.drawable.rankbadge else R.drawable.rankbadge2
            )
            this.ranklabel.text = "$rank"
        }
    }



    /**
     * Suggested-app card: a banner image across the full width with a 50 dp title beneath it,
     * opening link on tap.
     */
    class SuggAppBox : ConstraintLayout {
        val img: ImageView
        val title: AppStyle.TextView1
        var link: String = ""

        constructor(context: Context) : super(context) {
            val pad = Main.dp2px(10)
            this.setPadding(pad, pad, pad, pad)

            this.img = ImageView(context)
            this.img.id = View.generateViewId()
            // MATCH_CONSTRAINT sizes are zero here; the real sizes come from the ConstraintSet
            // applied below.
            this.addView(img, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)

            this.title = AppStyle.TextView1(context, textstyle = Typeface.BOLD, align = View.TEXT_ALIGNMENT_CENTER, textsize_res = R.dimen.app_text_large2)
            this.title.id = View.generateViewId()
            this.addView(title, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)

            val layoutset = ConstraintSet()
            layoutset.connect(img.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            layoutset.connect(img.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            layoutset.connect(img.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            // The height follows the width at 1024:500; for example, a 1024 px wide image is 500
            // px tall.
            layoutset.setDimensionRatio(img.id, "1024:500")

            layoutset.connect(title.id, ConstraintSet.TOP, img.id, ConstraintSet.BOTTOM)
            layoutset.connect(title.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            layoutset.connect(title.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            layoutset.connect(title.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            layoutset.constrainHeight(title.id, Main.dp2px(50))

            layoutset.applyTo(this)

            // This listener opens link, but Fragment code that adds the box replaces it with
            // suggapp_onclick.
            this.setOnClickListener {
                if (link.isNotEmpty()) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }
            }
        }
    }
}
