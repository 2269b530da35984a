/*
 * Checks how SMPUser reads a login answer: which page_access entries it keeps and in what form,
 * which icon a menu entry gets, what a second update replaces, and what a missing key or a null
 * answer does.
 */
package dev.zenbevia.smp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SMPUserTest {
    /**
     * A menu entry whose description and entity are the given word, linking to that word's page.
     */
    private fun item(entity: String) = """{"desc":"$entity","date":"2024-01-01","entity":"$entity","links":[{"url":"/$entity.php","text":"t","target":"_self"}]}"""

    /**
     * isAdmin carries its own trailing comma, so passing an empty string removes the key from the
     * JSON.
     */
    private fun answer(pageAccess: String, navUser: String, isAdmin: String = "\"is_admin\":false,") =
        """{"valid_user":true,"is_logged_in":true,$isAdmin"is_superuser":false,"data":{"uid":"5","username":"u","email":"e",
        "first_name":"f","last_name":"l","git_access":false,"page_access":$pageAccess,
        "nav_menu_items":{"nav_user":$navUser,"nav_super":{},"nav_admin":{}}}}"""

    @Test
    fun entityAccessAndMenuItemRules() {
        val user = SMPUser(null, null)
        user.update(answer("""{"notes":{"access":"2","access_type":"1","expires":null},"games":{"access":"1","access_type":"1","expires":null},
            "youtrack":{"access":"1","expires":"2027-01-01"}}""", """{"1":${item("notes")},"2":${item("arcade")}}"""))
        // Quoted numbers become Int. games is dropped even though youtrack, also at access 1, is
        // kept, and a missing access_type reads as 0.
        assertEquals(2, user.entityAccess["notes"]!!.access)
        assertNull(user.entityAccess["notes"]!!.expires)
        assertEquals("2027-01-01", user.entityAccess["youtrack"]!!.expires)
        assertEquals(0, user.entityAccess["youtrack"]!!.accessType)
        assertFalse(user.entityAccess.containsKey("games"))
        assertEquals(R.drawable.ic_table_rows_white_24dp, user.navMenuItems["nav_user"]!!["2"]!!.icon)

        // The new menu replaces the old one whole, while the empty page_access leaves the notes
        // entry in place.
        user.update(answer("{}", """{"3":${item("writing")}}"""))
        assertEquals(setOf("3"), user.navMenuItems["nav_user"]!!.keys)
        assertEquals(2, user.entityAccess["notes"]!!.access)
    }

    @Test
    fun aMissingKeyThrowsAndANullAnswerResetsEverything() {
        val user = SMPUser(answer("""{"notes":{"access":"2","access_type":"1","expires":null}}""", """{"1":${item("notes")}}"""), "abc")
        // Without is_admin the update throws instead of falling back to a default.
        assertThrows(NullPointerException::class.java) { user.update(answer("{}", "{}", isAdmin = "")) }
        user.update(null)
        assertEquals("", user.username)
        assertFalse(user.isLoggedIn)
        assertNull(user.entityAccess["notes"])
        assertNull(user.navMenuItems["nav_user"])
    }
}
