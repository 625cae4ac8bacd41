/*
 * A ListView for the monthly timeline that adds no behaviour. Its three constructors only pass
 * their arguments through, so it can be created in code or inflated from layout XML.
 */
package com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TimeLineMonthlyListView extends ListView {

    public TimeLineMonthlyListView(Context context) {
        super(context);
    }

    public TimeLineMonthlyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeLineMonthlyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
