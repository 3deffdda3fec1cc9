/*
 * Saves the document to the model's file, bundling media, the optional preview and the import
 * report.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.model.Document
import app.dalririx.format.AnixFormat

internal fun WorkspaceViewModel.saveProject(doc: Document, preview: ByteArray?) {
    repo.save(file, AnixFormat.Project(doc, media, preview, importReport))
}
