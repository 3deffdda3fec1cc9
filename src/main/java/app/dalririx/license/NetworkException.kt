/*
 * The failure LicenseApi reports when no usable answer came: no connection, a 5xx status
 * ("HTTP 5xx" in the cause's message) or a reply that is not a JSON object.
 */
package app.dalririx.license

class NetworkException(cause: Throwable?) : Exception(cause)
