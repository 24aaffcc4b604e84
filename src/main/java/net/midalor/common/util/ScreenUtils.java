/*
 * Converts density-independent pixels to pixels and reads the default display's width or height in
 * pixels, reading the activity's current display metrics on every call.
 */
package net.midalor.common.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * <p> Static methods used to measure the screen.
 * </p>
 */
public class ScreenUtils
{
	public static int dpToPx(Activity activity, int dp) {
		// Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * activity.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
}
