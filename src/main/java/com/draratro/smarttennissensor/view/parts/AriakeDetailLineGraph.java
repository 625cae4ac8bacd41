/*
 * Draws a line graph of per-shot values over a time window. It draws five horizontal grid lines
 * with labels in a column on the right, a faint polyline of the raw values, a solid five-point
 * moving-average line, and max/min callouts. Callers supply samples with setSamples or
 * setSamplesInRange, set the window with setTimeRange, then call reloadSamples. reloadSamples
 * trims the source list to the window and computes pixel coordinates in layoutGraph. If the view
 * has no width yet, that step waits for onLayout. onDraw only paints what layoutGraph stored,
 * holding the visibleSamples lock, as reloadSamples does.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class AriakeDetailLineGraph extends View {

	public static class DataPoint {
		double value;
		ShotDataUtil.ShotDetail sample;
		/**
		 * Stays null until layoutGraph positions this sample; the drawing loops leave null points
		 * out of the polyline.
		 */
		PointF point = null;
		/**
		 * Set by layoutGraph to a square of side 2 * tapRadius centred on point.
		 */
		RectF hitArea = new RectF();

		public DataPoint(final ShotDataUtil.ShotDetail sample, final double value) {
			this.sample = sample;
			this.value = value;
		}
	}

	/**
	 * A callout made of a value string followed by a caption on the same baseline, each painted
	 * first with a white stroke paint and then with a fill paint, so the text gets a light
	 * outline.
	 */
	class ExtremeLabel {
		Paint labelFill = new Paint();
		Paint labelStroke = new Paint();
		PointF labelPosition = new PointF();
		String label = "0";
		Typeface labelTypeface;
		int labelSize;

		Paint valueFill = new Paint();
		Paint valueStroke = new Paint();

		PointF valuePosition = new PointF();
		Typeface valueTypeface;
		int valueSize;
		String value = "0";

		/**
		 * Measured through FontUtil with the stored typeface and size, so labelSize must match the
		 * size given to the label paints, which setup keeps in step.
		 */
		float getLabelWidth() {
			return FontUtil.getTextWidth(label, labelTypeface, labelSize);
		}

		float getValueWidth() {
			return FontUtil.getTextWidth(value, valueTypeface, valueSize);
		}

		/**
		 * Only styles the paints and stores the caption; the value text stays "0" until
		 * layoutGraph writes the formatted extreme into it.
		 */
		void setup(final Typeface labelTypeface, final int labelSize,
				final int labelColor, final String label,
				final Typeface valueTypeface, final int valueSize,
				final int valueColor) {
			this.labelTypeface = labelTypeface;
			this.valueTypeface = valueTypeface;

			labelFill.setAntiAlias(true);
			valueFill.setAntiAlias(true);
			labelFill.setTypeface(this.labelTypeface);
			labelFill.setColor(labelColor);
			labelFill.setTextSize(labelSize);
			labelFill.setStyle(Paint.Style.FILL);

			labelStroke.setAntiAlias(true);
			labelStroke.setTypeface(this.labelTypeface);
			labelStroke.setColor(getResources().getColor(R.color.white_a90));
			labelStroke.setTextSize(labelSize);
			labelStroke.setStyle(Paint.Style.STROKE);
			labelStroke
					.setStrokeWidth(getResources()
							.getDimension(
									R.dimen.detail_data_graph_min_max_dropshadow));

			this.label = label;
			this.labelSize = labelSize;

			valueFill.setTypeface(this.valueTypeface);
			valueFill.setColor(valueColor);
			valueFill.setTextSize(valueSize);
			valueFill.setStyle(Paint.Style.FILL);

			valueStroke.setAntiAlias(true);
			valueStroke.setTypeface(this.valueTypeface);
			valueStroke.setColor(getResources().getColor(R.color.white_a90));
			valueStroke.setTextSize(valueSize);
			valueStroke.setStyle(Paint.Style.STROKE);
			valueStroke
					.setStrokeWidth(getResources()
							.getDimension(
									R.dimen.detail_data_graph_min_max_dropshadow));

			this.valueSize = valueSize;
		}
	}

	/**
	 * Only kind 0 changes behaviour: positive max/min values then get an explicit plus sign.
	 */
	private int kind = -1;

	private long lastEnd;
	private long lastStart;
	private float otherLineWidth = 0, centerLineWidth = 0;

	private float tapRadius = 0;

	/**
	 * The x of the first visible sample after layout; drawGraph subtracts it from line points and
	 * adds it to callout positions.
	 */
	private float cursorX = 0.0f;
	ExtremeLabel maxLabel = new ExtremeLabel(), minLabel = new ExtremeLabel();

	/**
	 * Vertical inset in pixels applied above and below the plot area; read only when layoutGraph
	 * runs.
	 */
	private int margin = 0;
	private long end_time;

	private long start_time;

	/**
	 * Defaults to 60,000, one minute in milliseconds; setScale replaces it.
	 */
	private long timeScale = 1000 * 60;

	/**
	 * Filled from onLayout in parent coordinates; layoutGraph uses only its width and height, and
	 * a width of zero means layout has not happened yet.
	 */
	private Rect layoutBounds = new Rect();
	private Rect fullBounds = new Rect();

	private Paint gridPaint = new Paint();
	private Paint linePaint = new Paint();

	/**
	 * Each rect describes one horizontal grid line; only left, right and top are read when
	 * drawing.
	 */
	private RectF gridTop = new RectF();
	private RectF gridUpper = new RectF();
	private RectF gridCenter = new RectF();
	private RectF gridLower = new RectF();
	private RectF gridBottom = new RectF();

	private Paint labelPaint = new Paint();

	/**
	 * The value range mapped onto the plot height, set to 0..20 by setSamples or rounded outward
	 * by setSamplesInRange.
	 */
	private volatile double maxValue;
	private volatile double minValue;

	/**
	 * Added to every value before it is mapped to y; any nonzero value also switches the axis
	 * labels to the fixed -10..+10 set.
	 */
	private volatile double valueOffset;
	private boolean pendingLayout = false;

	/**
	 * The full sample list and its in-window subset; these two list objects are also used as
	 * locks, so they are cleared and refilled rather than replaced.
	 */
	ArrayList<DataPoint> sourceSamples = new ArrayList<DataPoint>();
	ArrayList<DataPoint> visibleSamples = new ArrayList<DataPoint>();

	private boolean touchEnabled = false;

	private int lineColor;

	/**
	 * One point per visible sample, holding the moving-average y at the sample's x; rebuilt on
	 * each layout.
	 */
	private List<PointF> smoothedPoints = new ArrayList<PointF>();

	/**
	 * Added to the right end of every grid line and to the x of every drawn line point.
	 */
	float xOffset;
	/**
	 * end - start from setTimeRange; layoutGraph does nothing while it is zero or negative.
	 */
	long timeRange;

	public AriakeDetailLineGraph(final Context context) {
		super(context);
		initialize();
	}

	public AriakeDetailLineGraph(final Context context,
			final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AriakeDetailLineGraph(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Expects source sorted by ascending timestamp. It counts leading samples earlier than min and
	 * trailing samples later than max, then copies the slice between them, so both bounds are
	 * inclusive. Example: timestamps 1..5 with min 2 and max 4 give start 1 and end 4, keeping 2,
	 * 3 and 4. A null source yields an empty list.
	 */
	private ArrayList<DataPoint> filterSamples(
			final ArrayList<DataPoint> source, final long min, final long max) {
		final ArrayList<DataPoint> ret = new ArrayList<DataPoint>();

		if (source != null) {
			int start = 0;
			int end = source.size();

			final Iterator<DataPoint> iter = source.iterator();
			while (iter.hasNext()) {
				final DataPoint p = iter.next();
				if (p.sample.timestamp >= min)
					break;
				start++;
			}

			final ListIterator<DataPoint> listIter = source
					.listIterator(source.size());
			while (listIter.hasPrevious()) {
				final DataPoint p = listIter.previous();
				if (p.sample.timestamp <= max)
					break;
				end--;
			}

			final List<DataPoint> sub = source.subList(start, end);
			ret.addAll(sub);
		}

		return ret;
	}

	/**
	 * Paints only coordinates stored by layoutGraph and computes no positions of its own, so it
	 * must run after a layout pass to show data.
	 */
	private void drawGraph(final Canvas canvas) {
		if (isInEditMode())
			return;
		synchronized (visibleSamples) {
			// The grid is drawn light grey on every call, replacing any colour setLineColor put on
			// gridPaint.
			gridPaint.setColor(0xffcccccc);

			gridPaint.setStrokeWidth(centerLineWidth);
			canvas.drawLine(gridCenter.left, gridCenter.top, gridCenter.right,
					gridCenter.top, gridPaint);

			gridPaint.setStrokeWidth(otherLineWidth);
			canvas.drawLine(gridTop.left, gridTop.top, gridTop.right,
					gridTop.top, gridPaint);
			canvas.drawLine(gridUpper.left, gridUpper.top, gridUpper.right,
					gridUpper.top, gridPaint);
			canvas.drawLine(gridLower.left, gridLower.top, gridLower.right,
					gridLower.top, gridPaint);
			canvas.drawLine(gridBottom.left, gridBottom.top, gridBottom.right,
					gridBottom.top, gridPaint);

			// 値ラベル表示
			final float right_text_margin = getResources().getDimension(
					R.dimen.detail_data_graph_right_label_text_margin);
			final Paint.FontMetrics metrics = labelPaint.getFontMetrics();
			// ascent is negative and descent positive, so this is minus half the text height;
			// subtracting it lowers the baseline until the text is centred vertically on its grid
			// line.
			final float base_line_offset = (metrics.ascent + metrics.descent) / 2;
			// labelPaint is right-aligned, so adding the width of three digits puts every label's
			// right edge in the same column.
			final float label_width = labelPaint.measureText("888");
			// With no offset, the labels split the value range into four equal steps and truncate
			// to int. Example: minValue 0 and maxValue 20 give 20, 15, 10, 5 and 0 from top to
			// bottom.
			if (valueOffset == 0.0) {

				if (visibleSamples.size() > 0) {
					final double step_wide = (maxValue - minValue) / 4.0f;
					canvas.drawText(String.format("%3d", (int) (minValue + (step_wide * 4))), gridTop.right
							+ right_text_margin + label_width, gridTop.top
							- base_line_offset, labelPaint);
					canvas.drawText(String.format("%3d", (int) (minValue + (step_wide * 3))), gridUpper.right
							+ right_text_margin + label_width, gridUpper.top
							- base_line_offset, labelPaint);
					canvas.drawText(String.format("%3d", (int) (minValue + (step_wide * 2))), gridCenter.right
							+ right_text_margin + label_width, gridCenter.top
							- base_line_offset, labelPaint);
					canvas.drawText(String.format("%3d", (int) (minValue + (step_wide * 1))), gridLower.right
							+ right_text_margin + label_width, gridLower.top
							- base_line_offset, labelPaint);
					canvas.drawText(String.format("%3d", (int) (minValue + (step_wide * 0))), gridBottom.right
							+ right_text_margin + label_width, gridBottom.top
							- base_line_offset, labelPaint);
				} else {
					canvas.drawText(String.format("%3d", 4), gridTop.right
							+ right_text_margin + label_width, gridTop.top
							- base_line_offset, labelPaint);
					canvas.drawText(String.format("%3d", 3), gridUpper.right
							+ right_text_margin + label_width, gridUpper.top
							- base_line_offset, labelPaint);
					canvas.drawText(String.format("%3d", 2), gridCenter.right
							+ right_text_margin + label_width, gridCenter.top
							- base_line_offset, labelPaint);
					canvas.drawText(String.format("%3d", 1), gridLower.right
							+ right_text_margin + label_width, gridLower.top
							- base_line_offset, labelPaint);
					canvas.drawText(String.format("%3d", 0), gridBottom.right
							+ right_text_margin + label_width, gridBottom.top
							- base_line_offset, labelPaint);
				}
			} else {
				canvas.drawText("+10", gridTop.right + right_text_margin
						+ label_width, gridTop.top - base_line_offset,
						labelPaint);
				canvas.drawText("+5", gridUpper.right + right_text_margin
						+ label_width, gridUpper.top - base_line_offset,
						labelPaint);
				canvas.drawText("  0", gridCenter.right + right_text_margin
						+ label_width, gridCenter.top - base_line_offset,
						labelPaint);
				canvas.drawText("-5", gridLower.right + right_text_margin
						+ label_width, gridLower.top - base_line_offset,
						labelPaint);
				canvas.drawText("-10", gridBottom.right + right_text_margin
						+ label_width, gridBottom.top - base_line_offset,
						labelPaint);
			}

			final Iterator<DataPoint> iter = visibleSamples.iterator();

			boolean isFirstPoint = true;

			float lastX = 0, lastY = 0;

			linePaint.setColor(lineColor);
			// The raw line uses the line colour at alpha 0x33, which replaces whatever alpha
			// lineColor carried.
			linePaint.setAlpha(0x33);
			linePaint.setStyle(Paint.Style.FILL);
			while (iter.hasNext()) {
				final DataPoint point = iter.next();
				// A point without coordinates keeps the previous position, so the line continues
				// from the last drawn point.
				float drawX = lastX, drawY = lastY;
				if (point.point != null) {
					drawX = point.point.x - cursorX + xOffset;
					drawY = point.point.y;
					if (isFirstPoint) {
						isFirstPoint = false;
					} else {
						canvas.drawLine(lastX, lastY, drawX, drawY, linePaint);
					}
				}
				lastX = drawX;
				lastY = drawY;
			}

			// The smoothed line uses the same colour as the raw line at full opacity.
			linePaint.setAlpha(0xff);
			isFirstPoint = true;
			lastX = 0;
			lastY = 0;
			for (final PointF point : smoothedPoints) {
				float drawX = lastX, drawY = lastY;
				if (point != null) {
					drawX = point.x - cursorX + xOffset;
					drawY = point.y;
					if (isFirstPoint) {
						isFirstPoint = false;
					} else {
						canvas.drawLine(lastX, lastY, drawX, drawY, linePaint);
					}
				}
				lastX = drawX;
				lastY = drawY;
			}
			// Callouts need at least two visible samples. The outline strokes are painted before
			// the fills so the fill lies on top.
			if (visibleSamples.size() >= 2) {
				canvas.drawText(maxLabel.value, maxLabel.valuePosition.x
						+ cursorX, maxLabel.valuePosition.y,
						maxLabel.valueStroke);
				canvas.drawText(maxLabel.label, maxLabel.labelPosition.x
						+ cursorX, maxLabel.labelPosition.y,
						maxLabel.labelStroke);
				canvas.drawText(maxLabel.value, maxLabel.valuePosition.x
						+ cursorX, maxLabel.valuePosition.y, maxLabel.valueFill);
				canvas.drawText(maxLabel.label, maxLabel.labelPosition.x
						+ cursorX, maxLabel.labelPosition.y, maxLabel.labelFill);

				canvas.drawText(minLabel.value, minLabel.valuePosition.x
						+ cursorX, minLabel.valuePosition.y,
						minLabel.valueStroke);
				canvas.drawText(minLabel.label, minLabel.labelPosition.x
						+ cursorX, minLabel.labelPosition.y,
						minLabel.labelStroke);
				canvas.drawText(minLabel.value, minLabel.valuePosition.x
						+ cursorX, minLabel.valuePosition.y, minLabel.valueFill);
				canvas.drawText(minLabel.label, minLabel.labelPosition.x
						+ cursorX, minLabel.labelPosition.y, minLabel.labelFill);
			}
		}
	}

	/**
	 * Fills the grid rects and gives each visible sample its pixel point and hit area. It also
	 * builds smoothedPoints and places the max/min callouts. Samples are spaced evenly by index,
	 * not by timestamp. The early return leaves coordinates from an earlier layout in place.
	 */
	private void layoutGraph(final Rect bounds,
			final ArrayList<DataPoint> sourceSamples,
			final ArrayList<DataPoint> samples, final long time_scale,
			final long time_range) {
		if (bounds.width() == 0 || time_range <= 0) {
			return;
		}
		final float right_text_margin = getResources().getDimension(
				R.dimen.detail_data_graph_right_margin);
		// Room for the value labels is reserved on the right before dividing the width among
		// samples.
		final float width = bounds.width() - right_text_margin;
		final int xOffset = getPaddingLeft();
		final int yOffset = margin;
		final float height = bounds.height() - margin * 2;
		// Pixels per value unit. Example: bounds height 200 and margin 10 leave height 180; over a
		// range of 0..20 that is 9.
		final float scale_height = (float) (height / (maxValue - minValue));

		// グリッド線の位置を設定
		gridTop.set(xOffset, yOffset, xOffset + width + this.xOffset, yOffset);
		gridUpper.set(xOffset, gridTop.top + (height / 4), xOffset + width
				+ this.xOffset, gridTop.top + (height / 4));
		gridCenter.set(xOffset, gridUpper.top + (height / 4), xOffset + width
				+ this.xOffset, gridUpper.top + (height / 4));
		gridLower.set(xOffset, gridCenter.top + (height / 4), xOffset + width
				+ this.xOffset, gridCenter.top + (height / 4));
		gridBottom.set(xOffset, gridLower.top + (height / 4), xOffset + width
				+ this.xOffset, gridLower.top + (height / 4));

		if (sourceSamples.size() > 0 && samples.size() > 0) {
			// A single visible sample gets step 0 and sits at xOffset.
			final float step_x = samples.size() > 1 ? width / (samples.size() - 1) : 0;

			Double maxV = Double.NEGATIVE_INFINITY;
			Double minV = Double.POSITIVE_INFINITY;
			final PointF maxPoint = new PointF(), minPoint = new PointF();

			// The timestamp of the first visible sample; cursorX is set from it below.
			final long cursorTime = samples.get(0).sample.timestamp;

			smoothedPoints.clear();
			int current_x = 0;

			for (int i = 0; i < samples.size(); i++) {
				final DataPoint d = samples.get(i);
				final PointF point = new PointF();

				point.x = xOffset + (current_x++ * step_x);

				// y is flipped so larger values sit higher. Example: minValue 0, scale 9, height
				// 180 and margin 10 put a value of 5 at 180 - 45 + 10 = 145, on the grid line
				// labelled 5.
				point.y = (float) (height - scale_height
						* ((d.value + valueOffset) - minValue) + yOffset);
				d.hitArea.set(point.x - tapRadius, point.y - tapRadius, point.x
						+ tapRadius, point.y + tapRadius);
				// Extremes are found on raw values, without valueOffset. The strict comparisons
				// keep the first of several equal values.
				if (maxV < d.value) {
					maxV = d.value;
					maxPoint.y = point.y;
					maxPoint.x = point.x;
				}
				if (minV > d.value) {
					minV = d.value;
					minPoint.y = point.y;
					minPoint.x = point.x;
				}
				d.point = point;

				// Every sample sharing the first timestamp updates cursorX, so the last of them
				// sets it.
				if (cursorTime == d.sample.timestamp) {
					cursorX = point.x;
				}

				// 前後2点ずつを含む5点の移動平均
				final PointF adjust_point = new PointF();
				float weight = 0.0f;
				// Indices are clamped at the ends, so edge samples repeat. Example: at i = 0 the
				// sum is v0 + v0 + v0 + v1 + v2.
				for (int j = 2; j > 0; j--) {
					final int index = i - j < 0 ? 0 : i - j;
					weight += samples.get(index).value;
				}
				weight += samples.get(i).value;
				for (int j = 1; j <= 2; j++) {
					final int index = i + j >= samples.size() ? samples.size() - 1
							: i + j;
					weight += samples.get(index).value;
				}

				adjust_point.x = point.x;

				adjust_point.y = (float) (height - scale_height
						* (((weight / 5) + valueOffset) - minValue) + yOffset);
				smoothedPoints.add(adjust_point);
			}

			final Paint.FontMetrics metrics = minLabel.valueFill
					.getFontMetrics();
			final float font_height = (metrics.descent - metrics.ascent);

			// The value text starts 4 px right of its sample. The max callout is raised 10 px, and
			// the min callout is lowered by one text height so it sits under its point.
			maxPoint.x += 4;
			minPoint.x += 4;
			maxPoint.y += -10;
			minPoint.y = minPoint.y + font_height;

			maxLabel.valuePosition = maxPoint;
			minLabel.valuePosition = minPoint;

			if (this.kind == 0 && maxV > 0.0f) {
				// "%+1.0f" rounds to a whole number with a sign. Example: 3.6 becomes "+4", while
				// kind 0 with -2.2 falls through to "-2".
				maxLabel.value = String.format("%+1.0f", maxV);
			} else {
				maxLabel.value = String.format("%1.0f", maxV);
			}
			if (this.kind == 0 && minV > 0.0f) {
				minLabel.value = String.format("%+1.0f", minV);
			} else {
				minLabel.value = String.format("%1.0f", minV);
			}
			// Right end of value plus caption, with 4 px spare, is compared against the plot width
			// without the label margin.
			final float max_width = maxLabel.getValueWidth()
					+ maxLabel.getLabelWidth() + maxLabel.valuePosition.x + 4;
			final float min_width = minLabel.getValueWidth()
					+ minLabel.getLabelWidth() + minLabel.valuePosition.x + 4;

			// 右に行きすぎているときは収まる位置に移動させる
			if (max_width > width) {
				// Pulls the callout left so value and caption end exactly at the plot width.
				maxLabel.valuePosition.x = (width - (maxLabel.getValueWidth() + maxLabel
						.getLabelWidth()));
			}
			if (min_width > width) {
				minLabel.valuePosition.x = (width - (minLabel.getValueWidth() + minLabel
						.getLabelWidth()));
			}
			// 上に行きすぎているときは行きすぎないようにする
			{
				final Paint.FontMetrics top = maxLabel.valueFill
						.getFontMetrics();
				final float top_height = (top.descent - top.ascent);
				// Keeps the baseline at least one text height below the top, so the callout is not
				// clipped.
				if (top_height > maxLabel.valuePosition.y) {
					maxLabel.valuePosition.y = top_height;
				}
				if (top_height > minLabel.valuePosition.y) {
					minLabel.valuePosition.y = top_height;
				}
			}
			// 下に行きすぎているときは行きすぎないようにする
			{
				// Keeps the baseline at least 4 px above the bottom of the bounds.
				if (bounds.height() - 4 < maxLabel.valuePosition.y) {
					maxLabel.valuePosition.y = bounds.height() - 4;
				}
				if (bounds.height() - 4 < minLabel.valuePosition.y) {
					minLabel.valuePosition.y = bounds.height() - 4;
				}
			}

			// Captions are placed after the clamping so they follow the final value position.
			maxLabel.labelPosition.x = maxLabel.valuePosition.x
					+ maxLabel.getValueWidth();
			maxLabel.labelPosition.y = maxLabel.valuePosition.y;

			minLabel.labelPosition.x = minLabel.valuePosition.x
					+ minLabel.getValueWidth();
			minLabel.labelPosition.y = minLabel.valuePosition.y;
		}
	}

	/**
	 * In edit mode the paints keep their defaults and no resources are loaded.
	 */
	private void initialize() {
		if (isInEditMode())
			return;
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		gridPaint.setStrokeCap(Paint.Cap.ROUND);

		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

		final Resources res = getResources();

		linePaint.setStrokeWidth(res.getDimension(R.dimen.graph_line_width));
		// Renders the whole view through a software layer drawn with linePaint.
		setLayerType(LAYER_TYPE_SOFTWARE, linePaint);

		otherLineWidth = res.getDimension(R.dimen.graph_other_line_width);
		centerLineWidth = res.getDimension(R.dimen.graph_center_line_width);
		tapRadius = res.getDimension(R.dimen.graph_tap_area);

		maxLabel.setup(FontUtil.getTypeface(getContext(), FontUtil.FontFace.ROMAN),
				(int) res.getDimension(R.dimen.detail_data_graph_min_max_font_size),
				res.getColor(R.color.black_font_color),
				res.getString(R.string.detail_data_max),
				FontUtil.getTypeface(getContext(), FontUtil.FontFace.MEDIUM),
				(int) res.getDimension(R.dimen.detail_data_graph_value_font_size),
				res.getColor(R.color.black_font_color));
		minLabel.setup(FontUtil.getTypeface(getContext(), FontUtil.FontFace.ROMAN),
				(int) res.getDimension(R.dimen.detail_data_graph_min_max_font_size),
				res.getColor(R.color.black_font_color),
				res.getString(R.string.detail_data_min),
				FontUtil.getTypeface(getContext(), FontUtil.FontFace.MEDIUM),
				(int) res.getDimension(R.dimen.detail_data_graph_value_font_size),
				res.getColor(R.color.black_font_color));
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(getResources().getDimension(
				R.dimen.detail_data_graph_right_label_text_size));
		// Right alignment is what lets drawGraph line the axis labels up at one column.
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setColor(getResources().getColor(
				R.color.detail_graph_lavel_color));
	}

	/**
	 * コンテンツを表示更新します。
	 */
	private void refresh() {
		invalidate();
	}

	/**
	 * Visible samples are rebuilt from the current window under the same lock drawGraph takes.
	 * With no width yet, only pendingLayout is set. A redraw is requested in both cases.
	 */
	public void reloadSamples() {
		synchronized (visibleSamples) {
			visibleSamples.clear();
			smoothedPoints.clear();
			visibleSamples.addAll(this
					.filterSamples(sourceSamples, start_time, end_time));

			if (layoutBounds.width() > 0) {
				layoutGraph(layoutBounds, sourceSamples, visibleSamples,
						timeScale, timeRange);

			} else {
				pendingLayout = true;
			}
		}
		refresh();
	}

	/**
	 * Stores the range; the shown drawing and layout code do not read these two fields.
	 */
	public void setLastRange(final long start, final long end) {
		this.lastStart = start;
		this.lastEnd = end;
	}

	/**
	 * Resets the range to 0..20 and refills the existing source list in place, so the lock object
	 * stays the same. Nothing is shown until reloadSamples runs.
	 */
	public void setSamples(final List<DataPoint> samples,
			final double timeScale) {
		this.maxValue = 20.0f;
		this.minValue = 0f;

		synchronized (sourceSamples) {
			sourceSamples.clear();
			for (final DataPoint d : samples) {
				sourceSamples.add(d);
			}
		}
	}

	public void setSamplesInRange(final List<DataPoint> samples,
			double max_range, double min_range) {
		// A span of at least 5 widens the range outward to multiples of 5 so the four grid steps
		// come out as whole numbers. Example: 3..17 becomes minValue 0, maxValue 20. A narrower
		// span gets a fixed height of 8 above the rounded-down minimum, e.g. 12.4..14 becomes 12..20.
		if (max_range - min_range >= 5) {
			this.maxValue = ((int) (max_range / 5.0f + 1)) * 5;
			this.minValue = ((int) Math.floor(min_range / 5.0f)) * 5;
		} else {
			this.maxValue = ((int) Math.floor(min_range) + 8);
			this.minValue = ((int) Math.floor(min_range));
		}

		synchronized (sourceSamples) {
			sourceSamples.clear();
			for (final DataPoint d : samples) {
				sourceSamples.add(d);
			}
		}
	}

	public void setTouchEnabled(final boolean enabled, final float tapRadius) {
		touchEnabled = enabled;
	}

	/**
	 * Only stores the window; filterSamples treats both ends as inclusive, and reloadSamples must
	 * be called to apply it.
	 */
	public void setTimeRange(final long start, final long end) {
		timeRange = (end - start);
		start_time = start;
		end_time = end;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		drawGraph(canvas);
	}

	@Override
	protected void onLayout(final boolean changed, final int left,
			final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		layoutBounds.set(left, top, right, bottom);
		// Spans from x 0 to the view's own width, with top and bottom taken from the parent
		// coordinates.
		fullBounds.set(0, top, getWidth(), bottom);

		// Completes a reload that ran before the view had a width; reloadSamples now finds
		// layoutBounds filled and can lay out.
		if (pendingLayout) {
			reloadSamples();
			pendingLayout = false;
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * グラフ種別をセットします
	 */
	public void setKind(final int kind) {
		this.kind = kind;
	}

	/**
	 * Both polylines read lineColor on every draw, so a new colour shows after the next
	 * invalidate.
	 */
	public void setLineColor(final int color) {
		lineColor = color;
		gridPaint.setColor(lineColor);
	}

	/**
	 * Takes effect the next time layoutGraph runs.
	 */
	public void setMargin(final int margin) {
		this.margin = margin;
	}

	public void setScale(final long scale) {
		timeScale = scale;
	}

	/**
	 * Read by both layoutGraph and drawGraph, so reloadSamples should follow to keep the line
	 * positions and the axis labels consistent.
	 */
	public void setValueOffset(final double value) {
		valueOffset = value;
	}
}
