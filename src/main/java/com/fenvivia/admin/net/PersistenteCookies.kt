package com.fenvivia.admin.net

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Cookies en memoria: se pierden al cerrar la app. Las vencidas se descartan. */
open class MemoriaCookies : CookieJar {
    protected val galletas = mutableMapOf<String, Cookie>()

    protected fun clave(c: Cookie) = "${c.name}@${c.domain}${c.path}"

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { galletas[clave(it)] = it }
        descartarVencidas()
        guardar()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (descartarVencidas()) guardar()
        return galletas.values.filter { it.matches(url) }
    }

    /** Olvida todas las cookies (cierre de sesión). */
    @Synchronized
    fun limpiar() {
        galletas.clear()
        guardar()
    }

    private fun descartarVencidas(): Boolean {
        val ahora = System.currentTimeMillis()
        return galletas.values.removeAll { it.expiresAt < ahora }
    }

    protected open fun guardar() {}
}

/** Cookies guardadas en SharedPreferences: la sesión sobrevive a un reinicio de la app. */
class PersistenteCookies(context: Context) : MemoriaCookies() {
    private val prefs = context.getSharedPreferences("fenvivia_admin_cookies", Context.MODE_PRIVATE)

    init {
        prefs.all.values.forEach { v ->
            // Una entrada ilegible se ignora.
            try {
                val c = decode(v as String).aCookie()
                galletas[clave(c)] = c
            } catch (_: Exception) {}
        }
    }

    override fun guardar() {
        val ed = prefs.edit().clear()
        galletas.forEach { (k, c) -> ed.putString(k, encode(c.aGalleta())) }
        ed.apply()
    }
}
