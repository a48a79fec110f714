// Stand-in replacement for the outside FitChart library, which no package registry serves.
package com.txusballesteros.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A grey ring with an arc from 12 o'clock filled clockwise in proportion to value between min and max.
 */
public class FitChart extends View {
    private float minValue = 0, maxValue = 100, value = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public FitChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attrs is passed only to View here, so layout attributes such as strokeSize or
        // valueStrokeColor have no effect in this stub, unlike FitChart, which reads them.
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMinValue(float minValue) { this.minValue = minValue; invalidate(); }

    public void setMaxValue(float maxValue) { this.maxValue = maxValue; invalidate(); }

    public void setValue(float value) { this.value = value; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        paint.setStrokeWidth(stroke);
        bounds.set((getWidth() - size + stroke) / 2, (getHeight() - size + stroke) / 2, (getWidth() + size - stroke) / 2, (getHeight() + size - stroke) / 2);
        paint.setColor(0xffe0e0e0);
        canvas.drawArc(bounds, 0, 360, false, paint);
        if (maxValue <= minValue) return;
        float fraction = Math.max(0, Math.min(1, (value - minValue) / (maxValue - minValue)));
        paint.setColor(0xff00c851);
        canvas.drawArc(bounds, -90, 360 * fraction, false, paint);
    }
}
