/*
 * Builds styled CharSequences for labels and zero-pads integers. Each format method wraps one of
 * its two values in marker tokens and passes the text to setSpanBetweenTokens, which styles the
 * first marked part and removes the markers. formatTrackItemText does this twice with different
 * markers. formatValue uses one shared DecimalFormat whose pattern it switches on every call.
 */
package cz.ixvovo.android.common;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import cz.ixvovo.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TextFormatter {

	private final static String LESS_HUNDRED = "#00";
	private final static String LESS_THOUSAND = "#000";
	private final static String THOUSAND = "#0000";
	/**
	 * Shared by all calls, with its pattern replaced by formatValue each time; the decimal
	 * separator is fixed to '.' regardless of locale.
	 */
	private static final DecimalFormat numberFormat = new DecimalFormat();

	static {
		DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
		formatSymbols.setDecimalSeparator('.');
		numberFormat.setDecimalFormatSymbols(formatSymbols);
	}

	/**
	 * Highlights value[0] with colour, larger size and bold, followed by value[1].
	 * 
	 * @param value
	 * @return
	 */
	public static CharSequence formatTrafficUsekText(String... value) {
		// Every format method reads value[0] and value[1], so at least two values must be passed.
		final String token = "##";
		String text = token + value[0] + token + " " + value[1];
		final int colorPicked = 0xff6c6c6c;
		return setSpanBetweenTokens(text, token,
				new ForegroundColorSpan(colorPicked), new RelativeSizeSpan(1.2f),
				new StyleSpan(android.graphics.Typeface.BOLD));
	}

	public static CharSequence formatTileText(Context context, String... value) {
		String text = value[0] + " ##" + value[1] + "##";
		final String token = "##";
		return setSpanBetweenTokens(text, token,
				new ForegroundColorSpan(context.getResources().getColor(R.color.DashboardSubText)),
				new RelativeSizeSpan(0.75f));
	}

	public static CharSequence formatTrackItemText(boolean farDistance, String... value) {
		// When farDistance is true, only value[0] is bold. Otherwise value[0] is bold italic and
		// value[1] is italic, with a second marker so each pass finds its own pair.
		if (farDistance) {
			final String colorTokenChar = "##";
			String text = colorTokenChar + value[0] + colorTokenChar + " " + value[1];
			return setSpanBetweenTokens(text, colorTokenChar, new StyleSpan(android.graphics.Typeface.BOLD));
		}
		final String colorTokenChar = "##";
		final String styleTokenChar = "@@";
		String text = colorTokenChar + value[0] + colorTokenChar + " " + styleTokenChar + value[1] + styleTokenChar;
		CharSequence spannableText = setSpanBetweenTokens(text, colorTokenChar,
				new StyleSpan(android.graphics.Typeface.BOLD_ITALIC));
		spannableText = setSpanBetweenTokens(spannableText, styleTokenChar,
				new StyleSpan(android.graphics.Typeface.ITALIC));
		return spannableText;
	}

	public static CharSequence formatTrackDetailText(Context context, String... value) {
		final String token = "##";
		String text = value[0] + " " + token + value[1] + token;
		return setSpanBetweenTokens(text, token,
				new ForegroundColorSpan(context.getResources().getColor(R.color.SubtleTextColor)),
				new RelativeSizeSpan(0.75f), new StyleSpan(android.graphics.Typeface.NORMAL));
	}

	public static CharSequence formatCarItemText(Context context, String... value) {
		String token = "##";
		String text = token + value[0] + token + " " + value[1];
		return setSpanBetweenTokens(
				text,
				token,
				new ForegroundColorSpan(context.getResources().getColor(R.color.SubtleTextColor)),
				new StyleSpan(android.graphics.Typeface.BOLD));
	}

	/**
	 * Styles only the first token pair. For "##12## km": firtIndex is 2, endIndex 4, and the spans
	 * cover [2,4); after both tokens are removed the text is "12 km" with the spans moved onto
	 * "12". Without a closing token the text is returned unchanged.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
		int tokenLen = token.length();
		int firtIndex = text.toString().indexOf(token) + tokenLen;
		int endIndex = text.toString().indexOf(token, firtIndex);
		if (firtIndex > -1 && endIndex > -1) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			for (CharacterStyle c : cs) {
				ssb.setSpan(c, firtIndex, endIndex, 0);
			}
			// The closing token is deleted first so that removing the opening one does not
			// invalidate endIndex.
			ssb.delete(endIndex, endIndex + tokenLen);
			ssb.delete(firtIndex - tokenLen, firtIndex);
			return ssb;
		}

		return text;
	}

	/**
	 * Pads with zeros to at least two digits below 100, three below 1000 and four otherwise: 5
	 * gives "05", 1234 gives "1234". Negative values also take the first pattern, so -5 gives
	 * "-05".
	 */
	public static String formatValue(int value) {
		if (value < 100) {
			numberFormat.applyLocalizedPattern(LESS_HUNDRED);
		} else if (value < 1000) {
			numberFormat.applyLocalizedPattern(LESS_THOUSAND);
		} else {
			numberFormat.applyLocalizedPattern(THOUSAND);
		}
		return numberFormat.format(value);
	}
}
