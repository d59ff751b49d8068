/*
 * Robolectric tests for three parts of the app: the about screen reached from the list screen's
 * menu, the preferences fragment hosted in an app activity, and how AspectRatioImageView sizes a
 * 200x100 drawable. The list test binds app services through Host before building the activity and
 * calls run on it after setup. The view test builds a throwaway view tree and measures the view
 * directly.
 */
package com.peldarex.laguanak;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Runs once for the class, before any test builds a screen.
     */
    @BeforeClass
    public static void content() throws Exception {
        Host.startContentServer();
    }

    /**
     * findViewById gives null for an id missing from the layout, so a wrong id fails here with a
     * NullPointerException.
     */
    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutFromListMenuShowsAppInfoAndUpCloses() throws Exception {
        Host host = new Host();
        host.bindAppServices();
        Audio182193 list = Robolectric.buildActivity(Audio182193.class).setup().get();
        host.run();
        // Checking the item first makes a missing menu entry fail on this assertion.
        assertNotNull(shadowOf(list).getOptionsMenu().findItem(R.id.about));
        shadowOf(list).clickMenuItem(R.id.about);
        // Robolectric only records the started intent, so the test builds the about activity
        // itself from that same intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Laguanak", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 5.0.7", text(about, R.id.app_version));
        assertEquals("Developed by Sample Developer", text(about, R.id.app_developer));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.0.7/419", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        // android.R.id.home is the action bar's Up button, which must finish the screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void preferencesFragmentAttachesToAppActivity() {
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the transaction at once, so the next line can check isAdded without
        // idling the looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded() && fragment.isVisible());
        assertNotNull(fragment.getListView());
    }

    // Measures a view showing a 200x100 drawable, optionally inside a 400 wide ancestor capping it at half
    private static int[] measure(String fit, int width, int height, boolean capped) {
        // The fit values used here are "width", "height" and "width|height".
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);
        if (capped) {
            // With a ratio of 0.5 and an ancestor 400 wide, the view is capped at 200 wide.
            attrs.addAttribute(R.attr.aspectParent, "@id/toolbar").addAttribute(R.attr.aspectParentRatioX, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(Host.app(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The ancestor is never measured, so its only width is the 400 in its layout params, and
        // the view must find it two levels up, past the plain parent.
        FrameLayout ancestor = new FrameLayout(Host.app());
        ancestor.setId(R.id.toolbar);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout parent = new FrameLayout(Host.app());
        parent.addView(view);
        ancestor.addView(parent);
        view.measure(spec(width), spec(height));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * A positive size gives an EXACTLY spec, and 0 or less gives UNSPECIFIED with size 0, leaving
     * that side to the view.
     */
    private static int spec(int size) {
        return size > 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Test
    public void aspectRatioImageViewKeepsDrawableRatio() {
        // Width 300 fixed, so height = 300 × 100 / 200 = 150.
        assertEquals("300x150", size(measure("width", 300, 0, false)));
        // Height 300 fixed, so width = 300 × 200 / 100 = 600.
        assertEquals("600x300", size(measure("height", 0, 300, false)));
        // In a 300x300 box, fitting the height would need 600 wide, so the width governs and gives
        // 300x150.
        assertEquals("300x150", size(measure("width|height", 300, 300, false)));
        // The cap of 400 × 0.5 = 200 wins over the 300 spec, and 200 wide keeps 2:1 at 100 high.
        assertEquals("200x100", size(measure("width|height", 300, 300, true)));
    }

    /**
     * Joining both sizes into one string lets a failure show the whole measured size at once.
     */
    private static String size(int[] wh) {
        return wh[0] + "x" + wh[1];
    }
}
