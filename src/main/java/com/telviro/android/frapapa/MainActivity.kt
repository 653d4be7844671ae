/*
 * Hosts a single WebView that opens baseUrl, or a URL handed over in App.instance.pendingUrl, and
 * adds native behaviour around it. Page errors and a URL containing "jurisdiction.html" raise an
 * ErrorFragment. When the page asks for a file, the WebChromeClient stores the page's callback in
 * mUploadMessage or uploadMessage and starts a picker through resultLauncher, whose result handler
 * answers and clears that callback. Between onStart and onStop, three local broadcasts can reload
 * the home page, step back in history or load a given URL. Biometric callbacks inject the stored
 * credentials into the page through evaluateJavascript.
 */
package com.telviro.android.frapapa

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.javiersantos.appupdater.AppUpdater
import com.github.javiersantos.appupdater.enums.UpdateFrom
import org.json.JSONObject
import kotlin.random.Random

class MainActivity : AppCompatActivity(),  BiometricCallBacks {
    var webview: WebView? = null
    /**
     * Single-Uri callback, set only by the openFileChooser methods below; each result handler
     * answers it at most once and then nulls it.
     */
    private var mUploadMessage: ValueCallback<Uri?>? = null
    /**
     * Multi-Uri callback from onShowFileChooser; a non-null value means a page request is still
     * waiting for an answer.
     */
    var uploadMessage: ValueCallback<Array<Uri?>?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        BiometricHelper.checkLogin = false
        webview = findViewById<WebView >(R.id.web_view)
        webview?.settings?.javaScriptEnabled = true
        webview?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webview?.settings?.domStorageEnabled = true
        webview?.settings?.allowFileAccess = true
        webview?.settings?.useWideViewPort = true
        // Page scripts reach the LoginInterface object under the global name LoginInterface.NAME.
        webview?.addJavascriptInterface(LoginInterface(), LoginInterface.NAME)


