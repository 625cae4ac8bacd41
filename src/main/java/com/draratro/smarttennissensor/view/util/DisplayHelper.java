package com.draratro.smarttennissensor.view.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * 画面情報を取得する。
 */
public final class DisplayHelper {
    /**
     * Display。
     */
    Display display;

    /**
     * 1dpあたりの密度。
     */
    private float density;

    /**
     * DisplayHelperのコンストラクタ。
     * @param context Application Context
     */
    public DisplayHelper(Context context) {
        // Density is read once, so a later configuration change is not picked up.
        this.density = context.getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.display = wm.getDefaultDisplay();
    }

    /**
     * 画面の高さを取得する（in px）。
     * @return 高さ（in px）
     */
    public int getDisplayHeight() {
        return display.getHeight();
    }
    /**
     * 変換処理（DP to PX）。
     * @param dp DPの大きさ
     * @return 変換後の大きさ（in PX）
     */
    public int dpToPx(int dp) {
        // Truncates toward zero: 10 dp at density 1.5 gives 15 px, 3 dp at 1.33 gives 3 px.
        return (int) (dp * this.density);
    }

    private static int DEFAULT_SIZE = 52;

    /**
     * 画面の幅を取得する（in px）。
     * @return 幅（in px）
     */
    public int getDisplayWidth() {
        return display.getWidth();
    }

    /**
     * 画面回転情報を取得する。
     * @return 画面回転情報
     */
    public int getRotation() {
        return display.getRotation();
    }
  /**
  * 画面サイズを取得する（in px）。
  * @return Point
  */
 public Point getDisplaySize() {
     Point pointSize = new Point();
     display.getSize(pointSize);
     return pointSize;
 }
}
