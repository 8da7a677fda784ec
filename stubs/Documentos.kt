// Stand-in for the web system's receipt search (admin_movil.php?accion=documentos) and its
// api/download.php, which serves receipts and budgets as real PDFs made with Apache PDFBox.
package com.fenvivia.stub

import java.io.ByteArrayOutputStream
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

class Documentos(private val d: Datos, private val u: Usuario) {
    private val cond = u.condominioActual

    fun buscar(kind: String, texto: String, periodo: String): Map<String, Any?> {
        val recibos = d.recibos.filter { r ->
            val pr = d.propietario(r.propietarioId)
            r.tipo == kind && pr.condominioId == cond && (periodo.isEmpty() || r.periodo == periodo) &&
                listOf(pr.completo, r.concepto, r.numero.toString()).any { it.contains(texto, ignoreCase = true) }
        }
        return mapOf("recibos" to recibos.sortedByDescending { it.numero }.map { r ->
            val pr = d.propietario(r.propietarioId)
            // Like PHP's PDO, the receipt number comes as text.
            mapOf("id" to r.id, "numero" to r.numero.toString(), "concepto" to r.concepto, "nombre" to pr.nombre,
                "apellido" to pr.apellido, "fecha" to r.fecha, "moneda" to r.moneda, "monto" to r.monto)
        })
    }

    fun descargar(url: HttpUrl): MockResponse {
        val condNombre = d.condominios.first { it.id == cond }.nombre
        val (titulo, lineas) = when (url.queryParameter("accion")) {
            "recibo" -> {
                val r = d.recibos.firstOrNull { it.id == url.queryParameter("id")?.toIntOrNull() && d.propietario(it.propietarioId).condominioId == cond }
                    ?: return MockResponse().setResponseCode(404)
                val pr = d.propietario(r.propietarioId)
                "Recibo N° ${r.numero}" to listOf("Condominio: $condNombre", "Propietario: ${pr.completo} (${pr.propiedad})",
                    "Concepto: ${r.concepto}", "Fecha: ${r.fecha}", "Monto: ${r.moneda} ${"%.2f".format(r.monto)}")
            }
            "presupuesto" -> {
                val pr = d.propietariosDe(cond).firstOrNull { it.id == url.queryParameter("propietario_id")?.toIntOrNull() }
                    ?: return MockResponse().setResponseCode(404)
                val periodo = url.queryParameter("periodo").orEmpty()
                val cuotas = d.cuotas.filter { it.propietarioId == pr.id && it.periodo == periodo }
                "Presupuesto $periodo" to listOf("Condominio: $condNombre", "Propietario: ${pr.completo} (${pr.propiedad})") +
                    cuotas.map { "${it.concepto}: USD ${"%.2f".format(it.monto)}" } +
                    "Total: USD ${"%.2f".format(cuotas.sumOf { it.monto })}"
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(pdf(titulo, lineas)))
    }

    private fun pdf(titulo: String, lineas: List<String>): ByteArray = PDDocument().use { doc ->
        val pagina = PDPage(PDRectangle.A4); doc.addPage(pagina)
        PDPageContentStream(doc, pagina).use { cs ->
            cs.beginText()
            cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 18f)
            cs.newLineAtOffset(60f, 770f); cs.showText(titulo)
            cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
            lineas.forEach { cs.newLineAtOffset(0f, -24f); cs.showText(it) }
            cs.endText()
        }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }
}
