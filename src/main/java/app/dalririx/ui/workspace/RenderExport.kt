/*
 * Runs the exporter for the root scene, wiring its callbacks back into the view model.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.editor.EditorState
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.export.ExportResult
import app.dalririx.export.Exporter
import app.dalririx.format.AnixFormat
import java.io.File

/**
 * The callbacks write a portable project without a preview, warn that the video has no sound when
 * audio recording fails, and mirror progress into exportProgress.
 */
internal suspend fun WorkspaceViewModel.renderExport(
    cacheDir: File,
    doc: Document,
    st: EditorState,
    settings: ExportSettings,
): ExportResult = Exporter.run(
    cacheDir, doc, st.rootSceneId, bitmaps, settings, st.rootFrame,
    { out -> repo.writePortable(AnixFormat.Project(doc, media, null, importReport), out) },
    exportAudio(st.rootSceneId),
    {
        editor.showMessage(L(
            "Couldn't record audio on this device, the video has no sound",
            "Звук не удалось записать на этом устройстве, видео без звука"))
    },
    { p -> exportProgress = p },
)
