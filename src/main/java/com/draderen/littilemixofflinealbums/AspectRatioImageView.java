/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio inside the space the parent
 * offers. That space can be capped further by a fraction of a chosen ancestor's size. The
 * constructor reads the behaviour once from XML attributes into final fields, and onMeasure uses
 * them on every pass. When no adjustment applies, or the drawable has no usable intrinsic size,
 * measuring falls through to ImageView unchanged.
 */
package com.draderen.littilemixofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set from bit flags in one integer attribute, so each axis can be adjusted alone or both
	 * together.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of the ancestor whose size, scaled by widthRatio and heightRatio, caps the space
	 * available to the drawable.
	 */
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        // The TypedArray must be recycled only after every attribute is read, as happens at the
        // end of this constructor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // the adjust flags: 1 = width, 2 = height
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        // For example, adjust = 3 sets both bits and selects the fit-both-axes branch in
        // onMeasure.
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // NO_ID means no ancestor is named, which turns the ratio cap off.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, NO_ID);
        // Both ratios default to 1, and leaving both at 1 skips the ancestor search even when
        // ratioViewId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthMeasure = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMeasure = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// These are the content sizes left for the drawable once padding is taken out; padding is
		// added back before calling super.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		if (ratioViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = this.getParent();
			// Climbs one level per loop and stops at the first ancestor whose id matches; the caps
			// are applied only there.
			while (parent != null) {						
				View parentView = (View) parent;
				if (parentView != null && parentView.getId() == ratioViewId) {
					ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
					if (parentLayoutParams != null) {
						double parentWidth;
						// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured width is used instead, and that may still
						// hold the result of an earlier pass.
						if (parentLayoutParams.width > 0) {
							parentWidth = parentLayoutParams.width;
						}
						else {
							parentWidth = parentView.getMeasuredWidth();							
						}
						// Example: a parent width of 1000, a widthRatio of 0.5 and 20 px of
						// horizontal padding give a cap of 480.
						double maxRatioWidth = (parentWidth * widthRatio) - horizontalPadding;
						double maxRatioHeight;
						if (parentLayoutParams.height > 0) {
							maxRatioHeight = (parentLayoutParams.height * heightRatio) - verticalPadding;
						}
						else {
							maxRatioHeight = (parentView.getMeasuredHeight() * heightRatio) - verticalPadding;
						}
						// A cap only shrinks the space, never grows it, and a non-positive cap is
						// ignored.
						if (maxRatioWidth > 0 && maxWidth > maxRatioWidth) {
							maxWidth = maxRatioWidth;
						}
						if (maxRatioHeight > 0 && maxHeight > maxRatioHeight) {
							maxHeight = maxRatioHeight;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double drawableIntrinsicWidth = d.getIntrinsicWidth();
				double drawableIntrinsicHeight = d.getIntrinsicHeight();
				if (drawableIntrinsicWidth > 0 && drawableIntrinsicHeight > 0) {					
					// Uses the smaller of the two scales so the drawable fits both ways. For
					// example, a space of 400x300 and a 200x100 drawable give scales of 2 and 3; 2
					// wins, giving 400x200 before padding.
					double scale = Math.min(Math.abs(maxWidth / drawableIntrinsicWidth), Math.abs(maxHeight / drawableIntrinsicHeight));
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					int width = (int) ((drawableIntrinsicWidth * scale) + 0.5);
					int height = (int) ((drawableIntrinsicHeight * scale) + 0.5);
					width += horizontalPadding;
					height += verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (adjustWidth) {
				double drawableIntrinsicWidth = d.getIntrinsicWidth();
				if (drawableIntrinsicWidth > 0) {					
					double drawableIntrinsicHeight = d.getIntrinsicHeight();
					// Keeps the incoming width spec and derives an exact height from maxWidth.
					// Example: maxWidth 300 and a 200x100 drawable give 150, plus vertical
					// padding.
					int width = (int) ((maxWidth * drawableIntrinsicHeight / drawableIntrinsicWidth) + 0.5);
					width += verticalPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
					return;
				}				
			}
			else if (adjustHeight) {
				double drawableIntrinsicHeight = d.getIntrinsicHeight();
				if (drawableIntrinsicHeight > 0) {					
					double drawableIntrinsicWidth = d.getIntrinsicWidth();
					// This mirrors the width-only case: the height spec is kept, and an exact
					// width is derived from maxHeight and the drawable's width-to-height ratio.
					int height = (int) ((maxHeight * drawableIntrinsicWidth / drawableIntrinsicHeight) + 0.5);
					height += horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}				
			}
			// This is reached when the needed intrinsic sizes are not positive, as for drawables
			// that report -1.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);				
		}

	}

}
