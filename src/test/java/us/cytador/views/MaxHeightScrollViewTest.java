/*
 * Checks that MaxHeightScrollView caps its measured height, both at a cap read from an XML
 * attribute and at its default cap. Each case measures the view around a child far taller than
 * either cap, on an xhdpi screen where 1 dp is 2 pixels.
 */
package us.cytador.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import us.cytador.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MaxHeightScrollViewTest {
    /**
     * The child is 1000 pixels tall. The width is exactly 300, and the unspecified height leaves
     * only the view's own cap to limit the result.
     */
    private static int measuredHeight(MaxHeightScrollView view) {
        TextView child = new TextView(view.getContext());
        child.setHeight(1000);
        view.addView(child);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Test
    public void tallContentIsCappedAtMaxHeight() {
        // the attribute's dimension is already in pixels; on density 2 a 60dp cap is 120 pixels
        assertEquals(120, measuredHeight(new MaxHeightScrollView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeight, "60dp").build())));
        // built in code, it takes the default cap of 200dp
        assertEquals(400, measuredHeight(new MaxHeightScrollView(RuntimeEnvironment.getApplication())));
    }
}
