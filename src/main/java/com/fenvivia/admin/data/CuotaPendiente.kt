/*
 * Carries a subset of the Cuota fields (id, concepto, periodo, saldo and estado) without
 * SerializedName annotations.
 */
package com.fenvivia.admin.data

data class CuotaPendiente(
    val id: Int = 0,
    val concepto: String = "",
    val periodo: String = "",
    val saldo: Double = 0.0,
    val estado: String = ""
)
