/*
 * Turns the `novedades` JSON reply into Aviso items and shows each one as a high-priority system
 * notification on a single channel. leerNovedades reads owner messages first, then reported
 * payments. mostrarAviso creates the channel if it is missing, builds a tap intent for
 * MainActivity and posts the notification. idsAvisados and guardarAvisados keep a string set under
 * "vistos" in private preferences, so already-notified ids survive process restarts.
 */
package com.fenvivia.admin.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.fenvivia.admin.R
import com.fenvivia.admin.data.Aviso
import com.fenvivia.admin.ui.MainActivity
import com.google.gson.JsonObject

/**
 * Arma y muestra notificaciones del sistema a partir de la lectura de
 * `novedades`: pagos reportados por revisar y mensajes nuevos de propietarios.
 */

const val CANAL_AVISOS = "fenvivia_admin_avisos"

fun crearCanalAvisos(context: Context) {
    val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Android keeps a channel's importance and sound once it exists, so edits below only take
    // effect where the channel has not yet been created.
    if (mgr.getNotificationChannel(CANAL_AVISOS) != null) return
    val canal = NotificationChannel(
        CANAL_AVISOS, "Pagos y mensajes",
        NotificationManager.IMPORTANCE_HIGH
    ).apply {
        description = "Pagos reportados y mensajes de propietarios"
        enableVibration(true)
        // Null audio attributes leave the system's default attributes for this sound.
        setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
    }
    mgr.createNotificationChannel(canal)
}

/** Convierte la respuesta de `novedades` en lista de [Aviso]. */
fun leerNovedades(json: JsonObject): List<Aviso> {
    val lista = mutableListOf<Aviso>()
    // A missing array is skipped, but each message must carry id, asunto and cuerpo: their values
    // are read without null checks and throw if absent.
    json.getAsJsonArray("mensajes")?.forEach {
        val o = it.asJsonObject
        // Blank parts are dropped before joining, e.g. "Ana" and "" give "Ana", and both missing
        // give "".
        val remitente = listOfNotNull(
            o.get("rem_nombre")?.asString, o.get("rem_apellido")?.asString
        ).filter { s -> s.isNotBlank() }.joinToString(" ")
        lista.add(Aviso(
            tipo = "mensaje", id = o.get("id").asInt,
            titulo = o.get("asunto").asString,
            cuerpo = o.get("cuerpo").asString,
            fecha = o.get("fecha")?.asString ?: "",
            remitente = remitente,
            condominioId = o.get("condominio_id")?.asInt ?: 0,
            condominio = o.get("condominio_nombre")?.asString ?: ""
        ))
    }
    json.getAsJsonArray("pagos_pendientes")?.forEach {
        val o = it.asJsonObject
        val remitente = listOfNotNull(
            o.get("nombre")?.asString, o.get("apellido")?.asString
        ).filter { s -> s.isNotBlank() }.joinToString(" ")
        val cond = o.get("condominio_nombre")?.asString ?: ""
        val moneda = o.get("moneda")?.asString ?: "USD"
        // A missing moneda falls back to USD and a missing monto to 0.0; the Double prints with a
        // decimal, e.g. 120 shows as "USD 120.0".
        val monto = o.get("monto")?.asDouble ?: 0.0
        // referencia can arrive as an explicit JSON null, which is turned into "" so the ref part
        // is omitted.
        val ref = o.get("referencia")?.takeIf { !it.isJsonNull }?.asString ?: ""
        // For example, cond "Torre A", USD 50.0 and ref "X1" give "Torre A · USD 50.0 · ref. X1.
        // Tócalo para revisar y aprobar."
        lista.add(Aviso(
            tipo = "pago", id = o.get("id").asInt,
            titulo = "Pago reportado: $remitente",
            cuerpo = "$cond · $moneda $monto" +
                (if (ref.isNotBlank()) " · ref. $ref" else "") +
                ". Tócalo para revisar y aprobar.",
            fecha = o.get("fecha_pago")?.asString ?: "",
            remitente = remitente,
            condominioId = o.get("condominio_id")?.asInt ?: 0,
            condominio = cond
        ))
    }
    // The list holds messages first, then payments, in the server's order within each group.
    return lista
}

private fun avisadosPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("fenvivia_admin_avisos", Context.MODE_PRIVATE)

/** Ids ya notificados (persisten para no repetir aunque se reinicie el proceso). */
fun idsAvisados(context: Context): Set<String> =
    avisadosPrefs(context).getStringSet("vistos", emptySet()) ?: emptySet()

/**
 * The stored set is replaced whole, so callers must pass every id to keep, not just new ones;
 * apply() writes asynchronously.
 */
fun guardarAvisados(context: Context, ids: Set<String>) {
    avisadosPrefs(context).edit().putStringSet("vistos", ids).apply()
}

/**
 * Dispara una notificación del sistema para un [aviso], con prioridad alta y sonido.
 * Al tocarla abre la app en el inbox de avisos. Si falta el permiso de
 * notificaciones, la notificación se omite en silencio.
 */
fun mostrarAviso(context: Context, aviso: Aviso) {
    // This is cheap to repeat because crearCanalAvisos returns early once the channel exists.
    crearCanalAvisos(context)
    val abrir = Intent(context, MainActivity::class.java).apply {
        putExtra("ir_avisos", true)
        // Si es un pago, arranca en su ficha (para revisar y aprobar de un toque).
        if (aviso.tipo == "pago") {
            putExtra("ir_pago_id", aviso.id)
            putExtra("ir_condominio_id", aviso.condominioId)
        }
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // The request code combines tipo and id, and the same value is the notification id below. Each
    // aviso therefore gets its own PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite
    // another's extras, and a repeated aviso replaces its earlier notification.
    val pi = PendingIntent.getActivity(
        context, aviso.tipo.hashCode() * 31 + aviso.id, abrir,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // decodeResource may return null or fail; either way the notification is posted without a
    // large icon.
    val icono = try {
        BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
    } catch (_: Exception) { null }

    val titulo = if (aviso.tipo == "pago") "💰 ${aviso.titulo}" else "Mensaje: ${aviso.titulo}"
    val builder = NotificationCompat.Builder(context, CANAL_AVISOS)
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setContentTitle(titulo)
        .setContentText(aviso.cuerpo.take(140) + if (aviso.cuerpo.length > 140) "…" else "")
        .setStyle(NotificationCompat.BigTextStyle().bigText(aviso.cuerpo))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        .setAutoCancel(true)
        .setContentIntent(pi)
    if (icono != null) builder.setLargeIcon(icono)
    try {
        NotificationManagerCompat.from(context)
            .notify(aviso.tipo.hashCode() * 31 + aviso.id, builder.build())
    } catch (_: SecurityException) {
        // Sin permiso de notificaciones: no se puede disparar.
    }
}
