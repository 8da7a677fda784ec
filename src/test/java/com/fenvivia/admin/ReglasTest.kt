/*
 * Checks the app's rules that need no screen. These cover how ApiClient turns server answers and
 * HTTP errors into messages, and why an HTML answer from a JSON endpoint counts as an ended
 * session. They also cover how leerNovedades maps the novedades JSON to alerts, the date and
 * period formatters, and the cookie store that outlives a restart. Robolectric provides the
 * Application context, and a local MockWebServer replaces the ConServidor base.
 */
package com.fenvivia.admin

import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.PersistenteCookies
import com.fenvivia.admin.net.leerNovedades
import com.fenvivia.admin.util.esErrorSesion
import com.fenvivia.admin.util.fechaEs
import com.fenvivia.admin.util.periodoEs
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    private fun json(s: String) = JsonParser.parseString(s).asJsonObject
    /**
     * Runs f and gives the thrown exception's message, or null when nothing is thrown.
     */
    private fun falla(f: () -> Unit) = try { f(); null } catch (e: Exception) { e.message }
    /**
     * Builds the HttpException Retrofit raises for a failed response with that code and JSON body.
     */
    private fun http(codigo: Int, cuerpo: String) =
        HttpException(Response.error<Any>(codigo, cuerpo.toResponseBody("application/json".toMediaType())))

    @Test
    fun exigirOkYMensaje() {
        val bien = json("""{"ok": true, "x": 1}""")
        // An answer with ok true comes back as the same object.
        assertEquals(bien, ApiClient.exigirOk(bien))
        // With ok false, the error field wins over mensaje.
        assertEquals("No autorizado", falla { ApiClient.exigirOk(json("""{"ok": false, "error": "No autorizado", "mensaje": "m"}""")) })
        // Without ok, a lone mensaje is still a failure and becomes its message.
        assertEquals("Sin cambios", falla { ApiClient.exigirOk(json("""{"mensaje": "Sin cambios"}""")) })
        // An empty object has neither field and gives the generic text.
        assertEquals("Respuesta no válida del servidor", falla { ApiClient.exigirOk(JsonObject()) })

        // An error field in the body is used as is; an empty 401 body falls back to the
        // wrong-login text; a code with no error field gives Error and the code, as in Error 500.
        assertEquals("Clave vencida", ApiClient.mensaje(http(401, """{"error": "Clave vencida"}""")))
        assertEquals("Correo o contraseña incorrectos.", ApiClient.mensaje(http(401, "")))
        assertEquals("Error 500", ApiClient.mensaje(http(500, "{}")))
        // Any IOException, even with a blank message, is reported as a connection error.
        assertEquals("Error de conexión. Revise su internet.", ApiClient.mensaje(java.io.IOException(" ")))
    }

    @Test
    fun unEndpointJsonQueRespondeHtmlEsSesionVencida() {
        val web = MockWebServer()
        // Queued answers are served in order: the first two go to adminGet, the third to
        // loginPage.
        web.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>login</html>"))
        web.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("<html>login</html>"))
        web.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>login</html>"))
        web.start()
        val api = ApiClient.service(web.url("/").toString())
        // Both the text/html answer and the one labelled JSON but holding HTML must read as an
        // ended session.
        repeat(2) { assertEquals("Sesión expirada. Ingrese de nuevo.", falla { runBlocking { api.adminGet("novedades") } }) }
        // The login page is no JSON endpoint.
        assertEquals("<html>login</html>", runBlocking { api.loginPage().string() })
        web.shutdown()
    }

    @Test
    fun leerNovedades() {
        // Messages come first, then the pending payments in their own order.
        val l = leerNovedades(json("""{"mensajes": [{"id": 7, "asunto": "Agua", "cuerpo": "Sin agua", "rem_nombre": "Ana",
            "rem_apellido": "", "condominio_nombre": "Torre A"}], "pagos_pendientes": [{"id": 7, "nombre": "Luis", "apellido": "Pérez",
            "condominio_nombre": "Torre A", "moneda": "USD", "monto": 120.5, "referencia": "778", "fecha_pago": "2026-07-06"}, {"id": 8, "nombre": "Ana", "condominio_nombre": "Torre A",
            "moneda": "USD", "monto": 30.0, "referencia": null}]}"""))
        assertEquals(listOf("mensaje", "pago", "pago"), l.map { it.tipo })
        // An empty rem_apellido leaves just the first name.
        assertEquals("Ana", l[0].remitente)
        assertEquals("Torre A", l[0].condominio)
        assertEquals("Pago reportado: Luis Pérez", l[1].titulo)
        // The ref. part appears only with a reference; the second payment's null reference drops
        // it.
        assertEquals("Torre A · USD 120.5 · ref. 778. Tócalo para revisar y aprobar.", l[1].cuerpo)
        assertEquals("Torre A · USD 30.0. Tócalo para revisar y aprobar.", l[2].cuerpo)
        // With no mensajes or pagos_pendientes keys the list is empty.
        assertTrue(leerNovedades(JsonObject()).isEmpty())
    }

    @Test
    fun fechasPeriodosYErroresDeSesion() {
        // Text after the date is dropped and the order becomes day/month/year; a blank date gives
        // a dash.
        assertEquals("06/07/2026", fechaEs("2026-07-06T10:00"))
        assertEquals("—", fechaEs(" "))
        // Month 13 leaves only the year, and text that is not a period comes back unchanged.
        assertEquals("Julio 2026", periodoEs("2026-07"))
        assertEquals("2026", periodoEs("2026-13"))
        assertEquals("julio", periodoEs("julio"))
        // The expired-session text and No autorizado both count as session errors; other messages
        // do not.
        assertTrue(esErrorSesion(Exception("Sesión expirada. Ingrese de nuevo.")))
        assertTrue(esErrorSesion(Exception("No autorizado")))
        assertFalse(esErrorSesion(Exception("Monto inválido")))
    }

    @Test
    fun lasCookiesSobrevivenAUnReinicioHastaLimpiar() {
        val ctx = RuntimeEnvironment.getApplication()
        val url = "http://127.0.0.1/api/movil.php".toHttpUrl()
        // expiresAt is in milliseconds since the epoch, so 1 is long past and this cookie must not
        // be loaded back.
        val vencida = Cookie.Builder().name("vieja").value("1").domain("127.0.0.1").expiresAt(1).build()
        // A new PersistenteCookies on every line, as after a restart, so what loads must come from
        // storage and not from memory.
        PersistenteCookies(ctx).saveFromResponse(url, listOf(Cookie.parse(url, "PHPSESSID=abc; path=/")!!, vencida))
        assertEquals(listOf("PHPSESSID=abc"), PersistenteCookies(ctx).loadForRequest(url).map { "${it.name}=${it.value}" })
        // limpiar empties the store for later instances too.
        PersistenteCookies(ctx).limpiar()
        assertTrue(PersistenteCookies(ctx).loadForRequest(url).isEmpty())
    }
}
