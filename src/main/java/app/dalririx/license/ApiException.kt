package app.dalririx.license

import app.dalririx.core.json.JsonValue

/**
 * An error returned by the server in the `{ "error": { "code", "message" } }` format.
 *
 * extra: the server's error object, when there was one.
 */
class ApiException(
    val status: Int,
    val code: String,
    message: String,
    val extra: JsonValue.Obj? = null,
) : Exception(message)
