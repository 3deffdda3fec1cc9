/*
 * Wraps the repository's cache clearing as a suspendable action with one entry point.
 */
package app.dalririx

import app.dalririx.data.ProjectRepository

class ClearCacheAction(private val repo: ProjectRepository) {
    suspend fun run() { repo.clearCache() }
}
