/*
 * Shows a single character in a text view that it inflates into itself from a layout resource;
 * setCount replaces that character.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.draratro.smarttennissensor.R;

public class PlayerCardTotalShotCounterView extends FrameLayout {

    AriakeTextView counterText;

    public PlayerCardTotalShotCounterView(Context context) {
        super(context);
        initView(context);
    }

    public PlayerCardTotalShotCounterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerCardTotalShotCounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this view as the root adds the layout's views as children, so the lookup
        // below finds the text view.
        LayoutInflater.from(context).inflate(R.layout.playercard_template_totalshots_counter, this);
        counterText = (AriakeTextView)findViewById(R.id.playercard_totalshot_counter_text);
    }

    public void setCount(Character c) {
        // The boxed Character goes to String.valueOf(Object), so a null argument shows the text
        // "null".
        counterText.setText(String.valueOf(c));
    }
}
