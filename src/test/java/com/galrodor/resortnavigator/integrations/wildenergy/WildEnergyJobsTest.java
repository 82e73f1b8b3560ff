/*
 * Drives the meter web page screen, opened by the "wildEnergy" action, under Robolectric. On a
 * first visit the screen starts the QR scanner for a result; the scanned text is stored in the
 * "meterId" preference and appended to the page URL. A later visit reads that preference and loads
 * the page without scanning. The second test seeds the preference, clicks the toolbar's refresh
 * image and checks three things: the stored id is cleared, a new scan starts, and a cancelled scan
 * finishes the screen. openMeter builds a new activity each time, so only preferences carry state
 * from one visit to the next.
 */
package com.galrodor.resortnavigator.integrations.wildenergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galrodor.resortnavigator.ContentTestCase;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** D11: the energy meter page, its meter id read from a QR code and kept for the next visit. */
public class WildEnergyJobsTest extends ContentTestCase {

    @Test
    public void scannedMeterIsShownAndRemembered() {
        // The location data is an empty object; everything checked below comes from the scan
        // result and the preferences.
        loadResort("{}");

        WildEnergyActivity screen = openMeter();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("Scan the code on your meter", scan.getStringExtra("qrSnackbarText"));
        // The scanner hands back the meter id in the "qrJsonResult" extra. Delivering the result
        // here is what writes the preference and loads the page URL asserted next.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrJsonResult", "M-42"));

        assertEquals("M-42", prefs().getString("meterId", null));
        assertEquals("https://checkthemeter.com?meter=M-42", loadedUrl(screen));

        // The next visit shows the remembered meter without scanning.
        screen = openMeter();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals("https://checkthemeter.com?meter=M-42", loadedUrl(screen));
    }

    /** Refresh forgets the meter and scans again; a cancelled scan closes the screen. */
    @Test
    public void refreshRescansAndACancelledScanCloses() {
        loadResort("{}");
        // commit() writes synchronously, so the seeded id is already stored when the screen reads
        // it during setup.
        prefs().edit().putString("meterId", "M-42").commit();
        WildEnergyActivity screen = openMeter();

        ViewGroup toolbar = screen.findViewById(R.id.toolbar);
        // The comparison is on the exact class, so ImageView subclasses among the toolbar's
        // children are not clicked; only plain ImageView children are.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The refresh icon is the toolbar's plain image.
            if (toolbar.getChildAt(i).getClass() == ImageView.class) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertNull(prefs().getString("meterId", null));
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(screen).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    /** Opens the screen by the "wildEnergy" action. */
    private WildEnergyActivity openMeter() {
        Intent intent = ResortNavigatorUtils.getActionIntent("wildEnergy", "", app);
        // setup() takes the activity through create, start, resume and visible. The scan request
        // or the page load has therefore already happened when the screen is returned.
        return Robolectric.buildActivity(WildEnergyActivity.class, intent).setup().get();
    }

    private static String loadedUrl(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl();
    }
}
