package dev.zenbevia.smp

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

// Set up web chrome client
class ChildChromeClient : WebChromeClient() {

    /**
     * Stores the callback so the activity result can return the chosen files; returning true means
     * the app must deliver a value to it.
     */
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        // Callback used to notify the web view on our progress.
        MainActivity.getInstance().mUploadMessage = filePathCallback

        val intent = fileChooserParams?.createIntent()

        MainActivity.getInstance().startActivityForResult(Intent.createChooser(intent, "Upload File"), MainActivity.getInstance().FILE_CHOOSER_RESULT_CODE)
        return true
    }
}
