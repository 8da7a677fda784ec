package com.fenvivia.admin.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenvivia.admin.data.Aviso
import com.fenvivia.admin.databinding.ItemAvisoBinding
import com.fenvivia.admin.util.fechaEs

/**
 * Bandeja estilo correo: avatar, remitente, vista previa.
 * Toque en el elemento = alAbrir; botón Responder/Revisar = alAccion.
 */
class AvisoAdapter(
    private val items: MutableList<Aviso>,
    private val alAbrir: (Aviso, Int) -> Unit,   // toque en el elemento
    private val alAccion: (Aviso) -> Unit        // botón Responder/Revisar
) : RecyclerView.Adapter<AvisoAdapter.VH>() {

    class VH(val b: ItemAvisoBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(p: ViewGroup, v: Int): VH =
        VH(ItemAvisoBinding.inflate(LayoutInflater.from(p.context), p, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val aviso = items[i]

        // Avatar: 💰 si es pago reportado; iniciales del remitente si es mensaje.
        val ini = if (aviso.tipo == "pago") "💰" else {
            // Initials come from the first character and the first character after the first
            // space, e.g. "ana pérez" gives "AP" and "ana" gives "A". An empty sender shows "•".
            val primera = aviso.remitente.firstOrNull()?.toString()?.uppercase() ?: "•"
            val segunda = aviso.remitente.substringAfter(" ", "").firstOrNull()?.toString()?.uppercase() ?: ""
            primera + segunda
        }
        h.b.tvAvatar.text = ini
        h.b.tvAsunto.text = aviso.titulo

        // Remitente + condominio + fecha (estilo correo: De: …)
        h.b.tvDe.text = if (aviso.tipo == "pago") {
            "Pago reportado · ${aviso.condominio.ifBlank { "—" }} · ${fechaEs(aviso.fecha)}"
        } else {
            val de = aviso.remitente.ifBlank { "Propietario" }
            val con = if (aviso.condominio.isNotBlank()) " · ${aviso.condominio}" else ""
            "De: $de$con · ${fechaEs(aviso.fecha)}"
        }

        // Vista previa del cuerpo, hasta 3 líneas.
        h.b.tvCuerpo.text = aviso.cuerpo
        h.b.tvCuerpo.maxLines = 3

        // Holders are recycled, so visibility and maxLines are set on every bind to undo whatever
        // an earlier item left.
        h.b.btnResponder.visibility = View.VISIBLE
        h.b.btnResponder.text = if (aviso.tipo == "pago") "Revisar" else "Responder"

        // The position is read at tap time: rows removed earlier shift the ones below.
        h.itemView.setOnClickListener { alAbrir(aviso, h.bindingAdapterPosition) }
        h.b.btnResponder.setOnClickListener { alAccion(aviso) }
    }

    /**
     * pos must be within 0 until items.size or removeAt throws. The list changes first so the
     * removal notice matches the new count.
     */
    fun quitarEn(pos: Int) {
        items.removeAt(pos)
        notifyItemRemoved(pos)
    }
}
