/*
 * Formats money, dates and month periods with the es-VE locale, reads the installed version name,
 * and shows toasts from fragments. It also checks whether an API error message looks like a
 * session error. If it does, a fragment can clear the session and reopen login.
 */
package com.fenvivia.admin.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.ui.LoginActivity
import java.text.NumberFormat
import java.util.Locale

/**
 * Every money formatter uses this locale's separators and always prints exactly two decimals.
 */
private val VE = Locale("es", "VE")

/** Monto en $ (dólares). */
fun fmtUsd(v: Double): String {
    val f = NumberFormat.getNumberInstance(VE).apply {
        minimumFractionDigits = 2; maximumFractionDigits = 2
    }
    // The escaped dollar sign is a literal, not a string template.
    return "\$" + f.format(v)
}

/** Monto sin símbolo de moneda. */
fun fmtVe(v: Double): String {
    val f = NumberFormat.getNumberInstance(VE).apply {
        minimumFractionDigits = 2; maximumFractionDigits = 2
    }
    return f.format(v)
}

/** Monto con el símbolo de su propia moneda ("Bs " para VES, "$ " para el resto), sin convertir. */
fun fmtMonedaVe(moneda: String, v: Double): String =
    (if (moneda == "VES") "Bs " else "$ ") + fmtVe(v)

fun fmtBs(v: Double): String {
    val f = NumberFormat.getNumberInstance(VE).apply {
        minimumFractionDigits = 2; maximumFractionDigits = 2
    }
    return "Bs " + f.format(v)
}

/** "2026-07-06" → "06/07/2026". */
fun fechaEs(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    // Only the first ten characters are kept, so a timestamp such as 2026-07-06T10:00 still gives
    // 06/07/2026.
    val s = iso.substring(0, 10)
    val p = s.split("-")
    // Input that does not split into three parts comes back unchanged.
    return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
}

/** "2026-07" → "Julio 2026". */
fun periodoEs(per: String): String {
    // Index 0 is empty so month numbers index directly, for example 7 gives julio.
    val meses = listOf("", "enero", "febrero", "marzo", "abril", "mayo", "junio",
        "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre")
    val p = per.split("-")
    if (p.size != 2) return per
    val m = p[1].toIntOrNull() ?: return per
    // A month outside 0..12 gives an empty name, so 2026-13 becomes just 2026 after trim.
    val nombre = if (m in meses.indices) meses[m] else ""
    return "$nombre ${p[0]}".trim().replaceFirstChar { it.uppercase() }
}

fun versionApp(ctx: Context): String =
    try {
        // A failed lookup or a null version name both yield an empty string.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

fun Fragment.toast(msg: String, largo: Boolean = false) =
    Toast.makeText(requireContext(), msg,
        if (largo) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

/** Heurística: el error de una llamada API indica sesión vencida/inválida. */
fun esErrorSesion(e: Exception): Boolean {
    val m = (e.message ?: "").lowercase()
    // Matching is on lowercased substrings, so sesi covers both sesión and sesiones.
    return m.contains("login") || m.contains("sesi") || m.contains("expirado") ||
            m.contains("autorizado")
}

/** Cierra la sesión (borra cookies y token CSRF) y vuelve al login. */
fun Fragment.irALogin() {
    ApiClient.cookies?.limpiar()
    SessionManager(requireContext()).csrf = ""
    // These flags clear the whole back stack, so Back cannot return to screens from the ended
    // session.
    startActivity(Intent(requireContext(), LoginActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
}
