/*
 * Hosts one web view that shows the site, with a navigation drawer whose items open pages looked
 * up by item id in linkMap. onCreate sets up the toolbar, the web view settings, a download
 * listener that passes files to the system DownloadManager, and pull-to-refresh. It then loads
 * either the address from a VIEW intent, rewritten by parseIntentUrl, or the site root.
 * resetNavMenu rebuilds linkMap from fixed entries and strips drawer items that have no link. The
 * change*State methods toggle items by login state and add role-specific items from
 * user.navMenuItems, registering each item's URL in linkMap for loadMenuItem. The companion keeps
 * the last created activity, so setInstance in onCreate must run before any helper that reaches
 * views, the locale or localized strings through it.
 */
package dev.zenbevia.smp

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.PermissionChecker
import androidx.core.content.PermissionChecker.PERMISSION_GRANTED
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import java.text.SimpleDateFormat
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Maps drawer item ids to a (base, path) pair that loadMenuItem joins, with the locale between
     * them. It is first assigned in resetNavMenu, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var linkMap: MutableMap<Int, Pair<String, String>>
    /**
     * Pending file-chooser callback. onActivityResult answers it once and then clears it.
     */
    var mUploadMessage: ValueCallback<Array<Uri>>? = null

    val FILE_CHOOSER_RESULT_CODE = 10001

    /**
     * parseResult turns the chooser's result into an array of URIs, or null when the chooser was
     * cancelled. Clearing the field afterwards stops the same callback from being answered a
     * second time.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (mUploadMessage == null) {
                return
            }
            mUploadMessage?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
            )
            mUploadMessage = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is applied before super.onCreate, so the window is built without an action bar
        // and setSupportActionBar can install the toolbar in its place.
        theme?.applyStyle(R.style.AppTheme_NoActionBar, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before resetNavMenu, which writes linkMap through getInstance().
        setInstance(this)
        val webView: ChildWebView = findViewById(R.id.web_view)

        // Any exception during setup falls through to the bundled error page instead of crashing
        // the activity.
        try {
            val navDrawer: DrawerLayout = findViewById(R.id.drawer_layout)
            val navView: NavigationView = findViewById(R.id.nav_view)
            val toolbar: Toolbar = findViewById(R.id.toolbar)
            val refreshLayout: SwipeRefreshLayout = findViewById(R.id.swipe_container)
            toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp)
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener {
                // The drawer is looked up again at click time rather than captured from the
                // enclosing navDrawer.
                val drawer: DrawerLayout? = findViewById(R.id.drawer_layout)
                drawer?.openDrawer(GravityCompat.START)
            }
            // Home-as-up makes the toolbar show its navigation icon, which opens the drawer. The
            // title is hidden.
            supportActionBar?.apply {
                this.setDisplayShowTitleEnabled(false)
                this.setDisplayHomeAsUpEnabled(true)
                this.setHomeButtonEnabled(true)
            }

            webView.setWebChromeClient(ChildChromeClient())

            webView.setWebViewClient(ChildBrowserClient())

            // JavaScript and DOM storage serve the site's scripts. File and content access let
            // pages read file: and content: URLs. The wide viewport with built-in zoom allows
            // pinch zoom, and the on-screen zoom buttons are hidden.
            webView.settings.javaScriptEnabled = true
            webView.settings.setBuiltInZoomControls(true);
            webView.settings.setDisplayZoomControls(false);
            webView.settings.setAllowContentAccess(true)
            webView.settings.setAllowFileAccess(true)
            webView.settings.setDomStorageEnabled(true)
            webView.settings.setUseWideViewPort(true);

            // On API 28 and below, saving to the public Downloads folder needs
            // WRITE_EXTERNAL_STORAGE. Without it only a toast is shown and nothing is queued.
            // Newer versions skip this check.
            webView.setDownloadListener {
                    url: String,
                    userAgent: String,
                    contentDisp: String,
                    mimetype: String,
                    contentLength: Long ->
                if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) && (PermissionChecker.checkSelfPermission(
                                applicationContext,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PERMISSION_GRANTED)
                ) {
                    Toast.makeText(
                                    applicationContext,
                                    getLocalizedString(R.string.text_error_download_permission),
                                    Toast.LENGTH_LONG
                            )
                            .show()
                } else {
                    Log.d(
                            TAG,
                            "URL: $url; user agent: $userAgent; content disp: $contentDisp; mime type: $mimetype; content len: $contentLength"
                    )
                    val request = DownloadManager.Request(Uri.parse(url))
                    // E.g. `attachment; filename="a.pdf"` gives "a.pdf". With no filename in the
                    // header, the name is taken from the URL.
                    val filename: String = URLUtil.guessFileName(url, contentDisp, mimetype)
                    // The notification stays after the download finishes, and the file goes to the
                    // public Downloads folder under the guessed name.
                    request.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            filename
                    )
                    request.setMimeType(mimetype)
                    val downloadManager =
                            getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // The system service runs the download independently of this activity. The
                    // returned download id is not kept.
                    downloadManager.enqueue(request)
                    // The localized text is a format pattern that receives the filename. The !!
                    // throws if the string lookup returns null.
                    var msg = String.format(getLocalizedString(R.string.text_download)!!, filename)
                    Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                }
            }

            // Fills linkMap and attaches the click handlers before the first page loads.
            resetNavMenu(webView, navDrawer)


            // While multitouch is set, a swipe is ignored and the spinner is stopped at once.
            // Otherwise refresh shows the spinner and reloads the page.
            refreshLayout.setOnRefreshListener {
                if (!multitouch) {
                    refresh(webView)
                } else {
                    refreshLayout.setRefreshing(false)
                }
            }

            // A VIEW intent's address is rewritten onto the https site or tracker origin. Any
            // other launch opens the site root.
            if (intent.action == Intent.ACTION_VIEW) {
                val intentData: String = intent.data.toString()
                val url = parseIntentUrl(intentData)
                webView.loadUrl(url)
            } else {
                webView.loadUrl(SITE_URL)
            }

            // A scale of 0 leaves the initial zoom to the web view's default behaviour.
            webView.setInitialScale(0)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            // The tag and the exception text are passed as query parameters for the error page to
            // show.
            webView.loadUrl("file:///android_asset/smp_error.html?tag=" + TAG + "&exception=" + e)
        }
    }

    /**
     * Back walks the web history first and only leaves the activity when there is no page to
     * return to.
     */
    override fun onBackPressed() {
        val webView = getWebView()

        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Shows login when logged out, and account and logout when logged in. Logout clears the
     * session, shows a toast and calls resetNavMenu. That call rebuilds linkMap and removes role
     * items added by the other change*State methods, because their ids are not among the fixed
     * entries. Logout then loads the logout URL.
     */
    fun changeAccountState() {
        val navigation = getNavigation()
        val navDrawer = getNavDrawer()
        val webView = getWebView()
        navigation?.menu?.findItem(R.id.nav_login)?.setVisible(!user.isLoggedIn)
        navigation?.menu?.findItem(R.id.nav_account)?.setVisible(user.isLoggedIn)
        navigation?.menu?.findItem(R.id.nav_logout)?.setVisible(user.isLoggedIn)

        if (user.isLoggedIn) {
            navigation?.menu?.findItem(R.id.nav_account)?.setOnMenuItemClickListener {
                loadMenuItem(webView, navDrawer, R.id.nav_account, true)
            }
            navigation?.menu?.findItem(R.id.nav_logout)?.setOnMenuItemClickListener {
                user.clearSession()
                val msg = String.format(getLocalizedString(R.string.text_logout)!!, user.username)
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show()
                resetNavMenu(webView, navDrawer)
                loadMenuItem(webView, navDrawer, R.id.nav_logout, true)
            }
        } else {
            user.clearSession()
        }
    }

    /**
     * When logged in, hides the fixed public items and adds one drawer item per entry under
     * "nav_user". Each key is parsed as the menu item id, so a non-numeric key throws
     * NumberFormatException.
     */
    fun changeUserState() {
        val navigation = getNavigation()
        val navDrawer = getNavDrawer()
        val webView = getWebView()
        navigation?.menu?.findItem(R.id.nav_home)?.setVisible(!user.isLoggedIn)
        navigation?.menu?.findItem(R.id.nav_assign)?.setVisible(!user.isLoggedIn)
        navigation?.menu?.findItem(R.id.nav_projects)?.setVisible(!user.isLoggedIn)
        navigation?.menu?.findItem(R.id.nav_writing)?.setVisible(!user.isLoggedIn)
        navigation?.menu?.findItem(R.id.nav_github)?.setVisible(!user.isLoggedIn)
        if (user.isLoggedIn && (user.navMenuItems["nav_user"] != null)) {
            val items: Map<String, SMPNavMenuItem> = user.navMenuItems["nav_user"]!!
            for (item in items) {
                val id = item.key.toInt()
                // Menu order is derived from the item's date
                val order =
                        ((SimpleDateFormat("yyyy-MM-dd").parse(item.value.date)?.time ?: 0L) % 100)
                val newMenu =
                        navigation?.menu?.add(R.id.nav_main, id, order.toInt(), item.value.desc)
                newMenu?.setIcon(item.value.icon)
                // Registered under the same id as the menu item, so loadMenuItem can resolve the
                // click.
                linkMap[id] = splitUrl(item.value.url)
                newMenu?.setOnMenuItemClickListener {
                    loadMenuItem(webView, navDrawer, id, true)
                }
            }
        }
    }

    /**
     * Same pattern as changeUserState for "nav_super" entries, but shown to admins or superusers,
     * with the order taken modulo 1000.
     */
    fun changeSuperuserState() {
        val navigation = getNavigation()
        val navDrawer = getNavDrawer()
        val webView = getWebView()
        if (user.isLoggedIn &&
                        (user.isAdmin || user.isSuperuser) &&
                        (user.navMenuItems["nav_super"] != null)
        ) {
            val items: Map<String, SMPNavMenuItem> = user.navMenuItems["nav_super"]!!
            for (item in items) {
                val id = item.key.toInt()
                val order =
                        ((SimpleDateFormat("yyyy-MM-dd").parse(item.value.date)?.time ?: 0L) % 1000)
                val newMenu =
                        navigation?.menu?.add(R.id.nav_main, id, order.toInt(), item.value.desc)
                newMenu?.setIcon(item.value.icon)
                linkMap[id] = splitUrl(item.value.url)
                newMenu?.setOnMenuItemClickListener {
                    loadMenuItem(webView, navDrawer, id, true)
                }
            }
        }
    }

    /**
     * Admin-only items from "nav_admin". They go into the nav_admin group rather than nav_main,
     * with the order taken modulo 2000.
     */
    fun changeAdminUserState() {
        val navigation = getNavigation()
        val navDrawer = getNavDrawer()
        val webView = getWebView()
        if (user.isLoggedIn && user.isAdmin && (user.navMenuItems["nav_admin"] != null)) {
            val items: Map<String, SMPNavMenuItem> = user.navMenuItems["nav_admin"]!!
            for (item in items) {
                val id = item.key.toInt()
                val order =
                        ((SimpleDateFormat("yyyy-MM-dd").parse(item.value.date)?.time ?: 0L) % 2000)
                val newMenu =
                        navigation?.menu?.add(R.id.nav_admin, id, order.toInt(), item.value.desc)
                newMenu?.setIcon(item.value.icon)
                linkMap[id] = splitUrl(item.value.url)
                newMenu?.setOnMenuItemClickListener {
                    loadMenuItem(webView, navDrawer, id, true)
                }
            }
        }
    }

    /**
     * Replaces linkMap on the registered instance with only the fixed entries, so links added for
     * roles are dropped. Every fixed path on the site starts with "/", so a locale inserted after
     * SITE_URL becomes its own path segment.
     */
    private fun resetNavMenu(webView: WebView?, navDrawer: DrawerLayout?) {
        getInstance().linkMap =
                mutableMapOf(
                        R.id.nav_home to Pair(SITE_URL, "/"),
                        R.id.nav_assign to Pair(SITE_URL, "/assign.php"),
                        R.id.nav_projects to Pair(SITE_URL, "/projects.php"),
                        R.id.nav_writing to Pair(SITE_URL, "/writing.php"),
                        R.id.nav_github to Pair("https://github.com/", "siteowner"),
                        R.id.nav_account to Pair(SITE_URL, "/account.php"),
                        R.id.nav_login to Pair(SITE_URL, "/smp_login.php"),
                        R.id.nav_logout to Pair(SITE_URL, "/smp_login.php?logout=true")
                )

        // If the navigation view is missing, linkMap is still reset but no menu items change.
        val menu = getNavigation()?.menu ?: return
        var i = 0
        // Items without a link (other than "copy URL") are removed, so the index only advances when an item is kept
        while (i < menu.size()) {
            val id = menu.getItem(i).itemId
            if (getInstance().linkMap.containsKey(id)) {
                menu.findItem(id)?.setOnMenuItemClickListener {
                    loadMenuItem(webView, navDrawer, id, true)
                }
                i++
            } else if (id != R.id.nav_copy_url) {
                menu.removeItem(id)
            } else {
                i++
            }
        }
    }

    private fun splitUrl(url: String?): Pair<String, String> {
        if (url == null) {
            return Pair(SITE_URL, "/")
        } else if (url.startsWith(SITE_URL, true)) {
            return Pair(SITE_URL, "/" + url.substringAfter(SITE_URL))
        } else if (url.startsWith(YOUTRACK_URL, true)) {
            return Pair(YOUTRACK_URL, url.substringAfter(YOUTRACK_URL))
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("/")) {
                return Pair(SITE_URL, url)
            } else {
                return Pair(SITE_URL, "/" + url)
            }
        } else {
            return Pair(url.substringBeforeLast("/") + "/", url.substringAfterLast("/"))
        }
    }

    /**
     * Copies the web view's current address to the clipboard under a plain-text label, confirms it
     * with a toast and closes the drawer.
     */
    fun copyUrl(item: MenuItem) {
        val url = getWebView()?.getUrl()
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Webpage URL", url)
        clipboard.setPrimaryClip(clip)
        val msg = String.format(getLocalizedString(R.string.text_copy_url)!!, url)
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show()
        getNavDrawer()?.closeDrawer(GravityCompat.START)
    }

    /**
     * Steps back only when the web view has history to go back to.
     */
    fun backClick(item: MenuItem) {
        getWebView()?.apply {
            if (getWebView()?.canGoBack() ?: false) {
                getWebView()?.goBack()
            }
        }
    }

    /**
     * Steps forward only when the web view has a forward entry.
     */
    fun forwardClick(item: MenuItem) {
        getWebView()?.apply {
            if (getWebView()?.canGoForward() ?: false) {
                getWebView()?.goForward()
            }
        }
    }

    fun refreshClick(item: MenuItem) {
        refresh(getWebView())
    }

    /**
     * The spinner is found through the registered instance and switched on before the reload
     * starts.
     */
    private fun refresh(webView: WebView?) {
        val refreshLayout: SwipeRefreshLayout = getInstance().findViewById(R.id.swipe_container)
        refreshLayout.setRefreshing(true)
        Toast.makeText(applicationContext, getLocalizedString(R.string.text_refresh), Toast.LENGTH_SHORT).show()
        webView?.reload()
    }

    private fun loadMenuItem(
            webView: WebView?,
            navDrawer: DrawerLayout?,
            itemId: Int,
            localize: Boolean
    ): Boolean {
        // A missing id leaves url null, so nothing loads and only the drawer closes.
        val url = linkMap[itemId]
        url?.apply {
            // No locale is inserted for tracker links. For example, nav_writing with locale "en"
            // loads SITE_URL + "en" + "/writing.php".
            val locale: String = if (localize && (url?.first !== YOUTRACK_URL)) (getCurrentLocale()) else ""
            // Links outside the site and the tracker are opened in the external browser
            if (url?.first !== SITE_URL && url?.first !== YOUTRACK_URL) {
                val urlToLoad = this?.first + this?.second
                val msg = String.format(getLocalizedString(R.string.text_off_site)!!, urlToLoad)
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show()
                val launchBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad))
                // A new task is needed because the browser is started from the application
                // context, not from an activity. This path returns before the drawer is closed.
                launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                getContext().startActivity(launchBrowser)
                return true
            }
            webView?.loadUrl(this?.first + locale + this?.second)
        }
        navDrawer?.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Picks the tracker or the main site by a case-insensitive domain match and always rebuilds
     * the address on that https origin. In the tracker case the site root is loaded into the web
     * view first, before the caller loads the returned URL.
     */
    private fun parseIntentUrl(intentData: String): String {
        var intentDomain: String
        var targetURL: String
        if (intentData.lowercase().contains("youtrack.sitehost.example")) {
            intentDomain = "youtrack.sitehost.example"
            targetURL = "https://youtrack.sitehost.example"
            getWebView()?.loadUrl(SITE_URL)
        } else { // Assumes the main site domain
            intentDomain = "sitehost.example"
            targetURL = "https://www.sitehost.example"
        }
        // Keep the original case of everything after the domain
        val strippedUrl: String = intentData.lowercase().substringAfter(intentDomain)
        val strippedUrlStart: Int = intentData.indexOf(strippedUrl, intentData.indexOf(intentDomain, 0, true) + intentDomain.length, true)
        val strippedCaseUrl: String = intentData.substring(strippedUrlStart)
        // normalizeScheme lowercases the scheme. uri.path is the decoded path, while the query is
        // kept in its encoded form.
        val uri: Uri = Uri.parse(targetURL + strippedCaseUrl).normalizeScheme()
        val newPath: String? = uri.path
        val newQuery: String = if (uri.encodedQuery != null) ("?" + uri.encodedQuery) else ""
        val newUrl = targetURL + newPath + newQuery
        Log.d(TAG, "Loading $newUrl via intent.")
        return newUrl
    }

    private val TAG: String = "MainActivity"
    /**
     * Ends with "/", which splitUrl and loadMenuItem rely on when joining base, locale and path.
     */
    private val SITE_URL = "https://www.sitehost.example/"
    private val YOUTRACK_URL = "https://youtrack.sitehost.example/"

    /**
     * Read by every change*State method to decide which items show and which role items are added.
     */
    var user: SMPUser = SMPUser(null, null)
    /**
     * Checked by the pull-to-refresh listener. While true, swipes do not reload the page.
     */
    var multitouch: Boolean = false
    /**
     * Locale code used both for localized strings and as a path segment in site URLs.
     */
    private var currentLocale: String = "en"

    /**
     * Holds the activity last passed to setInstance. Every helper goes through it and throws
     * before the first onCreate. Each view getter calls findViewById again on every use.
     */
    companion object {
        private lateinit var mInstance: MainActivity

        fun setInstance(mInstance: MainActivity) {
            this.mInstance = mInstance
        }

        fun getInstance(): MainActivity {
            return mInstance
        }

        fun getContext(): Context {
            return mInstance.applicationContext
        }

        fun getWebView(): WebView? {
            return mInstance.findViewById(R.id.web_view)
        }

        fun getNavigation(): NavigationView? {
            return mInstance.findViewById(R.id.nav_view)
        }

        fun getNavDrawer(): DrawerLayout? {
            return mInstance.findViewById(R.id.drawer_layout)
        }

        fun getLinkMap(): MutableMap<Int, Pair<String, String>> {
            return mInstance.linkMap
        }
        /**
         * Copies the application's configuration so the shared one is not changed. It sets the
         * requested locale and builds a context whose resources resolve strings in that locale.
         */
        fun getLocalizedResources(desiredLocale: Locale): Resources? {
            var conf: Configuration = getContext()?.resources?.configuration ?: return null
            conf = Configuration(conf)
            conf.setLocale(desiredLocale)
            val localizedContext = getContext()?.createConfigurationContext(conf) ?: return null

            return localizedContext.resources
        }

        fun getCurrentLocale(): String {
            return mInstance.currentLocale
        }

        fun setCurrentLocale(locale: String) {
            mInstance.currentLocale = locale
        }

        /**
         * Builds a Locale from the stored code, for example "en". getString throws
         * Resources.NotFoundException for an unknown id.
         */
        fun getLocalizedString(resourceId: Int): String? {
            var locale: Locale = Locale(getCurrentLocale())
            return getLocalizedResources(locale)?.getString(resourceId)
        }
    }
}
