/*
 * Draws a horizontal line with up to 1000 slots, each able to show a numbered tag marker and a
 * colored dot, and scrolls them leftward over time. Public calls only post messages; the handler
 * callback edits the tagNumbers and dotColors arrays and invalidates, so changes land on the
 * handler's thread. While animating, each onDraw posts the next shift message when none is
 * pending, no sooner than 30 ms after the last, so drawing and shifting drive each other.
 * setTagBtnWidth must run after layout, since it places every slot from the view's width and sends
 * the first shift.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.util.Arrays;

public class TagMarker extends View {

    private boolean animating = false;
    private Bitmap tagBitmap = null;
    private int[] tagNumbers;
    private RectF[] tagRects;
    private int tagTextSize;
    private Rect lineRect;
    private int dotSize;
    private int[] dotColors;
    private DotPosition[] dotPositions;
    private int dotStrokeSize;

    private Typeface tagTypeface;

    private Paint textPaint;
    private Paint linePaint;
    private int textOffsetY;

    private long lastFrameTime = 0;

    private Handler messageHandler;

    private static final int MESSAGE_ANIMATION = 0;
    private static final int MESSAGE_CLEAR = 1;
    private static final int MESSAGE_ADD_TAG = 2;
    private static final int MESSAGE_SET_COLOR = 3;
    private static final int THROTTLE_MSECS = 30;
    /**
     * Upcoming shift messages that move 10 slots instead of 1; adding a tag sets it to 7, so the
     * tag travels 70 slots quickly before slowing to one slot per message.
     */
    private int pendingShiftSteps = 1;


    /**
     * lastTick is the previous post time; 12 ms after it the message is delayed 18 ms, and 45 ms
     * after it goes out at once.
     */
    private void postMessageThrottled(int type, long lastTick) {
        long elapsedPaintTime = System.currentTimeMillis() - lastTick;

        // 前回から閾値未満なら残り時間だけ遅らせて送信する
        if (elapsedPaintTime < THROTTLE_MSECS) {
            long remaining = THROTTLE_MSECS - elapsedPaintTime;
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(type), remaining);
        } else {
            messageHandler.obtainMessage(type).sendToTarget();
        }
    }

    public TagMarker(Context context) {
        super(context);
        initView(context);
    }

    public TagMarker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagMarker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_SET_COLOR:
                        // The color goes to slot 0, the same slot a new tag number takes, and
                        // moves with the next shift like any other slot.
                        synchronized (dotColors) {
                            dotColors[0] = msg.arg1;
                        }
                        redraw();
                        break;
                    case MESSAGE_ANIMATION:

                        // タグ追加直後は一度に10コマずつ進める
                        int loopCount = 1;
                        if (pendingShiftSteps > 0) {
                            pendingShiftSteps--;
                            loopCount = 10;
                        }
                        // Each pass moves every entry one slot toward the higher index, dropping
                        // the last slot's entry, and empties slot 0 with -1 or transparent.
                        for (int i = 0; i < loopCount; ++i) {
                            synchronized (tagNumbers) {
                                for (int j = tagNumbers.length - 1; j > 0; --j) {
                                    tagNumbers[j] = tagNumbers[j - 1];
                                }
                                tagNumbers[0] = -1;
                            }

                            synchronized (dotColors) {
                                for (int j = dotColors.length - 1; j > 0; --j) {
                                    dotColors[j] = dotColors[j - 1];
                                }
                                dotColors[0] = Color.TRANSPARENT;
                            }
                        }
                        redraw();
                        break;

                    case MESSAGE_ADD_TAG:
                        synchronized (tagNumbers) {
                            // 受け取った打数番号を先頭となるindex0の場所にセット
                            tagNumbers[0] = msg.arg1;
                        }
                        pendingShiftSteps = 7;
                        redraw();
                        break;

                    case MESSAGE_CLEAR:
                        synchronized (tagNumbers) {
                            Arrays.fill(tagNumbers, -1);
                        }

                        synchronized (dotColors) {
                            Arrays.fill(dotColors, Color.TRANSPARENT);
                        }
                        redraw();
                        break;
                }
                return false;
            }
        });

        // In the layout editor only the handler is created; arrays, bitmap and paints stay null,
        // and onDraw returns early for the same case.
        if (isInEditMode() == true) {
            return;
        }
        // Slot arrays all have 1000 entries indexed alike: slot 0 is rightmost and higher indexes
        // sit further left.
        tagNumbers = new int[1000];
        tagRects = new RectF[1000];
        Arrays.fill(tagNumbers, -1);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        tagBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.live_type_marker, options);

        textPaint = new Paint();
        if (!isInEditMode()) {
            tagTypeface = FontUtil.getTypeface(
                    getContext(),
                    FontUtil.FontFace.ROMAN);
            textPaint.setTypeface(tagTypeface);
        }
        textPaint.setAntiAlias(true);

        for (int i = 0; i < tagRects.length; ++i) {
            tagRects[i] = new RectF();
        }

        // 線
        lineRect = new Rect();
        linePaint = new Paint();
        linePaint.setColor(Color.argb(255, 200, 200, 200));


        // 色反映のドット
        dotColors = new int[1000];
        dotPositions = new DotPosition[1000];
        Arrays.fill(dotColors, Color.TRANSPARENT);
        dotSize = (int) getResources().getDimension(R.dimen.live_monitor_size_dot);
        // Outer diameter of the white ring; the colored dot of dotSize is drawn inside it.
        dotStrokeSize = dotSize + (int) getResources().getDimension(R.dimen.live_monitor_stroke_dot);

        for (int i = 0; i < dotPositions.length; i++) {
            dotPositions[i] = new DotPosition();
        }
    }


    private void redraw() {
        invalidate();
    }


    /**
     * Only sets the flag and the throttle reference time; the next onDraw starts the shift loop.
     */
    public void startAnimation() {
        animating = true;
        lastFrameTime = System.currentTimeMillis();
    }

    public void addTagNumber(int number) {
        messageHandler.obtainMessage(MESSAGE_ADD_TAG, number, 0).sendToTarget();
    }

    /**
     * ショットデータに応じた色を先頭のドットにセットする
     */
    public void setShotColor(ShotData data) {
        int color = ShotDataUtil.createViewShotData(data, getContext()).color;
        messageHandler.obtainMessage(MESSAGE_SET_COLOR, color, 0).sendToTarget();
    }

    public void stopAnimation() {
        animating = false;
        clearTags();
        pauseAnimation();
    }

    public void pauseAnimation() {
        animating = false;
    }

    public void clearTags() {
        messageHandler.obtainMessage(MESSAGE_CLEAR).sendToTarget();
    }

    /**
     * Removes pending messages of all four types, 0 to 3, along with the bitmap.
     */
    public void release() {
        if (tagBitmap != null) {
            tagBitmap.recycle();
            tagBitmap = null;
        }

        for (int m = 0; m < 4; ++m) {
            if (messageHandler.hasMessages(m)) {
                messageHandler.removeMessages(m);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() == true) {
            return;
        }

        // 線を引く
        canvas.drawRect(lineRect, linePaint);

        // 数値を描画
        synchronized (tagNumbers) {
            // Drawing from the highest slot down lets markers nearer slot 0 paint over older ones
            // they overlap.
            for (int i = tagNumbers.length - 1; i >= 0; i--) {
                if (tagNumbers[i] != -1) {

                    textPaint.setColor(Color.WHITE);
                    canvas.drawBitmap(tagBitmap, null, tagRects[i], null);

                    // %02d pads to two digits, so 7 becomes 07 while 123 stays 123; the text is
                    // centered on the marker with its baseline at text height plus textOffsetY.
                    String numberText = String.format("%02d", tagNumbers[i]);
                    int textWidth = (int) FontUtil.getTextWidth(numberText,
                            tagTypeface,
                            tagTextSize);
                    int textHeight = (int) FontUtil.getTextHeight(tagTypeface,
                            tagTextSize);
                    float x = tagRects[i].centerX() - textWidth / 2;
                    int y = textHeight + textOffsetY;
                    canvas.drawText(numberText, x, y, textPaint);

                }
            }
        }


        synchronized (dotColors) {
            // Every white ring is drawn before any fill, so a neighbor's ring never covers a dot's
            // color; textPaint is reused, so its color is set before each draw.
            for (int j = dotColors.length - 1; j >= 0; j--) {
                if (dotColors[j] != Color.TRANSPARENT) {

                    // 丸囲み
                    textPaint.setColor(Color.WHITE);
                    canvas.drawCircle(
                            dotPositions[j].dotX,
                            dotPositions[j].dotY,
                            dotStrokeSize / 2,
                            textPaint);

                }
            }

            for (int j = dotColors.length - 1; j >= 0; j--) {
                if (dotColors[j] != Color.TRANSPARENT) {

                    // 丸
                    textPaint.setColor(dotColors[j]);
                    canvas.drawCircle(
                            dotPositions[j].dotX,
                            dotPositions[j].dotY,
                            dotSize / 2,
                            textPaint);
                }
            }
        }

        // Checking for a queued shift keeps repeated draws from stacking messages; the shift's
        // redraw brings onDraw back here.
        if (animating && !messageHandler.hasMessages(MESSAGE_ANIMATION)) {
            postMessageThrottled(MESSAGE_ANIMATION, lastFrameTime);
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Slot 0's marker and dot are centered width/2 in from the view's right edge, and the line
     * runs from x 0 to that center.
     */
    public void setTagBtnWidth(int width) {
        Resources res = getResources();
        tagTextSize = (int) res.getDimension(R.dimen.live_monitor_textsize_tagnumber);
        textPaint.setTextSize(tagTextSize);

        int bitmapHeight = tagBitmap.getHeight();
        int bitmapWidth = tagBitmap.getWidth();
        int left = getWidth() - width / 2 - bitmapWidth / 2;
        // Spreads 1000 slots from slot 0 to just past the left edge. For a 1000 px view, width 200
        // and a 40 px bitmap, left is 880, each step 0.92 px, and slot 999 starts near -39 px with
        // under 1 px on screen.
        float eachWidth = (left + bitmapWidth) / 1000f;
        for (int n = 0; n < tagRects.length; n++) {
            tagRects[n].top = res.getDimension(R.dimen.live_monitor_margin_top_tag_marker);
            tagRects[n].bottom = tagRects[n].top + bitmapHeight;
            tagRects[n].left = left - n * eachWidth;
            tagRects[n].right = tagRects[n].left + bitmapWidth;
        }

        // 線をセット
        lineRect.top = (int) res.getDimension(R.dimen.live_monitor_height_tag_line);
        lineRect.left = 0;
        lineRect.right = bitmapWidth / 2 + left;
        lineRect.bottom = lineRect.top
                + (int) res.getDimension(R.dimen.live_monitor_thickness_tag_line);

        // オフセット
        textOffsetY = (int) res.getDimension(R.dimen.live_monitor_margin_top_tag_marker_text)
                + (int) res.getDimension(R.dimen.live_monitor_margin_top_tag_marker)
                + (int) res.getDimension(R.dimen.live_monitor_margin_top_tag_marker_text_margin);

        // 色変更するドットの位置をセット
        int dotLeft = getWidth() - width / 2;
        // Dots sit at the line's vertical middle, and their spacing likewise puts slot 999 about
        // one ring diameter left of x 0.
        int dotTop = lineRect.top + (int) res.getDimension(R.dimen.live_monitor_thickness_tag_line)
                / 2;

        float eachDotLeft = (dotLeft + dotStrokeSize) / 1000f;
        for (int i = 0; i < dotPositions.length; i++) {
            dotPositions[i].dotX = dotLeft - i * eachDotLeft;
            dotPositions[i].dotY = dotTop;
        }

        // One direct shift starts the draw and shift loop once positions are known.
        messageHandler.obtainMessage(MESSAGE_ANIMATION).sendToTarget();
    }

    private class DotPosition {
        float dotX;
        float dotY;
    }
}
