/*
 * Holds process-wide domain state: a current domain and an ordered list of candidates, both
 * starting from built-in fallbacks. init restores both from shared preferences, and
 * fetchRemoteConfig can replace the list with a downloaded JSON array. testDomain's HEAD probe
 * drives findBestDomain, which picks the first reachable entry in list order. switchToNextDomain
 * advances by list position, and the current domain and the list are persisted by separate save
 * methods.
 */
package shop.flowerclub99.app

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

object DomainManager {
    private const val PREF_NAME = "domain_prefs"
    private const val KEY_LAST_DOMAIN = "last_domain"
    private const val KEY_CACHED_DOMAINS = "cached_domains"
    private const val REMOTE_CONFIG_URL = "https://raw.githubusercontent.com/你的用户名/config/main/domains.json"

    private val fallbackDomains = mutableListOf("https://shop-primary.example", "https://shop-secondary.example", "https://shop-tertiary.example")
    var currentDomain: String = fallbackDomains[0]
    /**
     * A separate copy, so clearing or replacing domainList never alters fallbackDomains.
     */
    private var domainList = fallbackDomains.toMutableList()

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A stored empty string is ignored, so the first fallback stays current.
        prefs.getString(KEY_LAST_DOMAIN, null)?.takeIf { it.isNotEmpty() }?.let { currentDomain = it }

        prefs.getString(KEY_CACHED_DOMAINS, null)?.takeIf { it.isNotEmpty() }?.let { json ->
            try {
                val arr = JSONArray(json)
                domainList.clear()
                // The list is cleared only after the text parses as an array, so unparsable cached
                // text leaves the list as it was.
                for (i in 0 until arr.length()) domainList.add(arr.getString(i))
            } catch (_: Exception) {}
        }
    }

    fun saveWorkingDomain(context: Context, domain: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST_DOMAIN, domain).apply()
        currentDomain = domain
    }

    fun saveDomainList(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CACHED_DOMAINS, JSONArray(domainList).toString())
            .apply()
    }

    suspend fun fetchRemoteConfig(): Boolean = withContext(Dispatchers.IO) {
        try {
            // When the system property remote.config.url is set, it overrides the built-in
            // address.
            val url = URL(System.getProperty("remote.config.url") ?: REMOTE_CONFIG_URL)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            val text = try { conn.inputStream.bufferedReader().use { it.readText() } }
                finally { conn.disconnect() }
            val arr = JSONArray(text)
            val newList = mutableListOf<String>()
            for (i in 0 until arr.length()) newList.add(arr.getString(i))
            // An empty array counts as failure and keeps the old list; a new list lives only in
            // memory until saveDomainList runs.
            if (newList.isNotEmpty()) {
                domainList = newList
                true
            } else false
        } catch (e: Exception) { false }
    }

    suspend fun testDomain(domain: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val conn = URL(domain).openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "HEAD"
            val code = try { conn.responseCode } finally { conn.disconnect() }
            // Any 2xx or 3xx status counts as reachable, so 301 gives true, while 404 or a timeout
            // gives false.
            code in 200..399
        } catch (_: Exception) { false }
    }

    suspend fun findBestDomain(): String {
        for (d in domainList) {
            // Stops at the first reachable entry; if none answers, currentDomain is returned
            // unchanged.
            if (testDomain(d)) { currentDomain = d; return d }
        }
        return currentDomain
    }

    fun switchToNextDomain(): String? {
        // With three entries and the current one at index 1, this moves to index 2; the next call
        // returns null, as it does when currentDomain is not in the list.
        val idx = domainList.indexOf(currentDomain)
        if (idx >= 0 && idx < domainList.size - 1) {
            currentDomain = domainList[idx + 1]
            return currentDomain
        }
        return null
    }

    fun getDomainList(): List<String> = domainList.toList()
    fun setDomainList(list: List<String>) { domainList = list.toMutableList() }
}
