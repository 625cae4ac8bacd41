/*
 * Carries the data for one bar of the monthly shot graph and draws it into a ShotBarHolder that
 * another item inflated. updateGraph stores the values and builds the graph data, the two setters
 * choose the spacer heights, and bindShotGraph then pushes both into the holder's views. The part
 * never inflates a row of its own.
 */
package com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.view.parts.AriakeShotGraph;

public class ShotGraphPart extends TimelineItem {
    AriakeShotGraph.ShotGraphData graphData;
    private int minValue = 0;
    private int maxValue = 0;
    private int averageValue = 0;
    private boolean pendingRefresh = false;
    private boolean hidden = false;
    private boolean visible = false;
    int topHeight = 0;
    int bottomHeight = 0;

    Fragment fragment;


    public ShotGraphPart(Fragment fragment){
        super(fragment);
        this.fragment = fragment;
    }

    /**
     * Returns null because this part owns no row; it draws only through bindShotGraph into a
     * holder created elsewhere.
     */
    @Override
    public View getView(Fragment fragment, int i, Context context, View view, LayoutInflater inflater) {
        return null;
    }

    public void setTopHeight(int height) {
        topHeight = height;
    }
    public void setBottomHeight(int height) {
        bottomHeight = height;
    }

    /**
     * Builds a new ShotGraphData on every call from all the arguments plus the stored fragment;
     * graphData stays null until the first call, and bindShotGraph hands it on as it is.
     */
    public void updateGraph(int min, int max, int average, int shots, int total_shot, float dateFontSize, float dateMargin, float margin){
        minValue = min;
        maxValue = max;
        averageValue = average;
        graphData = new AriakeShotGraph.ShotGraphData(min, max, average, shots, total_shot, fragment, dateFontSize, dateMargin, margin);
    }

    @Override
    public void onAttach(Fragment fragment) {
    }

    @Override
    public void onItemClick(Fragment fragment, AdapterView<?> adapterView, View view, int i, long l) {
        // Nop
    }

    @Override
    public void onSensorInfoUpdated(Fragment fragment, SensorInfo info, int connectionState) {
    }

    /**
     * Each spacer follows one stored height: a height above zero shows the spacer and sets that
     * height through the cached params, while zero or below hides it with GONE so the bar fills
     * the space. holder.graphView must be an AriakeShotGraph, or the cast throws
     * ClassCastException.
     */
    public void bindShotGraph(MonthlyItemHolder.ShotBarHolder holder){

        if(topHeight > 0) {
            holder.bottomMarginArea.setVisibility(View.VISIBLE);
            holder.bottomMarginParams.height = topHeight;
            holder.bottomMarginArea.setLayoutParams(holder.bottomMarginParams);
        } else{
            holder.bottomMarginArea.setVisibility(View.GONE);
        }
        if(bottomHeight > 0) {
            holder.topMarginArea.setVisibility(View.VISIBLE);
            holder.topMarginParams.height = bottomHeight;
            holder.topMarginArea.setLayoutParams(holder.topMarginParams);
        } else{
            holder.topMarginArea.setVisibility(View.GONE);
        }

        ((AriakeShotGraph)holder.graphView).set(graphData);
    }

    @Override
    public void setSelected(boolean b) {
        visible = b;
    }
    @Override
    public boolean isClickable(){
        return true;
    }
}
