package us.cytador.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.cytador.R;

@RunWith(RobolectricTestRunner.class)
public class MaxHeightScrollViewTest {
    @Test
    public void tallContentIsCappedAtMaxHeight() {
        MaxHeightScrollView view = new MaxHeightScrollView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeight, "120px").build());
        TextView child = new TextView(view.getContext());
        child.setHeight(1000);
        view.addView(child);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float density = view.getResources().getDisplayMetrics().density;
        assertEquals((int) (120 * density), view.getMeasuredHeight());
    }
}
