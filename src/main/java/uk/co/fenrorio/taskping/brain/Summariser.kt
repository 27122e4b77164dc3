package uk.co.fenrorio.taskping.brain

/**
 * Privacy formatting for the prompt builder, and the deterministic fallback title.
 *
 * A value made up only of a phone number is reduced to its last four digits.
 */
fun maskPhoneNumber(value: String): String {
    val digits = value.filter(Char::isDigit)
    // "07123 456789" becomes "number ending 6789". Any letter, or fewer than seven digits, returns
    // the value unchanged.
    return if (value.isBlank() || value.any { !(it.isDigit() || it in "+()- ") } || digits.length < 7) {
        value
    } else {
        "number ending ${digits.takeLast(4)}"
    }
}

/**
 * Used when no AI title is available. Collapses whitespace and truncates to 90
 * characters, which is poor enrichment but never blocks card creation.
 */
fun fallbackTitle(msg: CapturedMsg): String {
    val flat = msg.body.replace(Regex("\\s+"), " ").trim()
    return when {
        // Empty or all-whitespace bodies fall back to the sender.
        flat.isBlank()    -> "Message from ${msg.sender}"
        flat.length <= 90 -> flat
        else              -> flat.take(87).trimEnd() + "…"
    }
}
