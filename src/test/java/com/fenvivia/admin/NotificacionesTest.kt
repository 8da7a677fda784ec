/*
 * Checks the alerts for pending payments and unread messages: those posted when MainActivity
 * resumes, those posted by AvisosWorker run through WorkManager, and what tapping one opens.
 * Titles are read from the shadow NotificationManager and compared sorted, so posting order does
 * not matter. Before a second round, each test cancels all notifications, so anything posted
 * afterwards is new. That second round must post only what the first did not.
 */
package com.fenvivia.admin

import android.app.NotificationManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fenvivia.admin.net.AvisosWorker
import com.fenvivia.admin.net.CANAL_AVISOS
import com.fenvivia.stub.Mensaje
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

class NotificacionesTest : ConServidor() {
    private val gestor get() = app.getSystemService(NotificationManager::class.java)
    private val avisos get() = shadowOf(gestor)
    private fun titulos() = avisos.allNotifications.map { shadowOf(it).contentTitle.toString() }.sorted()

    /**
     * The four alerts the tests expect from the starting data: two unread messages and two pending
     * payments.
     */
    private val todos = listOf("Mensaje: Consulta sobre la cuota", "Mensaje: Filtración en el techo",
        "💰 Pago reportado: José Rodríguez", "💰 Pago reportado: Luis Pérez")

    /** Runs AvisosWorker once through WorkManager; gives its final state. */
    private fun correrWorker(): WorkInfo.State {
        val pedido = OneTimeWorkRequestBuilder<AvisosWorker>().build()
        val wm = WorkManager.getInstance(app)
        wm.enqueue(pedido)
        var estado: WorkInfo.State? = null
        // get() waits on the future; each poll keeps the latest state, a null info just keeps the
        // wait going, and the loop ends on any finished state.
        esperar { wm.getWorkInfoById(pedido.id).get()?.state?.also { estado = it }?.isFinished == true }
        return estado!!
    }

    @Test
    fun alVolverALaPantallaAvisaUnaVezCadaNovedad() {
        sesion()
        // The periodic poll would run at once beside the check on resume; here its first run waits a day.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(ReflectionHelpers.getStaticField(AvisosWorker::class.java, "NOMBRE"),
            ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<AvisosWorker>(15, TimeUnit.MINUTES).setInitialDelay(1, TimeUnit.DAYS).build())
        val c = Robolectric.buildActivity(com.fenvivia.admin.ui.MainActivity::class.java).setup()
        // The test expects all four alerts after the first resume; after cancelAll, only the newly
        // added message may appear, so alerts already given are not repeated.
        esperar { titulos() == todos }
        // Every alert posted here uses the single channel CANAL_AVISOS.
        assertEquals(CANAL_AVISOS, avisos.allNotifications.map { it.channelId }.distinct().single())
        gestor.cancelAll()
        datos.mensajes.add(Mensaje(9, 3, "Llave del portón", "Perdí la llave del portón.", "2026-12-12"))
        c.pause().resume()
        esperar { titulos() == listOf("Mensaje: Llave del portón") }
    }

    @Test
    fun elWorkerAvisaLoNuevoYNadaMas() {
        assertEquals(WorkInfo.State.SUCCEEDED, correrWorker())
        // Without a session the worker still succeeds but posts nothing.
        assertEquals(0, avisos.size())
        sesion()
        assertEquals(WorkInfo.State.SUCCEEDED, correrWorker())
        assertEquals(todos, titulos())
        gestor.cancelAll()
        assertEquals(WorkInfo.State.SUCCEEDED, correrWorker())
        // A run after cancelAll posts nothing again, so the worker does not repeat alerts it
        // already gave.
        assertEquals(0, avisos.size())
    }

    @Test
    fun tocarUnAvisoAbreElPagoOLosMensajes() {
        sesion()
        assertEquals(WorkInfo.State.SUCCEEDED, correrWorker())
        // Takes the Intent saved in the matching notification's contentIntent and starts
        // MainActivity with it, as a tap on the alert would.
        fun abrir(titulo: String) = Robolectric.buildActivity(com.fenvivia.admin.ui.MainActivity::class.java,
            shadowOf(avisos.allNotifications.first { shadowOf(it).contentTitle == titulo }.contentIntent).savedIntent).setup().get()
        abrir("💰 Pago reportado: Luis Pérez")
        // The payment alert is expected to open the detail dialog of payment 4.
        dialogo("Pago #4")
        val m = abrir("Mensaje: Filtración en el techo")
        // The message alert is expected to switch to the Mensajes view, whose list reaches four
        // items.
        esperar { m.findViewById<RecyclerView>(R.id.rvAvisos)?.adapter?.itemCount == 4 }
        assertEquals("Mensajes", m.findViewById<android.widget.TextView>(R.id.tvTitulo).text)
    }
}
