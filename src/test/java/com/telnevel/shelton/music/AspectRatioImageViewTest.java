/*
 * Builds views from attribute sets and measures them with AT_MOST specs. The tests check how the
 * aspect flags, ratios and the ancestor cap turn a drawable's intrinsic size into measured
 * dimensions.
 */
package com.telnevel.shelton.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The view inflated from its attributes, measured as a layout would. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * flags may be null, which leaves out the aspectFlags attribute. more holds pairs of an
   * attribute id as a decimal string and its value, so its length must be even. A width of 0
   * leaves the view without a drawable.
   */
  private AspectRatioImageView view(String flags, int width, int height, String... more) {
    Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
    if (flags != null) {
      attributes.addAttribute(R.attr.aspectFlags, flags);
    }
    for (int n = 0; n < more.length; n += 2) {
      attributes.addAttribute(Integer.parseInt(more[n]), more[n + 1]);
    }
    AttributeSet set = attributes.build();
    AspectRatioImageView view = new AspectRatioImageView(activity, set);
    if (width > 0) {
      // The overridden intrinsic sizes make the drawable report exactly width and height, whatever
      // the density would scale the bitmap to.
      view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
        @Override
        public int getIntrinsicWidth() {
          return width;
        }

        @Override
        public int getIntrinsicHeight() {
          return height;
        }
      });
    }
    return view;
  }

  private static void measure(View view, int width, int height) {
    // Both dimensions are AT_MOST, the way a parent with bounded space measures a wrap_content
    // view.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
  }

  @Test
  public void flagsSizeByTheDrawablesAspectRatio() {
    AspectRatioImageView byWidth = view("width", 300, 150);
    byWidth.setPadding(0, 5, 0, 5);
    measure(byWidth, 600, 1000);
    // Width 600 times 150/300 gives 300 of content; adding 5 top and 5 bottom padding makes 310.
    assertEquals(310, byWidth.getMeasuredHeight());
    AspectRatioImageView byHeight = view("height", 300, 150);
    measure(byHeight, 1000, 300);
    // Height 300 times 300/150 gives a width of 600.
    assertEquals(600, byHeight.getMeasuredWidth());
    AspectRatioImageView both = view("width|height", 200, 100);
    measure(both, 400, 400);
    // With both flags, the 200 by 100 image fills the 400 width and takes 200 in height, which
    // fits under the 400 limit.
    assertEquals(400, both.getMeasuredWidth());
    assertEquals(200, both.getMeasuredHeight());
    // In a vertical scroll container the height is unbounded: the width alone sets the scale.
    both.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    assertEquals(200, both.getMeasuredHeight());
  }

  @Test
  public void anAncestorCapsTheSpaceByTheRatio() {
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(R.id.recycler);
    // The @id value names the ancestor's id, so the view looks upward for a matching parent.
    AspectRatioImageView view = view("width|height", 100, 100, String.valueOf(R.attr.aspectParent), "@id/recycler",
        String.valueOf(R.attr.aspectWidthRatio), "0.5", String.valueOf(R.attr.aspectHeightRatio), "0.5");
    view.setPadding(10, 10, 10, 10);
    ancestor.addView(view);
    activity.setContentView(ancestor);
    // The ancestor is 1000 by 1000 and both ratios are 0.5, so the view is held to 500 wide even
    // though the spec allows 2000.
    ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
    measure(view, 2000, 2000);
    assertEquals(500, view.getMeasuredWidth());
  }

  @Test
  public void anIdThatMatchesNoAncestorAppliesNoCap() {
    FrameLayout parent = new FrameLayout(activity);
    // The parent has no id, so aspectParent finds nothing and the full 400 stays.
    AspectRatioImageView view = view("width|height", 100, 100, String.valueOf(R.attr.aspectParent), "@id/recycler",
        String.valueOf(R.attr.aspectWidthRatio), "0.5");
    parent.addView(view);
    activity.setContentView(parent);
    measure(view, 400, 400);
    assertEquals(400, view.getMeasuredWidth());
  }

  @Test
  public void noDrawableOrNoFlagMeasuresAsAPlainImageView() {
    AspectRatioImageView empty = view("width", 0, 0);
    measure(empty, 400, 400);
    // Without a drawable there is nothing to scale by, so the measured height is 0.
    assertEquals(0, empty.getMeasuredHeight());
    AspectRatioImageView plain = view(null, 300, 150);
    measure(plain, 600, 1000);
    // With no flag the intrinsic height, 150, is kept even though 600 of width is offered.
    assertEquals(150, plain.getMeasuredHeight());
  }
}
