/*
 * Robolectric test of the advert dialog that MainActivity shows before moving on. Clicking the
 * dialog's banner dismisses it and opens the advertised site; closing it with its close icon
 * continues to the screen the pressed button leads to, with the extras that screen needs.
 */
package it.elsaza.apmcore.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.TestSupport;
import it.elsaza.apmcore.activities.ChoosingActivity;
import it.elsaza.apmcore.activities.LoadListActivity;
import it.elsaza.apmcore.common.utils.CommonConstants;
import it.elsaza.apmtoollite.MainActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementServiceImplTest {

    @Test
    public void elsazaAdOpensItsSiteOrGoesOnWithTheExtras() {
        MainActivity main = TestSupport.startMain();
        // The dialog may show any of three banners, so the expected address is looked up by the
        // shown banner's content description; a banner outside this map yields null and fails.
        Map<String, String> sites = new HashMap<>();
        sites.put(main.getString(R.string.layout_ad_noisecalc), "https://play.google.com/store/apps/details?id=com.noisecalc.android.abc&hl=it&gl=US");
        sites.put(main.getString(R.string.layout_ad_elsaza), main.getString(R.string.servizi_sito));
        sites.put(main.getString(R.string.layout_ad_apmsweep), "https://play.google.com/store/apps/details?id=it.elsaza.apmsweep");

        main.findViewById(R.id.button_start).performClick();
        Dialog ad = ShadowDialog.getLatestDialog();
        String banner = ad.findViewById(R.id.bannerUrl).getContentDescription().toString();
        ad.findViewById(R.id.bannerUrl).performClick();
        assertFalse(ad.isShowing());
        Intent site = TestSupport.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(sites.get(banner), site.getDataString());

        // Closing the advert after Start goes on to the choosing screen.
        main.findViewById(R.id.button_start).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imClose).performClick();
        assertEquals(ChoosingActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());

        main.findViewById(R.id.button_load).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imClose).performClick();
        Intent load = TestSupport.nextStarted(main);
        assertEquals(LoadListActivity.class.getName(), load.getComponent().getClassName());
        // The load screen gets the saved-results directory, only ".ser" files, hidden files off,
        // and the name of the activity it came from.
        assertEquals(main.getExternalFilesDir(null) + CommonConstants.SER_RESULTS_OUT_DIRECTORY, load.getStringExtra("file_path"));
        assertEquals(Arrays.asList(".ser"), load.getStringArrayListExtra("accepted_file_extensions"));
        assertFalse(load.getBooleanExtra("show_hidden_files", true));
        assertEquals(MainActivity.class.getName(), load.getStringExtra("sourceActivity"));
    }
}
