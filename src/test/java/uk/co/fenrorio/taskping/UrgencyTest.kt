/*
 * Checks the urgency rules: level thresholds by seconds remaining and job type, the two-unit
 * countdown text, and when a local start time is shown instead of a countdown.
 */
package uk.co.fenrorio.taskping

import org.junit.Assert.assertEquals
import org.junit.Test
import uk.co.fenrorio.taskping.Urgency.Level
import uk.co.fenrorio.taskping.api.Ticket

class UrgencyTest {

    private fun ticket(seconds: Long, type: String = "fix", scheduledAt: String? = null) =
        Ticket(1, 1, "C", type, "T", "open", null, null, "2026-06-01T08:00:00Z", scheduledAt, seconds, seconds <= 0, 0, emptyList())

    @Test
    fun levelsChangeAtTheirBoundaries() {
        // 0 is overdue, 1 to 14,400 (4 hours) flashes, then red up to 86,399, yellow from 86,400
        // (one day) through 172,800 (two days), and green beyond.
        val levels = listOf(0L, 1L, 14_400L, 14_401L, 86_399L, 86_400L, 172_800L, 172_801L).map { Urgency.level(ticket(it)) }
        assertEquals(listOf(Level.OVERDUE, Level.FLASH, Level.FLASH, Level.RED, Level.RED, Level.YELLOW, Level.YELLOW, Level.GREEN), levels)
        assertEquals(Level.TRIP, Urgency.level(ticket(600, "trip")))
        assertEquals(Level.OVERDUE, Urgency.level(ticket(-1, "callout")))
        // The trip type matches case-sensitively, so Trip falls back to the time-based level.
        assertEquals(Level.FLASH, Urgency.level(ticket(600, "Trip")))
    }

    @Test
    fun countdownKeepsTwoUnitsAndMarksOverdue() {
        // Seconds are dropped: 59 shows 0m; 93,784 s is 1 d 2 h 3 min 4 s, shown as 1d 02h; -5,400
        // is 1h 30m overdue.
        assertEquals(listOf("OVERDUE 0m", "0m", "59m", "1h 00m", "1d 02h", "OVERDUE 1h 30m"),
            listOf(0L, 59L, 3_599L, 3_600L, 93_784L, -5_400L).map(Urgency::countdown))
    }

    @Test
    fun aTripAheadShowsItsLocalTimeInsteadOfACountdown() {
        // A scheduled time ahead is shown as weekday and local clock, an hour after the UTC stamp
        // here; without a scheduled time the trip uses the ticket's other stamp, and once overdue
        // the countdown returns.
        assertEquals("Mon 10:30", Urgency.timeText(ticket(7_200, "demo", "2026-06-01T09:30:00Z")))
        assertEquals("Mon 09:00", Urgency.timeText(ticket(7_200, "trip")))
        assertEquals("OVERDUE 2h 00m", Urgency.timeText(ticket(-7_200, "trip", "2026-06-01T09:30:00Z")))
        assertEquals("—", Urgency.localStamp("not a time"))
    }
}
