/*
 * Builds a heat map from spots: each spot's count is painted as a blurred black circle whose alpha
 * scales with the count relative to the highest count. Native code then maps the density image
 * through a 257-entry color table. addSpots registers spots and updateRange counts hits. render
 * paints and colorizes on an AsyncTask over a copy of the spot list. The Handler receives
 * completion or cancellation, clears the rendering flag, starts one queued render and notifies the
 * listener.
 */
package com.draratro.smarttennissensor.view.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;

/**
 * Heart Map uses blur circles of alpha to draw a gray-scale density image. This representation is then used to asynchronously generate a
 * colored version through a color table.
 *
 */
public class Heartmap {
	static {
		// Loads the JNI library that implements nativeColorize, once, when the class initializes.
		System.loadLibrary("HEARTMAP_jni");
	}

	static private String TAG = "Heartmap";
	private RenderTask renderTask;
	private Bitmap renderedBitmap;
	boolean cacheValid = false;
	/**
	 * When true, the constructor also allocates colorBitmap, and results are drawn through
	 * drawSpots with outlines and counts; it is false here.
	 */
	boolean dualLayer = false;

	public static class Spot {
		protected int colorIndex;
		protected RectF bounds;
		protected float centerX, centerY;
		protected float blurRadius, radius;
		/**
		 * Hit count; only CountedSpot changes it, and spots at 0 are skipped when painting.
		 */
		protected int count;

		public Spot(RectF bounds, float blurRadius, float radius, int colorIndex) {
			super();
			this.colorIndex = colorIndex;
			this.bounds = bounds;
			this.centerX = bounds.left + bounds.width() / 2;
			this.centerY = bounds.top + bounds.height() / 2;
			this.blurRadius = blurRadius;
			this.radius = radius;
		}
	}

	private class CountedSpot extends Spot {
		CountedSpot(Spot s) {
			super(s.bounds, s.blurRadius, s.radius, s.colorIndex);
		}

		int incrementCount() {
			count++;
			return count;
		}

		int setCount(int n) {
			count = n;
			return count;
		}
	}

	/**
	 * Guarded by its own monitor where it is mutated or iterated. render hands the task a shallow
	 * clone, so the task's list is fixed while the spot objects and their counts stay shared.
	 */
	private ArrayList<CountedSpot> spots = new ArrayList<CountedSpot>();

	int[] colorTable;

	private Colorizer colorizer = new Colorizer();

	/**
	 * maxValue is the highest count seen and sets the full-opacity level in drawSpot; reset
	 * returns both fields to 0.
	 */
	private int minValue = 0;
	private int maxValue = 0;

	private Bitmap scratchBitmap;
	private Bitmap densityBitmap;
	private Canvas densityCanvas;

	private Bitmap auxBitmap;
	private Canvas auxCanvas;

	private Bitmap colorBitmap;
	private Canvas colorCanvas;

	private Bitmap pendingBitmap = null;
	/**
	 * rendering stays true from the task's start until the Handler processes its result.
	 * renderQueued records render calls made in that time, so exactly one more render follows.
	 */
	private boolean renderQueued = false;
	private boolean rendering = false;
	private boolean rendered = false;

	/**
	 * Added to every count in drawSpot; with 0, alpha is count / maxValue * 255.
	 */
	private int offset = 0;

	private HeartmapListener listener = null;

	private Rect bounds = new Rect();

	public interface HeartmapListener extends EventListener {
		public void onRendered(Bitmap bitmap);

		public void onCancelled2();
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that constructs the Heartmap;
	 * message 0 means rendered and 1 means cancelled.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // rendered
				rendering = false;
				rendered = true;
				// The queued render starts before the listener call, so the listener may wait on
				// the density lock held by that new task.
				if (renderQueued) {
					renderQueued = false;
					render();
				}
				if (listener != null) {
					synchronized (densityBitmap) {
						listener.onRendered(renderedBitmap);
					}
				}
				break;

