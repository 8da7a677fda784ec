/*
 * Bank record read by Gson from the keys id, nombre_banco and moneda, with moneda defaulting to
 * USD.
 */
package com.fenvivia.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps these
 * defaults for keys absent from the JSON.
 */
data class Banco(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("nombre_banco") val nombre: String = "",
    @SerializedName("moneda") val moneda: String = "USD"
)
