/*
 * Converts dp to pixels by screen density with rounding: 3dp at density 1.5 gives 4.5 + 0.5, so 5.
 */
package cn.galtevio.im.heuristic.utils;

import android.content.Context;

public class DisplayUtil {

	/**
	 * dp转px
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
