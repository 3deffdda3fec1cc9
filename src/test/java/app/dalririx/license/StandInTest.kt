package app.dalririx.license

import android.content.Context
import android.os.Looper
import app.dalririx.core.license.LicenseMode
import app.dalririx.data.NewsFeed
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app against the server's stand-in (stubs/), started on a free port of this machine. */
@RunWith(RobolectricTestRunner::class)
class StandInTest {
    companion object {
        private lateinit var server: StandInServer
        private var app: Context? = null
        private val port get() = server.port

        @BeforeClass @JvmStatic fun start() { server = StandInServer("stand-in.log") }

        @AfterClass @JvmStatic fun stop() = server.close()
    }

    /** The singletons keep the context of their first init, so the test reads that one's preferences. */
    @Before fun pointTheAppAtTheStandIn() {
        val ctx = app ?: RuntimeEnvironment.getApplication().also { app = it }
        LicenseManager.init(ctx)
        NewsFeed.init(ctx)
        LicenseManager.setDebugServer("http://localhost:$port/")
        assertEquals("http://localhost:$port", LicenseManager.serverUrl)
    }

    @Test fun newsComesFromTheFeedAndIsKeptForOffline() {
        NewsFeed.refresh(force = true)
        val until = System.currentTimeMillis() + 20_000
        while (NewsFeed.checking && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("stand-in-2", "stand-in-1"), NewsFeed.items.map { it.id })
        assertEquals("0.1", NewsFeed.latest)
        assertTrue(NewsFeed.enabled)
        assertFalse(NewsFeed.updateAvailable)   // the app is version 0.1 itself
        // NewsFeed keeps the preferences of its first init, which another test class may have made
        val kept = NewsFeed::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(NewsFeed) as android.content.SharedPreferences
        assertTrue(kept.getString("feed", "")!!.contains("stand-in-1"))
    }

    @Test fun signInAndRedeemEndInTheRefusalAndTheAppStaysFree() = runBlocking {
        val refusal = "This is a stand-in server: accounts, licences and the contest are not available here."
        assertFalse(LicenseManager.login("someone@example.com", "password1"))
        assertEquals(refusal, LicenseManager.lastError)
        assertFalse(LicenseManager.loggedIn)
        // the stand-in gives no session, so the test holds one for the redeem to carry
        LicenseManager.access = "session"
        LicenseManager.accessExp = Long.MAX_VALUE
        assertFalse(LicenseManager.redeem("ST-ABCD-EFGH-IJKL-MNOP"))
        assertEquals(refusal, LicenseManager.lastError)
        LicenseManager.access = null
        assertEquals(LicenseMode.FREE, LicenseManager.mode)
        assertFalse(License.isFull())
    }
}
