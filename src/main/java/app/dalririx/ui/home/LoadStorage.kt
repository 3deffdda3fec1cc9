package app.dalririx.ui.home

import app.dalririx.data.ProjectRepository

/** Запрашивает сведения о хранилище для раздела настроек. */
internal suspend fun loadStorage(storage: suspend () -> ProjectRepository.Storage): ProjectRepository.Storage = storage()
