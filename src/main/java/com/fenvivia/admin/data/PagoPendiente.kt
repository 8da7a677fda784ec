/*
 * Holds one pending payment with its condominium, owner, amounts, bank and receipt link.
 */
package com.fenvivia.admin.data

data class PagoPendiente(
    val id: Int = 0,
    val condominioId: Int = 0,
    val condominio: String = "",
    val propietarioId: Int = 0,
    val propietario: String = "",
    val moneda: String = "USD",
    val monto: Double = 0.0,
    val montoUsd: Double = 0.0,
    val referencia: String = "",
    val fecha: String = "",
    val tipoPago: String = "",
    val banco: String = "",
    val comprobanteUrl: String = ""
)
