/*
 * Binds a mutable list of pending payments to rows and reports which payment the user wants to
 * review through the alRevisar callback. onBindViewHolder builds each row from the payment's
 * fields. quitarPorId drops a payment from the same list object the caller passed in.
 */
package com.fenvivia.admin.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenvivia.admin.data.PagoPendiente
import com.fenvivia.admin.databinding.ItemPendienteBinding
import com.fenvivia.admin.util.fechaEs
import com.fenvivia.admin.util.fmtUsd

class PendientesAdapter(
    private val items: MutableList<PagoPendiente>,
    private val alRevisar: (PagoPendiente) -> Unit
) : RecyclerView.Adapter<PendientesAdapter.VH>() {

    class VH(val b: ItemPendienteBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemPendienteBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = items[position]
        // Falls back to the owner id when the name is blank.
        holder.b.tvPropietario.text =
            p.propietario.ifBlank { "Propietario #${p.propietarioId}" }

        // Blank optional fields become null and are dropped, so no empty separators appear. With
        // condominio blank, moneda "VES", monto 100, referencia "A1" and banco blank, the row
        // starts "VES 100 · ref. A1 · ", then the date text and tipoPago.
        val detalle = listOfNotNull(
            p.condominio.ifBlank { null },
            "${p.moneda} ${p.monto}",
            p.referencia.takeIf { it.isNotBlank() }?.let { "ref. $it" },
            fechaEs(p.fecha),
            p.tipoPago.ifBlank { null },
            p.banco.takeIf { it.isNotBlank() }?.let { "Banco: $it" }
        ).joinToString(" · ")
        holder.b.tvDetalle.text = detalle
        holder.b.tvMonto.text = "${fmtUsd(p.montoUsd)} USD"

        // The button and the whole row both call the same review callback.
        holder.b.btnRevisar.setOnClickListener { alRevisar(p) }
        holder.itemView.setOnClickListener { alRevisar(p) }
    }

    fun quitarPorId(id: Int) {
        // Only the first payment with this id is removed, and an unknown id changes nothing.
        // notifyItemRemoved gets the removed index, so only that row is animated out.
        val i = items.indexOfFirst { it.id == id }
        if (i >= 0) { items.removeAt(i); notifyItemRemoved(i) }
    }
}
