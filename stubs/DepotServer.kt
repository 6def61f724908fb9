/*
 * A replacement of the depot server (in real use a PHP site on XAMPP, outside this project), for
 * tries and tests here: not part of the app. It keeps its data in memory, seeded at start, and
 * answers the JSON that DepozitApi posts, on any path, on 127.0.0.1 and the given port (0: a free one).
 */
package depot

import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit.DAYS
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) = println("Serverul depozitului: http://127.0.0.1:${DepotServer(args[0].toInt()).port}/")

/** A refused request: HTTP 400 with this message. */
class Refused(message: String) : Exception(message)

private val FIXED = mapOf("00" to 18, "01" to 14, "17" to 6) + (0..9).associate { "310$it" to 6 }

/** The GS1 mod-10 check digit of [body]. */
fun checkDigit(body: String) =
    (10 - body.reversed().withIndex().sumOf { (i, c) -> (c - '0') * if (i % 2 == 0) 3 else 1 } % 10) % 10

fun checkOk(code: String) = checkDigit(code.dropLast(1)) == code.last() - '0'

/** The AIs of a GS1 code: bracketed, raw with GS after variable fields, or a bare EAN/UPC/GTIN. */
fun decodeGs1(input: String): Map<String, String> {
    val s = input.trim().let { if (it.startsWith("]")) it.drop(3) else it }
    if (s.matches(Regex("\\d{8}|\\d{12,14}"))) return mapOf("01" to s.padStart(14, '0'))
    val ais = LinkedHashMap<String, String>()
    if (s.startsWith("(")) {
        Regex("\\((\\d+)\\)([^(]*)").findAll(s).forEach { ais[it.groupValues[1]] = it.groupValues[2] }
    } else {
        var i = 0
        while (i < s.length) {
            val ai = s.substring(i, minOf(s.length, i + if (s.startsWith("31", i)) 4 else 2))
            i += ai.length
            val gs = s.indexOf('\u001D', i).takeIf { it >= 0 } ?: s.length
            val end = minOf(s.length, FIXED[ai]?.let { i + it } ?: minOf(gs, i + 20))
            ais[ai] = s.substring(i, end)
            i = if (end == gs) end + 1 else end
        }
    }
    val valid = ais.all { (ai, v) ->
        FIXED[ai]?.let { v.length == it && v.all(Char::isDigit) } ?: (ai in setOf("10", "21") && v.length in 1..20)
    }
    if (ais.isEmpty() || !valid) throw Refused("Cod necunoscut: $input")
    return ais
}

/** AI 17, YYMMDD; day 00 is the month's last day. */
fun expiry(v: String): LocalDate =
    YearMonth.of(2000 + v.take(2).toInt(), v.substring(2, 4).toInt()).let { m -> v.takeLast(2).toInt().let { if (it == 0) m.atEndOfMonth() else m.atDay(it) } }

class DepotServer(port: Int) {
    class Product(val id: Int, val name: String, val gtin: String, val unit: String)
    class Place(val id: Int, val code: String, val name: String)
    class Line(val id: Int, val product: Product, val place: Place, val lot: String?, val serial: String?,
               val expiry: LocalDate?, val qty: String, val receivedAt: String)
    class Unit(val id: Int, val sscc: String, val level: String, val parent: Unit?, val product: Product?,
               val lot: String?, val qty: String, var place: Place? = null)

    private fun gtin(body: String) = body + checkDigit(body)
    private val today get() = LocalDate.now()
    private fun daysAgo(n: Long) = "${today.minusDays(n)} 08:00:00"
    private val products = listOf(Product(1, "Lapte UHT 1L", gtin("0594000000001"), "buc"),
        Product(2, "Iaurt natural 140g", gtin("0594000000002"), "buc"), Product(3, "Făină albă", gtin("0594000000003"), "kg"))
    private val places = listOf(Place(1, "A-01", "Raft A1"), Place(2, "A-02", "Raft A2"), Place(3, "REC", "Zona de recepție"))
    // FEFO (line 2, nearer expiry) and FIFO (line 1, received first) differ for the milk; line 3 is expired.
    private val lines = mutableListOf(
        Line(1, products[0], places[0], "L2401", null, today.plusDays(90), "24", daysAgo(20)),
        Line(2, products[0], places[1], "L2402", null, today.plusDays(20), "12", daysAgo(5)),
        Line(3, products[1], places[0], "Y101", null, today.minusDays(2), "30", daysAgo(30)),
        Line(4, products[2], places[1], "F77", null, today.plusDays(300), "50", daysAgo(3)))
    private var nextLine = lines.size
    private val pallet = Unit(1, gtin("05940000000000001"), "palet", null, null, null, "2")
    private val units = listOf(pallet, Unit(2, gtin("05940000000000002"), "cutie", pallet, products[0], "L2403", "12"),
        Unit(3, gtin("05940000000000003"), "cutie", pallet, products[1], "Y102", "24"))

