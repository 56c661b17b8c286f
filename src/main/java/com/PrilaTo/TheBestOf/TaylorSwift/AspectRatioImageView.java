/*
 * Sizes an ImageView so that its drawable keeps its own proportions. The constructor reads the
 * lock flags, an optional reference view id and two ratios once from styled attributes. onMeasure
 * first takes the content bounds from the measure specs minus padding. It may then shrink those
 * bounds to a scaled size of a matching ancestor. Finally it fixes one or both sides from the
 * drawable's intrinsic size and passes EXACTLY specs to ImageView.onMeasure, falling back to the
 * incoming specs when there is no drawable, no lock or no intrinsic size.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <strong>AspectRatioImageView</strong> extends {@link ImageView} to enforce a given aspect ratio.
 * <p /><em>NOTE: </em>The referenced view's <strong>layout_width</strong> and <strong>layout_height</strong>
 * should have dimensions &gt; 0
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Bit values tested against the flags integer; a value of 3 sets both locks, which makes
     * onMeasure fit the drawable inside both bounds.
     */
    static final int LOCK_WIDTH = 1;
    static final int LOCK_HEIGHT = 2;

    private final boolean lockWidth;
    private final boolean lockHeight;
    /**
     * -1 means no reference view, and onMeasure then skips the ancestor search; the search also
     * runs only when a ratio differs from 1.
     */
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
            context.obtainStyledAttributes(attrs, ResourceIds.Styleable.AspectRatioImageView, defStyle, 0);
        // Both locks come from the same integer, and its default of 0 sets neither lock, so
        // onMeasure just defers to ImageView.
        lockWidth   = ((a.getInt(0, 0)
                        & LOCK_WIDTH) == LOCK_WIDTH);
        lockHeight  = ((a.getInt(0, 0)
                        & LOCK_HEIGHT) == LOCK_HEIGHT);
        referenceViewId = a.getResourceId(2, -1);
        widthRatio  = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Total horizontal and vertical padding, removed so the bounds below hold content only and
        // added back when building the EXACTLY specs.
        int lpw = getPaddingLeft() + getPaddingRight();
        int lph = getPaddingTop() + getPaddingBottom();
        double maxW = MeasureSpec.getSize(widthMeasureSpec) - lpw;
        double maxH = MeasureSpec.getSize(heightMeasureSpec) - lph;

        // Adjust to parent if widthRatio or heightRatio != 1
        if ((referenceViewId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
            // find referenced ancestor
            ViewParent p = this.getParent();
            // Walks up the parent chain to the first ancestor whose id matches, and stops when a
            // parent is not a View.
            while (p instanceof View) {
                View v = (View)p;
                if (v.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double refW = 0;
                        double refH = 0;
                        // A positive layout size is a fixed dimension; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured size is used
                        // instead, which may be 0 if it has not been measured yet.
                        if (lp.width > 0) refW = lp.width;
                        else refW = v.getMeasuredWidth();
                        if (lp.height > 0) refH = lp.height;
                        else refH = v.getMeasuredHeight();
                        // Example: a reference width of 1000 with widthRatio 0.5 and 20 of padding
                        // gives 480.
                        refW *= widthRatio;
                        refH *= heightRatio;
                        refW -= lpw;
                        refH -= lph;
                        // The reference can only lower a bound, and a non-positive result leaves
                        // the bound unchanged.
                        if ((refW > 0) && (maxW > refW)) {
                            maxW = refW;
                        }
                        if ((refH > 0) && (maxH > refH)) {
                            maxH = refH;
                        }
                    }
                    break;
                }
                else p = v.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (lockWidth && lockHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall through to plain
                // ImageView measuring.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // Example: bounds 300x400 and drawable 200x100 give scale min(1.5, 4) = 1.5,
                    // so the content is 300x150.
                    // An UNSPECIFIED side, as in a scroll container, bounds nothing, so the
                    // other side alone gives the scale.
                    double scaleW = Math.abs(maxW/intrinsicWidth);
                    double scaleH = Math.abs(maxH/intrinsicHeight);
                    double scale = heightMode == MeasureSpec.UNSPECIFIED ? scaleW
                                 : widthMode == MeasureSpec.UNSPECIFIED ? scaleH : Math.min(scaleW, scaleH);
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    int width = (int)(scale * intrinsicWidth + 0.5);
                    int height = (int)(scale * intrinsicHeight + 0.5);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width + lpw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height + lph, MeasureSpec.EXACTLY));
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (lockWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Example: maxW 300 and a 200x100 drawable give 0.5 + 300*100/200 = 150.5, so
                    // a height of 150; the width spec passes through unchanged.
                    int height = (int)(0.5 + maxW * (double)d.getIntrinsicHeight() /
                                              intrinsicWidth);
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height + lph, MeasureSpec.EXACTLY));
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (lockHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Example: maxH 400 and a 200x100 drawable give a width of 800; the height
                    // spec passes through unchanged.
                    int width = (int)(0.5 + maxH * (double)d.getIntrinsicWidth() /
                                              intrinsicHeight);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + lpw, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                }
                else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
