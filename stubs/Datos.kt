// Stand-in for the condominium web system's database (the PHP server can't be had here): its
// records, loaded from stubs/datos.json, and the rules that the API's actions apply to them.
package com.fenvivia.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.File
import java.time.LocalDate

class Usuario(val id: Int = 0, val email: String = "", var clave: String = "", val nombre: String = "",
              val condominios: List<Int> = emptyList(), var seleccionado: Int? = null) {
    /** El condominio elegido, o el primero asignado. */
    val condominioActual get() = seleccionado ?: condominios.first()
}
class Condominio(val id: Int = 0, val nombre: String = "")
class Propietario(val id: Int = 0, val condominioId: Int = 0, val nombre: String = "", val apellido: String = "",
                  val email: String = "", val propiedad: String = "") {
    val completo get() = "$nombre $apellido"
}
class Banco(val id: Int = 0, val condominioId: Int = 0, val nombreBanco: String = "", val moneda: String = "USD",
            val saldoInicial: Double = 0.0, val saldoReal: Double? = null)
class TipoPago(val id: Int = 0, val nombre: String = "")
class Cuota(val id: Int = 0, val propietarioId: Int = 0, val concepto: String = "", val periodo: String = "",
            val monto: Double = 0.0, val fechaVencimiento: String = "")
class Pago(val id: Int = 0, val propietarioId: Int = 0, val moneda: String = "USD", val monto: Double = 0.0,
           val referencia: String? = null, val fechaPago: String = "", val tipoPagoId: Int? = null, val bancoId: Int? = null,
           val concepto: String = "", var estado: String = "pendiente", var motivo: String = "", val comprobante: String = "")
class Aplicacion(val pagoId: Int = 0, val cuotaId: Int = 0, val monto: Double = 0.0)
class Recibo(val id: Int = 0, val numero: Int = 0, val tipo: String = "pagos", val propietarioId: Int = 0,
             val pagoId: Int? = null, val periodo: String = "", val concepto: String = "", val fecha: String = "",
             val moneda: String = "USD", val monto: Double = 0.0)
class Movimiento(val id: Int = 0, val bancoId: Int = 0, val fecha: String = "", val tipo: String = "ingreso",
                 val concepto: String = "", val monto: Double = 0.0)
class Mensaje(val id: Int = 0, val propietarioId: Int = 0, val asunto: String = "", val cuerpo: String = "",
              val fecha: String = "", var leido: Boolean = false, val respuestas: MutableList<String> = mutableListOf())
class Enviado(val id: Int, val condominioId: Int, val asunto: String, val cuerpo: String, val destinos: List<Int>, val fecha: String)
class Version(var version: String = "", val archivo: String = "")
class Archivo(val tipo: String, val bytes: ByteArray)

