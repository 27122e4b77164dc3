package uk.co.fenrorio.taskping.api

/**
 * A helpdesk customer, with its open and total ticket counts.
 */
data class Customer(
    val id: Int,
    val name: String,
    val needsReview: Boolean,
    val openCount: Int = 0,
    val totalCount: Int = 0
)
