/*
 * Builds and manages modal popups laid over a ConstraintLayout of the Main screen. show places a
 * shared dimmed backdrop under a box, makes the box visible and records both in boxlist. clear
 * hides the keyboard and every view recorded there. msg_show builds one reusable message PopBox
 * with a TextView and a CloseButton on first use, then passes it through show. PopBox wraps
 * content in a padded ScrollView and pins itself to the parent's edges, capped at width_guide_px;
 * PopButton and CloseButton are styled buttons for popup content.
 */
package mivavex.game.piccode

import android.content.Context
import android.text.SpannableString
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.LEFT
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import mivavex.game.piccode.Main.Companion.dp2px
import mivavex.game.piccode.Main.Companion.typeface_font
import mivavex.game.piccode.Main.Companion.width_guide_px
import kotlin.math.roundToInt

/**
 * main supplies the context, keyboard hiding and resources; parentview is the layout that receives
 * the backdrop and every popup box.
 */
class PJPop(val main: Main, val parentview: ConstraintLayout) {

    /**
     * Created on the first show and reused afterwards, so its place in the z-order is fixed by the
     * box passed that first time.
     */
    var bg: View? = null
    var msgbox: PopBox? = null
    var msgtext: TextView? = null

    fun show(box: View) {
        if(bg == null) {
            // Dimmed backdrop placed just below the box; tapping it closes all popups
            bg = View(main).apply {
                id = View.generateViewId()
                // Inserting at the box's index places the backdrop just under the box, so the box
                // stays on top; if the box is not a child yet (index -1), the backdrop is appended
                // above all children.
                val mid = parentview.indexOfChild(box)
                if(mid >= 0) {
                    parentview.addView(this, mid, ConstraintLayout.LayoutParams(0,0))
                } else {
                    parentview.addView(this, ConstraintLayout.LayoutParams(0,0))
                }
                // Zero size with all four sides pinned to the parent makes the backdrop stretch
                // over the whole parent.
                ConstraintSet().apply {
                    connect(id, LEFT, PARENT_ID, LEFT)
                    connect(id, RIGHT, PARENT_ID, RIGHT)
                    connect(id, TOP, PARENT_ID, TOP)
                    connect(id, BOTTOM, PARENT_ID, BOTTOM)
                    applyTo(parentview)
                }
                setBackgroundResource(R.color.bg)
                alpha = 0.6f
                setOnClickListener {
                    clear()
                }
            }
        } else {
            // Later calls only make the existing backdrop visible again.
            bg!!.visibility = View.VISIBLE
        }
        // The contains checks keep each view in the list once, even when show runs repeatedly
        // before a clear.
        if(!boxlist.contains(bg!!)) boxlist.add(bg!!)
        if(!boxlist.contains(box)) boxlist.add(box)
        box.visibility = View.VISIBLE
    }

    /**
     * Views shown since the last clear; because clear empties it, a view must go through show
     * again to be hidden by the next clear.
     */
    val boxlist = ArrayList<View>()

    fun clear() {
        main.hide_keyboard()
        // Views are only hidden, not removed, so they stay attached to parentview and can be shown
        // again.
        boxlist.forEach { it.visibility = View.GONE }
        boxlist.clear()
    }

