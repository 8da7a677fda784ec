/*
 * Shows a PDF file, given by its path in the launching intent, as a vertical list of page images,
 * and lets the user save it to the public Downloads folder or send it to another app. onCreate
 * reads the extras, stores the file in archivo and wires the buttons before rendering starts.
 * renderizar, descargar and compartir all read that one field and do nothing when it is null.
 * Pages are rendered on the IO dispatcher, and the finished bitmaps go to PaginaAdapter on the
 * main thread.
 */
package com.fenvivia.admin.ui

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenvivia.admin.databinding.ActivityPdfBinding
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPdfBinding
    /**
     * Set once in onCreate from the "ruta" extra and read by every action below.
     */
    private var archivo: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPdfBinding.inflate(layoutInflater); setContentView(binding.root)

        // Without a path there is nothing to show, so the activity closes and returns before any
        // view is wired.
        val ruta = intent.getStringExtra("ruta") ?: run { finish(); return }
        // This fallback name is also the file name used when saving and the text sent when
        // sharing.
        val nombre = intent.getStringExtra("nombre") ?: "recibo.pdf"
        archivo = File(ruta)

        binding.tvTituloPdf.text = nombre
        binding.rvPaginas.layoutManager = LinearLayoutManager(this)
        binding.btnAtras.setOnClickListener { finish() }
        binding.btnDescargar.setOnClickListener { descargar(nombre) }
        binding.btnAbrirCon.setOnClickListener { compartir(nombre) }

        renderizar()
    }

    private fun renderizar() {
        lifecycleScope.launch {
            try {
                val f = archivo ?: return@launch
                // Every page is decoded into memory before the adapter is set, so memory use grows
                // with the page count and the list appears only after the last page.
                val bitmaps = withContext(Dispatchers.IO) {
                    val out = ArrayList<Bitmap>()
                    ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                        PdfRenderer(pfd).use { renderer ->
                            val ancho = resources.displayMetrics.widthPixels
                            for (i in 0 until renderer.pageCount) {
                                renderer.openPage(i).use { pag ->
                                    val alto = ((ancho * pag.height).toFloat() / pag.width).toInt()
                                    val bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
                                    // The bitmap is filled white first, so areas the page leaves
                                    // transparent do not show as black.
                                    bmp.eraseColor(Color.WHITE)
                                    pag.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    out.add(bmp)
                                }
                            }
                        }
                    }
                    out
                }
                // This line runs on the main thread again, because lifecycleScope uses the main
                // dispatcher.
                binding.rvPaginas.adapter = PaginaAdapter(bitmaps)
            } catch (e: Exception) {
                // Cancellation, for example when the activity is destroyed mid-render, is rethrown
                // so it ends the coroutine instead of showing the error toast and calling finish.
                if (e is CancellationException) throw e
                Toast.makeText(this@PdfViewerActivity, "No se pudo mostrar el PDF.", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    /** Guarda el PDF en la carpeta pública Descargas/FenviVia. */
    private fun descargar(nombre: String) {
        val f = archivo ?: return
        try {
            // From Android 10 the file is written through MediaStore, which needs no storage
            // permission. Older versions copy straight into the public directory and need
            // WRITE_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, nombre)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/FenviVia")
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("No se pudo guardar.")
                // Copies the local file's bytes into the new Downloads entry, and use closes both
                // streams.
                contentResolver.openOutputStream(uri)?.use { out -> f.inputStream().use { it.copyTo(out) } }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    @Suppress("DEPRECATION")
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 41); return
                }
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FenviVia")
                dir.mkdirs()
                // overwrite = true replaces any file with the same name already in that folder.
                f.copyTo(File(dir, nombre), overwrite = true)
            }
            Toast.makeText(this, "Guardado en Descargas/FenviVia.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any failure, including the IllegalStateException above, is shown with its own
            // message when it has one.
            Toast.makeText(this, e.message ?: "No se pudo descargar.", Toast.LENGTH_LONG).show()
        }
    }

    /** Comparte el PDF: prioriza WhatsApp y, si no está disponible, usa el selector del sistema. */
    private fun compartir(nombre: String) {
        val f = archivo ?: return
        try {
            // Turns the private path into a content URI. This throws when the file lies outside
            // the provider's configured paths, and the outer catch then shows the toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
            val wa = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, nombre)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Because the intent is limited to the WhatsApp package, startActivity throws when
                // that app is not installed, which moves control to the generic chooser.
                setPackage("com.whatsapp")
            }
            try { startActivity(wa) } catch (e: Exception) {
                // The same intent without a package, so any app that accepts PDFs can receive it.
                val gen = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_TEXT, nombre)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(gen, "Compartir"))
            }
        } catch (e: Exception) {
            Toast.makeText(this, "No se pudo compartir.", Toast.LENGTH_LONG).show()
        }
    }
}
