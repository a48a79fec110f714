/*
 * Converts dp to pixels by screen density, rounded to nearest.
 */
package app.util;

import android.content.Context;

public class DimenUtils {

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
