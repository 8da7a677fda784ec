/*
 * Shows the admin's list of pending payments and lets the admin approve or reject each one. cargar
 * fetches "pagos_pendientes", turns the loosely typed JSON rows into PagoPendiente items and binds
 * them to PendientesAdapter. Tapping a row calls detalle, which fetches "pago_detalle" and opens a
 * dialog with one checkbox per installment. From that dialog, aprobar sends the checked
 * installment ids, while pedirMotivo asks for a reason and then rejects. Each network step shows
 * Cargando, runs in a coroutine tied to the view lifecycle, and hides Cargando in finally.
 */
package com.fenvivia.admin.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenvivia.admin.R
import com.fenvivia.admin.data.CuotaPendiente
import com.fenvivia.admin.data.PagoPendiente
import com.fenvivia.admin.databinding.FragmentPendientesBinding
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.util.esErrorSesion
import com.fenvivia.admin.util.fechaEs
import com.fenvivia.admin.util.fmtUsd
import com.fenvivia.admin.util.irALogin
import com.fenvivia.admin.util.toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class PendientesFragment : Fragment() {

    /**
     * Backing binding, non-null only between onCreateView and onDestroyView. b throws if read
     * outside that window.
     */
    private var _b: FragmentPendientesBinding? = null
    private val b get() = _b!!
    private var adapter: PendientesAdapter? = null
    /**
     * Replaced as a whole on every cargar and handed to the adapter. aprobar and the reject action
     * read it afterwards to decide whether to show the empty message.
     */
    private var pagos: MutableList<PagoPendiente> = mutableListOf()

    override fun onCreateView(inf: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentPendientesBinding.inflate(inf, c, false); return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        b.rvPagos.layoutManager = LinearLayoutManager(requireContext())
        b.btnRecargar.setOnClickListener { cargar() }
        cargar()
    }

    /**
     * Only this method calls ApiClient.init. detalle, aprobar and the reject action are reached
     * only from rows or dialogs that exist after a successful load here, so they rely on that
     * init.
     */
    private fun cargar() {
        Cargando.mostrar(requireContext(), "Cargando pendientes…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext())
                ApiClient.init(requireContext())
                val api = ApiClient.service(session.baseUrl)
                val resp = ApiClient.exigirOk(api.adminGet("pagos_pendientes"))
                // Gson reads untyped JSON numbers as Double when the target is Map<String, Any>,
                // which is why id is cast to Double. For example, id 42 arrives as 42.0 and toInt
                // gives 42. A missing id makes the cast throw, and the catch below handles it.
                val raw: List<Map<String, Any>> = Gson().fromJson(resp.getAsJsonArray("pagos"),
                    object : TypeToken<List<Map<String, Any>>>(){}.type) ?: emptyList()
                // Other fields fall back to defaults. The owner's name joins nombre and apellido
                // and then trims, so a missing apellido yields "Ana" rather than "Ana ".
                pagos = raw.map { m ->
                    PagoPendiente(
                        id = (m["id"] as Double).toInt(),
                        propietario = "${m["nombre"] ?: ""} ${m["apellido"] ?: ""}".trim(),
                        moneda = m["moneda"] as? String ?: "USD",
                        monto = m["monto"] as? Double ?: 0.0,
                        montoUsd = m["monto_usd"] as? Double ?: 0.0,
                        referencia = m["referencia"] as? String ?: "",
                        fecha = m["fecha_pago"] as? String ?: "",
                        tipoPago = m["tipo_pago_nombre"] as? String ?: "",
                        banco = m["nombre_banco"] as? String ?: ""
                    )
                }.toMutableList()
                b.tvVacio.visibility = if (pagos.isEmpty()) View.VISIBLE else View.GONE
                adapter = PendientesAdapter(pagos) { detalle(it.id) }
                b.rvPagos.adapter = adapter
                // An optional argument naming a payment to open at once; 0 means none. Removing it
                // after use stops a reload from opening the dialog again.
                val pref = arguments?.getInt("resaltar_pago_id", 0) ?: 0
                if (pref != 0 && pagos.any { it.id == pref }) {
                    detalle(pref); arguments?.remove("resaltar_pago_id")
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops normally instead of showing it
                // as an error toast.
                if (e is CancellationException) throw e
                // Session errors send the user to login; any other failure shows its message.
                if (esErrorSesion(e)) irALogin() else toast(e.message ?: "Error al cargar", true)
            } finally { Cargando.ocultar() }
        }
    }

    private fun detalle(pagoId: Int) {
        Cargando.mostrar(requireContext(), "Cargando pago…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext())
                val api = ApiClient.service(session.baseUrl)
                val resp = ApiClient.exigirOk(api.adminGet("pago_detalle", pagoId))
                val p = resp.getAsJsonObject("pago")
                val prop = ((p.get("nombre")?.asString ?: "") + " " + (p.get("apellido")?.asString ?: "")).trim()
                val cuotas: List<CuotaPendiente> = Gson().fromJson(
                    resp.getAsJsonArray("cuotas"),
                    object : TypeToken<List<CuotaPendiente>>(){}.type) ?: emptyList()
                // A missing or malformed "sugeridas" array becomes an empty set instead of failing
                // the whole dialog.
                val sugeridas: Set<Int> = try {
                    resp.getAsJsonArray("sugeridas").map { it.asInt }.toSet()
                } catch (e: Exception) { emptySet() }

                val box = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(48, 16, 48, 0)
                }
                val info = TextView(requireContext()).apply {
                    // Nullable fields pass through takeIf { !it.isJsonNull }, so a null referencia
                    // shows "—" and a null bank adds no " · " suffix.
                    text = "$prop\n${p.get("moneda")?.asString} ${p.get("monto")?.asDouble} " +
                        "(≈ ${fmtUsd(p.get("monto_usd")?.asDouble ?: 0.0)})\n" +
                        "Ref: ${p.get("referencia")?.takeIf { !it.isJsonNull }?.asString ?: "—"} · " +
                        fechaEs(p.get("fecha_pago")?.takeIf { !it.isJsonNull }?.asString) + "\n" +
                        "${p.get("tipo_pago_nombre")?.takeIf { !it.isJsonNull }?.asString ?: ""}" +
                        (p.get("nombre_banco")?.takeIf { !it.isJsonNull }?.asString?.let { " · $it" } ?: "")
                    textSize = 14f
                }
                box.addView(info)

                // The link is added only when comprobante_url is present, non-null and not blank.
                // Tapping it hands the URL to any app that handles ACTION_VIEW.
                val comp = if (p.has("comprobante_url") && !p.get("comprobante_url").isJsonNull)
                    p.get("comprobante_url").asString else ""
                if (comp.isNotBlank()) {
                    val link = TextView(requireContext()).apply {
                        text = "📎 Ver comprobante"; textSize = 14f; setPadding(0, 12, 0, 4)
                        setTextColor(ContextCompat.getColor(requireContext(), R.color.primario))
                        setOnClickListener {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(comp)))
                        }
                    }
                    box.addView(link)
                }

                val tvCuotas = TextView(requireContext()).apply {
                    text = "\nAplicar a cuotas (vacío = las más antiguas):"; textSize = 14f
                }
                box.addView(tvCuotas)

                // Pairs each installment id with its checkbox, so the approve button reads the
                // checked state when it is clicked, not when the dialog is built.
                val checks = mutableListOf<Pair<Int, CheckBox>>()
                if (cuotas.isEmpty()) {
                    box.addView(TextView(requireContext()).apply {
                        text = "Sin cuotas pendientes (quedará como saldo a favor)."; textSize = 13f
                    })
                }
                // Sin cuotas sugeridas se marcan todas
                val marcadas = if (sugeridas.isEmpty()) cuotas.map { it.id }.toSet() else sugeridas
                for (c in cuotas) {
                    val cb = CheckBox(requireContext()).apply {
                        text = "${c.periodo} · ${c.concepto} · saldo ${fmtUsd(c.saldo)}"
                        textSize = 13f
                        isChecked = c.id in marcadas
                    }
                    checks.add(c.id to cb); box.addView(cb)
                }
                val scroll = ScrollView(requireContext()).apply { addView(box) }

                // The dialog is shown inside try, and Cargando is hidden in finally right after.
                AlertDialog.Builder(requireContext())
                    .setTitle("Pago #${p.get("id")?.asInt}")
                    .setView(scroll)
                    .setNegativeButton("Cerrar", null)
                    .setNeutralButton("Rechazar") { _, _ -> pedirMotivo(pagoId) }
                    .setPositiveButton("Aprobar y aplicar") { _, _ ->
                        val elegidas = checks.filter { it.second.isChecked }.map { it.first }
                        aprobar(pagoId, elegidas)
                    }
                    .show()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                toast(e.message ?: "Error", true)
            } finally { Cargando.ocultar() }
        }
    }

    private fun aprobar(pagoId: Int, cuotas: List<Int>) {
        Cargando.mostrar(requireContext(), "Aprobando…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext())
                val api = ApiClient.service(session.baseUrl)
                // An empty selection is sent as null. The dialog's label tells the admin that an
                // empty choice means the oldest installments. The CSRF token comes from the
                // session.
                val resp = api.aprobarPago(id = pagoId, cuotas = cuotas.ifEmpty { null }, csrf = session.csrf)
                val r = ApiClient.exigirOk(resp)
                toast(r.get("mensaje").asString, true)
                // On success, the row is removed by payment id rather than by list position.
                adapter?.quitarPorId(pagoId)
                if (pagos.isEmpty()) b.tvVacio.visibility = View.VISIBLE
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                toast(e.message ?: "Error al aprobar", true)
            } finally { Cargando.ocultar() }
        }
    }

    /**
     * Builds the rejection-reason dialog. The reason is trimmed and sent even if it ends up empty.
     */
    private fun pedirMotivo(pagoId: Int) {
        val input = EditText(requireContext()).apply {
            hint = "Motivo (lo verá el propietario)"
            minLines = 2
        }
        val cont = FrameLayout(requireContext()).apply {
            setPadding(48, 24, 48, 0); addView(input)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Rechazar pago")
            .setView(cont)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Rechazar") { _, _ ->
                val motivo = input.text.toString().trim()
                // The request starts from the dialog's click handler, still scoped to the
                // fragment's view lifecycle.
                Cargando.mostrar(requireContext(), "Rechazando…")
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val session = SessionManager(requireContext())
                        val api = ApiClient.service(session.baseUrl)
                        val r = ApiClient.exigirOk(api.rechazarPago(id = pagoId, motivo = motivo, csrf = session.csrf))
                        toast(r.get("mensaje").asString, true)
                        adapter?.quitarPorId(pagoId)
                        if (pagos.isEmpty()) b.tvVacio.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        toast(e.message ?: "Error al rechazar", true)
                    } finally { Cargando.ocultar() }
                }
            }
            .show()
    }

    /**
     * Hides any loader still open from a cancelled request before the view goes away. The binding
     * is cleared last so nothing reads a stale view.
     */
    override fun onDestroyView() {
        Cargando.ocultar()
        super.onDestroyView()
        _b = null
    }
}
