// Stand-in for the PDF viewer library's PDFView, whose pdfium renderer is native and isn't rebuilt:
// a plain view with the members ArticleDetailsActivity calls. load() reads the file, reports its
// page count through onLoad and the first page through onPageChange, and calls onError when the
// file is not a PDF. It draws no pages.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun fromFile(file: File) = Configurator(file)

    /** Nothing native to free in this stand-in. */
    fun recycle() = Unit

    inner class Configurator(private val file: File) {
        private var defaultPage = 0
        private var onLoad: (Int) -> Unit = {}
        private var onPageChange: (Int, Int) -> Unit = { _, _ -> }
        private var onError: (Throwable) -> Unit = {}

        fun enableSwipe(enable: Boolean) = this
        fun swipeHorizontal(horizontal: Boolean) = this
        fun enableDoubletap(enable: Boolean) = this
        fun spacing(spacing: Int) = this
        fun defaultPage(page: Int) = apply { defaultPage = page }
        fun onLoad(listener: (Int) -> Unit) = apply { onLoad = listener }
        fun onPageChange(listener: (Int, Int) -> Unit) = apply { onPageChange = listener }
        fun onError(listener: (Throwable) -> Unit) = apply { onError = listener }
        fun onPageError(listener: (Int, Throwable) -> Unit) = this

        fun load() {
            val pageCount = try {
                countPages(file)
            } catch (error: IOException) {
                onError(error)
                return
            }
            onLoad(pageCount)
            onPageChange(defaultPage.coerceIn(0, pageCount - 1), pageCount)
        }
    }

    private fun countPages(file: File): Int {
        val text = String(file.readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("文件不是有效的PDF")
        val pages = Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(text).count()
        if (pages == 0) throw IOException("PDF中没有页面")
        return pages
    }
}
