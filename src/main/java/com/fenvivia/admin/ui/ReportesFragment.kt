/*
 * Runs an admin reports screen. The user picks a report type and fills only the parameters that
 * type uses, and the backend's JSON answer is drawn as a column of cards under a total line.
 * onViewCreated sets up the type menu, default dates and bank menu, then calls pintarParams and
 * cargarBancos. The generate button runs generar, which sends the request and passes the resulting
 * object to pintar. Three fields are shared across these steps: tipoSel decides both which inputs
 * are visible and which branch of pintar reads the JSON, and bancosIds and bancoSelId turn a bank
 * menu click into the id sent with the request.
 */
package com.fenvivia.admin.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fenvivia.admin.R
import com.fenvivia.admin.databinding.FragmentReportesBinding
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.util.esErrorSesion
import com.fenvivia.admin.util.fechaEs
import com.fenvivia.admin.util.fmtMonedaVe
import com.fenvivia.admin.util.fmtUsd
import com.fenvivia.admin.util.fmtVe
import com.fenvivia.admin.util.irALogin
import com.fenvivia.admin.util.toast
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Pantalla de REPORTES. Menú de tipo de reporte + parámetros (periodo, fechas,
 * banco) y el detalle del resultado en una lista de tarjetas.
 */
class ReportesFragment : Fragment() {

    /**
     * Holds a value only between onCreateView and onDestroyView, and is reset to null there so the
     * fragment drops its view references.
     */
    private var _binding: FragmentReportesBinding? = null
    /**
     * Throws a NullPointerException if read before onCreateView or after onDestroyView.
     */
    private val b get() = _binding!!

    // Catálogo de tipos de reporte (id interno → nombre legible).
    private val tipos = listOf(
        "morosidad" to "Morosidad por periodo",
        "estado_cuentas" to "Estado de cuentas",
        "saldos_bancos" to "Saldos de bancos",
        "movimientos_banco" to "Movimientos de banco",
        "cobrado_cargo" to "Cobrado por cargo"
    )
    /**
     * Internal id of the chosen type. It starts as "morosidad" to match tipos[0], which is the
     * label shown first in the menu.
     */
    private var tipoSel = "morosidad"
    /**
     * Matches the bank menu's labels by position, so a clicked position i maps to bancosIds[i].
     */
    private var bancosIds = listOf<Int>()
    /**
     * 0 means no bank is chosen, and generar then sends no id.
     */
    private var bancoSelId: Int = 0

    override fun onCreateView(inf: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _binding = FragmentReportesBinding.inflate(inf, c, false)
        return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        // Menú de tipos de reporte.
        b.spReporte.setAdapter(
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, tipos.map { it.second })
        )
        // Passing false sets the text without filtering the dropdown down to that single label.
        b.spReporte.setText(tipos[0].second, false)
        // Position i indexes tipos directly, because the adapter was built from tipos in the same
        // order.
        b.spReporte.setOnItemClickListener { _, _, i, _ ->
            tipoSel = tipos[i].first
            pintarParams()
        }

