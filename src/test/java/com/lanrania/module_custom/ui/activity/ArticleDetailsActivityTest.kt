/*
 * Checks how ArticleDetailsActivity shows a linked document. A PDF link is downloaded into a cache
 * file, named from the title and the MD5 of the full URL, and passed to PDFView. The meta line
 * then reads either "第1/3页" or a failure state, and the status panel offers a retry. Any other
 * link is loaded in the WebView. Each test serves files from a StubServer: its own when it must
 * stop or rebind the server, otherwise the inherited server.
 */
package com.lanrania.module_custom.ui.activity

import android.view.View
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.GsonUtils
import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.entity.ArticleEntityItem
import com.lanrania.module_custom.ui.MainActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import repairstub.StubServer

@RunWith(RobolectricTestRunner::class)
class ArticleDetailsActivityTest : StubEnv() {

    private fun open(title: String, url: String): ArticleDetailsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // start() takes the article as JSON. The first field of ArticleEntityItem is left empty,
        // and only the title and the link matter here.
        ArticleDetailsActivity.start(main, GsonUtils.toJson(ArticleEntityItem("", title, url)))
        return next(main)
    }

    private fun meta(reader: ArticleDetailsActivity) = reader.binding.tvReaderMeta.text.toString()

    /**
     * The cache file is keyed on the MD5 of the whole URL. A link with a different query or
     * fragment therefore gets a separate file.
     */
    private fun cacheFile(reader: ArticleDetailsActivity, name: String, url: String) =
        File(reader.externalCacheDir ?: reader.cacheDir, "${name}_${EncryptUtils.encryptMD5ToString(url)}.pdf")

    @Test
    fun pdfLinkIsDownloadedCachedAndShownWithPageCount() {
        // Port 0 lets the system choose a free port. Having its own server lets the test stop it
        // and prove that the second open reads from the cache.
        val own = StubServer.start(0)
        val url = own.url() + "files/manual.pdf?v=2#p3"
        val reader = open("空调 手册/A", url)
        try {
            waitFor("pdf pages") { meta(reader) == "PDF资料 · 第1/3页" }
        } finally {
            own.stop()
        }
        assertEquals(View.GONE, reader.binding.pdfStatePanel.visibility)
        // The title "空调 手册/A" becomes "空调_手册_A" in the file name, so the space and the slash
        // cannot break the cache path.
        assertTrue(cacheFile(reader, "空调_手册_A", url).length() > 0)
        // The cached copy is shown again without a request: its server has stopped.
        val again = open("空调 手册/A", url)
        waitFor("cached pdf") { meta(again) == "PDF资料 · 第1/3页" }
    }

    @Test
    fun failedDownloadOrBadFileShowsRetryState() {
        // files/missing.pdf has no route in StubServer, so the download gets a 404, and the status
        // shows that code.
        val missing = open("缺失手册", server.url() + "files/missing.pdf")
        waitFor("404") { meta(missing) == "PDF资料 · 加载失败" }
        assertEquals("PDF下载失败：404", missing.binding.tvPdfStatus.text.toString())
        assertEquals(View.VISIBLE, missing.binding.btnPdfRetry.visibility)

        // Writing HTML at the exact cache path makes the next open skip the download and hand
        // PDFView a file without the %PDF- header. That gives the render error instead of a
        // download error.
        cacheFile(missing, "坏文件", server.url() + "files/manual.pdf").writeText("<html>not a pdf</html>")
        val bad = open("坏文件", server.url() + "files/manual.pdf")
        waitFor("render error") { meta(bad) == "PDF资料 · 渲染失败" }
        assertEquals("文件不是有效的PDF", bad.binding.tvPdfStatus.text.toString())
        assertEquals(View.VISIBLE, bad.binding.btnPdfRetry.visibility)
        assertEquals(View.VISIBLE, bad.binding.pdfStatePanel.visibility)
    }

    @Test
    fun retryDownloadsAgainAfterADownloadBrokenPartway() {
        val pdf = File("stubs/server/data/manual.pdf").readBytes()
        // The raw socket listens on loopback with a backlog of 1 and accepts a single connection.
        val broken = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val port = broken.localPort
        thread {
            broken.accept().use { c ->
                c.getInputStream().read(ByteArray(8192))
                // The header promises the whole file, but only half the bytes follow before the
                // socket closes, so the client sees a download that breaks partway.
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${pdf.size}\r\n\r\n".toByteArray() + pdf.copyOf(pdf.size / 2))
            }
        }
        val reader = open("重试手册", "http://127.0.0.1:$port/files/manual.pdf")
        waitFor("broken download") { meta(reader) == "PDF资料 · 加载失败" }
        // Closing the listener frees the port, so StubServer can bind the same port and the retry
        // can reuse the same URL.
        broken.close()
        val late = StubServer.start(port)
        try {
            reader.binding.btnPdfRetry.performClick()
            waitFor("retry pdf") { meta(reader) == "PDF资料 · 第1/3页" }
            // After a successful retry the retry button is hidden again.
            assertEquals(View.GONE, reader.binding.btnPdfRetry.visibility)
        } finally {
            late.stop()
        }
    }

    @Test
    fun otherLinkOpensInWebView() {
        val url = server.url() + "files/guide.html"
        val reader = open("排查指南", url)
        assertEquals(View.VISIBLE, reader.binding.webView.visibility)
        assertEquals(View.GONE, reader.binding.pdfView.visibility)
        assertEquals("维修资料 · 网页内容", meta(reader))
        // The WebView is given the link unchanged, with no download step.
        assertEquals(url, shadowOf(reader.binding.webView).lastLoadedUrl)
    }
}
