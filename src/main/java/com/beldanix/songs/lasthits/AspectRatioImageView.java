/*
 * Sizes the view to keep its drawable's aspect ratio. The constructor reads fit flags, an ancestor
 * id and two ratios from XML attributes. onMeasure then caps the space inside the padding to a
 * fraction of that ancestor's size and works out the other side, or both sides, from the
 * drawable's intrinsic size. It passes the result to ImageView as exact measure specs, and falls
 * back to plain ImageView measuring when there is no drawable, no fit flag or no usable intrinsic
 * size.
 */
package com.beldanix.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view which sizes itself to the aspect ratio of its drawable,
 * optionally limited to a fraction of the size of an ancestor view.
 */

public class AspectRatioImageView extends ImageView
{
    /**
     * Read from the fitConstraint bit mask: bit 1 sets fitHorizontal and bit 2 sets fitVertical,
     * so a value of 3 sets both and 0 turns scaling off.
     */
    private final boolean fitHorizontal, fitVertical;
    /**
     * Id of the ancestor whose size limits this view; View.NO_ID, the default, skips the ancestor
     * search.
     */
    private final int ratioParentId;
    /**
     * Fraction of the ancestor's width that may be used; the default of 1 together with a
     * heightRatio of 1 also skips the search.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView( Context context, AttributeSet attrs )
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, and the TypedArray is recycled once
        // all four values are copied out.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        int fitConstraint = a.getInt(R.styleable.AspectRatioImageView_fitConstraint, 0);
        fitHorizontal = (fitConstraint & 1) == 1;
        fitVertical = (fitConstraint & 2) == 2;
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // The spec size is used whatever its mode, so an AT_MOST or UNSPECIFIED size is taken as
        // the space available for content.
        double scaleWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double scaleHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Walk up view hierarchy until we find the ancestor indicated by ratioParentId
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null)
                if (parent.getId() == ratioParentId)
                {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null)
                    {
                        // A positive fixed layout size wins over the ancestor's last measured
                        // size; an ancestor not yet measured gives 0, so the maximum is not
                        // positive and no cap applies. Example: a width of 400, widthRatio 0.5 and
                        // 20 padding give 180.
                        double maxWidth = (layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth()) * widthRatio - hPadding;
                        double maxHeight = (layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight()) * heightRatio - vPadding;

                        // The cap only ever shrinks the space, never enlarges it.
                        if (maxWidth > 0 && scaleWidth > maxWidth)
                            scaleWidth = maxWidth;
                        if (maxHeight > 0 && scaleHeight > maxHeight)
                            scaleHeight = maxHeight;
                    }
                    // The search stops at the first matching ancestor even when it has no layout
                    // params; reaching a parent that is not a View also ends the loop.
                    break;
                }
                else
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        Drawable d = getDrawable();

        if (d != null)
            if (fitHorizontal && fitVertical)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Only rescale the drawable if its aspect ratio is defined
                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // Scale by the smaller of both ratios so that the drawable
                    // fits into the allowed space in both directions.
                    double hRatio = scaleWidth / intrinsicWidth;
                    double vRatio = scaleHeight / intrinsicHeight;
                    // Example: a 300x300 space with a 200x100 drawable gives hRatio 1.5 and vRatio
                    // 3, so 1.5 is used and the content becomes 300x150.
                    double scaleFactor = Math.min(Math.abs(hRatio), Math.abs(vRatio));

                    // Set the view to the scaled size of the drawable plus padding.
                    int setWidth = (int) (intrinsicWidth * scaleFactor + 0.5) + hPadding;
                    int setHeight = (int) (intrinsicHeight * scaleFactor + 0.5) + vPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(setHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitHorizontal)
            {
                // Only scale if we know the drawable's width
                double widthFromDrawable = d.getIntrinsicWidth();

                if (widthFromDrawable > 0)
                {
                    double heightFromDrawable = d.getIntrinsicHeight();
                    // Height follows width: 300 of width with a 200x100 drawable gives 150 plus
                    // vertical padding; the width spec passes through unchanged.
                    int heightScale = (int) (0.5 + scaleWidth * heightFromDrawable / widthFromDrawable) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightScale, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitVertical)
            {
                // Only scale if we know the drawable's height
                double heightFromDrawable = d.getIntrinsicHeight();

                if (heightFromDrawable > 0)
                {
                    double widthFromDrawable = d.getIntrinsicWidth();
                    // Width follows height in the same way, and the height spec passes through
                    // unchanged.
                    int widthScale = (int) (0.5 + scaleHeight * widthFromDrawable / heightFromDrawable) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthScale, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
