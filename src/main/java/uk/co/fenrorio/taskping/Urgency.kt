package uk.co.fenrorio.taskping

import android.graphics.Color

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlin.math.abs

import uk.co.fenrorio.taskping.api.Ticket

/**
 * Urgency levels, colours and time formatting for tickets.
 */
object Urgency {

    /** Where a ticket sits. */
    enum class Level {
        OVERDUE,
        /** Four hours or less remaining — flashes. */
        FLASH,
        RED,
        YELLOW,
        GREEN,
        /** A trip is a point in time, not a countdown — see [timeText]. */
        TRIP,
    }

    const val GREEN = 0xFF34D17B.toInt()

    const val YELLOW = 0xFFF0B429.toInt()

    const val RED = 0xFFF4564E.toInt()

    const val TRIP = 0xFFF97316.toInt()

    // Colour of the demo-ticket badge.
    const val DEMO = 0xFF2DD4BF.toInt()

    const val ROW_BACKGROUND = 0xFF15181D.toInt()

    const val ROW_BORDER = 0xFF262B33.toInt()

    const val OVERDUE_ROW_BACKGROUND = 0xFF1C1214.toInt()

    const val OVERDUE_ROW_BORDER = 0xFF5C2320.toInt()

    // Text colour for the overdue level.
    const val OVERDUE_TEXT = 0xFFFF6D63.toInt()

    // Accent used by [accent] for overdue tickets.
    const val OVERDUE_ACCENT = 0xFFFF2D20.toInt()

    /** Classify a ticket by its remaining time, with trips kept apart unless overdue. */
    fun level(ticket: Ticket): Level = when {
        // Order matters: overdue is checked first so an overdue trip shows as OVERDUE, and trips
        // are caught before the thresholds so they never flash.
        ticket.secondsRemaining <= 0 -> Level.OVERDUE
        ticket.isTrip -> Level.TRIP
        // Boundaries: 14400 s is FLASH, 86400 s is already YELLOW, 172800 s is still YELLOW,
        // 172801 s is GREEN.
        ticket.secondsRemaining <= FOUR_HOURS -> Level.FLASH
        ticket.secondsRemaining < ONE_DAY -> Level.RED
        ticket.secondsRemaining <= TWO_DAYS -> Level.YELLOW
        else -> Level.GREEN
    }

    fun colour(level: Level): Int = when (level) {
        Level.OVERDUE -> OVERDUE_TEXT
        // FLASH and RED share a colour; only shouldFlash tells them apart.
        Level.FLASH, Level.RED -> RED
        Level.YELLOW -> YELLOW
        Level.GREEN -> GREEN
        Level.TRIP -> TRIP
    }

    /**
     * The same colour, but with overdue swapped for [OVERDUE_ACCENT].
     */
    fun accent(level: Level): Int = if (level == Level.OVERDUE) OVERDUE_ACCENT else colour(level)

    /** Only the four-hours-or-less level flashes. */
    fun shouldFlash(level: Level): Boolean = level == Level.FLASH

    /**
     * The primary time string for a ticket.
     *
     * A trip that is not yet overdue shows its local time rather than a countdown.
     */
    fun timeText(ticket: Ticket): String = when {
        // Falls back to deadlineAt when there is no scheduled time, and shows "—" if neither
        // parses.
        ticket.isTrip && ticket.secondsRemaining > 0 -> localTime(ticket.scheduledAt ?: ticket.deadlineAt)
        else -> countdown(ticket.secondsRemaining)
    }

    // At most two units of precision, prefixed with "OVERDUE" once the time has run out.
    fun countdown(secondsRemaining: Long): String {
        // Zero counts as overdue, giving "OVERDUE 0m". Seconds are dropped: 93784 gives "1d 02h",
        // and -5400 gives "OVERDUE 1h 30m".
        val overdue = secondsRemaining <= 0
        val total = abs(secondsRemaining)
        val days = total / ONE_DAY
        val hours = (total % ONE_DAY) / 3_600
        val minutes = (total % 3_600) / 60
        val text = when {
            // Locale.UK keeps the digits the same whatever the device locale.
            days > 0 -> String.format(Locale.UK, "%dd %02dh", days, hours)
            hours > 0 -> String.format(Locale.UK, "%dh %02dm", hours, minutes)
            else -> "${minutes}m"
        }
        return if (overdue) "OVERDUE $text" else text
    }

    /**
     * Badge label and colour for a job type. `callout` and `trip` share the same colour.
     */
    fun badge(jobType: String): Pair<String, Int> = when (jobType) {
        "demo" -> "DEMO" to DEMO
        "trip" -> "TRIP" to TRIP
        "callout" -> "CALL OUT" to TRIP
        "programming" -> "PRG" to 0xFFE879F9.toInt()
        else -> "FIX" to 0xFF38BDF8.toInt()
    }

    /**
     * A ~15% fill of the badge colour, for the chip around the text.
     */
    fun badgeBackground(colour: Int): Int =
        Color.argb(0x26, Color.red(colour), Color.green(colour), Color.blue(colour))

    fun london(isoUtc: String?): ZonedDateTime? =
        isoUtc?.let {
            try {
                // A malformed timestamp yields null, which the formatters show as "—".
                Instant.parse(it).atZone(LONDON)
            } catch (_: DateTimeParseException) {
                null
            }
        }

    /** The local day and time of day. */
    fun localTime(isoUtc: String?): String =
        london(isoUtc)?.format(DAY_TIME) ?: "—"

    /** The local day, date and time. */
    fun localStamp(isoUtc: String?): String =
        london(isoUtc)?.format(DATE_TIME) ?: "—"

    /** Formats [epochMillis] as an ISO-8601 UTC instant, truncated to the second. */
    fun isoUtc(epochMillis: Long): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(epochMillis).truncatedTo(ChronoUnit.SECONDS))

    /**
     * The zone rules switch between GMT and BST, so local times follow the clock change.
     */
    val LONDON: ZoneId = ZoneId.of("Europe/London")

    /**
     * Locale.UK fixes the day names to English abbreviations such as "Mon".
     */
    private val DAY_TIME = DateTimeFormatter.ofPattern("EEE HH:mm", Locale.UK)
    private val DATE_TIME = DateTimeFormatter.ofPattern("EEE dd/MM HH:mm", Locale.UK)

    private const val FOUR_HOURS = 4 * 3_600L
    private const val ONE_DAY = 86_400L
    private const val TWO_DAYS = 2 * 86_400L
}
