/*
 * Draws a speed scale: a background bitmap with evenly spaced bold speed labels, each followed by
 * " km/h", and the maximum speed right-aligned at the far end. Orientation 0 rotates the canvas so
 * the labels run along the bitmap's height, while orientation 1 lays them along its width. The
 * view centre is computed once from the bitmap and serves as both the drawing origin and half the
 * measured size. setupSpeedLegend stores the maximum and triggers a redraw; until then maxSpeed is
 * -1, so only the first label is drawn and the maximum label is skipped.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;

import java.util.Locale;

public class SpeedLegend extends View {
	
	/**
	 * Half the scaled bitmap size; integer division drops an odd pixel, so a 201 px wide bitmap
	 * gives 100 and a measured width of 200.
	 */
	private int CENTER_Y;
	private int CENTER_X;
	private final static String UNIT = " km/h";
	private final Bitmap background; 
	private float mScaleBitmap;
	private float mOrientation;
	private double maxSpeed = -1;
	private final TextPaint text;
	/**
	 * unit and speed are scratch bounds reused by every getTextBounds call in onDraw, so each
	 * width is read right after it is measured.
	 */
	private Rect unit = new Rect();
	private Rect speed = new Rect();
	
	public SpeedLegend(Context context, AttributeSet attr) {
		super(context, attr);
		// Index 1 holds the height scale factor (default 1) and index 0 the orientation (default
		// 0).
		TypedArray a = context.getTheme().obtainStyledAttributes(attr, R.styleable.DistanceSettingsView, 0, 0);
		mScaleBitmap = a.getFloat(1, 1);
		mOrientation = a.getInt(0, 0);
		a.recycle();
		Bitmap temp;
		if(mOrientation == 0) {
			temp = BitmapFactory.decodeResource(getResources(), R.drawable.speed_legend);
			// Only the height is scaled; the width stays as decoded.
			background = Bitmap.createScaledBitmap(temp, temp.getWidth(), (int)(temp.getHeight()*mScaleBitmap), false);
			CENTER_X = background.getWidth()/2;
			CENTER_Y = background.getHeight()/2;
		} else if(mOrientation == 1) {
			temp = BitmapFactory.decodeResource(getResources(), R.drawable.speed_legend_landscape);
			background = Bitmap.createScaledBitmap(temp, temp.getWidth(), (int)(temp.getHeight()*mScaleBitmap), false);
			CENTER_X = background.getWidth()/2;
			CENTER_Y = background.getHeight()/2;
		} else {
			background = BitmapFactory.decodeResource(getResources(), R.drawable.speed_legend);
		}
		text = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		text.setTextSize(KJPda.convertToSp(9));
		text.setColor(Color.WHITE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(background, 0, 0, null);
		// From here on (0, 0) is the bitmap centre.
		canvas.translate(CENTER_X, CENTER_Y);
		if(mOrientation == 0) {
			// After rotating by -90 the x axis points up the bitmap, so position_x runs along its
			// height starting near the bottom edge.
			canvas.rotate(-90, 0, 0);
			int legend_count = 3;
			int position_x = -background.getHeight()/2 + KJPda.convertToDp(3);
			// Bitmaps of 190 px or less get two labels instead of three.
			if(background.getHeight() <= 190)
				legend_count = 2;
			for(int i = 0; i < legend_count; i++) {
				// Label i is maxSpeed/(count+1)*i, e.g. maxSpeed 120 with three labels gives 0.0,
				// 30.0 and 60.0, and 120.0 is drawn separately at the end; labels after the first
				// that come out non-positive are skipped.
				if( (maxSpeed/(legend_count+1)*i) <= 0 && i != 0)
					continue;
				// Formatted with the default locale, so the decimal separator can differ from the
				// maximum label below.
				String text_numbers = String.format(Locale.getDefault(), "%.1f", (maxSpeed/(legend_count+1)*i));
				text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				text.getTextBounds(text_numbers, 0, text_numbers.length(), speed);
				// Half the text bounds height lowers the baseline so the digits sit roughly
				// centred on the axis.
				canvas.drawText(text_numbers, position_x, (speed.height()/2) - KJPda.convertToDp(0.5f), text);
				
				text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				text.getTextBounds(UNIT, 0, UNIT.length(), unit);
				canvas.drawText(UNIT, speed.width()+position_x, unit.height()/2, text);
				
				position_x = position_x + speed.width() + unit.width() + KJPda.convertToDp(35); // 35 = distance between 0 and 10.0 
			}
			if(maxSpeed <= 0)
				return;
			// The maximum label ends 4 units before the far edge: the unit is placed first, then
			// the number just to its left by subtracting both widths.
			int unit_pos = ((background.getHeight()/2) - KJPda.convertToDp(4));
			text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			text.getTextBounds(UNIT, 0, UNIT.length(), unit);
			canvas.drawText(UNIT, unit_pos - unit.width(), (unit.height()/2) - KJPda.convertToDp(0.5f), text);
			text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			// maxSpeed+"" uses Double.toString rather than the locale format, e.g. 120 is shown as
			// "120.0".
			text.getTextBounds("" + maxSpeed, 0, ("" + maxSpeed).length(), speed);
			canvas.drawText(maxSpeed+"", unit_pos - speed.width() - unit.width(), (speed.height()/2) - KJPda.convertToDp(0.5f), text);
		} else {
			// Same layout as above but without rotation, measured along the bitmap width.
			int legend_count = 3;
			if(background.getWidth() <= 190)
				legend_count = 2;
			int position_x = -background.getWidth()/2 + KJPda.convertToDp(3);
			for(int i = 0; i < legend_count; i++) {
				if( (maxSpeed/(legend_count+1)*i) <= 0 && i != 0)
					continue;
				String text_numbers = String.format(Locale.getDefault(), "%.1f", (maxSpeed/(legend_count+1)*i));
				text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				text.getTextBounds(text_numbers, 0, text_numbers.length(), speed);
				canvas.drawText(text_numbers, position_x, (speed.height()/2) - KJPda.convertToDp(0.5f), text);
				
				text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				text.getTextBounds(UNIT, 0, UNIT.length(), unit);
				canvas.drawText(UNIT, speed.width()+position_x, unit.height()/2, text);
				
				position_x = position_x + speed.width() + unit.width() + KJPda.convertToDp(35); // 35 = distance between 0 and 10.0
			}
			if(maxSpeed <= 0)
				return;
			int unit_pos = ((background.getWidth()/2) - KJPda.convertToDp(4));
			text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			text.getTextBounds(UNIT, 0, UNIT.length(), unit);
			canvas.drawText(UNIT, unit_pos - unit.width(), (unit.height()/2) - KJPda.convertToDp(0.5f), text);
			text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			text.getTextBounds(maxSpeed+"", 0, (maxSpeed+"").length(), speed);
			canvas.drawText(maxSpeed+"", unit_pos - speed.width() - unit.width(), (speed.height()/2) - KJPda.convertToDp(0.5f), text);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored and the size always comes from the bitmap centre.
		setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
	}

	/**
	 * Sets the value the labels are divided from and schedules a redraw.
	 */
	public void setupSpeedLegend(double maxSpeed) {
		this.maxSpeed = maxSpeed;
		invalidate();
	}
}
