package app.dalririx

import android.net.Uri
import app.dalririx.data.ProjectRepository
import java.io.File

/** Imports the project behind [uri], returning its file and an optional import report. */
internal suspend fun openUriToFile(
    repo: ProjectRepository,
    uri: Uri,
): Pair<File, String?> = repo.openExternal(uri)
