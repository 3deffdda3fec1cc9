/*
 * Sends one HTTP request per call to the server's /v1 API and turns each outcome into a parsed
 * JSON object or one of two exceptions. call sends an optional JSON body and upload sends raw
 * bytes; both go through request, which builds the URL from the current baseUrl, sets headers,
 * writes the body and sorts the response. ApiException carries a 4xx status, and NetworkException
 * wraps connection failures, 5xx and unreadable replies.
 */
package app.dalririx.license

import app.dalririx.core.i18n.I18n
import app.dalririx.core.i18n.L
import app.dalririx.core.i18n.Lang
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP client for the license server's /v1 API.
 * No automatic retries are performed.
 */
class LicenseApi(private val baseUrl: () -> String) {

    fun call(method: String, path: String, body: JsonValue.Obj? = null, token: String? = null): JsonValue.Obj =
        request(method, path, body, null, emptyMap(), token)

    /** Binary upload: raw body plus extra request headers. */
    fun upload(
        path: String,
        data: ByteArray,
        headers: Map<String, String>,
        token: String,
    ): JsonValue.Obj = request("POST", path, null, data, headers, token)

    private fun request(
        method: String,
        path: String,
        body: JsonValue.Obj?,
        raw: ByteArray?,
        headers: Map<String, String>,
        token: String?,
    ): JsonValue.Obj {
        // URL or connection failures are wrapped here, before the try, because conn must exist for
        // the finally block to disconnect it.
        val conn: HttpURLConnection = try {
            (URL(baseUrl().trimEnd('/') + "/v1$path").openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            throw NetworkException(e)
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.useCaches = false
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Accept-Language", if (I18n.lang == Lang.RU) "ru" else "en")
            conn.setRequestProperty("User-Agent", "SymoToon-Android")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            // Caller headers are set after the defaults, so they can replace Accept, User-Agent or
            // Authorization.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }

            if (raw != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                // A fixed length avoids the implicit switch to chunked encoding.
                conn.setFixedLengthStreamingMode(raw.size)
                // Uploads wait up to 120 s for the response instead of the 20 s used for other
                // requests.
                conn.readTimeout = 120_000
                conn.outputStream.use { it.write(raw) }
            } else if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.encode().toByteArray(Charsets.UTF_8)) }
            }

            val code = conn.responseCode
            // For status 400 and above the body comes from errorStream; a missing stream gives an
            // empty string, which yields no JSON object below.
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""

            // 5xx is a server or intermediary failure: reported as a network error,
            // not as an ApiException.
            if (code >= 500) throw NetworkException(IOException("HTTP $code"))

            // Parse failures and JSON that is not an object both give null.
            val json = try {
                Json.parse(text) as? JsonValue.Obj
            } catch (_: Exception) { null }

            if (json != null) {
                if (code >= 400) {
                    // Example: a 403 whose JSON has no error object becomes ApiException(403,
                    // "HTTP_403", "HTTP 403", null).
                    val err = json.obj("error")
                    throw ApiException(
                        code,
                        err?.str("code") ?: "HTTP_$code",
                        err?.str("message") ?: "HTTP $code",
                        err,
                    )
                }
                return json
            }

            // Non-JSON on 4xx: shown with a plain explanation instead of a bare status.
            if (code in 400..499) {
                // 413 gets its own message; any other 4xx without JSON, such as 404, gets the
                // generic refusal text that includes its status.
                val msg = if (code == 413)
                    L(
                        "The project is larger than the server accepts. Try a smaller project.",
                        "Проект больше, чем принимает сервер. Попробуйте проект поменьше.",
                    )
                else
                    L("The server refused the request (HTTP $code).", "Сервер отклонил запрос (HTTP $code).")
                throw ApiException(code, "HTTP_$code", msg, null)
            }

            // Reached only for a status below 400 whose body is not a JSON object, including an
            // empty one.
            throw NetworkException(IOException("not JSON, HTTP $code"))
        } catch (e: ApiException) {
            throw e
        } catch (e: NetworkException) {
            throw e
        } catch (e: Exception) {
            throw NetworkException(e)
        } finally {
            conn.disconnect()
        }
    }
}
