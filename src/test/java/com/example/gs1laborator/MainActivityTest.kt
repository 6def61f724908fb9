/*
 * Drives the real MainActivity under Robolectric against an in-memory DepotServer, reading and
 * working the Compose screen through Ui. Each test types the server address first. Tests that need
 * the location and product chips refresh before acting, and each test waits on a text that appears
 * only once the reply has been drawn.
 */
package com.example.gs1laborator

import android.app.Activity
import android.content.Intent
import depot.DepotServer
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Port 0 gives each test its own free port, and the server is stopped after every test.
     */
    private val server = DepotServer(0)

    @After
    fun stop() = server.stop()

    /** Starts the app as the launcher does, at the server; [refresh] loads the lists. */
    private fun start(refresh: Boolean = false) = Ui(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply {
        type("Adresa serverului", "http://127.0.0.1:${server.port}/depozit/api.php")
        // Waits for "Unități logistice", a heading that is drawn only once a snapshot exists.
        if (refresh) click("Actualizează").also { await("Unități logistice") }
    }

    @Test
    fun startShowsHeaderWithBothLogos() = with(start()) {
        assertTrue(has("GS1 Laborator") && has("Aristarch") && has("Softok"))
    }

    @Test
    fun checkShowsDecodedCodeProductAndAlert() = with(start()) {
        val expiry = LocalDate.now().plusDays(10)
        // "%ty%<tm%<td" writes the date as YYMMDD, the AI 17 layout. An expiry ten days out should
        // therefore raise the "Expiră în 10 zile." warning.
        type("Cod", "(01)05940000000011(17)${"%ty%<tm%<td".format(expiry)}(10)LOT9")
        click("Verifică")
        await("Produs: Lapte UHT 1L")
        assertTrue(has("GTIN: 05940000000011") && has("Lot: LOT9") && has("Expiră: $expiry") && has("avertizare: Expiră în 10 zile."))
    }

    @Test
    fun refreshThenReceiveGtinAndSscc() = with(start(refresh = true)) {
        assertTrue(has("#3 Iaurt natural 140g · A-01 · lot Y1") && has("expirat"))
        assertTrue(has("059400000000000028 cutie") && has("în 059400000000000011 · de recepționat"))
        click("A-02")
        type("Cod", "05940000000028")
        type("Cantitate", "7")
        click("Recepție")
        // The GTIN-only code has no lot or expiry AI, so the new line #5 shows "lot -" and an
        // empty expiry.
        await("#5 Iaurt natural 140g · A-02 · lot - · exp.  · 7 buc")
        type("Cod", "(00)059400000000000011")
        click("Recepție")
        // Receiving the pallet SSCC also receives both boxes under it, which makes three units.
        await("(3 unități)")
        assertFalse(has("de recepționat"))
    }

    @Test
    fun suggestionDiffersThenPickReleasesFefo() = with(start(refresh = true)) {
        click("Lapte UHT 1L")
        click("Sugestie FEFO/FIFO")
        await("FEFO și FIFO diferă")
        assertTrue(has("FEFO: #2 A-02") && has("FIFO: #1 A-01"))
        click("Eliberează FEFO")
        await("a fost eliberată")
        assertFalse(has("#2 Lapte"))
    }

    @Test
    fun errorsShowTheirMessageAndKeepTheScreen() = with(start(refresh = true)) {
        click("Verifică")
        await("Introduceți un cod.")
        // Port 1 refuses the connection, and the old lists must stay on screen afterwards.
        type("Adresa serverului", "http://127.0.0.1:1/")
        click("Actualizează")
        await("refused")
        assertTrue(has("#1 Lapte UHT 1L"))
    }

    @Test
    fun scannerResultFillsCodeAndChecksIt() = with(start()) {
        click("Scanează")
        // Robolectric records the started intent instead of launching it. The result is then fed
        // back as if the scanner had returned a code.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ScannerActivity::class.java.name, started.component!!.className)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(ScannerActivity.EXTRA_CODE, "5940000000011"))
        await("Produs: Lapte UHT 1L")
        assertTrue(has("5940000000011"))
    }
}
