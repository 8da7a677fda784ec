/*
 * Converts between an OkHttp Cookie and Galleta in both directions and stores a Galleta as
 * one-line Base64 text of its Java serialization. decode only accepts text that encode produced.
 */
package com.fenvivia.admin.net

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import okhttp3.Cookie

// Conversión entre Cookie de OkHttp y Galleta, y su persistencia como texto
// Base64 de una serialización Java.

internal fun Cookie.aGalleta() = Galleta(
    name = name,
    value = value,
    expiresAt = expiresAt,
    domain = domain,
    path = path,
    secure = secure,
    httpOnly = httpOnly,
    hostOnly = hostOnly
)

internal fun Galleta.aCookie(): Cookie {
    val g = this
    return Cookie.Builder()
        .name(g.name).value(g.value).expiresAt(g.expiresAt).path(g.path).apply {
            // A host-only cookie must be rebuilt with hostOnlyDomain; domain() would also send it
            // to subdomains.
            if (g.hostOnly) hostOnlyDomain(g.domain) else domain(g.domain)
            if (g.secure) secure()
            if (g.httpOnly) httpOnly()
        }.build()
}

@Throws(IOException::class)
internal fun encode(g: Galleta): String {
    val bos = ByteArrayOutputStream()
    // use closes and flushes the object stream before the buffer is read.
    ObjectOutputStream(bos).use { it.writeObject(g) }
    return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
}

@Throws(IOException::class, ClassNotFoundException::class)
internal fun decode(s: String): Galleta =
    ObjectInputStream(ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP))).use {
        // Any other serialized type fails this cast with ClassCastException.
        it.readObject() as Galleta
    }
