/*
 * Signs the administrator in, or skips straight to MainActivity when a CSRF token is already
 * stored. Login and password recovery both fetch the login page first to get a fresh token, then
 * post the form through ApiService. The Cargando overlay shows during each request and is hidden
 * in finally and again in onDestroy. A successful login stores the token and email in
 * SessionManager and replaces this activity with MainActivity.
 */
package com.fenvivia.admin.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fenvivia.admin.databinding.ActivityLoginBinding
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.ApiService
import com.fenvivia.admin.net.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before the early return, so ApiClient is initialised even when the form is
        // skipped.
        ApiClient.init(this)
        // La sesión y sus cookies persisten: con token guardado se entra directo.
        if (SessionManager(this).csrf.isNotEmpty()) { abrirPrincipal(); return }
        // The binding is only inflated when the form is shown, and entrar and recuperar can only
        // run from its buttons, so the lateinit is always set when they run.
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnEntrar.setOnClickListener { entrar() }
        binding.btnOlvido.setOnClickListener { recuperar() }
    }

    private fun aviso(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** Abre public/login.php (inicia la cookie de sesión) y lee el token CSRF de su formulario. */
    private suspend fun tokenPagina(api: ApiService): String {
        val html = api.loginPage().string()
        // For markup like name="csrf" type="hidden" value="abc", this yields "abc". If value comes
        // before name, there is no match and the empty string is sent as the token.
        return Regex("name=\"csrf\"[^>]*value=\"([^\"]*)\"").find(html)?.groupValues?.get(1) ?: ""
    }

    private fun entrar() {
        val email = binding.etEmail.text.toString().trim()
        val clave = binding.etClave.text.toString()
        // The email is trimmed but the password is not, so spaces in the password count. Either
        // field being empty stops before any request.
        if (email.isEmpty() || clave.isEmpty()) { aviso("Ingrese correo y contraseña."); return }
        Cargando.mostrar(this, "Ingresando…")
        lifecycleScope.launch {
            try {
                val session = SessionManager(this@LoginActivity)
                val api = ApiClient.service(session.baseUrl)
                val token = tokenPagina(api)
                val j = ApiClient.exigirOk(api.login(email = email, password = clave, csrf = token))
                // A non-null "csrf" in the reply wins. If the reply has no "csrf" or it is JSON
                // null, the token from the page is kept.
                session.csrf = j.get("csrf")?.takeIf { !it.isJsonNull }?.asString ?: token
                session.email = email
                abrirPrincipal()
            } catch (e: Exception) {
                // Rethrowing lets coroutine cancellation, for example when the activity is
                // destroyed, end quietly instead of showing an error toast.
                if (e is CancellationException) throw e
                aviso(ApiClient.mensaje(e))
            } finally {
                Cargando.ocultar()
            }
        }
    }

    private fun recuperar() {
        val email = binding.etEmail.text.toString().trim()
        if (email.isEmpty()) { aviso("Escriba su correo para recuperar la contraseña."); return }
        Cargando.mostrar(this, "Enviando…")
        lifecycleScope.launch {
            try {
                val api = ApiClient.service(SessionManager(this@LoginActivity).baseUrl)
                val j = ApiClient.exigirOk(api.recuperarClave(email = email, csrf = tokenPagina(api)))
                aviso(j.get("mensaje").asString)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                aviso(ApiClient.mensaje(e))
            } finally {
                Cargando.ocultar()
            }
        }
    }

    private fun abrirPrincipal() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen from the back stack, so Back from the main screen
        // does not return here.
        finish()
    }

    override fun onDestroy() {
        // Hides the overlay if the activity goes away while a request is still running.
        Cargando.ocultar()
        super.onDestroy()
    }
}
