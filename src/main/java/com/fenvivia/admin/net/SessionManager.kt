/*
 * Keeps the administrator's session in a private SharedPreferences file. Each property reads or
 * writes its own key on every access, so separate instances built from any Context share the same
 * values. An empty string or 0 means nothing is stored, and the base URL falls back to a string
 * resource.
 */
package com.fenvivia.admin.net

import android.content.Context
import com.fenvivia.admin.R

/** Sesión guardada del administrador: token CSRF, correo, condominio elegido y servidor. */
class SessionManager(context: Context) {
    /**
     * The application context is kept, so an instance created from an Activity does not hold that
     * Activity.
     */
    private val ctx = context.applicationContext
    private val prefs = ctx.getSharedPreferences("fenvivia_admin_sesion", Context.MODE_PRIVATE)

    /**
     * Setters use apply(), so the disk write happens later, but reads in the same process already
     * see the new value.
     */
    var csrf: String
        get() = prefs.getString("csrf", "") ?: ""
        set(v) = prefs.edit().putString("csrf", v).apply()

    var email: String
        get() = prefs.getString("email", "") ?: ""
        set(v) = prefs.edit().putString("email", v).apply()

    var condominioId: Int
        get() = prefs.getInt("condominio_id", 0)
        set(v) = prefs.edit().putInt("condominio_id", v).apply()

    var condominioNombre: String
        get() = prefs.getString("condominio_nombre", "") ?: ""
        set(v) = prefs.edit().putString("condominio_nombre", v).apply()

    /** URL del sistema web; por omisión la de R.string.base_url. */
    var baseUrl: String
        get() = prefs.getString("base_url", null) ?: ctx.getString(R.string.base_url)
        set(v) = prefs.edit().putString("base_url", v).apply()
}
