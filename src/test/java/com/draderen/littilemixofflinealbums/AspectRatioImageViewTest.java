/*
 * Checks how AspectRatioImageView sizes itself under exact measure specs with a 200x100 drawable.
 * The adjust attribute names which spec is kept, and the drawable's 2:1 ratio sets the other.
 * widthRatio with ratioViewId caps the bounds by a share of a named ancestor's width. One test
 * lays out the album layout to check the art's size and place.
 */
package com.draderen.littilemixofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Gives the views a context; JUnit makes a fresh instance, and so a fresh activity, for each
	 * test.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view with the given attributes and a 200x100 drawable (or none), measured in exact bounds. */
	private AspectRatioImageView measure(String adjust, String widthRatio, boolean drawable, int width, int height, int padding) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
		if (adjust != null) attrs.addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio);
			attrs.addAttribute(R.attr.ratioViewId, "@android:id/content");
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		if (drawable) {
			ShapeDrawable d = new ShapeDrawable();
			d.setIntrinsicWidth(200);
			d.setIntrinsicHeight(100);
			view.setImageDrawable(d);
		}
		// Padding is split evenly, so 20 gives 10 on every side.
		view.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
		// The named ancestor: 400 px wide by its layout params.
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		parent.addView(view);
		// Both specs are exact, so any other size must come from the view's own rules.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void bothFlagsFitTheDrawableInsideBothBounds() {
		AspectRatioImageView view = measure("width|height", null, true, 300, 300, 0);
		assertEquals(300, view.getMeasuredWidth());
		// The width bound of 300 gives 150 high; the height bound of 300 would give 600 wide, too
		// wide, so the width bound wins.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void oneFlagKeepsThatSpecAndSizesTheOther() {
		AspectRatioImageView view = measure("width", null, true, 300, 40, 0);
		assertEquals(300, view.getMeasuredWidth());
		// The 40-px height spec is ignored: 300 / 2 = 150.
		assertEquals(150, view.getMeasuredHeight());

		view = measure("height", null, true, 1000, 300, 0);
		// Here the 1000-px width is ignored: 300 high times 2 is 600.
		assertEquals(600, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());
	}

	@Test
	public void theAncestorCapsTheBoundLessPadding() {
		// 400 px ancestor, widthRatio 0.5 and 20 px of padding: a cap of 180, plus the padding back.
		AspectRatioImageView view = measure("width|height", "0.5", true, 300, 300, 20);
		assertEquals(200, view.getMeasuredWidth());
		// 180 of content gives 90 of height at 2:1, and 10 px on each side adds 20 to both: 200 by
		// 110.
		assertEquals(110, view.getMeasuredHeight());
	}

	@Test
	public void theAlbumScreensArtIsCappedByItsRootAtFirstLayout() {
		// Laid out as the window does it: one pass, the root matching the window of the default size.
		activity.setContentView(R.layout.album);
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.findViewById(R.id.album);
		View art = activity.findViewById(R.id.album_art);
		// A square drawable in 0.3 of what the album info leaves of the root's height.
		int share = (int) (0.3f * (root.getHeight() - activity.findViewById(R.id.album_info).getHeight()));
		assertEquals(share, art.getWidth());
		assertEquals(share, art.getHeight());
		// Centred across the root, with equal space on either side of the art.
		assertEquals((root.getWidth() - share) / 2, art.getLeft());
	}

	@Test
	public void noDrawableOrNoFlagMeasuresByDefault() {
		AspectRatioImageView view = measure("width|height", null, false, 300, 40, 0);
		assertEquals(300, view.getMeasuredWidth());
		// Without a drawable there is no ratio, so both specs stand.
		assertEquals(40, view.getMeasuredHeight());

		view = measure(null, null, true, 300, 40, 0);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(40, view.getMeasuredHeight());
	}
}
