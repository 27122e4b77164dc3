/*
 * Exercises the ticket screen for job 101: posting a comment, extending an overdue deadline with
 * and without a reason, and closing with and without a closing comment. It then extends the closed
 * job, moves the job to another customer and renames that customer. Each step waits on visible
 * text because the screen's calls finish asynchronously.
 */
package uk.co.fenrorio.taskping

import android.content.ClipboardManager
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TicketActivityTest {

    /**
     * Set up in open before each test.
     */
    private lateinit var activity: TicketActivity

    @Before
    fun open() {
        Host.start()
        activity = Robolectric.buildActivity(TicketActivity::class.java, TicketActivity.intent(Host.app, 101)).setup().get()
        // The title appears only once the ticket has loaded, so every test starts from a loaded
        // screen.
        Host.waitUntil { text(R.id.ticketTitle) == "Till printer offline" }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.findViewById<TextView>(id).performClick()

    @Test
    fun commentsExtendsClosesAndReopens() {
        val thread = activity.findViewById<LinearLayout>(R.id.thread)
        // Job 101 loads with two entries in its thread.
        assertEquals(2, thread.childCount)
        activity.findViewById<EditText>(R.id.commentBox).setText(" On my way ")
        // The padded text is sent trimmed and also copied to the clipboard, as the next two checks
        // show.
        click(R.id.sendComment)
        Host.waitUntil { thread.childCount == 3 }
        assertEquals("On my way", thread.getChildAt(2).findViewById<TextView>(R.id.commentBody).text.toString())
        assertEquals("On my way", Host.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // The job is overdue on load, so the extend label demands a reason.
        assertEquals("EXTEND — REASON REQUIRED", text(R.id.reasonLabel))
        click(R.id.extend24)
        // Extending with an empty reason is refused with a status message.
        Host.waitUntil { text(R.id.ticketStatus) == "That job is overdue — a reason is required to extend it" }
        activity.findViewById<EditText>(R.id.reasonBox).setText("Waiting for the fuser")
        click(R.id.extend24)
        Host.waitUntil { text(R.id.reasonLabel) == "EXTEND DEADLINE" }
        // The new deadline counts 24 hours from now rather than from the already passed deadline,
        // so about 23h 59m remain.
        assertTrue(text(R.id.ticketTime), text(R.id.ticketTime).startsWith("23h"))

        click(R.id.closeJob)
        // Confirming with the comment box empty gives a toast instead of closing.
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == "A closing comment is required" }
        click(R.id.closeJob)
        val close = Host.dialog()
        // The close dialog holds exactly one text field, found by walking its views.
        Host.all<EditText>(close.window!!.decorView).single().setText("Fitted the new fuser")
        close.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { text(R.id.ticketStatus) == "Closed. Reopen it below, or just add a comment." }
        // A closed job shows DONE in place of a countdown.
        assertEquals("DONE", text(R.id.ticketTime))

        // Extending still works on the closed job and sets a deadline 48 hours out, about 1d 23h
        // 59m.
        click(R.id.extend48)
        Host.waitUntil { text(R.id.reasonLabel) == "EXTEND DEADLINE" }
        assertTrue(text(R.id.ticketTime), text(R.id.ticketTime).startsWith("1d 23h"))
    }

    @Test
    fun movesTheJobAndRenamesTheCustomer() {
        // The customer line opens a picker, and the row whose name view reads the target customer
        // is clicked.
        click(R.id.ticketCustomer)
        val picker = Host.dialog()
        Host.all<LinearLayout>(picker.window!!.decorView)
            .first { it.findViewById<TextView>(R.id.choiceName)?.text == "Northgate Dental" }.performClick()
        // The customer line reads as the job number and then the customer's name.
        Host.waitUntil { text(R.id.ticketCustomer) == "#101 · Northgate Dental" }

        click(R.id.renameCustomer)
        val rename = Host.dialog()
        Host.all<EditText>(rename.window!!.decorView).single().setText("Northgate Dental Care")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { text(R.id.ticketCustomer) == "#101 · Northgate Dental Care" }
    }
}
