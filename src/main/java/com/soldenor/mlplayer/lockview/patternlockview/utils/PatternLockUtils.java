package com.soldenor.mlplayer.lockview.patternlockview.utils;

import com.soldenor.mlplayer.lockview.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

	private PatternLockUtils() {
	}

	/**
	 * The pattern as the numbers of its dots, counted row by row from 0 at the top left: on a
	 * 3x3 grid an "L" down the left side and along the bottom is "03678".
	 */
	public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
		if (pattern == null) {
			return "";
		}
		int dotCount = patternLockView.getDotCount();
		StringBuilder builder = new StringBuilder();
		for (PatternLockView.Dot dot : pattern) {
			builder.append(dot.getRow() * dotCount + dot.getColumn());
		}
		return builder.toString();
	}
}
