/*
 * A ListView that measures at the full height of its rows, so every row is shown at once.
 */
package us.cytador.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class HHListViewWrapHeight extends ListView {

    public HHListViewWrapHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec,
                          int heightMeasureSpec) {
        // Measure with the largest possible height so all rows are shown
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        // The shift keeps the size inside the 30 bits a MeasureSpec leaves beside its mode bits.
        super.onMeasure(widthMeasureSpec, heightSpec);

    }
}
