/*
 * Robolectric tests drive ConfigActivity through its views and dialogs, then check what it shows,
 * what it writes to the domain_prefs preferences and what it does to the shared DomainManager.
 * serve supplies local addresses that answer or fail. newInstall resets the manager before each
 * test. Helpers pair every click and long press with a main-looper idle, so posted dialogs, toasts
 * and callbacks have run before the assertions. Each launch goes through the package's launch
 * intent, so every test also checks that ConfigActivity is the launcher.
 */
package shop.flowerclub99.app

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A server on 127.0.0.1: each route's path answers 200 with its body, any other 404. */
fun serve(routes: Map<String, String>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // One root context takes every path, and the route map picks the status, so an unlisted path
    // such as /gone gets 404 with no body.
    createContext("/") { ex ->
        val body = routes[ex.requestURI.path].orEmpty().toByteArray()
        // A length of -1 tells HttpServer there is no body; 0 would mean chunked streaming, so
        // empty routes such as /ok send -1.
        ex.sendResponseHeaders(if (ex.requestURI.path in routes) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
        // Closing the exchange ends the response, so the client is not left waiting for more
        // bytes.
        ex.close()
    }
    // Bound to port 0, so the OS picks a free port; callers read it back from address.port.
    start()
}

/**
 * The tests treat these as the default list, with index 0 as the starting domain.
 */
val fallbacks = listOf("https://shop-primary.example", "https://shop-secondary.example", "https://shop-tertiary.example")
const val NEW = "https://shop-new.example"

/** A new install's state: DomainManager is an object and outlives one test. */
fun newInstall() {
    // Preferences are not touched here; Robolectric gives each test a fresh application, so stored
    // values start empty.
    DomainManager.setDomainList(fallbacks)
    DomainManager.currentDomain = fallbacks[0]
}

/**
 * Same file and key names the tests expect the app to use, so they can read back what was written.
 */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("domain_prefs", Context.MODE_PRIVATE)

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    private lateinit var activity: ConfigActivity
    private val list get() = activity.findViewById<ListView>(R.id.listDomains)
    // Items come from the adapter, so this is what the screen shows, which can differ from
    // DomainManager's list after a delete.
    private val shown get() = (0 until list.adapter.count).map { list.adapter.getItem(it) }
    // Re-read on every use because each click may show a new dialog that replaces the previous
    // one.
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Before fun setUp() = newInstall()

    /** Starts the manifest's launcher activity, as the app's icon does. */
    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The non-null assertion fails the test if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ConfigActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start, resume and visible, so the list is already filled when a
        // test reads it.
        activity = Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get()
    }

    // Runs queued main-thread work such as dialog shows, toasts and results posted back from
    // background work.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(button: Button) { button.performClick(); idle() }

    private fun message() = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    // Calls the listener directly with a null view and id 0; only the position picks the row.
    private fun longPress(position: Int) { list.onItemLongClickListener.onItemLongClick(list, null, position, 0); idle() }

    private fun add(text: String) {
        // The add dialog's EditText is found as the first child of the AlertDialog's custom frame.
        click(activity.findViewById(R.id.btnAdd))
        (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(text)
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
    }

    @Test fun opensWithTheManagersDomains() {
        launch()
        assertEquals(fallbacks, shown)
    }

    @Test fun tapSwitchesAndStoresAtOnce() {
        launch()
        // No idle follows this click: the switch, the stored value and the toast must all happen
        // at once.
        list.performItemClick(null, 1, 0)
        assertEquals(fallbacks[1], DomainManager.currentDomain)
        assertEquals(fallbacks[1], prefs().getString("last_domain", null))
        assertEquals("已切换到: ${fallbacks[1]}", ShadowToast.getTextOfLatestToast())
    }

    @Test fun longPressDeletesFromTheScreenOnlyOrCancels() {
        launch()
        // Row 1 is the secondary address; the dialog's title and message name it.
        longPress(1)
        assertEquals("删除域名", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("确认删除 ${fallbacks[1]}？", message())
        // Cancelling leaves all three rows in place.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        assertEquals(fallbacks, shown)
        longPress(1)
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(listOf(fallbacks[0], fallbacks[2]), shown)
        // After the confirmed delete DomainManager still holds all three, so the deletion changed
        // only the screen's list.
        assertEquals(fallbacks, DomainManager.getDomainList())
    }

    @Test fun addTakesOnlyHttpAddresses() {
        launch()
        // Surrounding spaces are trimmed, empty input adds nothing and a non-http scheme is
        // refused with a toast; only the first call adds a row.
        add(" $NEW ")
        add("")
        add("ftp://shop.example")
        assertEquals("需以 https:// 开头", ShadowToast.getTextOfLatestToast())
        assertEquals(fallbacks + NEW, shown)
    }

    @Test fun testButtonReportsEachDomain() {
        val server = serve(mapOf("/ok" to ""))
        // gone hits an unlisted path and gets 404; ok hits a 200 route on the same server.
        val (gone, ok) = listOf("gone", "ok").map { "http://127.0.0.1:${server.address.port}/$it" }
        // Unlike a closed port, this socket stays open, so the connection is made but no reply
        // comes.
        val mute = "http://127.0.0.1:${ServerSocket(0).localPort}/" // never answers: a 3 s timeout
        DomainManager.setDomainList(listOf(mute, gone, ok))
        DomainManager.currentDomain = ok
        launch()
        val button = activity.findViewById<Button>(R.id.btnTest)
        click(button)
        assertFalse(button.isEnabled)
        assertEquals("测试中...", button.text)
        longPress(2) // deleting while the test runs
        // The address under test is deleted mid-run, yet the report must still list all three
        // domains probed at the start.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        // Polls for up to 15 s, idling the looper so results posted to the main thread can
        // re-enable the button.
        val end = System.currentTimeMillis() + 15000
        while (!button.isEnabled && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        server.stop(0)
        assertEquals("测试连通性", button.text)
        // Report lines follow list order; each starts with a marker, blank or current, and ends
        // with a newline, the last one too.
        assertEquals(" $mute → ❌ 不可用\n $gone → ❌ 不可用\n【当前】 $ok → ✅ 可用\n", message())
    }

    @Test fun saveStoresTheListAndCloses() {
        launch()
        add(NEW)
        click(activity.findViewById(R.id.btnSave))
        // The screen's list, including the added address, is stored as JSONArray text.
        assertEquals(JSONArray(fallbacks + NEW).toString(), prefs().getString("cached_domains", null))
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test fun restartRestoresTheSavedListAndDomain() {
        launch()
        add(NEW)
        // Row 3 is the newly added address; tapping it stores it as the last domain before the
        // save.
        list.performItemClick(null, 3, 0)
        click(activity.findViewById(R.id.btnSave))
        // Clearing the in-memory manager and re-running App.onCreate, as a cold start would,
        // leaves only the stored preferences to bring the values back.
        newInstall()
        (RuntimeEnvironment.getApplication() as App).onCreate()
        launch()
        assertEquals(fallbacks + NEW, shown)
        assertEquals(NEW, DomainManager.currentDomain)
    }
}
