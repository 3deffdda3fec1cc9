package app.dalririx.data

import java.io.File

/** Descriptor of a saved project. */
data class ProjectInfo(
    val file: File,
    val name: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val modified: Long,
    val importedFromFla: Boolean,
)
