/*
 * Runs the five reports of the reports tab and compares them with the server's figures. generar
 * picks a report by its dropdown position, fills the period and date fields and taps Generar. It
 * then returns the total line and the text of each result card. A second test approves a payment
 * directly through ApiClient and checks that later reports change. A third leaves the tab while
 * the server is busy and expects no error toast.
 */
package com.fenvivia.admin

import android.os.Looper
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.ui.MainActivity
import kotlinx.coroutines.runBlocking
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReportesTest : ConServidor() {
    private lateinit var a: MainActivity

    @Before
    fun abrir() {
        a = enPestana(R.id.nav_reportes)
        // The tab is ready once the bank dropdown shows its first bank.
        esperar { a.findViewById<AutoCompleteTextView>(R.id.spBancoRep)?.text.toString() == "Banesco (VES)" }
    }

    /** Picks the report, fills its parameters, taps Generar; gives the total and the cards. */
    private fun generar(tipo: Int, periodo: String = "", desde: String = "", hasta: String = ""): Pair<String, List<String>> {
        val sp = a.findViewById<AutoCompleteTextView>(R.id.spReporte)
        // Positions 0 to 4 are used below for, in order: delinquency for a period, account status,
        // bank balances, bank movements in a range and collected by charge.
        sp.onItemClickListener.onItemClick(null, null, tipo, 0)
        a.findViewById<EditText>(R.id.etPeriodo).setText(periodo)
        a.findViewById<EditText>(R.id.etDesde).setText(desde)
        a.findViewById<EditText>(R.id.etHasta).setText(hasta)
        val total = a.findViewById<TextView>(R.id.tvTotal)
        val cards = a.findViewById<android.widget.LinearLayout>(R.id.llResultados)
        // The previous report's figures are cleared, so only the new answer ends the wait.
        total.text = ""; cards.removeAllViews()
        tocar(a.findViewById(R.id.btnGenerar))
        esperar { total.text.isNotEmpty() || cards.childCount > 0 }
        // Each card's texts are joined with slashes, so a card reads as name — amount / details.
        return total.text.toString() to (0 until cards.childCount).map { textos(cards.getChildAt(it)).joinToString(" / ") }
    }

    @Test
    fun cincoReportesConLasCifrasDelServidor() {
        // For 2026-11, each owner's charged minus paid gives 60 − 0 = 60, 60 − 50 = 10 and 60 − 0
        // = 60, which sum to 130.
        assertEquals("Saldo total: \$130,00" to listOf(
            "Luis Pérez — \$60,00 / Cargado \$60,00 · pagado \$0,00 · 2 pend.",
            "María Gómez — \$10,00 / Cargado \$60,00 · pagado \$50,00 · 1 pend.",
            "José Rodríguez — \$60,00 / Cargado \$60,00 · pagado \$0,00 · 2 pend."), generar(0, periodo = "2026-11"))
        assertEquals("Deuda total: \$330,00" to listOf(
            "Luis Pérez — \$110,00 / 3 pend. · favor \$0,00 · últ. 05/10/2026",
            "María Gómez — \$60,00 / 2 pend. · favor \$0,00 · últ. 03/11/2026",
            "José Rodríguez — \$160,00 / 4 pend. · favor \$0,00"), generar(1))
        // Only the cards are compared: Banesco's real 12.000 against the expected 12.500 gives
        // dif. -500, and the USD bank has no real balance, shown as a dash.
        assertEquals(listOf(
            "Banesco (VES) — esp. Bs 12.500,00 / Ing. Bs 4.000,00 · egr. Bs 1.500,00 · real Bs 12.000,00 · dif. -500,00",
            "Mercantil Panamá (USD) — esp. \$ 530,00 / Ing. \$ 50,00 · egr. \$ 20,00 · real —"), generar(2).second)
        // November 1 to 30; the stub would use 9999 for an empty hasta, which sorts after any
        // date.
        assertEquals("Banesco: ing. Bs 4.000,00 · egr. Bs 1.500,00 · saldo Bs 12.500,00" to listOf(
            "03/11/2026 · +4.000,00 / ingreso · Pago #2 · María Gómez",
            "20/11/2026 · -1.500,00 / egreso · Pago de electricidad"), generar(3, desde = "2026-11-01", hasta = "2026-11-30"))
        assertEquals("Cobrado total: \$150,00" to listOf("Condominio — \$150,00 / 2 pagos · 3 cuotas · 100.0%"),
            generar(4, desde = "2026-10-01", hasta = "2026-12-31"))
    }

    @Test
    fun unPagoAprobadoCambiaElReporteSiguiente() {
        // Approves pago 3 on the server with no cuotas chosen, using the saved base URL and csrf,
        // without touching the screen.
        runBlocking {
            val s = SessionManager(app)
            ApiClient.exigirOk(ApiClient.service(s.baseUrl).aprobarPago(id = 3, cuotas = null, csrf = s.csrf))
        }
        // Pago 3 is USD 60: debt goes from 330 to 270, and collected goes from 150 to 210, now
        // over 3 pagos and 5 cuotas.
        assertEquals("Deuda total: \$270,00", generar(1).first)
        assertEquals("Cobrado total: \$210,00" to listOf("Condominio — \$210,00 / 3 pagos · 5 cuotas · 100.0%"),
            generar(4, desde = "2026-10-01", hasta = "2026-12-31"))
    }

    @Test
    fun salirMientrasSeGeneraNoMuestraError() {
        // The server is still busy with the report when the user goes to another tab.
        synchronized(servidor) {
            tocar(a.findViewById(R.id.btnGenerar))
            a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_pendientes
            // Runs the work the tap and tab change put on the main looper before the lock is
            // released and the server can answer.
            shadowOf(Looper.getMainLooper()).idle()
        }
        esperar { a.findViewById<RecyclerView>(R.id.rvPagos)?.adapter?.itemCount == 2 }
        // However the report's request ends after the tab change, no toast may appear.
        assertNull(toast())
    }
}
