/*
 * Parses and writes a restricted JSON dialect and converts between strings and UTF-8 bytes,
 * turning every kind of bad input into one IllegalArgumentException. parse hands the text to a
 * single-use Reader that walks it by recursive descent, all of its methods moving one shared
 * cursor. Numbers are integers only, so fractions and exponents fail. decode and utf8 reject bad
 * bytes and unpaired surrogates, and the reader calls utf8 on each string it finishes so that
 * parsed strings can always be encoded.
 */
package net.zendalor.iptv.dev.util

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

internal object StrictJson {
    fun parse(input: String): Any? = Reader(input).parse()

    /**
     * REPORT makes malformed bytes throw instead of becoming U+FFFD, and the catch turns that into
     * invalid().
     */
    fun decode(bytes: ByteArray): String = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: Exception) {
        invalid()
    }

    /**
     * Only the remaining bytes are copied because the encoder's buffer can have spare capacity
     * past the encoded data.
     */
    fun utf8(value: String): ByteArray = try {
        Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(value))
            .let { result -> ByteArray(result.remaining()).also { result.get(it) } }
    } catch (e: Exception) {
        invalid()
    }

    fun stringify(value: Any?, spaced: Boolean = false): String = when (value) {
        null -> "null"
        is String -> value.fold("\"") { output, ch ->
            output + when (ch) {
                '\\' -> "\\\\"
                '"' -> "\\\""
                in '\u0000'..'\u001f' -> "\\u%04x".format(ch.code)
                else -> ch
            }
        } + "\""
        is Boolean, is Int, is Long -> value.toString()
        is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}", separator = if (spaced) ", " else ",") { (key, item) ->
            stringify(key, spaced) + (if (spaced) ": " else ":") + stringify(item, spaced)
        }
        is List<*> -> value.joinToString(prefix = "[", postfix = "]", separator = if (spaced) ", " else ",") { item ->
            stringify(item, spaced)
        }
        else -> invalid()
    }

    /**
     * index only moves forward, and each method leaves it just past what it consumed.
     */
    private class Reader(private val input: String) {
        private var index = 0

        fun parse(): Any? {
            val result = value(0)
            whitespace()
            // Text after the value fails here, so "1 2" is rejected.
            checkFormat(index == input.length)
            return result
        }

        private fun value(depth: Int): Any? {
            // Nesting is capped to keep recursion bounded.
            checkFormat(depth <= 24)
            whitespace()
            checkFormat(index < input.length)
            // Anything unrecognised goes to integer, which rejects non-digits. For "1.5", integer
            // reads 1, and parse then fails at the dot.
            return when (input[index]) {
                '{' -> objectValue(depth)
                '[' -> arrayValue(depth)
                '"' -> quoted()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> integer()
            }
        }

        private fun objectValue(depth: Int): Map<String, Any?> {
            // Skips the brace that value already matched.
            index += 1
            val result = linkedMapOf<String, Any?>()
            if (take('}')) return result
            do {
                whitespace()
                val key = quoted()
                // A repeated key fails instead of overwriting the first. A trailing comma fails
                // because quoted then meets the closing brace.
                checkFormat(!result.containsKey(key) && take(':'))
                result[key] = value(depth + 1)
            } while (take(','))
            checkFormat(take('}'))
            return result
        }

        private fun arrayValue(depth: Int): List<Any?> {
            index += 1
            val result = mutableListOf<Any?>()
            if (take(']')) return result
            do {
                result += value(depth + 1)
            } while (take(','))
            checkFormat(take(']'))
            return result
        }

        /**
         * "0" is consumed alone, so for "01" the caller fails at the second digit. A plus sign or
         * a bare minus fails. Values outside the Long range make toLongOrNull return null and
         * fail.
         */
        private fun integer(): Long {
            val start = index
            if (input[index] == '-') index += 1
            checkFormat(index < input.length && input[index] in '0'..'9')
            if (input[index] == '0') index += 1 else {
                while (index < input.length && input[index] in '0'..'9') index += 1
            }
            return input.substring(start, index).toLongOrNull() ?: invalid()
        }

        private fun quoted(): String {
            checkFormat(index < input.length && input[index++] == '"')
            val result = StringBuilder()
            while (index < input.length) {
                val ch = input[index++]
                when {
                    // Encoding the result rejects unpaired surrogates from \u escapes.
                    ch == '"' -> return result.toString().also { StrictJson.utf8(it) }
                    // Raw control characters must arrive escaped.
                    ch.code < 0x20 -> invalid()
                    ch != '\\' -> result.append(ch)
                    else -> {
                        checkFormat(index < input.length)
                        when (val escaped = input[index++]) {
                            '"', '\\', '/' -> result.append(escaped)
                            'b' -> result.append('\b')
                            'f' -> result.append('\u000C')
                            'n' -> result.append('\n')
                            'r' -> result.append('\r')
                            't' -> result.append('\t')
                            'u' -> {
                                checkFormat(index + 4 <= input.length)
                                val hex = input.substring(index, index + 4)
                                checkFormat(hex.all { it in "0123456789abcdefABCDEF" })
                                result.append(hex.toInt(16).toChar())
                                index += 4
                            }
                            else -> invalid()
                        }
                    }
                }
            }
            // Reached when the input ends before a closing quote.
            return invalid()
        }

        private fun literal(word: String, result: Any?): Any? {
            // "tru" fails here. "trueX" passes here, and the caller then fails on the leftover X.
            checkFormat(input.startsWith(word, index))
            index += word.length
            return result
        }

        private fun whitespace() {
            while (index < input.length && input[index] in " \n\r\t") index += 1
        }

        /**
         * Skips whitespace first, so "{ }" and "[ ]" are read as empty.
         */
        private fun take(ch: Char): Boolean {
            whitespace()
            if (index >= input.length || input[index] != ch) return false
            index += 1
            return true
        }
    }

    private fun checkFormat(condition: Boolean) {
        if (!condition) invalid()
    }

    /**
     * Byte, syntax and stringify type errors all share this message.
     */
    private fun invalid(): Nothing = throw IllegalArgumentException("Invalid UTF-8 JSON")
}
