/*
 * Converts dp to pixels by display density, rounded to nearest: 10 dp at density 2.75 gives 28.
 */
package com.zalletia.escreen.util;

import android.content.Context;

/** Turns density-independent pixels into pixels. */
public class DensityUtil {
    public static int toPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
