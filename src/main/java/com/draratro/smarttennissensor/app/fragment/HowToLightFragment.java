/*
 * Shows a swipeable guide held in a ViewFlipper, with two LED animation players and four text
 * links that open HelpActivity. onCreateView inflates the layout, wires the links, fills
 * HTML-formatted texts from a resource table, and starts both animation players. It then loads the
 * four slide animations and tells the listener the flipper is ready. Pages change either by swipes
 * in onTouch or by showNextPage and showPreviousPage. Going forward stops and drops the players,
 * and going back restarts or rebuilds them. The page index and count methods read the flipper, so
 * they need onCreateView to have run first.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.HelpActivity;
import com.draratro.smarttennissensor.view.parts.AnimationPlayer;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.util.EventListener;

/**
 * The HowToLightFragment class. 
 * 
 */
public class HowToLightFragment extends Fragment implements OnTouchListener {
    /**
     * The view flipper for switching between guide pages.
     */
    private ViewFlipper flipper;
    /**
     * Inflated root of the guide; kept so startLedAnimations can hand it to newly built animation
     * players.
     */
    private RelativeLayout rootLayout;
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
     * The LED animation players. 
     */
    private AnimationPlayer ledAnimationOne;
    /**
     * Like ledAnimationOne, this is null before the first startLedAnimations and after each
     * stopLedAnimations. That null is the sign for startLedAnimations to build a fresh player
     * instead of restarting the old one.
     */
    private AnimationPlayer ledAnimationTwo;
    /**
     * The text views that open help pages. 
     */
    private AriakeTextView ledMsg3View;
    private AriakeTextView ledMsg4View;
    private AriakeTextView ledMsg9Page2View;
    private AriakeTextView ledMsg10Page2View;
    
    /**
     * Optional callback: every use is null-checked, and it must be set before onCreateView to
     * receive onFlipperReady.
     */
    private PageChangeListener listener;

    /**
     * onFlipperReady fires at the end of onCreateView. onPageForward and onPageBackward fire only
     * for page changes made by swipes in onTouch, not for showNextPage or showPreviousPage.
     */
    public interface PageChangeListener extends EventListener {
        void onFlipperReady();
        void onPageForward();
        void onPageBackward();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with a null parent, so the container's layout params are not applied to the
        // root.
        rootLayout = (RelativeLayout) inflater.inflate(
                R.layout.how_to_light, null);

        flipper = (ViewFlipper) rootLayout.findViewById(
                R.id.how_to_use_led_flipper);
        