			case 1:
				rendering = false;
				if (listener != null) {
					listener.onCancelled2();
				}
				if (renderQueued) {
					renderQueued = false;
					render();
				}
				break;
			}
			return false;
		}
	});

	public Heartmap(Context c, Rect bounds, HeartmapListener listener) {
		this.bounds = bounds;
		// All working bitmaps match the bounds size, so bounds needs a positive width and height.
		scratchBitmap = Bitmap.createBitmap(this.bounds.width(), this.bounds.height(), Config.ARGB_8888);
		densityBitmap = Bitmap.createBitmap(this.bounds.width(), this.bounds.height(), Config.ARGB_8888);
		auxBitmap = Bitmap.createBitmap(this.bounds.width(), this.bounds.height(), Config.ARGB_8888);
		densityCanvas = new Canvas(densityBitmap);
		auxCanvas = new Canvas(auxBitmap);
		this.listener = listener;

		if (dualLayer) {
			colorBitmap = Bitmap.createBitmap(this.bounds.width(), this.bounds.height(), Config.ARGB_8888);
			colorCanvas = new Canvas(colorBitmap);

		}
		// The spot list is still empty here, so render does nothing; the color table is built next
		// and must exist before any render colorizes.
		clearAndRender();
		initColorizer();
	}

	/**
	 * Zeroes the range, clears the buffers and sets every count to 0, but keeps the registered
	 * spots.
	 */
	public void reset() {
		minValue = 0;
		maxValue = 0;
		clearBuffers();
		resetCounts();
	}

	private class Colorizer {
		RectF bounds = new RectF();

		/**
		 * Copies the pixels into an int array, has native code map them through colorTable, and
		 * wraps the output in a new bitmap of the same size.
		 */
		Bitmap colorize(Bitmap grayscaleBitmap) {
			int h = grayscaleBitmap.getHeight();
			int w = grayscaleBitmap.getWidth();
			int[] intColorBuffer = new int[w * h];
			int[] intColorBufferGrayScale = new int[w * h];
			grayscaleBitmap.copyPixelsToBuffer(IntBuffer.wrap(intColorBufferGrayScale));

			nativeColorize(intColorBufferGrayScale, intColorBuffer, intColorBufferGrayScale.length, colorTable);
			Bitmap colorizedBitmap = Bitmap.createBitmap(intColorBuffer, w, h, Config.ARGB_8888);
			if (pendingBitmap != null) {
			}

			return colorizedBitmap;
		}

		/**
		 * Index 0 is blue. Then four ramps of 64 entries each step one channel by 4 with clamping:
		 * green up over 1–64 toward cyan, blue down over 65–128 toward green, red up over 129–192
		 * toward yellow, and green down over 193–256, ending at pure red.
		 */
		void buildColorTable() {
			int red = 0;
			int green = 0;
			int blue = 0xFF;
			colorTable = new int[257];

			for (int n = 0; n <= 256; ++n) {
				if (n < 1) {
					colorTable[n] = 0xFF0000FF; // blue
				} else if (green < 255 && blue == 255 && red == 0) {
					green += 4;
					if (green > 0xFF)
						green = 0xFF;
					colorTable[n] = Color.argb(255, red, green, blue);
				} else if (green == 255 && blue > 0 && red == 0) {
					blue -= 4;
					if (blue < 0)
						blue = 0;
					colorTable[n] = Color.argb(255, red, green, blue);
				} else if (green == 255 && blue == 0 && red < 255) {
					red += 4;
					if (red > 255)
						red = 255;
					colorTable[n] = Color.argb(255, red, green, blue);
				} else if (green > 0 && blue == 0 && red == 255) {
					green -= 4;
					if (green < 0)
						green = 0;
					colorTable[n] = Color.argb(255, red, green, blue);
				} else {
					colorTable[n] = 0xFFFF0000; // red
				}
			}

			bounds.set(1000f, 1000f, 0f, 0f);
		}

		void drawSpot(float centerX, float centerY, float blurRadius, float radius, int count, Canvas canvas) {
			int offsetCount = (int) (count + offset);

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// Alpha is the count's share of the maximum: with offset 0, count 3 and maxValue 6
			// give 127. The cap keeps any count above maxValue at full opacity, and with maxValue
			// 0 the raw count is used.
			float colorByteF = offsetCount;
			if (maxValue > 0) {
				colorByteF = offsetCount / (float) (maxValue + offset) * (255 - offset);
				if (colorByteF > 255) {
					colorByteF = 255;
				}
			}

			paint.setColor(Color.argb((int) colorByteF, 0, 0, 0));
			paint.setStyle(Style.FILL);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
			// only blur if the count is non zero
			if (offsetCount - offset != 0) {
				paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
			}
			canvas.drawCircle(centerX, centerY, blurRadius, paint);
		}
	}

	/**
	 * Indexes beyond the list are ignored. maxValue only rises until reset, so alpha stays
	 * relative to the highest count so far.
	 */
	public void updateRange(int index) {
		synchronized (spots) {
			if (index < spots.size()) {
				int count = spots.get(index).incrementCount();
				maxValue = Math.max(maxValue, count);
				minValue = Math.min(minValue, count);
			}
		}
	}

	/**
	 * Clears the canvas, then for each spot draws the colorized image, the outline of the spot's
	 * bounds, a center dot and its count as text.
	 */
	public void drawSpots(Canvas c, Bitmap colorizedBitmap) {
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		synchronized (spots) {
			Iterator<CountedSpot> it = spots.iterator();
			while (it.hasNext()) {
				CountedSpot spot = it.next();
				Paint p = new Paint();
				p.setColor(Color.BLACK);
				p.setTextSize(20);
				p.setShadowLayer(1, 1, 1, Color.WHITE);
				c.drawBitmap(colorizedBitmap, 0, 0, p);
				c.drawLine(spot.bounds.left, spot.bounds.top, spot.bounds.left, spot.bounds.bottom, p);
				c.drawLine(spot.bounds.right, spot.bounds.top, spot.bounds.right, spot.bounds.bottom, p);
				c.drawLine(spot.bounds.left, spot.bounds.top, spot.bounds.right, spot.bounds.top, p);
				c.drawLine(spot.bounds.left, spot.bounds.bottom, spot.bounds.right, spot.bounds.bottom, p);
				c.drawCircle(spot.centerX, spot.centerY, 2, p);
				c.drawText(spot.count + "", spot.centerX, spot.centerY, p);
			}
		}
	}

	/**
	 * Accepts only an array of exactly 26 spots and appends a counted copy of each, starting at
	 * count 0. Any other length adds nothing and returns false, and repeated calls keep appending.
	 */
	public boolean addSpots(final Spot[] spots) {
		boolean result = false;
		Spot[] localSpots = null;
		if (spots.length == 26) {
			localSpots = spots;
			for (Spot spot : localSpots) {
				this.spots.add(new CountedSpot(spot));
			}

			result = true;
		}
		return result;
	}

	private class RenderTask extends AsyncTask<Object, Object, Object> {

		/**
		 * In dual-layer mode the result is a copy, because colorBitmap is redrawn on every render;
		 * otherwise the freshly colorized bitmap is copied into a mutable one.
		 */
		void colorizeToResult() {
			if (dualLayer) {
				drawSpots(colorCanvas, colorizer.colorize(densityBitmap));
				renderedBitmap = colorBitmap.copy(Config.ARGB_8888, true);
			} else {
				Bitmap localColorizedBitmap = colorizer.colorize(densityBitmap);
				Bitmap transform = localColorizedBitmap.copy(Bitmap.Config.ARGB_8888, true);
				renderedBitmap = transform;
			}
		}

		void paintSpots(ArrayList<CountedSpot> listSpot, Canvas c) {
			// Starts from a cleared canvas, so each render repaints every spot from its current
			// count.
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			Paint paint = new Paint();
			paint.setStyle(Style.FILL);
			paint.setColor(0x01000000);

			synchronized (listSpot) {

				for (Spot spot : listSpot) {
					if (spot.count > 0) {
						colorizer.drawSpot(spot.centerX, spot.centerY, spot.blurRadius, spot.radius, spot.count, c);
					}
				}

			}
		}

		@Override
		protected Object doInBackground(Object... value) {
			ArrayList<CountedSpot> spots = (ArrayList<CountedSpot>) value[0];
			// Holds the density bitmap's monitor across painting and colorizing; the Handler takes
			// the same monitor for the listener callback.
			synchronized (densityBitmap) {
				paintSpots(spots, densityCanvas);
				colorizeToResult();
			}
			return null;
		}

		/**
		 * After cancel, AsyncTask calls this on the main thread instead of onPostExecute; it posts
		 * message 1 so the Handler clears the flag and runs any queued render.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			handler.obtainMessage(1).sendToTarget();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			handler.obtainMessage(0).sendToTarget();
		}
	}

	/**
	 * Does nothing while no spots are registered. During a running render a call only sets
	 * renderQueued, so any number of such calls yields one follow-up render.
	 */
	public void render() {
		if (spots.size() > 0) {
			if (!rendering) {
				if (renderTask != null) {
					renderTask = null;
				}
				rendering = true;						
				renderTask = new RenderTask();
				renderTask.execute(spots.clone());
			} else {
				renderQueued = true;
			}
		}
	}

	/**
	 * cancel(true) may interrupt the background thread; the outcome arrives at the Handler as
	 * message 1.
	 */
	public void cancelRender() {
		if (renderTask != null) {
			renderTask.cancel(true);
		}
	}

	void clearBuffers() {
		densityCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (dualLayer) {
			colorCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		scratchBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Config.ARGB_8888);
	}

	void initColorizer() {
		colorizer.buildColorTable();
	}

	/**
	 * Because all spots are removed first, the render that follows starts no task.
	 */
	void clearAndRender() {
		synchronized (spots) {
			spots.clear();
		}
		render();
	}

	void resetCounts() {
		synchronized (spots) {
			Iterator<CountedSpot> it = spots.iterator();
			while (it.hasNext()) {
				CountedSpot spot = it.next();
				spot.setCount(0);
			}
		}
	}

	/**
	 * Maps length gray-scale pixels from bufIn to colors in bufOut using colorTable, in the JNI
	 * library.
	 */
	private native void nativeColorize(int[] bufIn, int[] bufOut, int length, int[] colorTable);
}
