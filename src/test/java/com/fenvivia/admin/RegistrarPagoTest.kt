/*
 * Fills and sends the register-payment form on its tab: owner, currency, amount, type, bank,
 * reference, concept, date and the approve switch. The receipt file comes back through a faked
 * system picker. The first test sends the form twice, once pending and once approved, and checks
 * every stored field, the uploaded bytes and the receipt number. The second checks that an empty
 * amount is stopped before any request.
 */
package com.fenvivia.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.fenvivia.admin.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegistrarPagoTest : ConServidor() {
    private lateinit var a: MainActivity
    private fun <T : android.view.View> v(id: Int) = a.findViewById<T>(id)

    @Before
    fun abrir() {
        a = enPestana(R.id.nav_registrar)
        // The form is ready once the owner dropdown has its three owners.
        esperar { v<AutoCompleteTextView>(R.id.spPropietario)?.adapter?.count == 3 }
    }

    /**
     * Calls the dropdown's item listener directly with the position, as tapping that item would;
     * view and id are passed as null and 0.
     */
    private fun elegir(id: Int, pos: Int) = v<AutoCompleteTextView>(id).onItemClickListener.onItemClick(null, null, pos, 0)

    private fun llenar(monto: String, aprobar: Boolean) {
        // Positions are not ids: owner 2, type 1 and bank 0 are expected to be stored as
        // propietarioId 3, tipoPagoId 2 and bancoId 1.
        elegir(R.id.spPropietario, 2)
        // The second argument false sets the text without filtering the dropdown, so the currency
        // is given as text rather than by position.
        v<AutoCompleteTextView>(R.id.spMoneda).setText("VES", false)
        v<EditText>(R.id.etMonto).setText(monto)
        elegir(R.id.spTipoPago, 1)
        elegir(R.id.spBanco, 0)
        v<EditText>(R.id.etReferencia).setText("3344")
        v<EditText>(R.id.etConcepto).setText("Cuota diciembre")
        v<EditText>(R.id.etFecha).setText("2026-12-15")
        v<Switch>(R.id.swAprobar).isChecked = aprobar
        // The receipt comes back from the system picker.
        tocar(v(R.id.btnComprobante))
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        val f = File(app.cacheDir, "transferencia.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Returns the picker's result as if the file had been chosen; the screen shows its name
        // once it has taken the file.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        esperar { v<android.widget.TextView>(R.id.tvComprobante).text == "transferencia.png" }
        tocar(v(R.id.btnRegistrar))
    }

    @Test
    fun registraElPagoConTodosSusDatosYSuArchivo() {
        llenar("2400", aprobar = false)
        esperar { toast() == "Pago registrado. Queda pendiente de aprobación." }
        val p = datos.pagos.last()
        assertEquals(listOf(3, "VES", 2400.0, 2, 1, "3344", "Cuota diciembre", "2026-12-15", "pendiente"),
            listOf(p.propietarioId, p.moneda, p.monto, p.tipoPagoId, p.bancoId, p.referencia, p.concepto, p.fechaPago, p.estado))
        // The server holds the upload under the pago's comprobante name with the same four bytes.
        assertEquals(listOf<Byte>(1, 2, 3, 4), datos.subidos[p.comprobante]!!.bytes.toList())
        // A successful send clears the amount field.
        assertEquals("", v<EditText>(R.id.etMonto).text.toString())
        v<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_pendientes
        // On the pending tab the new pago makes a third row.
        esperar { v<RecyclerView>(R.id.rvPagos)?.adapter?.itemCount == 3 }

        v<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_registrar
        esperar { v<AutoCompleteTextView>(R.id.spPropietario)?.adapter?.count == 3 }
        llenar("2400", aprobar = true)
        // The approved registration gets receipt 1003, and datos.recibos must hold exactly one
        // receipt with that number for the new pago.
        esperar { toast() == "Pago registrado y aprobado. Recibo N° 1003." }
        assertNotNull(datos.recibos.singleOrNull { it.numero == 1003 && it.pagoId == datos.pagos.last().id })
    }

    @Test
    fun sinMontoNoSeEnvia() {
        llenar("", aprobar = false)
        // Read with no wait: the form refuses the empty amount itself, so datos still has five
        // pagos.
        assertEquals("Indique un monto mayor a cero.", toast())
        assertEquals(5, datos.pagos.size)
    }
}
