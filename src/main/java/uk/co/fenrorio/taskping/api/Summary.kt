/*
 * Holds four integer ticket counts, with no derived values or checks.
 */
package uk.co.fenrorio.taskping.api

data class Summary(
    val open: Int,
    val overdue: Int,
    val dueToday: Int,
    val doneToday: Int,
)
