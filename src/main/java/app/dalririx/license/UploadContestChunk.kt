/*
 * Sends one slice of a contest upload, tagging it with the upload id, its index and the total
 * count in headers.
 */
package app.dalririx.license

internal suspend fun LicenseManager.uploadContestChunk(
    part: ByteArray, uploadId: String, index: Int, total: Int, token: String
) = io { api.upload("/contest/chunk", part, mapOf(
    "X-Upload-Id" to uploadId, "X-Chunk-Index" to index.toString(),
    "X-Chunk-Total" to total.toString()), token) }
