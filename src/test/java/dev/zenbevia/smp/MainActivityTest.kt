/*
 * Drives MainActivity under Robolectric. Each test fires the web view client callbacks, menu
 * actions, touch events and activity results by hand through shadows, then checks what the web
 * view loaded, which intents started, which toasts showed, and how the drawer, toolbar and refresh
 * layout look. Most helpers are getters that read MainActivity's static views on every call, so
 * after a second start() they follow the newest activity, while activity, toolbar and
 * refreshLayout stay with the first. A new instance, and with it a started activity, is made for
 * each test.
 */
package dev.zenbevia.smp

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the first page has already
     * been requested when this returns.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private val activity = start()
    private val webView get() = MainActivity.getWebView()!!
    private val menu get() = MainActivity.getNavigation()!!.menu
    private val drawer get() = MainActivity.getNavDrawer()!!
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.toolbar).menu
    private val client get() = shadowOf(webView).webViewClient
    private val refreshLayout get() = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_container)

    private fun toolbarTitles() = (0 until toolbar.size()).map { toolbar.getItem(it).title.toString() }

    private fun visibleItems() = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }

    /**
     * The drawer opens without animation, so the close starts from a fully open drawer. The 20
     * rounds move the clock on by a second in 50 ms steps.
     */
    private fun tapInDrawer(id: Int) {
        drawer.openDrawer(GravityCompat.START, false)
        menu.performIdentifierAction(id, 0)
        // The drawer slides shut as it is drawn, frame by frame.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
    }

    /**
     * Takes the next started intent off Robolectric's list, so each call returns a different one,
     * or null once none are left.
     */
    private fun startedIntent() = shadowOf(activity.application).nextStartedActivity

    /**
     * An event with the given number of pointers, with ids from 0 and spaced 10 px apart on x; its
     * pointerCount equals pointers.
     */
    private fun touch(action: Int, pointers: Int) = MotionEvent.obtain(
        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, pointers,
        Array(pointers) { MotionEvent.PointerProperties().apply { id = it } },
        Array(pointers) { MotionEvent.PointerCoords().apply { x = 10f * it; y = 10f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)

    @Test
    fun startShowsTheSiteTheToolbarAndTheDrawer() {
        // The first page is the site's root with no language path, and the drawer shows the
        // logged-out items.
        assertEquals("https://www.sitehost.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("Home", "Assign", "Projects", "Writing", "GitHub", "Login", "Copy URL"), visibleItems())
        assertEquals(listOf("Back", "Refresh", "Forward"), toolbarTitles())
    }

    @Test
    fun deepLinkKeepsThePathsCaseAndTheEncodedQueryAndDropsTheFragment() {
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://SiteHost.example/Writing/A%20Note.php?q=a%26b#top")))
        // Worked through: the host is lowered and gets www, the %20 in the path becomes a space
        // while the %26 in the query stays encoded, and everything from # on is gone.
        assertEquals("https://www.sitehost.example/Writing/A Note.php?q=a%26b", shadowOf(webView).lastLoadedUrl)

        val tracker = Intent(Intent.ACTION_VIEW, Uri.parse("https://youtrack.sitehost.example/issue/SMP-7"))
        start(tracker)
        // A subdomain's link loads unchanged, without www added.
        assertEquals("https://youtrack.sitehost.example/issue/SMP-7", shadowOf(webView).lastLoadedUrl)
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sitehost.example/")))
        assertEquals("https://www.sitehost.example/", shadowOf(webView).lastLoadedUrl)
        // The manifest routes such links to MainActivity.
        val handlers = activity.packageManager.queryIntentActivities(tracker.addCategory(Intent.CATEGORY_BROWSABLE), 0)
        assertEquals(MainActivity::class.java.name, handlers.single().activityInfo.name)
    }

    @Test
    fun drawerLinksLoadTheLocalizedPageOrLeaveTheSite() {
        tapInDrawer(R.id.nav_assign)
        // A site item gets the /en/ prefix of the current language, and the drawer ends up closed.
        assertEquals("https://www.sitehost.example/en/assign.php", shadowOf(webView).lastLoadedUrl)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        tapInDrawer(R.id.nav_github)
        // An item outside the site goes to another app as a view intent, with a toast naming the
        // address.
        val browser = startedIntent()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://github.com/siteowner", browser.dataString)
        assertEquals("Opening https://github.com/siteowner outside the app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksInAPageStayOnTheSiteAndItsSubdomains() {
        // false leaves the load to the web view. The bare domain and its subdomains stay in the
        // app, but a host that merely ends in the same letters, with no dot before them, is handed
        // out.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://sitehost.example/projects.php"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://youtrack.sitehost.example/issues"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://notsitehost.example/"))
        assertEquals("https://notsitehost.example/", startedIntent().dataString)
        assertEquals("Opening https://notsitehost.example/ outside the app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun toolbarAndGesturesStepReloadAndGoBack() {
        shadowOf(webView).pushEntryToHistory("https://www.sitehost.example/")
        shadowOf(webView).pushEntryToHistory("https://www.sitehost.example/en/projects.php")
        // Back and forward move over the shadow's pushed history, and url follows the entry
        // stepped to.
        toolbar.performIdentifierAction(R.id.action_back, 0)
        assertEquals("https://www.sitehost.example/", webView.url)
        toolbar.performIdentifierAction(R.id.action_forward, 0)
        assertEquals("https://www.sitehost.example/en/projects.php", webView.url)

        toolbar.performIdentifierAction(R.id.action_refresh, 0)
        // The toolbar refresh reloads once, shows a toast and turns on the spinner; only a
        // finished page clears it.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals("Refreshing…", ShadowToast.getTextOfLatestToast())
        assertTrue(refreshLayout.isRefreshing)
        client.onPageFinished(webView, webView.url)
        assertFalse(refreshLayout.isRefreshing)

        // Pull to refresh reloads with one finger down, and not while a second one is down.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refreshLayout) as SwipeRefreshLayout.OnRefreshListener
        // The listener is read from the layout's private field, so onRefresh can be called as a
        // finished pull would call it.
        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1))
        pull.onRefresh()
        assertEquals(2, shadowOf(webView).reloadInvocations)
        // POINTER_DOWN with index 1 shifted into the action is a second finger landing, with two
        // pointers in the event; the refused pull also turns the spinner off.
        webView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2))
        pull.onRefresh()
        assertEquals(2, shadowOf(webView).reloadInvocations)
        assertFalse(refreshLayout.isRefreshing)

        // The back key steps back through the history, then leaves.
        activity.onBackPressed()
        assertEquals("https://www.sitehost.example/", webView.url)
        // At the first entry there is no history left to go back to, so the key finishes the
        // activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun copyUrlPutsTheAddressOnTheClipboard() {
        // The copied address is the current history entry, not the first page the activity loaded.
        shadowOf(webView).pushEntryToHistory("https://www.sitehost.example/en/writing.php")
        tapInDrawer(R.id.nav_copy_url)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://www.sitehost.example/en/writing.php", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied https://www.sitehost.example/en/writing.php", ShadowToast.getTextOfLatestToast())
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun downloadIsHandedToDownloadManagerUnderItsFileName() {
        // The Content-Disposition value names the file: the quoted name keeps its space, and the
        // request carries the MIME type passed in.
        shadowOf(webView).downloadListener.onDownloadStart("https://www.sitehost.example/files/r.pdf", "SMP",
            "attachment; filename=\"Report 2026.pdf\"", "application/pdf", 1024)
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals("Report 2026.pdf", request.destination.lastPathSegment)
        assertEquals("application/pdf", request.mimeType)
        assertEquals("Downloading Report 2026.pdf", ShadowToast.getTextOfLatestToast())
        // An unquoted file name is read as well; with none, the address names the file.
        shadowOf(webView).downloadListener.onDownloadStart("https://www.sitehost.example/files/r.pdf", "SMP",
            "attachment; filename=Notes.pdf", "application/pdf", 1024)
        assertEquals("Notes.pdf", shadowOf(shadowOf(manager).getRequest(1)).destination.lastPathSegment)
        shadowOf(webView).downloadListener.onDownloadStart("https://www.sitehost.example/files/r.pdf", "SMP",
            "", "application/pdf", 1024)
        assertEquals("r.pdf", shadowOf(shadowOf(manager).getRequest(2)).destination.lastPathSegment)

        // On API 28 and below, without the storage permission, it is refused.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // SDK_INT now reads 28 and this test grants no storage permission, so this call falls
        // under the older rule.
        shadowOf(webView).downloadListener.onDownloadStart("https://www.sitehost.example/files/s.pdf", "SMP",
            "attachment; filename=\"s.pdf\"", "application/pdf", 1024)
        // No request is added: the count stays at the three made above, and a toast reports the
        // refusal.
        assertEquals(3, shadowOf(manager).requestCount)
        assertEquals("Downloads need permission to write to storage", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chosenFilesReachThePageOnceAndACancelGivesNull() {
        val answers = mutableListOf<Array<Uri>?>()
        // FileChooserParams is abstract, so an anonymous subclass supplies a chooser that opens
        // any type.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val chrome = shadowOf(webView).webChromeClient
        val file = Uri.parse("content://media/external/file/12")
        // true tells the web view that the chooser is handled and the callback will be answered.
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { answers.add(it) }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The same result arrives twice, but answers grows by only one, so the page hears the
        // files once. parseResult comes from ShadowFileChooserParams, which turns the single data
        // Uri into a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        chrome.onShowFileChooser(webView, ValueCallback { answers.add(it) }, params)
        // A cancel with no data gives the page null, the second and last answer.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(2, answers.size)
        assertArrayEquals(arrayOf(file), answers[0])
        assertNull(answers[1])
    }

    @Test
    fun aFailedPageShowsTheBundledErrorPage() {
        // This is the four-argument overload; the code and description go into the error page's
        // query as they are, without percent-encoding.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.sitehost.example/")
        assertEquals("file:///android_asset/smp_error.html?errorCode=-2&description=net::ERR_NAME_NOT_RESOLVED",
            shadowOf(webView).lastLoadedUrl)
        // The asset must mention errorCode, the name the query uses.
        assertTrue(activity.assets.open("smp_error.html").reader().readText().contains("errorCode"))

        // A failure during start: here a deep link whose lower case is longer than the address.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://sitehost.example/\u0130stanbul")))
        // An exception thrown during start is caught and turned into the error page, with the tag
        // and the exception class in its query.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith(
            "file:///android_asset/smp_error.html?tag=MainActivity&exception=java.lang.StringIndexOutOfBoundsException"))
    }

    @Test
    fun aPagesLanguageRetitlesTheDrawerAndToolbarAndLocalizesLinksAndToasts() {
        // Only the page's path gives the language here: /de/ switches the drawer, toolbar, header
        // subtitle, later links and toasts to German.
        client.onPageStarted(webView, "https://www.sitehost.example/de/projects.php", null)
        client.onPageFinished(webView, "https://www.sitehost.example/de/projects.php")
        assertEquals(listOf("Startseite", "Aufgaben", "Projekte", "Texte", "GitHub", "Anmelden", "URL kopieren"), visibleItems())
        assertEquals(listOf("Zurück", "Neu laden", "Vor"), toolbarTitles())
        assertEquals("Sprache: de · Version 1.1.6.1", activity.findViewById<TextView>(R.id.nav_header_subtitle).text.toString())
        tapInDrawer(R.id.nav_writing)
        assertEquals("https://www.sitehost.example/de/writing.php", shadowOf(webView).lastLoadedUrl)
        toolbar.performIdentifierAction(R.id.action_refresh, 0)
        assertEquals("Wird neu geladen…", ShadowToast.getTextOfLatestToast())

        // onPageStarted alone, for a page with no language path, brings the English titles back
        // before any finish.
        client.onPageStarted(webView, "https://www.sitehost.example/writing.php", null)
        assertEquals("Home", menu.findItem(R.id.nav_home).title)
        assertEquals("Back", toolbar.findItem(R.id.action_back).title)
    }
}
