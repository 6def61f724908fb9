/* A replacement of the depot server (a PHP site on XAMPP), not part of the app: in memory, seeded at
 * start, it answers DepozitApi's JSON on any path of 127.0.0.1. */
package depot

import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.temporal.ChronoUnit.DAYS
import org.json.JSONObject

fun main(args: Array<String>) = println("Serverul depozitului: http://127.0.0.1:${DepotServer(args[0].toInt()).port}/")

/** The GS1 mod-10 check digit of [body]. */
fun checkDigit(body: String) = (10 - body.reversed().withIndex().sumOf { (i, c) -> (c - '0') * (3 - i % 2 * 2) } % 10) % 10

fun gs1(body: String) = body + checkDigit(body)

/** One element: AI 00, 01, 17 and 310n are fixed, 10 and 21 run to a GS or 20 characters. */
private val ELEMENT = Regex("(?:(00)(\\d{18})|(01)(\\d{14})|(17)(\\d{6})|(310\\d)(\\d{6})|(10|21)([^\u001D]{1,20}))\u001D?")

/** The AIs of a GS1 code: bracketed, raw with GS after variable fields, or a bare EAN/UPC/GTIN. */
fun decodeGs1(input: String): Map<String, String> {
    val s = input.trim().let { if (it.startsWith("]")) it.drop(3) else it }
    if (s.matches(Regex("\\d{8}|\\d{12,14}"))) return mapOf("01" to s.padStart(14, '0'))
    val raw = s.replace(Regex("\\((\\d+)\\)([^(]*)")) { it.groupValues[1] + it.groupValues[2] + "\u001D" }
    val ais = LinkedHashMap<String, String>()
    var i = 0
    while (i < raw.length) {
        // Only AIs 00, 01, 10, 17, 21 and 310n are read here. Any other AI, though GS1 defines it,
        // stops decoding with an error.
        val m = ELEMENT.matchAt(raw, i) ?: error("Cod necunoscut: $input")
        m.groupValues.drop(1).filter { it.isNotEmpty() }.let { (ai, v) -> ais[ai] = v }
        i = m.range.last + 1
    }
    return ais.ifEmpty { error("Cod necunoscut: $input") }
}

/** AI 17, YYMMDD; day 00 is the month's last day. */
fun expiry(v: String): LocalDate = YearMonth.of(2000 + v.take(2).toInt(), v.substring(2, 4).toInt())
    .let { if (v.endsWith("00")) it.atEndOfMonth() else it.atDay(v.takeLast(2).toInt()) }

class DepotServer(port: Int) {
    class Product(val id: Int, val name: String, val unit: String, val gtin: String = gs1("059400000000$id"))
    class Place(val id: Int, val code: String, val name: String)
    class Line(val id: Int, val product: Product, val place: Place, val lot: String?, val serial: String?,
               val expiry: LocalDate?, val qty: String, val receivedAt: String)
    class Unit(val sscc: String, val level: String, val parent: Unit?, val product: Product?, val lot: String?, val qty: String,
               var place: Place? = null)

    private val today get() = LocalDate.now()
    private fun daysAgo(n: Long) = "${today.minusDays(n)} 08:00:00"
    private val products = listOf(Product(1, "Lapte UHT 1L", "buc"), Product(2, "Iaurt natural 140g", "buc"), Product(3, "Făină albă", "kg"))
    private val places = listOf(Place(1, "A-01", "Raft A1"), Place(2, "A-02", "Raft A2"), Place(3, "REC", "Zona de recepție"))
    // FEFO (line 2, nearer expiry) and FIFO (line 1, received first) differ for the milk; line 3 is expired.
    private val lines = mutableListOf(Line(1, products[0], places[0], "L1", null, today.plusDays(90), "24", daysAgo(20)),
        Line(2, products[0], places[1], "L2", null, today.plusDays(20), "12", daysAgo(5)),
        Line(3, products[1], places[0], "Y1", null, today.minusDays(2), "30", daysAgo(30)),
        Line(4, products[2], places[1], "F1", null, today.plusDays(300), "50", daysAgo(3)))
    private var lastLine = lines.size
    private val pallet = Unit(gs1("05940000000000001"), "palet", null, null, null, "2")
    private val units = listOf(pallet, Unit(gs1("05940000000000002"), "cutie", pallet, products[0], "L3", "12"),
        Unit(gs1("05940000000000003"), "cutie", pallet, products[1], "Y2", "24"))

    private fun Line.expired() = expiry != null && expiry < today
    private fun Line.label() = "#$id ${place.code}, lot ${lot ?: "-"}, exp. ${expiry ?: "-"}, $qty ${product.unit}"
    private fun Line.map() = mapOf("id" to id, "product_id" to product.id, "location_code" to place.code,
        "product_name" to product.name, "lot_code" to lot, "serial_code" to serial, "expiry" to (expiry ?: ""), "qty" to qty,
        "unit" to product.unit, "received_at" to receivedAt, "state" to if (expired()) "expirat" else "disponibil")

