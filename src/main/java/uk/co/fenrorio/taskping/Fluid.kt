package uk.co.fenrorio.taskping

import android.view.Choreographer
import kotlin.math.PI
import kotlin.math.abs

/**
 * Motion helpers: fling projection, rubber-band pulls past an edge, and a
 * retargetable spring driven by Choreographer.
 */
object Fluid {

    /** Where a fling coasting at [velocity] px/s comes to rest along one axis. */
    fun project(velocity: Float, decelerationRate: Float = 0.998f): Float =
        (velocity / 1000f) * decelerationRate / (1f - decelerationRate)

    /** The pull past an edge: resistance grows the further it goes, never 1:1. */
    fun rubberband(overshoot: Float, dimension: Float, constant: Float = 0.55f): Float {
        // The sign follows overshoot, and the result stays below dimension however far it goes.
        // With overshoot 100, dimension 1000 and constant 0.55: 55000 / 1055 ≈ 52. Dimension and
        // overshoot both zero gives 0/0.
        return overshoot * dimension * constant / (abs(overshoot) * constant + dimension)
    }

    /**
     * Retargetable spring. Damping 1.0 is critically damped; response is the
     * period in seconds.
     */
    class Spring(initial: Float, private val onFrame: (Float) -> Unit) {
        private var value = initial
        private var velocity = 0f
        /**
         * The target starts at the value, so a new spring is at rest.
         */
        private var target = initial
        private var response = 0.4f
        private var damping = 1f
        private var running = false
        private var lastFrameNanos = 0L
        private var settle: (() -> Unit)? = null

        // One persistent callback means a live drag does not allocate every frame.
        private val callback: Choreographer.FrameCallback = Choreographer.FrameCallback { frameTimeNanos ->
            if (!running) return@FrameCallback
            // On the first frame after a start, dt is 0, so that frame does not move the value.
            if (lastFrameNanos == 0L) lastFrameNanos = frameTimeNanos
            // Clamp long pauses (debugger, background) to one 30fps frame so the spring doesn't jump.
            val dt = ((frameTimeNanos - lastFrameNanos).toFloat() / 1_000_000_000f)
                .coerceAtMost(1f / 30f)
            lastFrameNanos = frameTimeNanos
            // Response 0.4 gives omega ≈ 15.7 rad/s.
            val omega = 2f * PI.toFloat() / response
            val acceleration = -omega * omega * (value - target) - 2f * damping * omega * velocity
            // Velocity is updated before position, so the position step uses the new velocity.
            velocity += acceleration * dt
            value += velocity * dt
            onFrame(value)
            // Settled once both position and velocity are near rest.
            if (abs(value - target) < 0.5f && abs(velocity) < 8f) {
                // Snap exactly onto the target so the last reported value has no residue.
                value = target; velocity = 0f
                onFrame(value)
                running = false
                // Cleared before it runs, so a settle that starts another move keeps that move's.
                val done = settle
                settle = null
                done?.invoke()
            } else Choreographer.getInstance().postFrameCallback(callback)
        }

        val current: Float get() = value

        /** Snap without animating. */
        fun set(newValue: Float) {
            // Stopping first keeps a queued frame from overwriting the snapped value.
            stop()
            value = newValue; velocity = 0f
            onFrame(value)
        }

        fun stop() {
            running = false
            Choreographer.getInstance().removeFrameCallback(callback)
        }

        /** Retarget from the current value with the given velocity, starting the frame loop if idle. */
        fun to(
            newTarget: Float,
            damping: Float = 1f,
            response: Float = 0.4f,
            velocity: Float = this.velocity,
            onSettle: (() -> Unit)? = null,
        ) {
            target = newTarget
            this.damping = damping
            this.response = response
            settle = onSettle
            // The default keeps the current velocity, so a retarget mid-motion continues smoothly.
            this.velocity = velocity
            if (!running) {
                running = true
                // Reset so the first frame does not measure dt from a timestamp of an earlier run.
                lastFrameNanos = 0L
                Choreographer.getInstance().postFrameCallback(callback)
            }
        }
    }
}
