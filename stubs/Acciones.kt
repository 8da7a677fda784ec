// Stand-in for the web system's api/admin_movil.php: the administrator's actions on the selected
// condominium, answered from Datos.
package com.fenvivia.stub

import okhttp3.HttpUrl

class Acciones(private val d: Datos, private val u: Usuario) {
    private val cond = u.condominioActual
    private val condNombre = d.condominios.first { it.id == cond }.nombre

    private fun pagoDelCondominio(id: Int) =
        d.pagos.firstOrNull { it.id == id && d.condominioDe(it) == cond } ?: throw Rechazo("Pago no encontrado.")

    private fun pendiente(id: Int) = pagoDelCondominio(id).also { if (it.estado != "pendiente") throw Rechazo("El pago ya fue procesado.") }

    private fun filaPago(p: Pago): Map<String, Any?> {
        val pr = d.propietario(p.propietarioId)
        return mapOf("id" to p.id, "nombre" to pr.nombre, "apellido" to pr.apellido, "condominio_id" to cond,
            "condominio_nombre" to condNombre, "moneda" to p.moneda, "monto" to p.monto,
            "monto_usd" to Datos.redondear(d.montoUsd(p)), "referencia" to p.referencia, "fecha_pago" to p.fechaPago,
            "tipo_pago_nombre" to d.tiposPago.firstOrNull { it.id == p.tipoPagoId }?.nombre,
            "nombre_banco" to d.bancos.firstOrNull { it.id == p.bancoId }?.nombreBanco)
    }

    private fun mensajes(leidos: Boolean) = d.mensajes.filter { m ->
        m.leido == leidos && d.propietario(m.propietarioId).condominioId == cond
    }.sortedByDescending { it.fecha }.map { m ->
        val pr = d.propietario(m.propietarioId)
        mapOf("id" to m.id, "asunto" to m.asunto, "cuerpo" to m.cuerpo, "fecha" to m.fecha, "rem_nombre" to pr.nombre,
            "rem_apellido" to pr.apellido, "condominio_id" to cond, "condominio_nombre" to condNombre)
    }

    private fun mensaje(id: Int) = d.mensajes.firstOrNull { it.id == id && d.propietario(it.propietarioId).condominioId == cond }
        ?: throw Rechazo("Mensaje no encontrado.")

    private fun pendientesDelCondominio() = d.pagos.filter { it.estado == "pendiente" && d.condominioDe(it) == cond }

