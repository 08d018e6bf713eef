/*
 * Drives SettingActivity and AdvertActivity under Robolectric and checks what they show and
 * return. SettingActivity gets its current choices from intent extras, shows them, and on OK
 * returns them as result extras. The static MainActivity.monitorConfig decides whether the touch
 * and image modes can be changed. AdvertActivity shows one of three images and opens a web page
 * for the one shown.
 */
package com.pellevex.usbmobilemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellevex.usbmobilemonitor.protocol.LicenseInfoPacket;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * monitorConfig is static and one test sets a licensed config, so it is cleared before each
     * test; JUnit runs tests in no set order.
     */
    @Before
    public void unlicensed() {
        MainActivity.monitorConfig = null;
    }

    /**
     * The extra names must match what SettingActivity reads; setup() takes the screen through
     * creation and resume, so its views already hold the passed values.
     */
    private static SettingActivity settings(int resolutionIndex, int quality, int pngFormat, boolean gestures) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("mResolutions", new CharSequence[] {"800x600", "1024x768"})
                .putExtra("currentResolutionIndex", resolutionIndex)
                .putExtra("gJpegQuality", quality)
                .putExtra("pngFormat", pngFormat)
                .putExtra("sendGestureEvents", gestures);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static boolean checked(Activity activity, int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowCurrentValuesWithModesLockedUnlessLicensed() {
        // Index 1 checks the second resolution, pngFormat 1 checks PNG and true checks
        // multi-touch.
        SettingActivity screen = settings(1, 40, 1, true);
        assertEquals("800x600", text(screen, R.id.firstResolution));
        assertFalse(checked(screen, R.id.firstResolution));
        assertTrue(checked(screen, R.id.secondResolution));
        assertEquals("Quality: 40", text(screen, R.id.dlg_quality_text));
        assertEquals(40, ((SeekBar) screen.findViewById(R.id.dlg_quality_seek)).getProgress());
        assertTrue(checked(screen, R.id.radioButtonMultiTouch));
        assertTrue(checked(screen, R.id.radioButtonPNGCompression));
        // Without a licence the choices stay checked but cannot be changed, and the mode labels
        // switch to their demo texts.
        assertFalse(screen.findViewById(R.id.radioButtonMultiTouch).isEnabled());
        assertFalse(screen.findViewById(R.id.radioButtonJPegCompression).isEnabled());
        assertEquals(screen.getString(R.string.touch_mode_demo), text(screen, R.id.textView2));
        assertEquals(screen.getString(R.string.image_mode_demo), text(screen, R.id.textView3));

        // The config is set before the next screen is built; the screen already built is not
        // checked again.
        MainActivity.monitorConfig = new LicenseInfoPacket();
        MainActivity.monitorConfig.licensed = true;
        // Index 0, pngFormat 0 and false check the opposite buttons.
        screen = settings(0, 75, 0, false);
        assertTrue(checked(screen, R.id.firstResolution));
        assertTrue(checked(screen, R.id.radioButtonMouseSimulation));
        assertTrue(checked(screen, R.id.radioButtonJPegCompression));
        assertTrue(screen.findViewById(R.id.radioButtonMultiTouch).isEnabled());
        assertTrue(screen.findViewById(R.id.radioButtonPNGCompression).isEnabled());
        assertEquals(screen.getString(R.string.touch_mode), text(screen, R.id.textView2));
        assertEquals(screen.getString(R.string.image_mode), text(screen, R.id.textView3));
    }

    @Test
    public void okReturnsChoicesWithResolutionOnlyWhenPicked() {
        SettingActivity screen = settings(0, 75, 0, false);
        ((SeekBar) screen.findViewById(R.id.dlg_quality_seek)).setProgress(30);
        // Moving the seek bar rewrites the quality label at once.
        assertEquals("Quality: 30", text(screen, R.id.dlg_quality_text));
        screen.findViewById(R.id.ok_Submit).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The first resolution is checked but was never clicked, so OK sends no width or height.
        assertFalse(result.hasExtra("width"));
        assertEquals(30, result.getIntExtra("gJpegQuality", 0));
        // Defaults of -1 and true make a missing extra fail rather than pass as 0 or false.
        assertEquals(0, result.getIntExtra("pngFormat", -1));
        assertFalse(result.getBooleanExtra("sendGestureEvents", true));
        assertTrue(screen.isFinishing());

        screen = settings(0, 75, 0, false);
        // Clicking a resolution makes OK send it split into width and height, 1024 and 768 from
        // "1024x768".
        screen.findViewById(R.id.secondResolution).performClick();
        screen.findViewById(R.id.ok_Submit).performClick();
        result = shadowOf(screen).getResultIntent();
        assertEquals(1024, result.getIntExtra("width", 0));
        assertEquals(768, result.getIntExtra("height", 0));
    }

    @Test
    public void cancelAndBackReturnACancel() {
        // Cancel and back both end the screen with RESULT_CANCELED.
        SettingActivity screen = settings(0, 75, 0, false);
        screen.findViewById(R.id.ok_Cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        screen = settings(0, 75, 0, false);
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void advertShowsOneImageWhoseLinksOpenItsUrl() {
        Map<Integer, String> urls = new HashMap<>();
        urls.put(R.id.adView1, "https://www.monitorvendor.example/en/developer/");
        urls.put(R.id.adView2, "https://www.monitorvendor.example/en/server/");
        urls.put(R.id.adView3, "https://www.monitorvendor.example/en/enduser/");
        Map<Integer, Integer> seen = new HashMap<>();
        // Screens are built until each image has shown at least once, up to 100 screens. With
        // three equally likely images, the chance of missing one is about 3 times (2/3)^100, near
        // 7 in 10^18.
        for (int tries = 0; tries < 100 && seen.size() < 3; tries++) {
            AdvertActivity advert = Robolectric.buildActivity(AdvertActivity.class).setup().get();
            // 0 means no image was visible; it would then be counted and fail the final key
            // comparison.
            int shown = 0;
            for (int id : urls.keySet()) {
                if (advert.findViewById(id).getVisibility() == View.VISIBLE) {
                    // A second visible image fails here, since shown is already set.
                    assertEquals(0, shown);
                    shown = id;
                }
            }
            seen.merge(shown, 1, Integer::sum);
            // Both the link and the shown image must open the shown image's URL.
            // getNextStartedActivity takes each started intent off the queue, so each check sees
            // its own click.
            for (int id : new int[] {R.id.webLink, shown}) {
                advert.findViewById(id).performClick();
                Intent browser = shadowOf(advert).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals(urls.get(shown), browser.getDataString());
            }
            // Even tries leave by the skip button and odd ones by back, and both must finish the
            // screen.
            if (tries % 2 == 0)
                advert.findViewById(R.id.skipAd).performClick();
            else
                advert.onBackPressed();
            assertTrue(advert.isFinishing());
        }
        // Equal key sets mean all three images showed and no screen showed none.
        assertEquals(urls.keySet(), seen.keySet());
    }
}
