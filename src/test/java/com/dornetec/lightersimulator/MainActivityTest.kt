/*
 * Drives the lighter screen through Robolectric. It reaches MainActivity the way a user does,
 * through the menu, the consent dialog and the Start button. It then feeds the activity touches on
 * the flame holder and accelerometer readings, and checks the cap, wheel, flame, sounds, sparks,
 * tint colour and pause and resume. The helpers share the app context and one registered
 * accelerometer. tap and waitForCap poll togglingCap and then run the main looper, so the work a
 * toggle queued has run before any assert. degrees reads the angle at which an animation ends from
 * its transformation matrix.
 */
package com.dornetec.lightersimulator

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.ImageView
import androidx.preference.PreferenceManager
import com.dornetec.lightersimulator.ui.SparkView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowSensor
import kotlin.math.atan2

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
    /**
     * The shadow SensorManager has no accelerometer until this one is added; once added,
     * MainActivity can register for it and sense can deliver events to that listener.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }

    /** The launcher, the consent, then Start. */
    private fun startLighter(): ActivityController<MainActivity> {
        val menu = launchMenu()
        chooseConsent(0)
        menu.findViewById<View>(R.id.startButton).performClick()
        // The menu only records the intent it started, so building MainActivity from that intent
        // gives the lighter exactly what the menu sent; setup runs create, start and resume.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(menu).nextStartedActivity).setup()
    }

    /**
     * Every event has time 0 and x 10, so only the action and the y differ between events; the
     * swipe distances in these tests run along y.
     */
    private fun touch(view: View, action: Int, y: Float = 0f) =
        MotionEvent.obtain(0, 0, action, 10f, y, 0).let { view.dispatchTouchEvent(it); it.recycle() }

    /** Touches the flame holder and waits for the cap's toggle to end. */
    private fun tap(lighter: MainActivity) {
        val holder = lighter.findViewById<View>(R.id.flameHolderImage)
        touch(holder, MotionEvent.ACTION_DOWN)
        touch(holder, MotionEvent.ACTION_UP)
        waitForCap(lighter)
    }

    private fun waitForCap(lighter: MainActivity) {
        // The activity's flag is polled every 10 ms, and the idle after it runs the main looper's
        // queued work before the caller asserts.
        while (lighter.togglingCap) Thread.sleep(10)
        idle()
    }

    /** A swipe on the flame holder whose last move spans this part of candleRootView's width. */
    private fun swipe(lighter: MainActivity, part: Float) {
        val holder = lighter.findViewById<View>(R.id.flameHolderImage)
        touch(holder, MotionEvent.ACTION_DOWN)
        // The first move is at y 0, the same as the down, so only the last move covers a distance:
        // part times candleRootView's width, for example 0.2 of a 320-wide view gives 64.
        touch(holder, MotionEvent.ACTION_MOVE)
        touch(holder, MotionEvent.ACTION_MOVE, part * lighter.findViewById<View>(R.id.candleRootView).width)
        touch(holder, MotionEvent.ACTION_UP)
    }

    private fun lightFlame(lighter: MainActivity) {
        val flame = lighter.findViewById<View>(R.id.flameImage)
        // One swipe of 0.2 may not light the flame, so up to 40 are tried, and the assert fails
        // only if none lit it.
        for (i in 0 until 40) {
            if (flame.visibility == View.VISIBLE) break
            swipe(lighter, 0.2f)
        }
        assertEquals(View.VISIBLE, flame.visibility)
    }

    /** The angle, in degrees within -180..180, at which the view's last animation leaves it. */
    private fun degrees(view: View): Float {
        val transformation = Transformation()
        val now = AnimationUtils.currentAnimationTimeMillis()
        // An animation must be initialized before getTransformation; the view's own size is passed
        // as the parent size as well.
        view.animation.initialize(view.width, view.height, view.width, view.height)
        view.animation.getTransformation(now, transformation)
        // The first call fixes the start time at now, and the second, a second later, reads the
        // end state of any animation up to 1000 ms long.
        view.animation.getTransformation(now + 1000, transformation)
        val values = FloatArray(9).also { transformation.matrix.getValues(it) }
        // For a rotation, MSCALE_X holds the cosine and MSKEW_Y the sine. A -100 degree cap gives
        // sin -0.985 and cos -0.174, and atan2 returns -100, which asin alone could not tell from
        // -80.
        return Math.toDegrees(atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]).toDouble()).toFloat()
    }

    /**
     * The pool is read from the activity on each call, so after a resume the new SoundPool is the
     * one asked.
     */
    private fun played(lighter: MainActivity, sound: Int) = shadowOf(lighter.soundPool).wasResourcePlayed(sound)

    /**
     * The values are x, y and z in m/s². (0, 9.8) is gravity on an upright phone at rest, 9.8 on x
     * is a phone tilted on its side, and 40 on y is far above gravity and is used as a shake.
     */
    private fun sense(x: Float, y: Float) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).build()
    )

    @Test
    fun tapsOnTheHolderOpenAndCloseTheCap() {
        val lighter = startLighter().get()
        val hint = lighter.findViewById<View>(R.id.hintText)
        assertEquals(View.VISIBLE, hint.visibility)

        tap(lighter)
        assertEquals(View.INVISIBLE, hint.visibility)
        assertTrue(played(lighter, R.raw.open))
        // -100 degrees is where the cap's opening animation leaves it.
        assertEquals(-100f, degrees(lighter.findViewById(R.id.capImage)), 0.01f)

        lightFlame(lighter)
        // A resting upright reading gives the burning flame an update before the closing tap.
        sense(0f, 9.8f)
        tap(lighter)
        assertEquals(View.VISIBLE, hint.visibility)
        assertTrue(played(lighter, R.raw.close))
        assertEquals(0f, degrees(lighter.findViewById(R.id.capImage)), 0.01f)
        // A further reading lets any flame update run; with the cap closed the flame must stay out
        // at scaleY 0.
        sense(0f, 9.8f)
        assertEquals(0f, lighter.findViewById<View>(R.id.flameImage).scaleY)
    }

    @Test
    fun swipesTurnTheWheelOnlyWithTheCapOpenAndFastOnesThrowSparks() {
        val lighter = startLighter().get()
        val wheel = lighter.findViewById<View>(R.id.wheelImage)
        // With the cap closed this swipe turns nothing but toggles the cap open, which is why it
        // is waited for and why the later swipes do turn the wheel.
        swipe(lighter, 0.5f)
        waitForCap(lighter)
        assertNull(wheel.animation)
        assertFalse(played(lighter, R.raw.wheel))

        swipe(lighter, 0.1f)
        // The end angles fit 200 degrees per full width, added up across swipes: 0.1 gives 20,
        // then 0.2 adds 40 to reach 60.
        assertEquals(20f, degrees(wheel), 0.01f)
        // The 0.1 swipe is not enough for the wheel sound; the 0.2 swipe plays it and throws
        // sparks.
        assertFalse(played(lighter, R.raw.wheel))

        swipe(lighter, 0.2f)
        assertEquals(60f, degrees(wheel), 0.01f)
        assertTrue(played(lighter, R.raw.wheel))
        // Sparks start from the wheel's horizontal centre, read back through SparkView's static
        // originalX.
        assertEquals(wheel.x + wheel.width / 2f, SparkView.originalX, 0.01f)
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        // Sparks appear only after a delay, so the view is drawn 40 times about 5 ms apart; any
        // drawn line shows that sparks flew.
        repeat(40) {
            Thread.sleep(5)
            lighter.findViewById<View>(R.id.sparkView).draw(canvas)
        }
        assertTrue(Shadow.extract<ShadowLegacyCanvas>(canvas).linePaintHistoryCount > 0)

        // The flame can still be lit after the wheel has turned.
        lightFlame(lighter)
    }

    @Test
    fun theLighterTakesThePickedColourAndKeepsIt() {
        // A stored blue preference must already be applied when the activity is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(MainActivity.COLOR_PREFERENCE, Color.BLUE).apply()
        val lighter = startLighter().get()
        fun tints(activity: MainActivity) = listOf(R.id.capImage, R.id.lighterImage)
            .map { activity.findViewById<ImageView>(it).colorFilter }
        fun stored() = PreferenceManager.getDefaultSharedPreferences(context).getInt(MainActivity.COLOR_PREFERENCE, 0)
        fun pick(button: Int, touch: Boolean) {
            // Clicking the lighter image opens the colour dialog, whose content view is the picker
            // that gets touched below.
            lighter.findViewById<View>(R.id.lighterImage).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(lighter.getString(R.string.choose_color), shadowOf(dialog).title)
            val picker = shadowOf(dialog).view
            // Only a touch changes the picker's selection; without one, the positive button hands
            // back the colour the dialog started with.
            if (touch) touch(picker, MotionEvent.ACTION_DOWN, picker.height / 2f)
            dialog.getButton(button).performClick()
            idle()
        }
        val blue = PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY)
        assertEquals(listOf(blue, blue), tints(lighter))

        pick(DialogInterface.BUTTON_NEGATIVE, true)
        // Cancel after a touch throws the touched colour away, and OK without a touch keeps blue,
        // so neither the preference nor the tint changes.
        pick(DialogInterface.BUTTON_POSITIVE, false)
        assertEquals(Color.BLUE, stored())
        assertEquals(listOf(blue, blue), tints(lighter))

        pick(DialogInterface.BUTTON_POSITIVE, true)
        // OK after a touch stores the touched colour, which must differ from blue, and both images
        // take it.
        val picked = PorterDuffColorFilter(stored(), PorterDuff.Mode.MULTIPLY)
        assertTrue(stored() != Color.BLUE)
        assertEquals(listOf(picked, picked), tints(lighter))

        // A fresh activity started without the menu's intent reads the stored colour back.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(picked, picked), tints(restarted))
    }

    @Test
    fun shakesToggleTheCapAndTheBurningFlameFollowsTheTilt() {
        val lighter = startLighter().get()
        val flame = lighter.findViewById<View>(R.id.flameImage)
        sense(0f, 9.8f)
        // With the cap closed, a resting reading leaves the flame unanimated.
        assertNull(flame.animation)

        // A reading of 40 on y counts as a shake and toggles the cap open, which hides the hint.
        sense(0f, 40f)
        waitForCap(lighter)
        assertEquals(View.INVISIBLE, lighter.findViewById<View>(R.id.hintText).visibility)

        lightFlame(lighter)
        sense(9.8f, 0f)
        // One sideways reading tilts the flame 4 degrees; sixty more bring it to 20, and sixty the
        // other way bring it to -20, the limits the test expects on each side.
        assertEquals(4f, degrees(flame), 0.01f)
        repeat(60) { sense(9.8f, 0f) }
        assertEquals(20f, degrees(flame), 0.01f)
        repeat(60) { sense(-9.8f, 0f) }
        assertEquals(-20f, degrees(flame), 0.01f)

        sense(0f, 9.8f)
        val holder = lighter.findViewById<View>(R.id.flameHolderImage)
        // With the phone upright, scaleY is at least 0.69. For example, scaleY 0.8 needs scaleX (1
        // + 0.8) / 1.2 = 1.5 and alpha between 0.68 and 0.73. With a height of 100, y must be 40
        // above the holder's y.
        assertTrue(flame.scaleY >= 0.69f)
        assertEquals((1 + flame.scaleY) / 1.2f, flame.scaleX, 0.001f)
        assertTrue(flame.alpha >= 0.85f * minOf(flame.scaleY, 1f) && flame.alpha <= 0.85f * minOf(flame.scaleY, 1f) + 0.05f)
        assertEquals(holder.y - flame.scaleY * flame.height / 2, flame.y, 0.01f)
    }

    @Test
    fun pausePutsTheFlameOutAndStopsTheSensorAndResumeReloadsBoth() {
        val controller = startLighter()
        val lighter = controller.get()
        tap(lighter)
        lightFlame(lighter)
        sense(0f, 9.8f)
        // The old pool is kept to check that resume builds a new one.
        val sounds = lighter.soundPool
        controller.pause()
        // After pause a shake reading must not start a cap toggle, because the activity no longer
        // gets readings, and the flame is already out.
        sense(0f, 40f)
        assertFalse(lighter.togglingCap)
        assertEquals(0f, lighter.findViewById<View>(R.id.flameImage).scaleY)

        controller.resume()
        // Resume creates a new SoundPool and registers for the accelerometer again. The cap stayed
        // open through the pause, so the next tap closes it.
        assertTrue(sounds !== lighter.soundPool)
        assertTrue(sensors.hasListener(lighter, accelerometer))
        tap(lighter)
        assertTrue(played(lighter, R.raw.close))
    }
}
