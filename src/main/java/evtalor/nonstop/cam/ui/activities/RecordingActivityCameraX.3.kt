package evtalor.nonstop.cam.ui.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.launch
import evtalor.nonstop.cam.databinding.ActivityRecordingBinding
import evtalor.nonstop.cam.utils.NLog

class RecordingActivityCameraX : BaseActivity() {
    private var captureViewBinding: ActivityRecordingBinding? = null
    private lateinit var camera: Camera
    private var exposureAvailable: Boolean = false
    private val startAlpha = 1.0f
    private var scaleDownAnimator: ValueAnimator = ValueAnimator()
    private var alphaAnimation: ValueAnimator = ValueAnimator()
    private val endAlpha = 0.0f
    private val reduceAlphaScheduler: ScheduledExecutorService =
        Executors.newScheduledThreadPool(1)
    private val makeFocusImageHideScheduler: ScheduledExecutorService =
        Executors.newScheduledThreadPool(1)
    private var reduceAlphaScheduleFeatured: ScheduledFuture<*>? =
        null
    private var makeFocusScheduledFuture: ScheduledFuture<*>? =
        null
    private var isFrontCam = false
    private var isZoomingIn = false

    private fun setSurfaceTouchListener() {
        captureViewBinding?.previewView?.setOnTouchListener(object : View.OnTouchListener {
            private var startingYPos: Float? = null
            private var runningPointOfZoom: Float? = null
            private var previousYPos: Float? = null
            private val accelerationThreshold = 10.0f // Adjust this threshold as needed
            private var diff = 0.0f
            private var delta = 0.0f
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startingYPos = motionEvent.rawY
                        runningPointOfZoom = motionEvent.rawY
                        delta = startingYPos!!
                        previousYPos = motionEvent.rawY
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Zoom by drag is applied only to the back camera; on the front camera a
                        // move falls through and returns false.
                        if (!isFrontCam) {
                            try {
                                captureViewBinding?.zoomView?.visibility = View.VISIBLE
                                val currentYPos = motionEvent.rawY
                                val acceleration = abs(currentYPos - (previousYPos ?: currentYPos))

                                // Moves under 10 px since the last accepted event are ignored and
                                // returned as unhandled; previousYPos is not updated, so small
                                // moves add up until one crosses the threshold.
                                if (acceleration >= accelerationThreshold) {
                                    // The raw Y is halved before comparing with delta, so zoom
                                    // direction follows finger motion relative to the last
                                    // accepted position: moving up makes yPos grow, which raises
                                    // diff.
                                    val yPos: Double = ((startingYPos!! - (motionEvent.rawY * 0.5)))
                                    Log.e("RecordingActivityCameraX ====diff", yPos.toString())
                                    if (delta - yPos < 0) {
                                        // Each accepted move changes zoom by a fixed 1 percent
                                        // step regardless of distance, so going from 0 to full
                                        // zoom takes 100 accepted moves.
                                        diff += 0.01F
                                    } else {
                                        diff -= 0.01F
                                    }
                                    delta = yPos.toFloat()

                                    // Linear zoom accepts only 0..1, so diff is clamped before it
                                    // is shown and applied; for example diff 0.37 shows "37%".
                                    if (diff < 0) diff = 0.0F
                                    if (diff > 1) diff = 1.0F
                                    captureViewBinding?.zoomView?.text =
                                        "${((((diff) * 100.0F)) / 1).toUInt()}%"
                                    NLog.log("Zoom ${captureViewBinding?.zoomView?.text}")
                                    getCurrentCamera()?.cameraControl?.setLinearZoom(diff)
                                    runningPointOfZoom = motionEvent.rawY
                                    isZoomingIn = true
                                    previousYPos = currentYPos
                                } else {
                                    return false
                                }
                            } catch (e: Exception) {
                            }
                            return true
                        }
                    }


                    MotionEvent.ACTION_UP -> {
                        startingYPos = null
                        runningPointOfZoom = null

                        captureViewBinding?.zoomView?.visibility = View.GONE
                        val handlerClick = Handler(Looper.getMainLooper())
                        // The flip button is re-enabled one second after the finger lifts.
                        handlerClick.postDelayed({
                            captureViewBinding?.ivFlipCamera?.isEnabled = true
                            captureViewBinding?.ivFlipCamera?.isClickable = true
                        }, 1000L)

                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            // isZoomingIn is cleared 100 ms later, so the check below still sees
                            // the value set during this gesture and a drag that zoomed does not
                            // also trigger tap to focus.
                            isZoomingIn = false // Reset the variable after a delay
                        }, 100) // Adjust the delay time as needed

                        try {
                            // Only a gesture with no accepted zoom move reaches focusing; a plain
                            // tap focuses at the lift point.
                            if (!isZoomingIn) {
                                lifecycleScope.launch {
                                    focusOnTouch(this@RecordingActivityCameraX, motionEvent)
                                }
                            }
                        } catch (e: Exception) {
                            log("Error While trying to focus")
                            log(e.toString())
                            Log.e("CameraX", e.toString())
                        }
                        // Returning false on ACTION_UP leaves the event unconsumed by this
                        // listener.
                        return false
                    }
                }
                return false
            }
        })
    }

    private fun cancelAllAnimation() {
        // Running animators are cancelled first so their end listeners do not start the next stage
        // for an old tap.
        if (scaleDownAnimator.isRunning) {
            scaleDownAnimator.cancel()
        }
        if (alphaAnimation.isRunning) {
            alphaAnimation.cancel()
        }

        // Pending hide tasks from an earlier tap are cancelled so they cannot hide the icon shown
        // for the new tap.
        if (reduceAlphaScheduleFeatured != null) {
            Log.e("CameraX", "Cancelling this reduceAlphaScheduleFeatured")
            reduceAlphaScheduleFeatured?.cancel(true)
        }
        if (makeFocusScheduledFuture != null) {
            makeFocusScheduledFuture?.cancel(true)
            Log.e("CameraX", "Cancelling this makeFocusScheduledFuture")
        }
    }

    private fun doFocusOnXYPoints(x: Float?, y: Float?) {
        try {
            val meteringAction = FocusMeteringAction.Builder(
                captureViewBinding?.previewView!!.meteringPointFactory.createPoint(x!!, y!!)
            ).build()
            camera.cameraControl.startFocusAndMetering(meteringAction)

        } catch (e: Exception) {
            log(e.toString())
        }
    }

    private fun placeImageToXAndYCoordinates(x: Float?, y: Float?) {
        captureViewBinding?.focusIcon?.visibility = View.VISIBLE
        if (exposureAvailable)
        {
            captureViewBinding?.exposureSlider?.visibility = View.VISIBLE
        }
        // Positioning is posted so the icon has been laid out and its width and height are known.
        captureViewBinding?.focusIcon?.post {
            val displayWidth = captureViewBinding?.focusIcon?.rootView?.width
            // When the remaining width to the right of x is smaller than the icon width, the
            // slider is placed to the left of the icon instead of the right.
            val isNearRightEdge =
                x?.let {
                    (displayWidth?.minus(it) ?: Float.MAX_VALUE) < (captureViewBinding?.focusIcon?.width
                        ?: 0)
                } ?: false
            // The icon is centred on the touch point by subtracting half its size.
            captureViewBinding?.focusIcon?.x = x!! - (captureViewBinding?.focusIcon?.width?.div(2) ?: 0)
            captureViewBinding?.focusIcon?.y = y!! - (captureViewBinding?.focusIcon?.height?.div(2) ?: 0)

            // Calculate the new x and y positions of the slider
            val newSliderX = if (isNearRightEdge) {
                (captureViewBinding?.focusIcon?.x ?: 0f) - (captureViewBinding?.focusIcon?.width ?: 0) - 54F
            } else {
                (captureViewBinding?.focusIcon?.x ?: 0f) + 54F
            }
            // The slider bottom is aligned with the icon bottom: icon y plus icon height minus
            // slider height.
            val newSliderY = (captureViewBinding?.focusIcon?.y?.plus(
                captureViewBinding?.focusIcon?.height ?: 0
            ))?.minus((captureViewBinding?.exposureSlider?.height ?: 0))

            // Set the new position for the slider
            captureViewBinding?.exposureSlider?.x = newSliderX
            newSliderY?.let { captureViewBinding?.exposureSlider?.y = it }

            captureViewBinding?.focusIcon?.alpha = 1F
        }

    }


    private fun reduceAlphaOfFocusImageSchedule() {
        try {
            // After one second the icon is made transparent and the two second hide is scheduled;
            // the future is kept so a new tap can cancel it.
            reduceAlphaScheduleFeatured = reduceAlphaScheduler.schedule({
                runOnUiThread {
                    captureViewBinding?.focusIcon?.alpha = endAlpha
                    hideFocusImageSchedule()
                }
            }, 1, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.e("reduceAlphaOfFocusImageSchedule", e.toString())
            log(e.toString())
        }
    }

    private fun hideFocusImageSchedule() {
        try {
            makeFocusScheduledFuture = makeFocusImageHideScheduler.schedule({
                runOnUiThread {
                    // Both the focus icon and the exposure slider are hidden together, even if the
                    // slider was never shown.
                    captureViewBinding?.focusIcon?.visibility = View.INVISIBLE
                    captureViewBinding?.exposureSlider?.visibility = View.INVISIBLE
                }
            }, 2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.e("hideFocusImageSchedule", e.toString())
            log(e.toString())
        }
    }


    /**
     * Order matters: focus is requested, older animations and scheduled hides are stopped, then
     * the icon is moved and its animation chain starts again.
     */
    private suspend fun performCameraFocusAndFocusAnimation(x: Float?, y: Float?) {
        doFocusOnXYPoints(x, y)
        cancelAllAnimation()
        placeImageToXAndYCoordinates(x, y)
        scaleDownImageWithAnimation()
    }

    private fun scaleDownImageWithAnimation() {
        // Scale down the image from 1.5x to 1x
        scaleDownAnimator = ValueAnimator.ofFloat(1.5f, 1f).apply {
            duration = 250 // Duration in milliseconds
            addUpdateListener { animation ->
                val scaleFactor = animation.animatedValue as Float
                captureViewBinding?.focusIcon?.scaleX = scaleFactor
                captureViewBinding?.focusIcon?.scaleY = scaleFactor
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    reduceAlphaOfImage()
                }
            })
        }
        scaleDownAnimator.start()
    }

    private fun reduceAlphaOfImage() {
        // Alpha goes 1 to 0 and back to 1 within 500 ms, giving one blink that ends fully visible.
        alphaAnimation = ValueAnimator.ofFloat(startAlpha, endAlpha, startAlpha).apply {
            duration = 500 // Duration in milliseconds
            addUpdateListener { animation ->
                val alphaValue = animation.animatedValue as Float
                captureViewBinding?.focusIcon?.alpha = alphaValue
            }

            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    reduceAlphaOfFocusImageSchedule()
                }
            })
        }
        alphaAnimation.start()
    }

}
