package dev.zenbevia.smp

import android.util.Log
import android.webkit.CookieManager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Holds one user's profile, role flags, per-entity access records and navigation menus, all filled
 * from a login JSON response; a null response puts every field back to its starting value.
 */
class SMPUser {

    var TAG = "SMPUser"

    var uid = ""
    var username = ""
    var email = ""
    var firstName = ""
    var lastName = ""
    var validUser = false
    var isLoggedIn = false
    var isAdmin = false
    var isSuperuser = false
    var gitAccess = false
    /**
     * The keys act as an allow-list: parseLoginResponse only fills entries whose names already
     * appear here, and ignores any other entity in page_access; a null value means no access
     * record has been parsed for that entity.
     */
    var entityAccess: MutableMap<String, SMPEntityAccess?> =
        mutableMapOf(
            "admin_git_info" to null,
            "notes" to null,
            "youtrack" to null,
            "admin_view_tracking" to null,
            "admin_comments_approval" to null,
            "admin_translations" to null,
            "admin_users" to null,
            "admin_downloads" to null,
            "admin_page_content" to null,
            "admin_logs" to null,
        )
    /**
     * Three fixed menu categories; each value becomes a map from item key to parsed item, and
     * stays null until a response supplies that category.
     */
    var navMenuItems: MutableMap<String, Map<String, SMPNavMenuItem>?> =
        mutableMapOf(
            "nav_user" to null,
            "nav_super" to null,
            "nav_admin" to null,
        )
    /**
     * Set by the constructor, refreshed from the cookie store by getSession, and cleared by
     * clearSession and reset.
     */
    private var smpSession: String? = null


    /**
     * Parsing runs before the token is stored because a null json calls reset, which nulls
     * smpSession; storing the token first would wipe it.
     */
    constructor(json: String?, sessionToken: String?) {
        parseLoginResponse(json?.let { Gson().fromJson(it, JsonElement::class.java).asJsonObject })
        smpSession = sessionToken
    }

    /**
     * Unlike the constructor, this keeps the stored session token unless json is null, in which
     * case reset clears it as well.
     */
    fun update(json: String?) {
        json?.let { Log.d(TAG, it) }
        parseLoginResponse(json?.let { Gson().fromJson(it, JsonElement::class.java).asJsonObject })
    }

    /**
     * Takes the text after the first "smp_login=" up to the next ";" or the end; for example "a=1;
     * smp_login=abc123; b=2" yields "abc123". If the cookie is absent, the stored token is
     * overwritten with null and "" is returned.
     */
    fun getSession(): String {
        val cookies = CookieManager.getInstance().getCookie("https://www.sitehost.example")
        Log.d(TAG, "cookies=${if (cookies == null) "none" else "present"}")
        // The session token is the value of the smp_login cookie
        smpSession = if (cookies?.contains("smp_login=") == true) {
            cookies.substringAfter("smp_login=").substringBefore(";")
        } else {
            null
        }
        return smpSession ?: ""
    }

    fun clearSession() {
        smpSession = null
    }

    /**
     * Expects every key read below to be present with the matching JSON type, since each accessor
     * is chained directly onto the previous lookup.
     */
    private fun parseLoginResponse(jsonObject: JsonObject?) {
        if (jsonObject != null) {
            validUser = jsonObject.get("valid_user").asBoolean
            isLoggedIn = jsonObject.get("is_logged_in").asBoolean
            isAdmin = jsonObject.get("is_admin").asBoolean
            isSuperuser = jsonObject.get("is_superuser").asBoolean
            uid = jsonObject.get("data").asJsonObject.get("uid").asString
            username = jsonObject.get("data").asJsonObject.get("username").asString
            email = jsonObject.get("data").asJsonObject.get("email").asString
            firstName = jsonObject.get("data").asJsonObject.get("first_name").asString
            lastName = jsonObject.get("data").asJsonObject.get("last_name").asString
            gitAccess = jsonObject.get("data").asJsonObject.get("git_access").asBoolean

            // Parse entity access
            val entityAccessResponse = jsonObject.get("data").asJsonObject.get("page_access").asJsonObject
            // This is a live view of the keys, but the loop below only replaces values of keys
            // that already exist, so the set does not change while it is iterated.
            val validEntities = entityAccess.keys
            // Entities missing from this response keep whatever an earlier parse stored, because
            // nothing clears them here; this matters when update is called repeatedly.
            for (entity in entityAccessResponse.keySet()) {
                if (validEntities.contains(entity)) {
                    entityAccess[entity] = SMPEntityAccess()
                    // access and access_type arrive as strings and are converted with toInt; a
                    // missing field gives 0.
                    entityAccess[entity]?.access = entityAccessResponse[entity].asJsonObject.get("access")?.asString?.toInt() ?: 0
                    entityAccess[entity]?.accessType = entityAccessResponse[entity].asJsonObject.get("access_type")?.asString?.toInt() ?: 0
                    // A JSON null expiry is stored as Kotlin null; any other value is stored in
                    // its string form.
                    entityAccess[entity]?.expires = if (entityAccessResponse[entity].asJsonObject.get("expires").isJsonNull) null else entityAccessResponse[entity].asJsonObject.get("expires").asString
                }
            }



            // Parse nav menu items
            val userMenuItems = jsonObject.get("data").asJsonObject.get("nav_menu_items").asJsonObject.get("nav_user").asJsonObject
            // Each category's map is replaced as a whole, so items from an earlier response do not
            // survive.
            addMenuItem(userMenuItems,"nav_user")


            val superMenuItems = jsonObject.get("data").asJsonObject.get("nav_menu_items").asJsonObject.get("nav_super").asJsonObject
            addMenuItem(superMenuItems,"nav_super")

            val adminMenuItems = jsonObject.get("data").asJsonObject.get("nav_menu_items").asJsonObject.get("nav_admin").asJsonObject
            addMenuItem(adminMenuItems,"nav_admin")

            val loggedIn = if (isLoggedIn) "user is logged in" else "user is logged out"
            Log.d(TAG, loggedIn)
        } else {
            reset()
        }
    }

