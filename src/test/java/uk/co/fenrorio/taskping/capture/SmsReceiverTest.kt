/*
 * Feeds hand-built SMS PDUs to the app through the SMS-received broadcast. It checks that
 * multipart messages are joined before card redaction, and that the same message delivered twice
 * gives one ask notification, found by its title.
 */
package uk.co.fenrorio.taskping.capture

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.fenrorio.taskping.Host

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {

    /** A GSM SMS-DELIVER PDU from +447700900123 with a UCS-2 body. */
    private fun pdu(text: String): ByteArray {
        val body = text.toByteArray(Charsets.UTF_16BE)
        val address = byteArrayOf(0x0C, 0x91.toByte(), 0x44, 0x77, 0x00, 0x09, 0x10, 0x32)
        val timestamp = byteArrayOf(0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00)
        // The length byte before the body is its byte count, and toByte wraps above 255, so each
        // body must stay within 255 bytes.
        return byteArrayOf(0x00, 0x04) + address + byteArrayOf(0x00, 0x08) + timestamp + byteArrayOf(body.size.toByte()) + body
    }

    private fun deliver(vararg parts: String) {
        // The 3gpp format tells the platform parser that these are GSM PDUs.
        Host.app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", parts.map { pdu(it) as Any }.toTypedArray())
            .putExtra("format", "3gpp"))
        // Runs the broadcast on the main looper before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun asks() = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "+447700900123" }

    @Test
    fun joinsPartsRedactsTheCardAndAsksOnce() {
        Host.start()
        // The card number is split across the two parts, so it can only be redacted once they are
        // joined.
        deliver("The card reader failed on card 4111 1111 ", "1111 1111 twice this morning, can you call?")
        val ask = asks().single()
        assertEquals("The card reader failed on card [card number removed] twice this morning, can you call?",
            ask.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A second identical delivery must not add another ask.
        deliver("The card reader failed on card 4111 1111 ", "1111 1111 twice this morning, can you call?")
        assertEquals(1, asks().size)
    }
}
