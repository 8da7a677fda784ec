/*
 * Shows a fixed list of already rendered bitmaps, one full-width ImageView per row. The list is
 * only read, so the item count is its size.
 */
package com.fenvivia.admin.ui

import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/** Una página renderizada del PDF por fila, a todo el ancho. */
class PaginaAdapter(private val paginas: List<Bitmap>) : RecyclerView.Adapter<PaginaAdapter.VH>() {

    class VH(val iv: ImageView) : RecyclerView.ViewHolder(iv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val iv = ImageView(parent.context).apply {
            // The margins are pixels, not dp. Full width plus WRAP_CONTENT height with
            // adjustViewBounds lets each row take the height that keeps the page's aspect ratio.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 8, 0, 8) }
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        return VH(iv)
    }

    override fun getItemCount() = paginas.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.iv.setImageBitmap(paginas[position])
    }
}
