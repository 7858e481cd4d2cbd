/*
 * Stateless helpers shared across the app: URL encoding and decoding that fall back to an empty
 * string, short elapsed-time labels with English letters or Thai words, lenient JSON parsing that
 * yields null on bad input, hex digests, and pinning a child view to chosen edges of its
 * ConstraintLayout. addSubViewAndConstraint adds the view and delegates to addConstraint, which
 * fills the caller's ConstraintSet or a new one before applying it.
 */
package mivavex.game.piccode

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

object PJTool {

    /**
     * Encodes as UTF-8 form data, so spaces become +. Any exception yields an empty string, so an
     * empty result may mean either empty input or failure.
     */
    fun urlencode(s: String): String {
        var encode: String = ""
        try {
            encode = java.net.URLEncoder.encode(s, "UTF-8")
        } catch (e: Exception) {
        }

        return encode
    }

    /**
     * A malformed escape such as a lone % makes URLDecoder throw, and the result is then an empty
     * string.
     */
    fun urldecode(s: String): String {
    var encode: String = ""
        try {
            encode = java.net.URLDecoder.decode(s, "UTF-8")
        } catch (e: Exception) {
        }
        return encode
    }

    /**
     * time and now are in seconds, and the sign of the gap is dropped, so future times get the
     * same label as past ones. Examples: 3000 is below 3240 and gives 50m; 4000 gives 4000/3600
     * rounded, 1h. Below 50 the raw double is printed, so 12 gives 12.0s.
     */
    fun timediff(time: Long, now: Long? = null): String {
        var diff = 0L
        val n = now ?: (System.currentTimeMillis() / 1000)
        diff = (n - time).absoluteValue
        val diffd = diff.toDouble()
        return if (diffd < 50.0) {
            "${diffd}s"
        } else if (diffd < 54 * 60.0) {
            "${(diffd / 60).roundToInt()}m"
        } else if (diffd < 77760.0) {
            "${(diffd / 3600).roundToInt()}h"
        } else if (diffd < 2366769.0) {
            "${(diffd / (24 * 60 * 60)).roundToInt()}D"
        } else if (diffd < 28401233.0) {
            "${(diffd / 2629744).roundToInt()}M"
        } else {
            "${(diffd / 31556926).roundToInt()}Y"
        }
    }
    /**
     * Same thresholds and rounding as timediff, but with a Thai unit word after a space instead of
     * a one-letter suffix.
     */
    fun timediffthai(time: Long, now: Long? = null): String {
        var diff = 0L
        val n = now ?: (System.currentTimeMillis() / 1000)
        diff = (n - time).absoluteValue
        val diffd = diff.toDouble()
        return if (diffd < 50.0) {
            "${diffd} วินาที"
        } else if (diffd < 54 * 60.0) {
            "${(diffd / 60).roundToInt()} นาที"
        } else if (diffd < 77760.0) {
            "${(diffd / 3600).roundToInt()} ชั่วโมง"
        } else if (diffd < 2366769.0) {
            "${(diffd / (24 * 60 * 60)).roundToInt()} วัน"
        } else if (diffd < 28401233.0) {
            "${(diffd / 2629744).roundToInt()} เดือน"
        } else {
            "${(diffd / 31556926).roundToInt()} ปี"
        }
    }

    /**
     * Returns null instead of throwing when s is not a JSON object, including when it holds a JSON
     * array.
     */
    fun json_decode_to_object(s: String): JSONObject? {
        var json: JSONObject? = null
        try {
            json = JSONObject(s)
        } catch (e: JSONException ) {
        }
        return json
    }

    /**
     * With oktag, only responses that start with ok: are parsed, from the fourth character on. For
     * example, ok:{"a":1} parses {"a":1}, and a response without the prefix gives null. Without
     * oktag the whole response is parsed.
     */
    fun jsonResponse(response: String, oktag: Boolean): JSONObject? {
        return if (oktag) {
            if (response.startsWith("ok:")) {
                json_decode_to_object(response.substring(3))
            } else {
                null
            }
        } else {
            json_decode_to_object(response)
        }
    }

    fun md5(input:String): String? {
        return try {
            val md:MessageDigest = MessageDigest.getInstance("MD5")
            val messageDigest = md.digest(input.toByteArray())
            // Signum 1 reads the digest as a positive number. toString drops leading zero digits,
            // so the loop pads back to the 32 hex characters of a 128-bit digest.
            val no = BigInteger(1, messageDigest)
            var hashtext = no.toString(16)
            while (hashtext.length < 32) {
                hashtext = "0$hashtext"
            }
            hashtext
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }

    /**
     * Unlike md5, a NoSuchAlgorithmException is not caught here and reaches the caller.
     */
    fun sha256(input: String): String?{
        val md = MessageDigest.getInstance("SHA-256")
        md.reset()
        val buffer = input.toByteArray()
        val digest: ByteArray = md.digest(buffer)

        var sb = StringBuffer()
        // Adding 0x100 forces three hex digits before the first is dropped. Byte 0x0A gives 266,
        // then 10a, then 0a; byte -1 masks to 255, giving 1ff, then ff.
        for (i in digest.indices) {
            // Two lowercase hex digits per byte
            sb.append(
                java.lang.Integer.toString(
                    (digest[i].toInt() and 0xff) + 0x100,
                    16
                ).substring( 1 ))
        }

        return sb.toString()
    }
    /**
     * Parent edges that a subview can be pinned to; all stands for all four sides.
     */
    enum class ConstraintSIDE {
        all,
        left,
        top,
        right,
        bottom
    }

    /**
     * Zero width and height are match-constraint sizes, so the subview's extent comes from its
     * pinned edges; with all it fills the layout.
     */
    fun addSubViewAndConstraint(view: ConstraintLayout, subview: View, fixes: Array<ConstraintSIDE>, constraintset: ConstraintSet? = null) {
        view.addView(subview, ConstraintLayout.LayoutParams(0, 0))
        addConstraint(view, subview, fixes, constraintset)
    }

    /**
     * The subview needs an id because ConstraintSet stores constraints by id. A passed
     * constraintset lets a caller add its own constraints before this applies them. Repeated sides
     * in fixes only reconnect the same edge.
     */
    fun addConstraint(view: ConstraintLayout, subview: View, fixes: Array<ConstraintSIDE>, constraintset: ConstraintSet? = null) {
        if(subview.id == View.NO_ID) {
            subview.id = View.generateViewId()
        }
        val cs = constraintset ?: ConstraintSet()
        fixes.forEach {
            if(it == ConstraintSIDE.all || it == ConstraintSIDE.left) cs.connect(subview.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            if(it == ConstraintSIDE.all || it == ConstraintSIDE.right) cs.connect(subview.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            if(it == ConstraintSIDE.all || it == ConstraintSIDE.top) cs.connect(subview.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            if(it == ConstraintSIDE.all || it == ConstraintSIDE.bottom) cs.connect(subview.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }
        // Applies every constraint held in cs to view, including any the caller added earlier.
        cs.applyTo(view)
    }
}
