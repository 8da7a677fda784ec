package com.fenvivia.admin.net

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Sondeo en segundo plano (vía WorkManager). Cada ~15 min consulta
 * `novedades` y, para cada pago reportado o mensaje de propietario que aún
 * no se haya avisado, dispara la notificación del sistema.
 *
 * La instancia única se identifica por [NOMBRE] para no duplicarse.
 */
class AvisosWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val session = SessionManager(applicationContext)
            // Sin sesión iniciada no hay nada que consultar: termina con éxito.
            if (session.csrf.isEmpty()) return Result.success()
            ApiClient.init(applicationContext)
            val api = ApiClient.service(session.baseUrl)

            val m = api.adminGet("novedades")
            val j = ApiClient.exigirOk(m)
            val vistos = idsAvisados(applicationContext).toMutableSet()
            var huboCambios = false
            for (a in leerNovedades(j)) {
                // Keys join tipo and id because message and payment ids come from separate lists
                // and may coincide.
                val id = "${a.tipo}:${a.id}"
                if (id !in vistos) {
                    mostrarAviso(applicationContext, a)
                    vistos += id
                    huboCambios = true
                }
            }
            // Ids are saved only after the whole loop. If a notice throws midway, the ones already
            // shown are not saved and appear again on retry.
            if (huboCambios) guardarAvisados(applicationContext, vistos)
            Result.success()
        } catch (e: Exception) {
            // Si la sesión cayó, no insistimos.
            val msg = e.message.orEmpty()
            // "sesi" matches "sesión" or "sesion" in any case. A session error ends the run as
            // success; any other error retries with backoff.
            if (msg.contains("sesi", ignoreCase = true)) Result.success()
            else Result.retry()
        }
    }

    companion object {
        private const val NOMBRE = "fenvivia_admin_avisos_periodico"

        /** Programa el sondeo periódico (idempotente: KEEP evita duplicados). */
        fun programar(context: Context) {
            // Fifteen minutes is the shortest period WorkManager accepts.
            val req = PeriodicWorkRequestBuilder<AvisosWorker>(15, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an existing schedule untouched, so calling this on every launch does not
            // reset its timing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NOMBRE, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}
