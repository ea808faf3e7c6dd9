/*
 * Writes strings and finite numbers as JSON text that follows the ECMAScript formatting rules.
 * quote escapes quotes, backslashes and control characters, copies valid surrogate pairs as they
 * are, and escapes lone surrogates. number prints whole values up to 2^53−1 through Long. Other
 * values get the fewest significant digits that still parse back to the same double, found by a
 * binary search over candidate, and are then laid out in plain or exponent form.
 */
package kr.co.branonia.charting.demo

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor

internal object EcmaCanonicalJson {
    /**
     * The capacity covers the two quotes; the builder grows when escapes are added.
     */
    fun quote(value: String): String = buildString(value.length + 2) {
        append('"')
        var index = 0
        while (index < value.length) {
            val character = value[index]
            when (character) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> when {
                    character < ' ' -> appendUnicodeEscape(character)
                    Character.isHighSurrogate(character) -> if (
                        index + 1 < value.length && Character.isLowSurrogate(value[index + 1])
                    ) {
                        append(character)
                        // Pre-increment consumes the low half, so the shared step at the loop's
                        // end moves past both chars.
                        append(value[++index])
                    } else {
                        appendUnicodeEscape(character)
                    }
                    // A low surrogate reached here has no high half before it, because paired
                    // halves were consumed above.
                    Character.isLowSurrogate(character) -> appendUnicodeEscape(character)
                    else -> append(character)
                }
            }
            index += 1
        }
        append('"')
    }

    fun number(value: Number): String {
        val double = value.toDouble()
        require(!double.isInfinite() && !double.isNaN()) { "NON_FINITE_NUMBER" }
        // Also catches -0.0, because -0.0 == 0.0, so no minus sign is printed.
        if (double == 0.0) return "0"
        val magnitude = abs(double)
        if (magnitude <= 9_007_199_254_740_991.0 && magnitude == floor(magnitude)) return double.toLong().toString()
        // exponent is the power of ten of the leading digit, e.g. 0.5 gives precision 1, scale 1,
        // exponent −1.
        val exact = BigDecimal(magnitude)
        val exponent = exact.precision() - exact.scale() - 1
        var low = 1
        var high = 17
        // Binary search for the smallest precision from 1 to 17 whose candidate round-trips.
        while (low < high) {
            val precision = (low + high) / 2
            if (candidate(exact, exponent, precision, magnitude) == null) low = precision + 1 else high = precision
        }
        val shortest = requireNotNull(candidate(exact, exponent, low, magnitude)) { "NUMBER_ROUNDTRIP_FAILED" }
            .stripTrailingZeros()
        val digits = shortest.unscaledValue().toString()
        // For example, 1.5 gives digits "15" and scale 1, so the point goes after one digit:
        // "1.5".
        val decimalPosition = digits.length - shortest.scale()
        val unsigned = if (decimalPosition in 1..21) {
            if (decimalPosition >= digits.length) {
                digits + "0".repeat(decimalPosition - digits.length)
            } else {
                "${digits.substring(0, decimalPosition)}.${digits.substring(decimalPosition)}"
            }
        } else if (decimalPosition in -5..0) {
            "0.${"0".repeat(-decimalPosition)}$digits"
        } else {
            // For example, 1.5e-7 gives decimalPosition −6 and exponent −7, so the output is
            // "1.5e-7".
            val fraction = if (digits.length == 1) "" else ".${digits.substring(1)}"
            val exponentPart = decimalPosition - 1
            "${digits[0]}$fraction" +
                'e' +
                (if (exponentPart >= 0) "+" else "") +
                "$exponentPart"
        }
        return if (double < 0.0) "-$unsigned" else unsigned
    }

    /**
     * Rounds exact down and up to precision significant digits and returns whichever bound parses
     * back to binary. If both do, it returns the nearer one, and on a tie the one whose last digit
     * is even. It returns null when neither bound matches.
     */
    private fun candidate(
        exact: BigDecimal,
        exponent: Int,
        precision: Int,
        binary: Double,
    ): BigDecimal? {
        val unitScale = precision - 1 - exponent
        val lower = exact.setScale(unitScale, RoundingMode.FLOOR)
        val upper = exact.setScale(unitScale, RoundingMode.CEILING)
        val lowerMatches = lower.toDouble() == binary
        val upperMatches = upper.toDouble() == binary
        return when {
            !lowerMatches -> upper.takeIf { upperMatches }
            !upperMatches -> lower
            else -> when (exact.subtract(lower).compareTo(upper.subtract(exact))) {
                -1 -> lower
                1 -> upper
                else -> if (lower.unscaledValue().testBit(0)) upper else lower
            }
        }
    }

    private fun StringBuilder.appendUnicodeEscape(character: Char) {
        append("\\u")
        append(character.code.toString(16).padStart(4, '0'))
    }
}
