package dev.zenbevia.smp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import dev.zenbevia.smp.stubs.LoginApiStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, with Robolectric as its Android host (not a test: surefire's default includes
 * leave it out). `mvn -q test -Dtest=Start [-Durl=ADDRESS] [-Dsession=SMP_LOGIN]` launches
 * MainActivity (ADDRESS as a deep link's VIEW intent), lets the first page start and finish as the
 * WebView would, with the smp_login cookie set to SMP_LOGIN (the stand-in login API in stubs/ answers),
 * and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val url = System.getProperty("url")
        val session = System.getProperty("session")
        LoginApiStub.start()
        session?.let { CookieManager.getInstance().setCookie("https://www.sitehost.example", "smp_login=$it") }
        val intent = url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = MainActivity.getWebView()!!
        val page = shadowOf(webView).lastLoadedUrl
        println("Web view loads: $page")
        shadowOf(webView).webViewClient.onPageStarted(webView, page, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        // The login API answers on OkHttp's thread; the drawer is rebuilt on the main looper.
        val menu = MainActivity.getNavigation()!!.menu
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (session == null || menu.findItem(R.id.nav_account).isVisible || ShadowToast.shownToastCount() > 0) break
            Thread.sleep(50)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        val toolbarMenu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        println("Toolbar: ☰ " + (0 until toolbarMenu.size()).joinToString(" | ") { toolbarMenu.getItem(it).title })
        println("Drawer: " + activity.findViewById<TextView>(R.id.nav_header_subtitle).text)
        for (item in (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }) {
            val icon = item.icon?.let { "  [" + activity.resources.getResourceEntryName(shadowOf(it).createdFromResId) + "]" }
            println("  " + item.title + (icon ?: ""))
        }
    }
}