        // The three lambdas show the jurisdiction error, clear history after a back-to-home load,
        // and show the connection error for a load failure.
        webview?.webViewClient = CustomWebClient(this, { url -> if (url != null) {
            if (url.contains("jurisdiction.html")) {
                val fragment = ErrorFragment.newInstance(ErrorType.Jurisdiction)
                fragment.show(this.supportFragmentManager, "")
            }
        }}, {view,url ->
            if (clearHistory) {
                // The flag is reset first, so only the load started by onBackPressed clears
                // history, and only once.
                clearHistory = false
                webview?.clearHistory();
            }
        }, { description ->
                if (App.instance.dialogIsShowing || isFinishing || supportFragmentManager.isStateSaved) {
                    // prevent the AlertDialog from showing
                } else {
                    // The check above skips the dialog while another dialog shows, while
                    // finishing, or after state is saved, when a fragment transaction would throw
                    // IllegalStateException.
                    val errorFragment = ErrorFragment.newInstance(ErrorType.Connection)
                    errorFragment.show(supportFragmentManager, "Error")
                }

        })
        webview?.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

            }

            // These openFileChooser methods override nothing in WebChromeClient; each stores a
            // single-Uri callback and opens a picker limited to images.
            protected fun openFileChooser(uploadMsg: ValueCallback<*>, acceptType: String?) {
                try {
                    mUploadMessage = uploadMsg as ValueCallback<Uri?>
                    val i = Intent(Intent.ACTION_GET_CONTENT)
                    i.addCategory(Intent.CATEGORY_OPENABLE)
                    i.type = "image/*"
                    resultLauncher.launch(
                        Intent.createChooser(
                            i,
                            "File Chooser"
                        )
                    )
                } catch (e: Exception) {
                    Log.e("openFileChooser", e.message ?: "")
                }
            }

            override fun onShowFileChooser(
                mWebView: WebView?,
                filePathCallback: ValueCallback<Array<Uri?>?>, fileChooserParams: FileChooserParams
            ): Boolean {
                // A request still pending is answered with null before it is replaced, so the
                // earlier page request is not left waiting.
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                }
                uploadMessage = filePathCallback
                val intent = fileChooserParams.createIntent()
                try {
                    intent.action = Intent.ACTION_GET_CONTENT
                    intent.type = "*/*"
                    resultLauncher.launch(intent)
                } catch (e: ActivityNotFoundException) {
                    // Returning false tells WebView the callback will not be called, so it is
                    // dropped here and not answered later by resultLauncher.
                    uploadMessage = null
                    Toast.makeText(applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG)
                        .show()
                    return false
                }
                return true
            }

            @Suppress("VIRTUAL_MEMBER_HIDDEN")
            protected fun openFileChooser(uploadMsg: ValueCallback<Uri?>, acceptType: String?, capture: String?) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                resultLauncher.launch(Intent.createChooser(i, "File Chooser"))
            }

            protected fun openFileChooser(uploadMsg: ValueCallback<Uri?>) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                resultLauncher.launch(Intent.createChooser(i, "File Chooser"))
            }
        })

        // A tapped notification's intent carries its url; a recreated activity has opened it already.
        if (savedInstanceState == null) intent.getStringExtra("url")?.let { App.instance.pendingUrl = it }
        // A pending URL wins over baseUrl; it is cleared right after, so a later creation of the
        // activity opens the home page.
        if (App.instance.pendingUrl != null) webview?.loadUrl(App.instance.pendingUrl ?: baseUrl)
        else webview?.loadUrl(baseUrl)
        if (App.instance.pendingUrl != null) App.instance.pendingUrl = null
        initUpdater()

    }

    override fun onStart() {
        super.onStart()
        // Each receiver registered here is unregistered in onStop, and registered again when the
        // activity returns.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, IntentFilter(REFRESH_PAGE))
        // BACK_TO_SAFETY and GO_TO_URL arrive through the same local broadcast manager and are not
        // received while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(backToSafetyReceiver, IntentFilter(BACK_TO_SAFETY))
        LocalBroadcastManager.getInstance(this).registerReceiver(goToUrlReceiver, IntentFilter(GO_TO_URL))
    }

    /**
     * Any REFRESH_PAGE broadcast reloads baseUrl, whatever extras it carries.
     */
    val refreshReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null){
                runOnUiThread {
                    fun loadHomePage() {
                        webview?.loadUrl(baseUrl)
                    }
                    loadHomePage()
                }

            }
        }
    }

    val backToSafetyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null){
                runOnUiThread {
                    fun goBackThreeTimes() {
                        // The loop runs for i = 3, 2, 1, so goBack is called three times in a row.
                        for (i in 3.downTo(1)) webview?.goBack()
                    }
                    goBackThreeTimes()
                }

            }
        }
    }

    val goToUrlReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null){
                val destinationUrl = intent.getStringExtra(DESTINATION_URL)
                // A missing or empty DESTINATION_URL extra is ignored and the current page stays.
                if (destinationUrl.isNullOrEmpty()) return
                runOnUiThread {
                    fun loadDestination(){
                        webview?.loadUrl(destinationUrl)
                    }
                    loadDestination()
                }

            }
        }
    }

    /**
     * Set by onBackPressed and read by the lambda that clears WebView history.
     */
    var clearHistory = false
    override fun onBackPressed() {
        if (webview?.canGoBack() == true) {
            // On a page whose URL does not contain baseUrl, back loads the home page and clears
            // history, so the next back press leaves the activity; on a URL containing baseUrl, or
            // a null URL, it steps back normally.
            if (webview?.url?.contains(baseUrl) == false) {
                clearHistory = true
                webview?.loadUrl(baseUrl)
            } else {
                webview?.goBack()
            }
        } else {
            // With no WebView history left, the activity handles back itself.
            super.onBackPressed()
        }
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backToSafetyReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goToUrlReceiver)
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; every picker launched above returns here.
     */
    var resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val intentData: Intent? = result.data
            Log.d("ActivityResultContracts", result.data?.toString() ?: "")
            // CHECK FOR mUploadMessage AS WELL
            if (mUploadMessage != null) {
                // The single-Uri callback gets the intent's data Uri, which may be null.
                val returnedUri: Uri? = intentData?.getData()
                mUploadMessage?.onReceiveValue(returnedUri)
                mUploadMessage = null
            }
            if (uploadMessage != null) {
                var results: Array<Uri?>? = null

                // Without result data nothing was picked
                if (intentData != null) {
                    var clipData: ClipData? = null
                    var dataString: String? = null
                    var intentUri: Uri? = null
                    try {
                        // A failure while reading the result is ignored, and the values stay null.
                        clipData = intentData.getClipData()
                        dataString = intentData.getDataString()
                        intentUri = intentData.data;
                    } catch (e: Exception) {
                    }

                    // A multi-selection arrives as ClipData; for example, three picked files give
                    // a three-item array of their Uris.
                    if (clipData != null) {
                        results = arrayOfNulls(clipData.itemCount)
                        for (i in 0 until clipData.itemCount) {
                            val item: ClipData.Item = clipData.getItemAt(i)
                            results[i] = item.uri
                        }
                        uploadMessage?.onReceiveValue(results)
                        uploadMessage = null

                    }
                    // After a ClipData answer uploadMessage is already null, so this single-Uri
                    // answer is skipped when both are present.
                    if (intentUri != null) {
                        uploadMessage?.onReceiveValue(arrayOf(intentUri))
                        uploadMessage = null
                    }
                }
                // When the array callback was pending, the single-Uri callback is cleared here
                // without being answered.
                mUploadMessage = null
            }
        }
        // A cancelled pick, or one that brings nothing back, is answered with null, as WebView
        // opens no new chooser while a callback is pending.
        mUploadMessage?.onReceiveValue(null)
        // After a successful answer both callbacks are already null, so these closing calls do
        // nothing.
        mUploadMessage = null
        uploadMessage?.onReceiveValue(null)
        uploadMessage = null
    }


    val REQUEST_SELECT_FILE = 100
    private val FILECHOOSER_RESULTCODE = 1
    private fun initUpdater() {
        // nextInt(2, 1000) appends a value from 2 to 999, so the request URL for the update JSON
        // differs between starts.
        val appUpdater = AppUpdater(this).setUpdateFrom(UpdateFrom.JSON)
            .setUpdateJSON("https://download.sampleapp.example/update-changelog.json?" + Random.nextInt(2, 1000))
            .setTitleOnUpdateAvailable("Update available")
            .setContentOnUpdateAvailable("A new version of SampleApp is available, update now for exciting new features & bug fixes")
            .setTitleOnUpdateNotAvailable("No update available")
            .setContentOnUpdateNotAvailable("No update available. Check for updates again later!")
            .setButtonUpdate("Update now")
            .setButtonDismiss("Maybe later")
            .setButtonDoNotShowAgain("")
            .setCancelable(false)
        // Cancelable(false) keeps the update dialog from being dismissed with back or an outside
        // tap.
        appUpdater.start()
    }

    override fun onAuthenticationSucceeded() {
        // Only a leading country code "234" is removed, e.g. "2348031234567" becomes "8031234567".
        val username = AppSettings.username.removePrefix("234")
        val password = AppSettings.password
        // Credentials are passed as quoted JS string literals
        val fillCredentials = "appFunc.simulateLogin(${JSONObject.quote(username)},${JSONObject.quote(password)});"
        // The page's result comes back as a JSON string and goes to
        // onAuthenticationSucceededResult, which does nothing with it.
        webview?.evaluateJavascript(fillCredentials) { string ->
            onAuthenticationSucceededResult(string)
        }
    }

    private fun onAuthenticationSucceededResult(string: String?) {

    }

    override fun onAuthenticationError() {

    }

    override fun onAuthenticationFailed() {

    }

    override fun requireBiometric() {
        // The prompt is shown only when both a stored username and a stored password are non-empty
        // and BiometricHelper reports biometrics available.
        if (AppSettings.username.length > 0 && AppSettings.password.length > 0) {
            if (BiometricHelper.checkBiometricAvailable(this)) {
                // The prompt is created before it is shown, with this activity as both host and
                // callback target.
                BiometricHelper.createBiometricPrompt(this, this)
                BiometricHelper.showAuthentication(this)
            }
        }
    }

    companion object {
        /**
         * Besides being the home page, baseUrl is the substring onBackPressed uses to tell
         * home-site pages from other pages.
         */
        const val baseUrl = "https://sampleapp.example"
        const val REFRESH_PAGE = "refresh_page"
        /**
         * The action strings and the extra key must match those used by the code that sends the
         * local broadcasts.
         */
        const val BACK_TO_SAFETY = "back_to_safety"
        const val GO_TO_URL = "go_to_url"
        const val DESTINATION_URL = "destination_url"
    }
}
