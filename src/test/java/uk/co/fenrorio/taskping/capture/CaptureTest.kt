/*
 * Unit checks of the capture text helpers: card-number redaction, masking of values that are only
 * a phone number, and the fallback title.
 */
package uk.co.fenrorio.taskping.capture

import org.junit.Assert.assertEquals
import org.junit.Test
import uk.co.fenrorio.taskping.brain.CapturedMsg
import uk.co.fenrorio.taskping.brain.fallbackTitle
import uk.co.fenrorio.taskping.brain.maskPhoneNumber

/** The privacy rules on captured text, and the title used when the model gives none. */
class CaptureTest {

    @Test
    fun redactsOnlyCardLengthNumbersThatPassLuhn() {
        assertEquals("pay with [card number removed] now", redactCardNumbers("pay with 4111-1111-1111-1111 now"))
        assertEquals("[card number removed]", redactCardNumbers("378282246310005"))
        // Same length and grouping as the first case but failing the Luhn check, so it stays.
        assertEquals("pay with 4111 1111 1111 1112 now", redactCardNumbers("pay with 4111 1111 1111 1112 now"))
        // Twelve digits is too short for a card length, so it stays.
        assertEquals("order 411111111111", redactCardNumbers("order 411111111111"))
        // A double space between groups leaves the number as it is.
        assertEquals("4111  1111 1111 1111", redactCardNumbers("4111  1111 1111 1111"))
    }

    @Test
    fun masksOnlyValuesThatAreJustAPhoneNumber() {
        // Only the last four digits are kept; a value with a name before the number, a five-digit
        // value and an empty one pass through unchanged.
        assertEquals(listOf("number ending 6789", "number ending 0123", "Dan 07123 456789", "12345", ""),
            listOf("07123 456789", "+44 (0)7700 900123", "Dan 07123 456789", "12345", "").map(::maskPhoneNumber))
    }

    @Test
    fun fallbackTitleFlattensTruncatesOrNamesTheSender() {
        fun title(body: String) = fallbackTitle(CapturedMsg("sms", "Dan", "+447700900123", body, 0))
        assertEquals("Printer is down again", title("  Printer is\n down   again "))
        // A blank body falls back to naming the sender's address.
        assertEquals("Message from +447700900123", title(" \n "))
        assertEquals("x".repeat(90), title("x".repeat(90)))
        // Ninety characters is the limit: 91 become 87 plus an ellipsis.
        assertEquals("x".repeat(87) + "…", title("x".repeat(91)))
    }
}
