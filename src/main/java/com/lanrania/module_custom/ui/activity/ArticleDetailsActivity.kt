/*
 * Shows one repair article handed over as JSON in the launching intent, either as a web page in
 * the WebView or as a PDF that is downloaded to the cache and drawn in the PDF view. initView
 * decodes the entity and picks the path from the link's extension. openPdf puts the screen into
 * its loading state, then runs downloadPdf on the IO dispatcher inside lifecycleScope. The
 * resulting file goes to renderPdf; on failure, a retry button appears that calls openPdf again.
 * tvReaderMeta and tvPdfStatus are rewritten at each stage, so the header always tells the reader
 * where loading stands.
 */
package com.lanrania.module_custom.ui.activity

import android.content.Intent
import android.widget.Toast
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.GsonUtils
import com.gyf.immersionbar.ImmersionBar
import com.lanrania.lib_base.activity.BaseActivity
import com.lanrania.module_custom.R
import com.lanrania.module_custom.databinding.ActivityArticleDetailsLayoutBinding
import com.lanrania.module_custom.entity.ArticleEntityItem
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ArticleDetailsActivity : BaseActivity<ActivityArticleDetailsLayoutBinding>() {

    /**
     * Set in initView; the retry listener reads it at click time, so it must be assigned before
     * the button can be shown.
     */
    private lateinit var articleEntity: ArticleEntityItem

    override fun createViewBinding(): ActivityArticleDetailsLayoutBinding {
        return ActivityArticleDetailsLayoutBinding.inflate(layoutInflater)
    }

    override fun initView() {
        setupStatusBar()
        binding.ivBack.setOnClickListener {
            finish()
        }

        // The key "json" must match the one written by start below.
        articleEntity = GsonUtils.fromJson(intent.getStringExtra("json"), ArticleEntityItem::class.java)
        binding.tvTitle.text = articleEntity.title
        // Wired before loading begins, because both failure paths only reveal this button and rely
        // on it already calling openPdf.
        binding.btnPdfRetry.setOnClickListener { openPdf(articleEntity) }
        if (isPdfUrl(articleEntity.url)) {
            openPdf(articleEntity)
        } else {
            binding.tvReaderMeta.text = "维修资料 · 网页内容"
            binding.pdfView.isVisible = false
            binding.pdfStatePanel.isVisible = false
            binding.webView.isVisible = true
            binding.webView.loadUrl(articleEntity.url)
        }
    }

    private fun setupStatusBar() {
        ImmersionBar.with(this, false)
            .statusBarDarkFont(true)
            .statusBarColor(R.color.repair_bg)
            .init()
        window.statusBarColor = resources.getColor(R.color.repair_bg, null)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    private fun isPdfUrl(url: String): Boolean {
        return url.substringBefore("?").substringBefore("#").endsWith(".pdf", ignoreCase = true)
    }

    /**
     * Every view is reset here so that a retry starts from the same loading state as the first
     * attempt.
     */
    private fun openPdf(articleEntity: ArticleEntityItem) {
        binding.webView.isVisible = false
        binding.pdfView.isVisible = true
        binding.pdfStatePanel.isVisible = true
        binding.pdfLoading.isVisible = true
        binding.btnPdfRetry.isVisible = false
        binding.tvReaderMeta.text = "PDF资料 · 正在准备阅读器"
        binding.tvPdfStatus.text = "正在加载PDF资料..."

        // Any exception from downloadPdf, such as a non-success HTTP code, a missing body or an IO
        // error, lands in onFailure, and its message becomes the status text.
        lifecycleScope.launch {
            runCatching { downloadPdf(articleEntity) }
                .onSuccess { pdfFile -> renderPdf(pdfFile) }
                .onFailure { error ->
                    binding.pdfLoading.isVisible = false
                    binding.btnPdfRetry.isVisible = true
                    binding.tvReaderMeta.text = "PDF资料 · 加载失败"
                    binding.tvPdfStatus.text = error.message ?: "PDF资料加载失败"
                }
        }
    }

    private suspend fun downloadPdf(articleEntity: ArticleEntityItem): File = withContext(Dispatchers.IO) {
        // Each run of path-unsafe characters or whitespace becomes one underscore, so "A/B  C"
        // gives "A_B_C"; an empty title falls back to "repair_document".
        val fileName = articleEntity.title.replace(Regex("""[\\/:*?"<>|\s]+"""), "_").ifBlank { "repair_document" }
        // The external cache is used when it is available; otherwise the internal cache is used.
        // The link's MD5 follows the title, so articles with the same title keep separate files.
        val pdfFile = File(externalCacheDir ?: cacheDir, "${fileName}_${EncryptUtils.encryptMD5ToString(articleEntity.url)}.pdf")
        // Reuse a previously downloaded copy
        if (pdfFile.exists() && pdfFile.length() > 0) return@withContext pdfFile

        // execute below blocks the thread, which is why this work runs under Dispatchers.IO;
        // connects time out after 15 s and reads after 30 s.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder().url(articleEntity.url).get().build()
        // use closes the response even when one of the checks below throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("PDF下载失败：${response.code}")
            val body = response.body ?: throw IllegalStateException("PDF文件为空")
            // Written beside the cache file and renamed once complete, so a download that breaks
            // off leaves no truncated copy to be reused.
            val partFile = File(pdfFile.path + ".part")
            FileOutputStream(partFile).use { output ->
                body.byteStream().copyTo(output)
            }
            partFile.renameTo(pdfFile)
        }
        pdfFile
    }

    /**
     * Runs on the main thread, since it is called from the lifecycleScope coroutine. A retry after
     * a render error finds the cached file non-empty and renders it again without downloading.
     */
    private fun renderPdf(file: File) {
        binding.pdfView.fromFile(file)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .defaultPage(0)
            .spacing(8)
            .onLoad { pageCount ->
                binding.pdfStatePanel.isVisible = false
                // The state panel stays visible until this callback, so the spinner covers the
                // view while pages are being parsed.
                binding.tvReaderMeta.text = "PDF资料 · 共${pageCount}页 · 上下滑动阅读，双击放大"
            }
            .onPageChange { page, pageCount ->
                binding.tvReaderMeta.text = "PDF资料 · 第${page + 1}/${pageCount}页"
            }
            .onError { error ->
                binding.pdfLoading.isVisible = false
                // Brings the panel back with the retry button, mirroring the download-failure path
                // in openPdf.
                binding.pdfStatePanel.isVisible = true
                binding.btnPdfRetry.isVisible = true
                binding.tvReaderMeta.text = "PDF资料 · 渲染失败"
                binding.tvPdfStatus.text = error.message ?: "PDF渲染失败"
            }
            .onPageError { page, error ->
                Toast.makeText(this, "第${page + 1}页渲染失败：${error.message}", Toast.LENGTH_SHORT).show()
            }
            .load()
    }

    override fun initData() {
    }

    override fun onDestroy() {
        // Frees the PDF view's resources before the activity is torn down; runCatching keeps an
        // exception here from skipping super.onDestroy.
        runCatching { binding.pdfView.recycle() }
        super.onDestroy()
    }

    companion object {
        /**
         * The json argument must be an ArticleEntityItem serialized so that GsonUtils can decode
         * it in initView.
         */
        fun start(activity: FragmentActivity, json: String) {
            val intent = Intent(activity, ArticleDetailsActivity::class.java)
            intent.putExtra("json", json)
            activity.startActivity(intent)
        }
    }
}
