/*
 * Sends a form of string fields as a JSON POST and turns the server's JSON reply into a
 * DepotSnapshot. The call method writes the body, reads the reply from the success or error
 * stream, and requires "ok" to be true before snapshot maps each top-level key through its own
 * mapper. The helpers text and intOrNull turn absent or JSON-null keys into null, and toList turns
 * an absent array into an empty list. Any failure reaches the caller as an IllegalStateException
 * with a readable message.
 */
package com.example.gs1laborator.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Client minimal, fără biblioteci externe (HttpURLConnection din SDK-ul Android). */
class DepozitApi {

    /** POST cu body JSON; ridică [IllegalStateException] cu mesajul serverului la eşec. */
    fun call(url: String, fields: Map<String, String>): DepotSnapshot {
        // Every value is put as a JSON string, so numeric fields reach the server as strings.
        val body = JSONObject().apply {
            for ((key, value) in fields) put(key, value)
        }
        // The address is trimmed first, so stray spaces around a typed URL do not break parsing.
        val connection = (URL(url.trim()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        // The body is written before responseCode is read, because reading the code completes the
        // request.
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        val code = connection.responseCode
        // Non-2xx replies may still carry the server's JSON, so the error stream is read to get
        // its message; a null stream leaves an empty string, which then fails parsing.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

        // Any unparsable body, empty included, is reported as the server not responding instead of
        // as the parse error.
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw IllegalStateException("Serverul nu a r\u0103spuns. Verifica\u021bi adresa \u0219i c\u0103 XAMPP ruleaz\u0103.")
        }
        // A missing "ok" counts as false, and a missing message falls back to the generic text.
        if (!json.optBoolean("ok")) {
            throw IllegalStateException(json.optString("message", "Opera\u021bia a e\u0219uat."))
        }
        return snapshot(json)
    }

    /**
     * Absent arrays become empty lists and absent objects become null, so a partial reply still
     * builds a snapshot.
     */
    private fun snapshot(json: JSONObject): DepotSnapshot = DepotSnapshot(
        message = json.text("message"),
        scan = json.optJSONObject("scan")?.scan(),
        stock = json.optJSONArray("stock").toList { stock(it) },
        units = json.optJSONArray("units").toList { unit(it) },
        locations = json.optJSONArray("locations").toList { place(it) },
        products = json.optJSONArray("products").toList { product(it) },
        suggestion = json.optJSONObject("suggestion")?.let { suggestion(it) },
    )

    private fun JSONObject.scan() = ScanInfo(
        gtin = text("gtin"),
        lot = text("lot"),
        expiry = text("expiry"),
        serial = text("serial"),
        weight = text("weight"),
        sscc = text("sscc"),
        productId = intOrNull("product_id"),
        productName = text("product_name"),
        alerts = optJSONArray("alerts").toList { AlertItem(it.optString("level"), it.optString("text")) },
        ssccId = intOrNull("sscc_id"),
        ssccLevel = text("sscc_level"),
        ssccLocation = text("sscc_location"),
        ssccStatus = text("sscc_status"),
    )

    /**
     * Only the lot and serial codes can be null here; other missing fields become 0 or "" through
     * optInt and optString.
     */
    private fun stock(json: JSONObject) = StockItem(
        id = json.optInt("id"),
        productId = json.optInt("product_id"),
        locationCode = json.optString("location_code"),
        productName = json.optString("product_name"),
        lotCode = json.text("lot_code"),
        serialCode = json.text("serial_code"),
        expiry = json.optString("expiry"),
        qty = json.optString("qty"),
        unit = json.optString("unit"),
        receivedAt = json.optString("received_at"),
        state = json.optString("state"),
    )

    private fun unit(json: JSONObject) = LogisticUnit(
        id = json.optInt("id"),
        sscc = json.optString("sscc"),
        level = json.optString("level"),
        parentSscc = json.text("parent_sscc"),
        productName = json.text("product_name"),
        lotCode = json.text("lot_code"),
        qty = json.optString("qty"),
        locationCode = json.text("location_code"),
        nested = json.optBoolean("nested"),
        canReceive = json.optBoolean("can_receive"),
    )

    private fun place(json: JSONObject) = Place(
        id = json.optInt("id"),
        code = json.optString("code"),
        name = json.optString("name"),
    )

    private fun product(json: JSONObject) = ProductChoice(
        id = json.optInt("id"),
        name = json.optString("name"),
        gtin = json.optString("gtin"),
    )

    /**
     * fefoId keeps "absent" apart from 0 through intOrNull, while productId falls back to 0.
     */
    private fun suggestion(json: JSONObject) = PickSuggestion(
        productId = json.optInt("product_id"),
        fefo = json.text("fefo"),
        fefoId = json.intOrNull("fefo_id"),
        fifo = json.text("fifo"),
        differs = json.optBoolean("differs"),
        rows = json.optJSONArray("rows").toList { stock(it) },
    )
}

/**
 * The isNull check keeps a JSON null from reading as the string "null"; blank values such as "  "
 * also give null.
 */
private fun JSONObject.text(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

/**
 * A present but non-numeric value gives 0 from optInt, not null.
 */
private fun JSONObject.intOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

private fun <T> JSONArray?.toList(map: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    // getJSONObject throws if any element is not an object.
    return (0 until length()).map { map(getJSONObject(it)) }
}
