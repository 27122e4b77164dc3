package uk.co.fenrorio.taskping

import android.content.Context
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.ScrollView

/**
 * A ScrollView that implements pull-to-refresh from dispatchTouchEvent, without
 * onOverScroll. On UP / CANCEL the content springs either onto a resting
 * indicator offset (when armed) or back to 0; finishRefreshing() returns it to 0.
 */
class PullToRefreshScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    /** Called with (offsetPx, armed) as the content moves and when the trigger is crossed. */
    var onPullChanged: ((Float, Boolean) -> Unit)? = null
    var onRefresh: (() -> Unit)? = null

    private val density = resources.displayMetrics.density
    /**
     * For example, at density 2.75 the trigger is 72dp = 198px and the resting offset is 46dp =
     * 126.5px.
     */
    private val triggerPx = TRIGGER_DP * density
    private val restingPx = RESTING_DP * density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var startY = 0f
    private var startedAtTop = false
    private var tracking = false
    private var armed = false
    private var refreshing = false
    private var velocityTracker: VelocityTracker? = null

    private val spring = Fluid.Spring(0f) { next ->
        getChildAt(0)?.translationY = next
        onPullChanged?.invoke(next, armed)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        handle(ev)
        // handle only observes events. The event is always passed on, so the child still scrolls
        // normally.
        return super.dispatchTouchEvent(ev)
    }

    private fun handle(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                spring.stop()      // grab the content mid-flight
                startY = ev.y
                // A pull can start only if the gesture began with the list already at the top.
                startedAtTop = scrollY == 0
                tracking = false
                armed = false
                // The old tracker is recycled first, so a DOWN that arrives without a prior UP
                // doesn't leak one.
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                // While refreshing, moves are ignored, so the content stays at the resting offset
                // until finishRefreshing.
                if (refreshing) return
                if (!tracking) {
                    // Only claim the touch once we are at the top AND the gesture is
                    // clearly heading down; anything else is the list's fling to keep.
                    if (startedAtTop && scrollY == 0 && ev.y - startY > touchSlop) {
                        tracking = true
                        // Resetting the origin at the claim point makes the offset start at 0
                        // instead of jumping by touchSlop.
                        startY = ev.y
                    }
                    return
                }
                val drag = (ev.y - startY).coerceAtLeast(0f)
                // Up to triggerPx the content follows the finger 1:1. Only the excess beyond it
                // goes through Fluid.rubberband, scaled by the view height.
                val offset = if (drag <= triggerPx) drag
                             else triggerPx + Fluid.rubberband(drag - triggerPx, height.toFloat())
                spring.set(offset)
                // armed flips only when the trigger is crossed, so the haptic and the callback
                // fire once per crossing.
                if (offset >= triggerPx && !armed) {
                    armed = true
                    performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    onPullChanged?.invoke(offset, true)
                } else if (offset < triggerPx && armed) {
                    armed = false
                    onPullChanged?.invoke(offset, false)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A unit of 1000 gives velocity in pixels per second, which is handed to the
                // spring.
                velocityTracker?.computeCurrentVelocity(VELOCITY_UNITS)
                val velocity = velocityTracker?.yVelocity ?: 0f
                velocityTracker?.recycle()
                velocityTracker = null
                // A touch that was never claimed lets the content go on to where it was heading.
                if (!tracking) {
                    armed = false
                    spring.to(if (refreshing) restingPx else 0f)
                    return
                }
                tracking = false
                // CANCEL always springs back, even when armed, so a cancelled gesture never
                // triggers a refresh.
                if (armed && ev.actionMasked == MotionEvent.ACTION_UP) {
                    armed = false
                    refreshing = true
                    spring.to(restingPx, damping = 1f, response = 0.35f, velocity = velocity)
                    onRefresh?.invoke()
                } else {
                    armed = false
                    spring.to(0f, damping = 1f, response = 0.4f, velocity = velocity)
                }
            }
        }
    }

    /** Call when the refresh work has finished. */
    fun finishRefreshing() {
        refreshing = false
        spring.to(0f, 1f, 0.4f)
    }

    override fun onDetachedFromWindow() {
        // The spring is stopped so its callback can't move the child or fire onPullChanged after
        // detach.
        spring.stop()
        velocityTracker?.recycle()
        velocityTracker = null
        super.onDetachedFromWindow()
    }

    private companion object {
        private const val TRIGGER_DP = 72f
        private const val RESTING_DP = 46f
        private const val VELOCITY_UNITS = 1000
    }
}
