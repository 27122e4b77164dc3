/*
 * Tests MessageDedupe.accept: a repeat differing only in timestamp gives null, while a new source
 * or sender gets an id.
 */
package uk.co.fenrorio.taskping.dedupe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import uk.co.fenrorio.taskping.brain.CapturedMsg

class MessageDedupeTest {

    @Test
    fun theSameMessageAsksOnceAndIdsSkipTheSummaryId() {
        val msg = CapturedMsg("sms", "Dan", "+447700900123", "Dedupe check: the printer is down", 1L)
        val first = MessageDedupe.accept(msg)
        assertNotNull(first)
        assertNull(MessageDedupe.accept(msg.copy(tsMillis = 2L)))
        assertNotNull(MessageDedupe.accept(msg.copy(source = "whatsapp")))
        assertNotNull(MessageDedupe.accept(msg.copy(sender = "+447700900124")))
        // Next to AskNotifications' summary id, which must never be handed out.
        MessageDedupe::class.java.getDeclaredField("nextId").apply { isAccessible = true }.setInt(MessageDedupe, 424_241)
        val ids = (1..2).map { MessageDedupe.accept(msg.copy(body = "Dedupe check $it")) }
        assertEquals(listOf(424_241, 424_243), ids)
    }
}