        ledMsg3View = (AriakeTextView) rootLayout.findViewById(
        		R.id.how_to_use_led_msg3);
        // Each of the four links opens HelpActivity with a different help kind under the same
        // extra key; this one passes 9, and the ones below pass 10, 11 and 8.
        ledMsg3View.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View v) {
	            		Intent intent = new Intent(getActivity(),HelpActivity.class);
	    				intent.putExtra("com.draratro.sprots.ariake.helpkind", 9);
	    				startActivity(intent);
					}
				});

        ledMsg4View = (AriakeTextView) rootLayout.findViewById(
        		R.id.how_to_use_led_msg4);
        ledMsg4View.setOnClickListener(new OnClickListener() {						
        	@Override
        	public void onClick(View v) {
            	Intent intent = new Intent(getActivity(),HelpActivity.class);
        		intent.putExtra("com.draratro.sprots.ariake.helpkind", 10);
        		startActivity(intent);
        	}
        });
        

        ledMsg9Page2View = (AriakeTextView) rootLayout.findViewById(
        		R.id.how_to_use_led_msg9_page2);
        ledMsg9Page2View.setOnClickListener(new OnClickListener() {						
        	@Override
        	public void onClick(View v) {
           		Intent intent = new Intent(getActivity(),HelpActivity.class);
    			intent.putExtra("com.draratro.sprots.ariake.helpkind", 11);
    			startActivity(intent);
        	}
        });
        
        ledMsg10Page2View = (AriakeTextView) rootLayout.findViewById(
        		R.id.how_to_use_led_msg10_page2);
        ledMsg10Page2View.setOnClickListener(new OnClickListener() {						
        	@Override
        	public void onClick(View v) {
           		Intent intent = new Intent(getActivity(),HelpActivity.class);
    			intent.putExtra("com.draratro.sprots.ariake.helpkind", 8);
    			startActivity(intent);
        	}
        });
        
        // Get resource ID of the TextView and text to fromHtml.
        TypedArray appliesPairs = getResources()
                .obtainTypedArray(R.array.howtolight_fromHtml_apply_array);
        // Each outer entry points to a two-item array: index 0 is the view ID and index 1 is the
        // string resource whose HTML is rendered into that view.
        for(int i = 0; i < appliesPairs.length(); i++) {
            TypedArray textIds = getResources()
                    .obtainTypedArray(appliesPairs.getResourceId(i, 0));
            AriakeTextView apply = 
                    (AriakeTextView) rootLayout.findViewById(
                            textIds.getResourceId(0, 0));
            apply.setText(Html.fromHtml(
                    getResources().getString(textIds.getResourceId(1, 0))));
        }
        
        // Needs rootLayout assigned above, since a newly built player receives it in addSequence.
        startLedAnimations();
        
        flipper.setOnTouchListener(this);

        // The four animations form two pairs: forward uses right-in with left-out, and backward
        // uses left-in with right-out.
        leftInAnim = AnimationUtils.loadAnimation(getActivity(), 
                R.anim.flipper_left_in);
        rightInAnim = AnimationUtils.loadAnimation(getActivity(), 
                R.anim.flipper_right_in);
        leftOutAnim = AnimationUtils.loadAnimation(getActivity(), 
                R.anim.flipper_left_out);
        rightOutAnim = AnimationUtils.loadAnimation(getActivity(), 
                R.anim.flipper_right_out);

        // Called last, after the flipper and animations exist, so the listener can already call
        // getPageCount or the page methods.
        if (listener != null)
            listener.onFlipperReady();

        return rootLayout;
    }

    /**
     * Starts LED animations.
     */
    private void startLedAnimations() {
        
        TypedArray howToUseLedAnimeInfoArray = getResources()
                .obtainTypedArray(R.array.howtolight_anime_info_array);
        // ledAnimationOne.
        if (ledAnimationOne != null) {
            // An existing player is only restarted, because its sequence was already added when it
            // was built.
            ledAnimationOne.start();
        } else {
            ledAnimationOne = new AnimationPlayer();
            // Index 0 holds the first animation setting of this screen.
            TypedArray howToUseLedAnimeConfigOne
                    = getResources().obtainTypedArray(
                            howToUseLedAnimeInfoArray.getResourceId(0, 0));
            ledAnimationOne.addSequence(this, rootLayout,
                    howToUseLedAnimeConfigOne);
            ledAnimationOne.start();
        }
        
        // ledAnimationTwo.
        if (ledAnimationTwo != null) {
            ledAnimationTwo.start();
        } else {
            ledAnimationTwo = new AnimationPlayer();
            // Index 1 holds the second animation setting of this screen.
            TypedArray howToUseLedAnimeConfigTwo
                    = getResources().obtainTypedArray(
                            howToUseLedAnimeInfoArray.getResourceId(1, 0));
            ledAnimationTwo.addSequence(this, rootLayout,
                    howToUseLedAnimeConfigTwo);
            ledAnimationTwo.start();
        }
    }

    /**
     * Stops LED animations.
     */
    private void stopLedAnimations() {
        // Nulling the players makes the next startLedAnimations rebuild them from the resource
        // configuration.
        if (ledAnimationOne != null) {
            ledAnimationOne.stop();
            ledAnimationOne = null;
        }
        if (ledAnimationTwo != null) {
            ledAnimationTwo.stop();
            ledAnimationTwo = null;
        }
    }

    /**
     * @return the current page index.           
     */
    public int getCurrentPageIndex() {
        // Finds the shown child by identity. It returns 0 when no child matches, including for an
        // empty flipper, so 0 means both the first page and not found.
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
     * Sets the page change listener.
     * 
     * @param listener  a page change listener.
     */
    public void setPageChangeListener(PageChangeListener listener) {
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
        // Unlike onTouch, this makes no bounds check, and ViewFlipper wraps around, so calling it
        // on the last page shows the first. The listener is not notified.
        flipper.setInAnimation(rightInAnim);
        flipper.setOutAnimation(leftOutAnim);
        stopLedAnimations();
        flipper.showNext();
    }
    
    /**
     * Shows the previous page.
     */
    public void showPreviousPage() {
        flipper.setInAnimation(leftInAnim);
        flipper.setOutAnimation(rightOutAnim);
        // Restarts or rebuilds the LED players before stepping back; like showNextPage, it skips
        // the listener.
        startLedAnimations();
        flipper.showPrevious();
    }

    /**
     * Records x on ACTION_DOWN and compares it on ACTION_UP: any leftward movement goes forward
     * and any rightward movement goes back, with no minimum distance, and equal x does nothing.
     * Example: down at 300 and up at 120 gives 300 > 120, so the next page shows if one exists.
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
                    // Reached only when not on the last page; with 3 pages, index 2 fails 2 < 2
                    // and nothing happens.
                    flipper.setInAnimation(rightInAnim);
                    flipper.setOutAnimation(leftOutAnim);
                    flipper.showNext();
                    stopLedAnimations();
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
                startLedAnimations();
                if (listener != null)
                    listener.onPageBackward();
            }
            break;
        default:
            break;
        }
        // Returning true consumes the gesture, which keeps ACTION_UP arriving after ACTION_DOWN.
        return true;
    }     
}
