/*
 * Static wrappers that turn a colour or dimension resource id into its value.
 */
package com.soldenor.mlplayer.lockview.patternlockview.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResourceUtils {

	private ResourceUtils() {
	}

	public static int getColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	public static float getDimensionInPx(Context context, int dimenRes) {
		// Pixels scaled by display density, as an unrounded float.
		return context.getResources().getDimension(dimenRes);
	}
}
