/*
 * Holds the views of one monthly timeline row so that list items can fill recycled rows without
 * repeated lookups. inflate builds the row, then caches its areas, their layout params, 31
 * shot-bar holders and 10 racket and 10 shoe icon slots. After that, applyMode switches the row
 * between the date area and the sensor status area, and getAreaForMode hands the status area to
 * the item that binds it. Every cached field stays null until inflate runs, so inflate must come
 * before any other call. The owning item stores the holder as the row view's tag and sets index
 * and mode on it.
 */
package com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;

/**
 * タイムライン項目ビューを保持するクラス。
 */
public class MonthlyItemHolder {

    /** リスト項目レイアウト */
    public RelativeLayout rootLayout;

    /**
     * Set by the item that binds this holder: TimelineStartPart writes its own position and
     * MODE_START_AREA here, then passes mode to applyMode and getAreaForMode.
     */
    public int index;
    public int mode;

    /**
     * Shared by applyMode and getAreaForMode and the only mode that getAreaForMode maps to a view;
     * the other mode applyMode handles is the literal 7.
     */
    public static final int MODE_START_AREA = 4;


    /** 日付 */
    public TextView dateText;
    public TextView shotText;
    public RelativeLayout dateArea;
    public RelativeLayout textArea;
    public LinearLayout graphLayout;
    /**
     * Params captured once in inflate so a caller can change a size and set the same object back;
     * both stay null until inflate runs.
     */
    ViewGroup.LayoutParams dateAreaParams;
    ViewGroup.LayoutParams graphParams;

    public LinearLayout shoesContainer;
    public LinearLayout racketContainer;

    /**
     * Slot counts are fixed: 31 shot bars, 10 racket and 10 shoe icons. Each array's length drives
     * its loop in inflate, so the matching id array must hold at least that many ids, or inflate
     * throws ArrayIndexOutOfBoundsException.
     */
    ShotBarHolder[] shotGraphs = new ShotBarHolder[31];
    IconSlot[] racketSlots = new IconSlot[10];
    IconSlot[] shoeSlots = new IconSlot[10];

    public RelativeLayout dataArea = null;
    /**
     * Each holder has its own params object with width match_parent and height wrap_content;
     * TimelineStartPart overwrites the height with its start-area height before applying it to
     * rootLayout.
     */
    public AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

    ViewGroup.LayoutParams dataAreaParams;

    public View animationView;

    RelativeLayout.LayoutParams animationParams;

    /** ステータス表示View **/
    public RelativeLayout sensorStatusArea;


