/*
 * Hosts a WebView that loads the address passed in the "url" extra. A title bar shows the page
 * title and a progress bar tracks loading. The inner WebChrome client updates both, and when a
 * page asks for a file it stores the page's callback in a field and opens a system content picker
 * under SELECT_CODE. onActivityResult then returns the picked Uri, or null on cancel, through the
 * stored callback that matches the platform level. Downloads are handed to whatever app can view
 * the link.
 */
package com.vellatra.teacher.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.vellatra.teacher.R
import com.vellatra.teacher.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity() {

    // Request code shared by every picker this screen opens, so onActivityResult can tell picker
    // results apart only by this value, 0.
    private var SELECT_CODE: Int = 0
    // Page callback from the openFileChooser overloads, answered with a single Uri before
    // Lollipop.
    private var mUploadMessage: ValueCallback<Uri>? = null
    // Page callback from onShowFileChooser, answered with an array of Uris on Lollipop and later.
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var url = intent.getStringExtra("url")
        // onProgressChanged reports values from 0 to 100, so the bar's maximum matches that range.
        progressWeb.max = 100

        //部分功能设置
        val ws = wWeb.settings
        ws.javaScriptEnabled = true//启用js脚本解析
        ws.setSupportZoom(true) //支持缩放
        ws.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN //支持内容重新布局
        ws.javaScriptCanOpenWindowsAutomatically = true //多窗口
        ws.allowFileAccess = true //设置可以访问文件
        ws.defaultTextEncodingName = "UTF-8" //设置编码格式
        ws.loadWithOverviewMode = true
        ws.useWideViewPort = true//可任意比例缩放
        ws.builtInZoomControls = false //设置内置的缩放控件
        ws.domStorageEnabled = true //开启DOM
        ws.loadsImagesAutomatically = true //自动加载图片
        wWeb.isVerticalScrollBarEnabled = false //取消滚动条
        ws.allowFileAccessFromFileURLs = false //不允许file协议页面访问其他file资源
        ws.allowUniversalAccessFromFileURLs = false

        //允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some plain HTTP subresources, such as
            // images, which Lollipop and later block by default.
            ws.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // The lambda's url parameter shadows the outer url, and the download address goes out in
        // an ACTION_VIEW intent so another app does the download.
        wWeb.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            //交给外部应用处理下载
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        wWeb.loadUrl(url)
        wWeb.requestFocusFromTouch()
        wWeb.webViewClient = WebClient()
        wWeb.webChromeClient = WebChrome()
        ivWeb_back.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy so it releases its resources while the
        // activity is still being torn down.
        wWeb.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_CODE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only a single picked Uri is read and wrapped in a one-element array, because
                    // the Lollipop callback expects an array.
                    val result = data!!.data
                    val results = Array<Uri>(1) {
                        i -> result!!
                    }
                    mUploadCallbackAboveL?.onReceiveValue(results)
                } else {
                    val result = data!!.data
                   mUploadMessage?.onReceiveValue(result)
                }
            }
        } else if (requestCode == SELECT_CODE) {
            // A cancelled picker still answers, with null, or the page's file input waits for good
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mUploadCallbackAboveL?.onReceiveValue(null)
            } else {
                mUploadMessage?.onReceiveValue(null)
            }
        }

    }

    override fun getContentViewId(): Int = R.layout.activity_web

    private inner class WebClient : WebViewClient() {
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The default handling cancels the load, so a page with a certificate error is not
            // shown.
            super.onReceivedSslError(view, handler, error)  // 证书错误时取消加载
        }


        /**
         * Returning false keeps every link inside this WebView instead of passing it to another
         * app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }
    }

    private inner class WebChrome : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            //进度改变时，更新进度条
            if (newProgress == 100) {
                progressWeb.visibility = View.GONE
            } else {
                //进度条不显示时，改为显示
                if (progressWeb.visibility == View.GONE) {
                    progressWeb.visibility = View.VISIBLE
                }
                progressWeb.progress = newProgress
            }
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            tvWeb_title.text = title
        }

        /**
         * This overload has no accept type and offers images only.
         */
        fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
            mUploadMessage = uploadMsg
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "image/*"
            this@WebActivity.startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                SELECT_CODE
            )
        }

        /**
         * acceptType is ignored here, and files of any type are offered.
         */
        fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
            mUploadMessage = uploadMsg
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "*/*"
            this@WebActivity.startActivityForResult(
                Intent.createChooser(i, "File Browser"),
                SELECT_CODE
            )
        }


        /**
         * acceptType and capture are ignored here, and only images are offered.
         */
        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
            mUploadMessage = uploadMsg
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "image/*"
            this@WebActivity.startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                SELECT_CODE
            )
        }

        /**
         * fileChooserParams is ignored and any file type is offered. Returning true tells the
         * WebView the app will answer filePathCallback later, in onActivityResult.
         */
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            mUploadCallbackAboveL = filePathCallback
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            this@WebActivity.startActivityForResult(
                Intent.createChooser(intent, "File Browser"),
                SELECT_CODE
            )
            return true
        }
    }
}
