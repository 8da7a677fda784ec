/*
 * Holds one notice record; only tipo must be given, and every other field defaults to zero or
 * empty.
 */
package com.fenvivia.admin.data

data class Aviso(
    val tipo: String,
    val id: Int = 0,
    val titulo: String = "",
    val cuerpo: String = "",
    val fecha: String = "",
    val remitente: String = "",
    val condominioId: Int = 0,
    val condominio: String = ""
)
