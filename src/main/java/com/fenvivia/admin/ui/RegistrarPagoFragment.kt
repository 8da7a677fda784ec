/*
 * Lets the administrator register a payment for an owner. When the view is created, it fills the
 * currency choices, resets the form and loads owners, payment types and banks from the admin
 * "catalogos" call. Dropdown picks are turned into ids by indexing lists kept parallel to the
 * adapters, with 0 meaning none. registrar checks the owner, the amount and the attached file,
 * reads the file off the main thread and posts everything as a multipart form with the session's
 * CSRF token. A session error sends the user to login.
 */
package com.fenvivia.admin.ui

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fenvivia.admin.data.Banco
import com.fenvivia.admin.databinding.FragmentRegistrarPagoBinding
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.util.esErrorSesion
import com.fenvivia.admin.util.irALogin
import com.fenvivia.admin.util.toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Cargar pago: el administrador registra un pago de un propietario con su comprobante. */
class RegistrarPagoFragment : Fragment() {

    private var _b: FragmentRegistrarPagoBinding? = null
    /**
     * This throws after onDestroyView clears _b. The coroutines use viewLifecycleOwner's scope,
     * which is cancelled when the view goes away.
     */
    private val b get() = _b!!

    /**
     * Position i in an adapter maps to propIds[i], tipoIds[i] or bancos[i], so each list must be
     * replaced together with its adapter.
     */
    private var propIds: List<Int> = emptyList()
    private var tipoIds: List<Int> = emptyList()
    private var bancos: List<Banco> = emptyList()
    /**
     * An id changes only when an item is picked from a list. getOrNull keeps it at 0 for a
     * position outside the list.
     */
    private var propSelId = 0
    private var tipoSelId = 0
    private var bancoSelId = 0
    private var comprobante: Uri? = null

    /**
     * This is registered as a field initialiser, because the launcher must exist before the
     * fragment is created. A cancelled picker gives null and keeps the previous file.
     */
    private val elegirArchivo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { comprobante = uri; b.tvComprobante.text = nombreDe(uri) }
    }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentRegistrarPagoBinding.inflate(i, c, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.spMoneda.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, listOf("USD", "VES")))
        b.spPropietario.setOnItemClickListener { _, _, pos, _ -> propSelId = propIds.getOrNull(pos) ?: 0 }
        b.spTipoPago.setOnItemClickListener { _, _, pos, _ -> tipoSelId = tipoIds.getOrNull(pos) ?: 0 }
        b.spBanco.setOnItemClickListener { _, _, pos, _ -> bancoSelId = bancos.getOrNull(pos)?.id ?: 0 }
        b.btnComprobante.setOnClickListener { elegirArchivo.launch("*/*") }
        b.btnRegistrar.setOnClickListener { registrar() }
        // limpiar does not reset the three selected ids, so the chosen owner, type and bank stay
        // chosen after a successful registration.
        limpiar()
        cargarCatalogos()
    }

    private fun limpiar() {
        b.spMoneda.setText("USD", false)
        b.etMonto.setText(""); b.etReferencia.setText(""); b.etConcepto.setText("")
        // Locale.US keeps ASCII digits in the yyyy-MM-dd date whatever the device language.
        b.etFecha.setText(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        b.swAprobar.isChecked = false
        comprobante = null; b.tvComprobante.text = "Sin archivo"
    }

    private fun cargarCatalogos() {
        Cargando.mostrar(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                ApiClient.init(requireContext())
                val api = ApiClient.service(SessionManager(requireContext()).baseUrl)
                val r = ApiClient.exigirOk(api.adminGet("catalogos"))
                val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                // Gson returns null for a missing array, and that becomes an empty list.
                val props: List<Map<String, Any>> = Gson().fromJson(r.getAsJsonArray("propietarios"), type) ?: emptyList()
                val tipos: List<Map<String, Any>> = Gson().fromJson(r.getAsJsonArray("tipos_pago"), type) ?: emptyList()
                bancos = Gson().fromJson(r.getAsJsonArray("bancos"), object : TypeToken<List<Banco>>() {}.type) ?: emptyList()
                // Gson lee los números de un Map como Double.
                propIds = props.map { (it["id"] as Double).toInt() }
                tipoIds = tipos.map { (it["id"] as Double).toInt() }
                b.spPropietario.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                    props.map { "${it["nombre"]} ${it["apellido"]}" }))
                b.spTipoPago.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                    tipos.map { it["nombre"].toString() }))
                b.spBanco.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                    bancos.map { "${it.nombre} (${it.moneda})" }))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A session error leads to login. Any other error shows its message, or a fallback
                // text when it has none.
                if (esErrorSesion(e)) irALogin() else toast(e.message ?: "Error al cargar", true)
            } finally { Cargando.ocultar() }
        }
    }

    private fun nombreDe(uri: Uri): String =
        requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "comprobante"

    private fun registrar() {
        // A comma becomes a dot, so "12,50" is 12.5. "1.234,50" turns into "1.234.50", which does
        // not parse, becomes 0.0 and is rejected below.
        val monto = b.etMonto.text.toString().trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        // Copied to a local so a later pick cannot change what this upload reads.
        val archivo = comprobante
        // Checks run in the order owner, amount, file. The first failure toasts and returns before
        // the overlay is shown.
        if (propSelId == 0) { toast("Seleccione el propietario.", true); return }
        if (monto <= 0) { toast("Indique un monto mayor a cero.", true); return }
        if (archivo == null) { toast("Adjunte el comprobante.", true); return }
        Cargando.mostrar(requireContext(), "Registrando…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ctx = requireContext()
                val session = SessionManager(ctx)
                val api = ApiClient.service(session.baseUrl)
                // Reading happens on the IO dispatcher. A null stream raises an exception whose
                // message the catch below shows as a toast.
                val bytes = withContext(Dispatchers.IO) {
                    ctx.contentResolver.openInputStream(archivo)?.use { it.readBytes() }
                } ?: throw IllegalStateException("No se pudo leer el comprobante.")
                val tipo = ctx.contentResolver.getType(archivo) ?: "application/octet-stream"
                // Wraps each plain field as a text/plain part of the multipart form.
                fun t(v: String) = v.toRequestBody("text/plain".toMediaTypeOrNull())
                val r = ApiClient.exigirOk(api.registrarPagoAdmin(
                    csrf = t(session.csrf),
                    propietarioId = t(propSelId.toString()),
                    moneda = t(b.spMoneda.text.toString()),
                    monto = t(monto.toString()),
                    tipoPago = t(if (tipoSelId != 0) tipoSelId.toString() else ""),
                    banco = t(if (bancoSelId != 0) bancoSelId.toString() else ""),
                    referencia = t(b.etReferencia.text.toString().trim()),
                    concepto = t(b.etConcepto.text.toString().trim()),
                    fecha = t(b.etFecha.text.toString().trim()),
                    aprobar = t(if (b.swAprobar.isChecked) "1" else "0"),
                    comprobante = MultipartBody.Part.createFormData("comprobante", nombreDe(archivo),
                        bytes.toRequestBody(tipo.toMediaTypeOrNull()))
                ))
                toast(r.get("mensaje").asString, true)
                // The form resets only after the server's message has been shown.
                limpiar()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (esErrorSesion(e)) irALogin() else toast(e.message ?: "Error al registrar", true)
            } finally { Cargando.ocultar() }
        }
    }

    /**
     * The overlay is hidden before the binding is cleared, and _b is set to null last.
     */
    override fun onDestroyView() { Cargando.ocultar(); super.onDestroyView(); _b = null }
}
