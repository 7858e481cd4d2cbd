// Stand-in for the game's server, which is not rebuilt here: a plain HTTP server on a loopback port
// chosen at start that answers every address the app calls, computed from each request, with the
// puzzles and suggested apps of its own data file (data.json) and the pictures in img/. Players'
// names, wins and top-ups are kept in memory for as long as it runs.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the game's JSON answers over HTTP on a loopback port that the system picks, so url is
 * known once the object is built, and puzzles and suggestions come from data.json under dir, read
 * once at construction. start() sends every path to one handler that turns any exception into a
 * 500 reply with its message. handle() merges the query and form-body parameters, with body values
 * winning on duplicate keys, then picks a reply by path while holding this object's lock. That
 * lock guards names, wins and topups, which live only in memory. Paths under /img/ send file bytes
 * as PNG, other unknown paths give 404, and stop() ends the server at once.
 */
class GameServer(private val dir: File = File("stubs/server")) {
    private val data = JSONObject(File(dir, "data.json").readText())
    private val puzzles = data.getJSONArray("puzzles").let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://${http.address.address.hostAddress}:${http.address.port}"

    private class Win(val auid: String, val day: LocalDate)
    private val names = HashMap<String, String>()
    private val wins = ArrayList<Win>()
    /** Each top-up told by the app, as "auid:gems". */
    val topups = ArrayList<String>()

    fun start(): GameServer {
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 500, "${e.message}")
            }
        }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val p = params(ex.requestURI.rawQuery) + params(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val auid = p["auid"] ?: ""
        synchronized(this) {
            when (path) {
                "/app-main.json.php" -> reply(ex, 200, main(p, auid))
                "/app-play.json.php" -> reply(ex, 200, play(p, auid))
                "/app-chkans.json.php" -> reply(ex, 200, chkans(p, auid))
                "/app-helper.json.php" -> reply(ex, 200, helper(p))
                "/app-u-setting.json.php" -> {
                    names[auid] = p["name"] ?: ""
                    reply(ex, 200, JSONObject().put("name", names[auid]).toString())
                }
                "/app-user-cleardata.json.php" -> {
                    names.remove(auid)
                    wins.removeAll { it.auid == auid }
                    reply(ex, 200, JSONObject().put("cleared", 1).toString())
                }
                "/app-notifytopup.php" -> {
                    topups.add("$auid:${p["topup"]}")
                    reply(ex, 200, "ok")
                }
                "/app/sugg.json.php" -> reply(ex, 200, JSONObject(data.getJSONObject("sugg").toString()).put("imgurldir", "$url/img").toString())
                else -> {
                    val file = File(dir, path)
                    if (path.startsWith("/img/") && file.isFile) reply(ex, 200, file.readBytes(), "image/png")
                    else reply(ex, 404, "not found")
                }
            }
        }
    }

    private fun main(p: Map<String, String>, auid0: String): String {
        val res = JSONObject()
        var auid = auid0
        if (p["getauid"] == "1") {
            auid = UUID.randomUUID().toString()
            res.put("auid", auid)
        }
        val today = LocalDate.now()
        val monday = today.with(DayOfWeek.MONDAY)
        if (p["getmystat"] == "1") {
            val mine = wins.filter { it.auid == auid }
            res.put("mystat", JSONObject().put("d", mine.count { it.day == today }).put("w", mine.count { !it.day.isBefore(monday) }))
        }
        res.put("topdlist", ranking { it.day == today })
        res.put("topwlist", ranking { !it.day.isBefore(monday) })
        return res.toString()
    }

    /** Named players ranked by their wins that pass the filter, most first. */
    private fun ranking(filter: (Win) -> Boolean): JSONArray {
        val list = JSONArray()
        wins.filter { filter(it) && !names[it.auid].isNullOrEmpty() }
            .groupingBy { it.auid }.eachCount().entries.sortedByDescending { it.value }.take(10)
            .forEach { list.put(JSONObject().put("name", names[it.key]).put("pass", it.value)) }
        return list
    }

    private fun play(p: Map<String, String>, auid: String): String {
        val played = (p["played"] ?: "0-0").split("-").map { it.toIntOrNull() ?: 0 }
        val puzzle = puzzles.firstOrNull { val id = it.getInt("id"); id < played[0] || id > played.getOrElse(1) { 0 } }
            ?: return JSONObject().put("id", 0).toString()
        val letters = puzzle.getJSONArray("letters")
        val images = puzzle.getJSONArray("images")
        val res = JSONObject()
            .put("id", puzzle.getInt("id"))
            .put("images", (0 until images.length()).joinToString(",") { images.getString(it) })
            .put("imgurldir", "$url/img")
            .put("alpc", letters.length())
            .put("alpsaltx", puzzle.getJSONArray("keys"))
            .put("sylcount", puzzle.getInt("sylcount"))
            .put("test_alpx", letters)
        val name = p["name"] ?: ""
        if (auid.isNotEmpty() && name.isNotEmpty()) {
            names[auid] = name
            res.put("name", name)
        }
        return res.toString()
    }

    private fun puzzle(p: Map<String, String>) = puzzles.firstOrNull { it.getInt("id") == p["id"]?.toIntOrNull() }

    private fun letters(puzzle: JSONObject) = puzzle.getJSONArray("letters").let { arr -> (0 until arr.length()).map { arr.getString(it) } }

    private fun chkans(p: Map<String, String>, auid: String): String {
        val res = JSONObject()
        val answer = letters(puzzle(p) ?: return res.toString()).joinToString("")
        val ans = p["ans"] ?: ""
        if (ans == answer) {
            p["name"]?.takeIf { it.isNotEmpty() }?.let { names[auid] = it }
            wins.add(Win(auid, LocalDate.now()))
            res.put("win", 1)
        } else {
            val a = ans.codePoints().toArray()
            val b = answer.codePoints().toArray()
            if (a.size == b.size && a.indices.count { a[it] != b[it] } == 1) res.put("near", 1)
        }
        return res.toString()
    }

    private fun helper(p: Map<String, String>): String {
        val act = p["act"] ?: ""
        val res = JSONObject().put("act", act)
        val puzzle = puzzle(p) ?: return res.toString()
        val letters = letters(puzzle)
        when (act) {
            "open_hint" -> res.put("hint", puzzle.optString("hint", ""))
            "open_ans" -> res.put("alpx", JSONArray(letters))
            "open_char" -> {
                val alps = (p["alps"] ?: "").split(",")
                var prefix = 0
                while (prefix < letters.size && prefix < alps.size && alps[prefix] == letters[prefix]) prefix++
                res.put("alpx", JSONArray(letters.take(prefix + 1)))
            }
        }
        return res.toString()
    }

    private fun params(s: String?): Map<String, String> =
        (s ?: "").split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(ex: HttpExchange, code: Int, body: String) = reply(ex, code, body.toByteArray(), "application/json; charset=utf-8")

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
