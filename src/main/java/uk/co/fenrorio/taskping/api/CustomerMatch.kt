package uk.co.fenrorio.taskping.api

/** A resolved customer, whether it was newly created, and its open tickets. */
data class CustomerMatch(
    val customer: Customer,
    val created: Boolean,
    /** Open tickets already on this customer. */
    val openTickets: List<Ticket>
)
