/*
 * Checks how AspectRatioImageView measures itself under exact width and height specs, with a
 * 200x100 drawable so that every expected size follows from a 2:1 ratio. view builds the view from
 * XML-style attributes for the mode, the width ratio and the ratio parent id; measure reports the
 * outcome as a "WxH" string.
 */
package com.rensalia.straykidsmypace;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String mode, String widthRatio) {
        // Every view names @id/recycler as its ratio parent; the asserts expect it to matter only
        // while an ancestor with that id is attached.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.ratioParentId, "@id/recycler")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        // Both specs are EXACTLY, yet the expected sizes differ from them, so the asserts check
        // that the view replaces its specs with sizes taken from the drawable.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfFromTheDrawable() {
        // Drawable 200x100: height from width, width from height, fit inside both.
        assertEquals("300x150", measure(view("1", "1"), 300, 500));
        assertEquals("600x300", measure(view("2", "1"), 100, 300));
        assertEquals("300x150", measure(view("3", "1"), 300, 300));

        AspectRatioImageView padded = view("3", "1");
        padded.setPadding(10, 10, 10, 10);
        // With 10 px padding per side the content width is 300 - 20 = 280, the 2:1 drawable then
        // needs 140 px of height, and adding 20 px of padding back gives 160.
        assertEquals("300x160", measure(padded, 300, 300));

        // An ancestor with the ratioParentId caps the width at half of its fixed 400.
        AspectRatioImageView capped = view("3", "0.5");
        FrameLayout parent = new FrameLayout(context);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(capped);
        // The cap of 400 x 0.5 = 200 sets the width, and the 2:1 ratio gives height 100.
        assertEquals("200x100", measure(capped, 300, 300));

        // Without the ancestor the same view is not capped.
        parent.removeView(capped);
        assertEquals("300x150", measure(capped, 300, 300));
    }
}
