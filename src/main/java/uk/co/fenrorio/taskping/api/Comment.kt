/*
 * Holds one comment's fields as immutable values, where authorLabel and createdAt may be null.
 */
package uk.co.fenrorio.taskping.api

data class Comment(
    val id: Int,
    val kind: String,
    val authorType: String,
    val authorLabel: String?,
    val body: String,
    val createdAt: String?
)
