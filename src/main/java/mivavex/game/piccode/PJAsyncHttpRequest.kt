/*
 * Sends one HTTP GET or POST on a new background thread and passes either the body or an error
 * message to the given callbacks. send with a map first form-encodes it with mk_postdata_string.
 * send with a string checks the URL, opens the connection, writes the body for POST, and reads the
 * whole response only on status 200. Both outcomes go through response or error, which move to the
 * UI thread only when responseInMainThread is set and the context is Main.
 */
package mivavex.game.piccode

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Each send call starts its own thread, so the callbacks may fire once per send.
 */
class PJAsyncHttpRequest(val context:Context
                         ,val urlstr:String
                         ,val method:Method
                         ,val onResponse:(res:String)->Unit
                         ,val onError:(errMsg:String)->Unit
                         ,val responseInMainThread:Boolean=true
) {
    @Throws(UnsupportedEncodingException::class)
    fun send(postdata:Map<String,String>){
        send(PJAsyncHttpRequest.mk_postdata_string(postdata))
    }

    fun send(postdata:String?=null){
        // The prefix check ignores case and also lets "https" through; any other URL reports
        // "Invalid URL!" without starting a thread.
        if (!urlstr.startsWith("http",true)){
            error("Invalid URL!")
            return
        }
        Thread{
            var res = ""
            try {
                val url = URL(urlstr)
                val httpurl = (url.openConnection() as HttpURLConnection)
                if (method==Method.POST)
                    httpurl.requestMethod = "POST"
                else
                    httpurl.requestMethod = "GET"
                httpurl.doInput = true
                // Connect and read each time out after 5 seconds; a timeout throws, and the catch
                // reports its message.
                httpurl.connectTimeout = 5000
                httpurl.readTimeout = 5000

                // For GET, postdata is ignored; a null postdata on POST writes an empty body.
                if (method==Method.POST){
                    httpurl.doOutput = true
                    val os = httpurl.outputStream
                    val writer = BufferedWriter(OutputStreamWriter(httpurl.outputStream, "UTF-8"))
                    writer.write(postdata ?: "")
                    writer.flush()
                    writer.close()
                    os.close()
                }

                httpurl.connect()

                val respCode = httpurl.responseCode

                // Any status but 200, including other 2xx codes, counts as an error: e.g. a 404
                // reports "ERROR 404".
                if (respCode != HttpURLConnection.HTTP_OK) {
                    httpurl.disconnect()
                    error("ERROR $respCode")
                    return@Thread
                }

                // Uses the platform default charset; the loop reads up to 1000 chars per pass and
                // stops when read returns -1 at the end of the stream.
                val reader: BufferedReader = BufferedReader(InputStreamReader(httpurl.inputStream))
                var buf = CharArray(1000)
                var n = 1
                while (n > 0) {
                    n = reader.read(buf)
                    if (n > 0) {
                        val s = String(buf, 0, n)
                        res += s
                    }
                }
                reader.close()
                httpurl.disconnect()
            } catch (e: java.lang.Exception) {
                // Any exception, from URL parsing through reading, reports its message, or
                // "UNKNOWN ERROR!" when it has none, and skips response.
                error(e.message ?:"UNKNOWN ERROR!")
                return@Thread
            }
            response(res)
        }.start()
    }

    private fun response(res:String) {
        // With any other context, or with responseInMainThread false, the callback runs on the
        // worker thread.
        if (responseInMainThread && context is Main)
            context.runOnUiThread { onResponse(res) }
        else onResponse(res)
    }

    private fun error(errMsg:String) {
        if (responseInMainThread && context is Main)
            context.runOnUiThread { onError(errMsg) }
        else onError(errMsg)
    }



    companion object {
        @Throws(UnsupportedEncodingException::class)
        fun mk_postdata_string(map:Map<String,String>):String{
            if (map.isEmpty())
                return ""
            return map.entries.map { e->URLEncoder.encode(e.key, "UTF-8")+"="+URLEncoder.encode(e.value,"UTF-8") }
                    .joinToString("&")
        }
    }

    enum class Method { GET, POST }
}
