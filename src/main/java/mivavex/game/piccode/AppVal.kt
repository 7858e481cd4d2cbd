/*
 * Holds app-wide constants in a companion object: app name and links, gem costs and rewards, the
 * gem purchase list and server addresses.
 */
package mivavex.game.piccode

import android.util.Log

class AppVal {
    companion object {
        var debug=false
        /**
         * Turns debug on and logs the call. No shown code turns it off again.
         */
        fun setdebug(){
            Log.i("AppVal","setdebug")
            debug=true
        }

        val appName="เกมถอดรหัสภาพ"
        val appId="YOUR_APP_ID"
        val share_url="https://promo.example/puzzle/"
        val term_url="https://promo.example/puzzle/policy.html"
        val contact_email="contact@support.example"


        val free_init_gem = 50 //เริ่มต้น
        val open_ans_gem=10 //เปิดเฉลย//อย่าเปลี่ยน
        val open_char_gem=2 //เปิดตัวอักษร//อย่าเปลี่ยน
        val open_hint_gem = 4 //เลือกคำ
        val skip_gem=4 //ข้าม
        val pass_gem=2 //ผ่านข้าม
        val rewardad_gem =10 //ดูโฆษณาได้เจม
        val rewardad_limit = 5 //ดูโฆษณาได้ไม่เกิน

        /**
         * Each entry also carries the purchase sku string for that pack.
         */
        val gem_buylist = arrayOf(
            //THB, Gem
            GemItem(59,200,"topup200"),
            GemItem(119,500,"topup500"),
            GemItem(199,900,"topup900"),
            GemItem(299,1500,"topup1500",)
        )




        /**
         * These are var, unlike the values above, so other code can reassign the server addresses
         * at runtime.
         */
        var host="https://api.gamehost.example"
        var htmlhost="https://gamehost.example"
        var domain="gamehost.example"

    }

    /**
     * All three fields are var, so entries in gem_buylist can be changed in place.
     */
    data class GemItem(var thb: Int, var gem: Int ,var sku:String){

    }
}
