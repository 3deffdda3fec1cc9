package app.dalririx

import app.dalririx.data.ProjectRepository
import java.io.File

/** Opens the project stored in [f]. */
internal suspend fun openProjectFile(
    repo: ProjectRepository,
    f: File,
): app.dalririx.data.ProjectRepository.Opened = repo.open(f)
