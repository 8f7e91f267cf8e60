/*
 * Checks SparkView's bursts on a 1080 by 400 view. Right after startPainting the first draw shows
 * nothing. Later draws show lines that all run leftward in the set colour from spark positions
 * between the source x and width/2.8. The burst leaves nothing by the last draw. A second pass
 * from x 450 checks that a new source replaces the old one.
 */
package com.dornetec.lightersimulator.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

@RunWith(RobolectricTestRunner::class)
class SparkViewTest {

    @Test
    fun eachBurstWaitsThenFliesLeftInTheSprayColourFromTheLastSourceUntilWidthOver2_8() {
        val view = SparkView(RuntimeEnvironment.getApplication())
        view.setColor(Color.GREEN)
        view.layout(0, 0, 1080, 400)
        val canvas = Canvas(Bitmap.createBitmap(1080, 400, Bitmap.Config.ARGB_8888))
        val drawn = Shadow.extract<ShadowLegacyCanvas>(canvas)

        for (sourceX in listOf(500f, 450f)) {
            view.setSourceCoordinates(sourceX.toDouble(), 100.0)
            view.startPainting()
            drawn.resetCanvasHistory()
            view.draw(canvas)
            assertEquals(0, drawn.linePaintHistoryCount)

            // 120 draws at least 5 ms apart, about 600 ms, give each burst time to start and to
            // end.
            val lines = (0 until 120).flatMap {
                Thread.sleep(5)
                drawn.resetCanvasHistory()
                view.draw(canvas)
                (0 until drawn.linePaintHistoryCount).map { drawn.getDrawnLine(it) }
            }
            assertTrue(lines.isNotEmpty())
            for (line in lines) {
                // A line runs from the spark's new x one step further left; the x it moved from
                // lay between the source and width/2.8.
                val movedFrom = 2 * line.startX - line.stopX
                assertTrue(line.stopX < line.startX)
                // The paint's alpha may vary, so OR with BLACK sets full alpha before comparing
                // with opaque green.
                assertEquals(Color.GREEN, line.paint.color or Color.BLACK)
                assertTrue(movedFrom <= sourceX + 0.01f && movedFrom >= 1080 / 2.8f - 0.01f)
            }
            // The last draw has no lines, so the burst ended within the 120 draws.
            assertEquals(0, drawn.linePaintHistoryCount)
        }
    }
}
