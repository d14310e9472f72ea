/*
 * Custom view that hands its measured size and all drawing to a SmileyFaceDrawer built from the
 * same XML attributes. setSmiley forwards a rating to the drawer, along with invalidate as its
 * redraw callback.
 */
package dev.aldalin.smileyrating

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.View

class SmileyRatingView : View {
    private val drawer: SmileyFaceDrawer

    @JvmOverloads
    constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyleInt: Int = 0
    ) : super(context, attributeSet, defStyleInt) {
        // Below API 18 the view is drawn in a software layer instead of with hardware
        // acceleration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        drawer = SmileyFaceDrawer(context, attributeSet)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        drawer.onMeasure(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawer.drawFace(canvas)
    }

    fun setSmiley(rating: Float) {
        drawer.updateRating(rating) { invalidate() }
    }
}
