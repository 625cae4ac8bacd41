/*
 * Sizes a TextureView to the largest box of a given aspect ratio that fits inside a supplied
 * rectangle, and centres it there. It does this by replacing the view's layout params with
 * RelativeLayout params. setAspectRect stores the rectangle and ratio and lays out at once.
 * setRect lays out again with the stored ratio, so the ratio must be set first. setTopMargin only
 * takes effect on the next layout call.
 */
package com.draratro.smarttennissensor.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.RelativeLayout;

public class AspectTextureView extends TextureView{

	private Rect rect;
	private boolean ready = false;
	private int aspectWidth;
	private int aspectHeight;
	private int topMargin;

	public AspectTextureView(Context context) {
		super(context);
	}

	public AspectTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void updateLayout(){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,0);
		
        float aspectRatio = (float)aspectWidth/aspectHeight;
        float rectHeight = rect.height();
        float rectWidth = rect.width();
        
        float rectRatio = rectWidth/rectHeight;
        
        int width,height;
        // A wider target than the rectangle fills the width, otherwise the height. For example,
        // 16:9 (1.78) in a 1000x1000 rectangle gives width 1000 and height 562, leaving a top gap
        // of (1000-562)/2 = 219.
        if(aspectRatio > rectRatio){
        	// full width
        	width = (int)rectWidth;
        	height = (int)(width / aspectRatio);
        }else{
        	// full height
        	height = (int)rectHeight;
        	width = (int)(height * aspectRatio);
        }
        
        // center align
        int top = (int)(rectHeight - height) / 2;
        int left = (int)(rectWidth - width) / 2;
        
        params.width = width;
        params.height = height;
        // The left and top margins add the rectangle's origin, and the top also adds topMargin.
        // The right and bottom margins use only the centring gaps.
        params.setMargins(rect.left + left, rect.top + top + topMargin, left, top);
        setLayoutParams(params);
        requestLayout();
	}
	
	
	
	public void setAspectRect(Rect rect, int aspectWidth, int aspectHeight){
		this.rect = rect;
		this.aspectWidth = aspectWidth;
		this.aspectHeight = aspectHeight;
		updateLayout();
	}
	
	public boolean markReady(){	
		this.ready = true;
		return ready;
	}
	
	public Rect getRect(){
		// Returns a copy, so callers cannot change the stored rectangle through it.
		return new Rect(rect);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setRect(Rect rect){		
		this.rect = rect;
		this.updateLayout();
		invalidate();

	}
	
	public void setTopMargin(int topMargin){
		this.topMargin = topMargin;
	}
}
