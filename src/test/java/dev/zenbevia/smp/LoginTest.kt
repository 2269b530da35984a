/*
 * Drives MainActivity's login check from end to end. Each test sets the smp_login cookie and
 * replays a site page's start and finish on the web view client. It then waits on the main looper
 * until the drawer shows the account items or a toast appears, and checks the visible drawer
 * titles, the user object and where links go. JUnit makes a new instance for each test, so the
 * init block and fields below run again every time, in the order they are declared.
 */
package dev.zenbevia.smp

import android.os.Looper
import android.webkit.CookieManager
import dev.zenbevia.smp.stubs.LoginApiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The login state, checked against the stand-in login API in stubs/ with the sessions of its accounts.json. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Kotlin runs this before the property initializers below, so the API is answering and earlier
     * cookies are gone before the activity is built. A second start while the server is running
     * returns at once.
     */
    init {
        LoginApiStub.start()
        CookieManager.getInstance().removeAllCookies(null)
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * These are MainActivity's static accessors, which hold views only after setup() on the line
     * above; the !! throws otherwise.
     */
    private val webView = MainActivity.getWebView()!!
    private val menu = MainActivity.getNavigation()!!.menu

    private fun visibleItems() = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }

    private fun login(session: String) = CookieManager.getInstance().setCookie("https://www.sitehost.example", "smp_login=$session")

    /** A site page starts and finishes as the WebView would; then the answer, if any, is awaited. */
    private fun finishPage(url: String, until: () -> Boolean = { true }) {
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // Up to 100 rounds of idling plus a 50 ms sleep, about five seconds in all. The sleep
        // gives work off the main thread time to post its result. When time runs out the loop ends
        // quietly and leaves the next assertion to fail, and the default condition returns after
        // the first idle.
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(50)
        }
    }

    private fun loggedIn() = menu.findItem(R.id.nav_account).isVisible

    private fun tap(title: String) {
        // single throws unless exactly one item, hidden ones included, carries this title.
        val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == title }
        menu.performIdentifierAction(item.itemId, 0)
    }

    @Test
    fun noCookieGivesTheLoggedOutDrawer() {
        finishPage("https://www.sitehost.example/")
        assertEquals(listOf("Home", "Assign", "Projects", "Writing", "GitHub", "Login", "Copy URL"), visibleItems())
        assertFalse(activity.user.isLoggedIn)
    }

    @Test
    fun aUsersSessionShowsTheUsersItemsAndTheirLinks() {
        login("user-7f3a9c")
        finishPage("https://www.sitehost.example/", ::loggedIn)
        assertEquals(listOf("Account", "Logout", "Copy URL", "Notes", "Issues"), visibleItems())
        // The second-last item of the whole menu is Notes, so its icon must have been built from
        // the note drawable.
        assertEquals(R.drawable.ic_note_alt_white_24dp, shadowOf(menu.getItem(menu.size() - 2).icon).createdFromResId)
        tap("Notes")
        assertEquals("https://www.sitehost.example/en/notes.php", shadowOf(webView).lastLoadedUrl)
        tap("Issues")
        // A link that already names a subdomain loads as it stands, not under /en/.
        assertEquals("https://youtrack.sitehost.example/issues", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun adminsGetTheSuperuserAndAdminItems() {
        login("admin-0c44b1")
        finishPage("https://www.sitehost.example/", ::loggedIn)
        assertEquals(listOf("Account", "Logout", "Copy URL", "Translations", "Downloads", "Users"), visibleItems())
        tap("Users")
        assertEquals("https://www.sitehost.example/en/admin/users.php", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun superusersGetTheSuperuserItemsButNotTheAdminItems() {
        login("super-51d2e8")
        finishPage("https://www.sitehost.example/", ::loggedIn)
        assertEquals(listOf("Account", "Logout", "Copy URL", "Status", "Comments"), visibleItems())
        tap("Status")
        // Status is not loaded in the web view; it is started as a view intent for another
        // activity.
        assertEquals("https://status.example.org/smp", shadowOf(activity.application).nextStartedActivity.dataString)
    }

    @Test
    fun aFailedCheckClearsTheUserAndTheNextSitePageChecksAgain() {
        login("user-7f3a9c")
        // With the server down the check fails; finally restarts it even if the wait throws, so
        // later checks still get answers.
        LoginApiStub.stop()
        try {
            finishPage("https://www.sitehost.example/") { ShadowToast.shownToastCount() > 0 }
        } finally {
            LoginApiStub.start()
        }
        assertEquals("Could not check the login", ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.user.username)
        assertFalse(loggedIn())
        // After a failure, any site page, not only the login page, runs the check again.
        finishPage("https://www.sitehost.example/en/projects.php", ::loggedIn)
        assertEquals("jdoe", activity.user.username)
    }

    @Test
    fun aPageThatLoadsTheLoginPageArmsANewCheck() {
        finishPage("https://www.sitehost.example/")
        login("user-7f3a9c")
        finishPage("https://www.sitehost.example/en/assign.php")
        // Once a page has been checked, a new cookie plus another finished page does not trigger a
        // check; loading the login page as a resource does.
        assertFalse(loggedIn())
        shadowOf(webView).webViewClient.onLoadResource(webView, "https://www.sitehost.example/en/smp_login.php")
        finishPage("https://www.sitehost.example/en/account.php", ::loggedIn)
        assertTrue(loggedIn())
    }

    @Test
    fun everyCheckIsAnsweredNotOnlyTheFirstFive() {
        val accounts = listOf("user-7f3a9c" to "jdoe", "super-51d2e8" to "rroe", "admin-0c44b1" to "admin")
        // Six checks in a row, going through the sessions twice, each awaited until the expected
        // name arrives.
        for ((session, name) in accounts + accounts) {
            login(session)
            shadowOf(webView).webViewClient.onLoadResource(webView, "https://www.sitehost.example/en/smp_login.php")
            finishPage("https://www.sitehost.example/en/account.php") { activity.user.username == name }
            assertEquals(name, activity.user.username)
        }
    }

    @Test
    fun accountAndLogout() {
        login("user-7f3a9c")
        finishPage("https://www.sitehost.example/", ::loggedIn)
        menu.performIdentifierAction(R.id.nav_account, 0)
        assertEquals("https://www.sitehost.example/en/account.php", shadowOf(webView).lastLoadedUrl)

        menu.performIdentifierAction(R.id.nav_logout, 0)
        // The toast still carries the name, while the drawer loses the user's items.
        assertEquals("Logged out jdoe", ShadowToast.getTextOfLatestToast())
        assertEquals("https://www.sitehost.example/en/smp_login.php?logout=true", shadowOf(webView).lastLoadedUrl)
        assertFalse(visibleItems().contains("Notes"))
    }
}
