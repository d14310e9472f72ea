// Stand-in for the hsalf SmileyRating library (not served here): a row of five faces, from
// terrible to great; a tap or setRating selects one, highlights it and tells the listener.
package com.hsalf.smileyrating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SmileyRating extends View {
    public enum Type {
        TERRIBLE(1), BAD(2), OKAY(3), GOOD(4), GREAT(5);

        private final int rating;

        Type(int rating) {
            this.rating = rating;
        }

        public int getRating() {
            return rating;
        }
    }

    public interface OnSmileySelectedListener {
        void onSmileySelected(Type type);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSmileySelectedListener listener;
    private Type selected;

    public SmileyRating(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSmileySelectedListener(OnSmileySelectedListener listener) {
        this.listener = listener;
    }

    public void setRating(int rating, boolean animate) {
        // The animate flag is ignored and the face changes at once, whereas the library animates
        // to it when asked.
        select(Type.values()[Math.max(1, Math.min(5, rating)) - 1]);
    }

    private void select(Type type) {
        selected = type;
        invalidate();
        if (listener != null) listener.onSmileySelected(type);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            int index = (int) (event.getX() / (getWidth() / 5f));
            select(Type.values()[Math.max(0, Math.min(4, index))]);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getWidth() / 5f;
        float radius = Math.min(slot, getHeight()) * 0.4f;
        float cy = getHeight() / 2f;
        for (Type type : Type.values()) {
            float cx = slot * (type.ordinal() + 0.5f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor(type == selected ? "#FFC107" : "#E0E0E0"));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(Color.parseColor("#424242"));
            canvas.drawCircle(cx - radius / 3, cy - radius / 4, radius / 10, paint);
            canvas.drawCircle(cx + radius / 3, cy - radius / 4, radius / 10, paint);
            // the mouth turns from a frown (terrible) to a wide smile (great)
            float curve = (type.getRating() - 3) * radius / 5;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius / 10);
            RectF mouth = new RectF(cx - radius / 2, cy + radius / 3 - Math.abs(curve), cx + radius / 2, cy + radius / 3 + Math.abs(curve));
            if (curve == 0) canvas.drawLine(mouth.left, mouth.centerY(), mouth.right, mouth.centerY(), paint);
            else canvas.drawArc(mouth, curve > 0 ? 0 : 180, 180, false, paint);
        }
    }
}
