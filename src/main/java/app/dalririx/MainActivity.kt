/*
 * Sets up the app's single screen: it captures the URI from a VIEW intent into observable state,
 * hides the system bars, initializes app-wide singletons, then hands a repository and the pending
 * URI to the Compose UI. The UI clears the URI through a callback once handled. A new intent
 * arriving while the activity runs replaces it.
 */
package app.dalririx

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import app.dalririx.core.editor.ProLimits
import app.dalririx.data.AppSettings
import app.dalririx.data.BrushLibrary
import app.dalririx.data.CrashGuard
import app.dalririx.data.FontLibrary
import app.dalririx.data.MyLights
import app.dalririx.data.MyPacks
import app.dalririx.data.MyParticles
import app.dalririx.data.MySprites
import app.dalririx.data.NewsFeed
import app.dalririx.data.ProjectRepository
import app.dalririx.license.License
import app.dalririx.license.LicenseManager
import app.dalririx.render.TextRender
import app.dalririx.ui.theme.AnixTheme
import app.dalririx.ui.theme.Ui

class MainActivity : ComponentActivity() {

    /** URI z VIEW intentu, který má aplikace otevřít. */
    private val incoming = mutableStateOf<Uri?>(null)

    /**
     * Only ACTION_VIEW intents with a non-null data URI overwrite the pending value. Any other
     * intent leaves it unchanged.
     */
    private fun take(i: Intent?) {
        if (i?.action == Intent.ACTION_VIEW) i.data?.let { incoming.value = it }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the latest intent rather than the launching one.
        setIntent(intent)
        take(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching intent is read only on first creation, so a recreated activity does not
        // take it again.
        if (savedInstanceState == null) take(intent)
        enableEdgeToEdge()
        // „Immersive“ — skrýt systémové lišty; potažení je ukáže dočasně.
        WindowCompat.getInsetsController(window, window.decorView).run {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        CrashGuard.install(applicationContext)
        AppSettings.init(applicationContext)
        LicenseManager.init(applicationContext)
        LicenseManager.startAutoSync(lifecycleScope)
        NewsFeed.init(applicationContext)
        NewsFeed.refresh()
        // A lambda is passed instead of a value, so License.isFull() runs whenever ProLimits
        // invokes it rather than once here.
        ProLimits.setPro { License.isFull() } // Free × Pro přepínač
        AppSettings.refreshLanguage()
        BrushLibrary.init(applicationContext)
        MyParticles.init(applicationContext)
        MySprites.init(applicationContext)
        MyPacks.init(applicationContext)
        MyLights.init(applicationContext)
        FontLibrary.init(applicationContext)
        TextRender.install()
        // Created once per onCreate, outside setContent, so recompositions reuse the same
        // instance.
        val repo = ProjectRepository(applicationContext)
        setContent {
            // Pozadí okna a ikonky systémových lišt sledují paletu tématu.
            val palette = Ui.palette
            // Keyed on the palette, so it reruns on every palette change. Bars get light
            // appearance (dark icons) only when the palette is not dark.
            LaunchedEffect(palette) {
                window.setBackgroundDrawable(ColorDrawable(palette.bg))
                WindowCompat.getInsetsController(window, window.decorView).run {
                    isAppearanceLightStatusBars = !palette.dark
                    isAppearanceLightNavigationBars = !palette.dark
                }
            }
            AnixTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Reading incoming.value during composition subscribes to it, so a new URI
                    // recomposes AnixApp.
                    AnixApp(repo, incoming.value) { incoming.value = null }
                }
            }
        }
    }
}
