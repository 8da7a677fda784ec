/*
 * Carries an owner's name, identity and contact details and condominium, as read from JSON.
 */
package com.fenvivia.admin.data

import com.google.gson.annotations.SerializedName

/**
 * cedula, email and telefono are nullable and default to null, while the name fields and
 * condominio default to empty strings.
 */
data class PropietarioInfo(
    @SerializedName("nombre")      val nombre: String = "",
    @SerializedName("apellido")    val apellido: String = "",
    @SerializedName("cedula")      val cedula: String? = null,
    @SerializedName("email")       val email: String? = null,
    @SerializedName("telefono")    val telefono: String? = null,
    @SerializedName("condominio")  val condominio: String = ""
)
