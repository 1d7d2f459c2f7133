/*
 * Reads display metrics from the context's resources: screen height in pixels, screen width in dp,
 * and dp-to-pixel conversion.
 */
package common;

import android.content.Context;

public class ScreenUtil {

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidthDp(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.75 is 8.25,
        // plus 0.5 gives 8.75, which truncates to 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
