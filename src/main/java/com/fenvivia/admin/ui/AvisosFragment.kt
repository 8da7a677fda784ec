/*
 * Shows the administrator's notices in a list with two tabs, new and read, and reloads the list
 * from the server each time the tab changes. Opening an item shows it in a dialog; in the new tab
 * this also marks it read on the server and removes its row. Items of tipo "pago" skip the dialog
 * and pass their id to MainActivity.irAPendientes. Replies and new messages are written in
 * AlertDialogs and sent in lifecycleScope coroutines, with Cargando shown before each request and
 * hidden in a finally block.
 */
package com.fenvivia.admin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenvivia.admin.R
import com.fenvivia.admin.data.Aviso
import com.fenvivia.admin.databinding.FragmentAvisosBinding
import com.fenvivia.admin.net.ApiClient
import com.fenvivia.admin.net.SessionManager
import com.fenvivia.admin.net.leerNovedades
import com.fenvivia.admin.util.esErrorSesion
import com.fenvivia.admin.util.fechaEs
import com.fenvivia.admin.util.irALogin
import com.fenvivia.admin.util.toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class AvisosFragment : Fragment() {
    private var _binding: FragmentAvisosBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, because onDestroyView sets
     * _binding back to null.
     */
    private val binding get() = _binding!!
    private var adapter: AvisoAdapter? = null
    private var avisos: MutableList<Aviso> = mutableListOf()
    /**
     * Holds "nuevos" or "leidos". It chooses the server action in cargar, the empty-list text, and
     * whether opening an item marks it read.
     */
    private var tab = "nuevos"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAvisosBinding.inflate(inflater, container, false); return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.rvAvisos.layoutManager = LinearLayoutManager(requireContext())
        binding.btnEscribir.setOnClickListener { escribir() }
        // The guard skips a reload when the tab that is already open is tapped again.
        binding.btnNuevos.setOnClickListener { if (tab != "nuevos") { tab = "nuevos"; pintarTabs(); cargar() } }
        binding.btnLeidos.setOnClickListener { if (tab != "leidos") { tab = "leidos"; pintarTabs(); cargar() } }
        pintarTabs(); cargar()
    }

    private fun pintarTabs() {
        // The current tab's button is disabled, so only the other tab can be tapped.
        binding.btnNuevos.isEnabled = tab != "nuevos"; binding.btnLeidos.isEnabled = tab != "leidos"
        binding.tvVacio.text = if (tab == "leidos") "Sin mensajes leídos" else "Sin avisos nuevos"
    }

    private fun cargar() {
        // The loader is shown before the coroutine starts, and the finally block hides it on
        // success, error or cancellation.
        Cargando.mostrar(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext()); ApiClient.init(requireContext())
                val service = ApiClient.service(session.baseUrl)
                val action = if (tab == "leidos") "mensajes_leidos" else "novedades"
                val json = ApiClient.exigirOk(service.adminGet(action))
                // Each load replaces avisos and builds a new adapter, so row positions from an
                // earlier load no longer apply.
                avisos = leerNovedades(json).toMutableList()
                binding.tvVacio.isVisible = avisos.isEmpty()
                adapter = AvisoAdapter(avisos, { a, i -> verCompleto(a, i) }, { accionar(it) })
                binding.rvAvisos.adapter = adapter
            } catch (e: Exception) {
                // Cancellation, such as the view being destroyed, is rethrown so it is not shown
                // as a load error.
                if (e is CancellationException) throw e
                // Session errors go to the login screen. Other errors show their message, or a
                // fallback text when the message is null.
                if (esErrorSesion(e)) irALogin() else toast(e.message ?: "Error al cargar", true)
            } finally { Cargando.ocultar() }
        }
    }

    private fun accionar(a: Aviso) {
        // "pago" items open the pending-payments screen for that id. Every other tipo opens the
        // reply dialog.
        if (a.tipo == "pago") (activity as? MainActivity)?.irAPendientes(a.id) else responder(a)
    }

    private fun verCompleto(a: Aviso, pos: Int) {
        if (a.tipo == "pago") { (activity as? MainActivity)?.irAPendientes(a.id); return }
        // Sender and condominium get their own lines only when not blank. For example, a blank
        // remitente with condominio "Torre A" gives "Torre A\n" followed by the date.
        val sub = buildString {
            if (a.remitente.isNotBlank()) append(a.remitente + "\n")
            if (a.condominio.isNotBlank()) append(a.condominio + "\n")
            append(fechaEs(a.fecha))
        }
        val tv = TextView(requireContext()).apply { text = sub + "\n\n" + a.cuerpo; textSize = 15f; setPadding(48, 16, 48, 0) }
        AlertDialog.Builder(requireContext()).setTitle(a.titulo).setView(tv)
            .setPositiveButton("Cerrar", null).show()
        // The item is marked read as soon as the dialog is shown, not when it is closed. Items in
        // the read tab are never marked again.
        if (tab == "nuevos") marcarVistoYQuitar(a, pos)
    }

    private fun marcarVistoYQuitar(a: Aviso, pos: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext())
                val service = ApiClient.service(session.baseUrl)
                ApiClient.exigirOk(service.adminMarcarLeido(mensajeId = a.id, csrf = session.csrf))
            } catch (_: Exception) {
                // If the server call fails, the row stays in the list and no message is shown.
                return@launch
            }
            try {
                // pos is the row position taken when the item was tapped, and the row is removed
                // only after the server confirms.
                adapter?.quitarEn(pos)
                if (avisos.isEmpty()) binding.tvVacio.isVisible = true
            } catch (_: Exception) {}
        }
    }

    private fun responder(a: Aviso) {
        val input = EditText(requireContext()).apply { hint = "Su respuesta"; minLines = 3 }
        val cont = FrameLayout(requireContext()).apply { setPadding(48, 24, 48, 0); addView(input) }
        AlertDialog.Builder(requireContext()).setTitle("Responder: " + a.titulo).setView(cont)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Responder") { _, _ ->
                val cuerpo = input.text.toString().trim()
                // An empty reply shows a toast and sends nothing.
                if (cuerpo.isEmpty()) { toast("Escriba su respuesta.", true); return@setPositiveButton }
                Cargando.mostrar(requireContext(), "Enviando…")
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val session = SessionManager(requireContext()); val api = ApiClient.service(session.baseUrl)
                        val r = ApiClient.exigirOk(api.adminResponder(mensajeId = a.id, cuerpo = cuerpo, csrf = session.csrf))
                        // The confirmation text shown to the user comes from the server's
                        // "mensaje" field.
                        toast(r["mensaje"].asString, true)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        if (esErrorSesion(e)) irALogin() else toast(e.message ?: "Error al responder", true)
                    } finally { Cargando.ocultar() }
                }
            }.show()
    }

    private fun escribir() {
        Cargando.mostrar(requireContext(), "Cargando destinatarios…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext()); val api = ApiClient.service(session.baseUrl)
                val json = ApiClient.exigirOk(api.adminGet("destinatarios"))
                val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                // Gson reads JSON numbers in an untyped Map as Double, which is why the id is cast
                // from Double further down. A null result falls back to an empty list.
                val dests: List<Map<String, Any>> = Gson().fromJson(json.getAsJsonArray("destinatarios"), type) ?: emptyList()
                val items = dests.map { "${it["nombre"]} ${it["apellido"]}".trim() + " (" + it["email"] + ")" }.toTypedArray()
                val ids = dests.map { (it["id"] as Double).toInt() }
                // checked, items and ids share the same index, and the multi-choice listener keeps
                // checked up to date.
                val checked = BooleanArray(items.size)
                val vista = layoutInflater.inflate(R.layout.dialog_escribir, null)
                AlertDialog.Builder(requireContext()).setTitle("Nuevo mensaje · ${session.condominioNombre}")
                    .setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
                    .setView(vista).setNegativeButton("Cancelar", null)
                    .setPositiveButton("Enviar") { _, _ ->
                        val asunto = vista.findViewById<EditText>(R.id.etAsunto).text.toString().trim()
                        val cuerpo = vista.findViewById<EditText>(R.id.etCuerpo).text.toString().trim()
                        if (asunto.isEmpty() || cuerpo.isEmpty()) { toast("Asunto y mensaje son obligatorios.", true); return@setPositiveButton }
                        // Only the ids whose boxes are ticked are passed on, in list order.
                        enviar(asunto, cuerpo, ids.filterIndexed { i, _ -> checked[i] })
                    }.show()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (esErrorSesion(e)) irALogin() else toast(e.message ?: "Error", true)
            } finally { Cargando.ocultar() }
        }
    }

    private fun enviar(asunto: String, cuerpo: String, destinos: List<Int>) {
        Cargando.mostrar(requireContext(), "Enviando…")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = SessionManager(requireContext())
                val api = ApiClient.service(session.baseUrl)
                // With no recipient ticked, the message is sent with broadcast "1" and null
                // destinos. Otherwise it is sent with broadcast "0" and the chosen ids.
                val r = if (destinos.isEmpty())
                    ApiClient.exigirOk(api.adminEnviarMensajeDestinos(asunto = asunto, cuerpo = cuerpo, destinos = null, broadcast = "1", csrf = session.csrf))
                else
                    ApiClient.exigirOk(api.adminEnviarMensajeDestinos(asunto = asunto, cuerpo = cuerpo, destinos = destinos, broadcast = "0", csrf = session.csrf))
                toast(r["mensaje"].asString, true)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                toast(e.message ?: "Error al enviar", true)
            } finally { Cargando.ocultar() }
        }
    }

    /**
     * The loader is hidden before the view goes away. Clearing _binding afterwards means the
     * fragment no longer holds the destroyed view.
     */
    override fun onDestroyView() { Cargando.ocultar(); super.onDestroyView(); _binding = null }
}
