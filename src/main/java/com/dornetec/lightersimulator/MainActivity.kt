/*
 * Simulates a lighter. A touch on the flame holder either toggles the cap or spins the wheel, and
 * a fast enough spin throws sparks and may light the flame. Accelerometer readings toggle the cap
 * on a hard shake and, while lit, tilt, stretch and fade the flame through running averages kept
 * in fields. onResume builds the sound pool and registers the sensor, and onPause releases both
 * and puts the flame out, so these two must stay paired. The cap state is flipped on a background
 * thread while the sensor and touch callbacks read it.
 */
package com.dornetec.lightersimulator

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.dornetec.lightersimulator.firebase.InterstitialManager
import com.dornetec.lightersimulator.ui.SparkView

import kotlin.math.abs

class MainActivity : AppCompatActivity(), SensorEventListener {

    companion object {
        /**
         * Weight of the running average: each new mean is (old * 2 + sample) / 3, so a sample of 9
         * on a mean of 0 gives 3.
         */
        private const val MEAN_MEASURES = 3
        /**
         * Largest flame tilt in degrees either side of upright; tilts are clamped into 0..20 or
         * 340..360.
         */
        private const val MAX_ANGLE = 20f
        /**
         * Readings with a larger magnitude are scaled down to this length before averaging, so
         * hard jolts do not swing the flame.
         */
        private const val MAX_G = 9.8f
        /**
         * Four times MAX_G; a reading with a larger magnitude toggles the cap whether or not the
         * flame is lit.
         */
        private const val CAP_TOGGLE_G = 39.2f
        const val COLOR_PREFERENCE = "lighterColor"
    }

    /**
     * Captured in lightFlame before the flame is shown.
     */
    private var originalBrightness = 0.5f

    private lateinit var mSensorManager: SensorManager

    /**
     * True while the flame is lit; sensor updates to the flame run only while this is set.
     */
    private var on = false
    /**
     * Written from the cap-toggle thread and read by the touch and sensor callbacks.
     */
    internal var opened = false
    /**
     * Set for the length of a cap animation so that taps and shakes during it are ignored.
     */
    internal var togglingCap = false
    /**
     * Current flame rotation in degrees, kept in 0..360; it is the start angle of the next rotate
     * animation.
     */
    private var lastAngle: Double = 0.0
    /**
     * Accumulated wheel rotation in degrees; it only grows, because every drag adds a positive
     * amount.
     */
    private var wheelRotation = 0f

    private var mAlpha: Double = 0.0
    private var mScaleY: Double = 0.0
    private val mMeanEvents = DoubleArray(MEAN_MEASURES)

    internal var currentColor = Color.WHITE

    /**
     * Holds -1 until a move has been seen since the last press; ACTION_UP uses it to tell a tap
     * from a drag.
     */
    private var previousY = -1f

    private var originalWheelY = -1f

