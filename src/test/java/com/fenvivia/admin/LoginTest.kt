/*
 * Drives the login screen under Robolectric against the server inherited from ConServidor. With
 * the right key, the screen must finish, open MainActivity and leave the email and a non-empty
 * csrf in SessionManager. With a wrong key, it must show the server's message and start nothing.
 * The forgot-key button first asks for an email, then sends one recovery request.
 */
package com.fenvivia.admin

import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.ui.LoginActivity
import com.fenvivia.admin.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : ConServidor() {
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Fills the form on a fresh login screen and taps Entrar; callers wait with esperar before
     * asserting on the outcome.
     */
    private fun entrar(clave: String) = login().apply {
        findViewById<android.widget.EditText>(R.id.etEmail).setText("admin@fenvivia.com")
        findViewById<android.widget.EditText>(R.id.etClave).setText(clave)
        tocar(findViewById(R.id.btnEntrar))
    }

    @Test
    fun entraConCorreoYClaveYGuardaLaSesion() {
        val a = entrar("admin123")
        esperar { a.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        val s = SessionManager(app)
        assertEquals("admin@fenvivia.com", s.email)
        assertTrue(s.csrf.isNotEmpty())
        // Next start: the saved session opens the main screen directly.
        val otra = login()
        // isFinishing is true right after setup with no wait, so the saved session redirects while
        // the screen is being created.
        assertTrue(otra.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(otra).nextStartedActivity.component?.className)
    }

    @Test
    fun claveErradaMuestraElMensajeDelServidor() {
        val a = entrar("mala")
        esperar { toast() != null }
        assertEquals("Correo o contraseña incorrectos.", toast())
        assertFalse(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)
        // An empty csrf shows that the failed attempt saved no session.
        assertEquals("", SessionManager(app).csrf)
    }

    @Test
    fun recuperarClave() {
        val a = login()
        a.findViewById<android.view.View>(R.id.btnOlvido).performClick()
        // With the email empty, the first tap only shows this toast, read with no wait, so
        // datos.recuperaciones ends with just the one address from the second tap.
        assertEquals("Escriba su correo para recuperar la contraseña.", toast())
        a.findViewById<android.widget.EditText>(R.id.etEmail).setText("admin@fenvivia.com")
        a.findViewById<android.view.View>(R.id.btnOlvido).performClick()
        esperar { toast()!!.startsWith("Le enviamos") }
        assertEquals(listOf("admin@fenvivia.com"), datos.recuperaciones)
    }
}
