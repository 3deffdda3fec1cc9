/*
 * Finalizes a chunked contest upload with an empty body, naming the project and giving the chunk
 * total.
 */
package app.dalririx.license

internal suspend fun LicenseManager.uploadContestEntry(
    uploadId: String, total: Int, name: String, token: String
) = io { api.upload("/contest/entry", ByteArray(0), mapOf(
    "X-Upload-Id" to uploadId, "X-Chunk-Total" to total.toString(),
    "X-Project-Name" to name, "X-File-Ext" to "stoon"), token) }
