/*
 * Exercises the main screen's frame: choosing the condominium when none is selected, changing it
 * from the title and changing the password from the account dialog. It also covers logging out and
 * falling back to login once the server has ended the session. Each case checks the screen,
 * SessionManager and the server's datos. Logout and the expired session also check the shared
 * cookie jar ApiClient.cookies.
 */
package com.fenvivia.admin

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.ui.LoginActivity
import com.fenvivia.admin.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrincipalTest : ConServidor() {
    private fun titulo(a: MainActivity) = a.findViewById<android.widget.TextView>(R.id.tvTitulo).text.toString()
    /**
     * Null until the pending list exists, so the waits compare it with a count rather than
     * dereferencing it.
     */
    private fun filas(a: MainActivity) = a.findViewById<RecyclerView>(R.id.rvPagos)?.adapter?.itemCount

    @Test
    fun eligeElCondominioAlEntrarYLoCambiaDesdeElTitulo() {
        sesion(elegir = false)
        val a = principal()
        // Two condominiums and none chosen: the choice can't be skipped.
        val d = dialogo("Condominio")
        assertEquals(false, shadowOf(d).isCancelable)
        // Position 1 is Torre Sol, which has one pending payment; the stub's
        // seleccionar_condominio stores it only if the id is among the user's condominiums.
        d.listView.performItemClick(null, 1, 1)
        esperar { titulo(a) == "Pagos pendientes · Torre Sol" && filas(a) == 1 }
        assertEquals(2, datos.usuarios[0].seleccionado)

        a.findViewById<android.view.View>(R.id.tvTitulo).performClick()
        dialogo("Condominio").listView.performItemClick(null, 0, 0)
        esperar { titulo(a) == "Pagos pendientes · Residencias El Parque" && filas(a) == 2 }
        // The choice is kept both locally in SessionManager and on the server.
        assertEquals(1, SessionManager(app).condominioId)
        assertEquals(1, datos.usuarios[0].seleccionado)
    }

    @Test
    fun cambiaLaClaveYSaleDeLaCuenta() {
        sesion()
        val a = principal()
        esperar { filas(a) == 2 }
        // Opens the account dialog, titled with the user's email, and submits its three fields in
        // order: current key, new key, repeated key.
        fun guardar(actual: String, nueva: String, repite: String) {
            a.findViewById<android.view.View>(R.id.btnCuenta).performClick()
            val d = dialogo("admin@fenvivia.com")
            val campos = vistas<EditText>(d.window!!.decorView)
            campos[0].setText(actual); campos[1].setText(nueva); campos[2].setText(repite)
            tocar(d.getButton(AlertDialog.BUTTON_POSITIVE))
        }
        // A five-letter new key and a repeat that does not match both get the same toast, read
        // with no wait, so they are refused before any request.
        guardar("admin123", "corta", "corta")
        assertEquals("Verifique la clave nueva.", toast())
        guardar("admin123", "nueva123", "nueva124")
        assertEquals("Verifique la clave nueva.", toast())
        guardar("admin123", "nueva123", "nueva123")
        esperar { toast() == "Contraseña actualizada." }
        assertEquals("nueva123", datos.usuarios[0].clave)

        a.findViewById<android.view.View>(R.id.btnSalir).performClick()
        var siguiente: Intent? = null
        esperar { shadowOf(a).nextStartedActivity?.also { siguiente = it } != null }
        assertEquals(LoginActivity::class.java.name, siguiente!!.component?.className)
        // CLEAR_TASK is required so that back cannot return to the main screen after logout.
        assertTrue(siguiente!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", SessionManager(app).csrf)
        // Logout must clear both the saved csrf and the cookies held for the server URL.
        assertTrue(ApiClient.cookies!!.loadForRequest(servidor.url).isEmpty())
    }

    @Test
    fun sesionVencidaTerminaEnElLogin() {
        sesion()
        val a = principal()
        esperar { filas(a) == 2 }
        // The web system ends the session; the app still holds its cookie.
        runBlocking { ApiClient.service(servidor.url.toString()).logout(csrf = SessionManager(app).csrf) }
        // The next request meets the ended session and must lead to login, clearing the local
        // session the same way logout does.
        a.findViewById<android.view.View>(R.id.btnRecargar).performClick()
        var siguiente: Intent? = null
        esperar { shadowOf(a).nextStartedActivity?.also { siguiente = it } != null }
        assertEquals(LoginActivity::class.java.name, siguiente!!.component?.className)
        assertEquals("", SessionManager(app).csrf)
        assertTrue(ApiClient.cookies!!.loadForRequest(servidor.url).isEmpty())
    }
}