    private fun Line.expired() = expiry != null && expiry < today
    private fun Line.label() = "#$id ${place.code}, lot ${lot ?: "-"}, exp. ${expiry ?: "-"}, $qty ${product.unit}"
    private fun Line.json() = JSONObject().put("id", id).put("product_id", product.id).put("location_code", place.code)
        .put("product_name", product.name).put("lot_code", lot).put("serial_code", serial).put("expiry", expiry?.toString())
        .put("qty", qty).put("unit", product.unit).put("received_at", receivedAt)
        .put("state", if (expired()) "expirat" else "disponibil")
    private fun Unit.json() = JSONObject().put("id", id).put("sscc", sscc).put("level", level).put("parent_sscc", parent?.sscc)
        .put("product_name", product?.name).put("lot_code", lot).put("qty", qty).put("location_code", place?.code)
        .put("nested", parent != null).put("can_receive", place == null)

    private fun reply(message: String? = null) = JSONObject().put("ok", true).put("message", message)
        .put("stock", JSONArray(lines.map { it.json() })).put("units", JSONArray(units.map { it.json() }))
        .put("locations", JSONArray(places.map { JSONObject().put("id", it.id).put("code", it.code).put("name", it.name) }))
        .put("products", JSONArray(products.map { JSONObject().put("id", it.id).put("name", it.name).put("gtin", it.gtin) }))

    private fun code(req: JSONObject) =
        decodeGs1(req.optString("code").ifBlank { throw Refused("Introduceți un cod.") })

    private fun scan(req: JSONObject): JSONObject {
        val ais = code(req)
        val alerts = JSONArray()
        fun alert(level: String, text: String) = alerts.put(JSONObject().put("level", level).put("text", text))
        val scan = JSONObject().put("lot", ais["10"]).put("serial", ais["21"])
        ais["01"]?.let { g ->
            scan.put("gtin", g)
            if (!checkOk(g)) alert("eroare", "Cifra de control a GTIN este greșită.")
            val p = products.find { it.gtin == g }
            if (p == null) alert("eroare", "GTIN necunoscut.") else scan.put("product_id", p.id).put("product_name", p.name)
        }
        ais["17"]?.let { v ->
            val d = expiry(v)
            val days = DAYS.between(today, d)
            scan.put("expiry", d.toString())
            if (days < 0) alert("eroare", "Produs expirat.") else if (days <= 30) alert("avertizare", "Expiră în $days zile.")
        }
        ais.keys.find { it.startsWith("310") }?.let { scan.put("weight", BigDecimal(ais[it]).movePointLeft(it[3] - '0').toPlainString()) }
        ais["00"]?.let { s ->
            scan.put("sscc", s)
            if (!checkOk(s)) alert("eroare", "Cifra de control a SSCC este greșită.")
            val u = units.find { it.sscc == s }
            if (u == null) alert("eroare", "SSCC necunoscut.") else scan.put("sscc_id", u.id).put("sscc_level", u.level)
                .put("sscc_location", u.place?.code).put("sscc_status", if (u.place == null) "nerecepționat" else "recepționat")
        }
        return reply().put("scan", scan.put("alerts", alerts))
    }

    private fun receive(req: JSONObject): JSONObject {
        val ais = code(req)
        val place = places.find { "${it.id}" == req.optString("location_id") } ?: throw Refused("Alegeți o locație.")
        val sscc = ais["00"]
        if (sscc != null) {
            val unit = units.find { it.sscc == sscc } ?: throw Refused("SSCC necunoscut: $sscc")
            val got = units.filter { u -> generateSequence(u) { it.parent }.any { it == unit } }
            got.forEach { it.place = place }
            return reply("Unitatea $sscc a fost recepționată în ${place.code} (${got.size} unități).")
        }
        val p = products.find { it.gtin == ais["01"] } ?: throw Refused("GTIN necunoscut.")
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val line = Line(++nextLine, p, place, ais["10"], ais["21"], ais["17"]?.let(::expiry), req.optString("qty").ifBlank { "1" }, now)
        lines += line
        return reply("Recepționat: ${line.label()}.")
    }

    private fun suggest(req: JSONObject): JSONObject {
        val p = products.find { "${it.id}" == req.optString("product_id") } ?: throw Refused("Alegeți un produs.")
        val rows = lines.filter { it.product == p }
        val fefo = rows.filter { !it.expired() }.minByOrNull { it.expiry ?: LocalDate.MAX }
        val fifo = rows.minByOrNull { it.receivedAt }
        return reply().put("suggestion", JSONObject().put("product_id", p.id).put("fefo", fefo?.label()).put("fefo_id", fefo?.id)
            .put("fifo", fifo?.label()).put("differs", fefo != null && fifo != null && fefo != fifo)
            .put("rows", JSONArray(rows.map { it.json() })))
    }

    private fun pick(req: JSONObject): JSONObject {
        val line = lines.find { "${it.id}" == req.optString("stock_id") } ?: throw Refused("Linie de stoc necunoscută.")
        lines -= line
        return reply("Linia ${line.label()} a fost eliberată.")
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex ->
            val (status, body) = try {
                val req = JSONObject(ex.requestBody.reader().readText())
                200 to when (req.optString("action")) {
                    "state" -> reply()
                    "scan" -> scan(req)
                    "receive" -> receive(req)
                    "suggest" -> suggest(req)
                    "pick" -> pick(req)
                    else -> throw Refused("Acțiune necunoscută.")
                }
            } catch (e: Exception) {
                400 to JSONObject().put("ok", false).put("message", e.message)
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val port get() = server.address.port

    fun stop() = server.stop(0)
}
