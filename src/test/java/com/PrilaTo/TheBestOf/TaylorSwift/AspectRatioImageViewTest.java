/*
 * Checks how AspectRatioImageView sizes itself from its drawable's shape. Each view is built from
 * attributes (aspectLock, the ratios and a reference view) and given a drawable of known intrinsic
 * size. It is then measured under at-most bounds, and its measured sides are compared with numbers
 * worked out from the drawable's 2:1 shape.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String lock, String widthRatio, Drawable drawable) {
        // heightRatio is always 1. The width ratio and the reference view id are added together,
        // and only when a width ratio is given.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectLock, lock).addAttribute(R.attr.heightRatio, "1");
        if (widthRatio != null)
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@id/recycler");
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * A ShapeDrawable with set intrinsic sizes gives the view an exact aspect ratio to keep.
     */
    private static Drawable sized(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * AT_MOST on both sides lets the view choose any size up to the given bounds.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void bothLocksFitTheDrawableInsideBothBounds() {
        // Lock "3" with a 200x100 drawable: the largest 2:1 box inside 300x400 is 300x150, because
        // a box 400 tall would need a width of 800.
        AspectRatioImageView view = view("3", null, sized(200, 100));
        measure(view, 300, 400);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        // In a vertical scroll container the height is unbounded: the width alone decides.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void oneLockDerivesTheOtherSide() {
        // Lock "1" keeps the width of 300 and derives the height: 300 / 2 = 150.
        AspectRatioImageView width = view("1", null, sized(200, 100));
        measure(width, 300, 400);
        assertEquals(150, width.getMeasuredHeight());
        // Lock "2" keeps the height of 300 and derives the width: 300 * 2 = 600, which is within
        // the bound of 1000.
        AspectRatioImageView height = view("2", null, sized(200, 100));
        measure(height, 1000, 300);
        assertEquals(600, height.getMeasuredWidth());
    }

    @Test
    public void aReferenceAncestorShrinksTheBound() {
        // The reference FrameLayout is 1000x800 and carries the id that referenceView names. With
        // widthRatio 0.5 the expected width is 0.5 * 1000 = 500 instead of the 800 offered, and
        // the height of 250 keeps the 2:1 shape.
        AspectRatioImageView view = view("3", "0.5", sized(200, 100));
        FrameLayout reference = new FrameLayout(app);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        FrameLayout parent = new FrameLayout(app);
        // An extra layout between the view and the reference shows that the reference is found
        // beyond the direct parent.
        reference.addView(parent);
        parent.addView(view);
        measure(view, 800, 800);
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
    }

    @Test
    public void aDrawableWithoutSizeKeepsTheDefaultMeasure() {
        // A ColorDrawable reports no intrinsic size, so there is no shape to keep and the exact
        // 300x400 spec stands.
        AspectRatioImageView view = view("3", null, new ColorDrawable(0xFF00FF00));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
    }
}
