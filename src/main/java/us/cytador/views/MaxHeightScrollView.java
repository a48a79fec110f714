package us.cytador.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import us.cytador.R;

public class MaxHeightScrollView extends ScrollView {
        private final int defaultHeight = 200;
        private int maxHeight;

        public MaxHeightScrollView(Context context) {
            super(context);
        }

        public MaxHeightScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);

            // In the layout editor, init is skipped and maxHeight stays 0.
            if (!isInEditMode())
                init(context, attrs);
        }

        public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            if (!isInEditMode())
                init(context, attrs);
        }

        private void init(Context context, AttributeSet attrs) {
            // With null attrs, maxHeight stays 0, not defaultHeight. defaultHeight applies only
            // when the attribute is absent from a given set.
            if (attrs != null) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
                maxHeight = a.getDimensionPixelSize(0, defaultHeight);
                a.recycle();
            }
        }

        // Limits the measured height to maxHeight scaled by screen density
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int newHeight = (int)(maxHeight * getResources().getDisplayMetrics().density);
            // AT_MOST lets shorter content stay short and replaces the parent's height limit. For
            // example, a maxHeight of 200 at density 2 caps the height at 400 pixels.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.AT_MOST);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