    /**
     * Position matters: element i is the id that inflate binds to shotGraphs[i], so
     * shotGraphIds[0] feeds the first bar. Reordering this array reorders the bars.
     */
    public int[] shotGraphIds = {
            R.id.timelineitem_monthly_shot_graph_01,
            R.id.timelineitem_monthly_shot_graph_02,
            R.id.timelineitem_monthly_shot_graph_03,
            R.id.timelineitem_monthly_shot_graph_04,
            R.id.timelineitem_monthly_shot_graph_05,
            R.id.timelineitem_monthly_shot_graph_06,
            R.id.timelineitem_monthly_shot_graph_07,
            R.id.timelineitem_monthly_shot_graph_08,
            R.id.timelineitem_monthly_shot_graph_09,
            R.id.timelineitem_monthly_shot_graph_10,
            R.id.timelineitem_monthly_shot_graph_11,
            R.id.timelineitem_monthly_shot_graph_12,
            R.id.timelineitem_monthly_shot_graph_13,
            R.id.timelineitem_monthly_shot_graph_14,
            R.id.timelineitem_monthly_shot_graph_15,
            R.id.timelineitem_monthly_shot_graph_16,
            R.id.timelineitem_monthly_shot_graph_17,
            R.id.timelineitem_monthly_shot_graph_18,
            R.id.timelineitem_monthly_shot_graph_19,
            R.id.timelineitem_monthly_shot_graph_20,
            R.id.timelineitem_monthly_shot_graph_21,
            R.id.timelineitem_monthly_shot_graph_22,
            R.id.timelineitem_monthly_shot_graph_23,
            R.id.timelineitem_monthly_shot_graph_24,
            R.id.timelineitem_monthly_shot_graph_25,
            R.id.timelineitem_monthly_shot_graph_26,
            R.id.timelineitem_monthly_shot_graph_27,
            R.id.timelineitem_monthly_shot_graph_28,
            R.id.timelineitem_monthly_shot_graph_29,
            R.id.timelineitem_monthly_shot_graph_30,
            R.id.timelineitem_monthly_shot_graph_31
    };
    public int[] racketIds = {
            R.id.timelineitem_monthly_racket01,
            R.id.timelineitem_monthly_racket02,
            R.id.timelineitem_monthly_racket03,
            R.id.timelineitem_monthly_racket04,
            R.id.timelineitem_monthly_racket05,
            R.id.timelineitem_monthly_racket06,
            R.id.timelineitem_monthly_racket07,
            R.id.timelineitem_monthly_racket08,
            R.id.timelineitem_monthly_racket09,
            R.id.timelineitem_monthly_racket10
    };
    public int[] shoeIds = {
            R.id.timelineitem_monthly_shoes01,
            R.id.timelineitem_monthly_shoes02,
            R.id.timelineitem_monthly_shoes03,
            R.id.timelineitem_monthly_shoes04,
            R.id.timelineitem_monthly_shoes05,
            R.id.timelineitem_monthly_shoes06,
            R.id.timelineitem_monthly_shoes07,
            R.id.timelineitem_monthly_shoes08,
            R.id.timelineitem_monthly_shoes09,
            R.id.timelineitem_monthly_shoes10
    };


    /** コンストラクタ */
    public MonthlyItemHolder() {}

    /**
     * Inflates with a null parent, so the XML layout_ attributes of the layout's root are not
     * applied and the caller must set params itself. Every child view is then found and cached.
     * context is not read. If the layout lacks any looked-up id, findViewById returns null and the
     * next getLayoutParams or bind call throws NullPointerException.
     */
    public View inflate(Context context, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.timelineitem_monthly_integ, null);

        rootLayout = (RelativeLayout)view.findViewById(R.id.timelineitem_monthly_integ_relative_rayout);
        dateText = (TextView)view.findViewById(R.id.timeline_item_monthly_date_text);
        shotText = (TextView)view.findViewById(R.id.timeline_item_monthly_shot_text);

        dateArea = (RelativeLayout)view.findViewById(R.id.timelineitem_monthly_date_rayout);
        dateAreaParams = dateArea.getLayoutParams();

        textArea = (RelativeLayout)view.findViewById(R.id.timeline_item_monthly_text_area);

        graphLayout = (LinearLayout)view.findViewById(R.id.timeline_item_monthly_graph_linear_layout);
        graphParams = graphLayout.getLayoutParams();
        graphLayout = (LinearLayout)view.findViewById(R.id.timeline_item_monthly_graph_linear_layout);
        graphParams = graphLayout.getLayoutParams();
        graphLayout = (LinearLayout)view.findViewById(R.id.timeline_item_monthly_graph_linear_layout);
        graphParams = graphLayout.getLayoutParams();


        dataArea = (RelativeLayout)view.findViewById(R.id.timeline_item_monthly_data_area);
        dataAreaParams = dataArea.getLayoutParams();

        // Bars and icon slots are searched under dateArea, not the whole view, so their ids must
        // sit inside the date area layout.
        for (int i = 0; i < shotGraphs.length; i++) {
            shotGraphs[i] = new ShotBarHolder();
            shotGraphs[i].bind((LinearLayout)dateArea.findViewById(shotGraphIds[i]));
        }

