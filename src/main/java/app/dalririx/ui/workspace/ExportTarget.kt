/*
 * Four export target values: file, gallery, share and folder.
 */
package app.dalririx.ui.workspace

enum class ExportTarget { FILE, GALLERY, SHARE, FOLDER }
