// Stand-in for MPAndroidChart 2.1.x LineChart: a View that keeps its LineData and draws the data sets
// as plain lines (filled if asked) against the left Y axis, with the axes' labels and grid lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Draws only the lines, fills, circles, values, axes, grid background and description; unlike the
 * library's chart, it has no touch, zoom or highlighting and never draws the legend.
 */
public class LineChart extends View {
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
	private final Legend legend = new Legend();
	private final ViewPortHandler viewPortHandler = new ViewPortHandler();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LineData data;
	private String description = "Description";
	private boolean drawGridBackground = true;
	private float visibleXMax, visibleYMax;

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	/** Offsets of the content area from the view's edges, in px. */
	public void setViewPortOffsets(float left, float top, float right, float bottom) {
		viewPortHandler.restrainViewPort(left, top, right, bottom);
	}

	public LineData getData() {
		return data;
	}

	public void setData(LineData data) {
		this.data = data;
		invalidate();
	}

	/** At most maxYRange of the axes is shown, from their minimum up. */
	public void setVisibleYRangeMaximum(float maxYRange, YAxis.AxisDependency axis) {
		// The axis argument is ignored and the limit scales the data and both axes alike, whereas
		// the library applies it to the named axis only.
		visibleYMax = maxYRange;
	}

	/** At most maxXRange x indices are shown, from the first one (there is no zoom, so minXRange is unused). */
	public void setVisibleXRange(float minXRange, float maxXRange) {
		visibleXMax = maxXRange;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewPortHandler.setChartDimens(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = viewPortHandler.getContentRect();
		paint.setStyle(Paint.Style.FILL);
		if (drawGridBackground) {
			paint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(r, paint);
		}
		if (!description.isEmpty()) {
			textPaint.setTextSize(Utils.convertDpToPixel(9));
			textPaint.setColor(Color.BLACK);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(description, r.right - 10, r.bottom - 10, textPaint);
		}
		if (data == null) return;
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (LineDataSet s : data.getDataSets()) {
			for (Entry e : s.getYVals()) {
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
			}
		}
		if (min > max) min = max = 0;
		axisLeft.calculate(min, max);
		axisRight.calculate(min, max);
		int n = data.getXVals().size();
		float xSpan = Math.max(1, visibleXMax > 0 ? Math.min(n - 1, visibleXMax) : n - 1);

		canvas.save();
		canvas.clipRect(r);
		// Every data set is plotted against the left axis, while the library plots each set
		// against the axis it depends on.
		for (LineDataSet s : data.getDataSets()) {
			List<Entry> es = s.getYVals();
			if (es.isEmpty()) continue;
			Path line = new Path();
			for (int i = 0; i < es.size(); i++) {
				float x = x(es.get(i).getXIndex(), xSpan, r), y = y(axisLeft, es.get(i).getVal(), r);
				if (i == 0) line.moveTo(x, y);
				else line.lineTo(x, y);
			}
			if (s.isDrawFilledEnabled()) {
				Path fill = new Path(line);
				fill.lineTo(x(es.get(es.size() - 1).getXIndex(), xSpan, r), r.bottom);
				fill.lineTo(x(es.get(0).getXIndex(), xSpan, r), r.bottom);
				fill.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(s.getFillColor());
				paint.setAlpha(85);
				canvas.drawPath(fill, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(s.getColor());
			paint.setStrokeWidth(s.getLineWidth());
			canvas.drawPath(line, paint);
			paint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(Utils.convertDpToPixel(9));
			textPaint.setColor(Color.BLACK);
			textPaint.setTextAlign(Paint.Align.CENTER);
			for (Entry e : es) {
				float x = x(e.getXIndex(), xSpan, r), y = y(axisLeft, e.getVal(), r);
				if (s.getCircleSize() > 0) canvas.drawCircle(x, y, s.getCircleSize(), paint);
				if (s.isDrawValuesEnabled()) canvas.drawText(new DecimalFormat("0.#").format(e.getVal()), x, y - s.getCircleSize() - 5, textPaint);
			}
		}
		canvas.restore();

		drawYAxis(canvas, axisLeft, r, true);
		drawYAxis(canvas, axisRight, r, false);
		drawXAxis(canvas, r, xSpan);
	}

	private float x(int index, float xSpan, RectF r) {
		return r.left + index * r.width() / xSpan;
	}

	private float y(YAxis a, float v, RectF r) {
		float span = a.getAxisMaximum() - a.getAxisMinimum();
		if (visibleYMax > 0) span = Math.min(span, visibleYMax);
		return r.bottom - (v - a.getAxisMinimum()) * r.height() / span;
	}

	private void line(Canvas c, float x0, float y0, float x1, float y1) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(1);
		c.drawLine(x0, y0, x1, y1, paint);
	}

	private void text(ComponentBase a, Paint.Align align) {
		textPaint.setTextSize(a.getTextSize());
		textPaint.setColor(a.getTextColor());
		textPaint.setTextAlign(align);
	}

	private void drawYAxis(Canvas c, YAxis a, RectF r, boolean left) {
		if (!a.isEnabled()) return;
		boolean outward = left == (a.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		float edge = left ? r.left : r.right, tx = outward ? edge - a.getXOffset() : edge + a.getXOffset();
		text(a, outward ? Paint.Align.RIGHT : Paint.Align.LEFT);
		for (int i = 0; i < a.getLabelCount(); i++) {
			float y = y(a, a.getLabelValue(i), r);
			if (y < r.top - 1) break;
			if (a.isDrawGridLinesEnabled()) line(c, r.left, y, r.right, y);
			c.drawText(a.getFormattedLabel(i), tx, y + a.getTextSize() / 2.5f + a.getYOffset(), textPaint);
		}
		if (a.isDrawAxisLineEnabled()) line(c, edge, r.top, edge, r.bottom);
	}

	private void drawXAxis(Canvas c, RectF r, float xSpan) {
		if (!xAxis.isEnabled()) return;
		List<String> labels = data.getXVals();
		XAxisValueFormatter f = xAxis.getValueFormatter();
		boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
		float edge = bottom ? r.bottom : r.top, step = r.width() / xSpan;
		int last = (int) Math.min(labels.size() - 1, xSpan), skip = xAxis.getLabelsToSkip();
		text(xAxis, Paint.Align.CENTER);
		if (skip < 0 && !labels.isEmpty())
			skip = (int) ((textPaint.measureText(labels.get(0)) + textPaint.measureText("0") * xAxis.getSpaceBetweenLabels()) / step);
		for (int i = 0; i <= last; i += skip + 1) {
			float x = r.left + i * step;
			if (xAxis.isDrawGridLinesEnabled()) line(c, x, r.top, x, r.bottom);
			if (xAxis.isAvoidFirstLastClippingEnabled())
				textPaint.setTextAlign(i == 0 ? Paint.Align.LEFT : i + skip + 1 > last ? Paint.Align.RIGHT : Paint.Align.CENTER);
			String s = f == null ? labels.get(i) : f.getXValue(labels.get(i), i, viewPortHandler);
			c.drawText(s, x, bottom ? edge + xAxis.getYOffset() + xAxis.getTextSize() : edge - xAxis.getYOffset(), textPaint);
		}
		if (xAxis.isDrawAxisLineEnabled()) line(c, r.left, edge, r.right, edge);
	}
}
