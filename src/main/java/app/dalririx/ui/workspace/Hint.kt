/*
 * Plain holder of an optional target name, a title and text.
 */
package app.dalririx.ui.workspace

class Hint(val target: String?, val title: String, val text: String)
