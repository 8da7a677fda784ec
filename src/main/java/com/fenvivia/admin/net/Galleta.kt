package com.fenvivia.admin.net

import java.io.Serializable

/** Copia serializable de una cookie de OkHttp, para guardarla como texto (ver Cookies.kt). */
data class Galleta(
    val name: String,
    val value: String,
    val expiresAt: Long,
    val domain: String,
    val path: String,
    val secure: Boolean,
    val httpOnly: Boolean,
    val hostOnly: Boolean
) : Serializable
