package app.dalririx.ui

/** One report entry; [count] tracks how many times it occurred. */
internal class ReportRow(
    val level: String,
    val message: String,
    val layer: String?,
    val frame: Int?,
    var count: Int,
)
