/*
 * Checks how customer records are grouped when their names likely mean the same customer, how a
 * group is labelled, and which record leads a collapsed group and how its counts are summed.
 */
package uk.co.fenrorio.taskping

import org.junit.Assert.assertEquals
import org.junit.Test
import uk.co.fenrorio.taskping.api.Customer

class SimilarCustomersTest {

    /**
     * Ids follow argument order starting at 1, and the boolean is false for each.
     */
    private fun names(vararg names: String) = names.mapIndexed { i, n -> Customer(i + 1, n, false) }

    /**
     * Compares groups as sets of names, so neither group order nor member order matters.
     */
    private fun grouped(vararg names: String) = SimilarCustomers.group(names(*names)).map { g -> g.map { it.name }.toSet() }.toSet()

    @Test
    fun groupsNamesThatAreLikelyTheSameCustomer() {
        assertEquals(setOf(setOf("Apex Roofing", "Apex Roofing Ltd")), grouped("Apex Roofing Ltd", "Apex Roofing"))
        assertEquals(setOf(setOf("Acme Box Shop", "Downtown Acme Box Shop")), grouped("Acme Box Shop", "Downtown Acme Box Shop"))
        assertEquals(setOf(setOf("Harbour Cafe", "The Harbour Bistro")), grouped("Harbour Cafe", "The Harbour Bistro"))
        // Sharing the word Services alone does not group these two.
        assertEquals(setOf(setOf("Blue Services"), setOf("Red Services")), grouped("Blue Services", "Red Services"))
        // A name inside another word does not count; only whole words are compared.
        assertEquals(setOf(setOf("Bo"), setOf("Jumbo")), grouped("Bo", "Jumbo"))
        // Names with no letters stay apart.
        assertEquals(setOf(setOf("!!"), setOf("??")), grouped("!!", "??"))
        // Grouping is transitive: the two-word name joins through the three-word one even though
        // it shares no whole word with Bay Tech.
        assertEquals(setOf(setOf("Bay Tech", "Bay Technology Partners", "Technology Partners")),
            grouped("Technology Partners", "Bay Tech", "Bay Technology Partners"))
    }

    @Test
    fun labelsTheGroupByItsSharedWholeWords() {
        fun label(vararg names: String) = SimilarCustomers.collapse(names(*names)).single().label
        assertEquals("Apex Roofing", label("Apex Roofing", "Apex Roofing Ltd"))
        assertEquals("Acme", label("Acme Boxes North", "Acme Boxes South"))
        assertEquals("Harbour Cafe", label("Harbour Cafe", "The Harbour Bistro"))
        // A name with no words is labelled Unnamed.
        assertEquals("Unnamed", label(" "))
    }

    @Test
    fun theMostUsedRecordLeadsUnlessOneIsNamed() {
        // The two numbers after the flag feed openCount and totalCount, as the sums below show:
        // open 0 + 2 = 2, total 1 + 5 = 6.
        val records = listOf(Customer(1, "Apex", false, 0, 1), Customer(2, "Apex Ltd", false, 2, 5), Customer(3, "Zed Ltd", false, 0, 9))
        val collapsed = SimilarCustomers.collapse(records)
        // Without firstFor, record 2 leads its group over record 1, having the larger counts.
        assertEquals(listOf(2, 3), collapsed.map { it.primary.id })
        assertEquals(listOf(2, 6), listOf(collapsed[0].openCount, collapsed[0].totalCount))
        // firstFor makes the given record primary of its group, and with 3 that group also moves
        // to the front.
        assertEquals(listOf(1, 3), SimilarCustomers.collapse(records, firstFor = 1).map { it.primary.id })
        assertEquals(listOf(3, 2), SimilarCustomers.collapse(records, firstFor = 3).map { it.primary.id })
    }
}
