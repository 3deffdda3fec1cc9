/*
 * Round-trips a JSON text with escapes, a surrogate pair, exponents and nesting through Json.parse
 * and encode. It also checks the builders' output and lists malformed inputs that parse must
 * reject with IllegalArgumentException.
 */
package app.dalririx.core.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test fun parseThenEncodeKeepsTheValue() {
        val text = """ { "name": "Sc\u00e8ne \"1\"\n\\ \u0416\uD83D\uDE00", "n": [0, -12, 3.5, 1e3, 2.5E-3],
            "deep": {"a": [true, false, null, {"b": []}], "e": {}}, "s": "\u0001\t/" } """
        val v = Json.parse(text) as JsonValue.Obj
        assertEquals("Sc\u00e8ne \"1\"\n\\ Ж\uD83D\uDE00", v.str("name"))
        assertEquals(listOf(0.0, -12.0, 3.5, 1000.0, 0.0025), v.arr("n")!!.map { (it as JsonValue.Num).value })
        assertEquals(JsonValue.Null, v.obj("deep")!!.arr("a")!!.list[2])
        assertEquals(true, (v.obj("deep")!!.arr("a")!!.list[0] as JsonValue.Bool).value)
        assertEquals("\u0001\t/", v.str("s"))
        // encode gives text that parses back to the same tree, and whole numbers stay whole
        val out = v.encode()
        assertEquals(v, Json.parse(out))
        // 1e3 is written back as 1000 and -12 as -12, with no exponent or trailing .0.
        assertEquals(true, out.contains("[0,-12,3.5,1000,0.0025]"))
        // the builders the callers use
        val built = jsonArr(listOf(JsonValue.Obj().put("path", "/a").put("size", 12L).put("w", 3).put("imp", false),
            jsonObj("id" to null, "e" to "x")))
        assertEquals("""[{"path":"/a","size":12,"w":3,"imp":false},{"id":null,"e":"x"}]""", built.encode())
        assertEquals(built, Json.parse(built.encode()))
    }

    @Test fun malformedTextIsRefused() {
        // Each entry breaks one rule, such as a leading zero, a trailing comma, a bare key, a raw
        // newline in a string, a bad escape or text after the value.
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "{a:1}", "\"open", "01", "1.", "tru", "[1] x",
                "\"\\x\"", "\"\\u12G4\"", "\"a\nb\"", "{\"a\":1,}", "-"))
            assertThrows(bad, IllegalArgumentException::class.java) { Json.parse(bad) }
    }
}
