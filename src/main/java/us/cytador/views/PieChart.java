/*
 * Keeps a list of value and color pairs and, on each draw, paints them as filled wedges of one
 * circle centered in the view. Each wedge sweeps a share of 360 degrees equal to its value over
 * the sum of all values. Adding or clearing slices requests a redraw.
 */
package us.cytador.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws its slices as arcs clockwise from 12 o'clock, each in proportion to its value.
 */
public class PieChart extends View {
    /**
     * Each entry is {value, color}, kept in the order added, which is also the drawing order round
     * the circle.
     */
    private final ArrayList<int[]> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearSlices() {
        slices.clear();
        invalidate();
    }

    public void addSlice(String label, int value, int color) {
        slices.add(new int[] {value, color});
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int total = 0;
        for (int[] slice : slices) total += slice[0];
        // With no slices, or a sum of zero or less, nothing is drawn, and the division below is
        // never reached.
        if (total <= 0) return;
        float size = Math.min(getWidth(), getHeight());
        // The largest centered square fits the circle; for example, a 400 by 300 view gives x from
        // 50 to 350 and y from 0 to 300.
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        float start = -90;
        for (int[] slice : slices) {
            // For example, values 1 and 3 give sweeps of 90 and 270 degrees.
            float sweep = 360f * slice[0] / total;
            paint.setColor(slice[1]);
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
    }
}