    private fun reply(message: String?, vararg extra: Pair<String, Any>) = mapOf("ok" to true, "message" to message,
        "stock" to lines.map { it.map() },
        "units" to units.mapIndexed { i, u -> mapOf("id" to i + 1, "sscc" to u.sscc, "level" to u.level,
            "parent_sscc" to u.parent?.sscc, "product_name" to u.product?.name, "lot_code" to u.lot, "qty" to u.qty,
            "location_code" to u.place?.code, "nested" to (u.parent != null), "can_receive" to (u.place == null)) },
        "locations" to places.map { mapOf("id" to it.id, "code" to it.code, "name" to it.name) },
        "products" to products.map { mapOf("id" to it.id, "name" to it.name, "gtin" to it.gtin) }) + extra

    private fun code(req: JSONObject) = decodeGs1(req.optString("code").ifBlank { error("Introduceți un cod.") })

    private fun scan(ais: Map<String, String>): Map<String, Any?> {
        val alerts = mutableListOf<Map<String, String>>()
        fun alert(level: String, text: String) = alerts.add(mapOf("level" to level, "text" to text))
        val scan = mutableMapOf("gtin" to ais["01"], "sscc" to ais["00"], "lot" to ais["10"], "serial" to ais["21"], "alerts" to alerts)
        for ((name, known) in listOf("GTIN" to products.map { it.gtin }, "SSCC" to units.map { it.sscc })) {
            val code = scan[name.lowercase()] as String? ?: continue
            if (checkDigit(code.dropLast(1)) != code.last() - '0') alert("eroare", "Cifra de control a $name este greșită.")
            if (code !in known) alert("eroare", "$name necunoscut.")
        }
        products.find { it.gtin == ais["01"] }?.let { scan += mapOf("product_id" to it.id, "product_name" to it.name) }
        units.find { it.sscc == ais["00"] }?.let { scan += mapOf("sscc_id" to units.indexOf(it) + 1, "sscc_level" to it.level,
            "sscc_location" to it.place?.code, "sscc_status" to if (it.place == null) "nerecepționat" else "recepționat") }
        ais["17"]?.let(::expiry)?.let {
            val days = DAYS.between(today, it)
            scan["expiry"] = it
            if (days < 0) alert("eroare", "Produs expirat.") else if (days <= 30) alert("avertizare", "Expiră în $days zile.")
        }
        ais.keys.find { it.startsWith("310") }?.let { scan["weight"] = BigDecimal(ais[it]).movePointLeft(it[3] - '0').toPlainString() }
        return reply(null, "scan" to scan)
    }

    private fun receive(req: JSONObject, ais: Map<String, String>): Map<String, Any?> {
        val place = places.find { "${it.id}" == req.optString("location_id") } ?: error("Alegeți o locație.")
        ais["00"]?.let { sscc ->
            val unit = units.find { it.sscc == sscc } ?: error("SSCC necunoscut: $sscc")
            val got = units.filter { u -> generateSequence(u) { it.parent }.any { it == unit } }
            got.forEach { it.place = place }
            return reply("Unitatea $sscc a fost recepționată în ${place.code} (${got.size} unități).")
        }
        val p = products.find { it.gtin == ais["01"] } ?: error("GTIN necunoscut.")
        val line = Line(++lastLine, p, place, ais["10"], ais["21"], ais["17"]?.let(::expiry),
            req.optString("qty").ifBlank { "1" }, "%tF %<tT".format(LocalDateTime.now()))
        lines += line
        return reply("Recepționat: ${line.label()}.")
    }

    private fun suggest(req: JSONObject): Map<String, Any?> {
        val p = products.find { "${it.id}" == req.optString("product_id") } ?: error("Alegeți un produs.")
        val rows = lines.filter { it.product == p }
        val fefo = rows.filter { !it.expired() }.minByOrNull { it.expiry ?: LocalDate.MAX }
        val fifo = rows.minByOrNull { it.receivedAt }
        return reply(null, "suggestion" to mapOf("product_id" to p.id, "fefo" to fefo?.label(), "fefo_id" to fefo?.id,
            "fifo" to fifo?.label(), "differs" to (fefo != null && fifo != null && fefo != fifo), "rows" to rows.map { it.map() }))
    }

    private fun pick(req: JSONObject): Map<String, Any?> {
        val line = lines.find { "${it.id}" == req.optString("stock_id") } ?: error("Linie de stoc necunoscută.")
        lines -= line
        return reply("Linia ${line.label()} a fost eliberată.")
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex ->
            val (status, body) = try {
                val req = JSONObject(ex.requestBody.reader().readText())
                200 to when (req.optString("action")) {
                    "state" -> reply(null)
                    "scan" -> scan(code(req))
                    "receive" -> receive(req, code(req))
                    "suggest" -> suggest(req)
                    "pick" -> pick(req)
                    else -> error("Acțiune necunoscută.")
                }
            } catch (e: Exception) {
                400 to mapOf("ok" to false, "message" to e.message)
            }
            val bytes = JSONObject(body).toString().toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val port get() = server.address.port

    fun stop() = server.stop(0)
}
