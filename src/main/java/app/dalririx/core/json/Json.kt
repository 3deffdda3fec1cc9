/*
 * A small JSON tree: the values (JsonValue), a strict parser (Json.parse) and the encoder
 * (encode). The project index, the news feed, the licence server's replies and the saved
 * workspace layouts are read and written through it.
 */
package app.dalririx.core.json

/**
 * Every value the parser returns or the encoder writes is one of the six subclasses below, so
 * `when` over a JsonValue needs no else branch.
 */
sealed class JsonValue {
    /** An object; keys keep their insertion order. */
    data class Obj(val map: MutableMap<String, JsonValue> = LinkedHashMap()) : JsonValue() {
        /**
         * The typed getters return null both for a missing key and for a key holding another kind
         * of value; `num` on a Str gives null and never converts.
         */
        operator fun get(key: String): JsonValue? = map[key]
        fun str(key: String): String? = (map[key] as? Str)?.value
        fun num(key: String): Double? = (map[key] as? Num)?.value
        fun bool(key: String): Boolean? = (map[key] as? Bool)?.value
        fun obj(key: String): Obj? = map[key] as? Obj
        fun arr(key: String): Arr? = map[key] as? Arr

        /** Sets [key] to [value] (a JsonValue, String, Number, Boolean or null) and returns this object. */
        fun put(key: String, value: Any?): Obj = apply { map[key] = wrap(value) }
    }

    /** An array; it can be iterated like its [list]. */
    data class Arr(val list: List<JsonValue>) : JsonValue(), Iterable<JsonValue> by list {
        /** The same list as [list]. */
        val arr: List<JsonValue> get() = list
    }

    /**
     * Every number, whole or not, is kept as a Double, so "3" and "3.0" parse to equal values.
     */
    data class Num(val value: Double) : JsonValue()
    data class Str(val value: String) : JsonValue()
    data class Bool(val value: Boolean) : JsonValue()
    data object Null : JsonValue()

    /** The compact JSON text of this value. */
    fun encode(): String = StringBuilder().also { write(it) }.toString()

    /**
     * Writes depth-first by recursion on the children, with no spaces or line breaks.
     */
    private fun write(sb: StringBuilder) {
        when (this) {
            is Obj -> {
                sb.append('{')
                // A comma goes before every entry but the first, so an empty object is written as
                // "{}".
                map.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) sb.append(',')
                    quote(k, sb); sb.append(':'); v.write(sb)
                }
                sb.append('}')
            }
            is Arr -> {
                sb.append('[')
                list.forEachIndexed { i, v -> if (i > 0) sb.append(','); v.write(sb) }
                sb.append(']')
            }
            // Whole numbers are written without a fraction, so 3.0 stays "3".
            is Num -> if (value % 1.0 == 0.0 && kotlin.math.abs(value) < 1e15) sb.append(value.toLong()) else sb.append(value)
            is Str -> quote(value, sb)
            is Bool -> sb.append(value)
            // `Null` is matched as the object itself, since it is a data object.
            Null -> sb.append("null")
        }
    }

    private fun quote(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
        }
        sb.append('"')
    }
}

/** A JsonValue for a Kotlin value: JsonValue as is, String, Number, Boolean, null. */
private fun wrap(v: Any?): JsonValue = when (v) {
    // Any Number, Int, Long or Float alike, becomes a Double; an unsupported type throws rather
    // than being written as text.
    null -> JsonValue.Null
    is JsonValue -> v
    is String -> JsonValue.Str(v)
    is Number -> JsonValue.Num(v.toDouble())
    is Boolean -> JsonValue.Bool(v)
    else -> throw IllegalArgumentException("not a JSON value: ${v::class.simpleName}")
}

/** An object of the given pairs; values as for [JsonValue.Obj.put]. */
fun jsonObj(vararg pairs: Pair<String, Any?>): JsonValue.Obj =
    JsonValue.Obj().apply { for ((k, v) in pairs) put(k, v) }

/**
 * The Arr keeps the list it is given.
 */
fun jsonArr(items: List<JsonValue>): JsonValue.Arr = JsonValue.Arr(items)

