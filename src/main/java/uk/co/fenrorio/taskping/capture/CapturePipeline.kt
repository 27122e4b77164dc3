package uk.co.fenrorio.taskping.capture

import android.content.Context
import android.util.Log

import uk.co.fenrorio.taskping.AskNotifications
import uk.co.fenrorio.taskping.SettingsStore
import uk.co.fenrorio.taskping.brain.CapturedMsg
import uk.co.fenrorio.taskping.dedupe.MessageDedupe

/**
 * The single exit from a capture receiver.
 *
 * The settings filters run before [MessageDedupe], so a filtered message never
 * reaches the dedupe check.
 */
internal object CapturePipeline {

    /** @return whether a notification was shown. */
    fun accept(context: Context, msg: CapturedMsg, isGroup: Boolean): Boolean {
        val settings = SettingsStore(context)

        if (isGroup && !settings.includeGroupChats) {
            Log.d(CAPTURE_TAG, "${msg.source}: skipped, group chat and group capture is off")
            return false
        }

        // For SMS, the length counts the body after card redaction, including the placeholder
        // text.
        if (msg.body.length < settings.minimumMessageLength) {
            Log.d(CAPTURE_TAG, "${msg.source}: skipped, ${msg.body.length} chars is under the ${settings.minimumMessageLength} minimum")
            return false
        }

        // Null means MessageDedupe judged this a duplicate. The filters above never reach this
        // call.
        val id = MessageDedupe.accept(msg)
        if (id == null) {
            Log.d(CAPTURE_TAG, "${msg.source}: skipped, duplicate within the dedupe window")
            return false
        }

        Log.i(CAPTURE_TAG, "${msg.source}: captured ${pii(msg.chat)} as notification $id")
        // The result is whatever show reports, so a capture can pass every check and still return
        // false.
        return AskNotifications.show(context, msg, id)
    }
}
