// Stand-in for the condominium web system's PHP API (it can't be had here): serves the paths that
// the app calls (public/login.php, api/auth.php, api/admin_movil.php, api/movil.php,
// api/download.php) on 127.0.0.1, from its own data (Datos). Run alone with the README's command.
package com.fenvivia.stub

import com.google.gson.GsonBuilder
import java.net.URLDecoder
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class Sesion(val id: String, val csrf: String, var usuario: Usuario? = null)

/** Campos de un formulario: urlencoded, o multipart con sus archivos. */
class Formulario(val campos: Map<String, List<String>>, val archivos: Map<String, Pair<String, Archivo>>) {
    operator fun get(n: String) = campos[n]?.firstOrNull() ?: ""
    fun lista(n: String) = campos[n].orEmpty()
}

class Servidor(val datos: Datos = Datos.cargar()) : Dispatcher() {
    private val web = MockWebServer()
    private val sesiones = mutableMapOf<String, Sesion>()
    private val gson = GsonBuilder().serializeNulls().create()
    lateinit var url: HttpUrl
        private set

    fun iniciar(puerto: Int = 0): Servidor {
        web.dispatcher = this
        web.start(java.net.InetAddress.getByName("127.0.0.1"), puerto)
        url = web.url("/")
        return this
    }

    fun detener() = web.shutdown()

    private fun json(cuerpo: Map<String, Any?>, codigo: Int = 200) = MockResponse().setResponseCode(codigo)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(cuerpo))

    private fun ok(vararg pares: Pair<String, Any?>) = json(mapOf("ok" to true, *pares))

    private fun paginaLogin(s: Sesion) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setHeader("Set-Cookie", "PHPSESSID=${s.id}; path=/; HttpOnly")
        .setBody("<!DOCTYPE html><html><body><form method=\"post\" action=\"../api/auth.php?accion=login\">" +
            "<input type=\"hidden\" name=\"csrf\" value=\"${s.csrf}\"><input name=\"email\"><input name=\"password\" type=\"password\">" +
            "<button>Entrar</button></form></body></html>")

    private fun sesionDe(r: RecordedRequest): Sesion? {
        val id = r.getHeader("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("PHPSESSID=") }?.substringAfter("=")
        return id?.let { sesiones[it] }
    }

    private fun nuevaSesion() = Sesion(UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString())
        .also { sesiones[it.id] = it }

    private fun leerFormulario(r: RecordedRequest): Formulario {
        val tipo = r.getHeader("Content-Type").orEmpty()
        val campos = mutableMapOf<String, MutableList<String>>()
        val archivos = mutableMapOf<String, Pair<String, Archivo>>()
        val limite = tipo.toMediaTypeOrNull()?.parameter("boundary")
        if (tipo.startsWith("multipart/") && limite != null) {
            MultipartReader(r.body, limite).use { lector ->
                while (true) {
                    val parte = lector.nextPart() ?: break
                    val disp = parte.headers["Content-Disposition"].orEmpty()
                    val nombre = Regex("name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: continue
                    val archivo = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
                    val bytes = parte.body.readByteArray()
                    if (archivo != null) archivos[nombre] = archivo to Archivo(parte.headers["Content-Type"] ?: "application/octet-stream", bytes)
                    else campos.getOrPut(nombre) { mutableListOf() }.add(String(bytes))
                }
            }
        } else {
            r.body.readUtf8().split("&").filter { it.isNotEmpty() }.forEach {
                val (k, v) = (it.split("=", limit = 2) + "").take(2).map { p -> URLDecoder.decode(p, "UTF-8") }
                campos.getOrPut(k) { mutableListOf() }.add(v)
            }
        }
        return Formulario(campos, archivos)
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val u = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val ruta = u.encodedPath
        val sesion = sesionDe(request)
        val post = request.method == "POST"
        val form = if (post) leerFormulario(request) else Formulario(emptyMap(), emptyMap())
        return try {
            when {
                ruta.endsWith("/public/login.php") -> paginaLogin(sesion ?: nuevaSesion())
                ruta.endsWith("/api/movil.php") -> version(u)
                ruta.contains("/uploads/") -> datos.subidos[ruta.substringAfterLast("/")]?.let {
                    MockResponse().setHeader("Content-Type", it.tipo).setBody(Buffer().write(it.bytes))
                } ?: MockResponse().setResponseCode(404)
                // Un POST sin el token de su sesión no pasa.
                post && (sesion == null || form["csrf"] != sesion.csrf) ->
                    json(mapOf("ok" to false, "error" to "Token de seguridad inválido. Recargue la página."), 403)
                ruta.endsWith("/api/auth.php") -> auth(u.queryParameter("accion"), sesion, form)
                // Sin sesión iniciada, el sistema web responde con la página de login.
                sesion?.usuario == null -> paginaLogin(sesion ?: nuevaSesion())
                ruta.endsWith("/api/admin_movil.php") -> Acciones(datos, sesion.usuario!!).ejecutar(u, form)
                    .let { if (it["ok"] == false) json(it) else json(it + ("ok" to true)) }
                ruta.endsWith("/api/download.php") -> Documentos(datos, sesion.usuario!!).descargar(u)
                else -> MockResponse().setResponseCode(404)
            }
        } catch (e: Rechazo) {
            json(mapOf("ok" to false, "error" to e.message))
        }
    }

    private fun version(u: HttpUrl): MockResponse {
        if (u.queryParameter("accion") != "version") throw Rechazo("Acción no válida.")
        return ok("version" to datos.version.version, "url" to url.resolve(datos.version.archivo).toString())
    }

    private fun auth(accion: String?, s: Sesion?, f: Formulario): MockResponse {
        val usuario = datos.usuarios.firstOrNull { it.email.equals(f["email"].trim(), ignoreCase = true) }
        return when (accion) {
            "login" -> {
                if (usuario == null || usuario.clave != f["password"])
                    return json(mapOf("ok" to false, "error" to "Correo o contraseña incorrectos."), 401)
                s!!.usuario = usuario
                ok("csrf" to s.csrf, "nombre" to usuario.nombre)
            }
            "recuperar_clave" -> {
                if (usuario == null) throw Rechazo("No hay una cuenta con ese correo.")
                datos.recuperaciones.add(usuario.email)
                ok("mensaje" to "Le enviamos a ${usuario.email} un enlace para restablecer la contraseña.")
            }
            "logout" -> { sesiones.remove(s!!.id); ok("mensaje" to "Sesión cerrada.") }
            "cambiar_clave" -> {
                val u = s?.usuario ?: throw Rechazo("Sesión expirada.")
                val nueva = f["clave_nueva"]
                when {
                    u.clave != f["clave_actual"] -> throw Rechazo("La contraseña actual no es correcta.")
                    nueva.length < 6 -> throw Rechazo("La contraseña nueva debe tener al menos 6 caracteres.")
                    nueva != f["clave_confirmar"] -> throw Rechazo("La confirmación no coincide.")
                }
                u.clave = nueva
                ok("mensaje" to "Contraseña actualizada.")
            }
            else -> throw Rechazo("Acción no válida.")
        }
    }

    companion object {
        /** Corre el servidor solo: puerto 8080, o el de -Dpuerto. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = Servidor().iniciar(System.getProperty("puerto", "8080").toInt())
            println("Servidor de prueba en ${s.url} (admin@fenvivia.com / admin123). Ctrl+C para salir.")
            Thread.currentThread().join()
        }

        /** "http://127.0.0.1:puerto/" de una petición. */
        fun base(u: HttpUrl) = u.resolve("/").toString()
    }
}