/**
 * Whitespace is allowed before and after the value, but "1 2" fails at the position of "2".
 */
object Json {
    /** Parses one JSON value; malformed text or trailing text throws IllegalArgumentException. */
    fun parse(text: String): JsonValue {
        val p = Parser(text)
        val v = p.value()
        p.ws()
        if (p.i < text.length) p.fail("trailing text")
        return v
    }

    // `i` is the cursor shared by all methods: each one starts at the current character and leaves
    // `i` just past what it read, which is why callers skip whitespace with ws() before checking
    // `s[i]`.
    private class Parser(val s: String) {
        var i = 0

        /**
         * The message carries the cursor position at the time of the failure.
         */
        fun fail(what: String): Nothing = throw IllegalArgumentException("JSON: $what at $i")

        /**
         * Only the four JSON whitespace characters are skipped.
         */
        fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }

        fun expect(c: Char) { ws(); if (i < s.length && s[i] == c) i++ else fail("'$c' expected") }

        /**
         * Any first character that is not a bracket, quote or t/f/n goes to number(), which fails
         * with "value expected" when no number matches there.
         */
        fun value(): JsonValue {
            ws()
            if (i >= s.length) fail("value expected")
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> JsonValue.Str(string())
                't' -> word("true", JsonValue.Bool(true))
                'f' -> word("false", JsonValue.Bool(false))
                'n' -> word("null", JsonValue.Null)
                else -> number()
            }
        }

        /**
         * Only the prefix is checked, so "trueX" reads `true` and the caller then fails on "X".
         */
        fun word(w: String, v: JsonValue): JsonValue {
            if (!s.startsWith(w, i)) fail("unknown word")
            i += w.length
            return v
        }

        /**
         * The first `i++` steps over '{'. A repeated key overwrites the earlier value but keeps
         * the earlier position in the insertion order; after a trailing comma the loop fails with
         * "key expected".
         */
        fun obj(): JsonValue.Obj {
            i++
            val o = JsonValue.Obj()
            ws()
            if (i < s.length && s[i] == '}') { i++; return o }
            while (true) {
                ws()
                if (i >= s.length || s[i] != '"') fail("key expected")
                val k = string()
                expect(':')
                o.map[k] = value()
                ws()
                if (i < s.length && s[i] == ',') i++ else { expect('}'); return o }
            }
        }

        /**
         * After a trailing comma, as in "[1,]", value() finds ']' and fails with "value expected".
         */
        fun arr(): JsonValue.Arr {
            i++
            val l = ArrayList<JsonValue>()
            ws()
            if (i < s.length && s[i] == ']') { i++; return JsonValue.Arr(l) }
            while (true) {
                l += value()
                ws()
                if (i < s.length && s[i] == ',') i++ else { expect(']'); return JsonValue.Arr(l) }
            }
        }

        /**
         * Called with `i` on the opening quote; it returns with `i` past the closing quote.
         */
        fun string(): String {
            i++
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    // Raw control characters must be escaped inside strings.
                    c < ' ' -> fail("control character in string")
                    c != '\\' -> sb.append(c)
                    i >= s.length -> fail("unterminated escape")
                    else -> when (val e = s[i++]) {
                        '"', '\\', '/' -> sb.append(e)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            // Exactly four hex digits are read; a surrogate pair comes as two
                            // escapes, and each appends one char, so the pair joins again in the
                            // string.
                            val h = HEX4.matchAt(s, i) ?: fail("bad \\u escape")
                            sb.append(h.value.toInt(16).toChar()); i += 4
                        }
                        else -> fail("bad escape")
                    }
                }
            }
        }

        private val HEX4 = Regex("[0-9a-fA-F]{4}")
        /**
         * No leading '+' and no leading zeros: in "01" only "0" matches, and the "1" then fails as
         * trailing text or a missing separator; "-0.5e3" matches whole and gives -500.0.
         */
        private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

        fun number(): JsonValue.Num {
            val m = NUMBER.matchAt(s, i) ?: fail("value expected")
            // `matchAt` anchors the match at `i`, so the cursor moves exactly past the matched
            // text.
            i = m.range.last + 1
            return JsonValue.Num(m.value.toDouble())
        }
    }
}
