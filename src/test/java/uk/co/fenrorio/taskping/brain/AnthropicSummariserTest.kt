/*
 * Checks that the title comes from the model when an API key is set and from the fallback title
 * when none is.
 */
package uk.co.fenrorio.taskping.brain

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.fenrorio.taskping.Host

@RunWith(RobolectricTestRunner::class)
class AnthropicSummariserTest {

    private val settings = Host.start()
    /**
     * The body has a double space, which the fallback collapses.
     */
    private val msg = CapturedMsg("sms", "Dan", "+447700900123", "Morning Dan. Till two will not boot!  It shows a blue screen.", 1L)

    @Test
    fun theModelTitlesTheJobWhenAKeyIsSet() {
        settings.anthropicApiKey = "sk-test"
        assertEquals("Till two will not boot", AnthropicSummariser(settings).titleFor(msg))
    }

    @Test
    fun withoutAKeyTheFallbackTitleIsUsed() {
        assertEquals("Morning Dan. Till two will not boot! It shows a blue screen.", AnthropicSummariser(settings).titleFor(msg))
    }
}
