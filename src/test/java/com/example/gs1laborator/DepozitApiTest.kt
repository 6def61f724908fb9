/*
 * Checks DepozitApi.call against a local HttpServer whose reply body is swapped before each call.
 * A reply without ok fails with its own message, and a non-JSON body fails with a fixed hint. In a
 * good reply, null or blank strings become null, and an alert with no level gets an empty one.
 */
package com.example.gs1laborator

import com.example.gs1laborator.data.DepozitApi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DepozitApiTest {
    @Test
    fun replyRules() {
        var reply = ""
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> reply.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            start()
        }
        fun call(body: String) = runCatching { reply = body; DepozitApi().call("http://127.0.0.1:${server.address.port}/", mapOf()) }
        assertEquals("fără ok", call("""{"message": "fără ok"}""").exceptionOrNull()?.message)
        assertEquals("Serverul nu a răspuns. Verificați adresa și că XAMPP rulează.", call("<html>").exceptionOrNull()?.message)
        val snap = call("""{"ok": true, "message": null, "scan": {"gtin": " ", "lot": null, "alerts": [{}]}}""").getOrThrow()
        assertEquals(listOf(null, null, null, ""), listOf(snap.message, snap.scan!!.gtin, snap.scan!!.lot, snap.scan!!.alerts[0].level))
        server.stop(0)
    }
}