    /**
     * msg takes precedence over msgsp, and with both null the text is empty; align is a View text
     * alignment constant, centered by default.
     */
    fun msg_show(msg: String? = null, msgsp: SpannableString? = null, align: Int = View.TEXT_ALIGNMENT_CENTER) {
        // The box, text view and close button are built once; later calls only change the
        // alignment and text.
        if(msgbox == null) {
            val contentview = LinearLayout(main)
            msgbox = PopBox(main).add(contentview).attachto(parentview)
            msgtext = TextView(main).also { contentview.addView(it) }
            msgtext?.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            msgtext?.setPadding(0, dp2px(25), 0, dp2px(20))
            msgtext?.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.resources.getDimension(R.dimen.app_text_large3))
            msgtext?.typeface = typeface_font
            msgtext?.setTextColor(ContextCompat.getColor(main, R.color.text))
            CloseButton(main).attachto(msgbox!!).setOnClickListener {
                clear()
            }
        }
        msgtext?.textAlignment = align
        msgtext?.text = msg ?: (msgsp ?: "")
        show(msgbox!!)
    }

    /**
     * Transparent image button with 12 dp padding on each side, so the icon is drawn inside the
     * padded area.
     */
    class CloseButton(context: Context): AppCompatImageButton(context) {
        init {
            setBackgroundColor(0)
            setImageResource(R.drawable.closebtx)
            dp2px(12).let {
                setPadding(it,it,it,it)
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        /**
         * size is in dp and converted with dp2px; the default 50 by 50 gives a square in the top
         * right corner, inset 23 dp from the top and right.
         */
        fun attachto(view: RelativeLayout, size: Size = Size(50, 50)): CloseButton {
            scaleType = ImageView.ScaleType.FIT_CENTER
            view.addView(this)
            layoutParams = RelativeLayout.LayoutParams(dp2px(size.width), dp2px(size.height)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                setMargins(0, dp2px(23), dp2px(23), 0)
            }
            return this
        }
    }

    /**
     * Styled button for popup content; the primary constructor applies only padding, background,
     * font and text color.
     */
    class PopButton(context: Context): AppCompatButton(context) {
        init {
            setPadding(dp2px(10), dp2px(15),dp2px(10), dp2px(15))
            setBackgroundResource(R.drawable.popbt)
            textAlignment = TEXT_ALIGNMENT_CENTER
            typeface = typeface_font
            setTextColor(ContextCompat.getColor(context, R.color.bg))
        }

        /**
         * A null title keeps the current text; fontsize is in pixels and defaults to the
         * app_text_large2 dimension. A maxline of 0 or less leaves the line count and autosizing
         * unchanged.
         */
        constructor(context: Context, title: String? = null, maxline: Int = 0, fontsize: Float? = null): this(context) {
            title?.let { text = it }
            context.resources.let {
                Log.i("PJPop", "PopButton: $title [FONTSIZE = $fontsize]")
                ( fontsize ?: it.getDimension(R.dimen.app_text_large2) ).let {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, it)
                    if(maxline> 0) {
                        // Example: fontsize 40f gives uniform autosizing from 20 to 40 px in steps
                        // of dp2px(1) px; the final 0 is TypedValue.COMPLEX_UNIT_PX.
                        this.maxLines = maxline
                        // Shrink down to half the font size to fit within maxline lines
                        setAutoSizeTextTypeUniformWithConfiguration((it/2).roundToInt(), it.toInt(), dp2px(1),0)
                    }
                }
            }
        }
    }



    /**
     * Centered container whose ScrollView child carries the popbox background inside 20 dp
     * margins, so tall content scrolls within the box.
     */
    class PopBox(context: Context): RelativeLayout(context) {
        val scrollview = ScrollView(context)

        init {
            id = View.generateViewId()
            setGravity(Gravity.CENTER)
            scrollview.id = View.generateViewId()
            dp2px(20).let {
                scrollview.setPadding(it,it,it,it)
            }
            scrollview.setBackgroundResource(R.drawable.popbox)
            addView(scrollview, LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { dp2px(20).let {
                setMargins(it, it, it, it)
            }  })
        }

        /**
         * A ScrollView accepts only one direct child, so add can succeed once per box; the content
         * spans the scroll width and wraps its height.
         */
        fun add(contentview: View):PopBox {
            scrollview.addView(
                contentview, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            return this
        }

        /**
         * Zero size with all four edges pinned lets the box fill the layout, while
         * constrainMaxWidth caps it at width_guide_px between the side constraints. The id
         * generated in init is the key the ConstraintSet uses.
         */
        fun attachto(view: ConstraintLayout): PopBox {
            view.addView(this, LayoutParams(0, 0))
            ConstraintSet().apply {
                connect(id, LEFT, PARENT_ID, LEFT)
                connect(id, RIGHT, PARENT_ID, RIGHT)
                connect(id, TOP, PARENT_ID, TOP)
                connect(id, BOTTOM, PARENT_ID, BOTTOM)
                constrainMaxWidth(id, width_guide_px)
                applyTo(view)
            }
            return this
        }
    }

}
