package uk.co.fenrorio.taskping.capture

import uk.co.fenrorio.taskping.BuildConfig

/**
 * Shared plumbing for the capture receivers.
 *
 * Debug keeps the real values for development; release reduces them to
 * lengths.
 */

const val CAPTURE_TAG = "TaskPingCapture"

/**
 * Debug logs at most the first 40 characters. Release logs only the length.
 */
internal fun pii(value: String): String =
    if (BuildConfig.DEBUG) "'${value.take(40)}'" else "<${value.length} chars>"

/**
 * Thirteen to nineteen digits, optionally separated by single spaces or hyphens.
 */
private val CARD_CANDIDATE = Regex("""\d(?:[ -]?\d){12,18}""")

/**
 * Redact digit sequences of card length that pass the Luhn check, and only those.
 */
fun redactCardNumbers(text: String): String =
    CARD_CANDIDATE.replace(text) { match ->
        val digits = match.value.filter { it.isDigit() }
        if (digits.length in 13..19 && luhnValid(digits)) "[card number removed]"
        else match.value
    }

private fun luhnValid(digits: String): Boolean {
    var sum = 0
    digits.reversed().forEachIndexed { index, char ->
        var value = char - '0'
        // Every second digit from the right is doubled, leaving the check digit alone. For
        // example, 7 doubles to 14, less 9 gives 5.
        if (index % 2 == 1) {
            value *= 2
            if (value > 9) value -= 9
        }
        sum += value
    }
    return sum % 10 == 0
}
