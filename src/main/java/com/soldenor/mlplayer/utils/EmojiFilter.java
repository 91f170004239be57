package com.soldenor.mlplayer.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Finds emoji in text; as an InputFilter it refuses typed or pasted text that holds any.
 */
public class EmojiFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (containsEmoji(source.subSequence(start, end).toString())) {
			return "";
		}
		return null;
	}

	public static boolean containsEmoji(String source) {
		if (source == null) {
			return false;
		}
		for (int i = 0; i < source.length(); ) {
			int codePoint = source.codePointAt(i);
			if (isEmoji(codePoint)) {
				return true;
			}
			i += Character.charCount(codePoint);
		}
		return false;
	}

	private static boolean isEmoji(int codePoint) {
		return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF) // emoticons, pictographs, flags
				|| (codePoint >= 0x2600 && codePoint <= 0x27BF) // misc symbols, dingbats
				|| (codePoint >= 0x2B05 && codePoint <= 0x2B55) // arrows, stars, circles
				|| (codePoint >= 0x2190 && codePoint <= 0x21FF) // arrows
				|| (codePoint >= 0x2300 && codePoint <= 0x23FF) // watch, hourglass
				|| (codePoint >= 0xFE00 && codePoint <= 0xFE0F) // variation selectors
				|| codePoint == 0x200D // zero width joiner of emoji sequences
				|| codePoint == 0x20E3 // keycap
				|| codePoint == 0x00A9 || codePoint == 0x00AE || codePoint == 0x2122
				|| codePoint == 0x3030 || codePoint == 0x303D || codePoint == 0x3297 || codePoint == 0x3299;
	}
}
