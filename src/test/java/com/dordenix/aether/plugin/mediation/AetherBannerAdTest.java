/*
 * Exercises AetherBannerAd on its own with a set-up Robolectric activity: each case sets a view
 * and a position, shows the ad, and inspects the popup window Robolectric reports last, checking
 * its size, background and gravity and that hide and destroy take it off screen.
 */
package com.dordenix.aether.plugin.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AetherBannerAdTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Checks that the popup is showing and holds exactly the view passed in.
     */
    private PopupWindow show(AetherBannerAd ad, View view, String position) {
        ad.setAdView(view, position);
        ad.show();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(view, popup.getContentView());
        return popup;
    }

    @Test
    public void aFullScreenAdWithALightBoxOrAFullWidthAdShowsUntilHiddenOrDestroyed() {
        AetherBannerAd fullScreen = new AetherBannerAd(activity);
        fullScreen.setFullScreen(true);
        fullScreen.setLightBox(true);
        View page = new View(activity);
        PopupWindow popup = show(fullScreen, page, "center");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getHeight());
        // Full screen makes the popup match its parent both ways, and the light box gives it a
        // ColorDrawable background of 0xCC000000.
        assertEquals(0xCC000000, ((ColorDrawable) popup.getBackground()).getColor());

        // hide dismisses the popup and sets the view GONE; show brings the same popup object back
        // and makes the view VISIBLE again.
        fullScreen.hide();
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, page.getVisibility());
        fullScreen.show();
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, page.getVisibility());
        fullScreen.hide();

        AetherBannerAd fullWidth = new AetherBannerAd(activity);
        fullWidth.setFullWidth(true);
        View banner = new View(activity);
        popup = show(fullWidth, banner, "bottom");
        // Full width alone matches the parent's width only, with wrap-content height and no
        // background.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, popup.getHeight());
        assertNull(popup.getBackground());

        // destroy dismisses the popup and detaches the view from its parent.
        fullWidth.destroy();
        assertFalse(popup.isShowing());
        assertNull(banner.getParent());
    }

    @Test
    public void eachPositionHasItsGravity() {
        // "middle" is expected to share the bottom-centre gravity of "bottom", not Gravity.CENTER.
        String[] positions = {"top", "topLeft", "topRight", "center", "bottomLeft", "bottomRight", "bottom", "middle"};
        int[] gravities = {
            Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.CENTER, Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
        };
        for (int i = 0; i < positions.length; i++) {
            AetherBannerAd ad = new AetherBannerAd(activity);
            PopupWindow popup = show(ad, new View(activity), positions[i]);
            // The assertion message names the failing position, and each ad is destroyed before
            // the next one is shown.
            assertEquals(positions[i], gravities[i], AdProvidersTest.gravity(popup));
            ad.destroy();
        }
    }
}
