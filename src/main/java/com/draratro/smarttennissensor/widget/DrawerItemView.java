/*
 * Renders one navigation drawer entry by inflating a layout into this RelativeLayout and filling
 * its icon and text from a DrawerItem. Enabled or highlighted entries get the normal icon and full
 * black text; other entries get the disabled icon and the a40 text color. A static helper also
 * turns raw swing type numbers into display labels.
 */
package com.draratro.smarttennissensor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.NavigationDrawerFragment;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

/**
 * ナビゲーションメニューで使用するアイテム用Viewです。
 *
 */
public class DrawerItemView extends RelativeLayout {
    // ナビゲーションドロワーに登録されるアイテム
    private NavigationDrawerFragment.DrawerItem item;

    // アイコン
    private ImageView icon;

    // メニュー文言
    private AriakeTextView text;

    // 画面右側に描画されるアイコン
    private ImageView rightIcon;

    /**
     * コンストラクター
     *
     * @param context コンテキスト
     * @param item アイテム
     */
    public DrawerItemView(Context context, NavigationDrawerFragment.DrawerItem item) {
        super(context);
        // The item must be stored before inflateViews runs, because that method reads enabled,
        // both icon ids and titleRes from it.
        this.item = item;
        inflateViews(context);
    }

    /**
     * レイアウトの読み込みを行います。
     */
    private void inflateViews(Context context) {
        // Passing this as the root attaches the inflated views to this layout, so the returned
        // view is this layout and the lookups below search it.
        View view = LayoutInflater.from(context).inflate(
                R.layout.ariake_drawer_item, this);

        icon = (ImageView)view.findViewById(R.id.drawer_item_icon);
        text = (AriakeTextView)view.findViewById(R.id.drawer_item_text);

        int colorId = item.enabled ? R.color.black_font_color
                : R.color.black_font_color_a40;
        text.setTextColor(getResources().getColor(colorId));

        int id = item.enabled ? item.normalIconRes : item.disabledIconRes;
        icon.setImageResource(id);
        text.setText(item.titleRes);

        rightIcon = (ImageView)view.findViewById(R.id.drawer_item_right_icon);
    }

    /**
     * アイテムのハイライト処理を行います。
     *
     * @param highlight ハイライトの有無
     */
    public void applyHighlight(boolean highlight) {
        // The highlight state replaces the look chosen at construction: a disabled item given true
        // shows the normal icon and full black text.
        int id = highlight ? item.normalIconRes : item.disabledIconRes;
        icon.setImageResource(id);

        int colorId = highlight ? R.color.black_font_color
                : R.color.black_font_color_a40;
        text.setTextColor(getResources().getColor(colorId));
    }

    /**
     * 表示しているアイテムを取得します。
     *
     * @return アイテム
     */
    public NavigationDrawerFragment.DrawerItem getItem() {
        return item;
    }

    /**
     * Name of a raw swing type (0 = forehand top spin ... 7 = serve); -1 names all types.
     * The raw types are ShotDataUtil.SwingType's codes less one; an unknown type is named as no swing.
     */
    public static String getSwingTypeName(Context context, int swingType) {
        // The raw value is shifted up by one to get the SwingType code: raw 7 looks up code 8 and
        // raw -1 looks up code 0. Any code for which fromCode returns null gets the TypeNotSwing
        // label.
        ShotDataUtil.SwingType type = ShotDataUtil.SwingType.fromCode(swingType + 1);
        if (type == null) {
            type = ShotDataUtil.SwingType.TypeNotSwing;
        }
        return type.getLabel(context);
    }

}
