/*
 * Keeps the measured size and the current SmileyState, and paints a filled disc with two dark eyes
 * and a mouth whose colour, curve and fill depend on that state. updateRating maps a rating to a
 * state and calls the redraw callback only when the state changes. drawFace draws nothing until
 * onMeasure has given both sides a size of more than two pixels per dp, because the radius is not
 * positive before that.
 */
package dev.aldalin.smileyrating

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import kotlin.math.min

/**
 * Draws the face of SmileyRatingView: a disc sized to the view whose colour and mouth follow the
 * SmileyState of the current rating, from a red frown (Sad) to a green open smile (Amazing).
 */
class SmileyFaceDrawer(context: Context, attributeSet: AttributeSet?) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Pixels per dp, subtracted from the radius so the disc sits one dp inside the shorter side: a
     * 100 by 100 view at density 2 gets radius 48.
     */
    private val density = context.resources.displayMetrics.density
    private var width = 0
    private var height = 0
    /**
     * Starts at Okay, so a first rating that maps to Okay does not trigger a redraw.
     */
    private var state: SmileyState = SmileyState.Okay

    fun onMeasure(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun updateRating(rating: Float, redraw: () -> Unit) {
        // toInt truncates toward zero, so 4.9 picks the same state as 4.
        val newState = SmileyState.of(rating.toInt())
        if (newState != state) {
            state = newState
            redraw()
        }
    }

    fun drawFace(canvas: Canvas) {
        val radius = min(width, height) / 2f - density
        if (radius <= 0) return
        val cx = width / 2f
        val cy = height / 2f
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor(
            when (state) {
                SmileyState.Sad -> "#EF5350"
                SmileyState.Neutral -> "#FFA726"
                SmileyState.Okay -> "#FFD54F"
                SmileyState.Happy -> "#9CCC65"
                SmileyState.Amazing -> "#43A047"
            }
        )
        canvas.drawCircle(cx, cy, radius, paint)
        paint.color = Color.parseColor("#3E2723")
        canvas.drawCircle(cx - radius / 3, cy - radius / 4, radius / 9, paint)
        canvas.drawCircle(cx + radius / 3, cy - radius / 4, radius / 9, paint)

        // Mouth curve: below zero a frown, zero a straight line, above zero a smile.
        val curve = when (state) {
            SmileyState.Sad -> -0.6f
            SmileyState.Neutral -> 0f
            SmileyState.Okay -> 0.25f
            SmileyState.Happy -> 0.45f
            SmileyState.Amazing -> 0.6f
        } * radius / 2
        val mouthY = cy + radius / 3
        paint.style = if (state == SmileyState.Amazing) Paint.Style.FILL else Paint.Style.STROKE
        paint.strokeWidth = radius / 10
        if (curve == 0f) {
            canvas.drawLine(cx - radius / 2, mouthY, cx + radius / 2, mouthY, paint)
        } else {
            val box = RectF(cx - radius / 2, mouthY - Math.abs(curve), cx + radius / 2, mouthY + Math.abs(curve))
            // Canvas angles run clockwise from three o'clock with y pointing down, so a sweep from
            // 0° passes the bottom and draws a smile, and one from 180° passes the top and draws a
            // frown; useCenter fills Amazing's arc as an open half-disc.
            canvas.drawArc(box, if (curve > 0) 0f else 180f, 180f, state == SmileyState.Amazing, paint)
        }
    }
}