        // The container is found in the whole view, but its slots are searched only inside
        // dateArea.
        racketContainer = (LinearLayout)view.findViewById(R.id.timeline_item_monthly_racket_linear_layout);
        for (int i = 0; i < racketSlots.length; i++) {
            racketSlots[i] = new IconSlot();
            racketSlots[i].bind((RelativeLayout)dateArea.findViewById(racketIds[i]));
        }
        shoesContainer = (LinearLayout)view.findViewById(R.id.timeline_item_monthly_shoes_linear_layout);
        for (int i = 0; i < shoeSlots.length; i++) {
            shoeSlots[i] = new IconSlot();
            shoeSlots[i].bind((RelativeLayout)dateArea.findViewById(shoeIds[i]));
        }

        animationView = view.findViewById(R.id.timeline_item_monthly_animation_view);
        // The cast assumes the animation view's parent is a RelativeLayout; with any other parent
        // it throws ClassCastException.
        animationParams = (RelativeLayout.LayoutParams)animationView.getLayoutParams();

        sensorStatusArea = (RelativeLayout)view.findViewById(R.id.sensor_status_infomation_rayout);

        return view;
    }

    /**
     * 状態に応じたレイアウトエリアを取得します。
     * @param mode 表示モード
     * @return 対応するレイアウトエリア、該当しない場合はnull
     */
    public RelativeLayout getAreaForMode(int mode) {
        // Only MODE_START_AREA yields a view. Any other mode, including 7, returns null, so a
        // caller that dereferences the result must pass 4.
        RelativeLayout relativeLayout = null;
        switch (mode){
            case MODE_START_AREA:
                relativeLayout = sensorStatusArea;
                break;
            default:
                break;
        }
        return relativeLayout;
    }

    /**
     * Makes the two areas mutually exclusive: one becomes GONE, so it takes no space, and the
     * other VISIBLE. An unknown mode changes nothing, so a recycled row keeps whatever visibility
     * its last mode set.
     */
    public void applyMode(int mode) {
        switch (mode) {
            case MODE_START_AREA:
                dateArea.setVisibility(View.GONE);
                sensorStatusArea.setVisibility(View.VISIBLE);
                break;
            // 日付エリアを表示するモード
            case 7:
                sensorStatusArea.setVisibility(View.GONE);
                dateArea.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * One bar of the monthly shot graph: the graph view plus two spacer views.
     * ShotGraphPart.bindShotGraph sizes the spacers through the params cached here.
     */
    public class ShotBarHolder{
        LinearLayout layout;
        ViewGroup.LayoutParams layoutParams;
        View topMarginArea;
        View bottomMarginArea;
        View graphView;
        ViewGroup.LayoutParams bottomMarginParams;
        ViewGroup.LayoutParams topMarginParams;
        public ShotBarHolder() {
        }
        /**
         * linearLayout must be non-null and contain both spacer ids, or getLayoutParams throws
         * NullPointerException.
         */
        public void bind(LinearLayout linearLayout) {
            this.layout = linearLayout;
            layoutParams = linearLayout.getLayoutParams();
            graphView = linearLayout.findViewById(R.id.timelineitem_monthly_shot_graph_item);
            topMarginArea = linearLayout.findViewById(R.id.timelineitem_monthly_shot_graph_top_margin_area);
            bottomMarginArea = linearLayout.findViewById(R.id.timelineitem_monthly_shot_graph_bottom_margin_area);
            bottomMarginParams = bottomMarginArea.getLayoutParams();
            topMarginParams = topMarginArea.getLayoutParams();
        }
    }

    public class IconSlot{
        RelativeLayout layout;
        ViewGroup.LayoutParams layoutParams;
        public IconSlot() {}
        /**
         * Caches one icon slot and its params; a null relativeLayout throws NullPointerException
         * at getLayoutParams.
         */
        public void bind(RelativeLayout relativeLayout) {
            this.layout = relativeLayout;
            layoutParams = layout.getLayoutParams();
        }
    }

}
