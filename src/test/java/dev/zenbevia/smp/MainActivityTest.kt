package dev.zenbevia.smp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = MainActivity.getWebView()!!
    private val menu = MainActivity.getNavigation()!!.menu

    private fun visibleItems() = (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }

    @Test
    fun startShowsTheSiteTheToolbarAndTheDrawer() {
        assertEquals("https://www.sitehost.example/", shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("Home", "Assign", "Projects", "Writing", "GitHub", "Login", "Copy URL"), visibleItems())
        assertEquals(3, activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.size())
    }
}
