/*
 * Single-line TextView that shows text shaped "A\tB" (with no newline) as "A B", trimming
 * characters off the end of A until the line plus padding fits the width measured for the full
 * text; the last fitted result is cached by source text and width. Other text is shown unchanged,
 * with a horizontal fading edge turned on when it is wider than the view. Because onMeasure
 * replaces the text with the fitted version, which has no tab, later passes take the plain branch
 * until tabbed text is set again.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class WTextView extends TextView {
	public String lastText, fittedText;
	public float measuredWidth;

	public WTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public final void onMeasure(int w, int h) {
		// Horizontal scrolling keeps the text on one line, which the width fitting below relies
		// on.
		setHorizontallyScrolling(true);

		String txt = getText().toString();

		if (!txt.contains("\t") || txt.contains("\n")) {
			setText(txt);
			super.onMeasure(w, h);

			float textWidth = getPaint().measureText(getText().toString());
			setHorizontalFadingEdgeEnabled(textWidth > getMeasuredWidth());
			return;
		}

		// Limit -1 keeps a trailing empty part, so "A\t" still yields a second element; any parts
		// after a second tab are dropped.
		String[] aTxt = txt.split("\t", -1);
		String txta = aTxt[0];
		String txtb = aTxt[1];

		Drawable[] aDraw = getCompoundDrawables();
		boolean bDrOne = false;
		if (aDraw != null && 0 < aDraw. length) {
			if (aDraw[0] != null) bDrOne=true;
		}
		float widthAppended = getPaddingLeft() + getPaddingRight();
		String txtappend = "";
		// A left drawable reserves the width of "mmm" while measuring.
		if (bDrOne) txtappend = "mmm";
		String measureTxt = txta + " " + txtb + txtappend;
		setText(measureTxt);
		// Measuring with the full text first gives the width the view takes for it, and the
		// fitting then works within that width.
		super.onMeasure(w, h);


		float aviableWidth = getMeasuredWidth();
		if (MainAct.debugMode) Log.d("**chiz WTextView", "setMeasureText:" + measureTxt + ",availableWidth=" + aviableWidth);

		//既に同じテキストを同じ幅で計測済みなら、前回の結果を使う
		if (txt.equals(lastText) && aviableWidth == measuredWidth) {
			setText(fittedText);
			super.onMeasure(w, h);
			return;
		}

		String optTxt;
		float textWidth;
		while (true) {
			optTxt = txta + " " + txtb;
			textWidth = getPaint().measureText(optTxt + txtappend);
			// E.g. if "Station 12km" is too wide, "Statio 12km", "Stati 12km" and so on are tried;
			// once A is empty, " 12km" is kept even if it still overflows.
			if (textWidth <= aviableWidth - widthAppended) {
				break;
			}
			// 収まるまで前半部分を1文字ずつ削る
			if (txta.length() <= 0) break;
			txta = txta.substring(0, txta.length() - 1);
			if (txta.length() <= 0) break;
		}
		lastText = txt;
		fittedText = optTxt;
		measuredWidth = aviableWidth;

		if (MainAct.debugMode) Log.d("**chiz WTextView", "FIX:optTxt=" + optTxt + ",w=" + textWidth + "/" + aviableWidth + ",origText=" + txt);
		setText(optTxt);
		super.onMeasure(w, h);
	}

}
