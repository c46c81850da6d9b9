/*
 * Robolectric tests call DomainManager directly: remote fetch, ordered probing, stepping to the
 * next domain and restoring in init. Each test instance starts its own local server. The remote
 * config address is passed as a system property and cleared after each test.
 */
package shop.flowerclub99.app

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DomainManagerTest {
    /**
     * /list holds a valid array, /empty and /object must be rejected, and /ok and /ok2 answer 200
     * with no body.
     */
    private val server = serve(mapOf("/list" to "[\"https://a.example\",\"https://b.example\"]", "/empty" to "[]", "/object" to "{}", "/ok" to "", "/ok2" to ""))
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
    /** A port that nothing listens on. */
    private val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    @Before fun setUp() = newInstall()

    @After fun stop() {
        server.stop(0)
        System.clearProperty("remote.config.url")
    }

    @Test fun fetchRemoteConfigTakesOnlyANonEmptyArray() = runBlocking {
        System.setProperty("remote.config.url", url("/list"))
        // A good fetch replaces the list but keeps the current domain and stores nothing.
        assertTrue(DomainManager.fetchRemoteConfig())
        val fetched = listOf("https://a.example", "https://b.example")
        assertEquals(fetched, DomainManager.getDomainList())
        assertEquals(fallbacks[0], DomainManager.currentDomain)
        assertFalse(prefs().contains("cached_domains"))
        // An empty array, a JSON object and a refused connection each return false and keep the
        // fetched list.
        for (bad in listOf(url("/empty"), url("/object"), closed)) {
            System.setProperty("remote.config.url", bad)
            assertFalse(DomainManager.fetchRemoteConfig())
        }
        assertEquals(fetched, DomainManager.getDomainList())
    }

    @Test fun findBestDomainTakesTheFirstReachable() = runBlocking {
        // The closed port and the 404 path are skipped, and /ok beats /ok2 by coming first.
        DomainManager.setDomainList(listOf(closed, url("/gone"), url("/ok"), url("/ok2")))
        assertEquals(url("/ok"), DomainManager.findBestDomain())
        DomainManager.setDomainList(listOf(closed, url("/gone")))
        // With nothing reachable the result stays /ok, the current domain left by the previous
        // call.
        assertEquals(url("/ok"), DomainManager.findBestDomain())
        assertEquals(url("/ok"), DomainManager.currentDomain)
    }

    @Test fun switchToNextDomainStopsAtTheEnd() {
        assertEquals(fallbacks[1], DomainManager.switchToNextDomain())
        assertEquals(fallbacks[2], DomainManager.switchToNextDomain())
        // Null at the last entry, and current does not move.
        assertNull(DomainManager.switchToNextDomain())
        assertEquals(fallbacks[2], DomainManager.currentDomain)
        DomainManager.currentDomain = NEW
        // A current domain that is not in the list also gives null.
        assertNull(DomainManager.switchToNextDomain())
    }

    @Test fun initRestoresWhatIsStored() {
        val app = RuntimeEnvironment.getApplication()
        prefs().edit().putString("last_domain", "").putString("cached_domains", "").apply()
        DomainManager.init(app)
        assertEquals(fallbacks[0], DomainManager.currentDomain)
        // Unparseable list text keeps the defaults, while the last domain is restored on its own.
        prefs().edit().putString("last_domain", NEW).putString("cached_domains", "not json").apply()
        DomainManager.init(app)
        assertEquals(NEW, DomainManager.currentDomain)
        assertEquals(fallbacks, DomainManager.getDomainList())
        // A valid array replaces the list.
        prefs().edit().putString("cached_domains", "[\"$NEW\"]").apply()
        DomainManager.init(app)
        assertEquals(listOf(NEW), DomainManager.getDomainList())
    }
}
