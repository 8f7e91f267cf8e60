/*
 * Draws one spark of the spray as a short moving line that starts after a per-particle frame
 * delay. SparkView supplies the shared frame time, the screen width and the spray origin through
 * its companion fields. SparkView calls resetPosition to put the particle back at the origin, and
 * calls onDraw once per frame to count down the delay and then advance and draw the spark.
 */
package com.dornetec.lightersimulator.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

class SparkParticle(
    x: Float, y: Float, private val radius: Float,
    private val speedX: Float, private var color: Int
) {
    // The particle has an original X and Y position that is kept constant
    private val originalX: Float = x
    private val originalY: Float = y
    /**
     * Stays at zero until resetPosition runs. With x at zero the width test in onDraw fails, so
     * nothing is drawn before the first reset.
     */
    private var x: Float = 0f
    private var y: Float = 0f

    // Vertical speed should have a random direction
    private var speedY: Float = 0f

    private var originalDelay: Int = 0
    private var delay: Int = 0
    private var alpha: Int = 0
    private val paint = Paint()

    init {
        // Gives a vertical speed anywhere from half of speedX upward to half of speedX downward,
        // so the sparks fan out.
        speedY = (speedX.toDouble() * (Math.random() - 0.5)).toFloat()
        // The delay is counted in frames, and faster sparks wait fewer frames. For example, speedX
        // 0.5 at width 1080 gives 5 / 0.5 = 10, and 10 * 1080 / 1080 = 10 frames.
        originalDelay = (5 / this.speedX).toInt() * SparkView.screenWidth / 1080
        delay = 0

        // Random alpha between 128 and 255
        alpha = (Math.random() * 128 + 128).toInt()
        paint.color = color
        paint.alpha = alpha
    }

    fun setColor(color: Int) {
        this.color = color
        paint.color = color
        paint.alpha = alpha
    }

    fun onDraw(canvas: Canvas) {
        if (delay <= originalDelay) {
            // Starting delay to create splashish effect
            delay++
            return
        }

        // Sparks move left by deltaTime * speedX each frame and stop drawing once they pass 1/2.8
        // of the view width.
        if ((x.toDouble() >= SparkView.screenWidth / 2.8)) {
            x -= SparkView.deltaTime * speedX
            y -= SparkView.deltaTime * speedY
            canvas.drawLine(
                x, y, x - SparkView.deltaTime * speedX,
                y - SparkView.deltaTime * speedY, paint
            )
        }
    }

    fun resetPosition() {
        // Resetting delay makes the next run start with the same staggered delay.
        delay = 0
        x = SparkView.originalX
        y = SparkView.originalY
    }

    companion object {

        val SPRAY_COLORS = intArrayOf(
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW,
            Color.MAGENTA,
            Color.CYAN,
            Color.WHITE,
            -0x6700  // ORANGE
        )
    }
}
