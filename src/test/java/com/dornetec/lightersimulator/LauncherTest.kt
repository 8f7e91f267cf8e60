/*
 * Resolves the activity that the package manager names in the launch intent and builds it through
 * Robolectric's full setup. It then walks the view tree from the window's decor view, collecting
 * every visible button, and asserts on the activity class and the collected list.
 */
package com.dornetec.lightersimulator

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts the app as a launcher does, prints what came up and checks that it is the menu. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun launcherStartsTheMenu() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher entry for the
        // package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
        ).setup().get()

        val buttons = ArrayList<String>()
        fun collect(view: View) {
            // An invisible or gone view is skipped together with all its children, so buttons
            // inside a hidden group are not listed.
            if (view.visibility != View.VISIBLE) return
            // A Button is listed by its entry name and text, and an ImageButton by its entry name
            // and content description. getResourceEntryName throws for a view without an id, so
            // every visible button needs one.
            when (view) {
                is Button -> buttons.add(view.resources.getResourceEntryName(view.id) + " \"" + view.text + "\"")
                is ImageButton -> buttons.add(view.resources.getResourceEntryName(view.id) + " \"" + view.contentDescription + "\"")
                is ViewGroup -> for (i in 0 until view.childCount) collect(view.getChildAt(i))
            }
        }
        collect(activity.window.decorView)
        println("Started: " + activity.javaClass.name)
        println("Visible buttons: " + buttons.joinToString(", "))
        // The latest dialog, if any, is only printed for diagnosis and nothing asserts on it.
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Dialog: " + shadowOf(it).title + " " + shadowOf(it).items.joinToString(" / ")) }

        assertEquals(MenuActivity::class.java, activity.javaClass)
        // The list follows the order of the walk, so share must come before more in the layout,
        // and a visible startButton at launch would fail the check.
        assertEquals(listOf("shareButton \"Share\"", "moreButton \"More\""), buttons)
    }
}
