/*
 * Holds one parsed ticket and derives two flags from its fields: whether its job type is a visit
 * type, and whether it is scheduled with over a day remaining.
 */
package uk.co.fenrorio.taskping.api

data class Ticket(
    val id: Int,
    val customerId: Int,
    val customerName: String,
    val jobType: String,
    val title: String,
    val status: String,
    val location: String?,
    val receivedAt: String?,
    val deadlineAt: String?,
    val scheduledAt: String?,
    val secondsRemaining: Long,
    val isOverdue: Boolean,
    val commentCount: Int,
    val comments: List<Comment>,
) {
    /**
     * Matching is exact and case-sensitive, so "Trip" does not count.
     */
    val isTrip: Boolean get() = jobType in VISIT_TYPES

    /** True when the ticket is scheduled and more than a day remains. */
    val isHiddenScheduled: Boolean
        get() = scheduledAt != null && secondsRemaining > 86_400L

    companion object {
        val VISIT_TYPES = setOf("trip", "demo", "callout")
    }
}
