package uk.co.fenrorio.taskping

import uk.co.fenrorio.taskping.api.Customer

/**
 * Decides which customer records are likely to belong to the same real customer,
 * and folds them into one labelled entry each.
 *
 * This is a heuristic based on the spelling of the names only.
 */
object SimilarCustomers {

    /** Words that carry no identity, so sharing one does not make two names alike. */
    private val GENERIC_TOKENS = setOf(
        "check", "tests", "probe", "limited", "services", "service",
        "group", "company", "trading", "holdings"
    )

    /** One labelled entry standing for a group of records, with the records it covers. */
    data class Named(val label: String, val primary: Customer, val members: List<Customer>) {
        val openCount: Int get() = members.sumOf { it.openCount }
        val totalCount: Int get() = members.sumOf { it.totalCount }

        /** How many records have been folded together. */
        val recordCount: Int get() = members.size
    }

    /**
     * Collapse duplicate records to one labelled entry each.
     *
     * @param firstFor the id of a customer whose record stands for its group, even if
     *   another record in that group is more used, and whose group is listed first.
     */
    fun collapse(customers: List<Customer>, firstFor: Int? = null): List<Named> =
        group(customers, firstFor).map { members ->
            val label = label(members)
            // firstFor only decides the primary within the group that contains it.
            val primary = members.firstOrNull { firstFor != null && it.id == firstFor }
                // Otherwise the most used record; ties break by id so the choice is stable.
                ?: members.sortedWith(
                    compareByDescending<Customer> { it.totalCount }
                        .thenByDescending { it.openCount }
                        .thenBy { it.id }
                ).first()

            Named(label, primary, members)
        }

    /**
     * The text for a merged entry.
     *
     * The common opening of all names is used rather than any one record's own name.
     * If that opening is not itself one of the names, it is pulled back to the last
     * space; if what is left is shorter than three characters, the first name is used.
     */
    private fun label(members: List<Customer>): String {
        val names = members.map { it.name.trim() }.filter { it.isNotEmpty() }
        if (names.isEmpty()) return "Unnamed"
        if (names.size == 1) return names.first()

        // For "Acme Box North" and "Acme Box South" this gives "Acme Box"; since that is not one
        // of the names, the label becomes "Acme".
        val shared = names.drop(1).fold(names.first()) { acc, name ->
            acc.commonPrefixWith(name, ignoreCase = true)
        }.trim()

        if (names.any { it.equals(shared, ignoreCase = true) }) return shared

        // Pull back to the last space so the label ends on a whole word where it can.
        val trimmed = shared.substringBeforeLast(' ', shared).trim()
        return if (trimmed.length >= 3) trimmed else names.first()
    }

    /** The full grouping, for callers that need to see which records go together. */
    fun group(customers: List<Customer>, firstFor: Int? = null): List<List<Customer>> {
        // Sorting first makes the seed of each group the alphabetically earliest remaining name,
        // so results do not depend on input order.
        val remaining = customers.sortedBy { it.name.lowercase() }.toMutableList()
        val groups = mutableListOf<List<Customer>>()

        while (remaining.isNotEmpty()) {
            val first = remaining.removeAt(0)
            val members = mutableListOf(first)
            var iterator = remaining.iterator()
            while (iterator.hasNext()) {
                val candidate = iterator.next()
                // A candidate joins if it is alike any member gathered so far, not only the seed,
                // so a chain where A matches B and B matches C forms one group.
                if (members.any { alike(it.name, candidate.name) }) {
                    members.add(candidate)
                    iterator.remove()
                    // The scan starts over, so a record passed over before its match joined is
                    // checked again.
                    iterator = remaining.iterator()
                }
            }
            groups += members
        }

        // The group holding firstFor comes first, then larger groups, then by name.
        return groups.sortedWith(
            compareByDescending<List<Customer>> { group ->
                firstFor != null && group.any { it.id == firstFor }
            }
                .thenByDescending { it.size }
                .thenBy { it.first().name.lowercase() }
        )
    }

    /**
     * Whether two customer names are likely to be the same real customer.
     */
    private fun alike(a: String, b: String): Boolean {
        val left = normalise(a)
        val right = normalise(b)
        // Without this, an empty spelling would be a prefix of every name and merge everything.
        if (left.isEmpty() || right.isEmpty()) return false

        if (left == right) return true

        // One spelling (ignoring punctuation and spaces) starts with the other:
        // "Apex Roofing" / "Apex Roofing Ltd".
        if (left.startsWith(right) || right.startsWith(left)) return true

        // One ends with the other and neither is trivially short:
        // "Acme Box Shop" / "Downtown Acme Box Shop", where neither begins the other.
        if (left.length >= 6 && right.length >= 6) {
            // The length floor stops a short spelling matching every longer name that happens to
            // end with it.
            if (left.endsWith(right) || right.endsWith(left)) return true
        }

        // They share a distinctive word, so they are probably the same business even
        // though the words around it differ.
        val leftTokens = tokens(a)
        val rightTokens = tokens(b)
        // Tokens come from the raw names, so any character outside a-z and 0-9, including accented
        // letters, splits a word.
        return leftTokens.any { token ->
            token.length >= 5 && token !in GENERIC_TOKENS && token in rightTokens
        }
    }

    private fun normalise(name: String) = name.lowercase().filter { it.isLetterOrDigit() }

    private fun tokens(name: String): Set<String> =
        name.lowercase().split(Regex("[^a-z0-9]+"))
            .filter { it.isNotBlank() }
            .toSet()
}
