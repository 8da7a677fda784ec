// Stand-in for Android's PdfRenderer under Robolectric, which lacks its native library (a renderer
// is not rebuilt here): it opens the file with Apache PDFBox, reports the real page count and page
// sizes, and leaves each page white. Registered in src/test/resources/robolectric.properties.
package com.fenvivia.stub

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class SombraPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    /** Ancho y alto de cada página, en puntos. */
    var tamanos: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        tamanos = Loader.loadPDF(bytes).use { doc ->
            doc.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }
        }
    }

    @Implementation
    protected fun getPageCount() = tamanos.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    protected fun close() {}
}

@Implements(PdfRenderer.Page::class)
class SombraPaginaPdf {
    private var tamano = 0 to 0
    private var indice = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        indice = index
        tamano = Shadow.extract<SombraPdfRenderer>(renderer).tamanos[index]
    }

    @Implementation protected fun getIndex() = indice
    @Implementation protected fun getWidth() = tamano.first
    @Implementation protected fun getHeight() = tamano.second
    @Implementation protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}
    @Implementation protected fun close() {}
}
