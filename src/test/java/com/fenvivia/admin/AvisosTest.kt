/*
 * Exercises the inbox tab: listing new messages, opening one (which removes its row and marks it
 * read on the server), switching between read and new, replying, and writing to chosen owners or
 * to all. Each test opens the tab after login and waits for four rows, both in the adapter and
 * laid out, because the helpers read only visible children.
 */
package com.fenvivia.admin

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenvivia.admin.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

// A tall screen, so that every row of the inbox is laid out.
@Config(qualifiers = "h1200dp")
class AvisosTest : ConServidor() {
    private lateinit var a: MainActivity
    /**
     * Looked up on every access; it is null until the tab's view exists.
     */
    private val lista get() = a.findViewById<RecyclerView>(R.id.rvAvisos)

    @Before
    fun abrir() {
        a = enPestana(R.id.nav_avisos)
        // The adapter can hold four items before the rows are laid out, so both counts are
        // checked.
        esperar { lista?.adapter?.itemCount == 4 && lista.childCount == 4 }
    }

    /**
     * The second visible text of each row is taken as its subject.
     */
    private fun asuntos() = (0 until lista.childCount).map { textos(lista.getChildAt(it))[1] }
    /**
     * Returns the first laid-out row showing this subject, and throws if no row shows it.
     */
    private fun fila(asunto: String) = (0 until lista.childCount).map { lista.getChildAt(it) }.first { asunto in textos(it) }

    @Test
    fun abrirMensajesLosMarcaLeidosYQuitaSoloSuFila() {
        assertEquals(listOf("Consulta sobre la cuota", "Filtración en el techo", "Pago reportado: José Rodríguez",
            "Pago reportado: Luis Pérez"), asuntos())
        tocar(fila("Consulta sobre la cuota"))
        // dialogo matches on a title prefix, so "Consulta" finds the message's dialog.
        assertTrue(textos(dialogo("Consulta").window!!.decorView).any { "incluye el fondo de reserva" in it })
        esperar { lista.childCount == 3 }
        // The next row was bound below the removed one.
        tocar(fila("Filtración en el techo"))
        esperar { lista.childCount == 2 }
        assertEquals(listOf("Pago reportado: José Rodríguez", "Pago reportado: Luis Pérez"), asuntos())
        // After two opens, the server data has exactly messages 1, 2 and 3 marked read.
        assertEquals(listOf(1, 2, 3), datos.mensajes.filter { it.leido }.map { it.id })

        // The read filter shows three messages, and the new filter goes back to the same two rows.
        tocar(a.findViewById(R.id.btnLeidos))
        esperar { lista.adapter?.itemCount == 3 }
        tocar(a.findViewById(R.id.btnNuevos))
        esperar { lista.adapter?.itemCount == 2 && lista.childCount == 2 }
        // A reported payment opens its detail in Pendientes.
        tocar(fila("Pago reportado: Luis Pérez"))
        dialogo("Pago #4")
        assertEquals(R.id.nav_pendientes, a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId)
    }

    @Test
    fun respondeUnMensaje() {
        fun responder(texto: String) {
            tocar(fila("Filtración en el techo").findViewById(R.id.btnResponder))
            val d = dialogo("Responder: Filtración en el techo")
            vistas<EditText>(d.window!!.decorView).single().setText(texto)
            tocar(d.getButton(AlertDialog.BUTTON_POSITIVE))
        }
        // A reply of only spaces is refused with a toast. The stored replies below show that only
        // the second text reached the server.
        responder("  ")
        assertEquals("Escriba su respuesta.", toast())
        responder("Mañana va el plomero.")
        esperar { toast() == "Respuesta enviada a Luis Pérez." }
        assertEquals(listOf("Mañana va el plomero."), datos.mensajes.first { it.id == 1 }.respuestas)
    }

    @Test
    fun escribeAPropietariosElegidosOATodos() {
        fun escribir(asunto: String, elegidos: List<Int>) {
            tocar(a.findViewById(R.id.btnEscribir))
            val d = dialogo("Nuevo mensaje · Residencias El Parque")
            // Clicks positions 0 and 2 of the dialog's owner list, which the server records as
            // owners 1 and 3. With no clicks, the message goes to all three.
            elegidos.forEach { d.listView.performItemClick(null, it, it.toLong()) }
            d.findViewById<EditText>(R.id.etAsunto)!!.setText(asunto)
            d.findViewById<EditText>(R.id.etCuerpo)!!.setText("Corte de agua el sábado.")
            tocar(d.getButton(AlertDialog.BUTTON_POSITIVE))
        }
        // An empty subject is refused even when an owner is chosen.
        escribir("", listOf(0))
        assertEquals("Asunto y mensaje son obligatorios.", toast())
        escribir("Aviso", listOf(0, 2))
        esperar { toast() == "Mensaje enviado a 2 propietario(s)." }
        escribir("Aviso general", emptyList())
        esperar { toast() == "Mensaje enviado a 3 propietario(s)." }
        assertEquals(listOf("Aviso" to listOf(1, 3), "Aviso general" to listOf(1, 2, 3)), datos.enviados.map { it.asunto to it.destinos })
    }
}
