/*
 * Shows one of two swipeable guides in a ViewFlipper, chosen by guideMode when the view is
 * created: 0 picks the online layout and any other value the offline one. onCreateView inflates
 * the chosen layout, takes its flipper, loads the slide animations and tells the listener the
 * flipper is ready. After that, onTouch, showNextPage and showPreviousPage move between pages.
 * setGuideMode only takes effect if called before onCreateView, and the page methods need the
 * flipper that onCreateView assigns.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.draratro.smarttennissensor.R;

import java.util.EventListener;

/**
 * The HowToUseFragment class. 
 * 
 */
public class HowToUseFragment extends Fragment implements OnTouchListener {
    
    /**
     * The view flipper for switching between guide pages.
     */
    private ViewFlipper flipper;

    /**
     * The on touch start x value.
     */
    private float touchStartX = 0;

    /**
     * The left in animation. 
     */
    private Animation leftInAnim;

    /**
     * The right in animation. 
     */
    private Animation rightInAnim;

    /**
     * The left out animation. 
     */
    private Animation leftOutAnim;

    /**
     * The right out animation. 
     */
    private Animation rightOutAnim;

    /**
     * The guide mode. 
     */
    private int guideMode = 0;
    
    /**
     * The page flip listener.
     */
    private PageFlipListener listener;

    /**
     * onFlipperReady fires at the end of onCreateView. onPageForward and onPageBackward fire only
     * for swipes, not for showNextPage or showPreviousPage.
     */
    public interface PageFlipListener extends EventListener {
        void onFlipperReady();
        void onPageForward();
        void onPageBackward();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        RelativeLayout rootLayout;
        // guideMode is read only here, so changing it later matters only when the view is created
        // again.
        if (guideMode == 0) {
            rootLayout = (RelativeLayout) inflater.inflate(
                    R.layout.how_to_use_online, null);
            flipper = (ViewFlipper) rootLayout.findViewById(
                    R.id.how_to_use_online_flipper);
        } else {
            rootLayout = (RelativeLayout) inflater.inflate(
                    R.layout.how_to_use_offline, null);
            flipper = (ViewFlipper) rootLayout.findViewById(
                    R.id.how_to_use_offline_flipper);
        }
        
        flipper.setOnTouchListener(this);

        leftInAnim = AnimationUtils.loadAnimation(getActivity(), 
                R.anim.flipper_left_in);
        rightInAnim = AnimationUtils.loadAnimation(getActivity(), 
                R.anim.flipper_right_in);
        leftOutAnim = AnimationUtils.loadAnimation(getActivity(), 
                R.anim.flipper_left_out);
        rightOutAnim = AnimationUtils.loadAnimation(getActivity(), 
                R.anim.flipper_right_out);

        // Notified last, so the listener can already query getPageCount or change pages.
        if (listener != null)
            listener.onFlipperReady();
        
        return rootLayout;
    }
 
    /**
     * @return the current page index.           
     */
    public int getCurrentPageIndex() {
        // Returns the position of the shown child by identity, or 0 if none matches or the flipper
        // is empty.
        int childCount = flipper.getChildCount(); 
        View currentView = flipper.getCurrentView();
        for (int i=0; i<childCount; i++) {
            if (flipper.getChildAt(i) == currentView) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sets the guide mode.
     *
     * @param mode  view content type.        
     */
    public void setGuideMode(int mode) {
        // Stored as given; any non-zero value selects the offline layout.
        this.guideMode = mode;
    }

    /**
     * Sets the page change listener.
     * 
     * @param listener  a page change listener.
     */
    public void setPageChangeListener(PageFlipListener listener) {
        this.listener = listener;
    }

    /**
     * @return the page count.           
     */
    public int getPageCount() {
        return flipper.getChildCount();
    }
    
    /**
     * Shows the next page.
     */
    public void showNextPage() {
        // There is no bounds check here, so on the last page ViewFlipper wraps to the first; the
        // listener is not called.
        flipper.setInAnimation(rightInAnim);
        flipper.setOutAnimation(leftOutAnim);
        flipper.showNext();
    }
    
    /**
     * Shows the previous page.
     */
    public void showPreviousPage() {
        flipper.setInAnimation(leftInAnim);
        flipper.setOutAnimation(rightOutAnim);
        flipper.showPrevious();
    }

    /**
     * Compares the ACTION_UP x with the x saved on ACTION_DOWN, and any difference counts as a
     * swipe. Example: down at 100 and up at 250 is a swipe right, which goes back unless the index
     * is 0. It returns true so the rest of the gesture keeps arriving.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:
            touchStartX = event.getX();  
            break;
             
        case MotionEvent.ACTION_UP:
            if (touchStartX > event.getX()) {
                // Swipe left (Next).
                if (getCurrentPageIndex() < flipper.getChildCount() - 1) {
                    flipper.setInAnimation(rightInAnim);
                    flipper.setOutAnimation(leftOutAnim);
                    flipper.showNext();
                    if (listener != null)
                        listener.onPageForward();
                }
            } else if (touchStartX < event.getX()) {
                // Swipe right (Prev).
                if (getCurrentPageIndex() == 0) { // Do not move at page 1.
                    break;
                }
                flipper.setInAnimation(leftInAnim);
                flipper.setOutAnimation(rightOutAnim);
                flipper.showPrevious();
                if (listener != null)
                    listener.onPageBackward();
            }
            break;
            default:
                break;
        }
        return true;
    }     
}
