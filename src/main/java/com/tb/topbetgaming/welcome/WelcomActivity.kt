/*
 * Hosts a full-screen WebView that shows a fixed start page, a URL, or an HTML string from the
 * launching Intent, with the "type" extra choosing which. The same extra decides whether the title
 * bar shows, how back presses act and whether a home link closes the screen. The page's file
 * chooser requests are parked in fileUploadCallback and answered either through pickMediaContract
 * or through the ImagePicker result that reaches onActivityResult. A JavaScript bridge named
 * "external" lets the page open another instance of this activity for a game or change the
 * recharge page. A download listener writes data:image URLs into the public Downloads folder.
 */
package com.tb.topbetgaming.welcome

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.github.dhaval2404.imagepicker.ImagePicker
import com.tb.topbetgaming.R
import com.tb.topbetgaming.utils.showToast
import com.tb.topbetgaming.versioncheck.VersionCheckTask

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

@Suppress("KDocUnresolvedReference")
class WelcomActivity : AppCompatActivity() {
    val FILE_UPLOAD_REQUEST_CODE = 1
    var url: String? = null
    private lateinit var webview: WebView
    var type: String? = null
    /**
     * Pending chooser answer from onShowFileChooser. The result paths set it back to null after
     * answering, so a later result cannot reach a request that is already finished.
     */
    var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    var progressDialog: ProgressDialog? = null
    public  var gameName: String? = null
    private lateinit var cancelImg: ImageView

    /**
     * Substring checked by InAppWebViewClient; on a game screen, a URL such as one ending in
     * "?home=1" closes the activity instead of loading.
     */
    val homeQuery = "home=1"



