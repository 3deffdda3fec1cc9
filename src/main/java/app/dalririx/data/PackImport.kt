/*
 * Imports a pack into the user's sprite, light and particle libraries and returns one summary
 * string for the user. Sprites and particles are re-read from the raw bytes on the IO dispatcher,
 * while lights come from the parsed items. Each step appends to an added list and a skipped list,
 * which are joined at the end.
 */
package app.dalririx.data

import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L
import app.dalririx.format.PackFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the contents of a pack into the user's libraries (My sprites, My lights, My particles).
 * Pro-only items are described to the user instead of silently dropped.
 */
object PackImport {

    suspend fun add(bytes: ByteArray, pack: PackFormat.Pack): String {
        val added = mutableListOf<String>()
        val skipped = mutableListOf<String>()

        val hasSymbols = pack.items.any { it is PackFormat.Item.Symbols }
        val hasParticles = pack.items.any { it is PackFormat.Item.Particles }
        val isPro = ProLimits.pro

        if (hasSymbols) {
            val (n, dropped) = withContext(Dispatchers.IO) {
                MySprites.importPack(bytes)
            }
            added += L("Added to My sprites: $n", "Добавлено в «Мои спрайты»: $n")
            skipped += dropped
            // Free users with any dropped sprite get the limit note once, after the dropped names.
            if (!isPro && dropped.isNotEmpty()) {
                skipped += L("(free version keeps up to 5 sprites)", "(бесплатно хранится до 5 спрайтов)")
            }
        }

        val lights = pack.items.filterIsInstance<PackFormat.Item.Light>()
        if (lights.isNotEmpty()) {
            // Without pro, lights and particles are not imported; the feature text goes into the
            // added list instead, so the nothing-to-add message is not used then.
            if (!isPro) added += ProFeature.MY_LIGHTS.text.get()
            else {
                val n = MyLights.importItems(lights)
                added += L("Added to My lights: $n", "Добавлено в «Мои источники»: $n")
            }
        }

        if (hasParticles) {
            if (!isPro) added += ProFeature.MY_PARTICLES.text.get()
            else {
                val (n, dropped) = withContext(Dispatchers.IO) { MyParticles.importPack(bytes) }
                added += L("Added to My particles: $n", "Добавлено в «Мои частицы»: $n")
                skipped += dropped
            }
        }

        // With pack.skipped ["a","b"], this gives "Nothing to add from this pack, a, b".
        if (added.isEmpty()) {
            added += L("Nothing to add from this pack",
                       "В этом пакете нечего добавить") + pack.skipped.joinToString("") { ", $it" }
        }
        // Added ["Added to My sprites: 3"] and skipped ["x"] give "Added to My sprites: 3.
        // Skipped: x".
        return added.joinToString(". ") +
            if (skipped.isNotEmpty()) L(". Skipped: ", ". Пропущено: ") + skipped.joinToString(", ") else ""
    }
}
