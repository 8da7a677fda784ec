/*
 * Lists downloadable PDF documents of three kinds and opens the chosen one in PdfViewerActivity.
 * The kind dropdown drives pintarModo, which switches between an owner picker for budgets and a
 * text search for receipts. buscar then either builds one budget card locally or queries the
 * "documentos" endpoint and builds one card per receipt. Each card's "Ver" button calls descargar,
 * which fetches the bytes, writes them under the cache "pdfs" folder and starts the viewer with
 * that path. Owner ids from cargarPropietarios sit in propIds in the same order as the dropdown
 * labels, so a clicked position maps to an id.
 */
package com.fenvivia.admin.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fenvivia.admin.R
import com.fenvivia.admin.databinding.FragmentDocumentosBinding
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.util.esErrorSesion
import com.fenvivia.admin.util.fechaEs
import com.fenvivia.admin.util.fmtMonedaVe
import com.fenvivia.admin.util.irALogin
import com.fenvivia.admin.util.toast
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Documentos: recibos de pagos/mensuales (buscar) y presupuestos (generar por propietario). */
class DocumentosFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; b throws if read outside that span.
     */
    private var _b: FragmentDocumentosBinding? = null
    private val b get() = _b!!

    /**
     * Each pair links the key sent to the server as kind, and compared in buscar, to its dropdown
     * label; click positions index this list, so order matters.
     */
    private val kinds = listOf("pagos" to "Recibos de pagos", "mensuales" to "Recibos mensuales", "presupuestos" to "Presupuestos")
    private var kindSel = "pagos"
    /**
     * Parallel to the owner dropdown, so index i holds the id of the label at position i;
     * propSelId 0 means no owner chosen, which buscar rejects.
     */
    private var propIds: List<Int> = emptyList()
    private var propSelId = 0

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentDocumentosBinding.inflate(i, c, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.spKind.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, kinds.map { it.second }))
        // Passing false sets the starting label without filtering the dropdown, matching the
        // default kindSel "pagos".
        b.spKind.setText(kinds[0].second, false)
        b.spKind.setOnItemClickListener { _, _, pos, _ -> kindSel = kinds[pos].first; pintarModo() }
        // A position beyond the loaded ids falls back to 0, the not-selected value.
        b.spPropietarioDoc.setOnItemClickListener { _, _, pos, _ -> propSelId = propIds.getOrNull(pos) ?: 0 }
        b.btnBuscar.setOnClickListener { buscar() }
        // Locale.US keeps the digits ASCII, so the prefilled month passes the pattern check in
        // buscar.
        b.etPeriodo.setText(SimpleDateFormat("yyyy-MM", Locale.US).format(Date()))
        // The layout is painted for the default kind first, while owners load asynchronously.
        pintarModo(); cargarPropietarios()
    }

    /** En "presupuestos" se selecciona propietario y se genera; en recibos se busca al cliente. */
    private fun pintarModo() {
        val esPres = kindSel == "presupuestos"
        b.tilPropietario.visibility = if (esPres) View.VISIBLE else View.GONE
        b.etBuscar.isEnabled = !esPres
        b.btnBuscar.text = if (esPres) "Generar" else "Buscar"
        // Switching kind clears earlier cards, so results of one kind never stay under another.
        b.llResultados.removeAllViews(); b.tvVacio.visibility = View.VISIBLE
    }

    private fun cargarPropietarios() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val api = ApiClient.service(SessionManager(requireContext()).baseUrl)
                val r = ApiClient.exigirOk(api.adminGet("catalogos"))
                val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                val props: List<Map<String, Any>> = Gson().fromJson(r.getAsJsonArray("propietarios"), type) ?: emptyList()
                // Gson turns every JSON number in a Map<String, Any> into a Double, so the id is
                // cast to Double and then truncated to Int. A missing list leaves the owner list
                // empty.
                propIds = props.map { (it["id"] as Double).toInt() }
                // Labels are built in the same order as propIds, which keeps position-to-id lookup
                // valid.
                b.spPropietarioDoc.setAdapter(ArrayAdapter(requireContext(),
                    android.R.layout.simple_list_item_1, props.map { "${it["nombre"]} ${it["apellido"]}" }))
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine end quietly when the view goes away
                // instead of showing an error toast.
                if (e is CancellationException) throw e
                // Session errors send the user to login; any other failure is shown as a toast.
                if (esErrorSesion(e)) irALogin() else toast(e.message ?: "Error", true)
            }
        }
    }

    /** Tarjeta con título, detalle y botón "Ver" (descarga y abre el PDF). */
    private fun tarjeta(titulo: String, detalle: String, alVer: () -> Unit): View {
        // d is 12dp in pixels, e.g. density 2.0 gives 24 px of padding on every side.
        val ctx = requireContext(); val d = (12 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(d, d, d, d)
            addView(TextView(ctx).apply { text = titulo; textSize = 14f; setTypeface(typeface, Typeface.BOLD) })
            addView(TextView(ctx).apply { text = detalle; textSize = 13f; setTextColor(ContextCompat.getColor(ctx, R.color.muted)) })
            addView(Button(ctx).apply {
                // Density is truncated before multiplying, so at density 2.75 the minimum is 2 *
                // 36 = 72 px rather than 99.
                text = "Ver"; minHeight = resources.displayMetrics.density.toInt() * 36; textSize = 12f
                setOnClickListener { alVer() }
            })
        }
        return MaterialCardView(ctx).apply {
            cardElevation = 1f; radius = 12f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, (5 * resources.displayMetrics.density).toInt(), 0, (5 * resources.displayMetrics.density).toInt()) }
            addView(box)
        }
    }

    private fun buscar() {
        if (kindSel == "presupuestos") {
            // Generar el PDF del presupuesto del propietario en un período.
            if (propSelId == 0) { toast("Seleccione el propietario.", true); return }
            val per = b.etPeriodo.text.toString().trim()
            // Needs four digits, a dash and two digits; a value like 1234-5 is rejected because
            // the month has one digit.
            if (!per.matches(Regex("\\d{4}-\\d{2}"))) { toast("Periodo aaaa-mm.", true); return }
            val nombre = "presupuesto_${propSelId}_${per}.pdf"
            // No request is made here: one card is shown at once and the download only happens
            // when Ver is tapped.
            val cont = b.llResultados; cont.removeAllViews(); b.tvVacio.visibility = View.GONE
            cont.addView(tarjeta("Presupuesto $per", b.spPropietarioDoc.text.toString()) {
                descargar("api/download.php?accion=presupuesto&propietario_id=$propSelId&periodo=$per", nombre)
            })
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The loader is shown inside try so the finally block always hides it, even on
                // failure.
                Cargando.mostrar(requireContext(), "Buscando…")
                val session = SessionManager(requireContext())
                ApiClient.init(requireContext())
                val api = ApiClient.service(session.baseUrl)
                // Blank search text or period are passed as null rather than as empty strings.
                val r = ApiClient.exigirOk(api.adminGet("documentos",
                    q = b.etBuscar.text.toString().trim().ifEmpty { null },
                    periodo = b.etPeriodo.text.toString().trim().ifEmpty { null }, kind = kindSel))
                val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                // A missing "recibos" array yields an empty list, which shows the empty message
                // below.
                val lista: List<Map<String, Any>> = Gson().fromJson(r.getAsJsonArray("recibos"), type) ?: emptyList()
                val cont = b.llResultados; cont.removeAllViews()
                b.tvVacio.visibility = if (lista.isEmpty()) View.VISIBLE else View.GONE
                lista.forEach { x ->
                    val id = (x["id"] as Double).toInt()
                    val nombre = "recibo_${x["numero"]}.pdf"
                    cont.addView(tarjeta("Recibo N° ${x["numero"]} · ${x["concepto"]}",
                        "${x["nombre"]} ${x["apellido"]} · ${fechaEs(x["fecha"] as? String)} · " +
                        fmtMonedaVe((x["moneda"] as? String) ?: "USD", x["monto"] as? Double ?: 0.0)) {
                        // The file is fetched by receipt id but saved under the receipt number.
                        descargar("api/download.php?accion=recibo&id=$id", nombre)
                    })
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (esErrorSesion(e)) irALogin() else toast(e.message ?: "Error", true)
            } finally { Cargando.ocultar() }
        }
    }

    private fun descargar(url: String, nombre: String) {
        // Shown before the coroutine starts; the coroutine's finally block hides it.
        Cargando.mostrar(requireContext(), "Descargando…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val api = ApiClient.service(SessionManager(requireContext()).baseUrl)
                // The network read and, below, the file write run on the IO dispatcher; the rest
                // resumes on the main thread.
                val bytes = withContext(Dispatchers.IO) {
                    api.descargar(url).bytes()
                }
                // mkdirs creates the folder on first use; a repeated name overwrites the earlier
                // file.
                val dir = File(requireContext().cacheDir, "pdfs").apply { mkdirs() }
                val f = File(dir, nombre)
                withContext(Dispatchers.IO) { f.writeBytes(bytes) }
                // The viewer receives the absolute path and display name as the "ruta" and
                // "nombre" extras.
                startActivity(Intent(requireContext(), PdfViewerActivity::class.java)
                    .putExtra("ruta", f.absolutePath).putExtra("nombre", nombre))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (esErrorSesion(e)) irALogin() else toast(e.message ?: "No se pudo descargar.", true)
            } finally { Cargando.ocultar() }
        }
    }

    /**
     * Hides any open loader so it does not outlive the view, then drops the binding.
     */
    override fun onDestroyView() { Cargando.ocultar(); super.onDestroyView(); _b = null }
}
