package app.dalririx

import app.dalririx.core.model.Document
import app.dalririx.data.ProjectRepository
import java.io.File

/** Opens the learn project for [id] and returns its file. */
internal suspend fun openLearnFile(
    repo: ProjectRepository,
    id: String,
    bundledWorkspace: Boolean,
    doc: () -> Document,
): File = repo.openLearn(
    id,
    bundledWorkspace,
    doc,
)