    internal lateinit var soundPool: SoundPool

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.flameHolderImage)
                .setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        val action = event.action
                        println("Event Action = " + event.action)
                        when (action) {
                            // Reset so the first move of a gesture only records a position and
                            // does not rotate the wheel.
                            MotionEvent.ACTION_DOWN -> previousY = -1f
                            MotionEvent.ACTION_MOVE -> {
                                if (previousY > -1 && opened) {
                                    val yDifference = abs(event.getY(event.pointerCount - 1) - previousY)
                                    val lightWidth = findViewById<View>(R.id.candleRootView).width.toFloat()
                                    // The distance is normalised by the root view width: a 30 px
                                    // move on a 600 px wide root gives 0.05 and turns the wheel 10
                                    // degrees, and moves over 90 px on that width exceed 0.15 and
                                    // throw sparks.
                                    val swipeSpeed = yDifference / lightWidth
                                    println("Speed = $swipeSpeed")
                                    val newWheelRotation = wheelRotation + 200 * swipeSpeed
                                    if (swipeSpeed > 0.15) {
                                        throwSparks()
                                    }
                                    // A zero-duration rotation with fill enabled holds the wheel
                                    // at the new angle, turning it about its centre.
                                    val rotAnim = RotateAnimation(wheelRotation, newWheelRotation,
                                            Animation.RELATIVE_TO_SELF, 0.5f,
                                            Animation.RELATIVE_TO_SELF, 0.5f
                                    )
                                    rotAnim.duration = 0
                                    rotAnim.fillAfter = true
                                    rotAnim.isFillEnabled = true
                                    findViewById<View>(R.id.wheelImage).startAnimation(rotAnim)
                                    wheelRotation = newWheelRotation
                                }
                                previousY = event.getY(event.pointerCount - 1)
                            }
                            // With the cap closed, any release opens it; with the cap open, only a
                            // release with no move since the press closes it, so dragging to spin
                            // the wheel does not shut the cap.
                            MotionEvent.ACTION_UP -> if (!opened)
                                toggleCap()
                            else if (previousY == -1f)
                                toggleCap()
                        }
                        return true
                    }
                })

        // Tapping the lighter body opens a colour picker; OK stores the colour under
        // COLOR_PREFERENCE and tints the cap and body with a multiply filter.
        findViewById<View>(R.id.lighterImage).setOnClickListener { view ->
            ColorPickerDialogBuilder
                    .with(this@MainActivity)
                    .setTitle(R.string.choose_color)
                    .initialColor(currentColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .noSliders()
                    .setOnColorSelectedListener { }
                    .setPositiveButton(R.string.ok) { dialog, selectedColor, allColors ->
                        currentColor = selectedColor
                        val editor = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                        editor.putInt(COLOR_PREFERENCE, currentColor)
                        editor.apply()
                        println("currentColor = $currentColor")
                        findViewById<ImageView>(R.id.capImage).setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY)
                        findViewById<ImageView>(R.id.lighterImage).setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY)
                    }
                    .setNegativeButton(R.string.cancel) { dialog, id -> }
                    .build()
                    .show()
        }

        InterstitialManager.showAd(true)
    }

    override fun onResume() {
        // The colour is reloaded on every resume, so a colour saved earlier is applied again after
        // the activity returns.
        previousY = -1f
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        currentColor = prefs.getInt(COLOR_PREFERENCE, Color.WHITE)
        findViewById<ImageView>(R.id.capImage).setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY)
        findViewById<ImageView>(R.id.lighterImage).setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY)

        val candleRootView = findViewById<View>(R.id.candleRootView)
        // Clipping is turned off up the view tree so the rotated cap and the flame can draw
        // outside their parents' bounds.
        disableClipOnParents(candleRootView)
        val capView = findViewById<View>(R.id.capImage)
        disableClipOnParents(capView)

        // A new pool is built on each resume because onPause releases the previous one.
        if (Build.VERSION.SDK_INT < 21) {
            soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 1)
        } else {
            soundPool = SoundPool.Builder().setMaxStreams(10).build()
        }
        // The play calls pass 1, 2 and 3 as sound IDs, in the same order the open, close and wheel
        // sounds are loaded here, so reordering these loads changes which sound each action plays.
        soundPool.load(this, R.raw.open, 1)
        soundPool.load(this, R.raw.close, 1)
        soundPool.load(this, R.raw.wheel, 1)

        mSensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME)
        super.onResume()
    }

    override fun onPause() {
        soundPool.release()
        mSensorManager.unregisterListener(this)
        // Putting the flame out here means it is unlit after every resume, and lightFlame's reset
        // of the averages runs again.
        flameOff()
        super.onPause()
    }

    private fun lightFlame() {
        // A second call while lit is ignored, so sparks on a lit lighter do not restart the flame
        // or reset its smoothing.
        if (on) {
            return
        }
        originalBrightness = window.attributes.screenBrightness
        runOnUiThread {
            // The flame starts at zero scale and grows as onSensorChanged raises mScaleY.
            findViewById<ImageView>(R.id.flameImage).scaleY = 0f
            findViewById<ImageView>(R.id.flameImage).scaleX = 0f
            findViewById<ImageView>(R.id.flameImage).visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= 21)
                findViewById<ImageView>(R.id.flameImage).setImageDrawable(resources.getDrawable(R.drawable.flame3, null))
            else
                findViewById<ImageView>(R.id.flameImage).setImageDrawable(resources.getDrawable(R.drawable.flame3))
        }
        mAlpha = 1.0
        mScaleY = 0.0
        on = true
        mMeanEvents[0] = 0.0
        mMeanEvents[1] = 0.0
        mMeanEvents[2] = 0.0
    }

    /**
     * The flame is hidden by scaling it to zero rather than changing its visibility, and
     * lightFlame makes it visible again.
     */
    internal fun flameOff() {
        if (!on) {
            return
        }
        mScaleY = 0.0
        runOnUiThread {
            findViewById<ImageView>(R.id.flameImage).scaleY = 0f
            findViewById<ImageView>(R.id.flameImage).scaleX = 0f
        }
        on = false
    }

    private fun throwSparks() {
        soundPool.play(3, 1f, 1f, 1, 0, 1f)
        try {
            runOnUiThread {
                if (originalWheelY == -1f) {
                    originalWheelY = findViewById<View>(R.id.wheelImage).y
                }
            }
            // Sparks start at the horizontal centre of the wheel and 22% of the flame-holder
            // height above the top of the lighter body.
            findViewById<SparkView>(R.id.sparkView).setSourceCoordinates(
                    findViewById<View>(R.id.wheelImage).x.toDouble() + (findViewById<View>(R.id.wheelImage).width.toDouble() / 2),
                    findViewById<View>(R.id.lighterImage).y.toDouble() - (findViewById<View>(R.id.flameHolderImage).height.toDouble() * 0.22)
            )
            findViewById<SparkView>(R.id.sparkView).startPainting()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        // Math.random() is in 0..1, so roughly seven drags in ten that throw sparks also light the
        // flame.
        if (Math.random() > 0.3) {
            lightFlame()
        }
    }

    private fun toggleCap() {
        // The guard prevents overlapping toggles; the thread flips the state, plays the close
        // sound (ID 2) or the open sound (ID 1), and puts the flame out when closing.
        if (!togglingCap) {
            togglingCap = true
            val thread = Thread(Runnable {
                opened = !opened
                if (!opened) {
                    flameOff()
                    runOnUiThread { findViewById<View>(R.id.hintText).visibility = View.VISIBLE }
                    soundPool.play(2, 1f, 1f, 1, 0, 1f)
                } else {
                    runOnUiThread { findViewById<View>(R.id.hintText).visibility = View.INVISIBLE }
                    soundPool.play(1, 1f, 1f, 1, 0, 1f)
                }

                runOnUiThread {
                    val from: Float
                    val to: Float
                    if (!opened) {
                        from = -100f
                        to = 0f
                    } else {
                        from = 0f
                        to = -100f
                    }
                    // The cap swings through 100 degrees about its bottom-left corner: it opens
                    // from 0 to -100 and closes from -100 back to 0.
                    val rotAnim = RotateAnimation(from, to,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f
                    )
                    rotAnim.duration = 200
                    rotAnim.fillAfter = true
                    rotAnim.isFillEnabled = true
                    findViewById<View>(R.id.capImage).startAnimation(rotAnim)
                }

                // The sleep matches the 200 ms animation, so another toggle is accepted only after
                // the cap has finished moving.
                Thread.sleep(200)
                togglingCap = false
            })

            thread.start()
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val sensor = event!!.sensor
        if (sensor.type != Sensor.TYPE_ACCELEROMETER) {
            return
        }

        // Magnitude of the acceleration vector; it is about 9.8 at rest and is compared with the
        // shake threshold before the check on whether the flame is lit.
        val g = Math.sqrt((event.values[0] * event.values[0] + event.values[1] * event.values[1]).toDouble() + (event.values[2] * event.values[2]).toDouble()).toFloat()
        if (g > CAP_TOGGLE_G) {
            toggleCap()
        }

        if (!on) {
            return
        }

        if (g > MAX_G) {
            // A reading of (0, 19.6, 0) has g = 19.6 and is scaled to (0, 9.8, 0).
            event.values[0] = event.values[0] * MAX_G / g
            event.values[1] = event.values[1] * MAX_G / g
            event.values[2] = event.values[2] * MAX_G / g
        }

        mMeanEvents[0] = (mMeanEvents[0] * (MEAN_MEASURES - 1) + event.values[0]) / MEAN_MEASURES
        mMeanEvents[1] = (mMeanEvents[1] * (MEAN_MEASURES - 1) + event.values[1]) / MEAN_MEASURES
        // Angle from the averaged x and y in degrees: atan of |x / y|, negated for negative x,
        // reflected to 180 minus itself for negative y, then wrapped into 0..360. For example, x =
        // -3 and y = 3 gives 45, then -45, then 315.
        var angle = Math.toDegrees(Math.atan(abs(mMeanEvents[0] / mMeanEvents[1])))
        if (mMeanEvents[0] < 0) {
            angle *= -1.0
        }
        if (mMeanEvents[1] < 0) {
            angle = 180 - angle
        }
        if (angle < 0) {
            angle += 360.0
        }
        // Angles from 180 to 200 and from 160 to 180 are mirrored to 180 minus themselves (190
        // becomes -10 and 170 becomes 10); other angles outside the limit clamp to 340 or 20, so
        // 315 becomes 340.
        if (angle > 180 && angle < 180 + 180 - MAX_ANGLE) {
            if (angle > 180 + MAX_ANGLE) {
                angle = (180 + 180 - MAX_ANGLE).toDouble()
            } else {
                angle = 180 - angle
            }
        } else if (angle > MAX_ANGLE && angle <= 180.0) {
            if (angle < 180 - MAX_ANGLE) {
                angle = MAX_ANGLE.toDouble()
            } else {
                angle = 180 - angle
            }
        }
        val gX = event.values[0] / SensorManager.GRAVITY_EARTH
        val gY = event.values[1] / SensorManager.GRAVITY_EARTH

        // While |gX| < 0.4, gY between 0.01 and 1 shrinks the tilt toward upright: 20 with gY 0.5
        // becomes 10, and 340 becomes 350. Below 0.01 the angle is set to 0.
        if (Math.abs(gX) < 0.4) {
            if (gY >= 0.01 && gY <= 1) {
                // Use accelerations to parametrize the angle.
                if (angle <= MAX_ANGLE) {
                    angle *= gY
                } else {
                    angle = 360 - (360 - angle) * gY
                }
            } else if (gY < 0.01) {
                angle = 0.0
            }
        }

        // Smooth towards the new angle, crossing 0/360 the short way.
        var tempAngle: Double
        // Blends 80% of the last angle with 20% of the new one in a signed range around 0.
        // lastAngle 10 with target 340 becomes -20, giving 8 - 4 = 4; lastAngle 350 with target 10
        // gives -8 + 2 = -6, wrapped to 354.
        if (angle > MAX_ANGLE) {
            if (lastAngle <= MAX_ANGLE) {
                tempAngle = lastAngle * 0.8
                angle -= 360.0
            } else {
                tempAngle = lastAngle * 0.8
            }
        } else {
            tempAngle = if (lastAngle <= MAX_ANGLE)
                lastAngle
            else
                lastAngle - 360.0
            tempAngle *= 0.8
        }
        var newLastAngle = tempAngle + angle * 0.2
        if (newLastAngle < 0) {
            newLastAngle += 360.0
        }

        // The flame rotates about its bottom centre.
        val rotAnim = RotateAnimation(lastAngle.toFloat(), newLastAngle.toFloat(),
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f
        )
        rotAnim.duration = 0
        rotAnim.fillAfter = true
        rotAnim.isFillEnabled = true
        findViewById<View>(R.id.flameImage).startAnimation(rotAnim)
        lastAngle = newLastAngle
        findViewById<ImageView>(R.id.flameImage).scaleType = ImageView.ScaleType.FIT_CENTER

        // Exponential smoothing toward a random 0..0.5 plus 0.11 times y acceleration (about 1.08
        // at 9.8). The scale is floored with a jitter between 0.69 and 0.71, so a lit flame never
        // shrinks below that.
        mScaleY = 0.93 * mScaleY + 0.07 * (0.5 * Math.random() + 0.05 * 2.2 * event.values[1].toDouble())
        if (mScaleY < 0.7) {
            mScaleY = 0.69 + Math.random() * 0.02
        }
        // The cap of 1 applies only to the alpha, which therefore stays between about 0.59 and
        // 0.90; the scale itself can exceed 1.
        var clampedScaleY = mScaleY
        if (clampedScaleY > 1) {
            clampedScaleY = 1.0
        }
        mAlpha = 0.05 * Math.random() + 0.85 * clampedScaleY

        val y = findViewById<ImageView>(R.id.flameHolderImage).y
        // The flame's top edge is raised above the holder by half of its height times the current
        // scale, so it moves up as the flame grows.
        findViewById<ImageView>(R.id.flameImage).y = y - (mScaleY * findViewById<ImageView>(R.id.flameImage).height.toDouble() / 2.0).toFloat()
        findViewById<ImageView>(R.id.flameImage).scaleY = mScaleY.toFloat()
        // Width grows with height: a scale of 0.7 gives about 1.42 and a scale of 1 gives about
        // 1.67.
        findViewById<ImageView>(R.id.flameImage).scaleX = (1 + mScaleY).toFloat() / 1.2f
        findViewById<ImageView>(R.id.flameImage).alpha = mAlpha.toFloat()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Clears clipChildren on this view if it is a ViewGroup and on every ancestor that is a View,
     * stopping at a null parent or at a parent that is not a View.
     */
    private fun disableClipOnParents(v: View) {

        if (v.parent == null) {
            return
        }

        if (v is ViewGroup) {
            v.clipChildren = false
        }

        if (v.parent is View) {
            disableClipOnParents(v.parent as View)
        }
    }
}