        // Uses Locale.US so the yyyy-MM-dd text has plain ASCII digits whatever the device locale
        // is.
        val hoy = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Keeps the current year and month and only moves the day to 1. As a result, "desde"
        // defaults to the start of this month, "hasta" to today and "periodo" to this month.
        val primerDia = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
        }.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it.time) }
        b.etDesde.setText(primerDia)
        b.etHasta.setText(hoy)
        b.etPeriodo.setText(SimpleDateFormat("yyyy-MM", Locale.US).format(Date()))

        // getOrNull falls back to 0 (no bank) if the clicked position has no matching id.
        b.spBancoRep.setOnItemClickListener { _, _, i, _ ->
            bancoSelId = bancosIds.getOrNull(i) ?: 0
        }
        b.btnGenerar.setOnClickListener { generar() }

        // Runs once here so the inputs shown match the initial tipoSel before any menu click.
        pintarParams()
        cargarBancos()
    }

    /** Muestra solo los parámetros que aplican según el tipo de reporte. */
    private fun pintarParams() {
        // Only "morosidad" uses the period, only "movimientos_banco" uses the bank, and both
        // "movimientos_banco" and "cobrado_cargo" use the date range. "estado_cuentas" and
        // "saldos_bancos" show no inputs. Hidden inputs keep their text, and generar still sends
        // them.
        b.tilPeriodo.visibility = if (tipoSel == "morosidad") View.VISIBLE else View.GONE
        b.tilBanco.visibility = if (tipoSel == "movimientos_banco") View.VISIBLE else View.GONE
        b.filaFechas.visibility = if (tipoSel == "movimientos_banco" || tipoSel == "cobrado_cargo")
            View.VISIBLE else View.GONE
    }

    /** Carga los bancos para el menú de banco. */
    private fun cargarBancos() {
        // Runs in the view lifecycle's scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext())
                val res = ApiClient.service(session.baseUrl).adminGet("catalogos")
                val data = ApiClient.exigirOk(res)
                val nombres = mutableListOf<String>()
                val ids = mutableListOf<Int>()
                // If the "bancos" array is missing, both lists stay empty and the menu ends up
                // with no entries.
                data.getAsJsonArray("bancos")?.forEach { el ->
                    val o = el.asJsonObject
                    ids.add(o.get("id").asInt)
                    // A bank with nombre_banco "Central" and moneda "USD" is labelled "Central
                    // (USD)".
                    nombres.add("${o.get("nombre_banco").asString} (${o.get("moneda").asString})")
                }
                bancosIds = ids
                b.spBancoRep.setAdapter(
                    ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, nombres)
                )
                // Selects the first bank in advance, so generating without touching the menu still
                // sends an id.
                if (ids.isNotEmpty()) {
                    bancoSelId = ids[0]
                    b.spBancoRep.setText(nombres[0], false)
                }
            } catch (_: Exception) { /* lista de bancos opcional */ }
        }
    }

    /** Tarjeta de un renglón del reporte. */
    private fun fila(titulo: String, detalle: String): View {
        val ctx = requireContext()
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 12 dp to pixels. For example, a density of 2.0 gives 24 px of padding on
            // every side.
            val p = (12 * resources.displayMetrics.density).toInt()
            setPadding(p, p, p, p)
            addView(TextView(ctx).apply {
                text = titulo; textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(ctx).apply {
                text = detalle; textSize = 13f
                setTextColor(ContextCompat.getColor(ctx, R.color.muted))
            })
        }
        return MaterialCardView(ctx).apply {
            cardElevation = 1f; radius = 12f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { val m = (5 * resources.displayMetrics.density).toInt(); setMargins(0, m, 0, m) }
            addView(col)
        }
    }

    /** Genera el reporte con los parámetros capturados. */
    private fun generar() {
        // Shows the loading overlay before the request starts. The finally block hides it whether
        // the request succeeds, fails or is cancelled.
        Cargando.mostrar(requireContext(), "Generando…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext())
                ApiClient.init(requireContext())
                val api = ApiClient.service(session.baseUrl)
                // Blank inputs are sent as null instead of empty strings. The bank id is included
                // only when it is not 0.
                val data = ApiClient.exigirOk(api.adminGet(
                    "reporte",
                    tipo = tipoSel,
                    periodo = b.etPeriodo.text.toString().trim().ifEmpty { null },
                    desde = b.etDesde.text.toString().trim().ifEmpty { null },
                    hasta = b.etHasta.text.toString().trim().ifEmpty { null },
                    id = if (bancoSelId != 0) bancoSelId else null
                ))
                pintar(data)
            } catch (e: Exception) {
                // Rethrows cancellation so that leaving the screen ends the coroutine instead of
                // being shown as an error toast.
                if (e is CancellationException) throw e
                // Session errors send the user to the login screen. Any other error shows its
                // message, or "Error" when it has none.
                if (esErrorSesion(e)) irALogin() else toast(e.message ?: "Error", true)
            } finally {
                Cargando.ocultar()
            }
        }
    }

    /** Pinta el resultado según el tipo de reporte (puro GSON, sin data class). */
    private fun pintar(d: JsonObject) {
        val cont = b.llResultados
        // Clears the previous result and hides the total line. Each branch below shows the total
        // line again if its report has one.
        cont.removeAllViews()
        b.tvTotal.visibility = View.GONE
        // An unknown type draws nothing and leaves tvVacio as it was.
        when (tipoSel) {
            "morosidad" -> {
                // Each row becomes a card titled with the owner and balance, with charged, paid
                // and pending counts below.
                val filas = d.getAsJsonArray("filas")
                b.tvTotal.text = "Saldo total: ${fmtUsd(d.get("total_saldo").asDouble)}"
                b.tvTotal.visibility = View.VISIBLE
                filas?.forEach { el ->
                    val o = el.asJsonObject
                    cont.addView(fila(
                        "${o.get("propietario").asString} — ${fmtUsd(o.get("saldo").asDouble)}",
                        "Cargado ${fmtUsd(o.get("total").asDouble)} · pagado ${fmtUsd(o.get("pagado").asDouble)} · ${o.get("pendientes").asInt} pend."
                    ))
                }
                // The empty-state text appears when the array is missing or has no elements.
                b.tvVacio.visibility = if ((filas?.size() ?: 0) == 0) View.VISIBLE else View.GONE
            }
            "cobrado_cargo" -> {
                val lista = d.getAsJsonArray("resumen")
                // The card detail shows payments, installments and the percentage exactly as the
                // double prints, e.g. 12.5 gives "12.5%".
                b.tvTotal.text = "Cobrado total: ${fmtUsd(d.get("total_usd").asDouble)}"
                b.tvTotal.visibility = View.VISIBLE
                lista?.forEach { el ->
                    val o = el.asJsonObject
                    cont.addView(fila(
                        "${o.get("cargo").asString} — ${fmtUsd(o.get("monto_usd").asDouble)}",
                        "${o.get("pagos").asInt} pagos · ${o.get("cuotas").asInt} cuotas · ${o.get("porcentaje").asDouble}%"
                    ))
                }
                b.tvVacio.visibility = if ((lista?.size() ?: 0) == 0) View.VISIBLE else View.GONE
            }
            "saldos_bancos" -> {
                // This report has no total line, so tvTotal stays hidden from the reset above.
                val filas = d.getAsJsonArray("filas")
                filas?.forEach { el ->
                    val o = el.asJsonObject
                    val mon = o.get("moneda").asString
                    // A null "real" shows as a dash, and a null "diferencia" leaves out the
                    // difference part completely.
                    val real = if (o.get("real").isJsonNull) "—" else fmtMonedaVe(mon, o.get("real").asDouble)
                    val dif = if (o.get("diferencia").isJsonNull) "" else " · dif. ${fmtVe(o.get("diferencia").asDouble)}"
                    cont.addView(fila(
                        "${o.get("banco").asString} ($mon) — esp. ${fmtMonedaVe(mon, o.get("esperado").asDouble)}",
                        "Ing. ${fmtMonedaVe(mon, o.get("ingresos").asDouble)} · egr. ${fmtMonedaVe(mon, o.get("egresos").asDouble)} · real $real$dif"
                    ))
                }
                b.tvVacio.visibility = if ((filas?.size() ?: 0) == 0) View.VISIBLE else View.GONE
            }
            "estado_cuentas" -> {
                val filas = d.getAsJsonArray("filas")
                b.tvTotal.text = "Deuda total: ${fmtUsd(d.get("total_deuda").asDouble)}"
                b.tvTotal.visibility = View.VISIBLE
                filas?.forEach { el ->
                    val o = el.asJsonObject
                    // A missing or null "ultimo_pago" becomes empty text, and the last-payment part
                    // is dropped.
                    val ult = o.get("ultimo_pago")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
                    cont.addView(fila(
                        "${o.get("propietario").asString} — ${fmtUsd(o.get("deuda").asDouble)}",
                        "${o.get("pendientes").asInt} pend. · favor ${fmtUsd(o.get("saldo_favor").asDouble)}" +
                            if (ult.isNotBlank()) " · últ. ${fechaEs(ult)}" else ""
                    ))
                }
                // Same empty-state rule as the other branches.
                b.tvVacio.visibility = if ((filas?.size() ?: 0) == 0) View.VISIBLE else View.GONE
            }
            "movimientos_banco" -> {
                val movs = d.getAsJsonArray("movimientos")
                val tot = d.getAsJsonObject("totales")
                // The header is built from top-level fields: the bank name, its currency and the
                // "totales" object's incomes, expenses and final balance.
                val mon = d.get("moneda").asString
                b.tvTotal.text = "${d.get("banco").asString}: ing. ${fmtMonedaVe(mon, tot.get("ingresos").asDouble)} · " +
                    "egr. ${fmtMonedaVe(mon, tot.get("egresos").asDouble)} · saldo ${fmtMonedaVe(mon, tot.get("saldo_final").asDouble)}"
                b.tvTotal.visibility = View.VISIBLE
                movs?.forEach { el ->
                    val o = el.asJsonObject
                    // The sign text comes from the server and is placed before the formatted
                    // amount, e.g. "-" and 150.0 give "-" followed by fmtVe's text for 150.0.
                    val signo = o.get("signo").asString
                    cont.addView(fila(
                        "${fechaEs(o.get("fecha").asString)} · $signo${fmtVe(o.get("monto").asDouble)}",
                        "${o.get("tipo").asString} · ${o.get("concepto").asString}"
                    ))
                }
                b.tvVacio.visibility = if ((movs?.size() ?: 0) == 0) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onDestroyView() {
        // Hides the overlay in case a report is still loading when the view goes away. The binding
        // is cleared last, after super has run.
        Cargando.ocultar()
        super.onDestroyView()
        _binding = null
    }
}
