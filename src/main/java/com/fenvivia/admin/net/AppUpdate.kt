package com.fenvivia.admin.net

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.fenvivia.admin.util.versionApp
import kotlinx.coroutines.launch

/** Pregunta al servidor por la versión más reciente de la app y ofrece descargarla. */
object AppUpdate {
    // Se ofrece una sola vez por proceso (onCreate y onResume llaman a revisar).
    private var ofrecida = false

    fun revisar(activity: AppCompatActivity) {
        if (ofrecida) return
        activity.lifecycleScope.launch {
            try {
                val session = SessionManager(activity)
                val j = ApiClient.exigirOk(ApiClient.service(session.baseUrl).movil("version"))
                val version = j.get("version").asString
                val url = j.get("url").asString
                if (ofrecida || !esMasNueva(version, versionApp(activity))) return@launch
                ofrecida = true
                AlertDialog.Builder(activity)
                    .setTitle("Nueva versión")
                    .setMessage("Está disponible la versión $version de la app.")
                    .setPositiveButton("Descargar") { _, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                    .setNegativeButton("Más tarde", null)
                    .show()
            } catch (_: Exception) { } // sin aviso si falla
        }
    }

    /** "1.10" es más nueva que "1.9": compara número a número. */
    private fun esMasNueva(nueva: String, actual: String): Boolean {
        val a = nueva.split(".").map { it.toIntOrNull() ?: 0 }
        val b = actual.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