class Datos(
    val tasa: Double = 1.0,
    val version: Version = Version(),
    val usuarios: MutableList<Usuario> = mutableListOf(),
    val condominios: MutableList<Condominio> = mutableListOf(),
    val propietarios: MutableList<Propietario> = mutableListOf(),
    val bancos: MutableList<Banco> = mutableListOf(),
    val tiposPago: MutableList<TipoPago> = mutableListOf(),
    val cuotas: MutableList<Cuota> = mutableListOf(),
    val pagos: MutableList<Pago> = mutableListOf(),
    val aplicaciones: MutableList<Aplicacion> = mutableListOf(),
    val recibos: MutableList<Recibo> = mutableListOf(),
    val movimientos: MutableList<Movimiento> = mutableListOf(),
    val mensajes: MutableList<Mensaje> = mutableListOf(),
    val archivos: Map<String, String> = emptyMap(),
) {
    val enviados = mutableListOf<Enviado>()
    val recuperaciones = mutableListOf<String>()
    /** Comprobantes: los del archivo de datos (texto) y los subidos con registrar_pago. */
    val subidos = mutableMapOf<String, Archivo>()

    fun propietario(id: Int) = propietarios.first { it.id == id }
    fun propietariosDe(condominioId: Int) = propietarios.filter { it.condominioId == condominioId }
    fun bancosDe(condominioId: Int) = bancos.filter { it.condominioId == condominioId }
    fun condominioDe(p: Pago) = propietario(p.propietarioId).condominioId

    fun montoUsd(moneda: String, monto: Double) = if (moneda == "VES") monto / tasa else monto
    fun montoUsd(p: Pago) = montoUsd(p.moneda, p.monto)
    fun pagado(c: Cuota) = aplicaciones.filter { it.cuotaId == c.id }.sumOf { it.monto }
    fun saldo(c: Cuota) = redondear(c.monto - pagado(c))

    /** Cuotas con saldo del propietario, de la más antigua a la más nueva. */
    fun pendientes(propietarioId: Int) =
        cuotas.filter { it.propietarioId == propietarioId && saldo(it) > 0.005 }.sortedWith(compareBy({ it.periodo }, { it.id }))

    fun aprobados(propietarioId: Int) = pagos.filter { it.propietarioId == propietarioId && it.estado == "aprobado" }

    /** Lo pagado que no se aplicó a cuotas. */
    fun saldoFavor(propietarioId: Int): Double {
        val pagos = aprobados(propietarioId)
        return redondear(pagos.sumOf { montoUsd(it) } - aplicaciones.filter { a -> pagos.any { it.id == a.pagoId } }.sumOf { it.monto })
    }

    /** Las cuotas más antiguas que el monto alcanza a cubrir. */
    fun sugeridas(p: Pago): List<Int> {
        var resto = montoUsd(p)
        return pendientes(p.propietarioId).takeWhile { c -> (resto > 0.005).also { resto -= saldo(c) } }.map { it.id }
    }

    /**
     * Aplica el monto en USD a las cuotas dadas (o a las más antiguas), deja el resto como saldo a
     * favor, emite el recibo numerado y asienta el ingreso en el banco del pago.
     */
    fun aprobar(p: Pago, elegidas: List<Int>): Recibo {
        var resto = montoUsd(p)
        val pend = pendientes(p.propietarioId)
        val destino = if (elegidas.isEmpty()) pend else pend.filter { it.id in elegidas }
        val cubiertas = mutableListOf<Cuota>()
        for (c in destino) {
            if (resto <= 0.005) break
            val monto = redondear(minOf(resto, saldo(c)))
            aplicaciones.add(Aplicacion(p.id, c.id, monto)); cubiertas.add(c)
            resto -= monto
        }
        p.estado = "aprobado"
        val prop = propietario(p.propietarioId)
        val recibo = Recibo(
            id = (recibos.maxOfOrNull { it.id } ?: 0) + 1,
            numero = (recibos.filter { it.tipo == "pagos" }.maxOfOrNull { it.numero } ?: 1000) + 1,
            tipo = "pagos", propietarioId = p.propietarioId, pagoId = p.id, periodo = p.fechaPago.take(7),
            concepto = cubiertas.joinToString(", ") { "${it.concepto} ${it.periodo}" }.ifEmpty { "Abono a saldo a favor" },
            fecha = p.fechaPago, moneda = p.moneda, monto = p.monto
        )
        recibos.add(recibo)
        p.bancoId?.let { b ->
            movimientos.add(Movimiento((movimientos.maxOfOrNull { it.id } ?: 0) + 1, b, p.fechaPago, "ingreso",
                "Pago #${p.id} · ${prop.completo}", p.monto))
        }
        return recibo
    }

    fun nuevoPago(propietarioId: Int, moneda: String, monto: Double, tipoPagoId: Int?, bancoId: Int?, referencia: String,
                  concepto: String, fecha: String, comprobante: String): Pago {
        val p = Pago((pagos.maxOfOrNull { it.id } ?: 0) + 1, propietarioId, moneda, monto, referencia,
            fecha.ifEmpty { hoy() }, tipoPagoId, bancoId, concepto, comprobante = comprobante)
        pagos.add(p)
        return p
    }

    // ---- Reportes, para el condominio dado ----

    fun morosidad(cond: Int, periodo: String): Map<String, Any?> {
        val filas = propietariosDe(cond).map { pr ->
            val cs = cuotas.filter { it.propietarioId == pr.id && it.periodo == periodo }
            val total = cs.sumOf { it.monto }; val pagado = cs.sumOf { pagado(it) }
            mapOf("propietario" to pr.completo, "total" to total, "pagado" to redondear(pagado),
                "saldo" to redondear(total - pagado), "pendientes" to cs.count { saldo(it) > 0.005 })
        }
        return mapOf("filas" to filas, "total_saldo" to redondear(filas.sumOf { it["saldo"] as Double }))
    }

    fun estadoCuentas(cond: Int): Map<String, Any?> {
        val filas = propietariosDe(cond).map { pr ->
            val pend = pendientes(pr.id)
            mapOf("propietario" to pr.completo, "deuda" to redondear(pend.sumOf { saldo(it) }), "pendientes" to pend.size,
                "saldo_favor" to saldoFavor(pr.id), "ultimo_pago" to aprobados(pr.id).maxOfOrNull { it.fechaPago })
        }
        return mapOf("filas" to filas, "total_deuda" to redondear(filas.sumOf { it["deuda"] as Double }))
    }

    private fun suma(movs: List<Movimiento>, tipo: String) = redondear(movs.filter { it.tipo == tipo }.sumOf { it.monto })

    fun saldosBancos(cond: Int): Map<String, Any?> = mapOf("filas" to bancosDe(cond).map { b ->
        val movs = movimientos.filter { it.bancoId == b.id }
        val esperado = redondear(b.saldoInicial + suma(movs, "ingreso") - suma(movs, "egreso"))
        mapOf("banco" to b.nombreBanco, "moneda" to b.moneda, "ingresos" to suma(movs, "ingreso"),
            "egresos" to suma(movs, "egreso"), "esperado" to esperado, "real" to b.saldoReal,
            "diferencia" to b.saldoReal?.let { redondear(it - esperado) })
    })

    fun movimientosBanco(cond: Int, bancoId: Int, desde: String, hasta: String): Map<String, Any?> {
        val b = bancosDe(cond).firstOrNull { it.id == bancoId } ?: throw Rechazo("Banco no encontrado.")
        val hastaFin = movimientos.filter { it.bancoId == b.id && it.fecha <= hasta }
        val rango = hastaFin.filter { it.fecha >= desde }.sortedBy { it.fecha }
        return mapOf("banco" to b.nombreBanco, "moneda" to b.moneda,
            "movimientos" to rango.map {
                mapOf("fecha" to it.fecha, "signo" to if (it.tipo == "ingreso") "+" else "-", "monto" to it.monto,
                    "tipo" to it.tipo, "concepto" to it.concepto)
            },
            "totales" to mapOf("ingresos" to suma(rango, "ingreso"), "egresos" to suma(rango, "egreso"),
                "saldo_final" to redondear(b.saldoInicial + suma(hastaFin, "ingreso") - suma(hastaFin, "egreso"))))
    }

    fun cobradoCargo(cond: Int, desde: String, hasta: String): Map<String, Any?> {
        val pagosRango = pagos.filter { it.estado == "aprobado" && condominioDe(it) == cond && it.fechaPago in desde..hasta }
        val apl = aplicaciones.filter { a -> pagosRango.any { it.id == a.pagoId } }
        val total = redondear(apl.sumOf { it.monto })
        val resumen = apl.groupBy { a -> cuotas.first { it.id == a.cuotaId }.concepto }.map { (cargo, l) ->
            val usd = redondear(l.sumOf { it.monto })
            mapOf("cargo" to cargo, "monto_usd" to usd, "pagos" to l.map { it.pagoId }.distinct().size,
                "cuotas" to l.map { it.cuotaId }.distinct().size,
                "porcentaje" to if (total > 0) redondear(usd * 100 / total) else 0.0)
        }.sortedByDescending { it["monto_usd"] as Double }
        return mapOf("resumen" to resumen, "total_usd" to total)
    }

    companion object {
        private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

        fun cargar(archivo: File = File("stubs/datos.json")): Datos =
            gson.fromJson(archivo.readText(), Datos::class.java).apply {
                archivos.forEach { (n, t) -> subidos[n] = Archivo("text/plain", t.toByteArray()) }
            }

        fun redondear(v: Double) = Math.round(v * 100) / 100.0

        fun hoy() = LocalDate.now().toString()
    }
}

/** Un rechazo de la regla de negocio: la API responde {"ok": false, "error": mensaje}. */
class Rechazo(mensaje: String) : Exception(mensaje)