    /**
     * Registered as a field initializer, so registration happens before the activity starts, which
     * registerForActivityResult requires. RESULT_OK with a URI gives the page a one-element array;
     * RESULT_OK without one, cancel and error all give null. If no callback is pending, the result
     * is dropped.
     */
    val pickMediaContract = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri: Uri? = result.data?.data
            fileUploadCallback?.let { callback ->
                // Si l'utilisateur a choisi un fichier, on passe l'URI, sinon null
                if (uri != null) {
                    callback.onReceiveValue(arrayOf(uri))
                } else {
                    // Annulation explicite si uri = null
                    callback.onReceiveValue(null)
                }
                fileUploadCallback = null
            }
        } else {
            // Annulation ou erreur : informer WebView que aucun fichier n'a été choisi
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
        }
    }
    /**
     * Fallback picker used when launching a chooser intent throws. Its result comes back through
     * onActivityResult, not pickMediaContract. It crops the image, compresses it under 1024 KB and
     * caps it at 1080 by 1080.
     */
    private fun openImageChooserActivity() {
        ImagePicker.with(this)
            .crop()	    			//Crop image(Optional)
            .compress(1024)			//Final image size will be less than 1 MB(Optional)
            .maxResultSize(1080, 1080)	//Final image resolution will be less than 1080 x 1080(Optional)
            .galleryOnly()	    			//Get image from Gallery
            .start()
    }

    override fun onResume() {
        super.onResume()
    }
    @SuppressLint("MissingsuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var results: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK) {
            val result = if (data == null) null else data.data
            // No file came back: the page is handed null.
            if (result == null) {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = null
                return
            }

            if (data != null) {
                results = arrayOf(Uri.parse(data.getDataString()))
                if (fileUploadCallback != null) {
                    fileUploadCallback!!.onReceiveValue(results)
                }

            }

        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Log.d("TAG", "onActivityResult: error")
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
        } else {
            try {
                fileUploadCallback?.onReceiveValue(arrayOf())
                fileUploadCallback = null
            } catch (e: Exception) {
            }
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Reads the url, type and gameName extras, configures the WebView, then loads content
     * according to type. The flags and extras are set before any view lookup or load that depends
     * on them.
     */
    @SuppressLint("SetJavaScriptEnabled", "WrongThread")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_welcom)
        url = intent.getStringExtra("url")
        type = intent.getStringExtra("type")
        gameName = intent.getStringExtra("gameName")

        val title = findViewById<TextView>(R.id.titleTextView)
        val top = findViewById<RelativeLayout>(R.id.top)
        cancelImg = findViewById(R.id.iv_close_id)


        // A null type marks the start screen, which has no header. Every other type shows gameName
        // as the title.
        if (type == null) {
            top.visibility = View.GONE
        } else {
            title.text = gameName
        }

        val back = findViewById<ImageView>(R.id.goBack)
        back.setOnClickListener {
            finish()
        }
        // Calls the superclass back handling directly, bypassing this class's onBackPressed, so
        // the close icon never steps back through WebView history.
        cancelImg.setOnClickListener {
            super.onBackPressed()
        }
        webview = findViewById(R.id.newWebView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        // Passing true also clears disk files, so each launch fetches page resources again.
        webview.clearCache(true)
        webview.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                val acceptTypes = fileChooserParams?.acceptTypes

                // détecter si images et vidéos sont demandées ensemble
                val isImageAndVideo = acceptTypes?.any { it.startsWith("image/") } == true &&
                        acceptTypes?.any { it.startsWith("video/") } == true

                // Stored before launching so that whichever result path runs can answer this
                // request.
                fileUploadCallback = filePathCallback

                try {
                    if (!acceptTypes.isNullOrEmpty() && !isImageAndVideo && acceptTypes.any { it.isNotEmpty() }) {
                        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = acceptTypes[0]
                        }
                        pickMediaContract.launch(intent)
                        return true
                    }
                } catch (e: Exception) {
                    // fallback si ça plante
                    openImageChooserActivity()
                    return true
                }

                // Fallback : tout type
                try {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        type = "*/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    }
                    pickMediaContract.launch(intent)
                } catch (e: Exception) {
                    openImageChooserActivity()
                }

                return true
            }
        }
        webview.webViewClient = InAppWebViewClient()
        webview.settings.setDomStorageEnabled(true);
        webview.settings.setJavaScriptEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Utiliser une méthode supportée par l'API
            webview.settings.setAllowUniversalAccessFromFileURLs(false)
            webview.settings.setAllowFileAccessFromFileURLs(false)
        }
        webview.settings.setAllowContentAccess(true)
        webview.settings.setAllowFileAccess(true)
        webview.settings.setUseWideViewPort(true)
        webview.settings.setSupportZoom(true)
        webview.settings.setBuiltInZoomControls(true)
        webview.settings.setDisplayZoomControls(false)
        // Only data:image URLs are saved on the device; every other download is handed to an
        // outside app.
        webview.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                // Vérifie si l’URL contient une image Base64
                if (url != null && url.startsWith("data:image")) {
                    // For "data:image/png;base64,AAAA", the bytes come from "AAAA" and mimeType is
                    // "image/png", giving extension "png". Types MimeTypeMap does not know fall
                    // back to "jpg". The file name is the current millisecond count, so two saves
                    // in the same millisecond would share a name.
                    val base64Data = url.substringAfter("base64,")
                    val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)

                    val downloadsDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val mimeType = url.substringAfter("data:").substringBefore(";")
                    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
                    val fileName = "${System.currentTimeMillis()}.$extension"
                    val file = File(downloadsDir, fileName)

                    try {
                        FileOutputStream(file).use { it.write(imageBytes) }

                        // Registers the new file with the media store so gallery apps can list it
                        // without waiting for a rescan.
                        MediaScannerConnection.scanFile(
                            applicationContext,
                            arrayOf(file.absolutePath),
                            arrayOf(mimeType),
                            null
                        )

                        showToast(this@WelcomActivity, "Image Saved")

                    } catch (e: IOException) {
                        e.printStackTrace()
                        showToast(this@WelcomActivity, "Image not saved")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast(this@WelcomActivity, "Image not saved")
                    }

                } else {
                    // Téléchargement normal : ouverture dans le navigateur
                    try {
                        // Any failure to open the URL, such as no matching app, is silently
                        // ignored.
                        val request = Uri.parse(url)
                        val browserIntent = Intent(Intent.ACTION_VIEW, request)
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                    }
                }
            }
        })






        // Exposed to page scripts as window.external.callNativeMethod(json). WebView calls such
        // methods off the UI thread, which is why the recharge branch posts its loadUrl to the
        // view.
        webview.addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun callNativeMethod(jsonData: String?) {
                    try {
                        val jsonObject        = JSONObject(jsonData)
                        val type             = jsonObject.getString("type")



                        // Expects
                        // {"type":"game","data":{"url":...,"gameName":...,"returnType":n}}. A
                        // returnType of 1 opens a new screen loading the URL. A returnType of 2
                        // treats the same string as HTML markup. Other values do nothing, and a
                        // missing url or returnType throws into the catch below.
                        if ("game" == type) {
                            val dataObj      =    jsonObject.getJSONObject("data")
                            val gameUrl      =    dataObj.getString("url")
                            val name         =    dataObj.optString("gameName", getString(R.string.app_name6))
                            val returnType   =          dataObj.getInt("returnType")
                            if (returnType == 1) {
                                val intentWel = Intent()
                                intentWel.setClass(applicationContext, WelcomActivity::class.java)
                                intentWel.putExtra("url", gameUrl)
                                intentWel.putExtra("type", "url")
                                intentWel.putExtra("gameName", name)
                                startActivity(intentWel)
                            } else if (returnType == 2) {
                                val intentWel = Intent()
                                intentWel.setClass(applicationContext, WelcomActivity::class.java)
                                intentWel.putExtra("url", gameUrl)
                                intentWel.putExtra("type", "html")
                                intentWel.putExtra("gameName", name)
                                startActivity(intentWel)
                            }

                        }else if("recharge" == type){
                            val dataObj      =    jsonObject.getJSONObject("data")
                            val rechargeUrl  =    dataObj.getString("url")

                            // Links containing "t.me" leave the app through ACTION_VIEW. Any other
                            // recharge URL replaces the current page in this WebView.
                            if (rechargeUrl.contains("t.me")){
                                val telegramUri = Uri.parse(rechargeUrl)
                                val browserIntent = Intent(Intent.ACTION_VIEW, telegramUri)
                                startActivity(browserIntent)
                            }else{
                                webview.post({
                                    webview.loadUrl(rechargeUrl)
                                });
                            }

                        }


                    } catch (e: Exception) {
                        // Malformed JSON or missing keys are only logged; the page receives no
                        // reply.
                        e.printStackTrace()
                    }
                }
            },"external")




        // The start screen alone runs VersionCheckTask and loads the fixed merchant page; the url
        // extra is not used here.
        if (type == null) {

            try {
                if ("https://check.example" != "1") {
                    VersionCheckTask(this).execute()
                }
            } catch (_: Exception) {
            }
            webview.loadUrl("https://api.games.example/index.html?merchant=MERCHANT_ID")
            Log.d("TAG", "weclomeAct1212: $url ")
        }
        else if ("url" == type) {
            // The "url" and "html" types require the url extra; a missing one makes the non-null
            // assertion throw during onCreate.
            webview.loadUrl(url!!)
            Log.d("TAG", "weclomeAct1212: $url ")
        }
        else if ("html" == type) {
            // Here the url extra holds markup, loaded with no base URL, so relative links in it
            // have nothing to resolve against.
            webview.loadDataWithBaseURL(null, url!!, "text/html", "utf-8", null)
            Log.d("TAG", "weclomeAct1212: $url ")
        }

    }

    /**
     * HTML-string screens close at once. Other screens first step back through WebView history and
     * close only when none is left.
     */
    override fun onBackPressed() {
        if ("html" == type) {
            super.onBackPressed()
        } else {
            if (webview.canGoBack()) {
                webview.goBack()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Keeps every page inside the WebView; on a game screen a page that asks for the home page
     * closes the screen. The progress dialog shows while a page loads.
     */
    inner class InAppWebViewClient : WebViewClient() {
        // The String form: the WebResourceRequest form hands its URL to it on newer systems.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Only game screens, where type is set, close on the home query; the start screen
            // loads it like any other URL.
            if (type != null && url.contains(homeQuery)) {
                finish()
            } else {
                view.loadUrl(url)
            }
            // Returning true after loading the URL ourselves keeps every navigation in this
            // WebView rather than an outside browser.
            return true
        }

        /**
         * The dialog is built once, on the first page start, and then reused for every later load.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog(this@WelcomActivity).apply { setMessage("Loading…") }
            }
            progressDialog?.show()
        }

        /**
         * Pairs with onPageStarted; nested or redirected loads share the single dialog, so one
         * finish hides it.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            progressDialog?.dismiss()
        }
    }
}
