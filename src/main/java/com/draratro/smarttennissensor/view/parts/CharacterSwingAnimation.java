/*
 * Shows a tennis character's swing as a frame animation. setSwing or showIdleFrame loads an
 * animation-list drawable and keeps it in animation. playAnimation restarts and starts that
 * animation, and release stops it and clears the image. setDominantArm mirrors the whole view
 * about its vertical axis.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.SwingCategory;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.SwingType;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.ViewShotData;

public class CharacterSwingAnimation extends ImageView {

    /**
     * Set only by setDominantArm, so the rotation is reset only when this view mirrored itself
     * earlier.
     */
    private boolean mirrored = false;

    private AnimationDrawable animation;

    public CharacterSwingAnimation(Context context) {
        super(context);
        setup(context);
    }

    public CharacterSwingAnimation(Context context, AttributeSet attrs) {
        this(context,attrs, 0);
    }

    public CharacterSwingAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
    }

    public void resetAnimation() {
    }

    public void showWaitFrame() {
        setImageDrawable(getResources().getDrawable(R.drawable.wait_01));
    }

    public void showIdleFrame() {
        setImageDrawable(getResources().getDrawable(R.drawable.character_notswing));
        // The cast requires the drawable resource to be an animation-list; any other drawable type
        // throws ClassCastException.
        animation = (AnimationDrawable) this.getDrawable();
    }

    public void playAnimation() {
        if (animation!=null) {
            // Passing restart as true makes the animation begin again from its first frame before
            // start runs.
            animation.setVisible(true, true);
            animation.start();
        }
        setVisibility(VISIBLE);
    }

    /** Stops the running frames and drops the drawable. */
    public void release() {
        if (animation != null) {
            // Stopping before dropping the reference halts the frame callbacks on the old
            // drawable.
            animation.stop();
            animation = null;
        }
        setImageDrawable(null);
    }

    public void setDominantArm(boolean dominant) {
        if (dominant) {
            // A 180 degree turn about the Y axis shows the view mirrored left to right.
            setRotationY(180);
            mirrored = true;
        } else {
            if (mirrored) {
                setRotationY(0);
                mirrored = false;
            }
        }
    }

    public void setSwing(ShotData data) {
        ViewShotData viewData = ShotDataUtil.createViewShotData(data, getContext());
        // A volley detail picks the volley drawable and any other detail picks the stroke one. A
        // category other than forehand, backhand or overhand leaves both the drawable and
        // animation unchanged.
        if (viewData.swingType==SwingCategory.TypeForehand) {
            if (viewData.swingTypeDetail==SwingType.TypeForehandVolley) {
                setImageDrawable(getResources().getDrawable(R.drawable.character_forehand_volley));
            } else {
                setImageDrawable(getResources().getDrawable(R.drawable.character_forehand_stroke));
            }
            animation = (AnimationDrawable) this.getDrawable();
        } if (viewData.swingType==SwingCategory.TypeBackhand) {
            if (viewData.swingTypeDetail==SwingType.TypeBackhandVolley) {
                setImageDrawable(getResources().getDrawable(R.drawable.character_backhand_volley));
            } else {
                setImageDrawable(getResources().getDrawable(R.drawable.character_backhand_stroke));
            }
            animation = (AnimationDrawable) this.getDrawable();
        } if (viewData.swingType==SwingCategory.TypeOverhand) {
            setImageDrawable(getResources().getDrawable(R.drawable.character_overhand));
            animation = (AnimationDrawable) this.getDrawable();
        }
    }

}
