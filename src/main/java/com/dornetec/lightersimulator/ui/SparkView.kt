/*
 * Runs a view that redraws itself every frame to animate a spray of spark particles from a source
 * point. Its companion fields hold the frame time, size and source point, which each SparkParticle
 * reads directly. onSizeChanged records the size, sets a default source if none was given and
 * builds the particles once. startPainting and stopPainting switch drawing on and off, and
 * setColor recolors every particle.
 */
package com.dornetec.lightersimulator.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class SparkView : View {
    /**
     * Stays null until the first onSizeChanged, because particle sizes and speeds depend on
     * screenWidth.
     */
    private var particles: ArrayList<SparkParticle>? = null
    private var currentTime: Long = 0
    private var previousTime: Long = 0
    private var painting = false
    private var sprayColor = Color.WHITE

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private fun initialize() {
        particles = ArrayList()

        for (i in 0 until SPARKS_AMOUNT) {
            // Values are scaled to a 1080-pixel-wide reference. At width 1080 the radius is 1 to 5
            // and speedX is 0.4 to 2.0 pixels per millisecond of deltaTime.
            particles!!.add(
                SparkParticle(
                    originalX, originalY,
                    screenWidth * (1 + (5 * Math.random()).toInt()) / 1080.0f,
                    screenWidth * (0.4 + Math.random() * 1.6).toFloat() / 1080.0f, sprayColor
                )
            )
        }

        previousTime = System.currentTimeMillis()

        currentTime = previousTime
    }

    override fun onDraw(canvas: Canvas) {
        currentTime = System.currentTimeMillis()
        // Milliseconds since the previous frame, which particles multiply by their speed so
        // movement follows elapsed time rather than frame count.
        deltaTime = (currentTime - previousTime).toFloat()
        println("currentTime = $currentTime | previousTime = $previousTime")

        // Clears current canvas before redrawing to avoid having the spray color staining the canvas
        canvas.drawARGB(0, 0, 0, 0)

        if (painting && particles != null) {
            for (particle in particles!!) {
                particle.onDraw(canvas)
            }
        }

        // Requesting another draw from inside onDraw keeps frames coming continuously, even while
        // painting is off.
        invalidate()
        previousTime = currentTime
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        screenWidth = w
        screenHeight = h

        // -1 marks a source that was never set, so a point from setSourceCoordinates given before
        // layout is kept.
        if (originalX == -1f) {
            // Original point for the spray is at the middle-top
            originalX = w.toFloat() / 2
            originalY = h.toFloat() / 10
        }

        if (particles == null) {
            initialize()
        }
    }

    fun startPainting() {
        // Puts each particle back at the current source and restarts its delay, so every start
        // replays the splash from the beginning.
        if (particles != null) {
            for (particle in particles!!) {
                particle.resetPosition()
            }
        }

        painting = true
    }

    fun stopPainting() {
        painting = false
    }

    fun setColor(color: Int) {
        sprayColor = color

        if (particles != null) {
            for (particle in particles!!) {
                particle.setColor(color)
            }
        }
    }

    fun setSourceCoordinates(sourceX: Double, sourceY: Double) {
        // Only later resets use the new point, because particles read the source in resetPosition.
        originalX = sourceX.toFloat()
        originalY = sourceY.toFloat()
    }

    companion object {

        private val SPARKS_AMOUNT = 200
        // Time between last redraw and the start of this one. Used to recalculate pixel painting intervals
        // in order to keep it constant.
        var deltaTime = 0f
        var screenWidth = 0
        var screenHeight = 0
        var originalX = -1f
        var originalY = -1f
    }
}