    /**
     * Builds a new map keyed by each item's key and stores it under cat. Only the first element of
     * the links array is read, supplying url, text and target.
     */
    private fun addMenuItem(navMenuItems: JsonObject, cat: String) {
        val menuItemsMap: MutableMap<String, SMPNavMenuItem> = mutableMapOf()
        for (item in navMenuItems.keySet()) {
            val desc = navMenuItems[item].asJsonObject.get("desc").asString
            val date = navMenuItems[item].asJsonObject.get("date").asString
            val entity = navMenuItems[item].asJsonObject.get("entity").asString
            val image = determineIcon(entity)
            val url = navMenuItems[item].asJsonObject.get("links").asJsonArray[0].asJsonObject.get("url").asString
            val text = navMenuItems[item].asJsonObject.get("links").asJsonArray[0].asJsonObject.get("text").asString
            val target = navMenuItems[item].asJsonObject.get("links").asJsonArray[0].asJsonObject.get("target").asString
            val newItem = SMPNavMenuItem(item, desc, date, entity, url, text, target, image)
            menuItemsMap[item] = newItem
        }
        this.navMenuItems[cat] = menuItemsMap
    }

    /**
     * Maps an entity name to a drawable resource id; any name not listed falls back to the
     * table-rows icon.
     */
    private fun determineIcon(entity: String): Int {
        return when (entity) {
            "index" -> R.drawable.ic_home_white_24dp
            "assign" -> R.drawable.ic_assignment_white_24dp
            "projects" -> R.drawable.ic_code_white_24dp
            "writing" -> R.drawable.ic_file_white_24dp
            "github_jdoe" -> R.drawable.ic_github_icon_white_24dp
            "admin_git_info" -> R.drawable.ic_git_icon_white
            "notes" -> R.drawable.ic_note_alt_white_24dp
            "youtrack" -> R.drawable.ic_computer_white_24dp
            "admin_caches" -> R.drawable.ic_cached_white_24dp
            "admin_comments_approval" -> R.drawable.ic_comment_white_24dp
            "admin_page_content" -> R.drawable.ic_view_list_white_24dp
            "admin_downloads" -> R.drawable.ic_download_white_24dp
            "admin_logs" -> R.drawable.ic_lines_white_24dp
            "admin_translations" -> R.drawable.ic_translate_white_24dp
            "admin_users" -> R.drawable.ic_users_circle_white_24dp
            "admin_view_tracking" -> R.drawable.ic_view_white_24dp
            else -> R.drawable.ic_table_rows_white_24dp
        }
    }

    /**
     * Builds new maps instead of clearing the existing ones, so any map reference a caller read
     * earlier keeps its old contents; it also drops the session token.
     */
    private fun reset() {
        uid = ""
        username = ""
        email = ""
        firstName = ""
        lastName = ""
        validUser = false
        isLoggedIn = false
        isAdmin = false
        isSuperuser = false
        gitAccess = false
        entityAccess = mutableMapOf(
            "admin_git_info" to null,
            "notes" to null,
            "youtrack" to null,
            "admin_view_tracking" to null,
            "admin_comments_approval" to null,
            "admin_translations" to null,
            "admin_users" to null,
            "admin_downloads" to null,
            "admin_page_content" to null,
            "admin_logs" to null,
        )
        navMenuItems = mutableMapOf(
            "nav_user" to null,
            "nav_super" to null,
            "nav_admin" to null,
        )
        smpSession = null
    }
}
