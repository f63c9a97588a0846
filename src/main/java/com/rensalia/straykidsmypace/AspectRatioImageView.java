/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions. The constructor reads mode
 * bits, an ancestor view id and two size fractions from XML attributes once, and onMeasure applies
 * them on every pass. onMeasure takes the spec size minus padding, may cap it to a fraction of a
 * matching ancestor's size, then derives the constrained dimension from the drawable's intrinsic
 * size and hands EXACTLY specs to ImageView. When no mode is set or the drawable has no usable
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.rensalia.straykidsmypace;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	
	/**
	 * The value is -1 when the attribute is absent, which turns off the ancestor cap in onMeasure.
	 */
	private final int parentViewId;
	/**
	 * Both fractions default to 1; when both are 1, the ancestor search is skipped even if an id
	 * is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	
	public AspectRatioImageView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);
		
		TypedArray array = context.obtainStyledAttributes(attributeSet,
				R.styleable.AspectRatioImageView, defStyleAttr, 0);
		
		// aspectRatioMode is a bit set. Bit 1 derives height from width, bit 2 derives width from
		// height, and both together fit the drawable inside both bounds.
		useWidthRatio = (array.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		useHeightRatio = (array.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
		
		parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
		
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// Every attribute is copied into the final fields before the TypedArray is recycled, since
		// it must not be read afterwards.
		array.recycle();
	}
	
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        
        // TODO: AT_MOST mode currently ignored
        
        
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        
        // These are content-box sizes, the spec size minus padding, taken the same way for every
        // spec mode.
        double idealWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double idealHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        
        // The loop climbs the parent chain, casting each parent to View to read its id, and stops
        // at the first match or at the root.
        if (parentViewId != -1 && (widthRatio != 1D || heightRatio != 1D))
        {
	        ViewParent parent = getParent();
	        
	        while (parent != null)
	        {
		        View parentView = (View)parent;
		        
		        if (parentView.getId() == parentViewId)
		        {
		        	ViewGroup.LayoutParams params = parentView.getLayoutParams();
		        	if (params != null)
		        	{
		        		// A positive fixed layout width is used as is; MATCH_PARENT, WRAP_CONTENT
		        		// or 0 fall back to the ancestor's last measured width. Example: ancestor
		        		// 400 wide, widthRatio 0.5, paddingX 20 gives maxWidth 180.
		        		double parentWidth = (params.width > 0) ?
		        				params.width : parentView.getMeasuredWidth();
		        		
		        		double maxWidth = (parentWidth * widthRatio) - paddingX;
		        		
		        		double parentHeight = (params.height > 0) ?
		        				params.height : parentView.getMeasuredHeight();
		        		
		        		double maxHeight = (parentHeight * heightRatio) - paddingY;
			        	
			        	// The cap only ever shrinks the ideal size, and a non-positive cap, such
			        	// as an unmeasured ancestor, is ignored. Example: idealWidth 300 with
			        	// maxWidth 180 becomes 180.
			        	if (maxWidth > 0 && idealWidth > maxWidth)
			        		idealWidth = maxWidth;
			        	
			        	if (maxHeight > 0 && idealHeight > maxHeight)
			        		idealHeight = maxHeight;
		        	}
		        	
		        	break;
		        }
		        
		        parent = parentView.getParent();
	        }
        }
        
        
        Drawable d = getDrawable();
        if (d != null)
        {
        	// The scale is the smaller of the two fits. Example: ideal 300x300 with a 200x100
        	// drawable gives ratios 1.5 and 3, so 1.5, which yields 300x150 plus padding.
        	if (useWidthRatio && useHeightRatio)
        	{
	            int width = d.getIntrinsicWidth();
	            int height = d.getIntrinsicHeight();
	            
	            if (width > 0 && height > 0)
	            {
		            double widthRatio = Math.abs(idealWidth / (double)width);
		            double heightRatio = Math.abs(idealHeight / (double)height);
		            double ratio = Math.min(widthRatio, heightRatio);
		            
		            // Adding 0.5 before the int cast rounds to the nearest pixel.
		            super.onMeasure(
		            		MeasureSpec.makeMeasureSpec((int)(ratio * width + 0.5D) + paddingX,
		            				MeasureSpec.EXACTLY),
		            		MeasureSpec.makeMeasureSpec((int)(ratio * height + 0.5D) + paddingY,
		            				MeasureSpec.EXACTLY));
		            
		            return;
	            }
        	}
        	else if (useWidthRatio)
        	{
        		int width = d.getIntrinsicWidth();
        		int height = d.getIntrinsicHeight();
        		
        		if (width > 0)
        		{
        			// Example: idealWidth 300 with a 200x100 drawable gives height 150.
        			height = (int)(0.5D + (idealWidth * height / width));
        			
        			// The width spec is kept as received, so only the height is forced.
        			super.onMeasure(
		            		widthMeasureSpec,
		            		MeasureSpec.makeMeasureSpec(height + paddingY, MeasureSpec.EXACTLY));
        			
        			return;
        		}
        	}
        	else if (useHeightRatio)
        	{
        		int width = d.getIntrinsicWidth();
        		int height = d.getIntrinsicHeight();
        		
        		if (height > 0)
        		{
        			// Width mirrors the height case. Example: idealHeight 150 with a 200x100
        			// drawable gives width 300.
        			width = (int)(0.5D + (idealHeight * width / height));
        			
        			super.onMeasure(
		            		MeasureSpec.makeMeasureSpec(width + paddingX, MeasureSpec.EXACTLY),
		            		heightMeasureSpec);
        			
        			return;
        		}
        	}
        }
        
        // This fallback covers no mode, no drawable, or a zero or unknown intrinsic size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
