/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, driven by XML
 * attributes read once in the constructor. onMeasure can first cap the available content size to a
 * fraction of a chosen ancestor's size. It then picks a path by the flags: fit both sides, derive
 * the height from the width, or derive the width from the height. It passes the resulting EXACTLY
 * specs to ImageView's own measurement. With no drawable, no flags, or an unusable intrinsic
 * dimension, it measures like a plain ImageView.
 */
package com.telnevel.shelton.music;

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
    /**
     * When only this is set, the incoming width spec passes through unchanged and the height is
     * computed from it.
     */
    private final boolean useHeightRatio;
    private final boolean useWidthRatio;
    /**
     * Fractions of the ancestor's size, both 1.0 by default; when both stay 1.0 the ancestor cap
     * is skipped entirely.
     */
    private final double heightRatio;
    private final double widthRatio;
    /**
     * -1 means no ancestor is configured.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectFlags is a bit set: bit 1 sizes from the width, bit 2 sizes from the height, and 3
        // sets both.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0F);
        // A TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        a.recycle();
    }

    /**
     * Returning null for a non-View parent is what ends the ancestor walk in onMeasure.
     */
    private static View asView(ViewParent parent)
    {
        return parent instanceof View ? (View)parent : null;
    }

    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec)
    {
        int wMode = MeasureSpec.getMode(wMeasureSpec);
        int hMode = MeasureSpec.getMode(hMeasureSpec);
        int wSize = MeasureSpec.getSize(wMeasureSpec);
        int hSize = MeasureSpec.getSize(hMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding, so it is negative when the padding exceeds
        // the spec size.
        double specWidth = MeasureSpec.getSize(wMeasureSpec) - paddingWidth;
        double specHeight = MeasureSpec.getSize(hMeasureSpec) - paddingHeight;
        // Limit the available size to a fraction of the ancestor with the configured id
        if(parentId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D)) {
            // Only the nearest ancestor with the matching id counts. The loop stops there even
            // when that ancestor has no LayoutParams, and at the first parent that is not a View
            // (the view root), so an id that matches no ancestor applies no cap.
            for(View parent = asView(getParent()); parent != null; parent = asView(parent.getParent())) {
                double parentHeight, parentWidth;
            	if(parent.getId() != parentId)
            		continue;
            	ViewGroup.LayoutParams params = parent.getLayoutParams();
                double maxWidth, maxHeight;
                if(params == null)
                    break;
                // A positive LayoutParams size is a fixed pixel size; MATCH_PARENT and
                // WRAP_CONTENT are negative, so those fall back to the ancestor's last measured
                // size, which is 0 before its first measure. Example: ancestor width 400,
                // widthRatio 0.5, horizontal padding 20 gives maxWidth 180.
                if(params.width > 0)
                    parentWidth = params.width;
                else
                    parentWidth = parent.getMeasuredWidth();
                maxWidth = parentWidth * widthRatio - paddingWidth;
                if(params.height > 0)
                    parentHeight = params.height;
                else
                    parentHeight = parent.getMeasuredHeight();
	            maxHeight = parentHeight * heightRatio - paddingHeight;
                // The cap only ever lowers the content size, and a non-positive limit, such as
                // from an unmeasured ancestor, applies no cap.
                if(maxWidth > 0.0D && specWidth > maxWidth)
                    specWidth = maxWidth;
                if(maxHeight > 0.0D && specHeight > maxHeight)
                    specHeight = maxHeight;
                break;
            }

        }
        Drawable d = getDrawable();
        if(d == null || !useWidthRatio && !useHeightRatio) {
            super.onMeasure(wMeasureSpec, hMeasureSpec);
            return;
        }
        // Both flags fit the drawable inside the space with the smaller factor. Example: a 200x100
        // drawable in 300x300 of content space gives factors 1.5 and 3, so factor 1.5 and a
        // 300x150 content size, plus padding.
        if(useWidthRatio && useHeightRatio) {
            double dWidth = d.getIntrinsicWidth();
            double dHeight = d.getIntrinsicHeight();
            if(dWidth <= 0.0D || dHeight <= 0.0D) {
                super.onMeasure(wMeasureSpec, hMeasureSpec);
                return;
            }
            double widthFactor = specWidth / dWidth;
            double heightFactor = specHeight / dHeight;
            // An UNSPECIFIED side (a scroll container's) sets no bound, so the other side's factor
            // alone counts; with both unbounded the drawable keeps its intrinsic size.
            if(wMode == MeasureSpec.UNSPECIFIED)
                widthFactor = hMode == MeasureSpec.UNSPECIFIED ? 1.0D : heightFactor;
            // Here widthFactor may already be the replaced value from the step above, so an
            // unbounded height copies whatever the width side settled on.
            if(hMode == MeasureSpec.UNSPECIFIED)
                heightFactor = widthFactor;
	        double factor = Math.min(Math.abs(widthFactor), Math.abs(heightFactor));
	        // Adding 0.5 before the int cast rounds to the nearest pixel.
	        super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dWidth * factor + 0.5D) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(dHeight * factor + 0.5D) + paddingHeight, MeasureSpec.EXACTLY)
		);
		return;
        }
        // Width-only case: height = dHeight * specWidth / dWidth. Example: a 200x100 drawable with
        // 300 of content width gives 150, plus vertical padding. The width spec keeps its own
        // mode.
        if(useWidthRatio) {
            double dWidth = d.getIntrinsicWidth();
            double dHeight = d.getIntrinsicHeight();
            if(dWidth <= 0.0D) {
                super.onMeasure(wMeasureSpec, hMeasureSpec);
	            return;
            }
            double scaledHeight = (dHeight * specWidth) / dWidth;
            hSize =(int)(scaledHeight + 0.5D) + paddingHeight;
            super.onMeasure(wMeasureSpec, MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY));
            return;
        }
        // Height-only case mirrors the width one: width = dWidth * specHeight / dHeight, and the
        // height spec passes through unchanged.
        if(useHeightRatio) {
            double dWidth = d.getIntrinsicWidth();
            double dHeight = d.getIntrinsicHeight();
            if(dHeight <= 0.0D) {
                super.onMeasure(wMeasureSpec, hMeasureSpec);
	            return;
            } else {
	            double scaledWidth = (dWidth * specHeight) / dHeight;
	            wSize = (int)(scaledWidth + 0.5D) + paddingWidth;
	            super.onMeasure(MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY), hMeasureSpec);
	            return;
            }
        } else {
            super.onMeasure(wMeasureSpec, hMeasureSpec);
            return;
        }
    }
}
