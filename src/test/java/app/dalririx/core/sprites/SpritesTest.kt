/*
 * Checks that Sprites.fromLayers turns layer ly of the sample document into a one-frame library
 * symbol with the same elements, and gives null for layer au. It also checks that iconDoc gives an
 * ICON-square document, or null for an unknown symbol.
 */
package app.dalririx.core.sprites

import app.dalririx.format.sampleDocument
import org.junit.Assert.*
import org.junit.Test

class SpritesTest {
    @Test fun spriteFromLayersAndItsIcon() {
        val doc = sampleDocument()
        val (d, id) = Sprites.fromLayers(doc, "sc", setOf("ly"), "Mine", 3)!!
        val sym = d.library.symbol(id)!!
        assertEquals(listOf("Mine", 1), listOf(sym.name, sym.length))
        assertEquals(doc.scenes[0].layers[0].keyframes[0].elements, sym.layers[0].keyframes[0].elements)
        assertNull(Sprites.fromLayers(doc, "sc", setOf("au"), "Empty", null))

        val icon = Sprites.iconDoc(doc, "sy")!!
        assertEquals(Sprites.ICON to Sprites.ICON, icon.width to icon.height)
        assertNull(Sprites.iconDoc(doc, "nope"))
    }
}
