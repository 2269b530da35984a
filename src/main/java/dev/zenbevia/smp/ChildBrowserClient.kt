/*
 * Keeps site-host links inside the web view and hands every other link to an external viewer,
 * while watching page loads to decide when to check the user's login session. onPageStarted picks
 * the app locale from the URL path and records the current and previous site pages, and
 * onLoadResource raises a flag when a login resource loads. onPageFinished reads those fields to
 * start validateSession, an asynchronous form POST. Its result updates the stored user and then,
 * on the main thread, the account-dependent menu state.
 */
package dev.zenbevia.smp

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class ChildBrowserClient : WebViewClient() {
    val TAG = "ChildBrowserClient"

    /**
     * Both page fields start as the literal text "null", which onPageFinished reads as "no earlier
     * site page recorded yet".
     */
    private var previousPage : String = "null";
    private var currentPage : String = "null";
    /**
     * Set by a login resource load or a failed validation; cleared only when onPageFinished starts
     * a check, so one raised flag leads to one validation.
     */
    private var forceAccountValidation :Boolean = false;
    /**
     * One client is reused for every validation request.
     */
    private val httpClient = OkHttpClient()

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning false lets the web view load the link itself; returning true cancels the load
        // after the URL has been handed to ACTION_VIEW.
        if (isSiteHost(Uri.parse(url).host)) {
            // This is my web site, so do not override; let my web site load
            // in the web view.
            return false
        }
        else {
            // Otherwise, the link is not for a page on my site, so launch
            // another Activity that handles URLs.
            Toast.makeText(MainActivity.getContext(), String.format(MainActivity.getLocalizedString(R.string.text_off_site)!!, url), Toast.LENGTH_LONG).show()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // This flag lets startActivity succeed even when the stored context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MainActivity.getContext()?.startActivity(intent)
            return true
        }
    }

    private fun isSiteHost(host: String?): Boolean {
        // The leading dot makes "a.sitehost.example" match but "xsitehost.example" not.
        return host == "sitehost.example" || host?.endsWith(".sitehost.example") == true
    }

    override fun onReceivedError(view: WebView, errorCode:Int, description:String, failingUrl:String) {
        Log.e(TAG, "$errorCode : $description")

        // The failed page is replaced by a bundled error page, with the code and description
        // passed as query parameters.
        view.loadUrl("file:///android_asset/smp_error.html?errorCode=$errorCode&description=$description")
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        // Any resource whose URL contains smp_login.php, subresources included, raises the flag,
        // so a validation runs at the next finished site page.
        if (url!!.contains("smp_login.php")) {
            forceAccountValidation = true;
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The first match wins, so a URL containing both "/es/" and "/de/" gets es, and any other
        // URL falls back to en. For example, ".../de/projects" calls setLocale("de"). This runs on
        // every page start, off-site ones included.
        when {
            url?.contains("/es/") == true -> {
                setLocale("es")
            }
            url?.contains("/de/") == true -> {
                setLocale("de")
            }
            url?.contains("/pt/") == true -> {
                setLocale("pt")
            }
            else -> {
                setLocale("en")
            }
        }
        if (url!!.contains("www.sitehost.example")) {
            previousPage = currentPage
            currentPage = url;
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The refresh spinner stops whether the load succeeded or not.
        MainActivity.getInstance().findViewById<SwipeRefreshLayout>(R.id.swipe_container).isRefreshing = false
        // A check runs when the flag is set, on the first recorded site page (previousPage still
        // "null"), or right after leaving the login page. For example, going from smp_login.php to
        // the home page triggers it.
        if (forceAccountValidation || (previousPage == "null" || previousPage.contains("smp_login.php"))) {
            // If the current page is not on the site, the flag stays set and a later page can
            // trigger the check.
            if (currentPage.contains("www.sitehost.example")) {
                forceAccountValidation = false;
                val session = MainActivity.getInstance().user.getSession()
                val userAgent = view?.settings?.userAgentString
                Log.d(TAG, "webUserAgent=${userAgent}")
                if (session != "") {
                    validateSession(session, userAgent) { result -> updateNavBarOnAccountLoginState(result) }
                }
                else {
                    // With an empty session there is no network call: the user is cleared and the
                    // menus are refreshed with true, so the flag is not raised again.
                    MainActivity.getInstance().user.update(null)
                    updateNavBarOnAccountLoginState(true)
                }
            }
        }
    }
    /**
     * updateAppInfo runs on every call, but menu and toolbar titles are rewritten only when the
     * locale differs from the stored one.
     */
    private fun setLocale(locale: String) {
        updateAppInfo(locale)
        if(locale != MainActivity.getCurrentLocale()) {
            MainActivity.setCurrentLocale(locale)
            // Load strings from values directory
            val resources = MainActivity.getLocalizedResources(Locale(locale))
            // Update all the stuff in the navigation bar
            val navigationItems = arrayOf(R.id.nav_home, R.id.nav_assign, R.id.nav_projects, R.id.nav_writing, R.id.nav_login, R.id.nav_copy_url, R.id.nav_account, R.id.nav_logout)
            // Each title is found by naming convention: the id nav_X maps to the string menu_X in
            // the chosen locale's resources.
            for (navigationItemID: Int in navigationItems) {
                val navigationItem = MainActivity.getNavigation()?.menu?.findItem(navigationItemID)
                // Example: nav_home resolves to the name "dev.zenbevia.smp:id/nav_home", which
                // gives "home" and then the string "menu_home".
                val resourceItemName = MainActivity.getContext()?.resources?.getResourceName(navigationItem?.itemId!!)?.substringAfter("nav_")
                val menuItemID = MainActivity.getContext()?.resources?.getIdentifier("menu_$resourceItemName", "string", "dev.zenbevia.smp")
                navigationItem?.title = resources?.getString(menuItemID!!)
            }
            // Update contents of toolbar
            val toolbar = MainActivity.getInstance().findViewById<Toolbar>(R.id.toolbar)
            val toolbarItems = arrayOf(R.id.action_back, R.id.action_refresh, R.id.action_forward)
            // Toolbar items instead use a string whose name is exactly the id's name.
            for (itemID: Int in toolbarItems) {
                val toolbarItem = toolbar.menu.findItem(itemID)
                // Example: "dev.zenbevia.smp:id/action_back" gives "action_back", used directly as
                // the string name.
                val resourceStringID = MainActivity.getContext()?.resources?.getResourceName(toolbarItem?.itemId!!)?.substringAfter("id/")
                val stringID = MainActivity.getContext()?.resources?.getIdentifier(resourceStringID, "string", "dev.zenbevia.smp")
                toolbarItem?.title = resources?.getString(stringID!!)
            }
        }
    }

    /**
     * Fills the navigation header subtitle from the localized nav_header_subtitle template,
     * formatting in the locale code and a fixed string.
     */
    private fun updateAppInfo(locale : String) {
        val resources = MainActivity.getLocalizedResources(Locale(locale))

        val textView = MainActivity.getInstance().findViewById<TextView>(R.id.nav_header_subtitle)

        val subtitleID = MainActivity.getContext()?.resources?.getIdentifier("nav_header_subtitle", "string", "dev.zenbevia.smp")
        textView?.text = resources?.getString(subtitleID!!).orEmpty().format(locale, "1.1.6.1")
    }
    /**
     * Sends a strict smp_validate request with the session id to the site's login API. It uses the
     * web view's user agent, or a fixed fallback when that is null. OkHttp invokes the callback on
     * a background thread.
     */
    private fun validateSession(session: String, webUserAgent: String?, callback: (Boolean) -> Unit) {
        val formBody: RequestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
            "action=smp_validate&strict=true&session_id=$session")
        val post = Request.Builder()
            .url("https://www.sitehost.example/scripts/api_login.php")
            .post(formBody)
            .header("User-Agent", webUserAgent ?: "SMP (okhttp; validate session)")
            .build()
        // The log line leaves out the session id.
        Log.d(TAG, "action=smp_validate&strict=true")
            httpClient.newCall(post)
                .enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // OkHttp callbacks run off the main thread, so the user update, callback
                        // and Toast are moved to Main.
                        GlobalScope.launch(Dispatchers.Main) {  // launches coroutine in main thread
                            MainActivity.getInstance().user.update(null)
                            // A network failure clears the user and reports false, which raises
                            // the validation flag again.
                            callback(false)
                            Toast.makeText(MainActivity.getContext(), MainActivity.getLocalizedString(R.string.text_error_session), Toast.LENGTH_LONG).show()
                        }
                    }
                    override fun onResponse(call: Call, response: Response) {
                        val responseBody = response.body()
                        // When the body is null, user.update receives null.
                        var responseString: String? = null
                        if (responseBody != null) {
                            responseString = responseBody.string()
                            Log.d(TAG, responseString)
                        }
                        try {
                            MainActivity.getInstance().user.update(responseString)
                        }
                        catch (e: Exception) {
                            // Errors thrown while the user is updated from the response are logged
                            // and then dropped.
                            e.message?.let { Log.e(TAG, it) }
                        }
                        // Any received response reports true, whatever its status or content.
                        callback(true)
                    }
                })
    }
    private fun updateNavBarOnAccountLoginState(result: Boolean) {
        if (result == false) {
            // A false result raises the flag again, so the next finished site page checks the
            // session once more.
            forceAccountValidation = true
        }
        // This call can arrive from an OkHttp thread through validateSession, so the view updates
        // are posted to the main thread.
        GlobalScope.launch(Dispatchers.Main) {  // launches coroutine in main thread
            MainActivity.getInstance().changeAccountState()
            MainActivity.getInstance().changeUserState()
            MainActivity.getInstance().changeSuperuserState()
            MainActivity.getInstance().changeAdminUserState()
        }
    }
}
