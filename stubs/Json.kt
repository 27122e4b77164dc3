// Part of the stand-ins in stubs/, not of the app: a small JSON reader and writer, so the
// replacement servers need nothing beyond the JDK. Objects read as maps, arrays as lists, numbers
// as Long or Double.
package stubs

object Json {

    fun parse(text: String): Any? = Reader(text).run { value().also { space(); require(at == text.length) { "trailing text" } } }

    fun write(value: Any?): String = when (value) {
        null -> "null"
        is String -> buildString {
            append('"')
            for (c in value) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c == '\n' -> append("\\n")
                c < ' ' -> append(String.format("\\u%04x", c.code))
                else -> append(c)
            }
            append('"')
        }
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { write(it.key.toString()) + ":" + write(it.value) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { write(it) }
        else -> value.toString()
    }

    private class Reader(val text: String) {
        var at = 0

        fun space() { while (at < text.length && text[at].isWhitespace()) at++ }

        fun value(): Any? {
            space()
            require(at < text.length) { "unexpected end" }
            return when (text[at]) {
                '{' -> members()
                '[' -> elements()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun word(word: String, value: Any?): Any? {
            require(text.startsWith(word, at)) { "bad literal at $at" }
            at += word.length
            return value
        }

        fun number(): Any {
            val start = at
            while (at < text.length && text[at] in "+-0123456789.eE") at++
            val raw = text.substring(start, at)
            return raw.toLongOrNull() ?: requireNotNull(raw.toDoubleOrNull()) { "bad value at $start" }
        }

        fun string(): String {
            val out = StringBuilder()
            at++
            while (true) {
                require(at < text.length) { "unterminated string" }
                val c = text[at++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        // An escape other than the listed ones, such as \q, yields the character
                        // itself, and raw control characters are copied as they are; standard JSON
                        // rejects both.
                        val e = text[at++]
                        out.append(when (e) {
                            'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; 'b' -> '\b'; 'f' -> '\u000c'
                            'u' -> text.substring(at, at + 4).toInt(16).toChar().also { at += 4 }
                            else -> e
                        })
                    }
                    else -> out.append(c)
                }
            }
        }

        fun members(): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            at++
            space()
            if (text.getOrNull(at) == '}') { at++; return out }
            while (true) {
                space()
                val key = string()
                space()
                require(text.getOrNull(at++) == ':') { "expected : at $at" }
                out[key] = value()
                space()
                when (text.getOrNull(at++)) {
                    ',' -> continue
                    '}' -> return out
                    else -> throw IllegalArgumentException("expected , or } at $at")
                }
            }
        }

        fun elements(): List<Any?> {
            val out = ArrayList<Any?>()
            at++
            space()
            if (text.getOrNull(at) == ']') { at++; return out }
            while (true) {
                out.add(value())
                space()
                when (text.getOrNull(at++)) {
                    ',' -> continue
                    ']' -> return out
                    else -> throw IllegalArgumentException("expected , or ] at $at")
                }
            }
        }
    }
}
