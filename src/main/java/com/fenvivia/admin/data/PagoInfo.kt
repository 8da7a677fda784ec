/*
 * Describes one payment as Gson reads it from JSON, with each @SerializedName key mapping a
 * snake_case field onto a camelCase property.
 */
package com.fenvivia.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor that Gson uses, and
 * absent keys keep these defaults; only referencia and tipoPago are nullable.
 */
data class PagoInfo(
    @SerializedName("id")            val id: Int = 0,
    @SerializedName("moneda")        val moneda: String = "USD",
    @SerializedName("monto")         val monto: Double = 0.0,
    @SerializedName("monto_usd")     val montoUsd: Double = 0.0,
    @SerializedName("referencia")    val referencia: String? = null,
    @SerializedName("fecha_pago")    val fecha: String = "",
    @SerializedName("estado")        val estado: String = "",
    @SerializedName("aplicado_usd")  val aplicado: Double = 0.0,
    @SerializedName("tipo_pago_nombre") val tipoPago: String? = null
)
