/*
 * Key listener for number fields that accepts digits plus the default locale's decimal separator
 * and allows at most one '.' or ',' in the field. Because mSign stays false, getInputType reports
 * a decimal type without the signed flag. filter first lets NumberKeyListener drop unaccepted
 * characters, then strips extra separators.
 */
package cz.ixvovo.android.common;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MyDigitsKeyListener extends NumberKeyListener {
	private static final int SIGN = 1;
	private static final int DECIMAL = 2;

	private static MyDigitsKeyListener[] sInstance = new MyDigitsKeyListener[(SIGN | DECIMAL) + 1];

	private final char[][] CHARACTERS = new char[][] { {'0', '1', '2',
			'3', '4', '5', '6', '7', '8', '9', new DecimalFormatSymbols(Locale.getDefault())
					.getDecimalSeparator() }
	};

	private char[] mAccepted = CHARACTERS[0];
	private boolean mSign;
	private boolean mDecimal = true;

	@Override
	protected char[] getAcceptedChars() {
		return mAccepted;
	}

	@Override
	public int getInputType() {
		int contentType = InputType.TYPE_CLASS_NUMBER;
		if (mSign) {
			contentType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		}
		if (mDecimal) {
			contentType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		return contentType;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		CharSequence out = super.filter(source, start, end, dest, dstart, dend);

		if (!mSign && !mDecimal) {
			return out;
		}

		// Once the base filter has changed the text, later steps work on its output starting at
		// index 0.
		if (out != null) {
			source = out;
			start = 0;
			end = out.length();
		}

		int sign = -1;
		int decimal = -1;

		int dlen = dest.length();
		for (int i = 0; i < dstart; i++) {
			char c = dest.charAt(i);
			if (c == '-') {
				sign = i;
			} else if (c == '.' || c == ',') {
				decimal = i;
			}
		}
		// A '-' after the edited range rejects the whole edit, since a sign may only lead the
		// field.
		for (int i = dend; i < dlen; i++) {
			char c = dest.charAt(i);
			if (c == '-') {
				return ""; 
			} else if (c == '.' || c == ',') {
				decimal = i;
			}
		}

		// Strips extra signs and decimal separators.
		SpannableStringBuilder sb = null;
		// Scanning backwards keeps the rightmost new separator and strips the earlier ones:
		// pasting "1.2.3" into an empty field gives "12.3". Deleting from the end also keeps the
		// indexes still to be visited valid.
		for (int i = end - 1; i >= start; i--) {
			char c = source.charAt(i);
			boolean strip = false;
			if (c == '-') {
				if (i != start || dstart != 0) {
					strip = true;
				} else {
					if (sign >= 0) {
						strip = true;
					} else {
						sign = i;
					}
				}
			} else if (c == '.' || c == ',') {
				if (decimal >= 0) {
					strip = true;
				} else {
					decimal = i;
				}
			}

			if (strip) {
				// A single rejected character returns "" instead of building a copy.
				if (end == start + 1) {
					return "";
				}

				if (sb == null) {
					sb = new SpannableStringBuilder(source, start, end);
				}
				sb.delete(i - start, i + 1 - start);
			}
		}

		if (sb != null) {
			return sb;
		}
		return out;
	}
}
