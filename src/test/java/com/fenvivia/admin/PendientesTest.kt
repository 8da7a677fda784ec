/*
 * Covers the pending-payments tab of MainActivity: the list and the detail dialog with its cuota
 * checkboxes and receipt link. It also tests approving on the ticked cuotas, rejecting with a
 * reason, and a cash payment with no bank or reference. Each test starts with a session and the
 * main screen open, and abrir waits until the list shows two pending payments. Outcomes are
 * checked on screen and in datos, so both the app's request and its effect on the server are
 * verified.
 */
package com.fenvivia.admin

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenvivia.admin.ui.MainActivity
import com.fenvivia.stub.Pago
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class PendientesTest : ConServidor() {
    private lateinit var a: MainActivity
    private val lista get() = a.findViewById<RecyclerView>(R.id.rvPagos)

    @Before
    fun abrir() {
        sesion()
        a = principal()
        // The list exists once the first tab's view does.
        esperar { lista?.adapter?.itemCount == 2 }
    }

    private fun abrirPago(propietario: String): AlertDialog {
        // Waits until every row is attached as a child; otherwise first could find no row with the
        // owner and throw NoSuchElementException.
        esperar { lista.childCount == lista.adapter!!.itemCount }
        tocar((0 until lista.childCount).map { lista.getChildAt(it) }.first { propietario in textos(it) })
        // The detail dialog is found by a title starting with Pago #.
        return dialogo("Pago #")
    }

    /**
     * The dialog's checkboxes in view order, one per pending cuota of the owner.
     */
    private fun marcadas(d: AlertDialog) = vistas<CheckBox>(d.window!!.decorView)

    @Test
    fun listaYDetalleDeUnPago() {
        assertTrue(pantalla(a).contains("José Rodríguez"))
        assertTrue(pantalla(a).contains("USD 60.0 · ref. 778 · 10/12/2026 · Transferencia · Banco: Mercantil Panamá | \$60,00 USD"))
        val d = abrirPago("José Rodríguez")
        val texto = textos(d.window!!.decorView).joinToString("\n")
        assertTrue(texto, texto.contains("José Rodríguez\nUSD 60.0 (≈ \$60,00)\nRef: 778 · 10/12/2026\nTransferencia · Mercantil Panamá"))
        // The owner's pending cuotas, with the ones the amount covers ticked.
        assertEquals(listOf("2026-10 · Condominio · saldo \$50,00" to true, "2026-11 · Condominio · saldo \$50,00" to true,
            "2026-11 · Fondo de reserva · saldo \$10,00" to false, "2026-12 · Condominio · saldo \$50,00" to false),
            marcadas(d).map { it.text.toString() to it.isChecked })
        tocar(vistas<android.widget.TextView>(d.window!!.decorView).first { it.text == "📎 Ver comprobante" })
        val ver = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ver.action)
        // The link is the server base plus uploads/ and the stored file name, the way the stub's
        // pago_detalle builds comprobante_url.
        assertEquals("${servidor.url}uploads/comprobante_3.txt", ver.dataString)
        // Recargar asks the server again.
        tocar(a.findViewById(R.id.btnRecargar))
        esperar { lista.adapter?.itemCount == 2 }
    }

    @Test
    fun apruebaEnLasCuotasMarcadasYRechazaConMotivo() {
        var d = abrirPago("José Rodríguez")
        // Unticks November's Condominio cuota and ticks the reserve fund instead; the test then
        // expects USD 60 applied as 50 to cuota 9 and 10 to cuota 11, leaving 0 as saldo a favor.
        marcadas(d)[1].isChecked = false
        marcadas(d)[2].isChecked = true
        tocar(d.getButton(AlertDialog.BUTTON_POSITIVE))
        esperar { toast() == "Pago aprobado. Recibo N° 1003." }
        // The approved payment leaves the list: two pending become one.
        assertEquals(1, lista.adapter!!.itemCount)
        val pago = datos.pagos.first { it.id == 3 }
        assertEquals("aprobado", pago.estado)
        assertEquals(listOf(9 to 50.0, 11 to 10.0), datos.aplicaciones.filter { it.pagoId == 3 }.map { it.cuotaId to it.monto })
        assertEquals(0.0, datos.saldoFavor(3), 0.001)

        d = abrirPago("Luis Pérez")
        tocar(d.getButton(AlertDialog.BUTTON_NEUTRAL))
        // Rechazar opens a second dialog that asks for the reason.
        val motivo = dialogo("Rechazar pago")
        vistas<EditText>(motivo.window!!.decorView).single().setText("La referencia no aparece en el banco")
        tocar(motivo.getButton(AlertDialog.BUTTON_POSITIVE))
        esperar { toast() == "Pago rechazado." }
        assertEquals(0, lista.adapter!!.itemCount)
        assertTrue(a.findViewById<android.view.View>(R.id.tvVacio).isShown)
        // The reason is stored exactly as typed; the stub trims it and refuses a blank one.
        assertEquals("rechazado" to "La referencia no aparece en el banco", datos.pagos.first { it.id == 4 }.let { it.estado to it.motivo })
    }

    @Test
    fun sinCuotasMarcadasSeAplicaALasMasAntiguas() {
        val d = abrirPago("Luis Pérez")
        marcadas(d).forEach { it.isChecked = false }
        tocar(d.getButton(AlertDialog.BUTTON_POSITIVE))
        esperar { toast()?.startsWith("Pago aprobado") == true }
        // Bs 2000 at 40 = 50 USD: the oldest open cuota of Luis is November's.
        assertEquals(listOf(2 to 50.0), datos.aplicaciones.filter { it.pagoId == 4 }.map { it.cuotaId to it.monto })
        // The bank movement keeps the payment's own currency amount, Bs 2000, not its USD value.
        assertEquals(2000.0, datos.movimientos.last().monto, 0.0)
    }

    @Test
    @Config(qualifiers = "h1200dp") // every row laid out
    fun unPagoEnEfectivoSinBancoNiReferencia() {
        // Adds the pago while holding the servidor lock, the same lock ReportesTest holds to keep
        // the server busy, so datos is not changed in the middle of an answer.
        synchronized(servidor) { datos.pagos.add(Pago(id = 6, propietarioId = 2, monto = 30.0, fechaPago = "2026-12-14", tipoPagoId = 3)) }
        tocar(a.findViewById(R.id.btnRecargar))
        esperar { lista.adapter?.itemCount == 3 }
        val texto = textos(abrirPago("María Gómez").window!!.decorView).joinToString("\n")
        // A missing reference shows as a dash, and a payment with no bank shows only its type,
        // Efectivo for tipoPagoId 3.
        assertTrue(texto, texto.contains("María Gómez\nUSD 30.0 (≈ \$30,00)\nRef: — · 14/12/2026\nEfectivo\n"))
    }
}
