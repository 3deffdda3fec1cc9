/*
 * Builds a pack file from entries of My sprites, My particles and My lights, with the pack's
 * header, the entries' icons and a cover.
 */
package app.dalririx.format

object PackBuilder {
    /**
     * [link] is an address shown with the pack (may be empty); [icons] maps entry ids to PNG icons
     * (a sprite's own icon is used when it has none there).
     */
    fun build(
        name: String, author: String, license: String, description: String, link: String,
        sprites: List<MySpritesStore.Entry>,
        particles: List<MyParticlesStore.Entry>,
        lights: List<MyLightsStore.Entry>,
        icons: Map<String, ByteArray>,
        cover: ByteArray?,
    ): ByteArray {
        val items = ArrayList<PackFormat.Item>()
        val files = HashMap<String, ByteArray>()
        val packIcons = HashMap<Int, ByteArray>()
        fun add(item: PackFormat.Item, id: String, icon: ByteArray?) {
            (icons[id] ?: icon)?.let { packIcons[items.size] = it }
            items += item
        }
        for (e in sprites) { add(e.item.copy(name = e.name), e.id, e.icon); files += e.files }
        for (e in particles) { add(e.item.copy(name = e.name), e.id, null); files += e.files }
        for (e in lights) add(PackFormat.Item.Light(e.settings, e.name), e.id, null)
        return PackFormat.write(PackFormat.Pack(name, author, license, description, link, items, files, packIcons, cover))
    }
}
