/*
 * Splits project data into 512 KB chunks sent under one random upload id, then finalizes the entry
 * and stores the parsed contest; contestProgress rises from 0 to 1 as chunks finish.
 */
package app.dalririx.license

internal suspend fun LicenseManager.contestEnter(data: ByteArray, projectName: String): Boolean {
    contestProgress = 0f
    val chunkSize = 512 * 1024 // 512 KB
    val uploadId = java.util.UUID.randomUUID().toString().replace("-", "")
    // Ceiling division with at least one chunk, so empty data still uploads once; e.g. 1,200,000
    // bytes gives 3 chunks.
    val total = maxOf(1, (data.size + chunkSize - 1) / chunkSize)
    // Spaces become %20 rather than +.
    val nameEncoded = java.net.URLEncoder.encode(projectName, "UTF-8").replace("+", "%20")
    for (i in 0 until total) {
        val part = data.copyOfRange(i * chunkSize, minOf(data.size, (i + 1) * chunkSize))
        var attempt = 0
        // Each chunk is tried up to three times, waiting longer after every failure
        while (true) {
            try { authed { token -> uploadContestChunk(part, uploadId, i, total, token) }; break }
            catch (e: NetworkException) {
                attempt++; if (attempt >= 3) throw e
                kotlinx.coroutines.delay(1000L * attempt)
            }
        }
        contestProgress = (i + 1f) / total
    }
    val result = authed { token -> uploadContestEntry(uploadId, total, nameEncoded, token) }
    contest = parseContest(result); return true
}
