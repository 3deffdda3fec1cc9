/*
 * The app's side of the bridge: which files are handed to the separate bridge app for
 * conversion. The bridge itself is reached through intents (see MainActivity).
 */
package app.dalririx.core.bridge

object BridgeProtocol {
    /** Extensions of the files the bridge converts into projects. */
    private val EXTENSIONS = setOf("fla")

    fun isBridgeFile(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in EXTENSIONS
}
