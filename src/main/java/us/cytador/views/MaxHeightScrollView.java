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
            init(context, null);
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
            // maxHeight is in pixels. defaultHeight, in dp, applies with null attrs or when the
            // attribute is absent from a given set.
            maxHeight = (int)(defaultHeight * context.getResources().getDisplayMetrics().density);
            if (attrs != null) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
                maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, maxHeight);
                a.recycle();
            }
        }

        // Limits the measured height to maxHeight, already in pixels
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // AT_MOST lets shorter content stay short and replaces the parent's height limit. For
            // example, a maxHeight of 200dp at density 2 caps the height at 400 pixels.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
