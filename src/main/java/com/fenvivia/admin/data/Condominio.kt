/*
 * Plain id and nombre pair whose fields default to zero and empty.
 */
package com.fenvivia.admin.data

data class Condominio(
    val id: Int = 0,
    val nombre: String = ""
)
