/*
 * Draws a single Compose screen that drives a depot server through DepozitApi. Every button builds
 * string fields with an "action" key and passes them to send, which calls the API on the IO
 * dispatcher at the typed server address. A successful reply replaces the snapshot, and the scan
 * details, alerts, location and product chips, FEFO/FIFO suggestion, stock lines and logistic
 * units are all redrawn from it. The scanner activity is started for a result; its code fills the
 * Cod field and is sent as a scan at once. The chosen location and product stay in local state,
 * and only their ids go out with receive and suggest.
 */
package com.example.gs1laborator

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gs1laborator.data.DepotSnapshot
import com.example.gs1laborator.data.DepozitApi
import com.example.gs1laborator.data.Place
import com.example.gs1laborator.data.ProductChoice
import com.example.gs1laborator.data.StockItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The one screen: a navy header with both logos, then the form on paper. */
@Composable
fun LaboratorApp() = MaterialTheme(lightColorScheme(primary = colorResource(R.color.navy))) {
    val navy = colorResource(R.color.navy)
    val orange = colorResource(R.color.orange)
    val white = colorResource(R.color.white)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same client serves every recomposition rather than a new one each time.
    val api = remember { DepozitApi() }
    var url by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The quantity starts at "1" and stays text; it is sent to the server exactly as typed, with
    // no check here.
    var qty by remember { mutableStateOf("1") }
    // Null until the first successful reply, so the chip rows, the suggestion and both lists stay
    // empty until then.
    var snap by remember { mutableStateOf<DepotSnapshot?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var location by remember { mutableStateOf<Place?>(null) }
    var product by remember { mutableStateOf<ProductChoice?>(null) }
    // Off the main thread; a failure only shows its message.
    fun send(vararg fields: Pair<String, String>) = scope.launch {
        // The whole try gives the new message. On success it is the reply's own message, which may
        // be null and then clears the old text. On failure snap is left as it was, so the last
        // lists stay on screen.
        message = try {
            withContext(Dispatchers.IO) { api.call(url, mapOf(*fields)) }.also { snap = it }.message
        } catch (e: Exception) {
            // An exception with no message falls back to its toString, so a failure always shows
            // some text.
            e.message ?: e.toString()
        }
    }
    // A result with no data, or with no EXTRA_CODE extra (a cancelled scan, for example), is
    // ignored, and the Cod field keeps its text.
    val scanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra(ScannerActivity.EXTRA_CODE)?.let {
            code = it
            // Sends the scanned value itself rather than reading the code state back.
            send("action" to "scan", "code" to it)
        }
    }
    Column(Modifier.fillMaxSize().background(colorResource(R.color.paper))) {
        // The header runs under the status bar, its content below it.
        Row(Modifier.fillMaxWidth().background(navy).statusBarsPadding().padding(12.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            Image(painterResource(R.drawable.aristarch), "Aristarch", Modifier.size(40.dp))
            // weight(1f) takes the spare width, which pushes the second logo to the right edge.
            Text(stringResource(R.string.app_name), Modifier.weight(1f), white, 20.sp, fontWeight = FontWeight.Bold)
            Image(painterResource(R.drawable.softok), "Softok", Modifier.size(40.dp))
        }
        // Only this part scrolls, so the header stays fixed above it.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(12.dp), Arrangement.spacedBy(8.dp)) {
            Field("Adresa serverului", url) { url = it }
            Field("Cod", code) { code = it }
            // Scrolls sideways so the three buttons stay on one line on narrow screens.
            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                Button({ scanner.launch(Intent(context, ScannerActivity::class.java)) }) { Text("Scanează") }
                // The typed code goes out as is, even when empty; checking it is left to the
                // server, whose message then shows below.
                Button({ send("action" to "scan", "code" to code) }) { Text("Verifică") }
                Button({ send("action" to "state") }) { Text("Actualizează") }
            }
            message?.let { Text(it, color = navy, fontWeight = FontWeight.Bold) }
            // Only the fields the reply filled are listed. Weight gets a unit appended, so "1.5"
            // shows as "Greutate: 1.5 kg".
            snap?.scan?.let { s ->
                listOf("GTIN" to s.gtin, "Lot" to s.lot, "Expiră" to s.expiry, "Serie" to s.serial,
                    "Greutate" to s.weight?.let { "$it kg" }, "SSCC" to s.sscc, "Produs" to s.productName,
                    "Nivel" to s.ssccLevel, "Locație" to s.ssccLocation, "Stare" to s.ssccStatus,
                ).forEach { (name, value) -> value?.let { Text("$name: $it") } }
                s.alerts.forEach {
                    // Alerts of level "eroare" get an orange band and any other level a navy one,
                    // both with white text.
                    Text("${it.level}: ${it.text}", Modifier.fillMaxWidth().background(if (it.level == "eroare") orange else navy)
                        .padding(6.dp), white)
                }
            }
            // Location chips are labelled by their code. With none chosen, receive sends an empty
            // location_id.
            Choices(snap?.locations.orEmpty(), location, { it.code }) { location = it }
            Field("Cantitate", qty) { qty = it }
            // Uses the Cod text as it now stands, so a scanned or checked code can be received
            // without retyping it.
            Button({ send("action" to "receive", "code" to code, "location_id" to (location?.id?.toString() ?: ""), "qty" to qty) }) {
                Text("Recepție")
            }
            Choices(snap?.products.orEmpty(), product, { it.name }) { product = it }
            // Suggest needs only the product id; with no product chosen, an empty product_id is
            // sent.
            Button({ send("action" to "suggest", "product_id" to (product?.id?.toString() ?: "")) }) { Text("Sugestie FEFO/FIFO") }
            snap?.suggestion?.let { s ->
                Text("FEFO: ${s.fefo ?: "-"}")
                Text("FIFO: ${s.fifo ?: "-"}")
                Text(if (s.differs) "FEFO și FIFO diferă" else "FEFO și FIFO coincid", fontWeight = FontWeight.Bold)
                s.rows.forEach { Text(it.line()) }
                // The release button appears only when the suggestion names a FEFO stock id, and
                // it sends that id as a pick.
                s.fefoId?.let { id -> Button({ send("action" to "pick", "stock_id" to "$id") }) { Text("Eliberează FEFO") } }
            }
            // Both lists are drawn from whatever the latest successful reply holds, whichever
            // action produced it.
            snap?.let { s ->
                Text("Stoc", fontWeight = FontWeight.Bold)
                s.stock.forEach { Text(it.line()) }
                Text("Unități logistice", fontWeight = FontWeight.Bold)
                s.units.forEach {
                    // One line per unit: SSCC, level, product, quantity and place, then the parent
                    // SSCC when nested and a flag while the unit can still be received, as in
                    // "059400000000000028 cutie … · în 059400000000000011 · de recepționat".
                    Text("${it.sscc} ${it.level} ${it.productName ?: ""} ${it.qty} · ${it.locationCode ?: "-"}" +
                        (it.parentSscc?.let { p -> " · în $p" } ?: "") + if (it.canReceive) " · de recepționat" else "")
                }
            }
        }
    }
}

/**
 * A null lot shows as "-", and the other fields print as they come. An empty expiry therefore
 * leaves "exp.  ·", as in a line starting "#5 Iaurt natural 140g · A-02 · lot - · exp.  · 7 buc".
 */
private fun StockItem.line() =
    "#$id $productName · $locationCode · lot ${lotCode ?: "-"} · exp. $expiry · $qty $unit · $state"

/**
 * A single-line, full-width text field; its label is the text the tests use to find it.
 */
@Composable
private fun Field(label: String, value: String, change: (String) -> Unit) =
    OutlinedTextField(value, change, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)

/** A row of chips, one per item; the chosen one is orange. */
@Composable
private fun <T> Choices(items: List<T>, chosen: T?, name: (T) -> String, choose: (T) -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
        // A chip counts as chosen when it equals chosen by ==. Tapping a chip only reports it
        // through choose, so there is no way to deselect here.
        items.forEach {
            Text(name(it), Modifier.background(colorResource(if (it == chosen) R.color.orange else R.color.white))
                .clickable { choose(it) }.padding(10.dp, 6.dp), colorResource(if (it == chosen) R.color.white else R.color.navy))
        }
    }
