/*
 * Checks the ticket cache kept in shared preferences. Cached countdowns age by the time since the
 * save, a null summary leaves the last one in place, and malformed entries are skipped. Warning
 * marks are keyed by job and deadline and pruned to a given set of jobs.
 */
package uk.co.fenrorio.taskping

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.fenrorio.taskping.api.Summary
import uk.co.fenrorio.taskping.api.Ticket

@RunWith(RobolectricTestRunner::class)
class TicketCacheTest {

    private val cache = TicketCache(Host.app)
    /**
     * Read and written directly, to backdate the save stamp and to plant bad JSON.
     */
    private val prefs = Host.app.getSharedPreferences("taskping.cache", Context.MODE_PRIVATE)

    private fun ticket(id: Int, seconds: Long) =
        Ticket(id, 1, "C", "fix", "T$id", "open", null, null, "2026-06-01T08:00:00Z", null, seconds, false, 2, emptyList())

    @Test
    fun cachedTimesAgeFromTheSaveAndBadEntriesAreSkipped() {
        cache.save(listOf(ticket(1, 3_600), ticket(2, 100)), Summary(2, 0, 1, 0))
        // Backdates the save by 90 seconds: 3,600 becomes 3,510 and 100 becomes 10.
        prefs.edit().putLong("updated_at", System.currentTimeMillis() - 90_000).apply()
        assertEquals(listOf(3_510L, 10L), cache.tickets().map { it.secondsRemaining })

        cache.save(emptyList(), null)
        // A null summary does not clear the one saved before.
        assertEquals(Summary(2, 0, 1, 0), cache.summary())

        // Of the three entries only the object with an id survives; the string and the id-less
        // object are dropped.
        prefs.edit().putString("tickets", """[{"id":5,"title":"ok"},"junk",{"title":"no id"}]""").apply()
        assertEquals(listOf(5), cache.tickets().map { it.id })
        prefs.edit().putString("tickets", "not json").apply()
        assertEquals(emptyList<Ticket>(), cache.tickets())
    }

    @Test
    fun aWarningHoldsForItsDeadlineUntilTheJobCloses() {
        cache.markWarned(7, "2026-06-01T08:00:00Z")
        cache.markWarned(8, null)
        assertTrue(cache.alreadyWarned(7, "2026-06-01T08:00:00Z"))
        // A new deadline for the same job counts as not warned, so that job can be warned again.
        assertFalse(cache.alreadyWarned(7, "2026-06-02T08:00:00Z"))
        assertTrue(cache.alreadyWarned(8, null))

        // Ids not in the given set lose their marks.
        cache.pruneWarned(setOf(8))
        assertFalse(cache.alreadyWarned(7, "2026-06-01T08:00:00Z"))
        assertTrue(cache.alreadyWarned(8, null))
    }
}
