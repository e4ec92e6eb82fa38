/*
 * Opens settings from MainActivity, sets each spinner, and checks that stopping the screen stores
 * the mapped values, that a new screen shows them, and that restoring defaults resets the
 * spinners. A second test checks that Lite keeps the C80 and EDT checkboxes off while T20 takes a
 * tap. selections reads spinner positions in SPINNERS order, which the expected arrays follow.
 */
package it.elsaza.apmcore.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.TestSupport;
import it.elsaza.apmcore.common.utils.ApplicationUtils;
import it.elsaza.apmtoollite.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * This order fixes the meaning of each index in the position arrays: audio feedback, band
     * division, trigger amplitude, recording duration, clip tolerance, AGC check.
     */
    private static final int[] SPINNERS = {R.id.spinner_audioFeedback, R.id.spinner_freqBandDivision, R.id.spinner_triggerAmplitude,
            R.id.spinner_singleRecordingDuration, R.id.spinner_clipTolerance, R.id.spinner_AGCCheck};

    @Test
    public void choicesAreSavedOnStopShownOnNextOpeningAndRestored() {
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.button_preferences).performClick();
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class, TestSupport.nextStarted(main)).setup();
        // Positions on first opening, before any choice has been saved.
        assertArrayEquals(new int[]{0, 0, 1, 0, 0, 1}, selections(first.get()));
        int[] chosen = {1, 1, 0, 1, 2, 2};
        for (int i = 0; i < SPINNERS.length; i++)
            ((Spinner) first.get().findViewById(SPINNERS[i])).setSelection(chosen[i]);
        // Preferences are read only after stop, which is when they must have been saved.
        first.pause().stop();

        // Position 1 of the duration spinner stores 6000 and is answered with the alert_6_secondi
        // toast.
        assertEquals(first.get().getString(R.string.alert_6_secondi), TestSupport.lastToast());
        SharedPreferences prefs = main.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt(SettingsActivity.AUDIO_FEEDBACK_KEY, -1));
        assertEquals(1, prefs.getInt(SettingsActivity.FILTERING_BANDS_SETTINGS_KEY, -1));
        // The stored values are what the positions map to, not the positions themselves: trigger
        // position 0 gives 16000, clip tolerance 2 gives 88200, and AGC 2 gives 2.
        assertEquals(16000, prefs.getInt(SettingsActivity.TRIGGER_AMPLITUDE_KEY, -1));
        assertEquals(6000, prefs.getInt(SettingsActivity.DURATION_KEY, -1));
        assertEquals(88200, prefs.getInt(SettingsActivity.CLIP_TOLERANCE_KEY, -1));
        assertEquals(2, prefs.getInt(SettingsActivity.AGC_CHECK_KEY, -1));
        // The T20 and EDT flags are stored as well, though no checkbox was touched.
        assertEquals(1, prefs.getInt(SettingsActivity.SHOW_T20_KEY, -1));
        assertEquals(0, prefs.getInt(SettingsActivity.SHOW_EDT_KEY, -1));

        SettingsActivity second = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertArrayEquals(chosen, selections(second));
        second.findViewById(R.id.button_restoreDefaultPreferences).performClick();
        // Restored defaults differ from the first-opening positions in the first two spinners,
        // audio feedback and band division, which both go to 1.
        assertArrayEquals(new int[]{1, 1, 1, 0, 0, 1}, selections(second));
        // This toast is read with Robolectric's plain text getter, unlike lastToast, which looks
        // up R.id.text in the toast's view.
        assertEquals(second.getString(R.string.val_def), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liteLocksTheParameterCheckboxes() {
        MainActivity main = TestSupport.startMain();
        // A stored C80 choice of 1 must still show unchecked in Lite.
        main.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(SettingsActivity.SHOW_C80_KEY, 1).commit();
        main.findViewById(R.id.button_preferences).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, TestSupport.nextStarted(main)).setup().get();
        assertFalse(((CheckBox) settings.findViewById(R.id.chkC80)).isChecked());
        CheckBox t20 = settings.findViewById(R.id.chkT20);
        CheckBox edt = settings.findViewById(R.id.chkEDT);
        t20.performClick();
        edt.performClick();
        assertTrue(t20.isChecked());
        // T20 takes the tap; EDT stays unchecked and the advisor2 message is shown.
        assertFalse(edt.isChecked());
        assertEquals(ApplicationUtils.getInstance().getAdvisor2(), TestSupport.lastToast());
    }

    private static int[] selections(SettingsActivity settings) {
        int[] positions = new int[SPINNERS.length];
        for (int i = 0; i < SPINNERS.length; i++)
            positions[i] = ((Spinner) settings.findViewById(SPINNERS[i])).getSelectedItemPosition();
        return positions;
    }
}
