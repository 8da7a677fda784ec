/*
 * Tests the documents tab: searching a receipt, opening it in PdfViewerActivity, saving it to
 * Downloads and sharing it, and generating an owner's budget PDF. Setup opens the tab and waits
 * for three owners in the owner dropdown. Because the intent the app starts is not launched here,
 * ver captures it and builds the viewer from it by hand. The resulting PDF file is read with
 * PDFBox to check its text.
 */
package com.fenvivia.admin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.fenvivia.admin.ui.MainActivity
import com.fenvivia.admin.ui.PdfViewerActivity
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DocumentosTest : ConServidor() {
    private lateinit var a: MainActivity
    /**
     * The result cards live as children of this layout.
     */
    private val tarjetas get() = a.findViewById<LinearLayout>(R.id.llResultados)

    @Before
    fun abrir() {
        a = enPestana(R.id.nav_docs)
        esperar { a.findViewById<AutoCompleteTextView>(R.id.spPropietarioDoc)?.adapter?.count == 3 }
    }

    /** Taps "Ver" on the only card and opens the viewer with what the app started. */
    private fun ver(): Pair<PdfViewerActivity, File> {
        // ver expects exactly one card, and single throws if there are zero or several "Ver"
        // buttons.
        esperar { tarjetas.childCount == 1 }
        tocar(vistas<Button>(tarjetas).single { it.text == "Ver" })
        var i: Intent? = null
        // nextStartedActivity consumes the intent, so it is polled until the click's work has
        // started one.
        esperar { shadowOf(a).nextStartedActivity?.also { i = it } != null }
        val visor = Robolectric.buildActivity(PdfViewerActivity::class.java, i).setup().get()
        esperar { visor.findViewById<RecyclerView>(R.id.rvPaginas).adapter?.itemCount == 1 }
        // The viewer's file path comes from the intent's "ruta" extra.
        return visor to File(i!!.getStringExtra("ruta")!!)
    }

    private fun texto(f: File) = Loader.loadPDF(f).use { PDFTextStripper().getText(it) }

    @Test
    fun buscaUnReciboLoVeLoGuardaYLoComparte() {
        // The lowercase query still finds the receipt for "María Gómez".
        a.findViewById<EditText>(R.id.etBuscar).setText("maría")
        a.findViewById<EditText>(R.id.etPeriodo).setText("2026-11")
        tocar(a.findViewById(R.id.btnBuscar))
        esperar { tarjetas.childCount == 1 }
        // Each card shows its title line, then owner, date and amount, then the button.
        assertEquals(listOf("Recibo N° 1002 · Condominio 2026-10, Condominio 2026-11", "María Gómez · 03/11/2026 · Bs 4.000,00", "Ver"),
            textos(tarjetas))
        val (visor, f) = ver()
        assertEquals("recibo_1002.pdf", visor.findViewById<android.widget.TextView>(R.id.tvTituloPdf).text)
        assertTrue(texto(f).contains("Recibo N° 1002"))

        // Descargar: into Download/FenviVia through MediaStore.
        val cr = shadowOf(visor.contentResolver)
        tocar(visor.findViewById(R.id.btnDescargar))
        assertEquals("Guardado en Descargas/FenviVia.", toast())
        // The most recent insert recorded by the shadow ContentResolver is the saved file.
        val guardado = cr.insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, guardado.uri)
        assertEquals(listOf("recibo_1002.pdf", "application/pdf", "Download/FenviVia"), listOf(MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH).map { guardado.contentValues.getAsString(it) })

        // Compartir: WhatsApp first, with the file's content URI.
        tocar(visor.findViewById(R.id.btnAbrirCon))
        val wa = shadowOf(visor).nextStartedActivity
        // Activity resolution is not checked by default, so starting the WhatsApp intent succeeds
        // here.
        assertEquals("com.whatsapp" to Intent.ACTION_SEND, wa.`package` to wa.action)
        assertEquals(Uri.parse("content://com.fenvivia.admin.fileprovider/pdfs/recibo_1002.pdf"), wa.getParcelableExtra(Intent.EXTRA_STREAM))
        // Without WhatsApp, the system chooser.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
        tocar(visor.findViewById(R.id.btnAbrirCon))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(visor).nextStartedActivity.action)
    }

    @Test
    fun generaElPresupuestoDeUnPropietario() {
        // Picks the third kind in the list, which this test uses for the budget.
        a.findViewById<AutoCompleteTextView>(R.id.spKind).onItemClickListener.onItemClick(null, null, 2, 0)
        a.findViewById<EditText>(R.id.etPeriodo).setText("2026-11")
        tocar(a.findViewById(R.id.btnBuscar))
        // A budget without an owner is refused before any request.
        assertEquals("Seleccione el propietario.", toast())
        // Position 0 is the owner the PDF text below names as Luis Pérez.
        a.findViewById<AutoCompleteTextView>(R.id.spPropietarioDoc).onItemClickListener.onItemClick(null, null, 0, 0)
        tocar(a.findViewById(R.id.btnBuscar))
        val (_, f) = ver()
        // The file name is built from owner id 1 and the period.
        assertEquals("presupuesto_1_2026-11.pdf", f.name)
        val t = texto(f)
        // Passing t as the message makes a failing assertion print the PDF text.
        assertTrue(t, t.contains("Propietario: Luis Pérez (A-1)") && t.contains("Fondo de reserva: USD 10.00") && t.contains("Total: USD 60.00"))
    }
}
