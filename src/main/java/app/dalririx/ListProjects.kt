package app.dalririx

import app.dalririx.data.ProjectInfo
import app.dalririx.data.ProjectRepository

/** Lists the saved projects. */
internal suspend fun listProjects(repo: ProjectRepository): List<ProjectInfo> = repo.list()