    fun ejecutar(url: HttpUrl, f: Formulario): Map<String, Any?> {
        val q = { n: String -> url.queryParameter(n).orEmpty() }
        return when (url.queryParameter("accion")) {
            "mis_condominios" -> mapOf("condominios" to d.condominios.filter { it.id in u.condominios }
                .map { mapOf("id" to it.id, "nombre" to it.nombre) }, "seleccionado" to u.seleccionado)
            "seleccionar_condominio" -> {
                val id = f["condominio_id"].toIntOrNull()
                if (id == null || id !in u.condominios) throw Rechazo("Condominio no asignado.")
                u.seleccionado = id
                mapOf("mensaje" to "Condominio seleccionado.")
            }
            "catalogos" -> mapOf(
                "propietarios" to d.propietariosDe(cond).map {
                    mapOf("id" to it.id, "nombre" to it.nombre, "apellido" to it.apellido, "propiedad" to it.propiedad)
                },
                "bancos" to d.bancosDe(cond).map { mapOf("id" to it.id, "nombre_banco" to it.nombreBanco, "moneda" to it.moneda) },
                "tipos_pago" to d.tiposPago.map { mapOf("id" to it.id, "nombre" to it.nombre) })
            "pagos_pendientes" -> mapOf("pagos" to pendientesDelCondominio().map { filaPago(it) })
            "pago_detalle" -> {
                val p = pagoDelCondominio(q("id").toIntOrNull() ?: 0)
                mapOf("pago" to filaPago(p) + ("comprobante_url" to p.comprobante.ifEmpty { null }?.let { "${Servidor.base(url)}uploads/$it" }),
                    "cuotas" to d.pendientes(p.propietarioId).map {
                        mapOf("id" to it.id, "concepto" to it.concepto, "periodo" to it.periodo, "saldo" to d.saldo(it), "estado" to "pendiente")
                    },
                    "sugeridas" to d.sugeridas(p))
            }
            "aprobar" -> {
                val r = d.aprobar(pendiente(f["id"].toIntOrNull() ?: 0), f.lista("cuotas[]").mapNotNull { it.toIntOrNull() })
                mapOf("mensaje" to "Pago aprobado. Recibo N° ${r.numero}.", "recibo" to r.numero)
            }
            "rechazar" -> {
                val p = pendiente(f["id"].toIntOrNull() ?: 0)
                if (f["motivo"].isBlank()) throw Rechazo("Indique el motivo del rechazo.")
                p.estado = "rechazado"; p.motivo = f["motivo"].trim()
                mapOf("mensaje" to "Pago rechazado.")
            }
            "registrar_pago" -> registrar(f)
            "novedades" -> mapOf("mensajes" to mensajes(false), "pagos_pendientes" to pendientesDelCondominio().map { filaPago(it) })
            "mensajes_leidos" -> mapOf("mensajes" to mensajes(true))
            "marcar_leido" -> { mensaje(f["mensaje_id"].toIntOrNull() ?: 0).leido = true; mapOf("mensaje" to "Marcado como leído.") }
            "responder_mensaje" -> {
                val m = mensaje(f["mensaje_id"].toIntOrNull() ?: 0)
                if (f["cuerpo"].isBlank()) throw Rechazo("Escriba la respuesta.")
                m.respuestas.add(f["cuerpo"].trim()); m.leido = true
                mapOf("mensaje" to "Respuesta enviada a ${d.propietario(m.propietarioId).completo}.")
            }
            "destinatarios" -> mapOf("destinatarios" to d.propietariosDe(cond).map {
                mapOf("id" to it.id, "nombre" to it.nombre, "apellido" to it.apellido, "email" to it.email)
            })
            "enviar_mensaje" -> enviar(f)
            "reporte" -> when (q("tipo")) {
                "morosidad" -> d.morosidad(cond, q("periodo"))
                "estado_cuentas" -> d.estadoCuentas(cond)
                "saldos_bancos" -> d.saldosBancos(cond)
                "movimientos_banco" -> d.movimientosBanco(cond, q("id").toIntOrNull() ?: 0, q("desde"), q("hasta").ifEmpty { "9999" })
                "cobrado_cargo" -> d.cobradoCargo(cond, q("desde"), q("hasta").ifEmpty { "9999" })
                else -> throw Rechazo("Reporte no válido.")
            }
            "documentos" -> Documentos(d, u).buscar(q("kind"), q("q"), q("periodo"))
            else -> throw Rechazo("Acción no válida.")
        }
    }

    private fun registrar(f: Formulario): Map<String, Any?> {
        val pr = d.propietariosDe(cond).firstOrNull { it.id == f["propietario_id"].toIntOrNull() }
            ?: throw Rechazo("Seleccione el propietario.")
        val monto = f["monto"].toDoubleOrNull() ?: 0.0
        if (monto <= 0) throw Rechazo("El monto debe ser mayor a cero.")
        if (f["moneda"] !in listOf("USD", "VES")) throw Rechazo("Moneda no válida.")
        val (nombre, archivo) = f.archivos["comprobante"] ?: throw Rechazo("Adjunte el comprobante.")
        val guardado = "comprobante_${d.pagos.size + 1}_${nombre.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
        d.subidos[guardado] = archivo
        val p = d.nuevoPago(pr.id, f["moneda"], monto, f["tipo_pago_id"].toIntOrNull(),
            d.bancosDe(cond).firstOrNull { it.id == f["banco_id"].toIntOrNull() }?.id,
            f["referencia"], f["concepto"], f["fecha_pago"], guardado)
        if (f["aprobar"] != "1") return mapOf("mensaje" to "Pago registrado. Queda pendiente de aprobación.", "id" to p.id)
        val r = d.aprobar(p, emptyList())
        return mapOf("mensaje" to "Pago registrado y aprobado. Recibo N° ${r.numero}.", "id" to p.id)
    }

    private fun enviar(f: Formulario): Map<String, Any?> {
        if (f["asunto"].isBlank() || f["cuerpo"].isBlank()) throw Rechazo("Asunto y mensaje son obligatorios.")
        val propios = d.propietariosDe(cond).map { it.id }
        val destinos = if (f["broadcast"] == "1") propios else f.lista("destinos[]").mapNotNull { it.toIntOrNull() }.filter { it in propios }
        if (destinos.isEmpty()) throw Rechazo("Elija al menos un destinatario.")
        d.enviados.add(Enviado(d.enviados.size + 1, cond, f["asunto"].trim(), f["cuerpo"].trim(), destinos, Datos.hoy()))
        return mapOf("mensaje" to "Mensaje enviado a ${destinos.size} propietario(s).")
    }
}
