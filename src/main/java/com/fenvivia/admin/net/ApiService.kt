/*
 * Declares the mobile API endpoints as suspend functions. auth.php handles session actions,
 * movil.php and admin_movil.php serve data and admin actions, and there is also a raw login page
 * and a file download. The "accion" query parameter selects each action, and most methods give it
 * a default so callers pass only form fields. State-changing calls also send a csrf field. JSON
 * replies arrive as JsonObject for ApiClient.exigirOk, and optional query values left null, as in
 * adminGet, are omitted from the URL.
 */
package com.fenvivia.admin.net

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/** Contrato HTTP de la API móvil. Las rutas son relativas a la URL base configurada. */
interface ApiService {

    /**
     * Sends the current password, the new one and its repetition as separate fields. Nothing here
     * compares them.
     */
    @FormUrlEncoded
    @POST("api/auth.php")
    suspend fun cambiarClave(
        @Query("accion") accion: String = "cambiar_clave",
        @Field("clave_actual") actual: String,
        @Field("clave_nueva") nueva: String,
        @Field("clave_confirmar") repite: String,
        @Field("csrf") csrf: String,
    ): JsonObject

    /**
     * The reply arrives as a JsonObject. A 401 whose body is not JSON is shown by
     * ApiClient.mensaje as a wrong-credentials message.
     */
    @FormUrlEncoded
    @POST("api/auth.php")
    suspend fun login(
        @Query("accion") accion: String = "login",
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("csrf") csrf: String,
    ): JsonObject

    @FormUrlEncoded
    @POST("api/auth.php")
    suspend fun logout(
        @Query("accion") accion: String = "logout",
        @Field("csrf") csrf: String,
    ): JsonObject

    @FormUrlEncoded
    @POST("api/auth.php")
    suspend fun recuperarClave(
        @Query("accion") accion: String = "recuperar_clave",
        @Field("email") email: String,
        @Field("csrf") csrf: String,
    ): JsonObject

    /**
     * Only the action is sent. The path falls under the interceptor's JSON check, so an HTML reply
     * here surfaces as an expired session.
     */
    @GET("api/movil.php")
    suspend fun movil(@Query("accion") accion: String): JsonObject

    // ---- Portal del administrador ----
    @GET("api/admin_movil.php")
    suspend fun adminGet(
        @Query("accion") accion: String,
        @Query("id") id: Int? = null,
        @Query("tipo") tipo: String? = null,
        @Query("periodo") periodo: String? = null,
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null,
        @Query("banco_id") bancoId: Int? = null,
        @Query("kind") kind: String? = null,
        @Query("q") q: String? = null,
    ): JsonObject

    @FormUrlEncoded
    @POST("api/admin_movil.php")
    suspend fun adminMarcarLeido(
        @Query("accion") accion: String = "marcar_leido",
        @Field("mensaje_id") mensajeId: Int,
        @Field("csrf") csrf: String,
    ): JsonObject

    @FormUrlEncoded
    @POST("api/admin_movil.php")
    suspend fun adminResponder(
        @Query("accion") accion: String = "responder_mensaje",
        @Field("mensaje_id") mensajeId: Int,
        @Field("cuerpo") cuerpo: String,
        @Field("csrf") csrf: String,
    ): JsonObject

    @FormUrlEncoded
    @POST("api/admin_movil.php")
    suspend fun adminEnviarMensaje(
        @Query("accion") accion: String = "enviar_mensaje",
        @Field("asunto") asunto: String,
        @Field("cuerpo") cuerpo: String,
        @Field("csrf") csrf: String,
    ): JsonObject

    /**
     * Each id in destinos becomes a repeated destinos[] field, and a null list sends none.
     */
    @FormUrlEncoded
    @POST("api/admin_movil.php")
    suspend fun adminEnviarMensajeDestinos(
        @Query("accion") accion: String = "enviar_mensaje",
        @Field("asunto") asunto: String,
        @Field("cuerpo") cuerpo: String,
        @Field("destinos[]") destinos: List<Int>?,
        @Field("broadcast") broadcast: String,
        @Field("csrf") csrf: String,
    ): JsonObject

    /**
     * Follows the same repetition rule: a list of 3 ids sends 3 cuotas[] fields, and null sends
     * none.
     */
    @FormUrlEncoded
    @POST("api/admin_movil.php")
    suspend fun aprobarPago(
        @Query("accion") accion: String = "aprobar",
        @Field("id") id: Int,
        @Field("cuotas[]") cuotas: List<Int>?,
        @Field("csrf") csrf: String,
    ): JsonObject

    @FormUrlEncoded
    @POST("api/admin_movil.php")
    suspend fun rechazarPago(
        @Query("accion") accion: String = "rechazar",
        @Field("id") id: Int,
        @Field("motivo") motivo: String,
        @Field("csrf") csrf: String,
    ): JsonObject

    /**
     * This is a multipart form. The caller must wrap every text value as a RequestBody, and
     * comprobante carries the file part with its own name and headers.
     */
    @Multipart
    @POST("api/admin_movil.php")
    suspend fun registrarPagoAdmin(
        @Query("accion") accion: String = "registrar_pago",
        @Part("csrf") csrf: RequestBody,
        @Part("propietario_id") propietarioId: RequestBody,
        @Part("moneda") moneda: RequestBody,
        @Part("monto") monto: RequestBody,
        @Part("tipo_pago_id") tipoPago: RequestBody,
        @Part("banco_id") banco: RequestBody,
        @Part("referencia") referencia: RequestBody,
        @Part("concepto") concepto: RequestBody,
        @Part("fecha_pago") fecha: RequestBody,
        @Part("aprobar") aprobar: RequestBody,
        @Part comprobante: MultipartBody.Part,
    ): JsonObject

    @FormUrlEncoded
    @POST("api/admin_movil.php")
    suspend fun seleccionarCondominio(
        @Query("accion") accion: String = "seleccionar_condominio",
        @Field("condominio_id") condominioId: Int,
        @Field("csrf") csrf: String,
    ): JsonObject

    /**
     * public/login.php matches none of the JSON paths, so its HTML passes the interceptor
     * untouched and comes back as a raw body.
     */
    @GET("public/login.php")
    suspend fun loginPage(): ResponseBody

    @Streaming
    @GET
    suspend fun descargar(@Url url: String): ResponseBody
}
