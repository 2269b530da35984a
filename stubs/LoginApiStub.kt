/*
 * Stand-in for the site's login API, https://www.sitehost.example/scripts/api_login.php, which
 * can't be had here: an HTTPS server on 127.0.0.1:443 (its key and certificate in api.p12) that
 * answers action=smp_validate for the posted session_id from the accounts in accounts.json. The
 * test JVM reaches it through settings in pom.xml: the hosts file beside it and the trust store.
 */
package dev.zenbevia.smp.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LoginApiStub {
    private val password = "stubpass".toCharArray()
    private var server: HttpsServer? = null

    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/api.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/scripts/api_login.php", ::answer)
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val form = String(exchange.requestBody.readBytes()).split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val answer = if (form["action"] == "smp_validate") validate(form["session_id"]).toString() else null
        val bytes = (answer ?: "unknown action").toByteArray()
        exchange.responseHeaders.add("Content-Type", if (answer != null) "application/json" else "text/plain")
        exchange.sendResponseHeaders(if (answer != null) 200 else 400, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The account whose session this is, or a logged-out answer with the same fields. */
    private fun validate(session: String?): JsonObject {
        val account = JsonParser.parseString(File("stubs/accounts.json").readText()).asJsonArray
            .map { it.asJsonObject }.firstOrNull { it["session"].asString == session }
        val role = account?.get("role")?.asString
        val data = JsonObject()
        for (field in listOf("uid", "username", "email", "first_name", "last_name")) {
            data.addProperty(field, account?.get(field)?.asString ?: "")
        }
        data.addProperty("git_access", account?.get("git_access")?.asBoolean ?: false)
        data.add("page_access", account?.get("page_access") ?: JsonObject())
        val menus = JsonObject()
        for (category in listOf("nav_user", "nav_super", "nav_admin")) {
            menus.add(category, account?.getAsJsonObject("nav_menu_items")?.get(category) ?: JsonObject())
        }
        data.add("nav_menu_items", menus)
        return JsonObject().apply {
            addProperty("valid_user", account != null)
            addProperty("is_logged_in", account != null)
            addProperty("is_admin", role == "admin")
            addProperty("is_superuser", role == "superuser")
            add("data", data)
        }
    }
}
