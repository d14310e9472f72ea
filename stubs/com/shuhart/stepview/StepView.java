// Stand-in for the StepView library (not served here): a row of numbered circles with their
// labels; the steps up to the current one are filled, the rest are outlined.
package com.shuhart.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StepView extends View {
    private final List<String> steps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentStep;

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSteps(List<String> steps) {
        this.steps.clear();
        this.steps.addAll(steps);
        invalidate();
    }

    public void go(int step, boolean animate) {
        // The animate flag is ignored and the view redraws at once, whereas the StepView library
        // animates the move to the new step when asked.
        currentStep = step;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (steps.isEmpty()) return;
        float density = getResources().getDisplayMetrics().density;
        float radius = 12 * density;
        float slot = getWidth() / (float) steps.size();
        float cy = radius + 2 * density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
        for (int i = 0; i < steps.size(); i++) {
            float cx = slot * i + slot / 2;
            boolean done = i <= currentStep;
            paint.setColor(Color.parseColor(done ? "#6A1B9A" : "#9E9E9E"));
            if (i > 0) canvas.drawLine(cx - slot + radius, cy, cx - radius, cy, paint);
            paint.setStyle(done ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(done ? Color.WHITE : Color.parseColor("#616161"));
            canvas.drawText(String.valueOf(i + 1), cx, cy + 4 * density, paint);
            paint.setColor(Color.parseColor("#212121"));
            canvas.drawText(steps.get(i), cx, cy + radius + 16 * density, paint);
        }
    }
}
