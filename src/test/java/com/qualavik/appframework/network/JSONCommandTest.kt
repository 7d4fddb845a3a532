/*
 * Runs a JSONCommand against an HTTP server inside the test and checks the form it posts, the
 * success flag and the parsed body.
 */
package com.qualavik.appframework.network

import android.os.Looper
import com.qualavik.appframework.base.FrameworkTestApp
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FrameworkTestApp::class)
class JSONCommandTest {
    @Test
    fun commandPostsItsParamsAndGetsTheReplyBody() {
        var form = ""
        // Port 0 lets the system pick a free port, read back through server.address.port; backlog
        // 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api_v2/GetPet") { exchange ->
            form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = """{"errorCode":0,"errorMsg":"OK","body":{"petName":"Mimi"}}""".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        try {
            var done: JSONCommand? = null
            JSONCommand("http://127.0.0.1:${server.address.port}/api_v2/GetPet")
                .param("petId", "7")
                .listener { done = it as JSONCommand }
                .execute()
            // The result is handed over on the main thread.
            val end = System.currentTimeMillis() + 10000
            // Each pass idles the main looper so the listener can run; if nothing arrives within
            // ten seconds the loop stops and done!! below throws.
            while (done == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }

            // errorMsg serves as the assertion message, so a failed call shows the reported error
            // text.
            assertTrue(done!!.errorMsg, done!!.isSucceeded)
            assertEquals("Mimi", done!!.getBody().getString("petName"))
            // the command's own param and the one the protocol handler adds to every command
            assertTrue(form, form.contains("petId=7") && form.contains("os=A"))
        } finally {
            server.stop(0)
        }
    }
}
