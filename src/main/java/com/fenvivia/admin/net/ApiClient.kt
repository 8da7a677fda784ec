/*
 * Builds the one shared Retrofit client for the mobile API and turns failures into text for the
 * user. init attaches a persistent cookie jar. service builds an OkHttp client lazily and rebuilds
 * it only when the base URL changes. Its interceptor treats a non-JSON reply from a JSON endpoint
 * as an expired session. Callers pass parsed replies through exigirOk and any thrown error through
 * mensaje.
 */
package com.fenvivia.admin.net

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Rutas de la API que siempre deben responder JSON. */
private fun esEndpointJson(path: String): Boolean =
    path.contains("movil.php") || path.contains("owner.php")
        || path.contains("auth.php") || path.contains("admin_movil.php")

object ApiClient {
    private var retrofit: Retrofit? = null
    private var base: String = ""
    var cookies: PersistenteCookies? = null
        private set

    // Must run before the first service call, because a client built earlier keeps the in-memory
    // fallback jar until the base URL changes. Later calls keep the first jar.
    fun init(context: Context) {
        if (cookies == null) cookies = PersistenteCookies(context.applicationContext)
    }

    fun service(baseUrl: String): ApiService {
        val norm = baseUrl.trim().trimEnd('/') + "/"
        if (retrofit == null || base != norm) {
            base = norm
            val http = OkHttpClient.Builder()
                .cookieJar(cookies ?: MemoriaCookies())
                // Si un endpoint JSON responde con otro tipo de contenido o con HTML,
                // se trata como sesión expirada.
                .addInterceptor { chain ->
                    val resp = chain.proceed(chain.request())
                    if (esEndpointJson(resp.request.url.encodedPath)) {
                        val ctype = resp.header("Content-Type").orEmpty()
                        // Peeks up to 64 bytes without consuming the body. If peeking fails, the
                        // start counts as empty and only the Content-Type decides.
                        val inicio = try { resp.peekBody(64).string().trimStart() } catch (_: Exception) { "" }
                        // A text/html reply, or a JSON-labelled reply starting with "<", is closed
                        // and raised as an IOException whose message mensaje shows.
                        if (!ctype.contains("json") || inicio.startsWith("<")) {
                            resp.close()
                            throw IOException("Sesión expirada. Ingrese de nuevo.")
                        }
                    }
                    resp
                }
                .connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).build()
            retrofit = Retrofit.Builder().baseUrl(norm).client(http)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
                .build()
        }
        return retrofit!!.create(ApiService::class.java)
    }

    /** Convierte un error en un mensaje legible para el usuario. */
    fun mensaje(e: Throwable): String {
        // Non-HTTP errors, including those from the interceptor and exigirOk, yield their own
        // message, or the connection text when that message is blank.
        val http = e as? HttpException ?: return e.message?.takeIf { it.isNotBlank() } ?: "Error de conexión. Revise su internet."
        return try {
            val raw = http.response()?.errorBody()?.string().orEmpty()
            val obj = JsonParser.parseString(raw).asJsonObject
            when {
                obj.has("error") -> obj["error"].asString
                obj.has("mensaje") -> obj["mensaje"].asString
                else -> "Error ${http.code()}"
            }
        } catch (_: Exception) {
            // Reached when the error body is empty, is not JSON, or is not an object.
            when (http.code()) {
                401 -> "Correo o contraseña incorrectos."
                else -> e.message ?: "Error"
            }
        }
    }

    /** Devuelve la respuesta si trae {"ok": true}; si no, lanza con el mensaje del servidor. */
    fun exigirOk(json: JsonObject): JsonObject {
        // A reply without "ok", or with ok false, throws. "error" wins over "mensaje" as the
        // message.
        if (json.has("ok") && json["ok"].asBoolean) return json
        val msg = when {
            json.has("error") -> json["error"].asString
            json.has("mensaje") -> json["mensaje"].asString
            else -> "Respuesta no válida del servidor"
        }
        throw IllegalStateException(msg)
    }
}
