/*
 * Builds and styles the app's text widgets in code. setTextView1 applies alignment, a pixel text
 * size, the shared Main.typeface_font, color, vertical centering and a shadow to any TextView, and
 * most of the nested widget classes call it from their secondary constructors. Text size comes
 * from an explicit pixel value, else a dimension resource, else R.dimen.app_text_large2, and color
 * falls back to R.color.text. Each widget's secondary constructor first runs its one-argument
 * constructor, which for the buttons sets padding and background, and only then applies text and
 * style.
 */
package mivavex.game.piccode

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

object AppStyle {
    fun setTextView1(
        textview: TextView,
        maxline: Int = 0,
        align: Int = View.TEXT_ALIGNMENT_TEXT_START,
        fontsize: Float? = null,
        fontsize_resource: Int? = null,
        color: Int? = null,
        textstyle: Int = Typeface.NORMAL
    ) {
        textview.setTextAlignment(align)
        // An explicit fontsize wins over fontsize_resource. getDimension returns pixels, so both
        // sources are applied with COMPLEX_UNIT_PX below.
        val f = fontsize ?: textview.context.resources.getDimension(
            fontsize_resource ?: R.dimen.app_text_large2
        )
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        textview.setTypeface(Main.typeface_font, textstyle)
        textview.setTextColor(color ?: ContextCompat.getColor(textview.context, R.color.text))
        textview.setGravity(Gravity.CENTER_VERTICAL)
        AppStyle.setTextShadow(textview)
        if (maxline>0){
            textview.setMaxLines(maxline)
            // Shrink text to fit, down to half the requested size
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                // Example: f = 48 px lets the text auto-size between 24 px and 48 px in steps of
                // Main.dp2px(1) pixels. Below API 26 no auto-size is set and the text stays at f.
                textview.setAutoSizeTextTypeUniformWithConfiguration(
                    (f/2).roundToInt()
                    ,f.toInt(),
                    Main.dp2px(1),
                    TypedValue.COMPLEX_UNIT_PX)
            }
        }
        else{
            // A maxline of 0 or less removes any limit an earlier call may have set on this view.
            textview.setMaxLines(Int.MAX_VALUE)
        }
    }
    /**
     * Radius and offsets are given in dp and scaled by Main.dpscale. The shadow color defaults to
     * R.color.bg.
     */
    fun setTextShadow(textview: TextView,radius:Float=4f, x: Float=0f, y: Float=0f,color: Int?=null) {
        textview.setShadowLayer(radius*Main.dpscale, x*Main.dpscale, y*Main.dpscale,
            color ?: ContextCompat.getColor(textview.context, R.color.bg) )
    }

    class TextView1: AppCompatTextView {
        constructor(context: Context) : super(context)
        /**
         * Passes its arguments straight to setTextView1 with normal text style, then sets the
         * text.
         */
        constructor(context: Context,
                    text: CharSequence?=null,
                    maxline: Int = 0,
                    align: Int = View.TEXT_ALIGNMENT_TEXT_START,
                    fontsize: Float? = null,
                    fontsize_resource: Int? = null,
                    color: Int? = null
        ) : this(context) {
            AppStyle.setTextView1(this,maxline,align,fontsize,fontsize_resource,color)
            setText(text)
        }
        /**
         * Takes a required size resource and a text style but no line limit, so maxline stays 0
         * and lines are unlimited.
         */
        constructor(context: Context,
                    text: CharSequence?=null,
                    textstyle: Int = Typeface.NORMAL,
                    align: Int = View.TEXT_ALIGNMENT_TEXT_START,
                    textsize_res: Int,
                    textcolor: Int? = null
        ) : this(context) {
            AppStyle.setTextView1(this, align = align, fontsize_resource = textsize_res, color = textcolor, textstyle = textstyle)
            setText(text)
        }
    }


    /**
     * Styles itself directly instead of calling setTextView1, so it gets no shadow, no gravity
     * change and no auto-size.
     */
    class EditText1: AppCompatEditText {
        constructor(context: Context) : super(context)
        constructor(context: Context,
                    text: String?=null,
                    maxline: Int = 1,
                    align: Int = View.TEXT_ALIGNMENT_TEXT_START,
                    fontsize: Float? = null,
                    fontsize_resource: Int? = null,
                    color: Int? = null
        ) : this(context) {
            setBackgroundResource(R.drawable.edittext1)
            val r=Main.dp2px(12)
            val r2=Main.dp2px(8)
            // Padding is 8 dp on the left and right and 12 dp on the top and bottom.
            setPadding(r2,r,r2,r)
            setTextAlignment(align)
            setTypeface(Main.typeface_font)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize ?: context.resources.getDimension(fontsize_resource?: R.dimen.app_text_large2))
            setTextColor(color ?: ContextCompat.getColor(context, R.color.text))
            // A null text leaves the field's current text unchanged.
            if (text!=null) setText(text)
            // Plain text input type, multi-line only when more than one line is asked for, and
            // no flag for hiding the input.
            setInputType(InputType.TYPE_CLASS_TEXT or (if (maxline>1) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0))
            // The default maxline of 1 caps the field at one line. A value of 0 or less sets no
            // cap.
            if (maxline>0) setMaxLines(maxline)


        }
    }

    /**
     * The one-argument constructor gives 30 dp horizontal and 8 dp vertical padding with the hbt1
     * background. The full constructor then sets the title and centers and styles it.
     */
    class HButton1: AppCompatButton {
        constructor(context: Context) : super(context) {
            setPadding(Main.dp2px(30),Main.dp2px(8),Main.dp2px(30),Main.dp2px(8) )
            setBackgroundResource(R.drawable.hbt1)
        }
        constructor(context: Context,
                    title: CharSequence?=null,
                    maxline: Int = 0,
                    fontsize: Float? = null,
                    fontsize_resource: Int? = null,
                    color: Int? = null
        ) : this(context) {
            if (title!=null) setText(title)
            AppStyle.setTextView1(this,maxline,TEXT_ALIGNMENT_CENTER,fontsize,fontsize_resource,color)
        }
    }

    /**
     * Uses the same padding as HButton1 but the topupbt background, and shows a two-part title and
     * note.
     */
    class TopupButton: AppCompatButton {
        constructor(context: Context) : super(context) {
            setPadding(Main.dp2px(30),Main.dp2px(8),Main.dp2px(30),Main.dp2px(8) )
            setBackgroundResource(R.drawable.topupbt)
        }
        constructor(context: Context,
                    title: String?=null,
                    note: String?=null
        ) : this(context) {
            val s=SpannableStringBuilder()
            // The title uses size large3 and the note uses large2 on its own line; each span
            // covers only its own appended part. A null title or note adds no text.
            s.append(title ?: "",AbsoluteSizeSpan(context.resources.getDimensionPixelSize(R.dimen.app_text_large3))
                ,SPAN_EXCLUSIVE_EXCLUSIVE)
            s.append("\n"+(note ?: ""),AbsoluteSizeSpan(context.resources.getDimensionPixelSize(R.dimen.app_text_large2)),
                SPAN_EXCLUSIVE_EXCLUSIVE)
            setText(s)
            // Styling after setText keeps the spans, because setTextSize changes only the base
            // size. Passing maxline 0 leaves lines unlimited, which the two-line text needs.
            AppStyle.setTextView1(this,0,TEXT_ALIGNMENT_CENTER)
        }
    }



}
