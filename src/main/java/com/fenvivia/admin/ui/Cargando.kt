/*
 * Shows one app-wide loading dialog with a spinning bar and a label. Both calls share one dialog
 * reference, so mostrar closes any open dialog before showing a new one.
 */
package com.fenvivia.admin.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Indicador de carga global en un diálogo no cancelable.
 *
 *   Cargando.mostrar(this) / Cargando.ocultar()
 */
object Cargando {
    private var dialogo: AlertDialog? = null

    fun mostrar(ctx: Context, texto: String = "Cargando…") {
        ocultar()
        try {
            // 24 dp in pixels, e.g. density 2.0 gives 48 px; the label's left gap is half that.
            val pad = (24 * ctx.resources.displayMetrics.density).toInt()
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, pad, pad, pad)
            }
            row.addView(ProgressBar(ctx).apply { isIndeterminate = true })
            row.addView(TextView(ctx).apply {
                text = texto; textSize = 15f
                setPadding(pad / 2, 0, 0, 0)
            })
            // Not cancelable, so the back key or an outside tap won't close it; only ocultar does.
            dialogo = AlertDialog.Builder(ctx)
                .setView(row)
                .setCancelable(false)
                .create()
            dialogo?.show()
        } catch (_: Exception) {}
    }

    fun ocultar() {
        try { dialogo?.dismiss() } catch (_: Exception) {}
        // Cleared even if dismiss threw, so the next mostrar starts fresh.
        dialogo = null
    }
}
